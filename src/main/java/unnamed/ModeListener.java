package unnamed;

/**
 * Told when a key press or a shown screen leaves the current input mode.
 */
public interface ModeListener {
    /**
     * Receives the new active state.
     */
    void setActive(boolean active);
}
