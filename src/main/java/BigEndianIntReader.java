import java.io.IOException;
import java.io.InputStream;

/**
 * Reading int (big endian) from stream.
 */
public final class BigEndianIntReader extends TextEncoding {

    /**
     * Reads four bytes (big endian) from the stream and constructs the int value.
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
        return (a << 24) | (b << 16) | (c << 8) | d;
    }
}
