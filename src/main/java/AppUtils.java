import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Collection of utility methods, used internally.
 */
public final class AppUtils {

	/**
	 * Returns the supported Bluetooth API version.
	 * 
	 * @return Bluetooth API version, or <code>null</code> if the
	 *         Bluetooth API is not present.
	 */
	public static final String getBluetoothApiVersion() {
		
		// The system property is tried first, since reading it needs no JSR-82 classes.
		String s = null;
		
		try {
			
			s = System.getProperty("bluetooth.api.version");
		
		} catch ( Exception ignored ) {
			
		}
		
		// isNonEmpty also rejects the text "null", so that value falls through to the LocalDevice
		// lookup.
		if( !isNonEmpty(s) ) {
			s = null;
		}
		
		// LocalDevice is touched only when its class loads. Without it the call would raise
		// NoClassDefFoundError, an Error that the catch below does not trap.
		if( s == null && isBluetoothApiPresent() ) {

			try {			
			
				s = LocalDevice.getProperty("bluetooth.api.version");
			
			} catch ( Exception ignored ) {
				
			}
			
			if( !isNonEmpty(s) ) {
				s = null;
			}			
		}
		
		return s;
		
	}	
	
	/**
	 * Checks if the Bluetooth API is available,
	 * i.e. there is at least a supported JSR-82 implementation.
	 *
	 * @return <code>true</code> if the API is available, <code>false</code> if not.
	 */
	public static final boolean isBluetoothApiPresent() {
		
		try {
			// forName throws instead of returning null for a missing class, so a normal return
			// always yields true.
			return Class.forName("javax.bluetooth.LocalDevice") != null;
		} catch (Exception ignored) { }
		
		return false;
		
	}
	
	/**
	 * Same as {@link #isBluetoothApiPresent()}.
	 */
	public static final boolean isBluetoothAvailable() {
		return isBluetoothApiPresent();
	}			
	
	/**
	 * Returns the FileConnection version.
	 * 
	 * @return JSR-75 FileConnection version, or <code>null</code> if
	 *         option is not supported.
	 */
	public static final String getFileConnectionVersion() {
		return System.getProperty("microedition.io.file.FileConnection.version");
	}

	/**
	 * Checks if the JSR-75 FileSystemRegistry is available.
	 * 
	 * @return <code>true</code> if the FileSystemRegistry is present,
	 *         <code>false</code> if it is not.
	 */
	public static final boolean isFileSystemRegistrySupported() {
		
		try {
			return Class.forName("javax.microedition.io.file.FileSystemRegistry") != null;
		} catch (Exception ignored) { }
		
		return false;
		
	}

	/**
	 * Checks if the MMAPI VideoControl is available.
	 * 
	 * @return <code>true</code> if the VideoControl is present,
	 *         <code>false</code> if it is not.
	 */
	public static final boolean isVideoControlSupported() {
		
		try {
			return Class.forName("javax.microedition.media.control.VideoControl") != null;
		} catch (Exception ignored) { }
		
		return false;
		
	}

	/**
	 * Formats an application version value.
	 * 
	 * @param version Version info.
	 * @return Formatted version string, like "1.03 (BETA 1)".
	 */
	public static final String formatVersion(int version) {
		
		// Layout from high to low byte is major, minor, stage, revision, all printed in hex.
		// Example: 0x01038001 gives "1.03 (BETA 1)" and 0x0210FF00 gives "2.10". Zero is checked
		// first, or it would print as "0.00 (ALPHA)".
		if( version == 0 )
			return "(none)";
		
		// Version number
		int major = (version >>> 24);
		int minor = (version >>> 16) & 0xFF;

		// Minor is padded to two hex digits, so 0x03 prints "03" and 0x1A prints "1a".
		String r = Integer.toString(major, 16) + '.' + ( minor < 0x10 ? "0" : "" ) + Integer.toString(minor, 16);
		
		// Development stage flags
		int type = ( version >>> 8 ) & 0xFF;
		int revision = version & 0xFF;
		
		// A stage byte other than 0xFF, 0xC0, 0x80, 0x00 or 0xE0 adds no suffix. A zero revision
		// drops the number, e.g. "(RC)".
		if( type == 0xFF ) {
			// Finished, no flag added
		} 
		else {
			if( type == 0xC0 ) r += " (RC" + ( ( revision != 0 ) ? (" " + Integer.toString(revision, 16)) : "" ) + ')';
			if( type == 0x80 ) r += " (BETA" + ( ( revision != 0 ) ? (" " + Integer.toString(revision, 16)) : "" ) + ')';
			if( type == 0x00 ) r += " (ALPHA" + ( ( revision != 0 ) ? (" " + Integer.toString(revision, 16)) : "" ) + ')';
			if( type == 0xE0 ) r += " (BUGFIX" + ( ( revision != 0 ) ? (" " + Integer.toString(revision, 16)) : "" ) + ')';
		}

		return r;
		
	}	
	
