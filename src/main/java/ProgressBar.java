import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Components that provides horizontal progress bar with a percentage label.
 * <br/>When the max value is -1, an endless pulse moves along the bar instead.
 */
public class ProgressBar extends ItemList {
	/**
	 * Internal horizontal offset of the bar area (total offset: WITH frame).
	 */
	private int barX;
	/**
	 * Internal width of the bar area (total width: WITH frame).
	 */
	private int barWidth;
	/**
	 * Vertical offset of the bar area (both in-content and total). Moves along with content's bottom border.
	 */
	private int barY;
	/**
	 * Horizontal offset of the fill area (inside the frame).
	 */
	private int fillX;
	/**
	 * Progress bar width in pixels.
	 */
	private int fillWidth;
	/**
	 * Width of a pulse part of fill area.
	 */
	private int pulseWidth;
	/**
	 * Current progress value (between 0 and max).
	 */
	private int value;
	/**
	 * Max progress bar value.
	 */
	private int maxValue;
	/**
	 * Position of a pulse element, relative to the fill area.
	 */
	private int pulsePos;
	/**
	 * Max value scale. Equals width / max.
	 */
	private float scale;
	
	/**
	 * Height of the bar (i.e. total number of pixels).
	 */
	private static int barHeight;
	/**
	 * Number of colors used for generating gradient of the progress bar.
	 */
	private static int segmentCount;
	/**
	 * Y-coordinate of the text label, relative to bar's box (range: 0 - barHeight)
	 */
	private static int textY;
	/**
	 * Array with left side of progress bar. Holds two colors merged +
	 * <b>Length:</b> {@link #segmentCount} 
	 */
	private static int[] colorsA;
	/**
	 * Array with right side of progress bar. Holds two colors merged +
	 * <b>Length:</b> {@link #segmentCount} 
	 */
	private static int[] colorsB;
	
	/**
	 * Builds a new {@link ProgressBar} with given fixed bounds.
	 * @param owner parent container for the bar.
	 * @param title at least a space (" "). Title appears in first line, above progress bar. If it's too long, it gets cut.
	 * Title determines height of first line of component's 'header'.
	 * @param width content width (including component's inner offset).
	 * @param height total height
	 * @param style decoration flags.
	 * 
	 */
	public ProgressBar (final MenuCanvas owner, final String title, final int width, final int height, final int style, final String[] callbacks, final Image icon) {
		super (owner, title, width, height, callbacks, 23, style, icon);
		// The shared colors and bar height are computed once for all bars before any painting.
		ProgressBar.initColors();
		// The default maximum is set before updateLayout, because updateScale divides by it.
		this.maxValue = 100;
		this.updateLayout();
		this.updateBarY();
	}
	
	/**
	 * Sets current value. Watches that it is between "0" and "max".
	 * @see #setMax(int)
	 */
	public final synchronized void setValue (final int newValue) {
		this.value = newValue;
		
		// Negative values are clamped to 0.
		if (this.value < 0) this.value = 0;
		if (this.maxValue != -1) {
			if (this.value > this.maxValue) this.value = this.maxValue;
		} else {
			// In pulse mode each setValue call moves the pulse 5 pixels. Past the end it jumps to
			// -pulseWidth, so it slides back in from the left.
			this.pulsePos += 5;
			if (this.pulsePos >= this.fillWidth) this.pulsePos = -this.pulseWidth;
		}
	}
	/**
	 * Sets max progress bar value. Current value will be clamped if it's bigger than maximum.
	 * @param maxValue max progress value or -1 to use infinite progress bar
	 */
	public final synchronized void setMax (final int maxValue) {
		// Zero or a negative value switches to pulse mode. The scale is not updated then, because
		// pulse mode does not use it.
		if (maxValue > 0) {
			if (this.value > maxValue) this.value = maxValue; 
			this.maxValue = maxValue;
			this.updateScale();
		} else {
			this.pulsePos = -pulseWidth;
			this.maxValue = -1;
		}
	}

	/**
	 * @see ComponentCanvas#onResize(boolean, boolean)
	 */
	public final void handleSizeChange(final boolean widthChanged, final boolean heightChanged) {
		super.handleSizeChange(widthChanged, heightChanged);
		if (widthChanged) updateLayout();
		if (heightChanged) updateBarY();
	}
	
	/**
	 * Firstly, calls super's paint() method, then paints the progress bar.
	 * @see ItemList#paintContent()
	 */
	protected final void paintContent() {
		super.paintContent();
		paintBar (true, false);
	}

