/*
 * Exercises the message view of a chat window through its public methods, reading its private
 * lines Vector by reflection to check how text was broken into lines. A fresh view is built on the
 * event thread before each test, so tests share no lines or selection, and show puts it on the
 * display when painting or animation is needed. Each piece of text carries a group number, and
 * selection, highlighting and text extraction act on whole groups. Painted images and drawText
 * output are checked pixel by pixel through Harness.pixel.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text view of the chat windows: wrapping, moves by message, its getters and its icons.
 */
public class TextAreaTest {
    /**
     * Replaced before each test, and touched only from tests and from runnables passed to the
     * event thread.
     */
    static TextArea view;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Before
    public void newView() throws Exception {
        // The main screen is shown first, so the new view stays off the display until show is
        // called.
        Harness.onEventThread(new Runnable() {
            public void run() {
                UiManager.main.show(BaseCanvas.getDisplay());
                view = new ChatScreen("t", new Session("t", "t")).view;
            }
        });
    }

    static void show() throws InterruptedException {
        Harness.onEventThread(new Runnable() {
            public void run() {
                view.show(BaseCanvas.getDisplay());
            }
        });
    }

    /**
     * Room left for text: the view's width less the scroll bar and the horizontal padding on both
     * sides; every wrapped line must fit in it.
     */
    static int wrapWidth() {
        return view.getWidth() - BaseCanvas.scrollBarWidth - 2 * view.horizontalPadding;
    }

    static Line lineOf(int i) {
        // lines is private, so it is read by reflection; index i counts display lines, not
        // messages.
        return (Line) ((java.util.Vector<?>) field("lines")).elementAt(i);
    }

