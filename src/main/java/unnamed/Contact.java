package unnamed;

/**
 * A member of a chat window.
 */
public final class Contact {
    final byte[] handle;
    final int color;
    private final Session session;

    Contact(Session session) {
        this.session = session;
        // The id as UTF-8 bytes; ownerIndex decodes them to compare with the session id.
        this.handle = ByteWriter.utf8(session.getString(0));
        this.color = session.getColor();
    }

    /**
     * A contact is reachable while connected, unless only a temporary one.
     */
    public final boolean isOnline() {
        // Flag 8 marks the temporary contact that Display.deliver makes for a sender not on the
        // list.
        return Display.isConnected() && !session.hasFlag(8);
    }
}
