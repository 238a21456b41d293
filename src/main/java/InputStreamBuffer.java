import java.io.IOException;
import java.io.InputStream;

/**
 * Provides buffered access to every InputStream.
 * <br/>Buffering may be used when you need to read from socket small number of bytes, but still have alternative way of reading.
 * Class also simplifies many operations for just any {@link InputStream}.
 * <br/> 
 * <br/>You can optimize buffered reading by yourself - declare your own read method and use {@link #resetBufferPosition()} and {@link #getPosition()}
 * to leave pointers untouched.
 * <br/>
 * <br/>Closing buffered stream also closes source stream.
 * <br/>Consider that buffer uses extra memory and could only speed up read operation in some specific cases. 
 */
public class InputStreamBuffer extends BufferedStreamBase {
	/**
	 * Data source (e.g. as opened file or socket stream).
	 */
	private final InputStream source;
	
	/**
	 * Initializes a new buffered stream.
	 * @param source data source.
	 * @param bufferSize size of internal buffer (in bytes).
	 * @throws NullPointerException when source is null.
	 * @throws IndexOutOfBoundsException when bufferSize is zero or negative.
	 */
	public InputStreamBuffer (final InputStream source, final int bufferSize) throws NullPointerException, IndexOutOfBoundsException {
		if (source == null) throw new NullPointerException ("Given InputStream is null.");
		if (bufferSize <= 0) throw new IndexOutOfBoundsException ("Given buffer size is zero or negative.");
		this.source = source;
		this.buffer = new byte[bufferSize];
	}
	/**
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException {
		super.close();
		// super.close runs first: it clears the buffer and sets eof. Then the source is closed,
		// and any exception it throws is passed on.
		this.source.close();
	}
	/**
	 * 
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException {
		final int sourceAvailable = source.available();
		// Unread buffered bytes are added to what the source reports, with a negative source
		// answer taken as 0. E.g. source 100, bufferEnd 512, bufferPos 500 gives 112.
		return ((sourceAvailable <= 0) ? 0 : sourceAvailable) + (bufferEnd != -1 ? (bufferEnd - bufferPos) : 0);
	} 
	
	/**
	 * Fills buffer with additional bytes from stream.
	 * @return true, if buffer has been successfully filled; false if source has no more data.
	 */
	protected boolean fillBuffer() throws IOException {
		// The source may fill less than the whole buffer, so bufferEnd records the real count.
		final int read = source.read(buffer);
		if (read == -1) {
			// Once eof is set, later reads return -1 without touching the source again.
			eof = true;
			return false;
		}
		bufferPos = 0;
		bufferEnd = read;
		return true;
	}
}
