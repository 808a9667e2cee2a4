/*
 * Drives the running messenger through Harness, acting both as the user and as the server. item()
 * encodes a server message, sends it as a type 4 packet and blocks until the sender's chat window
 * holds one more item, so each test can assert on the window right away. The class setup runs once
 * and registers the contact ann, whose flags carry over from test to test. Before each test the
 * chat windows are closed, the main screen is shown and queued outgoing packets are dropped. The
 * tests then check window numbering and key switching, markings per item kind, replies, the close
 * menus, history replay and the registry calls.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Incoming items reach the chat windows; replies reach the server; the windows are kept in order.
 */
public class ChatTest {
    /**
     * Shared by all tests. start() runs only once, so a flag that one test sets or clears is still
     * there in the next test.
     */
    static Session ann;

    @BeforeClass
    public static void start() throws Exception {
        // The options become extra JAD lines. Harness.start returns at once if an earlier test
        // class already started the emulator, and then these options are not applied.
        Harness.start("Option-137: true", "Option-142: true");
        // Record 1 and ann's value 1 in slot 65 match, the same pairing of a record number with
        // slot 65 that StartTest makes for each of its groups.
        RecordOps.addRecord(new CountedLabel(1, "Friends"));
        ann = new Session("ann", "Ann");
        ann.setInt(65, 1);
        // Flag 2 starts set; eachItemKindShowsAndMarksTheContact later expects an item ending in 1
        // to clear it.
        ann.setFlag(2, true);
        Sessions.add(ann);
    }

    @Before
    public void noWindows() throws Exception {
        // Closing the windows and showing the main screen run on the display's event thread, where
        // the UI state is changed.
        Harness.onEventThread(new Runnable() {
            public void run() {
                ScreenRegistry.closeWindows(null, 3);
                UiManager.main.show(BaseCanvas.getDisplay());
            }
        });
        // Drops packets the client sent in earlier tests, so Harness.next() in the reply test
        // returns the reply itself.
        Harness.received.clear();
    }

