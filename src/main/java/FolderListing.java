import java.io.ByteArrayInputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Entries of a remote folder parsed from an OBEX folder-listing document, folders apart from files.
 */
public final class FolderListing extends FileListing {

    /**
     * Blanks out the DOCTYPE declaration (with any internal subset) of the listing held in the buffer,
     * so the parser does not have to deal with it.
     * @param buffer listing document; only its first size() bytes are valid
     */
    public static final void fixDoctype(ByteBuffer buffer) {
        byte[] data = buffer.getBuffer();
        // The buffer can be larger than its content, so the search stops at size().
        int end = buffer.size();
        int start = indexOf(data, end, "<!DOCTYPE", 0);
        if (start < 0) {
            return;
        }
        // Counts the brackets of an internal subset, so a '>' inside it does not end the blanking.
        // Example: in <!DOCTYPE a [<!ELEMENT b>]> every byte through the last '>' is blanked.
        int depth = 0;
        for (int i = start; i < end; i++) {
            byte b = data[i];
            if (b == '[') {
                depth++;
            } else if (b == ']') {
                depth--;
            }
            // Overwritten in place with spaces, so the length and offsets of the rest stay the
            // same. Without a closing '>', blanking runs to the end.
            data[i] = ' ';
            if (b == '>' && depth <= 0) {
                break;
            }
        }
    }

    /**
     * Parses a folder-listing document. Bytes after the closing folder-listing tag are ignored.
     * @param data listing document
     * @return the listing
     * @throws Exception malformed document
     */
    public static final FolderListing parseListing(byte[] data) throws Exception {
        FolderListing listing = new FolderListing();
        int end = indexOf(data, data.length, "</folder-listing>", 0);
        // 17 is the length of "</folder-listing>". Trailing bytes are cut off so they cannot cause
        // a parse error.
        int length = (end < 0) ? data.length : end + 17;
        KXmlParser parser = new KXmlParser();
        parser.setInput(new ByteArrayInputStream(data, 0, length), null);
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.END_TAG && "folder-listing".equals(parser.getName())) {
                break;
            }
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            boolean folder = "folder".equals(tag);
            // Only folder and file elements become entries. Any other element is skipped.
            if (!folder && !"file".equals(tag)) {
                continue;
            }
            String name = parser.getAttributeValue(null, "name");
            // An element without a name is skipped.
            if (name == null) {
                continue;
            }
            // Stays -1 when the size is missing or not a number.
            long size = -1;
            String value = parser.getAttributeValue(null, "size");
            if (value != null) {
                try {
                    size = Long.parseLong(value.trim());
                } catch (NumberFormatException e) {
                    size = -1;
                }
            }
            // Stays null when the date is missing or cannot be parsed.
            BuildDate modified = null;
            value = parser.getAttributeValue(null, "modified");
            if (value != null) {
                try {
                    modified = BuildDate.parse(value.trim());
                } catch (Exception e) {
                    modified = null;
                }
            }
            RemoteFileEntry entry = new RemoteFileEntry(name, folder, size,
                parser.getAttributeValue(null, "type"), modified,
                AccessFlags.parse(parser.getAttributeValue(null, "user-perm")));
            listing.add(entry, folder);
        }
        return listing;
    }

    /**
     * Compares each byte to a char, so the text must be ASCII. Returns -1 when the text is longer
     * than end.
     */
    private static final int indexOf(byte[] data, int end, String text, int from) {
        int last = end - text.length();
        for (int i = from; i <= last; i++) {
            int j = 0;
            while (j < text.length() && data[i + j] == text.charAt(j)) {
                j++;
            }
            if (j == text.length()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only parseListing() creates listings.
     */
    private FolderListing() {
    }
}
