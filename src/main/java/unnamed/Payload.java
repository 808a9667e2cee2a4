package unnamed;

/**
 * An incoming item for a chat window; a hidden one is shown without a notice.
 */
public abstract class Payload {
    long time;
    /**
     * When set, the item reaches its window without a notice.
     */
    boolean hidden;

    public final boolean isHidden() {
        return hidden;
    }
}
