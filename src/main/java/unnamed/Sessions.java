package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every known contact by its id, temporary ones included, in the order they were added.
 */
public final class Sessions {
    private static final Hashtable all = new Hashtable();
    private static final Vector order = new Vector();

    public static Session find(String id) {
        // A null id finds nothing instead of reaching the Hashtable, which rejects null keys.
        return id == null ? null : (Session) all.get(id);
    }

    /**
     * A contact with the id of a known one takes her place, at the end.
     */
    static void add(Session session) {
        // Removing first moves a replaced contact to the end of the order.
        remove(session);
        all.put(session.getString(0), session);
        order.addElement(session);
    }

    static void remove(Session session) {
        // Removes whichever contact is stored under that id; if there is none, nothing changes.
        order.removeElement(all.remove(session.getString(0)));
    }

    static Enumeration elements() {
        return order.elements();
    }

    /**
     * A group id that no group has yet.
     */
    public static int nextId() {
        int max = 0;
        for (int i = 0; i < RecordOps.records.size(); i++) {
            max = Math.max(max, ((CountedLabel) RecordOps.records.elementAt(i)).code);
        }
        // One above the highest group code: codes 1 and 4 give 5, and no groups give 1.
        return max + 1;
    }
}
