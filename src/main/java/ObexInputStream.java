import java.io.IOException;

/**
 * Extended input stream using OBEX services to read more and more bytes.
 */
public class ObexInputStream extends BufferedStreamBase {
	/**
	 * Initialized OBEX client from which raw bytes will be read.
	 */
	private final ObexSession client;
	/**
	 * Total number of bytes expected to be read or -1 if it's unknown.
	 * Defined in "Length" header when getting file from remote device.
	 */
	private final int expectedLength;
	
	/**
	 * Initializes a new virtual data stream.
	 * @param client client that is connected to remote device.
	 * @param firstDataBuffer buffer with first chunk of data. This array will be used as initial buffer.
	 * @throws NullPointerException if client or buffer is null.
	 */
	public ObexInputStream(final ObexSession client, final byte[] firstDataBuffer) throws NullPointerException {
		if (client == null) throw new NullPointerException ("OBEX client instance is null.");
		if (firstDataBuffer == null) throw new NullPointerException ("First data buffer is null.");
		
		this.client = client;
		// The total length is read once, here, and is -1 when the remote side did not send it.
		this.expectedLength = client.getTotalLength();
		// The first chunk is used directly as the buffer, and all of it is readable from position
		// 0.
		this.buffer = firstDataBuffer;
		this.bufferEnd = firstDataBuffer.length;	
	}
	/**
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException {
		super.close();
		// The buffer is dropped after super.close has reset the buffer positions.
		this.buffer = null; //Let GC free buffer with last chunk
		// The pending GET is aborted, and any failure is reported as an IOException.
		try { this.client.abortGet(); }
		catch (final Exception e) { throw new IOException ("Can't close this OBEX_InputStream.\nReason:\n\n" + e.getMessage()); }
	}
	/**
	 * Provides total number of unread bytes when length has been set in 'Length' header; 0 otherwise.
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException {
		// E.g. expected length 1000 with 300 bytes read gives 700. An unknown length or a finished
		// stream gives 0.
		return (this.isEof() || this.expectedLength < 0) ? 0 : (this.expectedLength - this.getPosition());	
	}
	/**
	 * Fills buffer with additional bytes.
	 * <p/>Keep in mind that every next call allocates newest chunk of data produced by lower layers.
	 * @return true, if buffer has been successfully filled; false otherwise.
	 */
	protected boolean fillBuffer() throws IOException {
		try {
			// Each new chunk replaces the buffer rather than being appended to it. A null chunk
			// ends the stream.
			final byte[] next = client.getNextChunk();
			if (next == null) {
				eof = true;
				return false;
			}
			bufferPos = 0;
			buffer = next;
			bufferEnd = buffer.length;
			return true;
		}
		catch (final Exception e) { throw new IOException ("Can't consume additional bytes from Bluetooth layer.\nReason:\n\n" + e.getMessage()); }
	}
}
