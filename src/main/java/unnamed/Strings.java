package unnamed;

/**
 * The user interface strings. Their keys are hidden in this program and their table is not part
 * of it: each key stands for itself.
 */
public final class Strings {
    public static String get(String key) {
        // Returns the key itself, so callers pass the text they want shown.
        return key;
    }
}
