/*
 * Shared base for widgets drawn on a MenuCanvas. Subclasses supply their bounds and override the
 * paint hooks. paint runs beforePaint, paintContent and paintFrame in that order, and only while
 * the widget is marked visible and its canvas is displayed. checkInputs is polled to compare the
 * current language and canvas size with the cached ones, calling setSkin or handleSizeChange when
 * they differ. Vertical widgets get a tiled frame just outside their right and bottom edges, drawn
 * from images loaded once per class.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ScrollBarWidget -- base class for widgets drawn on a MenuCanvas:
// tracks the language and the owner's size, visibility and selection
// flags, the last press position/time, and optionally draws a frame
// along the right and bottom edges.
public abstract class ScrollBarWidget {
	/**
	 * Frame images are loaded when the class initialises; capWidth and capHeight give the
	 * thickness of the frame column and row that lie outside the widget's bounds.
	 */
	private static final Image topCap = AppUtils.loadImage("/media/1.png");
	private static final Image vTrack = AppUtils.loadImage("/media/2.png");
	protected static final Image upImage;
	protected static final Image downImage;
	protected static final int upWidth;
	protected static final int downHeight;
	private static final Image bottomRightCap = AppUtils.loadImage("/media/3.png");
	private static final Image hTrack = AppUtils.loadImage("/media/4.png");
	private static final Image bottomLeftCap = AppUtils.loadImage("/media/5.png");
    private static final int capWidth = topCap.getWidth();
    private static final int capHeight = bottomLeftCap.getHeight();
	/**
	 * One generator shared by every subclass.
	 */
	protected static final Random random;
	private MenuCanvas owner;
	private boolean selected;
	private boolean vertical;
	private boolean visible;
	private int lastWidth;
	private int lastHeight;
	/**
	 * When set, height changes are measured against the canvas content height instead of its full
	 * height.
	 */
	private boolean landscape;

	private long lastTime = System.currentTimeMillis();
	/**
	 * Both -1 until setPress records a press.
	 */
	private int pressOwner = -1;
	private int pressIndex = -1;
	/**
	 * Language id applied by the last setSkin, compared case-insensitively in checkInputs.
	 */
	private String skin;

	static {
		upImage = AppUtils.loadImage("/media/up.png");
		downImage = AppUtils.loadImage("/media/dw.png");
		upWidth = upImage.getWidth();
		downHeight = downImage.getHeight();
		random = new Random();
	}

	public ScrollBarWidget(MenuCanvas owner, boolean vertical, boolean landscape) {

		this.vertical = vertical;
		this.owner = owner;
		this.landscape = landscape;
		updateSize();
		skin = LanguageManager.getInstance().getLanguageId();
	}

	final public void checkInputs() {
		boolean xChanged, yChanged;
		String langId;
		int lastW, lastH;

		langId = LanguageManager.getInstance().getLanguageId();
		if (skinChanged(langId)) {
			setSkin(langId);
		}
		// The cached size is copied under the lock and compared outside it; handleSizeChange gets
		// separate flags for width and height.
		synchronized (this) {
			lastW = lastWidth;
			lastH = lastHeight;
		}
		xChanged = lastW != owner.getWidth();
		yChanged = (landscape ? (lastH != owner.getContentHeight()) : (lastH != owner.getHeight()));
		if (xChanged || yChanged) {
			handleSizeChange(xChanged, yChanged);
		}
	}

	final public void paint(boolean doFlush) {
		if (isShown()) {
		    beforePaint();
		    paintContent();
		    paintFrame();
		    if (doFlush) {
				if (vertical) {
				    // The repaint area is widened by the frame thickness because the frame lies
				    // outside getWidth and getHeight.
				    repaintRect(getX(), getY(), getWidth() + capWidth, getHeight() + capHeight);
				} else {
				    repaintRect(getX(), getY(), getWidth(), getHeight());
				}
		    }
		}
	}

	public void handleSizeChange(boolean widthsChanged, boolean heightsChanged) {
		// Re-caching the size is what stops checkInputs from reporting the same change again, so
		// overrides need to call this.
		updateSize();
	}

	public synchronized void setSkin(String langId) {
		skin = langId;
	}
	
	public boolean handleKey(KeyInfo kInfo, int action) {
		return false;
	}

	protected boolean handlePointer(int item, int x, int y) {
		return false;
	}

	public final synchronized boolean isShown() {
		// Requires both the widget's own flag and the canvas being on screen.
		return visible && owner.isDisplayed();
	}

	public final synchronized void setShown(boolean visible) {
		this.visible = visible;
	}
	
	public synchronized boolean isSelected() {
		return selected;
	}

	public final synchronized void setSelected(boolean selected) {
		this.selected = selected;
	}

	protected void beforePaint() {
	}

	protected void paintContent() {
	}

	protected void paintFrame() {
		// Drawn after the content so it sits on top; horizontal widgets get no frame.
		if (vertical) {
			drawScrollBar();
		}
	}

	protected abstract int getX();

	protected abstract int getY();

	protected abstract int getWidth();

	protected abstract int getHeight();

	protected final MenuCanvas getCanvas() {
		return owner;
	}

	protected final void clipGraphics(Graphics g) {
		g.setClip(getX(), getY(), getWidth(), getHeight());
	}

	protected final void repaintBounds() {
		// push a repaint for this widget's bounds to the view.
		owner.repaintRegion(getX(), getY(), getWidth(), getHeight());
	}

	protected final void addWidget(AlertBox w) {
		// push the alert box overlay to the owner view.
		owner.pushOverlay(w);
	}

	protected final void removeWidget(AlertBox w) {
		owner.popOverlay(w);
	}

	protected final void repaintRect(int dstX, int dstY, int w, int h) {
		// relay the rectangle repaint request to the owner canvas.
		owner.repaintRegion(dstX, dstY, w, h);
	}

	protected final Graphics getGraphics() {
		// return the owner canvas graphics context.
		return owner.lockGraphics();
	}

	protected final void flush() {
		// Releases the graphics taken by getGraphics; each getGraphics call must be matched by one
		// flush.
		owner.unlockGraphics();
	}

	protected final synchronized void setPress(int token, int index, boolean updateTime) {
		pressOwner = token;
		pressIndex = index;
		if (updateTime) {
			lastTime = System.currentTimeMillis();
		}
	}

	protected final synchronized int getPressOwner() {
		return pressOwner;
	}

	protected final synchronized int getPressIndex() {
		return pressIndex;
	}

	protected final synchronized int getElapsed() {
		// Milliseconds since construction or since the last setPress with updateTime true.
		return (int)(System.currentTimeMillis() - lastTime);
	}

	private final synchronized boolean skinChanged(String currentId) {
		return !skin.equalsIgnoreCase(currentId);
	}

	private final synchronized void updateSize() {
		// cache the owner's dimensions to detect later size changes.
		lastWidth = owner.getWidth();
		lastHeight = (landscape ? owner.getContentHeight() : owner.getHeight());
	}

	private final void drawScrollBar() {
		Graphics g;
		int x, y, height, width;
		int sbX, sbY, sbHeight;
	
		x = this.getX();
		y = this.getY();
		width = this.getWidth();
		height = this.getHeight();
		sbX = x + width;
		sbY = y + height;
		g = getGraphics();
		// The first clip covers the whole canvas so the corner cap can be drawn below and to the
		// right of the bounds.
		g.setClip(0, 0, owner.getWidth(), owner.getHeight());
		
		/// bottom right.
		g.drawImage(bottomRightCap, sbX, sbY, Graphics.TOP|Graphics.LEFT);
		
		// Clipped to the right column, the vertical track is tiled downward from under the top cap
		// until it passes the bottom edge; the clip trims the last tile.
		g.setClip(sbX, y, capWidth, height);
		
		/// top cap.
		g.drawImage(topCap, sbX, y, Graphics.TOP|Graphics.LEFT);

		/// vertical.
		sbY = y + topCap.getHeight();
		sbHeight = vTrack.getHeight();
		for(; sbY < (y + height); sbY += sbHeight) {
			g.drawImage(vTrack, sbX, sbY, Graphics.TOP|Graphics.LEFT);
		}
		
		// The bottom row is clipped to the widget's width, starting with the left cap and tiling
		// the horizontal track to the right.
		g.setClip(x, y + height, width, capHeight);
		
		/// bottom left.
		g.drawImage(ScrollBarWidget.bottomLeftCap, x, y + height, Graphics.TOP | Graphics.LEFT);
		
		/// horizontal.
		sbX = x + ScrollBarWidget.bottomLeftCap.getWidth();
		sbY = y + height;
		// sbHeight is reused here as the horizontal tile width.
		sbHeight = hTrack.getWidth();
		for(; sbX < (x + width); sbX += sbHeight) {
			g.drawImage(hTrack, sbX, sbY, Graphics.TOP|Graphics.LEFT);
		}
		
		flush();
	}
}
