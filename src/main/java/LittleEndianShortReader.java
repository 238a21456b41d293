import java.io.IOException;
import java.io.InputStream;

/**
 * Reading unsigned short (little endian) from stream.
 */
public final class LittleEndianShortReader extends TextEncoding {

    /**
     * Reads two bytes (little endian) from the stream and constructs the int value.
     * @param in stream
     * @return the value <0x0;0xFFFF> or -1 at EOF
     * @throws IOException communication error
     */
    public final int decode(InputStream in) throws IOException {
        int a, b;
        a = in.read();
        if (a == -1) {
            return -1;
        }
        b = in.read();
        if (b == -1) {
            return -1;
        }
        return a | (b << 8);
    }
}