    /**
     * Sends an item as the server does and waits until its window holds it.
     */
    static ChatScreen item(final String from, int command, Object... fields) throws Exception {
        // Body layout: sender id, a zero, the time in whole seconds since the epoch, then each
        // extra field. Strings are written as strings and everything else is cast to Integer, so
        // any other type fails with a ClassCastException.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteWriter.writeVarint(body, from, true);
        ByteWriter.writeVarint(body, 0, true);
        ByteWriter.writeVarint(body, (int) (System.currentTimeMillis() / 1000), true);
        for (Object field : fields) {
            if (field instanceof String) {
                ByteWriter.writeVarint(body, (String) field, true);
            } else {
                ByteWriter.writeVarint(body, ((Integer) field).intValue(), true);
            }
        }
        // Counting the items first makes the wait below require a new one. A window that already
        // holds 3 items is only done at 4, and with no window the count starts at 0.
        final int before = ScreenRegistry.hasWindow(from) ? ScreenRegistry.getWindow(from).view.getItemCount() : 0;
        // The command number goes into the packet beside type 4, with request id 0 and an empty
        // second array; it selects the item kind, with 1 used here for messages and 2 and 3 for
        // the other kinds.
        Harness.send(new Packet(4, command, 0, new byte[0], body.toByteArray()));
        // Checked on the event thread every 50 ms, failing with "timed out" after 100 tries.
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ScreenRegistry.hasWindow(from) && ScreenRegistry.getWindow(from).view.getItemCount() > before;
            }
        });
        return ScreenRegistry.getWindow(from);
    }

    /**
     * Tests search this text with indexOf or endsWith because it also holds earlier items, sender
     * lines and replayed history.
     */
    static String text(ChatScreen window) {
        return window.view.getTextFrom(0, true, -1);
    }

    /**
     * Titles number windows by opening order over the open count. ann shows its name Ann, while
     * zed, not in the session list beforehand, gets a session flagged 8 and its id as title.
     */
    @Test
    public void messagesFromTwoContactsOpenNumberedWindowsThatKeysSwitch() throws Exception {
        ChatScreen first = item("ann", 1, "hello :)");
        ChatScreen second = item("zed", 1, "who am I");
        assertTrue("not on the list: a temporary contact", Sessions.find("zed").hasFlag(8));
        assertTrue("unread", ann.hasFlag(64));
        assertEquals("Ann (1/2)", first.view.getTitle());
        assertEquals("zed (2/2)", second.view.getTitle());
        assertTrue(text(first).indexOf("Ann:\nhello :)") != -1);
        // Settling lets queued UI work finish first. isVisible then shows that an arriving item
        // does not bring its window to the front.
        Harness.settle();
        assertFalse(ScreenRegistry.isVisible("ann"));

        Harness.onEventThread(new Runnable() {
            public void run() {
                // Focusing makes ann's window active, which clears the flag 64 set when the item
                // arrived.
                ScreenRegistry.focus(ann);
            }
        });
        assertTrue(first.isActive());
        assertFalse("read once shown", ann.hasFlag(64));
        // RIGHT steps to window 2, and LEFT steps back to window 1.
        Harness.press(Canvas.RIGHT);
        assertSame(second, ScreenRegistry.getActive());
        assertTrue(second.isActive());
        Harness.press(Canvas.LEFT);
        assertSame(first, ScreenRegistry.getActive());
    }

    /**
     * Opening order, not the alphabet, sets the numbers: alice 1, zed 2, bob 3. From zed, RIGHT
     * reaches bob, and a second RIGHT wraps past the last window to alice.
     */
    @Test
    public void leftAndRightFollowTheNumberedOrder() throws Exception {
        final ChatScreen alice = item("alice", 1, "1");
        final ChatScreen zed = item("zed", 1, "2");
        ChatScreen bob = item("bob", 1, "3");
        assertEquals("zed (2/3)", zed.view.getTitle());
        Harness.onEventThread(new Runnable() {
            public void run() {
                zed.show();
            }
        });
        Harness.press(Canvas.RIGHT);
        assertSame(bob, ScreenRegistry.getActive());
        Harness.press(Canvas.RIGHT);
        assertSame(alice, ScreenRegistry.getActive());
    }

    /**
     * Command 2 carries two strings and sets flag 128. Command 3 starts with an int kind, then a
     * name, a text and an int. Kind 1 sets flag 256, kind 2 shows the name with its text, a
     * trailing 1 on kind 2 clears flag 2, and kind 3 sets flag 512 and shows the text.
     */
    @Test
    public void eachItemKindShowsAndMarksTheContact() throws Exception {
        ChatScreen window = item("ann", 2, "waves", "at you");
        assertTrue(text(window).indexOf("Ann waves:\nat you") != -1);
        assertTrue(ann.hasFlag(128));
        item("ann", 3, 1, "Bea", "", 0);
        assertTrue(ann.hasFlag(256));
        item("ann", 3, 2, "Bea", "busy", 0);
        assertTrue(text(window).indexOf("Bea. : busy") != -1);
        item("ann", 3, 2, "Bea", "", 0);
        assertTrue(text(window).endsWith("30Bea. \n"));
        assertTrue(ann.hasFlag(2));
        item("ann", 3, 2, "Bea", "", 1);
        assertFalse("accepted: no longer awaiting authorisation", ann.hasFlag(2));
        item("ann", 3, 3, "Bea", "let me in", 0);
        assertTrue(ann.hasFlag(512));
        assertTrue(text(window).endsWith("Bealet me in\n"));
    }

    @Test
    public void aReplyReachesTheServerAndShowsInTheWindow() throws Exception {
        final ChatScreen window = item("ann", 1, "ping");
        Harness.onEventThread(new Runnable() {
            public void run() {
                window.show();
            }
        });
        // SOFT1 on the shown window opens the reply text box. Typing and firing Send makes the
        // client write a packet, which the reader thread queues.
        Harness.key(Harness.SOFT1);
        Harness.type("pong", "Send");
        Packet sent = Harness.next();
        // The payload holds the recipient id and then the text, read in turn through the shared
        // position cursor pos.
        assertEquals(4, sent.getType());
        int[] pos = new int[1];
        assertEquals("ann", ByteWriter.readString(sent.getPayload(), pos));
        assertEquals("pong", ByteWriter.readString(sent.getPayload(), pos));
        // The sent text also lands at the end of the window under me:, and the window stays
        // active.
        assertTrue(text(window).endsWith("me:\npong\n"));
        assertTrue(window.isActive());
    }

    @Test
    public void closeCommandsCloseWhatTheySay() throws Exception {
        item("ann", 1, "one");
        item("bo", 1, "two");
        final ChatScreen third = item("cy", 1, "three");
        Harness.onEventThread(new Runnable() {
            public void run() {
                third.show();
            }
        });
        // SOFT2 opens the window's menu, and SOFT3 only closes it again.
        Harness.key(Harness.SOFT2);
        Harness.key(Harness.SOFT3);
        assertTrue("the third soft key only closes the menu", third.isActive());
        // menu() counts up from the last entry: 0 ups is close all, 1 is close others, 2 is close.
        Harness.menu(Harness.SOFT2, 1);
        assertTrue("close others", ScreenRegistry.hasWindow("cy") && !ScreenRegistry.hasWindow("ann") && !ScreenRegistry.hasWindow("bo"));
        // With cy the only window left, its title loses the (n/m) counter.
        assertEquals("cy", third.view.getTitle());
        Harness.menu(Harness.SOFT2, 2);
        assertFalse("close", ScreenRegistry.hasWindow("cy"));
        // Closing the last window returns to the main screen.
        assertSame(UiManager.main, BaseCanvas.getCurrent());
        item("ann", 1, "again");
        item("bo", 1, "again");
        Harness.onEventThread(new Runnable() {
            public void run() {
                ScreenRegistry.focus(ann);
            }
        });
        Harness.menu(Harness.SOFT2, 0);
        assertFalse("close all", ScreenRegistry.hasWindow("ann") || ScreenRegistry.hasWindow("bo"));
        item("ann", 1, "back");
        Harness.onEventThread(new Runnable() {
            public void run() {
                ScreenRegistry.focus(ann);
            }
        });
        Harness.key(Harness.SOFT3);
        assertSame("back to the main screen", UiManager.main, BaseCanvas.getCurrent());
    }

    @Test
    public void aReopenedWindowShowsTheLastFiveLoggedMessages() throws Exception {
        // Each of the six items is logged, so the history holds 6 before the window is closed.
        for (int i = 1; i <= 6; i++) {
            item("dee", 1, "logged " + i);
        }
        assertEquals(6, ChatHistory.count("dee"));
        Harness.onEventThread(new Runnable() {
            public void run() {
                // Closes only dee's window; the history remains for the next item to replay.
                ScreenRegistry.closeWindows("dee", 1);
            }
        });
        // The reopened window replays the last five logged items, logged 2 to logged 6 in order,
        // before the new one. Index 5 in get is the sixth entry, logged 6.
        ChatScreen window = item("dee", 1, "new");
        String text = text(window);
        assertEquals(-1, text.indexOf("logged 1"));
        assertTrue(text.indexOf("logged 2") < text.indexOf("logged 6"));
        assertTrue(text.indexOf("logged 6") < text.indexOf("new"));
        assertEquals("logged 6", ChatHistory.get("dee", 5).text);
    }

    @Test
    public void publicCallsWork() throws Exception {
        // Registry calls take a contact id and run on the event thread. Afterwards the window
        // shows title Annie and scroll mode 2, and the session's display label from index 6 on is
        // exactly away.
        final ChatScreen window = item("ann", 1, "hi");
        Harness.onEventThread(new Runnable() {
            public void run() {
                ScreenRegistry.setTitle("ann", "Annie");
                ScreenRegistry.setMode("ann", 2);
                ScreenRegistry.setOwner(Sessions.find("ann"));
                ScreenRegistry.refresh(ann);
                ScreenRegistry.updateIcon("ann", "away");
            }
        });
        assertEquals("Annie", window.view.getTitle());
        assertEquals(2, window.view.getScrollMode());
        assertEquals("away", ann.getDisplayLabel().substring(6));
        // setOwner with the session found for ann leaves the window bound to the same ann object
        // that start() registered.
        assertSame(ann, window.session);
        Harness.onEventThread(new Runnable() {
            public void run() {
                window.show();
            }
        });
        // show() makes this window the registry's active one and visible; an id with no window
        // reports none.
        assertSame(window, ScreenRegistry.getActive());
        assertTrue(ScreenRegistry.isVisible("ann"));
        assertFalse(ScreenRegistry.hasWindow("nobody"));
    }
}
