package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Reads and writes the numbers and strings of the packets.
 */
public final class ByteWriter {
    private static int lastRequestId;

    /**
     * Writes the low 16 bits, big-endian unless littleEndian: 0x1234 gives 12 34, or 34 12.
     */
    public static void putShort(byte[] buffer, int off, int value, boolean littleEndian) {
        buffer[off + (littleEndian ? 1 : 0)] = (byte) (value >> 8);
        buffer[off + (littleEndian ? 0 : 1)] = (byte) value;
    }

    /**
     * Ids wrap within 15 bits, so after 32767 comes 0; an id always fits a signed short as a
     * non-negative value.
     */
    public static synchronized int newRequestId() {
        lastRequestId = (lastRequestId + 1) & 0x7FFF;
        return lastRequestId;
    }

    /**
     * Four bytes from off, big-endian.
     */
    public static int readInt(byte[] buffer, int off) {
        return (buffer[off] & 0xFF) << 24 | (buffer[off + 1] & 0xFF) << 16 | (buffer[off + 2] & 0xFF) << 8 | buffer[off + 3] & 0xFF;
    }

    /**
     * A compact number is written seven bits a byte, low bits first, the high bit telling that
     * more follow; otherwise as four bytes.
     */
    public static void writeVarint(ByteArrayOutputStream out, int value, boolean compact) {
        if (!compact) {
            // ByteArrayOutputStream.write keeps only the low eight bits, so no mask is needed.
            out.write(value >>> 24);
            out.write(value >>> 16);
            out.write(value >>> 8);
            out.write(value);
            return;
        }
        // Example: 300 is written as AC 02. A negative value always takes five bytes, as the shift
        // is unsigned.
        while ((value & ~0x7F) != 0) {
            out.write(value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    /**
     * A string is its UTF-8 bytes behind their length; null is written as empty.
     */
    public static void writeVarint(ByteArrayOutputStream out, String value, boolean compact) {
        byte[] bytes = utf8(value == null ? "" : value);
        writeVarint(out, bytes.length, compact);
        writeBytes(out, bytes);
    }

    public static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Reads a compact number at pos[0] and moves pos[0] past it.
     */
    public static int readVarint(byte[] buffer, int[] pos) {
        int value = 0;
        // There is no limit on the byte count; the read ends only at a byte with its high bit
        // clear.
        for (int shift = 0;; shift += 7) {
            // b keeps the byte's sign, but only its low seven bits and its high bit are used.
            int b = buffer[pos[0]++];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public static String readString(byte[] buffer, int[] pos) {
        int length = readVarint(buffer, pos);
        String value;
        try {
            // pos[0] still points at the first text byte here; it moves past the string only after
            // decoding.
            value = new String(buffer, pos[0], length, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the platform encoding where UTF-8 is not supported.
            value = new String(buffer, pos[0], length);
        }
        pos[0] += length;
        return value;
    }

    /**
     * The bytes as hex digits, or as UTF-8 text.
     */
    public static String format(boolean hex, byte[] data) {
        if (!hex) {
            try {
                return new String(data, "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                return new String(data);
            }
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Two lowercase digits a byte, high nibble first: the byte 0xAB gives "ab".
            buffer.append(Integer.toHexString((data[i] >> 4) & 0xF)).append(Integer.toHexString(data[i] & 0xF));
        }
        return buffer.toString();
    }

    static byte[] utf8(String value) {
        try {
            return value.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return value.getBytes();
        }
    }
}
