/*
 * Checks the exact OBEX bytes that ObexSession and ObexClient put on the wire, and how
 * FolderListing parses a folder-listing document. Each request test builds a Wire with one
 * hex-scripted reply per expected request and connects through connected, which uses up the first
 * reply. It then runs client calls, splits what was written back into packets by their length
 * fields, and compares them as hex strings. Replies must be scripted in the order the client waits
 * for them, because Wire hands them out strictly first in, first out.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.io.StreamConnection;

import org.junit.Test;

/**
 * The OBEX rules the remote files tab rests on: the requests ObexClient sends (through ObexWriter) and the
 * folder listing it reads back (FolderListing), against a scripted server on a fake RFCOMM stream.
 */
public class ObexRulesTest {

    /**
     * The Target header as sent: id 46, a two-byte length 0x0013 = 19 (3 header bytes plus 16),
     * then the 16 bytes passed to connect.
     */
    private static final String TARGET = "46 00 13 F9 EC 7B C4 95 3C 11 D2 98 4E 52 54 00 DC 9E 09";

    @Test
    public void connectSendsVersionMtuAndFolderBrowsingTarget() throws Exception {
        // A success reply of length 7 announcing version 10, flags 00 and a maximum packet of
        // 0x0400 = 1024 bytes.
        Wire wire = new Wire("A0 00 07 10 00 04 00");
        new ObexSession(wire).connect(AppUtils.hexToBytes("F9EC7BC4953C11D2984E525400DC9E09"));
        // CONNECT 80 of length 0x1A = 26: 7 fixed bytes (version, flags, a 0x2000 = 8192-byte
        // maximum) plus the 19-byte Target header.
        assertEquals(Arrays.asList("80 00 1A 10 00 20 00 " + TARGET), wire.requests());
    }

    @Test
    public void setPathFlagsForRootParentChildAndCreate() throws Exception {
        // One reply for CONNECT, then one success per SETPATH; subList(1, 5) below skips the
        // CONNECT request.
        Wire wire = new Wire("A0 00 07 10 00 04 00", "A0 00 03", "A0 00 03", "A0 00 03", "A0 00 03");
        ObexClient client = connected(wire);
        client.goToRootFolder();
        client.goToParentFolder();
        client.enterFolder("Docs");
        client.createFolder("Ab");
        // SETPATH is 85; the byte after the length holds the flags (02 no create, 03 also back up
        // a level, 00 create allowed), followed by a zero constants byte. Name header lengths
        // count their own 3 bytes, so Docs gives 3 + 8 + 2 = 13 = 0x0D.
        assertEquals(Arrays.asList(
                "85 00 08 02 00 01 00 03",                               // root: empty name
                "85 00 05 03 00",                                        // parent: back, no name
                "85 00 12 02 00 01 00 0D 00 44 00 6F 00 63 00 73 00 00", // child: UTF-16BE name + NUL
                "85 00 0E 00 00 01 00 09 00 41 00 62 00 00"),            // create
                wire.requests().subList(1, 5));
    }

    @Test
    public void putSendsLengthNameAndBodyChunksThenAFinalEndOfBody_deleteSendsOnlyTheName() throws Exception {
        byte[] data = new byte[600];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // the server allows 256-byte packets
        Wire wire = new Wire("A0 00 07 10 00 01 00", "90 00 03", "90 00 03", "90 00 03", "A0 00 03", "A0 00 03");
        ObexClient client = connected(wire);
        assertTrue(client.upload(new ByteArrayInputStream(data), "a", data.length));
        assertTrue(client.deleteObject("a"));
        List<byte[]> sent = wire.packets();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The first PUT packet is full at 0x100 = 256 bytes. It holds a Length header C3 of 0x258
        // = 600, a Name header for a (3 + 2 + 2 = 7), then a Body header 48 of 0xF1 = 241 = 3 +
        // 238, so its 238 data bytes start at offset 18.
        assertEquals("02 01 00 C3 00 00 02 58 01 00 07 00 61 00 00 48 00 F1", hex(sent.get(1), 18));
        body.write(sent.get(1), 18, 256 - 18);
        // Packets 2 and 3 hold only a Body header, so their data starts at offset 6. With 250
        // bytes in packet 2, the rest is 600 - 238 - 250 = 112 bytes in packet 3.
        for (int i = 2; i <= 3; i++) {
            assertEquals(0x02, sent.get(i)[0]);
            assertTrue(sent.get(i).length <= 256);
            assertEquals(0x48, sent.get(i)[3]);
            body.write(sent.get(i), 6, sent.get(i).length - 6);
        }
        assertArrayEquals(data, body.toByteArray());
        // The final PUT 82 carries only an empty End-of-Body 49 of length 3.
        assertEquals("82 00 06 49 00 03", hex(sent.get(4), 6));
        // The delete is a final PUT with the Name header and no body header.
        assertEquals("82 00 0A 01 00 07 00 61 00 00", hex(sent.get(5), 10));
    }

