package unnamed;

import java.util.Hashtable;

/**
 * A contact: numbered values (0 its id, 1 its name, 2 its status, 64 its item id, 65 its group's
 * id, 66 its colour, 227 extra item bytes) and flags (2 awaiting authorisation, 8 not yet on the
 * server's list, 16 has a chat window, 64, 128, 256 unread private, emote, invite items, 512
 * asked for authorisation).
 */
public final class Session implements Resource {
    private final Hashtable values = new Hashtable();
    private int flags;

    public Session(String id, String name) {
        setString(0, id);
        setString(1, name);
    }

    public final String getString(int key) {
        // A new Integer finds the stored key, because Integer keys compare by value.
        return (String) values.get(new Integer(key));
    }

    public final void setString(int key, String value) {
        values.put(new Integer(key), value);
    }

    public final int getInt(int key) {
        Integer value = (Integer) values.get(new Integer(key));
        // A missing value reads as 0.
        return value == null ? 0 : value.intValue();
    }

    public final void setInt(int key, int value) {
        values.put(new Integer(key), new Integer(value));
    }

    public final byte[] getBytes(int key) {
        // Returns null when the key has no value.
        return (byte[]) values.get(new Integer(key));
    }

    public final void setFlag(int flag, boolean on) {
        // flag may combine several bits; all of them are set or cleared together.
        flags = on ? flags | flag : flags & ~flag;
    }

    public final boolean hasFlag(int flag) {
        // True if any bit in flag is set, which getIcon relies on when it tests several at once.
        return (flags & flag) != 0;
    }

    public final void notifyChanged() {
        Dialogs.update();
    }

    public final SpriteFrame getIcon(boolean malformed) {
        // The activity icon shows while any unread item or authorisation request is pending.
        return malformed || !hasFlag(64 | 128 | 256 | 512) ? null : UiManager.activityIcon;
    }

    public final SpriteFrame getOverlay() {
        return null;
    }

    public final SpriteFrame getBackground() {
        return null;
    }

    public final String getDisplayLabel() {
        String status = getString(2);
        // For example, name N with status Away shows "N - Away"; a missing or empty status shows
        // the name alone.
        return status == null || status.length() == 0 ? getString(1) : getString(1) + " - " + status;
    }

    /**
     * A contact with a chat window is shown in bold, one not yet on the server's list in italics.
     */
    public final int getFontIndex() {
        return hasFlag(16) ? 1 : hasFlag(8) ? 2 : 0;
    }

    public final int getColor() {
        return getInt(66);
    }

    public final int getPadding() {
        return 8;
    }
}
