package unnamed;

/**
 * Told of the selection, key and select events of a BaseCanvas.
 */
public interface ListListener {
    void onSelectionChanged(BaseCanvas canvas);

    /**
     * Called with each key event's code and type, as BaseCanvas passes them.
     */
    void onKeyEvent(BaseCanvas canvas, int code, int type);

    void onSelect(BaseCanvas canvas);
}
