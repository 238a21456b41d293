/*
 * Measures how a string actually inks when drawn in a font. measure renders the trimmed text white
 * on a black offscreen image and scans from the top and from the bottom for the first non-blank
 * row. It can also estimate a baseline from the count of inked pixels per row. The instance keeps
 * those row counts and uses them to work out centring offsets for a target height.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// TextMetrics -- measures the inked rows of a text rendered with a font
// (blank rows above and below, glyph height and optional baseline).
public final class TextMetrics {
	private int glyphHeight;
	private int baseline;

	private int top;
	private int bottom;
	private int fontHeight;
	
	final public int getGlyphHeight() {
		return glyphHeight;
	}
	
	final public int getBaseline() {
		return baseline;
	}
	
	final public boolean needEvenPixels(int targetHeight) {
		// True when the spare row count from hasBottomBlankLines is odd.
		return (hasBottomBlankLines(targetHeight) & 1) == 1;
	}
	
	final public int centerOffset(int offset, int targetHeight) {
		// With target 20, font height 16, top 3 and bottom 1, the spare count is 2, so the offset
		// grows by 1.
		return offset+(hasBottomBlankLines(targetHeight) >> 1);
	}

	final public int centerOffsetRounded(int offset, int targetHeight) {
		int blankLines;
		
		blankLines = hasBottomBlankLines(targetHeight);
		// The odd remainder is added as well, so a spare count of 3 gives +2 here against +1 from
		// centerOffset.
		return offset+(blankLines >> 1)+(blankLines&1);
	}

	final public static TextMetrics measure(Font f, String text) {
		return measure(f, text, false);
	}

	final public static TextMetrics measure(Font f, String text, boolean needsBaseline) {
		int j;
		int top;
		int buffer[];
		int bottom;
		int baseline;
		int fontHeight;
		int lastRow;
		int glyphHeight;
		int centroidWeight;
		int max_j, min_j;
		Image textImage;
		int baselineFirstLine;
		int imageWidth;

		textImage = renderText(f, text);
		if (textImage == null) {
			// A null font, null text or text that is blank after trimming gives null.
			return null;
		}
		imageWidth = textImage.getWidth();
		buffer = new int[imageWidth];
		baseline = top = bottom = 0;
		fontHeight = f.getHeight();
		// Only the first fontHeight rows are scanned although the image is one row taller; if
		// every row is blank, top and bottom both stay 0.
		for (j = 0; j < fontHeight; j++) {
			textImage.getRGB(buffer, 0, imageWidth, 0, j, imageWidth, 1);
			if (!isBlankRow(buffer)) {
				top = j;
				break;
			}
		}
		lastRow = fontHeight - 1;
		for (j = lastRow; j >= 0; j--) {
			textImage.getRGB(buffer, 0, imageWidth, 0, j, imageWidth, 1);
			if (!isBlankRow(buffer)) {
				// bottom counts the blank rows below the last inked row.
				bottom = lastRow - j;
				break;
			}
		}
		baselineFirstLine = 0;
		if (needsBaseline) {
			max_j = Integer.MIN_VALUE;
			min_j = Integer.MAX_VALUE;
			// Walks the inked rows, tracking the largest ink count so far. A row that sets a new
			// minimum no more than half that maximum becomes the baseline candidate. A later dense
			// row, above twice the minimum and above half the maximum, discards it.
			for (j= top; j < fontHeight - bottom; j++) {
				textImage.getRGB(buffer, 0, imageWidth, 0, j, imageWidth, 1);
				centroidWeight = countInk(buffer);
				if (centroidWeight > max_j) {
					max_j = centroidWeight;
				}
				if ((centroidWeight < min_j) && (centroidWeight <= (max_j >> 1))) {
					min_j = centroidWeight;
					baselineFirstLine = j;
				} else if ((min_j < (max_j >> 1)) && (centroidWeight > (min_j << 1)) && (centroidWeight > (max_j >> 1))) {
					min_j = Integer.MAX_VALUE;
					baselineFirstLine = 0;
				}
			}
		}
		glyphHeight = fontHeight - bottom - top;
		baseline = baselineFirstLine - top;
		// An unset or out-of-range candidate falls back to the glyph height; without needsBaseline
		// the candidate is 0, so baseline always equals glyphHeight.
		if ((baseline <= 0) || (baseline > glyphHeight)) {
			baseline = glyphHeight;
		}
		return new TextMetrics(top, glyphHeight, bottom, fontHeight, baseline);
	}

	private TextMetrics(int top, int glyphHeight, int bottom, int fontHeight, int baseline)	{
		this.top = top;
		this.glyphHeight = glyphHeight;
		this.bottom = bottom;
		this.fontHeight = fontHeight;
		this.baseline = baseline;
	}

	private final int hasBottomBlankLines(int targetHeight) {
		return targetHeight - fontHeight + (bottom - top);
	}

	private final static boolean isBlankRow(int row[]) {
		for (int icol = 0; icol < row.length; icol++) {
			// Alpha is ignored; any non-zero RGB counts as ink.
			if ((row[icol] & 0xFFFFFF) != 0) {
				return false;
			}
		}
		return true;
	}

    private final static int countInk(int row[]) {
        int count = 0;

        for (int icol = 0; icol < row.length; icol++) {
            if ((row[icol] & 0xFFFFFF) != 0) {
                count++;
            }
        }
        return count;
    }

	private final static Image renderText(Font font, String text) {
	    Image i;
		int w, h;
		Graphics g;
		String trimmed;

		if ((font == null) || (text == null)) {
			return null;
		}
		trimmed = text.trim();
		if (trimmed.length() <= 0) {
			return null;
		}
	    w = font.stringWidth(trimmed);
	    // Width is rounded up to a multiple of 4, for example 13 to 16.
	    if ((w & 3) != 0) {
	        w += 4 - (w & 3);
	    }
	    h = font.getHeight() + 1;
	    i = Image.createImage(w, h);
	    g = i.getGraphics();
	    g.setColor(0);
	    // A black background and white text make every inked pixel non-zero in RGB.
	    g.fillRect(0, 0, w, h);
	    g.setFont(font);
	    g.setColor(0x00ffffff);

	    g.drawString(trimmed, 0, 0, Graphics.TOP|Graphics.LEFT);
	    return i;
	}
}
