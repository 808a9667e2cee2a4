/*
 * Drives the main contact-list screen through the Harness and checks the request packets each
 * command sends and how the client reacts to their acknowledgements. Each command produces a fixed
 * chain of packets: expect takes the next packet the client wrote and checks its command, and
 * Harness.ack answers it with a status, which lets the client send the next packet of the chain or
 * show an error alert. The helpers addGroup and addContact run the add chains so that tests can
 * build their starting lists. select and the waitFor polls wait for the screen or the record list
 * to catch up. The shared screen and Harness are set up once, and backToMain runs before every
 * test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main screen's commands edit the list on the server through SyncRequestTask's packet chains.
 */
public class SyncTest {
    /**
     * The harness's main screen, captured once after Harness.start and shared by every test and
     * helper.
     */
    static MainScreen main;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
        main = UiManager.main;
    }

    @Before
    public void backToMain() throws Exception {
        // Showing the screen goes through the event thread; clearing received afterwards drops any
        // packet the previous test left unread, so expect only sees requests of the current test.
        Harness.onEventThread(new Runnable() {
            public void run() {
                main.show(BaseCanvas.getDisplay());
            }
        });
        Harness.received.clear();
    }

    /**
     * Fails unless the next packet is of type 19 with the given command; here 8 opens add chains,
     * 9 carries updates and 10 deletes, as the stub server's edit reads them. The packet is
     * returned so the caller can check its payload and acknowledge it.
     */
    static Packet expect(int command) throws Exception {
        Packet packet = Harness.next();
        assertNotNull("no request", packet);
        assertEquals(19, packet.getType());
        assertEquals(command, packet.getCommand());
        return packet;
    }

    static String firstString(Packet packet) {
        // The one-element array is the read position, starting at 0, so this reads the string at
        // the very start of the payload.
        return ByteWriter.readString(packet.getPayload(), new int[1]);
    }

    static void select(final Object item) throws Exception {
        // Rows are read through fillSlots, the same way the screen fills them, so this also waits
        // until a newly added or renamed entry is listed before selecting it.
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < main.getItemCount(); i++) {
                    Event2 slots = new Event2();
                    main.fillSlots(i, slots);
                    if (slots.text.equals(item)) {
                        main.setSelectedIndex(i);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    static CountedLabel addGroup(String name) throws Exception {
        // Add-group chain: an add carrying the new name, then, once that is acknowledged, an
        // update whose leading string is empty.
        Harness.menu(Harness.SOFT2, 3);
        Harness.type(name, "OK");
        Packet add = expect(8);
        assertEquals(name, firstString(add));
        Harness.ack(add, 0);
        Packet list = expect(9);
        assertEquals("the group list", "", firstString(list));
        Harness.ack(list, 0);
        final CountedLabel[] added = new CountedLabel[1];
        // Takes the last record in RecordOps as the new group and returns it once its state is 0.
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                CountedLabel[] records = RecordOps.listRecords();
                added[0] = records[records.length - 1];
                return added[0].state == 0;
            }
        });
        return added[0];
    }

    static Session addContact(String group, final String id, boolean authorise) throws Exception {
        select(group);
        // Menu entry 4 adds with an authorisation request and 5 without; the chain is an add
        // carrying the id, then an update whose first string is the group name.
        Harness.menu(Harness.SOFT1, authorise ? 4 : 5);
        Harness.type(id, "OK");
        Packet add = expect(8);
        assertEquals(id, firstString(add));
        // ISO-8859-1 maps each byte to one char, so this finds a byte of value 102, which must
        // appear exactly when authorisation is requested; the stub server reads tag 102 as
        // awaiting authorisation.
        assertEquals(authorise, new String(add.getPayload(), "ISO-8859-1").indexOf((char) 102) != -1);
        Harness.ack(add, 0);
        Packet record = expect(9);
        assertEquals(group, firstString(record));
        Harness.ack(record, 0);
        // The session must already exist once both packets are acknowledged, before the screen is
        // checked.
        final Session session = Sessions.find(id);
        assertTrue("shown while being added", session != null);
        // Selects the first row and waits until the row under the selection shows the new id, so
        // the list has been rebuilt with the contact.
        main.setSelectedIndex(0);
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Event2 slots = new Event2();
                main.fillSlots(main.getSelectedIndex(), slots);
                return slots.text.equals(id);
            }
        });
        assertEquals("on the server's list unless awaiting authorisation", authorise, session.hasFlag(8));
        return session;
    }

    static void alertSays(final String text) throws Exception {
        // Waits for an Alert to replace the current screen before reading its text.
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return BaseCanvas.getDisplay().getCurrent() instanceof Alert;
            }
        });
        assertEquals(text, ((Alert) BaseCanvas.getDisplay().getCurrent()).getString());
    }

    @Test
    public void frameRoundTrip() {
        // Byte 200 is above 127, so the round trip checks that payload bytes survive Java's signed
        // bytes; the request id 0x12345 needs more than two bytes.
        Packet packet = new Packet(19, 8, 0x12345, new byte[] { 7 }, new byte[] { 1, 2, (byte) 200 });
        byte[] frame = new PrefixedByteArray(packet.toBytes()).toBytes();
        // The two-byte prefix must hold, big-endian, the count of bytes after it.
        assertEquals(frame.length - 2, (frame[0] & 0xFF) << 8 | frame[1] & 0xFF);
        // Parsing starts after the prefix, at offset 2, over the remaining length.
        Packet back = (Packet) Event.create(frame, frame.length - 2, 2);
        assertEquals(19, back.getType());
        assertEquals(8, back.getCommand());
        assertEquals(0x12345, back.getRequestId());
        assertArrayEquals(new byte[] { 1, 2, (byte) 200 }, back.getPayload());
    }

    @Test
    public void groupCommandsRunTheirChains() throws Exception {
        final CountedLabel group = addGroup("Friends");
        assertEquals("Friends", group.getLabel());
        // One record in the "contacts" store shows that the group was written to the record store
        // as well as to RecordOps.
        assertEquals("saved", 1, RecordStore.openRecordStore("contacts", false).getNumRecords());

        select("Friends");
        // Menu entry 2 renames: a single update carrying the new name, after which the row reads
        // "Pals".
        Harness.menu(Harness.SOFT2, 2);
        Harness.type("Pals", "OK");
        Packet rename = expect(9);
        assertEquals("Pals", firstString(rename));
        Harness.ack(rename, 0);
        select("Pals");

        // Entry 1 deletes: a delete, then an update of the group list; the record is only expected
        // to go after both are acknowledged.
        Harness.menu(Harness.SOFT2, 1);
        Packet delete = expect(10);
        Harness.ack(delete, 0);
        Packet list = expect(9);
        Harness.ack(list, 0);
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !RecordOps.records.contains(group);
            }
        });
    }

    @Test
    public void contactCommandsRunTheirChains() throws Exception {
        addGroup("Work");
        final CountedLabel home = addGroup("Home");
        Session alice = addContact("Work", "alice", false);
        Session bob = addContact("Work", "bob", true);
        assertTrue(bob.hasFlag(2));
        // getInt(65) holds the code of the contact's group, as the later check against home.code
        // shows; Work now lists both contacts.
        assertEquals(2, RecordOps.listSessions(RecordOps.findRecord(alice.getInt(65))).length);

        select("alice");
        // The rename update's first string is still the id, and its payload ends with the new
        // display name.
        Harness.menu(Harness.SOFT1, 3);
        Harness.type("Alice", "OK");
        Packet rename = expect(9);
        assertEquals("alice", firstString(rename));
        assertTrue(new String(rename.getPayload(), "UTF-8").endsWith("Alice"));
        Harness.ack(rename, 0);
        select("Alice");

        // Entry 1 opens a List of groups; only Home is marked before its command is fired.
        Harness.menu(Harness.SOFT1, 1);
        List groups = (List) BaseCanvas.getDisplay().getCurrent();
        for (int i = 0; i < groups.size(); i++) {
            groups.setSelectedIndex(i, groups.getString(i).equals("Home"));
        }
        Harness.fire(null);
        // Moving a contact is a delete, an add and an update naming the target group, in that
        // order.
        Harness.ack(expect(10), 0);
        Harness.ack(expect(8), 0);
        Packet target = expect(9);
        assertEquals("Home", firstString(target));
        Harness.ack(target, 0);
        assertEquals(home.code, alice.getInt(65));

        select("bob");
        // Deleting a contact sends a delete and then an update of her old group; the poll waits
        // for bob's session to go and for Home to still hold alice alone.
        Harness.menu(Harness.SOFT1, 2);
        Harness.ack(expect(10), 0);
        Packet record = expect(9);
        assertEquals("Work", firstString(record));
        Harness.ack(record, 0);
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Sessions.find("bob") == null && RecordOps.listSessions(home).length == 1;
            }
        });
    }

    @Test
    public void aGroupListsItsContactsInTheOrderTheyWereAdded() throws Exception {
        CountedLabel group = addGroup("Queue");
        String[] ids = { "dan", "eve", "gus", "ian", "ned", "ray" };
        // Six contacts are added one after another, and listSessions must return them in that
        // order, compared by each session's string 0.
        for (String id : ids) {
            addContact("Queue", id, false);
        }
        Session[] members = RecordOps.listSessions(group);
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], members[i].getString(0));
        }
    }

    @Test
    public void deletingAContactClosesHerChatWindow() throws Exception {
        addGroup("Club");
        addContact("Club", "ann", false);
        addContact("Club", "ben", false);
        // Chat windows are opened for both contacts, so the delete can be seen to close one of
        // them and leave the other.
        ChatTest.item("ann", 1, "hi");
        final ChatScreen ben = ChatTest.item("ben", 1, "hi");
        select("ann");
        Harness.menu(Harness.SOFT1, 2);
        Harness.ack(expect(10), 0);
        Harness.ack(expect(9), 0);
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Sessions.find("ann") == null;
            }
        });
        assertFalse(ScreenRegistry.hasWindow("ann"));
        Harness.onEventThread(new Runnable() {
            public void run() {
                ben.show();
            }
        });
        // Entry 0 of the second soft key on ben's window closes all windows.
        Harness.menu(Harness.SOFT2, 0);
        assertFalse("close all", ScreenRegistry.hasWindow("ben"));
    }

    @Test
    public void aContactWhoWroteFirstCanBeAdded() throws Exception {
        addGroup("Met");
        // zoe writes first, so her window exists before she is added; the added contact must be
        // the very session that window already holds.
        ChatTest.item("zoe", 1, "hey there");
        Session zoe = addContact("Met", "zoe", false);
        assertSame(zoe, ScreenRegistry.getWindow("zoe").session);
    }

    @Test
    public void renamingAContactRetitlesHerChatWindow() throws Exception {
        addGroup("Named");
        addContact("Named", "kit", false);
        ChatScreen window = ChatTest.item("kit", 1, "hi");
        select("kit");
        Harness.menu(Harness.SOFT1, 3);
        Harness.type("Kit", "OK");
        // The title is checked as soon as the single update is acknowledged.
        Harness.ack(expect(9), 0);
        assertTrue(window.view.getTitle().startsWith("Kit"));
    }

    @Test
    public void failedRequestsShowTheirErrorCodes() throws Exception {
        addGroup("Errors");
        select("Errors");
        // Statuses 3 and 2 come back as the alert texts below, so the code of a refused request
        // reaches the user.
        Harness.menu(Harness.SOFT1, 5);
        Harness.type("carol", "OK");
        Harness.ack(expect(8), 3);
        alertSays("Error 155");
        // The alert stays up, so the main screen is shown again and received cleared before the
        // next command.
        backToMain();

        select("Errors");
        Harness.menu(Harness.SOFT2, 1);
        Harness.ack(expect(10), 2);
        alertSays("Error 154");
    }

    @Test
    public void addingIntoAGroupDeletedMeanwhileFails() throws Exception {
        // Order matters: the delete is acknowledged but its group-list update is held, the
        // add-contact dialog is opened on the still-listed group, and only then is the update
        // acknowledged, so the group vanishes while the dialog is open.
        final CountedLabel group = addGroup("Gone");
        select("Gone");
        Harness.menu(Harness.SOFT2, 1);
        Harness.ack(expect(10), 0);
        Packet list = expect(9);
        select("Gone");
        Harness.menu(Harness.SOFT1, 5);
        Harness.ack(list, 0);
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !RecordOps.records.contains(group);
            }
        });
        // Confirming the dialog must fail locally, with no packet sent.
        Harness.type("dora", "OK");
        alertSays("Error 154/3");
        assertTrue("nothing sent", Harness.received.isEmpty());
    }

    @Test
    public void aSilentServerEndsInTheTimeoutAlert() throws Exception {
        addGroup("Silent");
        select("Silent");
        Harness.menu(Harness.SOFT2, 2);
        Harness.type("Quiet", "OK");
        // The update is never acknowledged; the ten-second sleep leaves time for the pending
        // request to end in the same alert as an add into a vanished group.
        expect(9);
        Thread.sleep(10000);
        alertSays("Error 154/3");
    }
}