	/**
	 * Names of data size units.
	 */
	private static final String[] UNITS = {
		"bytes", "Kb", "Mb", "Gb", "Tb", "Pb", "Eb", "Zb", "Yb"
	};
	
	/**
	 * Formats a file size value.
	 * 
	 * @param size Data size, in bytes.
	 * @return Formatted data size, like "13.44 Gb".
	 */
	public static final String formatSize(long size) {
		
		int unit = 0;
		long last = size;
		
		// The test is > 1024, so exactly 1024 stays "1024 bytes", and negative sizes skip the
		// loop. A long allows at most six shifts, so unit never passes the end of UNITS.
		while( size > 1024 ) {
			
			unit++;
			// last keeps the value before the final shift; its low 10 bits are the remainder that
			// shift drops.
			last = size;
			size >>>= 10;
			
		}
		
		if( unit > 0 ) {
			
			// Compute part of last unit for the fractional
			// part (as a 2-digit number)
			long frac = last & 0x03FF;
			// 0.09765625 is 100/1024, scaling 0..1023 to 0..99 with truncation. Example: 1536
			// gives size 1, remainder 512 and frac 50, so "1.50 Kb".
			frac = (long) ( frac * 0.09765625 );
			
			return Long.toString(size) + '.' + ( frac < 10 ? "0" : "" ) + Long.toString(frac) + ' ' + UNITS[unit];

		} else {
			return Long.toString(size) + ' ' + UNITS[unit];
		}
		
	}	
	
	/**
	 * Formats a numeric value, adding dots to separate groups of 3
	 * digits.
	 * 
	 * @param size Value to format.
	 * @return Formatted value, e.g. "2.345.530.453".
	 */
	public static final String formatGrouped(long size) {
		
		String s = Long.toString(size);
		StringBuffer r = new StringBuffer();
		int len = s.length();
		// The first group takes the len % 3 leading digits. When that is 0, seged == seg on the
		// first pass and no leading dot is added. Example: 1234567 gives "1.234.567".
		int seged = len % 3;
		int seg = 0;
		for( ; seged < len ; seged += 3 ) {

			if( seged != seg ) {
				r.append(s.substring(seg, seged));
				r.append('.');
			}
			
			seg = seged;
			
		}
		
		r.append(s.substring(seg, len));

		return r.toString();
		
	}	
	
	/**
	 * Converts a little-endian byte sequence to an integer value.
	 * 
	 * <p>An empty byte sequence or a sequence containing more than 4 bytes will
	 * yield 0.
	 * 
	 * @param r Little-endian byte sequence.
	 * @return 32-bit integer value.
	 */
	public static final int bytesToInt(byte[] r) {

		if( r == null || r.length == 0 || r.length > 4 )
			return 0;
		
		int q = 0;
		int offs = 0;
		int i = 0;
		
		while( i < r.length ) {
			// The & 0xFF stops negative bytes from sign-extending. r[0] is the lowest byte, so
			// {0x01, 0x02} gives 0x0201 and absent high bytes stay zero.
			q |= ( r[i] & 0xFF ) << offs;
			i++;
			offs += 8;
		}
		
		return q;
		
	}
	
	/**
	 * Converts an integer value to a little-endian byte sequence.
	 * 
	 * @param q Integer value.
	 * @return 4-byte little-endian byte sequence.
	 */	
	public static final byte[] intToBytes(int q) {

		byte[] r = new byte[4];
		
		int offs = 0;
		int i = 0;
		
		while( i < r.length ) {
			// r[0] receives the lowest byte, matching bytesToInt, so bytesToInt(intToBytes(q)) ==
			// q.
			r[i] = (byte) ( ( q >>> offs ) & 0xFF );
			i++;
			offs += 8;
		}
		
		return r;		
	}
	
