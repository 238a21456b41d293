import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that hands out its backing array without a copy;
 * only the first size() bytes of it are valid.
 */
public final class ByteBuffer extends ByteArrayOutputStream {

    public ByteBuffer() {
        super();
    }

    public ByteBuffer(int size) {
        super(size);
    }

    public final byte[] getBuffer() {
        return buf;
    }
}
