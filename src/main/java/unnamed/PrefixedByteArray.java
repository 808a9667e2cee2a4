/*
 * Wraps a byte array as an Event that serialises as its length followed by the bytes.
 */
package unnamed;

public final class PrefixedByteArray extends Event {

    byte[] data;

    public PrefixedByteArray(byte[] b) { data = b; }

    // the data preceded by its two-byte length
    public final byte[] toBytes() {
        byte[] buffer;
        // A 3-byte array yields 5 bytes: the length written by ByteWriter.putShort, then the data.
        ByteWriter.putShort(buffer = new byte[data.length + 2], 0, data.length, false);
        System.arraycopy(data, 0, buffer, 2, data.length);
        return buffer;
    }

    public static Event create(byte[] buf, int len, int off) { return new PrefixedByteArray(buf); }

}