	/**
	 * Converts a hexadecimal code in a string to
	 * a sequence of bytes.
	 * 
	 * @param hex Hex code (each 2 digits form a byte).
	 * @return Byte sequence.
	 */
	public static final byte[] hexToBytes(String hex) {

		if( hex == null )
			return null;
		
		// An odd length rounds up, and the final byte comes from the single trailing digit, so
		// "ABC" gives {0xAB, 0x0C}. A non-hex digit makes parseInt throw NumberFormatException.
		byte[] out = new byte[ ( hex.length() >> 1 ) + ( hex.length() & 1 ) ];
		
		for( int i = 0 ; i < out.length ; i++ ) {
			
			String octet = hex.substring( ( i << 1 ), ( ( i << 1 ) + 2 <= hex.length() ) ? ( ( i << 1 ) + 2 ) : hex.length() );
			out[i] = (byte) Integer.parseInt(octet, 16);
		}
		
		return out;
		
	}
	
	/**
	 * Returns the extension part of a filename.
	 * 
	 * @param name Filename.
	 * @return Without the '.' character.
	 */
	public static final String getExtension(String name) {
		
		if( name == null )
			return null;
		
		int p = name.lastIndexOf('.');
		// Only the last dot counts: "a.tar.gz" gives "gz", "name." gives "", and no dot gives
		// null.
		return p == -1 ? null : name.substring(p + 1);
		
	}
	
	/**
	 * Adds a number suffix to a name.
	 * 
	 * <p>Intended to help create several entries in a menu,
	 * by assigning a number for each new occurrence of an existing name.
	 * 
	 * @param num Entry counter.
	 * @param name Entry (base) name.
	 * @param suffix Text appended to the name.
	 * @return If the supplied counter is 0 or negative, the
	 * name without any modifications; if the counter is 1, the
	 * name with the suffix and a "/"; if greater than 1, the name with
	 * the suffix and a " (x)/", where x is the counter.
	 */
	public static final String formatCountedName(int num, String name, String suffix) {
		
		if( num <= 0 )
			return name;
		if( num > 1 )
			return BrowseModel.trimSlash(name) + suffix + " (" + Integer.toString(num) + ")" + "/";

		return BrowseModel.trimSlash(name) + suffix + "/";
		
	}
	
	/**
	 * Adds a number suffix to a filename.
	 * 
	 * <p>Intended to help create several entries in a menu,
	 * by assigning a number for each new occurrence of an existing name.
	 * 
	 * @param num Entry counter.
	 * @param name Entry (base) name.
	 * @param suffix Text inserted before the extension.
	 * @return If the supplied counter is 0 or negative, the
	 * name without any modifications; if the counter is 1, the
	 * name with the suffix before the extension; if greater than 1, the name with
	 * the suffix and a " (x)" before the extension, where x is the counter.
	 */	
	public static final String formatCountedFileName(int num, String name, String suffix) {
		
		if( num <= 0 )
			return name;
		
		String base = null;
		String ext = null;
		
		// ext keeps the dot, so "photo.jpg" with suffix "_b" and num 3 gives "photo_b (3).jpg".
		// name must be non-null once num is positive.
		int p = name.lastIndexOf('.');
		
		if( p != -1 ) {
			// Has an extension
			base = name.substring(0, p);
			ext = name.substring(p);
		} else {
			// No extension
			base = name;
			ext = "";
		}
		
		if( num > 1 )
			return base + suffix + " (" + Integer.toString(num) + ")" + ext;
		
		return base + suffix + ext;
		
	}	
	
	/**
	 * Checks if an URL contains just a scheme without a path.
	 * 
	 * @param s URL in string form.
	 * @return <code>true</code> if the last character is ':'
	 * or the last but one is ':', <code>false</code> otherwise.
	 */
	public static final boolean isSchemeOnly(String s) {
		
		int len = ( s != null ) ? s.length() : 0; 
		// Both "c:" and "file:/" pass, since a ':' in either of the last two places matches.
		return (
			s != null
			&&
			len >= 2
			&&
			( s.charAt(len - 1) == ':' ||
			s.charAt(len - 2) == ':' )
		);
		
	}
	
	/**
	 * Returns a convenient identification of a thrown exception,
	 * consisting only of the name of the exception class.
	 * 
	 * @param e Exception.
	 * @return Exception class name (without the package name).
	 */
	public static final String exceptionName(Exception e) {
		
		if( e == null )
			return "(null)";

		String name = e.toString();
		
		if( name == null )
			return "(null)";
		
		int q = name.indexOf(':');
		if( q != -1 ) {

			// Extract name up to ':'
			int r = name.lastIndexOf('.', q);
			return ( r != -1 ) 
				? name.substring(r + 1, q)
				: name.substring(0, q);
			
		} else {
			
			/*
			 * No ':' found... try to find package,
			 * then extract just the name
			 */
			
			int r = name.lastIndexOf('.');
			return ( r != -1 ) 
				? name.substring(r + 1)
				: name;
			
		}
		
	}
	
