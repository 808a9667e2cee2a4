/*
 * Keeps the groups in the static records vector and finds their contacts in Sessions through key
 * 65, the group id of each contact. The add and delete paths first mark a group's state, and
 * confirmRecord or deleteRecord finish them later. save and load write and read one RecordStore
 * record, both in the same field order. A group being deleted is left out of listRecords and of
 * the saved list.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The local copy of the contact list: its groups, and the contacts in Sessions that belong to
 * them, kept in a RecordStore. A group's state is 1 while it is being added, 2 while deleted.
 */
public final class RecordOps {
    /**
     * Holds groups in every state; listRecords leaves out those being deleted.
     */
    static final Vector records = new Vector();
    /**
     * load raises this to the highest saved item id, so nextId stays above it.
     */
    private static int lastItemId;

    public static CountedLabel findRecord(int code) {
        for (int i = 0; i < records.size(); i++) {
            CountedLabel record = (CountedLabel) records.elementAt(i);
            if (record.code == code) {
                return record;
            }
        }
        return null;
    }

    static void addRecord(CountedLabel record) {
        records.addElement(record);
    }

    /**
     * An item id that no contact has yet.
     */
    public static synchronized int nextId() {
        // synchronized, so callers on different threads get different ids.
        return ++lastItemId;
    }

    /**
     * The groups, less those being deleted.
     */
    public static CountedLabel[] listRecords() {
        Vector kept = new Vector();
        for (int i = 0; i < records.size(); i++) {
            if (((CountedLabel) records.elementAt(i)).state != 2) {
                kept.addElement(records.elementAt(i));
            }
        }
        CountedLabel[] result = new CountedLabel[kept.size()];
        kept.copyInto(result);
        return result;
    }

    public static Session[] listSessions(CountedLabel record) {
        Vector members = new Vector();
        for (Enumeration e = Sessions.elements(); e.hasMoreElements();) {
            Session session = (Session) e.nextElement();
            // Membership is by key 65 only, in the order Sessions holds them.
            if (session.getInt(65) == record.code) {
                members.addElement(session);
            }
        }
        Session[] result = new Session[members.size()];
        members.copyInto(result);
        return result;
    }

    /**
     * A contact leaves the list, and her chat window with her.
     */
    public static void releaseSession(Session session) {
        ChatScreen window = ScreenRegistry.getWindow(session.getString(0));
        if (window != null) {
            ScreenRegistry.close(session.getString(0));
            // Only a window on the screen needs the switch back to the main screen; closing it
            // comes first.
            if (window.isActive()) {
                UiManager.leave(window);
            }
        }
        Sessions.remove(session);
    }

    /**
     * The delete chain ends here: the group and its contacts leave the list.
     */
    public static void deleteRecord(CountedLabel record) {
        // Copied into an array first, so removing each contact from Sessions does not disturb the
        // loop.
        Session[] members = listSessions(record);
        for (int i = 0; i < members.length; i++) {
            releaseSession(members[i]);
        }
        records.removeElement(record);
    }

    /**
     * The add chain ends here: the group is no longer pending.
     */
    public static void confirmRecord(CountedLabel record) {
        record.state = 0;
    }

    /**
     * Saves the list and shows it again.
     */
    public static void saveList(boolean save, boolean show) {
        if (save) {
            save();
        }
        if (show) {
            Dialogs.update();
        }
    }

    /**
     * Puts a contact on the list, selects it there and, if asked, opens its chat window.
     */
    public static void openSession(Session session, boolean select, boolean chat) {
        Dialogs.showSession(session);
        if (select && UiManager.main != null) {
            UiManager.main.select(session);
        }
        if (chat) {
            ScreenRegistry.focus(session);
        }
    }

    private static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: group count, then for each group its code, label and member count, then for
            // each member id, name, item id (key 64) and flag 2; groups being deleted and their
            // contacts are left out.
            CountedLabel[] groups = listRecords();
            out.writeInt(groups.length);
            for (int i = 0; i < groups.length; i++) {
                out.writeInt(groups[i].code);
                out.writeUTF(groups[i].getLabel());
                Session[] members = listSessions(groups[i]);
                out.writeInt(members.length);
                for (int j = 0; j < members.length; j++) {
                    out.writeUTF(members[j].getString(0));
                    out.writeUTF(members[j].getString(1));
                    out.writeInt(members[j].getInt(64));
                    out.writeBoolean(members[j].hasFlag(2));
                }
            }
            RecordStore store = RecordStore.openRecordStore("contacts", true);
            // The whole list is one record; the first save creates it, and it gets id 1 in a new
            // store.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            } else {
                // Later saves overwrite record 1 in place.
                store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
            }
            store.closeRecordStore();
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Reads the list saved last time.
     */
    static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("contacts", true);
            // Nothing saved yet leaves both lists empty.
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            // The record is copied into memory, so the store can close before parsing.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // Fields are read in the order save writes them; a short record throws and ends
            // loading, and what was read so far stays.
            for (int groups = in.readInt(); groups > 0; groups--) {
                CountedLabel record = new CountedLabel(in.readInt(), in.readUTF());
                addRecord(record);
                for (int members = in.readInt(); members > 0; members--) {
                    Session session = new Session(in.readUTF(), in.readUTF());
                    session.setInt(65, record.code);
                    session.setInt(64, in.readInt());
                    session.setFlag(2, in.readBoolean());
                    lastItemId = Math.max(lastItemId, session.getInt(64));
                    // A duplicate id replaces the contact read earlier.
                    Sessions.add(session);
                }
            }
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }
    }
}
