/*
 * A list entry that shows its label, optionally followed by a "current/total" counter, and is
 * identified by its code alone.
 */
package unnamed;

/**
 * A list entry with a text label and an optional progress counter.
 */

public final class CountedLabel implements Resource {

    /**
     * A nonzero state makes getIcon return the activity icon for entries that are not malformed.
     */
    int state;

    public int code;
    /**
     * the text shown on the label
     */
    String label;

    /**
     * creates a new CountedLabel with the specified <code>code</code> and <code>name</code>
     * 
     * @param code
     *            the code of the CountedLabel
     * @param name
     *            the name of the label
     */
    public CountedLabel(int code, String name) {
        this.code = code;
        label = new String(name);
        total = 0;
        current = 0;
    }

    private int total, current;

    /**
     * Leaves label null and code 0.
     */
    public CountedLabel() {}

    /**
     * Takes a fresh code from Sessions.nextId().
     */
    public CountedLabel(String name) {
        code = Sessions.nextId();
        label = new String(name);
        total = 0;
        current = 0;
    }

    /**
     * setProgress replaces both counts, while addProgress below adds to them.
     */
    public final void setProgress(int refreshed, int total) {
        this.current = refreshed;
        this.total = total;
    }

    public final void addProgress(int refreshed, int total) {
        this.current += refreshed;
        this.total += total;
    }

    public final String getDisplayLabel() {
        String displayLabel;
        // The counter is shown only when current is nonzero and config option 130 is off: label
        // "Inbox" with current 3 and total 10 gives "Inbox (3/10)".
        if (current == 0 || Config.getBoolean(130)) {
            displayLabel = label;
        } else {
            displayLabel = new StringBuffer().append(label).append(" (").append(Integer.toString(current)).append("/").append(Integer.toString(total)).append(")").toString();
        }
        return displayLabel;
    }

    public final SpriteFrame getOverlay() {
        return null;
    }

    public final SpriteFrame getIcon(boolean malformed) {
        if (state == 0) {
            return null;
        }
        if (malformed) {
            return null;
        }
        return UiManager.activityIcon;
    }

    public final int getColor() { return Colors.resolve(Config.getInt(2, -1)); }

    public final String copyLabel() { return new String(label); }
    public final String getLabel() { return label; }

    /**
     * Two labels are equal when their codes match, whatever their text.
     */
    public final boolean equals(Object o) {
        if (!(o instanceof CountedLabel))
        { return false; } else {
            return ((CountedLabel) o).code == code;
        }
    }

    public final SpriteFrame getBackground() { return null; }

    public final int getPadding() { return 0; }
    public final int getFontIndex() { return 0; }
}
