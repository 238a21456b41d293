import java.io.IOException;
import java.io.InputStream;

/**
 * Reading int (little endian) from stream.
 */
public final class LittleEndianIntReader extends TextEncoding {

    /**
     * Reads four bytes (little endian) from the stream and constructs the int value.
     * @param in stream
     * @return the value or -1 at EOF
     * @throws IOException communication error
     */
    public final int decode(InputStream in) throws IOException {
        int a, b, c, d;
        a = in.read();
        if (a == -1) {
            return -1;
        }
        b = in.read();
        if (b == -1) {
            return -1;
        }
        c = in.read();
        if (c == -1) {
            return -1;
        }
        d = in.read();
        if (d == -1) {
            return -1;
        }
        return a | (b << 8) | (c << 16) | (d << 24);
    }
}
