import javax.microedition.lcdui.Graphics;

/**
 * A button bar area that shows wrapped text, which can be scrolled line by
 * line with keys and by dragging.
 */
public class ScrollableList extends ButtonBar {
	/**
	 * The text before wrapping.
	 */
	private String text;
	
	/**
	 * The lock guarding the wrapped text.
	 */
	private Object lock;
	
	/**
	 * The wrapped text.
	 */
	private WrappedText items;
	
	/**
	 * The clip's top-left corner's horizontal coordinate.
	 */
	private int clipX;
	
	/**
	 * The clip's top-left corner's vertical coordinate.
	 */
	private int clipY;
	
	/**
	 * The clip's width.
	 */
	private int clipWidth;
	
	/**
	 * The clip's height.
	 */
	private int clipHeight;
	
	/**
	 * The current scrolling position, in lines.
	 */
	private int scrollOffset;
	
	/**
	 * The maximum scrolling offset.
	 */
	private int maxScroll;
	
	/**
	 * The unique token identifying this list. Can be compared to the result
	 * of {@link #getPressOwner()}.
	 */
	private final int ownerToken = random.nextInt();
	
	/**
	 * The vertical pointer position at the last scrolling step of a drag.
	 */
	private int dragY;
	
	/**
	 * The row height, in pixels, used as the step when dragging.
	 */
	private static int rowHeight = 0;
	
	/**
	 * Create a new scrollable list.
	 * @param screen the containing screen
	 * @param id the ID string
	 * @param text the text to display
	 * @param x the horizontal top-left corner's coordinate
	 * @param y the vertical top-left corner's coordinate
	 * @param width the width
	 * @param height the height
	 */
	public ScrollableList(final MenuCanvas screen, final String id,
			final String text, final int x, final int y, final int width,
			final int height) {
		super(screen, id, x, y, width, height);
		init(text);
	}
	
	/**
	 * Recomputes the clip, the wrapped text and the scrolling limit after a
	 * resize, and scrolls back to the top.
	 * {@inheritDoc}
	 */
	public final void handleSizeChange(boolean x, boolean y) {
		// The viewport and clip are recomputed before rewrapping, which reads clipWidth. The
		// scroll limit comes last because it needs the new wrapped text and clipHeight. The offset
		// resets to 0 even when neither axis changed.
		super.handleSizeChange(x, y);
		if (y) {
			computeViewport();
		}
		
		if (x) {
			computeClip();
		}
		
		// Only a width change rewraps, since wrapping depends on clipWidth alone.
		if (x) {
			reloadItems();
		}
		
		if (x || y) {
			updateMaxScroll();
		}
		synchronized (this) {
			scrollOffset = 0;
		}
	}
	
	/**
	 * Handle up and down key events on the list, scrolling by one line
	 * each.
	 * @param keyInfo information about the key press
	 * @param type the type of key event
	 * @return true for up and down, otherwise the result of the parent
	 * @see ButtonBar#handleKey(KeyInfo, int)
	 */
	public final boolean handleKey(final KeyInfo keyInfo,
			final int type) {
		if (keyInfo.isUp()) {
			scrollUp();
			return true;
		}
		if (keyInfo.isDown()) {
			scrollDown();
			return true;
		}
		return super.handleKey(keyInfo, type);
	}
	
	/**
	 * Scrolls the list by dragging when the text does not fit. Step 1 is a
	 * press, 2 a drag and 3 a release.
	 * {@inheritDoc}
	 * @see ButtonBar#handlePointer(int, int, int)
	 */
	public final boolean handlePointer(final int x, final int y,
			final int step) {
		if (canScroll()) {
			final int owner = getPressOwner();
			// -1 means no list holds the press. A press held by another owner falls through to the
			// parent.
			if (owner == ownerToken || owner == -1) {
				try {
					// A drag counts only for the list that owns the press. A press must land
					// inside the content area to take ownership.
					if (step == 2 && owner == ownerToken
							|| step == 1
							&& y >= getContentTop()
							&& y <= getContentBottom()
							&& x >= getContentLeft()
							&& x <= getContentRight()) {
						if (step == 2) {
							// Only whole rows scroll, and dragY moves by whole rows so the
							// remainder carries over. Example: rowHeight 12, dragY 100, y 70 gives
							// stepCount 2 and dragY 76, scrolling 2 lines down.
							final int stepCount = (dragY - y) / rowHeight;
							if (stepCount != 0) {
								dragY -= stepCount * rowHeight;
								scrollBy(stepCount);
							}
						} else {
							/* The press is locked to this list. */
							setPress(ownerToken, -1, false);
							dragY = y;
						}
						
						return true;
					}
				} finally {
					// owner was read before step 1 set it, so the press is released only on a
					// release while some owner held it.
					if (owner != -1 && step == 3) {
						setPress(-1, -1, false);
					}
				}
			}
		}
		return super.handlePointer(x, y, step);
	}
	
	/**
	 * Paints the parent's content and then the list.
	 */
	protected final void paintContent() {
		super.paintContent();
		redraw(false);
	}
	
