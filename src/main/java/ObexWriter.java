import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builder of an OBEX request packet: opcode, 2-byte length (patched when sent) and headers.
 */
public final class ObexWriter extends ByteArrayOutputStream {

    /**
     * Reusable buffer for body data read from a stream.
     */
    private byte[] chunk;

    public ObexWriter(int size) {
        super(size);
    }

    /**
     * Drops the previous packet and starts a new one with the given opcode.
     */
    public final void startPacket(int opcode) {
        reset();
        write(opcode);
        write(0);
        write(0);
    }

    /**
     * Replaces the opcode of the packet being built.
     */
    public final synchronized void setOpcode(int opcode) {
        if (count > 0) {
            buf[0] = (byte)opcode;
        }
    }

    /**
     * CONNECT fields: OBEX version 1.0, flags 0, max packet length.
     */
    public final void writeConnectHeader(int maxPacketLength) {
        write(0x10);
        write(0);
        writeShort(maxPacketLength);
    }

    /**
     * SETPATH fields: flags (bit0 = back up a level, bit1 = don't create) and constants.
     */
    public final void writeFlags(boolean back, boolean create) {
        write((back ? 0x01 : 0) | (create ? 0 : 0x02));
        write(0);
    }

    public final void writeIntHeader(int id, int value) {
        write(id);
        write(value >>> 24);
        write(value >>> 16);
        write(value >>> 8);
        write(value);
    }

    public final void writeByteHeader(int id, byte[] value) {
        write(id);
        writeShort(value.length + 3);
        write(value, 0, value.length);
    }

    /**
     * Text header: UTF-16BE with a terminating NUL; null gives an empty header.
     */
    public final void writeStringHeader(int id, String value) {
        if (value == null) {
            writeEmptyHeader(id);
            return;
        }
        int length = value.length();
        write(id);
        writeShort(3 + (length + 1) * 2);
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            write(c >>> 8);
            write(c);
        }
        write(0);
        write(0);
    }

    public final void writeEmptyHeader(int id) {
        write(id);
        writeShort(3);
    }

    /**
     * Appends a body header filled from the stream, up to the given space (header included).
     * @return number of data bytes written, -1 (nothing written) at the end of the stream
     */
    public final int writeStreamBody(int id, InputStream in, int space) throws IOException {
        int max = space - 3;
        if (max <= 0) {
            return 0;
        }
        if (chunk == null || chunk.length < max) {
            chunk = new byte[max];
        }
        int total = 0;
        while (total < max) {
            int n = in.read(chunk, total, max - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        if (total <= 0) {
            return -1;
        }
        write(id);
        writeShort(total + 3);
        write(chunk, 0, total);
        return total;
    }

    /**
     * Patches the packet length, sends the packet and flushes. The packet is kept, so it can be sent again.
     */
    public final synchronized void writeTo(OutputStream out) throws IOException {
        buf[1] = (byte)(count >>> 8);
        buf[2] = (byte)count;
        out.write(buf, 0, count);
        out.flush();
    }

    private final void writeShort(int value) {
        write(value >>> 8);
        write(value);
    }
}
