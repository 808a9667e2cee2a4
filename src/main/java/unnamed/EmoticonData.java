/*
 * Loads the emoticon set lazily on first use and serves it to the picker and to text views. load
 * parses the text resource into frame arrays, per-image frame sequences and the parallel code,
 * image-index and name arrays, and each getter calls it first. appendText replaces codes in
 * message text with icons, and startTimer drives the picker's animation by bumping
 * EmoticonsGrid.seed. The selected code is state shared between the picker and the reply box.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The emoticon set, read from /emoticons.txt and the 16 by 16 frames of /emoticons.png. An image
 * line "=first count sequence..." names its frames on the sheet and, for an animated image, the
 * frame sequence; an emoticon line "code image name" puts an image in the picker.
 */
public final class EmoticonData {
    private static final int SIZE = 16;
    private static Vector images, colors;
    private static int[] indices;
    private static String[] names, codes;
    private static boolean animated;
    private static String selected;
    private static Timer timer;

    private static void load() {
        // images doubles as the loaded marker; release sets it to null so the next call rereads
        // everything.
        if (images != null) {
            return;
        }
        images = new Vector();
        colors = new Vector();
        Vector emoticons = new Vector();
        Image sheet;
        String text;
        try {
            sheet = Image.createImage("/emoticons.png");
            InputStream in = EmoticonData.class.getResourceAsStream("/emoticons.txt");
            StringBuffer buffer = new StringBuffer();
            for (int c = in.read(); c != -1; c = in.read()) {
                buffer.append((char) c);
            }
            in.close();
            text = buffer.toString();
        } catch (IOException e) {
            // On a read failure the arrays are left empty, and since images is no longer null no
            // retry follows.
            indices = new int[0];
            names = codes = new String[0];
            return;
        }
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            // Trimming drops surrounding spaces and a trailing carriage return; blank lines and
            // lines starting with # are skipped.
            String[] words = split(text.substring(start, end).trim());
            if (words.length == 0 || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].startsWith("=")) {
                // "=4 3 0 1 2 1" makes frames 4, 5 and 6 of the sheet and the sequence {0, 1, 2,
                // 1}.
                int first = Integer.parseInt(words[0].substring(1));
                SpriteFrame[] frames = new SpriteFrame[Integer.parseInt(words[1])];
                for (int i = 0; i < frames.length; i++) {
                    frames[i] = new SpriteFrame(SIZE, SIZE, first + i, sheet);
                }
                byte[] sequence = null;
                if (words.length > 2) {
                    // One image with a sequence marks the whole set as animated.
                    animated = true;
                    sequence = new byte[words.length - 2];
                    for (int i = 0; i < sequence.length; i++) {
                        sequence[i] = (byte) Integer.parseInt(words[i + 2]);
                    }
                }
                images.addElement(frames);
                // colors stays parallel to images, holding null for a still image, so both share
                // one image number.
                colors.addElement(sequence);
            } else {
                emoticons.addElement(words);
            }
        }
        // Emoticon lines fill three parallel arrays in file order; the second word indexes images
        // in the order the image lines appear.
        indices = new int[emoticons.size()];
        names = new String[indices.length];
        codes = new String[indices.length];
        for (int i = 0; i < indices.length; i++) {
            String[] words = (String[]) emoticons.elementAt(i);
            codes[i] = words[0];
            indices[i] = Integer.parseInt(words[1]);
            names[i] = words[2];
        }
    }

    private static String[] split(String line) {
        Vector words = new Vector();
        for (int start = 0, end; start < line.length(); start = end + 1) {
            end = line.indexOf(' ', start);
            if (end == -1) {
                end = line.length();
            }
            // Runs of spaces give no empty words: "a  b" splits into "a" and "b".
            if (end > start) {
                words.addElement(line.substring(start, end));
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    public static Vector getImages() {
        load();
        return images;
    }

    public static int[] getIndices() {
        load();
        return indices;
    }

    public static String[] getNames() {
        load();
        return names;
    }

    public static String[] getCodes() {
        load();
        return codes;
    }

    public static boolean hasColors() {
        load();
        return animated;
    }

    /**
     * Each image's frame sequence, or null where it has none.
     */
    public static Vector getColors() {
        load();
        return colors;
    }

    /**
     * Steps the picker's animation every 200 ms while it is shown.
     */
    static void startTimer() {
        // Only one timer is made, and none when no image is animated.
        if (timer != null || !hasColors()) {
            return;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // Each tick advances the shared step counter and repaints the picker if one
                // exists.
                EmoticonsGrid.seed++;
                if (EmoticonsGrid.instance != null) {
                    EmoticonsGrid.instance.requestRepaint();
                }
            }
        }, 200, 200);
    }

    public static Timer getTimer() {
        return timer;
    }

    public static void reset() {
        // Clearing the field lets startTimer make a fresh timer, and the step counter restarts at
        // 0.
        timer = null;
        EmoticonsGrid.seed = 0;
    }

    /**
     * Frees the images; they are read again when next needed.
     */
    public static void release() {
        images = null;
    }

    public static void select(String code) {
        selected = code;
    }

    /**
     * The code of the chosen emoticon, or null.
     */
    public static String getSelectedName() {
        return selected;
    }

    public static void clearSelection() {
        selected = null;
    }

    /**
     * Adds the text to the view, each emoticon code in it (the longest that matches) as its icon.
     */
    public static void appendText(TextArea view, String text, int style, int color, int group) {
        load();
        int start = 0;
        for (int i = 0; i < text.length();) {
            int found = -1;
            for (int e = 0; e < codes.length; e++) {
                // The longest matching code wins, and among equal lengths the earliest; with codes
                // ":)" and ":))", "hi :))" gives the text "hi " and the icon for ":))".
                if (text.startsWith(codes[e], i) && (found == -1 || codes[e].length() > codes[found].length())) {
                    found = e;
                }
            }
            if (found == -1) {
                // No code starts here, so the character stays in the pending plain text.
                i++;
                continue;
            }
            // Plain text before the icon is flushed first so text and icons keep their order.
            if (i > start) {
                view.setText(text.substring(start, i), color, style, group);
            }
            view.addItem((SpriteFrame[]) images.elementAt(indices[found]), (byte[]) colors.elementAt(indices[found]), codes[found], group);
            i += codes[found].length();
            start = i;
        }
        // The text after the last icon, or all of it when nothing matched.
        if (start < text.length()) {
            view.setText(text.substring(start), color, style, group);
        }
    }
}
