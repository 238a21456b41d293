/*
 * Tracks the current font and colour while scanning BBCode-style tags. parseTag recognises one tag
 * at the cursor, updates the state and returns how many characters the tag takes. A return of 0
 * means no tag was recognised. Bold, italic, underline and code use depth counters, so only the
 * outermost open or close changes the font. Colour and size are saved on stacks and restored by
 * the closing tags. getTextStyle copies the current state into a BitPackedRecord, and charWidth
 * and getLineHeight measure with the current font.
 */
import java.util.Stack;

import javax.microedition.lcdui.Font;

class RichTextFormatter {
    private Font font;
    private int color;
    private Stack colorStack;
    private Stack sizeStack = new Stack();
    private int codeDepth;
    private int boldDepth;
    private int italicDepth;
    private int underlineDepth;

    public RichTextFormatter() {
        this.colorStack = new Stack();
        this.color = 0;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public final int charWidth(int ch) {
        return this.font.charWidth((char) ch);
    }

    public final int getLineHeight() {
        return this.font.getHeight();
    }

    public final BitPackedRecord getTextStyle() {
        BitPackedRecord style = new BitPackedRecord();
        style.setBold(this.font.isBold());
        style.setUnderlined(this.font.isUnderlined());
        style.setItalic(this.font.isItalic());
        style.setColor(this.color);
        style.setSizeCode(TextAlign.sizeCode(this.font));
        style.setMonospace(this.font.getFace() == Font.FACE_MONOSPACE);
        return style;
    }

    public final int parseTag(StringCursor cursor) {
        // Ten characters cover the longest fixed tag checked, "[/color]" at 8 characters. Tags
        // that carry a value are read separately, and a null result returns 0.
        String s = cursor.readAhead(10);
        if (s == null) {
            return 0;
        }
        if (startsWithIgnoreCase(s, "[b]")) {
            startBold();
            return "[b]".length();
        }
        if (startsWithIgnoreCase(s, "[/b]")) {
            endBold();
            return "[/b]".length();
        }
        if (startsWithIgnoreCase(s, "[i]")) {
            startItalic();
            return "[i]".length();
        }
        if (startsWithIgnoreCase(s, "[/i]")) {
            endItalic();
            return "[/i]".length();
        }
        if (startsWithIgnoreCase(s, "[u]")) {
            startUnderline();
            return "[u]".length();
        }
        if (startsWithIgnoreCase(s, "[/u]")) {
            endUnderline();
            return "[/u]".length();
        }
        if (startsWithIgnoreCase(s, "[code]")) {
            startCode();
            return "[code]".length();
        }
        if (startsWithIgnoreCase(s, "[/code]")) {
            endCode();
            return "[/code]".length();
        }
        // [url] saves the colour, adds one underline level and sets the colour to 255, which is
        // pure blue in 0xRRGGBB. [/url] undoes both changes.
        if (startsWithIgnoreCase(s, "[url]")) {
            pushColor();
            startUnderline();
            this.color = 255;
            return "[url]".length();
        }
        if (startsWithIgnoreCase(s, "[/url]")) {
            popColor();
            endUnderline();
            return "[/url]".length();
        }
        if (startsWithIgnoreCase(s, "[color=")) {
            // The value is read after the 7-character prefix, within 32 characters. For a
            // 3-character value the tag uses 7 + 3 + 1 = 11 characters, the extra 1 being the
            // closing bracket.
            String value = readAttribute(cursor, "[color=".length(), 32);
            if (value != null) {
                int colorValue = ColorParser.parse(value.trim());
                if (colorValue != -1) {
                    pushColor();
                    this.color = colorValue;
                    return "[color=".length() + value.length() + 1;
                }
            }
            // A value that is invalid or has no closing bracket leaves the state unchanged and
            // returns 0, so the tag text is treated as ordinary text.
            return 0;
        }
        if (startsWithIgnoreCase(s, "[/color]")) {
            popColor();
            return "[/color]".length();
        }
        if (startsWithIgnoreCase(s, "[size=")) {
            // This works like the colour tag: a 6-character prefix, a 12-character window, and the
            // current size is saved before the new one is set.
            String value = readAttribute(cursor, "[size=".length(), 12);
            if (value != null) {
                int sizeValue = TextAlign.parseSize(value.trim());
                if (sizeValue != -1) {
                    pushSize();
                    setFontSize(sizeValue);
                    return "[size=".length() + value.length() + 1;
                }
            }
            return 0;
        }
        if (startsWithIgnoreCase(s, "[/size]")) {
            popSize();
            return "[/size]".length();
        }
        return 0;
    }

    private static final boolean startsWithIgnoreCase(String s, String prefix) {
        return s.length() >= prefix.length() &&
                prefix.equalsIgnoreCase(s.substring(0, prefix.length()));
    }

    // Returns the text up to the closing ']' of a tag attribute, or null if there is none.
    private static final String readAttribute(StringCursor cursor, int start, int max) {
        String s = cursor.readRange(max, start);
        if (s == null) {
            return null;
        }
        int index = 0;
        while (s.charAt(index) != ']') {
            ++index;
            if (index >= s.length()) {
                return null;
            }
        }
        // A ']' straight after the prefix returns an empty string, which is then given to the
        // colour or size parser.
        return s.substring(0, index);
    }

    private final void startBold() {
        ++this.boldDepth;
        if (this.boldDepth == 1) {
            addStyle(Font.STYLE_BOLD);
        }
    }

    private final void endBold() {
        // A closing tag with no matching open tag is ignored, because the depth never goes below
        // zero.
        if (this.boldDepth > 0 && --this.boldDepth == 0) {
            removeStyle(Font.STYLE_BOLD);
        }
    }

    private final void startItalic() {
        ++this.italicDepth;
        if (this.italicDepth == 1) {
            addStyle(Font.STYLE_ITALIC);
        }
    }

    private final void endItalic() {
        if (this.italicDepth > 0 && --this.italicDepth == 0) {
            removeStyle(Font.STYLE_ITALIC);
        }
    }

    private final void startUnderline() {
        ++this.underlineDepth;
        if (this.underlineDepth == 1) {
            addStyle(Font.STYLE_UNDERLINED);
        }
    }

    private final void endUnderline() {
        if (this.underlineDepth > 0 && --this.underlineDepth == 0) {
            removeStyle(Font.STYLE_UNDERLINED);
        }
    }

    private final void startCode() {
        ++this.codeDepth;
        if (this.codeDepth == 1) {
            setFontFace(Font.FACE_MONOSPACE);
        }
    }

    private final void endCode() {
        if (this.codeDepth > 0 && --this.codeDepth == 0) {
            setFontFace(Font.FACE_PROPORTIONAL);
        }
    }

    private final void pushColor() {
        // Stack holds objects, so the int colour is boxed here and unboxed by popColor.
        this.colorStack.push(new Integer(this.color));
    }

    private final void popColor() {
        // Popping an empty stack does nothing, so a stray [/color] keeps the current colour;
        // popSize behaves the same way.
        if (!this.colorStack.empty()) {
            this.color = ((Integer) this.colorStack.pop()).intValue();
        }
    }

    private final void pushSize() {
        this.sizeStack.push(new Integer(this.font.getSize()));
    }

    private final void popSize() {
        if (!this.sizeStack.empty()) {
            setFontSize(((Integer) this.sizeStack.pop()).intValue());
        }
    }

    private final void setFontFace(int face) {
        // Each change asks Font.getFont for a new font and keeps the other two attributes (face,
        // style, size) as they are.
        this.font = Font.getFont(face, this.font.getStyle(), this.font.getSize());
    }

    private final void setFontSize(int size) {
        this.font = Font.getFont(this.font.getFace(), this.font.getStyle(), size);
    }

    private final void addStyle(int style) {
        this.font = Font.getFont(this.font.getFace(), this.font.getStyle() | style, this.font.getSize());
    }

    private final void removeStyle(int style) {
        // -1 - style equals ~style, so only that bit is cleared. For example, bold plus italic (1
        // | 2 = 3) with italic removed gives 3 & ~2 = 1.
        this.font = Font.getFont(this.font.getFace(), this.font.getStyle() & (-1 - style), this.font.getSize());
    }
}