    @Test
    public void aNameFillingTheFirstPutPacketSendsTheBodyInTheNextOnes() throws Exception {
        // Same 256-byte maximum: continue replies for the two non-final packets, success for the
        // last.
        Wire wire = new Wire("A0 00 07 10 00 01 00", "90 00 03", "90 00 03", "A0 00 03");
        ObexClient client = connected(wire);
        // A 120-char name gives a Name header of 3 + 240 + 2 = 245 bytes. With the 3 packet bytes
        // and the 5-byte Length header the packet comes to 253, leaving 3 bytes, which only an
        // empty Body header would fit.
        char[] name = new char[120];
        Arrays.fill(name, 'a');
        assertTrue(client.upload(new ByteArrayInputStream(new byte[] {1, 2, 3}), new String(name), 3));
        List<String> sent = wire.requests();
        assertEquals(253, wire.packets().get(1).length);        // no room left for a body
        // The 3 data bytes follow in their own packet (Body 48 of length 6 = 3 + 3), then the
        // empty End-of-Body.
        assertEquals(Arrays.asList("02 00 09 48 00 06 01 02 03", "82 00 06 49 00 03"), sent.subList(2, sent.size()));
    }

    @Test
    public void listingReadInPacketsKeepsFoldersFilesAndIgnoresTheDoctypeAndStaleBytes() throws Exception {
        // The DOCTYPE's internal subset names folder, which the parser must not take for an entry.
        String longer = "<?xml version=\"1.0\"?>\n<!DOCTYPE folder-listing SYSTEM \"obex-folder-listing.dtd\""
                + " [ <!ATTLIST folder mem-type CDATA #IMPLIED> ]>\n<folder-listing version=\"1.0\">\n"
                + "<folder name=\"Images\" modified=\"20090101T120000Z\" user-perm=\"RWD\"/>\n"
                + "<file name=\"hello.txt\" size=\"5\" modified=\"20090101T120000Z\" user-perm=\"RWD\"/>\n"
                + "<file name=\"more.txt\" size=\"7\"/>\n</folder-listing>\n";
        String shorter = "<folder-listing version=\"1.0\"><file name=\"x\"/></folder-listing>";
        byte[] l = longer.getBytes("UTF-8");
        byte[] s = shorter.getBytes("UTF-8");
        // Replies in order: CONNECT with an 8192-byte maximum; a continue carrying only the Length
        // header; a continue with the first 40 bytes in a Body header (packet 6 + 40, header 3 +
        // 40); a success with the rest in End-of-Body; and a one-packet success for the second
        // listing.
        Wire wire = new Wire("A0 00 07 10 00 20 00",
                "90 00 08 C3 " + hex4(l.length), "90 " + hex2(6 + 40) + " 48 " + hex2(43) + " " + hex(l, 40),
                "A0 " + hex2(6 + l.length - 40) + " 49 " + hex2(l.length - 37) + " " + hex(Arrays.copyOfRange(l, 40, l.length), l.length - 40),
                "A0 " + hex2(6 + s.length) + " 49 " + hex2(s.length + 3) + " " + hex(s, s.length));
        ObexClient client = connected(wire);
        FolderListing first = client.getCurrentFolderListing();
        assertEquals("[Images]", first.getFolders().toString());
        assertEquals("[hello.txt, more.txt]", first.getFiles().toString());
        // The second listing parses to the short document alone, so no byte of the first one
        // carries over into it.
        assertEquals("[x]", client.getCurrentFolderListing().getEntries().toString());
        // A final GET 83 whose Type header 42 has length 0x19 = 25 = 3 + 22, the type string with
        // its NUL.
        assertEquals("83 00 1C 42 00 19 " + hex("x-obex/folder-listing\0".getBytes(), 22), wire.requests().get(1));
        // After a continue reply the client asks for more with a bare final GET.
        assertEquals("83 00 03", wire.requests().get(2));
    }

