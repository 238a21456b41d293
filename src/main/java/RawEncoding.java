import java.io.IOException;
import java.io.InputStream;

/**
 * An reader that reads bytes just as they are in stream.
 */
public final class RawEncoding extends TextEncoding {
	
	/**
	 * Returns one byte per call as 0-255, or -1 at the end of the stream.
	 */
	public final int decode(InputStream is) throws IOException {
		return is.read();
	}
}