    static Object field(String name) {
        try {
            java.lang.reflect.Field f = TextArea.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(view);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void longTextWrapsToTheWidthAndLongWordsAreCut() {
        String words = "the quick brown fox jumps over the lazy dog and keeps running far away";
        String word = "Supercalifragilisticexpialidociousandthensomemoreletters";
        // Mixed line endings: both "\r\n" and a lone "\r" come back from getTextFrom as "\n", and
        // the long word, too wide to fit whole, must be split across lines.
        view.setText(words + " " + word + "\r\nnext\rlast", -1, 0, 1);
        assertTrue(view.getItemCount() > 4);
        for (int i = 0; i < view.getItemCount(); i++) {
            assertTrue("line " + i + " fits", lineOf(i).getUsedWidth(view.getPadding()) <= wrapWidth());
        }
        assertEquals(words + " " + word + "\nnext\nlast", view.getTextFrom(0, true, -1));
        // A trailing space must not add a line.
        assertEquals(TextArea.measureHeight(words, wrapWidth(), 0), TextArea.measureHeight(words + " ", wrapWidth(), 0));
        assertEquals(1, TextArea.measureHeight("short", wrapWidth(), 0));
        int plainWidth = view.fontForStyle(0).stringWidth("wide wide");
        // The width is the plain font's width of "wide wide", so at style 1 the same text no
        // longer fits on one line.
        assertEquals("bold is wider and wraps", 2, TextArea.measureHeight("wide wide", plainWidth, 1));
        assertTrue("drawn on two lines", inkRows("wide wide", plainWidth, 1) > inkRows("wide wide", plainWidth, 0));
    }

    static int inkRows(String text, int width, int fontSize) {
        // A new mutable MIDP image is white, so any non-white pixel is ink.
        Image drawn = Image.createImage(width, 60);
        TextArea.drawText(drawn.getGraphics(), text, 0, 0, width, 60, fontSize, 0, 0);
        int first = 60, last = 0;
        // Walks the pixels row by row, with x = p % width and y = p / width; the result is the
        // span from the first to the last inked row, so two lines give a larger span than one
        // rather than a count.
        for (int p = 0; p < width * 60; p++) {
            if (Harness.pixel(drawn, p % width, p / width) != 0xFFFFFF) {
                first = Math.min(first, p / width);
                last = p / width;
            }
        }
        return last - first;
    }

    @Test
    public void theCursorMovesAMessageAtATimeAndHighlightsIt() throws Exception {
        for (int group = 1; group <= 3; group++) {
            // Each message is long enough to wrap, and its group number, 1 to 3, is what
            // moveSelection steps through.
            view.setText("message " + group + " is long enough to take two or more lines here", -1, 0, group);
            view.newLine(group);
        }
        view.selectFirst();
        assertEquals(1, view.getCurrentGroup());
        view.moveSelection(1, false);
        assertEquals(2, view.getCurrentGroup());
        // After one step down, the cursor sits on message 2's last line, so the line after it
        // already belongs to group 3.
        int lastOfTwo = view.getSelectedIndex();
        assertEquals("the cursor ends on the message's last line", 3, lineOf(lastOfTwo + 1).group);
        for (int i = 0; i < view.getItemCount(); i++) {
            assertEquals(lineOf(i).group == 2, view.isSelectedItem(i));
        }
        view.moveSelection(1, false);
        // Down and then up lands back on message 2.
        view.moveSelection(-1, false);
        assertEquals(2, view.getCurrentGroup());
        assertEquals("message 2 is long enough to take two or more lines here\n", view.getCurrentText(0, false));
        // The first argument skips characters: 8 drops "message ".
        assertEquals("2 is long enough to take two or more lines here\n", view.getCurrentText(8, false));
        view.selectGroup(3);
        assertEquals(3, view.getCurrentGroup());
        assertTrue(view.getCurrentText(0, true).startsWith("message 1"));
        // Once cleared there is no text at all, so getTextFrom gives null rather than an empty
        // string.
        view.clear();
        assertEquals(0, view.getItemCount());
        assertNull(view.getTextFrom(0, true, -1));
    }

    @Test
    public void iconsSeparatorsAndColours() throws Exception {
        SpriteFrame[] smile = (SpriteFrame[]) EmoticonData.getImages().elementAt(0);
        SpriteFrame sad = ((SpriteFrame[]) EmoticonData.getImages().elementAt(1))[0];
        view.addSeparator(-1);
        view.setText("red", 0x01FF0000, 0, 1);
        view.addSimpleItem(smile[0], ":)", 1);
        view.insertItem(sad, ":(", -1, 0);
        assertEquals(3, view.getItemCount());
        assertSame(sad, lineOf(0).getSegment(0).frames[0]);
        assertEquals(":(red:)", view.getTextFrom(0, true, -1));
        // The second call finds no smile left to replace and returns false.
        assertTrue(view.replaceIcon(1, smile[0], sad));
        assertFalse(view.replaceIcon(1, smile[0], sad));
        // setColor swaps the low 24 bits but keeps the top byte: 0x01FF0000 becomes 0x010000FF.
        view.setColor(0x01FF0000, 0x0000FF);
        Segment red = lineOf(2).getSegment(0);
        assertEquals(0x010000FF, red.color);
        view.setColors(0, 0xC0C0C0, 0xFFFFFF, 0x808080, 0x00FF00, 0xFF, 255, 255);
        assertEquals("the item text colour recolours the text", 0x00FF00, red.color);
        show();
        Image screen = Harness.paint();
        int separator = view.getHeaderHeight() + lineOf(0).getHeight(view.getPadding()) + lineOf(1).getHeight(view.getPadding()) / 2;
        assertEquals(0x00FF00, Harness.pixel(screen, view.getContentWidth() / 2, separator));
        Image drawn = Image.createImage(100, 40);
        // A new Graphics draws in black, so this fills the image black before white text is drawn
        // on it.
        drawn.getGraphics().fillRect(0, 0, 100, 40);
        TextArea.drawText(drawn.getGraphics(), "xx", 0, 0, 100, 40, 0, 0, 0xFFFFFF);
        boolean white = false;
        for (int x = 0; x < 4000; x++) {
            // Reads the low (blue) byte of each of the 4000 pixels of the 100 by 40 image; any
            // value above 0x80 counts as light ink.
            white |= (Harness.pixel(drawn, x % 100, x / 100) & 0xFF) > 0x80;
        }
        assertTrue("drawText draws in its colour", white);
    }

    @Test
    public void animatedIconsStepWhileShown() throws Exception {
        SpriteFrame[] heart = (SpriteFrame[]) EmoticonData.getImages().elementAt(7);
        // "<3" becomes an icon segment after the text, using the frames at index 7 of the emoticon
        // images.
        EmoticonData.appendText(view, "love <3", 0, -1, 1);
        final Segment icon = lineOf(0).getSegment(1);
        show();
        assertSame(heart, icon.frames);
        assertEquals("it animates", 2, framesSeenIn(icon, 10));
        Harness.onEventThread(new Runnable() {
            public void run() {
                // Showing the main screen hides the view, after which all six samples must see the
                // same frame.
                UiManager.main.show(BaseCanvas.getDisplay());
            }
        });
        assertEquals("hiding the view stops it", 1, framesSeenIn(icon, 6));
    }

    static int framesSeenIn(Segment icon, int steps) throws Exception {
        java.util.HashSet<SpriteFrame> seen = new java.util.HashSet<SpriteFrame>();
        for (int i = 0; i < steps; i++) {
            // Lets pending events run, then samples the icon's current frame every 100 ms; the
            // number of distinct frames shows whether it advanced.
            Harness.settle();
            seen.add(icon.currentFrame());
            Thread.sleep(100);
        }
        return seen.size();
    }
}