	/**
	 * Draws the bar.
	 * @param clearBackground true if background of the bar area should be cleared first.
	 * @param repaint true if the bar area should be repainted afterwards.
	 */
	protected final void paintBar (final boolean clearBackground, final boolean repaint) {
		int barX, barY, barWidth, fillX, fillWidth, pulseWidth, value, pulsePos, maxValue;
		float scale;
		// Fields are copied under the lock so drawing works on one consistent snapshot without
		// holding the lock.
		synchronized (this) {
			barX = this.barX;
			barY = this.barY;
			barWidth = this.barWidth;
			fillX = this.fillX;
			fillWidth = this.fillWidth;
			pulseWidth = this.pulseWidth;
			value = this.value;
			pulsePos = this.pulsePos;
			maxValue = this.maxValue;
			scale = this.scale;
		}
		final Graphics g = getGraphics();
		this.clipToContent (g);
		if (clearBackground) {
			// The two constants add up to white.
			g.setColor(0xFF8080 + 0x007F7F);
			g.fillRect (this.getContentLeft(), barY, this.getContentWidth(), this.getHeaderHeight());
		}
		// Draw border
		g.setColor(0x777777);
		g.drawRoundRect (barX, barY + 0, barWidth - 1, barHeight - 1, 4, 4);
		
		// Draw finite fill
		if (maxValue != -1) {
			// Cache commonly-used values and x-axic positions
			final int progressWidth = (int)(value * scale);
			final int barPos = fillX + progressWidth;
			final int barEndX = fillX + fillWidth - 1;
			// Draw body
			int i = 0, py = barY + 0 + 1;
			// One line is drawn per segment row: colorsA for the done part, colorsB for the rest.
			if (progressWidth > 0) {
				for (; i < segmentCount; ++i, ++py) { 
					g.setColor (colorsA[i]);
					g.drawLine (fillX, py, barPos - 1, py);
				}
			}
			if (progressWidth < fillWidth) {
				for (i = 0, py = barY + 0 + 1; i < segmentCount; ++i, ++py) {
					g.setColor (colorsB[i]);
					g.drawLine (barPos, py, barEndX, py);
				}
			}
			// Draw text label in remembered place
			final long calculated = value * 100L, progressText = calculated / maxValue;
			final long fraction = ((calculated % maxValue) * 100L) / maxValue;
			g.setColor (0x444444);
			Fonts.setFont (g, 0);
			g.drawString (new StringBuffer().append(Long.toString(progressText)).append ((fraction < 10) ? ".0" : ".").append(Long.toString(fraction)).append("%").toString(), fillX + (fillWidth >> 1), barY + textY, Graphics.HCENTER | Graphics.TOP);
		} else {
			// The pulse spans px to px2 - 1 in colorsA, with colorsB on both sides. pulsePos may
			// be negative, so each part is clipped to the fill area.
			int px = fillX + pulsePos, px2 = px + pulseWidth;
			int pulseEndX = px - 1, pulseEndX2 = px2 - 1, barEndX = fillX + fillWidth - 1;
			if (px < fillX) px = fillX;
			if (pulseEndX > barEndX) pulseEndX = barEndX;
			if (pulseEndX2 > barEndX) pulseEndX2 = barEndX;
			
			int i = 0, py = barY + 0 + 1;
			if (fillX <= pulseEndX) {
				for (; i < segmentCount; ++i, ++py) {
					g.setColor (colorsB[i]);
					g.drawLine (fillX, py, pulseEndX, py);
				}
			}
			if (px <= pulseEndX2 && px <= barEndX) {
				for (i = 0, py = barY + 0 + 1; i < segmentCount; ++i, ++py) {
					g.setColor (colorsA[i]);
					g.drawLine (px, py, pulseEndX2, py);
				}
			}
			if (px2 <= barEndX) {
				for (i = 0, py = barY + 0 + 1; i < segmentCount; ++i, ++py) {
					g.setColor (colorsB[i]);
					g.drawLine (px2, py, barEndX, py);
				}
			}
		}
		// The bar is flushed, and only the bar band is repainted when asked.
		ProgressBar.this.flush();
		if (repaint) ProgressBar.this.repaintRect (this.getContentLeft(), barY, this.getContentWidth(), this.getHeaderHeight());
	}
	
	/**
	 * Updates internal layout vars with new values.
	 */
	private final synchronized void updateLayout() {
		// There is a 6-pixel margin on each side, and the 1-pixel frame makes the fill 2 pixels
		// narrower. E.g. content width 100 gives barWidth 88, fillWidth 86 and pulseWidth 21.
		this.barX = this.getContentLeft() + 6;
		this.barWidth = this.getContentWidth() - 6 - 6;
		this.fillX = this.barX + 1;
		this.fillWidth = this.barWidth - 2;
		this.pulseWidth = (this.fillWidth << 1) / 8;
		this.updateScale();
	}
	/**
	 * Updates internal vertical offset ({@link #barY}).
	 */
	private final synchronized void updateBarY() {
		// The bar sits at the bottom of the content and is one header height tall.
		this.barY = this.getContentBottom() - this.getHeaderHeight() + 1;
	}
	/**
	 * Updates internal scale value {@link #scale} by relating component bar width to max progress value.
	 */
	private final synchronized void updateScale() {
		// With max -1 the result is negative, but it is never used, because pulse mode ignores
		// scale.
		this.scale = (float)this.fillWidth / this.maxValue;
	}
	/**
	 * Creates sets of internal colors.
	 * <p/>Colors are created only once; later calls do nothing.
	 */
	private final static void initColors() {
		// A segment count of 0 means the colors have not been built yet.
		if (ProgressBar.segmentCount != 0) return;
		
		final TextMetrics m = TextMetrics.measure(Fonts.fontAt(0), "01234.56789%");
		final int fontHeight = 17;
		// A bar of 17 pixels minus the 1-pixel frame top and bottom leaves 15 rows, split into 7
		// for the first gradient and 8 for the second.
		ProgressBar.barHeight = fontHeight + (m.needEvenPixels(15) ? 1 : 0);
		ProgressBar.segmentCount = barHeight - 2;
		final int part1Size = ProgressBar.segmentCount >> 1;
		final int part2Size = ProgressBar.segmentCount - part1Size;
		ProgressBar.textY = m.centerOffset (1, ProgressBar.segmentCount);
		
		// Colors
		colorsA = new int [ProgressBar.segmentCount];
		ColorGradient.fillGradient (12648384, 10284716, part1Size, colorsA);
		// The second gradient is written after the first one's rows.
		ColorGradient.fillGradient (54056, 3794509, part2Size, colorsA, part1Size);
		colorsB = new int [ProgressBar.segmentCount];
		ColorGradient.fillGradient (14540253, 16777215, part1Size, colorsB);
		ColorGradient.fillGradient (16777215, 14540253, part2Size, colorsB, part1Size);
	}
}
