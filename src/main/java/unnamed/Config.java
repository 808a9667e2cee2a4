/*
 * Reads numbered options from the MIDlet's application properties; until init is called every
 * option reads as null.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The numbered options, read from the MIDlet's application properties as Option-N.
 */
public final class Config {
    private static MIDlet midlet;

    static void init(MIDlet m) {
        midlet = m;
    }

    public static String getString(int option) {
        return midlet == null ? null : midlet.getAppProperty("Option-" + option);
    }

    public static boolean getBoolean(int option) {
        return "true".equals(getString(option));
    }

    public static int getInt(int option, int otherwise) {
        try {
            // A missing option (null) and a non-number both throw here, and both give the
            // fallback.
            return Integer.parseInt(getString(option).trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }
}
