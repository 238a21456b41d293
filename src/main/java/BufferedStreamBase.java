import java.io.IOException;
import java.io.InputStream;

/**
 * Provides basic functionality for buffered streams.
 */
public abstract class BufferedStreamBase extends InputStream {
	/**
	 * Internal buffer used for stream reading. See easy-extendable {@link #fillBuffer()} method.
	 */
	protected byte[ ] buffer;
	/**
	 * Position of the last byte in buffer.
	 */
	protected int bufferEnd = -1;
	/**
	 * Indicates current position in buffer.
	 */
	protected int bufferPos;
	/**
	 * Indicates current position in stream.
	 */
	protected int position;
	/**
	 * Indicates that current stream with cursor in end of file.
	 */
	protected boolean eof;
	
	/**
	 * Allows leave stream untouched by aligning "absolute" the stream position to the current buffer position.
	 * <pre>real data position = stream position - buffer position</pre> 
	 */	
	public final void resetBufferPosition() {
       // Rewinds the stream position by the bytes already taken from the current buffer, e.g.
       // position 120 with bufferPos 20 becomes 100. Eof is cleared because that data can be read
       // again.
       if (bufferEnd != -1 && bufferPos > 0) { position -= bufferPos; eof = false; }
       bufferPos = 0;
	}
	
	/**
	 * @return current position in the stream.
	 */
	public final int getPosition() {
		return position;
	}
	
	/**
	 * @return true if whole stream has been already read; false otherwise.
	 */
	public final boolean isEof() {
		return eof;
	}
	/**
	 * 
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException {
		clearBuffer();
		eof = true;		
	}
	/**
	 * Uses faster technique than {@link #read(byte[], int, int) read()} method.
	 * @see java.io.InputStream#skip(long)
	 */
	public long skip (final long n) throws IOException {
		if (isEof() || n <= 0) return 0;
		// The count is masked to a non-negative int because buffer and position arithmetic is done
		// in int.
		int rest = (int)(n & Integer.MAX_VALUE);
		final int skipped = rest;
		int available;
		while (rest > 0) {
			// At the end of the source this returns only the number of bytes actually skipped.
			if (isBufferEmpty() && !fillBuffer()) return (skipped - rest);
			available = bufferEnd - bufferPos;
			if (rest > available) {
				rest -= available;
				bufferPos = bufferEnd;
				position += available;
			}
			else {
				bufferPos += rest;
				position += rest;
				rest = 0;
			}
        }
        return skipped;
	}
	/**
	 * Reads next byte from stream.
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		if (isEof()) return -1;
		if (isBufferEmpty() && !fillBuffer()) return -1;
		++position;
		// Masking turns the signed byte into 0..255, so -1 stays reserved for end of stream.
		return (buffer[bufferPos++] & 0xFF);
	}
	/**
	 * @see java.io.InputStream#read(byte[])
	 */
	public int read(final byte[] b) throws IOException {
		// A null array is passed on with length -1, so the three-argument read throws
		// NullPointerException instead of failing on b.length.
		return read (b, 0, ((b == null) ? -1 : b.length));
	}
	/**
	 * Reads bytes from stream and saves them in the given array.
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(final byte[] b, int off, int len) throws IOException {
		if (isEof()) return -1;
		// A zero length returns 0 before the arguments are checked, even for a null array.
		if (len == 0) return 0;
		if (b == null) throw new NullPointerException("Input array is null.");
		if (off < 0 || len < 0) throw new IndexOutOfBoundsException("Negative \"off\" or \"len\" parameter.");
		if (off + len > b.length) throw new IndexOutOfBoundsException("\"off + len\" greater than input buffer size.");
		
		int rest = len, read = 0, copied, available;
		while (rest > 0) {	
			if (isBufferEmpty() && !fillBuffer()) {
				// -1 is returned only when nothing was copied. A short read returns the number of
				// bytes copied so far.
				if (read == 0) return -1;
				else break;
			}
			available = bufferEnd - bufferPos;
			if (rest > available) {
				rest -= available;
				copied = available;
			}
			else {
				copied = rest;
				rest = 0;
			}
			System.arraycopy (buffer, bufferPos, b, off, copied);
			off += copied;
			read += copied;
			bufferPos += copied;
			position += copied;
		}		        
		return read;
	}
	
	/**
	 * Fills internal buffer with additional data.
	 * @return true if buffer has been successfully filled; false if no more data can be read.
	 */
	protected abstract boolean fillBuffer() throws IOException;
	/**
	 * @return true if there isn't any data left in the buffer.
	 */
	private final boolean isBufferEmpty() {
		// bufferEnd of -1 means nothing has been loaded yet or the buffer was cleared.
		return (buffer == null || bufferEnd == -1 || bufferPos >= bufferEnd);
	}
	/**
	 * Clears content of the internal buffer.
	 */
	protected final void clearBuffer() {
		bufferPos = 0;
		bufferEnd = -1;
	}
}
