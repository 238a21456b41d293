import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas with pointer events support and dispatching of key events to virtual commands.
 */
public abstract class PointerCanvas extends Canvas {

    /**
     * Loaded once when the class is initialised, and shared by all canvases.
     */
    private static final Image acceptImage = AppUtils.loadImage("/media/accept.png");
    /**
     * Flag indicating that the pointer events can be used.
     */
    private final boolean pointerEvents;

    public PointerCanvas() {
        super();
        // Pointer support is checked once and cached for drawing and hit tests.
        pointerEvents = hasPointerEvents();
    }

    protected boolean handleCommand(KeyInfo code, int event) {
        // not mapped
        return false;
    }

    protected boolean handlePointer(int x, int y, int event) {
        // not mapped
        return false;
    }

    /**
     * Final dispatching of key-pressed.
     * @param code key code
     */
    protected final void keyPressed(int code) {
        // Key events use the same codes 1, 2 and 3 as pointer press, drag and release.
        dispatchKey(code, 1);
    }

    /**
     * Final dispatching of key-repeated.
     * @param code key code
     */
    protected final void keyRepeated(int code) {
        dispatchKey(code, 2);
    }

    /**
     * Final dispatching of key-released.
     * @param code key code
     */
    protected final void keyReleased(int code) {
        dispatchKey(code, 3);
    }

    /**
     * Final dispatching of pointer-pressed.
     * @param x position
     * @param y position
     */
    protected final void pointerPressed(int x, int y) {
        handlePointer(x, y, 1);
    }

    /**
     * Final dispatching of pointer-dragged.
     * @param x position
     * @param y position
     */
    protected final void pointerDragged(int x, int y) {
        handlePointer(x, y, 2);
    }

    /**
     * Final dispatching of pointer-released.
     * @param x position
     * @param y position
     */
    protected final void pointerReleased(int x, int y) {
        handlePointer(x, y, 3);
    }

    protected final void drawAcceptButton(Graphics g) {
        // bottom-right corner
        if (pointerEvents) {
            // Anchored to the bottom-right corner of the canvas.
            g.drawImage(acceptImage, getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    protected final boolean isAcceptTapped(int x, int y) {
        // The hit area matches the drawn image's bounds. Without pointer support this is always
        // false.
        return pointerEvents && (y >= getHeight() - acceptImage.getHeight()) && (x >= getWidth() - acceptImage.getWidth());
    }

    private final void dispatchKey(int intCode, int event) {
        // internal virtual commands dispatching
        KeyInfo code = new KeyInfo(this, intCode);
        // The power key never reaches handleCommand().
        if (code.isPower()) {
            // not dispatched
            return;
        }
        // application handling
        handleCommand(code, event);
    }

}
