package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Every known contact by its id, temporary ones included.
 */
public final class Sessions {
    private static final Hashtable all = new Hashtable();

    public static Session find(String id) {
        return id == null ? null : (Session) all.get(id);
    }

    static void add(Session session) {
        all.put(session.getString(0), session);
    }

    static void remove(Session session) {
        all.remove(session.getString(0));
    }

    static Enumeration elements() {
        return all.elements();
    }

    /**
     * A group id that no group has yet.
     */
    public static int nextId() {
        int max = 0;
        for (int i = 0; i < RecordOps.records.size(); i++) {
            max = Math.max(max, ((CountedLabel) RecordOps.records.elementAt(i)).code);
        }
        return max + 1;
    }
}
