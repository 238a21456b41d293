/**
 * Lays out a formatted text into wrapped lines of styled segments.
 *
 * <p>The result is a {@link WrappedText} whose segments carry
 * {@link BitPackedRecord} style records.
 */
final class TextLayouter {

    /** Source scanner of the formatted text. */
    private StringCursor scanner;

    /** Built result returned by {@link #layout(String, int)}. */
    private WrappedText lineBuilder;

    /** Parser for tag syntax and metric queries. */
    private RichTextFormatter nodeFactory;

    /** Offset where the current unemitted segment starts. */
    private int segmentStart;

    /** Accumulated width of the current unemitted segment. */
    private int pendingWidth;

    /** Width accumulated by the current line. */
    private int lineWidth;

    /** Tallest style height seen on the current line. */
    private int lineHeight;

    /** Whether the current segment starts a line. */
    private boolean atLineStart;

    public TextLayouter() { }

    /**
     * Lays out {@code text} into segments no wider than the maximum
     * width.
     */
    public WrappedText layout(String text, int width) {

        lineBuilder = new WrappedText(text);
        scanner = new StringCursor(text);
        nodeFactory = new RichTextFormatter();

        // state per segment and line
        segmentStart = scanner.getPosition();
        pendingWidth = 0;
        lineWidth = 0;
        lineHeight = nodeFactory.getLineHeight();
        atLineStart = true;

        // index of the last word separator
        int lastSpace = -1;
        int code;

        // read char by char
        while ((code = scanner.peek()) != -1) {

            // parse a style tag
            if (code == '[') {
                // Built before parseTag so that it carries the style in force before the tag; it
                // is discarded when no tag is found.
                BitPackedRecord segment = createSegment(false);

                // parse the tag
                int tagLength = nodeFactory.parseTag(scanner);
                // A tag length of 0 means '[' is ordinary text and is measured like any other
                // char.
                if (tagLength != 0) {

                    // finish the unemitted segment
                    emitSegment(segment);

                    // skip past the tag
                    scanner.move(tagLength);

                    // start a new segment
                    resetSegment(false);

                    // the style height may have changed
                    if (lineHeight < nodeFactory.getLineHeight()) {
                        lineHeight = nodeFactory.getLineHeight();
                    }

                    // a line may break right after the tag
                    lastSpace = scanner.getPosition() - 1;
                    // Setting lastSpace to just before the tag lets a later wrap carry all text
                    // after the tag to the next line.
                    continue;
                }
            }

            // width of the char
            int charWidth = nodeFactory.charWidth(code);

            // remember the last space for word wrapping
            if (code == ' ') {
                lastSpace = scanner.getPosition();
            }

            // if the character fits on the line, or the line is still empty, don't wrap
            if (code != '\\' && code != '\n'
                    && (lineWidth + charWidth <= width || lineWidth == 0)) {

                // add the char to the segment
                scanner.move(1);
                // lineWidth == 0 lets one over-wide char occupy a line alone, so the loop always
                // advances.
                pendingWidth += charWidth;
                lineWidth += charWidth;
            } else {

                // if the char does not go on this line, break at the
                // last space so its content is carried to the next line
                if (code != '\\' && code != '\n' && lastSpace != -1) {
                    // Takes back the widths of the chars after the last break point. For example,
                    // with a space at 10 and the scanner at 14, chars 11 to 13 move to the next
                    // line and the scanner returns to 11. These chars never precede segmentStart,
                    // so only the pending segment shrinks.
                    for (int i = lastSpace - scanner.getPosition() + 1; i < 0; i++) {
                        int carriedWidth = nodeFactory.charWidth(scanner.peekAt(i));
                        pendingWidth -= carriedWidth;
                        lineWidth -= carriedWidth;
                    }
                    scanner.move(lastSpace - scanner.getPosition() + 1);
                }

                // finalize the unemitted segment
                flushSegment(true);

                // skip the '\' or newline char so it won't count
                if (code == '\\' || code == '\n') {
                    // Backslash and newline always force a break and are consumed without width.
                    scanner.move(1);
                }

                // new line
                resetSegment(true);
                // The new line starts at the current style's height, not at the tallest height of
                // the previous line.
                lineHeight = nodeFactory.getLineHeight();
                lastSpace = -1;
                lineWidth = 0;
            }
        }

        // finalize unemitted segments
        flushSegment(false);

        return lineBuilder;
    }

    private final void resetSegment(boolean afterBreak) {
        // The very first segment of the text always counts as a line start.
        atLineStart = afterBreak || lineBuilder.getSegmentCount() == 0;
        segmentStart = scanner.getPosition();
        pendingWidth = 0;
    }

    private final BitPackedRecord createSegment(boolean forced) {

        // Chars from segmentStart up to the scanner, excluding any tag being parsed.
        int length = scanner.getPosition() - segmentStart;

        // an empty segment is made only when forced or at a line start
        if (forced || atLineStart || length > 0) {

            // start style and flags
            BitPackedRecord segment = nodeFactory.getTextStyle();
            // Width of the pending segment only; the line width is passed separately when the
            // segment is emitted.
            segment.setWidth(pendingWidth);
            segment.setLineStart(atLineStart);

            // content offset and length
            segment.setLength(length);
            segment.setOffset(segmentStart);

            return segment;
        }

        // null: do not create an empty segment in the middle of a line
        return null;
    }

    /**
     * Emits the current segment; {@code forced} emits it even when empty.
     */
    private final void flushSegment(boolean forced) {
        // A forced flush at a break emits even an empty segment, so a blank line such as "\n\n"
        // still produces its line.
        emitSegment(createSegment(forced));
    }

    private final void emitSegment(BitPackedRecord segment) {
        if (segment != null) {
            // lineWidth and lineHeight are the values at emission time, not the final values for
            // the line.
            lineBuilder.addSegment(segment, lineWidth, lineHeight);
        }
    }
}
