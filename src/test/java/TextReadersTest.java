/*
 * Feeds hand-built byte arrays through the unit decoders, InputStreamBuffer and TextBuffer, then
 * checks the decoded values and the split lines. The helper lines loads a whole file into a fresh
 * TextBuffer and reads back every line by index, so most tests compare the exact line array a
 * viewer would get.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/** The text viewer's rules: the UTF-16LE / UTF-32 readers, TextBuffer's byte-order marks and its line splitting. */
public class TextReadersTest {

    /**
     * Takes ints so bytes such as 0xFF can be written without casts; each is narrowed to its low
     * eight bits.
     */
    private static InputStream bytes(int... b) {
        byte[] a = new byte[b.length];
        for (int i = 0; i < b.length; i++) a[i] = (byte) b[i];
        return new ByteArrayInputStream(a);
    }

    private static String[] lines(byte[] file) throws Exception {
        TextBuffer text = new TextBuffer();
        text.load(new ByteArrayInputStream(file));
        String[] result = new String[text.size()];
        for (int i = 0; i < result.length; i++) result[i] = text.getLine(i);
        return result;
    }

    /**
     * Joins a byte-order mark in front of text encoded without one, as the UTF-8 case below needs.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void eachReaderBuildsItsUnitsInItsOwnByteOrder() throws Exception {
        // UTF-16LE puts the low byte first: 0x41,0x00 gives 0x0041 and 0xFF,0xFE gives 0xFEFF, and
        // once the input is used up decode returns -1.
        InputStream in = bytes(0x41, 0x00, 0xFF, 0xFE);
        TextEncoding utf16le = new LittleEndianShortReader();
        assertEquals(0x0041, utf16le.decode(in));
        assertEquals(0xFEFF, utf16le.decode(in));
        assertEquals(-1, utf16le.decode(in));

        in = bytes(0x00, 0x01, 0xF6, 0x00, 0x00, 0x00, 0x00, 0xE9);
        // Big-endian: 0x00,0x01,0xF6,0x00 is 0x00<<24 | 0x01<<16 | 0xF6<<8 | 0x00 = 0x1F600.
        TextEncoding utf32be = new BigEndianIntReader();
        assertEquals(0x1F600, utf32be.decode(in));
        assertEquals(0x00E9, utf32be.decode(in));
        assertEquals(-1, utf32be.decode(in));

        in = bytes(0x00, 0xF6, 0x01, 0x00, 0xE9, 0x00, 0x00, 0x00);
        // The same code points with each four-byte group reversed.
        TextEncoding utf32le = new LittleEndianIntReader();
        assertEquals(0x1F600, utf32le.decode(in));
        assertEquals(0x00E9, utf32le.decode(in));
        assertEquals(-1, utf32le.decode(in));
    }

    @Test
    public void aCutLastUnitEndsTheText() throws Exception {
        assertEquals(-1, new LittleEndianShortReader().decode(bytes(0x41)));
        assertEquals(-1, new BigEndianIntReader().decode(bytes(0x00, 0x00, 0x41)));
        assertEquals(-1, new LittleEndianIntReader().decode(bytes(0x41, 0x00)));
        // The lone 0x42 after the mark and 'A' cannot form a two-byte unit, so it is dropped
        // instead of becoming a character.
        assertArrayEquals(new String[] {"A"}, lines(new byte[] {(byte) 0xFF, (byte) 0xFE, 0x41, 0x00, 0x42}));
    }

    @Test
    public void theByteOrderMarkPicksTheEncodingAndIsNotShown() throws Exception {
        String text = "Gr\u00fc\u00dfe\nzw\u00f6lf";
        String[] expected = {"Gr\u00fc\u00dfe", "zw\u00f6lf"};
        assertArrayEquals("UTF-8", expected, lines(concat(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, text.getBytes("UTF-8"))));
        assertArrayEquals("UTF-16BE", expected, lines(("\uFEFF" + text).getBytes("UTF-16BE")));
        assertArrayEquals("UTF-16LE", expected, lines(("\uFEFF" + text).getBytes("UTF-16LE")));
        assertArrayEquals("UTF-32BE", expected, lines(("\uFEFF" + text).getBytes("UTF-32BE")));
        assertArrayEquals("UTF-32LE", expected, lines(("\uFEFF" + text).getBytes("UTF-32LE")));
        // Without a mark each ISO-8859-1 byte becomes one character of the same value.
        assertArrayEquals("no mark: one character per byte", expected, lines(text.getBytes("ISO-8859-1")));
    }

    @Test
    public void everyLineBreakEndsOneLineAndKeepsBlankLines() throws Exception {
        // CRLF counts as one break while lone CR and LF each count as one, and the final LF still
        // opens an empty eighth line.
        assertArrayEquals(new String[] {"a", "", "b", "", "c", "", "d", ""},
                lines("a\n\nb\r\rc\r\n\r\nd\n".getBytes("ISO-8859-1")));
    }

    @Test
    public void theBufferedBytesCountAsAvailable() throws Exception {
        InputStreamBuffer in = new InputStreamBuffer(bytes('a', 'b', 'c', 'd', 'e', 'f'), 4);
        assertEquals('a', in.read());
        // With a buffer of 4, reading 'a' leaves b, c, d buffered and e, f unread, so available
        // must add both counts.
        assertEquals(5, in.available()); // 3 in the buffer, 2 in the source
    }

    @Test
    public void filesOfOneToThreeBytesShowTheirText() throws Exception {
        // These files are shorter than a four-byte mark, so mark detection must not need four
        // bytes to exist.
        assertArrayEquals(new String[] {"a"}, lines("a".getBytes("ISO-8859-1")));
        assertArrayEquals(new String[] {"abc"}, lines("abc".getBytes("ISO-8859-1")));
    }
}
