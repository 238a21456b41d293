import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for conversion algorithms from one to other text encoding.
 */
public abstract class TextEncoding {
	
	/**
	 * Decodes an internal text in an input stream.
	 * 
	 * @param is input stream to read.
	 * @return an UCS-4 unit of the input stream.
	 * @throws IOException an error has occurred.
	 */
	public abstract int decode(InputStream is) throws IOException;
	
	/**
	 * Returns an new encoder for a code.
	 * 
	 * @param code	an BOM code that represents an encoder algorithm.
	 * @return an encoder for specified code or <code>null</code> if the code isn't recognized.
	 */
	public static final TextEncoding forMarker(int code) {
		// The low 16 bits name the unit size (1111 raw, 2222 UTF-8, 3333 16-bit, 4444 32-bit) and
		// the high 16 bits the byte order (AAAA little endian, BBBB big endian).
		switch (code) {
			case 0x00001111:
				return new RawEncoding(); // Raw marker.
			case 0x00002222:
				return new Utf8Decoder(); // UTF-8 marker.
			case 0xBBBB3333:
				return new UnsignedShortReader(); // UTF-16BE marker.
			case 0xAAAA3333:
				return new LittleEndianShortReader(); // UTF-16LE marker.
			case 0xBBBB4444:
				return new BigEndianIntReader(); // UTF-32BE marker.
			case 0xAAAA4444:
				return new LittleEndianIntReader(); // UTF-32LE marker.
			default:
				return null; // Code not recognized.
		}
	}
	
	/**
	 * Returns the byte count associated to an encoding marker.
	 * 
	 * @param code	an BOM code that represents an encoder algorithm.
	 * @return 0 if the marker isn't recognized, 2 for UTF-16, 3 for UTF-8 or 4 for UTF-32.
	 */
	public static final int unitsPerMarker(int code) {
		// Masks out the byte order so both UTF-16 markers give 2 and both UTF-32 markers give 4;
		// the raw marker gives 0.
		switch (code & 0xFFFF) {
			case 0x2222:
				return 3; // UTF-8 marker.
			case 0x3333:
				return 2; // UTF-16 markers.
			case 0x4444:
				return 4; // UTF-32 markers.
			default:
				return 0; // Code not recognized.
		}
	}
	
	/**
	 * Detect the encoder that must be used to read an stream from its bytes.
	 * The encoder is detected reading the first four bytes of stream searching for a BOM.
	 *
	 * @param is input stream to detect.
	 * @return a marker for this implementation to specified encoding.
	 * @throws IOException an error has occurred while byte array is being processed.
	 * @see #forMarker(int)
	 */
	public static final int detectMarker(InputStream is) throws IOException {
		// Read the BOM. It has at most 4 bytes.
		byte[] bytes = new byte[4];
		// Reads up to 4 bytes with a single read.
		int read = is.read(bytes);
		// The bytes read are consumed from is whether or not they form a BOM. An empty stream (-1)
		// or an unknown BOM yields the raw marker.
		if (read > 0) {
			// Assembles the bytes little endian, with bytes[0] in the low byte; e.g. EF BB BF
			// gives 0xBFBBEF in the low 24 bits, and unread bytes stay 0. The UTF-32LE test must
			// come before UTF-16LE because FF FE 00 00 also passes the UTF-16LE check.
			int code = ((bytes[3] & 0xFF) << 24) | 
					   ((bytes[2] & 0xFF) << 16) | 
					   ((bytes[1] & 0xFF) << 8) | 
					   bytes[0] & 0xFF;
			
			// UTF-32LE marker.
			if (read == 4 && code == 0x0000FEFF) {
				return 0xAAAA4444;
			} else if (read == 4 && code == 0xFFFE0000) { // UTF-32BE marker.
				return 0xBBBB4444;
			} else if (read >= 3 && (code & 0x00FFFFFF) == 0x00BFBBEF) { // UTF-8 marker.
				return 0x00002222;
			} else if (read >= 2 && (code & 0x0000FFFF) == 0x0000FEFF) { // UTF-16LE marker.
				return 0xAAAA3333;
			} else if (read >= 2 && (code & 0x0000FFFF) == 0x0000FFFE) { // UTF-16BE marker.
				return 0xBBBB3333;
			}
		}
		
		// No known BOM for this file. Maybe it is not a unicode file.
		return 0x00001111;
	}
}
