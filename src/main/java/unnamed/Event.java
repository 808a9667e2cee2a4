package unnamed;

/**
 * The base of everything that crosses the connection.
 */
public abstract class Event {
    public abstract byte[] toBytes();

    /**
     * Decodes the len bytes of one frame that start at off.
     */
    public static Event create(byte[] buf, int len, int off) {
        // Every frame is decoded as a Packet; no other Event kind is read here.
        return Packet.create(buf, len, off);
    }
}
