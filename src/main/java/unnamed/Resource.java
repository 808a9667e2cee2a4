package unnamed;

/**
 * An entry of the contact list: a group or a contact. The getters fill a list item's slots.
 */
public interface Resource {
    /**
     * When malformed is true, Session returns no icon.
     */
    SpriteFrame getIcon(boolean malformed);

    SpriteFrame getOverlay();

    SpriteFrame getBackground();

    String getDisplayLabel();

    int getFontIndex();

    int getColor();

    int getPadding();
}
