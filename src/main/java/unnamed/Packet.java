/*
 * Encodes and decodes the binary frame of one packet, with every field carried in a byte array.
 */
package unnamed;

/**
 * A packet: type and command bytes, a four-byte request id, extra bytes behind a two-byte length,
 * then the payload up to the end of the frame.
 */
public final class Packet extends Event {
    private final int type, command, requestId;
    private final byte[] extra, body;

    public Packet(int type, int command, int requestId, byte[] extra, byte[] body) {
        this.type = type;
        this.command = command;
        this.requestId = requestId;
        this.extra = extra;
        this.body = body;
    }

    public final int getType() { return type; }

    public final int getCommand() { return command; }

    public final int getRequestId() { return requestId; }

    public final byte[] getPayload() { return body; }

    public final byte[] toBytes() {
        // Eight header bytes: type, command, request id in bytes 2 to 5, extra length in 6 and 7.
        byte[] buffer = new byte[8 + extra.length + body.length];
        buffer[0] = (byte) type;
        buffer[1] = (byte) command;
        // The high 16 bits go to bytes 2 and 3, the low 16 bits to bytes 4 and 5.
        ByteWriter.putShort(buffer, 2, requestId >>> 16, false);
        ByteWriter.putShort(buffer, 4, requestId, false);
        ByteWriter.putShort(buffer, 6, extra.length, false);
        System.arraycopy(extra, 0, buffer, 8, extra.length);
        System.arraycopy(body, 0, buffer, 8 + extra.length, body.length);
        return buffer;
    }

    public static Event create(byte[] buf, int len, int off) {
        // Big-endian length from bytes 6 and 7: 0x01, 0x02 gives 258.
        int extraLength = (buf[off + 6] & 0xFF) << 8 | buf[off + 7] & 0xFF;
        byte[] extra = new byte[extraLength];
        // The body is whatever len leaves, so len must be at least 8 plus the extra length, or the
        // array size is negative.
        byte[] body = new byte[len - 8 - extraLength];
        System.arraycopy(buf, off + 8, extra, 0, extraLength);
        System.arraycopy(buf, off + 8 + extraLength, body, 0, body.length);
        return new Packet(buf[off] & 0xFF, buf[off + 1] & 0xFF, ByteWriter.readInt(buf, off + 2), extra, body);
    }
}
