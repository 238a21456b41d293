import java.io.OutputStream;

/**
 * One OBEX header read from a response packet: its id and a view of its value inside the packet buffer.
 */
public final class HeaderId {

    private final int id;
    private final byte[] buf;
    private final int offset;
    private final int length;

    public HeaderId(int id, byte[] buf, int offset, int length) {
        this.id = id;
        this.buf = buf;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Encoding of a header id (two upper bits): 0x00 unicode text, 0x40 byte sequence, 0x80 one byte, 0xC0 four bytes.
     */
    public static final int typeOf(int id) {
        return id & 0xC0;
    }

    public final int getId() {
        return id;
    }

    public final int getLength() {
        return length;
    }

    /**
     * @return value as an unsigned byte (1-byte header) or big endian int (4-byte header)
     */
    public final int getInt() {
        int value = 0;
        for (int i = 0; i < length && i < 4; i++) {
            value = (value << 8) | (buf[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * @return UTF-16BE text without the terminating NUL, null for an empty header
     */
    public final String getString() {
        if (length < 2) {
            return null;
        }
        StringBuffer sb = new StringBuffer(length >> 1);
        for (int i = 0; i + 1 < length; i += 2) {
            char c = (char)(((buf[offset + i] & 0xFF) << 8) | (buf[offset + i + 1] & 0xFF));
            if (c == 0) {
                break;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public final byte[] getBytes() {
        byte[] value = new byte[length];
        System.arraycopy(buf, offset, value, 0, length);
        return value;
    }

    public final void writeTo(OutputStream out) throws Exception {
        out.write(buf, offset, length);
    }
}