	/**
	 * Re-draws the list.
	 * @param flush true to make the screen immediately show the new look
	 */
	private final void redraw(final boolean flush) {
		/* Prepare data. */
		final WrappedText labels = getItems();
		// The geometry and offset are copied under the lock so one drawing uses consistent values.
		final int clipX, clipY, clipWidth, clipHeight, scrollOffset;
		synchronized (this) {
			clipX = this.clipX;
			clipY = this.clipY;
			clipWidth = this.clipWidth;
			clipHeight = this.clipHeight;
			scrollOffset = this.scrollOffset;
		}
		
		final Graphics graphics = getGraphics();
		clipToContent(graphics);
		
		/* Erases the background. */
		graphics.setColor(0xffffff);
		graphics.fillRect(getContentLeft(), getContentTop(),
				getContentWidth(), getContentHeight());
		
		/* Draws the wrapped text. */
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		labels.draw(graphics, clipX, clipY, scrollOffset, Graphics.LEFT);
		
		/* Scrolling marks. */
		paintOverlays(graphics, scrollOffset > 0,
				labels.getHeightFrom(scrollOffset) > this.clipHeight, 0, 0);
		
		// The buffer is always flushed. The screen repaint happens only when asked.
		flush();
		/* Repaint the content area on the screen. */
		if (flush) {
			repaintRect(getContentLeft(), getContentTop(),
					getContentWidth(), getContentHeight());
		}
	}
	
	/**
	 * Returns the wrapped text under its lock.
	 * @return the items
	 */
	private final WrappedText getItems() {
		synchronized (lock) {
			return items;
		}
	}
	
	/**
	 * Checks whether the wrapped text is taller than the viewport.
	 * @return true if scrolling makes sense
	 */
	private final synchronized boolean canScroll() {
		// This locks this and then lock. reloadItems holds only lock, so the two are never taken
		// in reverse order.
		return getItems().getHeight() > clipHeight;
	}
	
	/**
	 * Scrolls by the given number of lines, bounded by the top and the
	 * maximum scrolling offset, and redraws the list if it moved and is
	 * shown.
	 * @param stepCount the number of lines, negative to scroll up
	 */
	private final void scrollBy(final int stepCount) {
		final boolean moved;
		synchronized (this) {
			// The offset is clamped to 0 through maxScroll. For example, offset 5 with stepCount
			// -9 gives 0.
			final int oldOffset = scrollOffset;
			scrollOffset += stepCount;
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
			if (scrollOffset > maxScroll) {
				scrollOffset = maxScroll;
			}
			moved = oldOffset != scrollOffset;
		}
		if (moved && isShown()) {
			redraw(true);
		}
	}
	
	/**
	 * Scrolls up by one line unless at the top.
	 */
	private final void scrollUp() {
		boolean moved = false;
		synchronized (this) {
			if (scrollOffset > 0) {
				scrollOffset--;
				moved = true;
			}
		}
		if (moved && isShown()) {
			redraw(true);
		}
	}
	
	/**
	 * Scrolls down by one line while the line offset at the current position
	 * exceeds the viewport height. The list is redrawn when shown, also if it
	 * did not move.
	 */
	private final void scrollDown() {
		final WrappedText labels = getItems();
		boolean moved = true;
		synchronized (this) {
			// Down stops once the text from the current line fits the viewport. This bound is
			// separate from maxScroll.
			if (labels.getHeightFrom(scrollOffset) > clipHeight) {
				scrollOffset++;
				moved = true;
			}
		}
		if (moved && isShown()) {
			redraw(true);
		}
	}
	
	/**
	 * Initializes the list with its text, computing the bounds, the wrapped
	 * text and the scrolling limit.
	 * @param text the list's text
	 */
	private final void init(final String text) {
		// rowHeight is static, so it is taken once from the plain font and shared by all lists. It
		// is never 0 after the first list exists.
		if (rowHeight == 0) {
			rowHeight = Fonts.getPlainFont().getHeight();
		}
		
		this.text = text;
		// The lock must exist before reloadItems, which synchronizes on it.
		this.lock = new Object();
		
		// Bounds come before wrapping: reloadItems reads clipWidth and updateMaxScroll reads
		// clipHeight.
		computeClip();
		computeViewport();

		reloadItems();
		updateMaxScroll();
	}
	
	/**
	 * Computes the maximum scrolling offset from the line offsets and the
	 * viewport height.
	 */
	private final void updateMaxScroll() {
		final WrappedText labels = getItems();
		final int clipHeight;
		synchronized (this) {
			clipHeight = this.clipHeight;
		}
		// Example: with 10 lines of 12 pixels, getHeightFrom(c) = (10 - c) * 12, and clipHeight
		// 50, the loop stops at c = 5, so maxScroll is 6. If all text fits, c ends at -1 and
		// maxScroll is 0.
		int c = labels.getLineCount() - 1;
		while (c >= 0 && labels.getHeightFrom(c) < clipHeight) {
			c--;
		}
		
		synchronized (this) {
			maxScroll = c + 1;
		}
	}
	
	/**
	 * Wraps the text again to the clip width.
	 */
	private final void reloadItems() {
		final int clipWidth;
		synchronized (this) {
			clipWidth = this.clipWidth;
		}
		final WrappedText labels = WrappedText.create(text,
				clipWidth);
		synchronized (lock) {
			this.items = labels;
		}
	}
	
	/**
	 * Computes the horizontal bounds of the clip from the content area.
	 */
	private final void computeClip() {
		// This leaves a 2-pixel margin on the left and right, hence the width minus 4.
		final int clipX = getContentLeft() + 2;
		final int clipWidth = getContentWidth() - 4;
		
		/* Assign. */
		synchronized (this) {
			this.clipX = clipX;
			this.clipWidth = clipWidth;
		}
	}
	
	/**
	 * Computes the vertical bounds of the viewport from the content area.
	 */
	private final void computeViewport() {
		// There is a 1-pixel margin at the top only.
		final int clipY = getContentTop() + 1;
		final int clipHeight = getContentHeight() - 1;
		
		/* Assign. */
		synchronized (this) {
			this.clipY = clipY;
			this.clipHeight = clipHeight;
		}
	}
}
