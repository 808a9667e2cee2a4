package unnamed;

/**
 * The slots that a list fills for one item: three icons, the text, its font and colour, and the
 * left padding.
 */
public final class Event2 {
    SpriteFrame startIcon, middleIcon, endIcon;
    String text;
    int fontIndex;
    int bodyColor;
    int leftPadding;

    /**
     * Clears every slot so that a reused instance carries nothing over from the previous item.
     */
    public final void reset() {
        startIcon = middleIcon = endIcon = null;
        text = null;
        fontIndex = 0;
        bodyColor = 0;
        leftPadding = 0;
    }
}
