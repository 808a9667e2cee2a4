package unnamed;

/**
 * Base for requests run on the connection; subclasses supply start, event handling, done and
 * failed, and canStart tells by construction flag whether one may start beside others.
 */
public abstract class Component {
    boolean enabled;
    private boolean sharesConnection;

    protected Component(boolean enabled_, boolean sharesConnection_) {
        this.enabled = enabled_;
        this.sharesConnection = sharesConnection_;
    }

    public final boolean canStart() {
        return this.sharesConnection ? Display.isConnected() : Display.isIdle();
    }

    protected abstract void start();

    protected abstract boolean handleEvent(Event event);

    public abstract boolean isDone();

    public abstract boolean hasFailed();

    public void finish(int result) {
    }

    /**
     * Done components rank 100, others 0.
     */
    public int getPriority() {
        return this.isDone() ? 100 : 0;
    }
}
