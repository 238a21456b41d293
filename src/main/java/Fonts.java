import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Utilities for determining and changing the font at multiple places.
 */
public final class Fonts {
	/**
	 * The plain font.
	 */
	private static Font plainFont = null;
	
	/**
	 * The secondary font, bold where that differs from the plain font.
	 */
	private static Font secondaryFont = null;
	
	/**
	 * The text metrics of the plain font.
	 */
	private static TextMetrics plainMetrics = null;
	
	/**
	 * The text metrics of the secondary font.
	 */
	private static TextMetrics secondaryMetrics = null;
	
	/**
	 * Returns the font as number.
	 * @param font 0 for the plain font, 1 for the secondary font
	 * @return the font, or null for other numbers
	 */
	public static final Font fontAt(final int font) {
		// Only 0 and 1 name a font. Any other number gives null, so stringWidth, getHeight,
		// canFit, measure, measureRange and getRowCount throw a NullPointerException for it.
		switch (font) {
			case 0:
				return getPlainFont();
			case 1:
				return getSecondaryFont();
			default:
				return null;
		}
	}
	
	/**
	 * Returns the text metrics of a font.
	 * @param font 0 for the plain font, 1 for the secondary font
	 * @return the text metrics, or null for other numbers
	 */
	public static final TextMetrics metricsAt(final int font) {
		switch (font) {
			case 0:
				return getPlainMetrics();
			case 1:
				return getSecondaryMetrics();
			default:
				return null;
		}
	}
	
	/**
	 * Checks a width against the text metrics of a font.
	 * @param font 0 for the plain font, 1 for the secondary font
	 * @param width the width of the area
	 * @return the result of the metrics' check
	 */
	public static final boolean canFit(final int font, final int width) {
		final TextMetrics metrics = metricsAt(font);
		return metrics.needEvenPixels(width);
	}
	
	/**
	 * Computes the centering offset between two widths with the text
	 * metrics of a font.
	 * @param font 0 for the plain font, 1 for the secondary font
	 * @param outer the outer width
	 * @param inner the inner width
	 * @return the offset computed by the metrics
	 */
	public static final int measure(final int font, final int outer,
			final int inner) {
		final TextMetrics metrics = metricsAt(font);
		return metrics.centerOffset(outer, inner);
	}
	
	/**
	 * Computes the rounded offset between two widths with the text metrics
	 * of a font.
	 * @param font 0 for the plain font, 1 for the secondary font
	 * @param outer the outer width
	 * @param inner the inner width
	 * @return the offset computed by the metrics
	 */
	public static final int measureRange(final int font, final int outer,
			final int inner) {
		final TextMetrics metrics = metricsAt(font);
		return metrics.centerOffsetRounded(outer, inner);
	}
	
	/**
	 * Returns the width of the given string in a font.
	 * @param font 0 for the plain font, 1 for the secondary font
	 * @param s the string, or null
	 * @return the width of a string, or 0 for null
	 */
	public static final int stringWidth(final int font, final String s) {
		// A null string measures 0 without calling fontAt, so it does not trigger font loading.
		return s != null ? fontAt(font).stringWidth(s) : 0;
	}
	
	/**
	 * Returns the height of a font.
	 * @param font 0 for the plain font, 1 for the secondary font
	 * @return the height of a font
	 */
	public static final int getHeight(final int font) {
		return fontAt(font).getHeight();
	}
	
	/**
	 * Returns the glyph height measured by the text metrics of a font.
	 * @param font 0 for the plain font, 1 for the secondary font
	 * @return the measured glyph height
	 */
	public static final int getRowCount(final int font) {
		final TextMetrics metrics = metricsAt(font);
		return metrics.getGlyphHeight();
	}
	
	/**
	 * Changes the font for following graphics operations.
	 * @param graphics the graphics object to change, or null
	 * @param font 0 for the plain font, 1 for the secondary font
	 */
	public static final void setFont(final Graphics graphics,
			final int font) {
		if (graphics != null) {
			graphics.setFont(fontAt(font));
		}
	}
	
	/**
	 * Returns the plain font.
	 * @return the plain font
	 * @see #getSecondaryFont()
	 */
	public static final Font getPlainFont() {
		// loadFonts sets all four fields at once, so whichever getter runs first initializes the
		// others as well.
		if (plainFont == null) {
			loadFonts();
		}
		return plainFont;
	}
	
	/**
	 * Returns the secondary font.
	 * @return the secondary font
	 * @see #getPlainFont()
	 */
	public static final Font getSecondaryFont() {
		if (secondaryFont == null) {
			loadFonts();
		}
		return secondaryFont;
	}
	
	/**
	 * Returns the latin text metrics of the plain font.
	 * @return the latin text metrics of the plain font
	 */
	public static final TextMetrics getPlainMetrics() {
		if (plainMetrics == null) {
			loadFonts();
		}
		return plainMetrics;
	}
	
	/**
	 * Returns the latin text metrics of the secondary font.
	 * @return the latin text metrics of the secondary font
	 */
	public static final TextMetrics getSecondaryMetrics() {
		if (secondaryMetrics == null) {
			loadFonts();
		}
		return secondaryMetrics;
	}
	
	/**
	 * Sets up all font metrics and fonts.
	 */
	private static final void loadFonts() {
		/* Initialize the plain font. */
		plainFont = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The plain height is compared with the bold one below to tell whether the device really
		// renders bold.
		final int plainHeight = plainFont.getHeight();
		
		/* Initialize the bold font. */
		final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD, Font.SIZE_SMALL);
		final int boldHeight = boldFont.getHeight();
		
		/* Compare the metrics of the plain and the bold font. */
		final String checkedString = "Test {[(jJgGtT_)]}";
		// Bold counts as distinct if either its height or the width of the sample string differs.
		// If both are equal, bold would not stand out, so a larger plain font is used instead.
		if (plainHeight == boldHeight
				&& plainFont.stringWidth(checkedString)
				== boldFont.stringWidth(checkedString)) {
			/* Bold has the same metrics as plain, so use a medium plain
			 * font instead. */
			secondaryFont = Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		} else {
			secondaryFont = boldFont;
		}
		
		/* Measure the text metrics for the fonts. */
		plainMetrics = TextMetrics.measure(plainFont,
				"AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz");
		// Both fonts are measured with the same alphabet so their metrics are comparable. The
		// secondary font must be chosen before this line.
		secondaryMetrics = TextMetrics.measure(secondaryFont,
				"AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz");
	}
}
