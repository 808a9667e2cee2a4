/*
 * Exercises the main screen of the running client. Setup adds three group records with four
 * contacts each, marks two contacts in group 1 and updates the dialogs on the event thread, which
 * gives a 15-row list of group headers and contacts. Before each test the main screen is shown
 * with row 0 selected. Tests read rows through fillSlots and drive keys and the pointer through
 * Harness. They check painted pixels for the selection, menus, progress bar, status text,
 * background and header, and also cover the listener, soft key swap and footer painting calls.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MIDlet's start and the main screen's list jobs, on keys and on the pointer.
 */
public class StartTest {
    static MainScreen main;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
        main = UiManager.main;
        Harness.settle();
        // Group g gets record g and contacts cg0 to cg3, named Contact g0 to g3, each with g in
        // slot 65.
        for (int g = 1; g <= 3; g++) {
            RecordOps.addRecord(new CountedLabel(g, "Group " + g));
            for (int c = 0; c < 4; c++) {
                Session s = new Session("c" + g + c, "Contact " + g + c);
                s.setInt(65, g);
                Sessions.add(s);
            }
        }
        // c11 gets flag 16 and c12 flag 64; the first test expects c11 in font 1 and c12 with the
        // activity icon.
        Sessions.find("c11").setFlag(16, true);
        Sessions.find("c12").setFlag(64, true);
        Harness.onEventThread(new Runnable() {
            public void run() {
                // Run on the event thread after all sessions exist.
                Dialogs.update();
            }
        });
    }

    @Before
    public void backToMain() throws Exception {
        Harness.onEventThread(new Runnable() {
            public void run() {
                main.show(BaseCanvas.getDisplay());
                // Resets the selection, since the key and pointer tests move it.
                main.setSelectedIndex(0);
            }
        });
    }

    static String label(int index) {
        Event2 slots = new Event2();
        // fillSlots writes the row's text, padding, icon and font into slots.
        main.fillSlots(index, slots);
        return slots.text;
    }

    @Test
    public void startShowsTheListWithGroupsContactsAndCounters() throws Exception {
        assertSame(main, BaseCanvas.getCurrent());
        // 15 rows = 3 group headers + 12 contacts. Group 1 sits at 0 with its contacts at 1 to 4,
        // which puts Group 2 at 5. Only Group 1, which holds the flagged contacts, shows a (1/4)
        // counter.
        assertEquals(15, main.getItemCount());
        assertEquals("Group 1 (1/4)", label(0));
        assertEquals("Group 2", label(5));
        Event2 slots = new Event2();
        // Contacts are indented 8 px. Only Contact 12 has the activity icon, and only Contact 11
        // uses font index 1.
        for (int i = 1; i < 5; i++) {
            main.fillSlots(i, slots);
            assertEquals(8, slots.leftPadding);
            assertEquals(slots.text.equals("Contact 12"), slots.startIcon == UiManager.activityIcon);
            assertEquals(slots.text.equals("Contact 11") ? 1 : 0, slots.fontIndex);
        }
        Image screen = Harness.paint();
        // the selected first row is highlighted in the selection colour
        assertEquals(0x808080, Harness.pixel(screen, main.getWidth() - 15, main.getHeaderHeight() + 3));
    }

    @Test
    public void keysMoveOneAtATimeWrapAndJump() throws Exception {
        // UP from 1 goes to 0, and UP from 0 wraps to the last row, 14.
        Harness.press(Canvas.DOWN);
        assertEquals(1, main.getSelectedIndex());
        Harness.press(Canvas.UP);
        Harness.press(Canvas.UP);
        assertEquals("wraps to the last item", 14, main.getSelectedIndex());
        // Digit keys jump: 1 and 3 go to row 0 here, 9 to a row strictly inside the list, and 7 to
        // the last row.
        Harness.key('1');
        assertEquals(0, main.getSelectedIndex());
        Harness.key('9');
        int page = main.getSelectedIndex();
        assertTrue(page > 1 && page < 14);
        Harness.key('3');
        assertEquals(0, main.getSelectedIndex());
        Harness.key('7');
        assertEquals(14, main.getSelectedIndex());
    }

    @Test
    public void softKeysOpenMoveFireAndCloseTheirMenus() throws Exception {
        // SOFT2 opens the menu and SOFT3 closes it; both states are painted for comparison.
        Harness.key(Harness.SOFT2);
        Image open = Harness.paint();
        Harness.key(Harness.SOFT3);
        Image closed = Harness.paint();
        // The label height is the soft key height less 3. y lies one label height above the soft
        // key bar, in the last menu entry, which is focused when the menu opens.
        int labelHeight = main.getSoftKeyHeight() - 3;
        int x = main.getWidth() - 20, y = Harness.host().getHeight() - main.getSoftKeyHeight() - labelHeight;
        // The mask drops the low bits, so near-black passes too. With the menu closed, the same
        // pixel is white background.
        assertEquals("the focused last entry is drawn in black", 0, Harness.pixel(open, x, y) & 0xF0F0F0);
        assertEquals(0xFFFFFF, Harness.pixel(closed, x, y));
        Harness.key(Harness.SOFT2);
        // Three moves up from the focused last entry reach Add group, which opens a text box.
        Harness.press(Canvas.UP);
        Harness.press(Canvas.UP);
        Harness.press(Canvas.UP);
        Harness.press(Canvas.FIRE);
        Harness.settle();
        TextBox box = (TextBox) BaseCanvas.getDisplay().getCurrent();
        assertEquals("Add group", box.getTitle());
        Harness.fire("Cancel");
        assertSame(main, BaseCanvas.getCurrent());
    }

    @Test
    public void thePointerSelectsFiresOpensMenusAndDragsTheThumb() throws Exception {
        DisplayHost host = Harness.host();
        // A press in the middle of row 2, at y = header + 2.5 rows, selects row 2.
        int row = main.getLineHeight();
        Harness.pointer(60, main.getHeaderHeight() + row * 2 + row / 2, false);
        assertEquals(2, main.getSelectedIndex());
        // The 600 ms pauses keep presses apart, so only the two quick presses on row 3 count as a
        // double click.
        Thread.sleep(600);
        Harness.pointer(60, main.getHeaderHeight() + row * 3 + row / 2, false);
        Harness.pointer(60, main.getHeaderHeight() + row * 3 + row / 2, false);
        Harness.settle();
        assertTrue("a double click chats", BaseCanvas.getDisplay().getCurrent() instanceof TextBox);
        Harness.fire("Cancel");
        Thread.sleep(600);
        // A press just above the bottom edge at the left opens the left soft key's menu.
        Harness.pointer(10, host.getHeight() - 3, false);
        Harness.paint();
        // the left menu's entry above the soft key is Chat: a click on Move contact fires it
        Harness.pointer(20, host.getHeight() - main.getSoftKeyHeight() * 3 + 6, false);
        Harness.settle();
        assertEquals("Move contact", BaseCanvas.getDisplay().getCurrent().getTitle());
        Harness.fire("Cancel");
        Harness.paint();
        Thread.sleep(600);
        // Pressing at the top right and then dragging to near the bottom moves the scroll thumb. A
        // tap on the first visible row then selects past 14 minus the rows in the viewport, so
        // past 6 when 8 rows fit.
        Harness.pointer(host.getWidth() - 2, main.getHeaderHeight() + 2, false);
        Harness.pointer(host.getWidth() - 2, host.getHeight() - 10, true);
        Harness.pointer(60, main.getHeaderHeight() + row / 2, false);
        assertTrue("the list scrolled to its end", main.getSelectedIndex() > 14 - main.getViewportHeight() / row);
    }

    @Test
    public void headerProgressBarStatusTextAndTitleHiding() throws Exception {
        // showBusy at 50% paints green at (4, 4). After hideBusy, a paint turns the bar off.
        Display.showBusy();
        BaseCanvas.setProgressPercent(50);
        assertEquals("the bar fills in green", 0x00AA00, Harness.pixel(Harness.paint(), 4, 4));
        Display.hideBusy();
        Harness.paint();
        assertFalse("a full bar switches itself off", BaseCanvas.isProgressBarEnabled());
        assertNotEquals(0x00AA00, Harness.pixel(Harness.paint(), 4, 4));
        int height = Harness.host().getHeight();
        // Ten W characters change some pixel 6 px above the bottom between x 60 and 119.
        BaseCanvas.setStatusText("WWWWWWWWWW");
        Image status = Harness.paint();
        BaseCanvas.setStatusText(null);
        Image none = Harness.paint();
        boolean differs = false;
        for (int x = 60; x < 120; x++) {
            differs |= Harness.pixel(status, x, height - 6) != Harness.pixel(none, x, height - 6);
        }
        assertTrue("the status text shows between the soft keys", differs);
        // Hiding the title shrinks the header and soft key bars to 1 px each.
        main.setTitleHidden(true);
        assertEquals(1, main.getHeaderHeight());
        assertEquals(1, main.getSoftKeyHeight());
        main.setTitleHidden(false);
        assertTrue(main.getHeaderHeight() > 10);
    }

    @Test
    public void libraryCallsWork() throws Exception {
        final int[] seen = new int[2];
        // One DOWN press should call the mode listener and the selection listener once each. Both
        // are reset to null afterwards so later tests are not counted.
        BaseCanvas.setModeListener(new ModeListener() {
            public void setActive(boolean active) {
                seen[0]++;
            }
        });
        BaseCanvas.setGlobalSelectionListener(new ListListener() {
            public void onSelectionChanged(BaseCanvas canvas) {
                seen[1]++;
            }

            public void onKeyEvent(BaseCanvas canvas, int code, int type) {
            }

            public void onSelect(BaseCanvas canvas) {
            }
        });
        Harness.press(Canvas.DOWN);
        assertEquals(1, seen[0]);
        assertEquals(1, seen[1]);
        BaseCanvas.setModeListener(null);
        BaseCanvas.setGlobalSelectionListener(null);

        Image dark = Image.createImage(8, 8);
        // A new image's Graphics draws in black by default, so this is an 8x8 black image.
        dark.getGraphics().fillRect(0, 0, 8, 8);
        BaseCanvas.setBackgroundImage(dark, true);
        // On a dark background a dark colour is turned to white, while a light one is kept; the
        // painted pixel below mid-screen shows the image.
        assertEquals("a dark colour on a dark image turns white", 0xFFFFFF, BaseCanvas.adjustForBackground(0x101010));
        assertEquals(0xF0F0F0, BaseCanvas.adjustForBackground(0xF0F0F0));
        assertEquals(0, Harness.pixel(Harness.paint(), 60, Harness.host().getHeight() / 2 + 7) & 0xFFFFFF);
        BaseCanvas.setBackgroundImage(null, true);

        main.setHeaderIcons(new SpriteFrame[] { UiManager.activityIcon });
        // The activity icon's colour at x 6 shows that it is drawn left of the title.
        assertEquals("the header icon is drawn before the title", 0xE08000, Harness.pixel(Harness.paint(), 6, main.getHeaderHeight() / 2));
        main.setHeaderIcons(null);

        // titleStart finds the first black title pixel; at 50% it sits 87 px further right than at
        // 0.
        BaseCanvas.setHeaderPercent(50);
        Image shifted = Harness.paint();
        BaseCanvas.setHeaderPercent(0);
        assertEquals("the title moved right", titleStart(Harness.paint()) + 87, titleStart(shifted));

        // Swapping is in force only while the command is added, yet SOFT2 still fires it after the
        // flag is cleared, so the side is fixed when the command is added.
        BaseCanvas.setSwapSoftKeys(true);
        final javax.microedition.lcdui.Command left = new javax.microedition.lcdui.Command("L", javax.microedition.lcdui.Command.BACK, 1);
        EmoticonsGrid grid = new EmoticonsGrid();
        grid.addCommand(left, 1);
        BaseCanvas.setSwapSoftKeys(false);
        final boolean[] fired = new boolean[1];
        grid.setCommandListener(new javax.microedition.lcdui.CommandListener() {
            public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
                fired[0] = c == left;
            }
        });
        grid.show(BaseCanvas.getDisplay());
        Harness.key(Harness.SOFT1);
        assertFalse(fired[0]);
        Harness.key(Harness.SOFT2);
        assertTrue("a left command sits on the right soft key", fired[0]);
    }

    @Test
    public void theFooterIsPaintedWhateverItsHeight() throws Exception {
        final Throwable[] thrown = new Throwable[1];
        // Painting runs on the event thread, where a thrown error would not reach the test, so the
        // error is caught there and asserted null afterwards.
        Harness.onEventThread(new Runnable() {
            public void run() {
                TextArea bare = new TextArea("bare"), full = new TextArea("full");
                full.addCommand(new javax.microedition.lcdui.Command("OK", javax.microedition.lcdui.Command.OK, 1), 1);
                bare.setColors(0, 0x4080C0, 0xFFFFFF, 0x808080, 0, 0, 255, 255);
                full.setColors(0, 0x4080C0, 0xFFFFFF, 0x808080, 0, 0, 255, 255);
                Image image = Image.createImage(Harness.host().getWidth(), Harness.host().getHeight());
                try {
                    // with no soft key commands the footer is one row, then a full one follows
                    bare.paint(image.getGraphics());
                    full.paint(image.getGraphics());
                } catch (Throwable e) {
                    thrown[0] = e;
                }
            }
        });
        assertNull(thrown[0]);
    }

    static int titleStart(Image screen) {
        // Scans columns from the left, over rows 2 to header height - 3, for the first pure black
        // pixel.
        for (int x = 0;; x++) {
            for (int y = 2; y < main.getHeaderHeight() - 2; y++) {
                if (Harness.pixel(screen, x, y) == 0) {
                    return x;
                }
            }
        }
    }
}
