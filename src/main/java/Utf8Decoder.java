/*
 * Decodes one UTF-8 code point per call, returning -1 at end of stream. The lead byte's prefix
 * picks a 2-, 3- or 4-byte form, and its payload goes to the top bits. Each continuation byte then
 * fills the next lower 6 bits.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/**
 * Implementation of UTF-8 encoding.
 */
public final class Utf8Decoder extends TextEncoding {

	/**
	 * @see TextEncoding#decode(InputStream)
	 */
	public final int decode (final InputStream buffer) throws IOException {
		int value = buffer.read();
		if (value == -1) return -1;
		// Shift of the payload bits taken from the leading byte
		int shift;
		if ((value & 0xF8) == 0xF0) { value = (value & 0x07) << 18; shift = 18; }
        else if ((value & 0xF0) == 0xE0) { value = (value & 0x0F) << 12; shift = 12; }
        else if ((value & 0xE0) == 0xC0) { value = (value & 0x1F) << 6; shift = 6; }
        else if ((value & 0x80) != 0) throw new UTFDataFormatException("Wrong UTF-8 byte sequence (first).");
        else return value;
        
        // For bytes E2 82 AC, the lead gives 0x2000 with shift 12; the loop then ORs 0x02<<6 and
        // 0x2C<<0, giving 0x20AC.
        for (shift -= 6; shift >= 0; shift -= 6) {
        	final int next = buffer.read();
        	// A stream that ends mid-sequence also yields -1, and the partial bits are discarded.
        	if (next == -1) return -1;
        	if ((next & 0xC0) != 0x80) throw new UTFDataFormatException("Wrong UTF-8 byte sequence.");
            value |= (next & 0x3F) << shift;
        } 
        return value;
	}
}