	/**
	 * Closes a connection, without throwing any exceptions.
	 * 
	 * @param c Connection to be closed.
	 * @return <code>true</code> if the connection has been
	 * successfully closed, <code>false</code> if any operation
	 * from attempting to close it, including the null check, threw
	 * an exception.
	 */
	public static final boolean closeQuietly(Connection c) {
		// A null argument counts as closed and returns true. Only a thrown Exception gives false;
		// the same holds for the two stream overloads.
		try {
			if( c != null ) c.close();		
			return true;
		} catch (Exception ignored) { }
		return false;		
	}
	
	/**
	 * Closes an input stream, without throwing any exceptions.
	 * 
	 * @param c Stream to be closed.
	 * @return <code>true</code> if the stream has been
	 * successfully closed, <code>false</code> if any operation
	 * from attempting to close it, including the null check, threw
	 * an exception.
	 */
	public static final boolean closeQuietly(InputStream c) {
		try {
			if( c != null ) c.close();		
			return true;
		} catch (Exception ignored) { }
		return false;		
	}
	
	/**
	 * Closes an output stream, without throwing any exceptions.
	 * 
	 * @param c Stream to be closed.
	 * @return <code>true</code> if the stream has been
	 * successfully closed, <code>false</code> if any operation
	 * from attempting to close it, including the null check, threw
	 * an exception.
	 */
	public static final boolean closeQuietly(OutputStream c) {
		try {
			if( c != null ) c.close();		
			return true;
		} catch (Exception ignored) { }
		return false;		
	}
	
	/**
	 * Loads an image resource, trapping exceptions.
	 * 
	 * @param resource Resource path.
	 * @return Image, <code>null</code> if error.
	 */
	public static final Image loadImage(String resource) {
	
		try {
			return Image.createImage(resource);
		} catch ( Exception ignored ) { }
		
		return null;
		
	}
	
	/**
	 * Loads an image resource, returning the pixel data.
	 * 
	 * @param resource Resource path.
	 * @return Pixel data (according to the default image pixel format
	 * for the platform), <code>null</code> if error.
	 */
	public static final int[] loadPixels(String resource) {
		
		int[] rgb = null;
		
		Image img = AppUtils.loadImage(resource);
		
		if( img == null )
			return null;
		
		rgb = new int[ img.getWidth() * img.getHeight() ];	
		// scanlength equals the width, so rows sit back to back in rgb and pixel (x, y) is at y *
		// width + x.
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		
		img = null;
		
		return rgb;
		
	}
	
	/**
	 * Counts the number of bits set in a numeric value.
	 * 
	 * @param o Value.
	 * @param bits Number of bits to scan.
	 * @return The number of bits set in <code>o</code>, scanning
	 * only the number of bits specified (e.g. if <code>bits</code> is 12,
	 * only the lower 12 bits of <code>o</code> will be scanned.
	 */  
	public static final int countSetBits(long o, int bits) {

	    int n = 0;
	    
	    for( int i = 0 ; i < bits ; i++ ) {
	    	
	        if( ( o & 0x01 ) != 0 ) n++;
	        // The shift is arithmetic, so with bits above 64 a negative o keeps counting its sign
	        // bit.
	        o >>= 1;
	        
	    }

	    return n;
	    
	}
	
	/**
	 * Truncates an string to a maximum physical width in the screen, by removing
	 * characters from the middle and adding ellipsis, if it's too long.
	 * 
	 * @param text Original string.
	 * @param font Font reference.
	 * @param maxw Maximum length for the string on screen, in pixels.
	 * @return Truncated string.
	 */
	public static final String truncateText(String text, Font font, int maxw) {
		
		if( text == null || font == null || maxw <= 0 )
			return "";
		
		// Get length of string
		int length = font.stringWidth(text);
		
		if( length <= maxw )
			return text;
		
		int slen = text.length();
		
		// Truncate text, preserving the start and finish
		int posStart = slen >>> 1; 
		// posEnd starts one below posStart, so the first pass removes the two middle characters,
		// e.g. indices 4 and 5 of a 10-character string.
		int posEnd = posStart - 1;
		
		// Width of the string plus the ellipsis, which will
		// be added to it
		int width = length + font.stringWidth("...");
		
		do {
			
			posStart--;
			posEnd++;
			
			// If the string runs out before it fits, the untruncated text is returned.
			if( posStart < 0 || posEnd >= slen )
				return text;
			
			// Each pass drops one character per side and subtracts their widths from the full
			// width plus the ellipsis. The loop stops at the first fit.
			width -= font.charWidth(text.charAt(posStart)) + font.charWidth(text.charAt(posEnd));
			
		} while ( width > maxw );
		
	    // posStart and posEnd are the last removed characters, so both are left out.
	    return text.substring(0, posStart) + "..." + text.substring(posEnd + 1);
	    
	}
	