    @Test
    public void entriesCarrySizeDateAndPermissions() throws Exception {
        FolderListing listing = FolderListing.parseListing(("<folder-listing>"
                + "<folder name=\"Music\" modified=\"20091231T235958\" user-perm=\"rd\"/>"
                + "<file name=\"a.jpg\" size=\"12345\" modified=\"20080102T030405Z\" user-perm=\"R\" type=\"image/jpeg\"/>"
                + "<file name=\"b\"/></folder-listing>").getBytes("UTF-8"));
        // Folders and files come back as separate vectors, each in document order.
        RemoteFileEntry music = (RemoteFileEntry) listing.getFolders().elementAt(0);
        RemoteFileEntry a = (RemoteFileEntry) listing.getFiles().elementAt(0);
        RemoteFileEntry b = (RemoteFileEntry) listing.getFiles().elementAt(1);
        assertTrue(music.isFolder() && a.isFile());
        // A time without a trailing Z prints as a plain date and time, and one with Z gets the (Z)
        // mark; the lower-case rd permission letters print upper-case.
        assertEquals("31/12/2009 23:59:58", music.getModified().toString());
        assertEquals("02/01/2008 03:04:05 (Z)", a.getModified().toString());
        assertEquals("RD", music.getPermissions().toString());
        assertEquals("R", a.getPermissions().toString());
        assertEquals(12345, a.getSize());
        assertEquals("image/jpeg", a.getType());
        // Attributes absent from the element give a negative size and a null date and null
        // permissions.
        assertTrue(b.getSize() < 0);
        assertNull(b.getModified());
        assertNull(b.getPermissions());
    }

    // ------------------------------------------------------------------ the scripted server

    /** A client whose session runs on the wire (CONNECT answered by the wire's first reply). */
    private static ObexClient connected(Wire wire) throws Exception {
        // Connects with 16 zero bytes as target, which consumes the wire's first reply, then sets
        // ObexClient's private field client to this session by reflection.
        ObexSession session = new ObexSession(wire);
        session.connect(new byte[16]);
        ObexClient client = new ObexClient();
        java.lang.reflect.Field f = ObexClient.class.getDeclaredField("client");
        f.setAccessible(true);
        f.set(client, session);
        return client;
    }

    /** RFCOMM stand-in: hands out one scripted reply per read, keeps what the client sent. */
    static final class Wire implements StreamConnection {
        /**
         * Queued replies: read takes from the head and pushes back any part that did not fit.
         */
        private final LinkedList<byte[]> replies = new LinkedList<byte[]>();
        /**
         * Every byte the client writes, in order, across all requests.
         */
        private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        Wire(String... hexReplies) {
            for (String r : hexReplies) replies.add(bytes(r));
        }

        public InputStream openInputStream() {
            return new InputStream() {
                public int read() {
                    // Single-byte reads are not scripted; any such call fails the test with this
                    // exception.
                    throw new UnsupportedOperationException();
                }

                public int read(byte[] b, int off, int len) {
                    // Once the script is used up, the stream reports end of stream.
                    if (replies.isEmpty()) return -1;
                    byte[] r = replies.removeFirst();
                    int n = Math.min(len, r.length);
                    System.arraycopy(r, 0, b, off, n);
                    // A reply longer than the caller's buffer is split. For example, a 7-byte
                    // reply read with len 3 gives 3 bytes now and leaves a 4-byte reply at the
                    // head.
                    if (n < r.length) replies.addFirst(Arrays.copyOfRange(r, n, r.length));
                    return n;
                }
            };
        }

        public OutputStream openOutputStream() {
            return sent;
        }

        public DataInputStream openDataInputStream() {
            return new DataInputStream(openInputStream());
        }

        public DataOutputStream openDataOutputStream() {
            return new DataOutputStream(sent);
        }

        public void close() throws IOException {
        }

        /** The requests sent, split by their length fields. */
        List<byte[]> packets() {
            byte[] all = sent.toByteArray();
            List<byte[]> list = new ArrayList<byte[]>();
            for (int i = 0; i < all.length;) {
                // Bytes 1 and 2 of each OBEX packet are its total length, big-endian: 85 00 05
                // gives 5, so the next packet starts 5 bytes on.
                int len = ((all[i + 1] & 0xFF) << 8) | (all[i + 2] & 0xFF);
                list.add(Arrays.copyOfRange(all, i, i + len));
                i += len;
            }
            return list;
        }

        List<String> requests() {
            List<String> list = new ArrayList<String>();
            for (byte[] p : packets()) list.add(hex(p, p.length));
            return list;
        }
    }

    private static byte[] bytes(String hex) {
        // Splits on runs of spaces after trimming, giving one hex byte per token.
        String[] parts = hex.trim().split(" +");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }

    private static String hex(byte[] b, int n) {
        StringBuilder sb = new StringBuilder();
        // Masks each byte to 0..255 so negative bytes print as two upper-case digits; only the
        // first n bytes are used, space separated.
        for (int i = 0; i < n; i++) sb.append(i > 0 ? " " : "").append(String.format("%02X", b[i] & 0xFF));
        return sb.toString();
    }

    private static String hex2(int v) {
        // The low 16 bits as two big-endian bytes: 46 gives 00 2E.
        return String.format("%02X %02X", (v >> 8) & 0xFF, v & 0xFF);
    }

    private static String hex4(int v) {
        // 32 bits big-endian, as in a Length header: 600 gives 00 00 02 58.
        return hex2(v >>> 16) + " " + hex2(v);
    }
}
