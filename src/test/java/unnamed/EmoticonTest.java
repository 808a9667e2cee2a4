/*
 * Tests emoticons on the running client. appendText turns codes in chat text into icon slots and
 * prefers the longest code. The picker grid opens from a reply text box, moves and wraps its
 * selection, and reports the selected name and code in the header status text. Choosing writes the
 * code into the reply, and cancelling leaves the reply unchanged.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Emoticons in the chat text and the picker that puts them into a reply.
 */
public class EmoticonTest {
    static int count;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
        // The number of emoticons, from which the picker's row count is derived.
        count = EmoticonData.getIndices().length;
    }

    @Test
    public void appendTextPutsTheLongestCodesAsIcons() {
        TextArea view = new ChatScreen("e", new Session("e", "e")).view;
        // >:( contains :(. Longest-first matching makes it one angry icon, while the text itself
        // keeps the codes and slot 0 holds only the "a " before the first icon.
        EmoticonData.appendText(view, "a :) b >:( c", 0, -1, 1);
        assertEquals("a :) b >:( c", view.getTextFrom(0, true, -1));
        Event2 slots = new Event2();
        view.fillSlots(0, slots);
        assertEquals("a ", slots.text);
        assertEquals(11, count);
        // Code 8 is >:(, and getIndices maps a code's position to its frames in getImages.
        // replaceIcon on slot 1 succeeds only for the frame that slot holds.
        int angry = 8;
        assertEquals(">:(", EmoticonData.getCodes()[angry]);
        SpriteFrame[] frames = (SpriteFrame[]) EmoticonData.getImages().elementAt(EmoticonData.getIndices()[angry]);
        assertTrue(view.replaceIcon(1, frames[0], frames[0]));
        assertFalse("no sad face: the longer code won", view.replaceIcon(1, ((SpriteFrame[]) EmoticonData.getImages().elementAt(1))[0], null));
    }

    static EmoticonsGrid openPicker(String text) throws Exception {
        Harness.onEventThread(new Runnable() {
            public void run() {
                // The reply box is opened on the event thread. Typing then fires Emoticons, which
                // shows the grid and starts its timer.
                ChatScreen.reply(new Session("p", "P"));
            }
        });
        Harness.type(text, "Emoticons");
        assertNotNull(EmoticonData.getTimer());
        return (EmoticonsGrid) BaseCanvas.getCurrent();
    }

    static String status() throws Exception {
        // statusText is a private static field of BaseCanvas, read by reflection; the picker puts
        // the selected name and code there.
        java.lang.reflect.Field field = BaseCanvas.class.getDeclaredField("statusText");
        field.setAccessible(true);
        return (String) field.get(null);
    }

    @Test
    public void thePickerMovesWrapsAndShowsTheName() throws Exception {
        EmoticonsGrid grid = openPicker("");
        // Cells are 21 px wide, so this is how many fit across. Each grid item is a row: 11 icons
        // in 5 columns need (11 + 4) / 5 = 3 rows.
        int columns = (grid.getContentWidth() - 2 * grid.horizontalPadding) / 21;
        assertEquals("rows of the columns that fit", (count + columns - 1) / columns, grid.getItemCount());
        // A press 5 px inside the first cell selects the first emoticon.
        Harness.pointer(grid.horizontalPadding + 5, grid.getHeaderHeight() + 5, false);
        assertEquals("smile [:)]", status());
        Harness.press(Canvas.LEFT);
        assertEquals("left from the first wraps to the last", "cry [:'(]", status());
        Harness.press(Canvas.RIGHT);
        assertEquals("right from the last wraps to the first", "smile [:)]", status());
        // Pressing RIGHT once per column from the first cell lands on emoticon number columns, the
        // first of row 1.
        for (int i = 0; i < columns; i++) {
            Harness.press(Canvas.RIGHT);
        }
        assertEquals("the next row is the next page", 1, grid.getSelectedIndex());
        assertEquals(EmoticonData.getNames()[columns], status().substring(0, status().indexOf(' ')));
        Harness.press(Canvas.UP);
        // After UP returns to row 0, x = padding + 2 * 21 + 10 lies in the third cell.
        Harness.pointer(grid.horizontalPadding + 21 * 2 + 10, grid.getHeaderHeight() + 5, false);
        assertEquals("the pointer picks a cell", "wink [;)]", status());
        // SOFT2 cancels the picker, so the reply box is current again.
        Harness.key(Harness.SOFT2);
    }

    @Test
    public void choosingPutsTheCodeIntoTheReplyAndCancellingLeavesIt() throws Exception {
        EmoticonsGrid grid = openPicker("hi ");
        // The second cell's code is appended to the typed "hi ".
        Harness.pointer(grid.horizontalPadding + 21 + 5, grid.getHeaderHeight() + 5, false);
        Harness.press(Canvas.FIRE);
        Harness.settle();
        TextBox reply = (TextBox) BaseCanvas.getDisplay().getCurrent();
        assertEquals("hi :(", reply.getString());
        assertNull("hiding the picker stops its timer", EmoticonData.getTimer());
        // Reopening the picker, moving and cancelling with SOFT2 keeps the reply text and clears
        // the selected name.
        Harness.fire("Emoticons");
        Harness.press(Canvas.RIGHT);
        Harness.key(Harness.SOFT2);
        assertEquals("hi :(", ((TextBox) BaseCanvas.getDisplay().getCurrent()).getString());
        assertNull(EmoticonData.getSelectedName());
    }
}
