package unnamed;

/**
 * Base for UI elements; subclasses supply update, event handling, focusability and activity, and
 * measure picks the compact or full display metric by construction flag.
 */
public abstract class Component {
    boolean enabled;
    private boolean compact;

    protected Component(boolean enabled_, boolean compact_) {
        this.enabled = enabled_;
        this.compact = compact_;
    }

    public final boolean measure() {
        return this.compact ? Display.compactMetric() : Display.fullMetric();
    }

    protected abstract void update();

    protected abstract boolean handleEvent(Event event);

    public abstract boolean isFocusable();

    public abstract boolean isActive();

    public void setSpacing(int horiz) {
    }

    /**
     * Focusable components rank 100, others 0.
     */
    public int getPriority() {
        return this.isFocusable() ? 100 : 0;
    }
}