	/**
	 * Parses a string-encoded arrangement of words (single occurrences of the 
	 * separator character), and returns them as an array of individual words,
	 * no longer separated by the characters.
	 * 
	 * <p>Example: the string "willy wonka" with 0x20 (space) as the separator, will
	 * result in an array of 2 strings, "willy" and "wonka".
	 * 
	 * @param s Original string.
	 * @param sep Separator character.
	 * @return String array of words, <code>null</code> if the supplied
	 * string is null.
	 */
	public static final String[] splitString(String s, char sep) {
		
		if( s == null )
			return null;
		
		// count is one more than the separators, so adjacent or edge separators yield empty
		// strings: "a,,b" gives {"a", "", "b"} and "" gives {""}.
		int count = 1;
		int slen = s.length();
		
		for( int i = 0 ; i < slen ; i++ ) {
			if( s.charAt(i) == sep )
				count++;
		}
		
		int p = 0;
		// q starts at -1 so the q++ below lands on 0. Afterwards it steps past each separator, and
		// the loop ends after storing the tail.
		int q = -1;
		int index = 0;
		String[] arr = new String[count];
		
		do {
			
			q++;
			p = s.indexOf(sep, q);
			
			arr[index++] = s.substring(q, ( p != -1 ) ? p : slen);
			
			q = p;
			
		} while ( q != -1 );
		
		return arr;
		
	}
	
	/**
	 * Replaces the <code>"%1"</code> marker with a string.
	 * 
	 * @param base Base string.
	 * @param p1 Replacement.
	 * @return Replaced string.
	 */
	public static final String format1(String base, String p1) {
		
		// Substitute
		// Param 1
		return replaceAll(base, "%1", p1);
		
	}

	/**
	 * Replaces the <code>"%1"</code> marker with an integer value.
	 * 
	 * @param base Base string.
	 * @param p1 Replacement.
	 * @return Replaced string.
	 */	
	public static final String format1(String base, int p1) {
		
		return format1(base, Integer.toString(p1));
		
	}	
	
	/**
	 * Replaces the <code>"%1"</code> and <code>"%2"</code> markers 
	 * with a strings.
	 * 
	 * @param base Base string.
	 * @param p1 First parameter.
	 * @param p2 Last parameter.
	 * @return Replaced string.
	 */
	public static final String format2(String base, String p1, String p2) {
		
		// Substitute
		// Param 1
		String data = replaceAll(base, "%1", p1);
		// Param 2
		data = replaceAll(data, "%2", p2);
		
		// %1 is replaced before %2, so any "%2" inside p1 is replaced by p2 as well.
		return data;
		
	}

	/**
	 * Replaces the <code>"%1"</code> and <code>"%2"</code> markers 
	 * with a integer values.
	 * 
	 * @param base Base string.
	 * @param p1 First parameter.
	 * @param p2 Last parameter.
	 * @return Replaced string.
	 */
	public static final String format2(String base, int p1, int p2) {
		
		return format2(base, Integer.toString(p1), Integer.toString(p2));
		
	}	
	
	/**
	 * Replaces all occurrences of a substring in a string,
	 * with another string.
	 * 
	 * @param o Base string.
	 * @param replace Substring to replace.
	 * @param with Replacement.
	 * @return New string.
	 */
	public static final String replaceAll(String o, String replace, String with) {
		
		StringBuffer buf = new StringBuffer();
		// The search resumes after each match, so inserted text is never rescanned and matches
		// don't overlap: "aaa" with "aa" replaced by "x" gives "xa". o must be non-null. replace
		// must be non-empty, since a zero length never moves q forward.
		int p = o.indexOf(replace);
		int q = 0;
		int len = replace.length();
		
		while( p != -1 ) {
			
			buf.append(o.substring(q, p)).append(with);
			
			q = p + len;
			p = o.indexOf(replace, q);
						
		}
		
		buf.append(o.substring(q, o.length()));
		
		return buf.toString();
		
	}
	
	protected static final boolean isNonEmpty(String s) {
	
		// Besides null and "", the literal text "null" in any case counts as empty.
		return s != null && s.length() > 0 && !s.equalsIgnoreCase("null");
		
	}	
	
}
