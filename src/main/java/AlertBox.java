/*
 * Draws a centred modal panel whose size is a percentage of the canvas. The panel has a gradient
 * title bar holding an optional icon and a truncated title, with a content area below it. The
 * constructors pick the icon, and the int form also plays a matching system alert sound. They
 * build the title-bar gradient before the horizontal and vertical layout, because the vertical
 * layout reads gradientHeight. handleSizeChange reruns only the axis that changed. Layout fields
 * are written and read under the object lock, so painting copies a consistent set, and every key
 * and pointer event is consumed.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlertBox extends ScrollBarWidget {
    private String title;
    private Image icon;
    private int widthPercent;
    private int heightPercent;
    private int gradientHeight;
    private int[] gradientColors;
    private int iconOffsetY;
    private int textOffsetY;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int contentLeft;
    private int contentRight;
    private int contentTop;
    private int contentBottom;
    private int contentWidth;
    private int contentHeight;
    private String wrappedText;
    private int textX;

    public AlertBox(MenuCanvas menuCanvas, String title, int widthPercent, int heightPercent, Image icon) {
        super(menuCanvas, true, false);

        this.title = title;
        this.icon = icon;
        // A value of 0 or less, or above 100, falls back to 80; for example, 150 becomes 80. The
        // height percentage below follows the same rule.
        this.widthPercent = widthPercent > 0 && widthPercent <= 100 ? widthPercent : 80;
        this.heightPercent = heightPercent > 0 && heightPercent <= 100 ? heightPercent : 80;

        // This must run before layoutVertical, which uses gradientHeight to place the content top
        // and size the content height.
        computeGradient(this.icon != null ? this.icon.getHeight() : 0);
        layoutHorizontal();
        layoutVertical();
    }

    public AlertBox(MenuCanvas menuCanvas, String title, int widthPercent, int heightPercent, int iconType) {
        // Types 1 to 4 each map to an icon resource; any other value gives a null icon, so the
        // title bar shows no image.
        this(menuCanvas, title, widthPercent, heightPercent, loadIcon(iconType));
        // The sound follows the same type mapping; unknown types play nothing.
        playAlertSound(iconType);
    }

    public void handleSizeChange(boolean horizontalChanged, boolean verticalChanged) {
        super.handleSizeChange(horizontalChanged, verticalChanged);

        if (horizontalChanged) {
            layoutHorizontal();
        }

        if (verticalChanged) {
            layoutVertical();
        }
    }

    protected void paintContent() {
        paintContent(getGraphics());
        flush();
    }

    /**
     * Returning true consumes every key event while the alert is up, and handlePointer does the
     * same for pointer events.
     */
    public boolean handleKey(KeyInfo keyInfo, int eventType) {
        return true;
    }

    public boolean handlePointer(int x, int y, int eventType) {
        return true;
    }

    /**
     * The layout getters are synchronized with layoutHorizontal and layoutVertical, so a reader
     * never sees a half-updated layout.
     */
    protected final synchronized int getX() {
        return this.panelX;
    }

    protected final synchronized int getY() {
        return this.panelY;
    }

    protected final synchronized int getWidth() {
        return this.panelWidth;
    }

    protected final synchronized int getHeight() {
        return this.panelHeight;
    }

    protected final synchronized int getContentLeft() {
        return this.contentLeft;
    }

    protected final synchronized int getContentRight() {
        return this.contentRight;
    }

    protected final synchronized int getContentWidth() {
        return this.contentWidth;
    }

    protected final synchronized int getContentTop() {
        return this.contentTop;
    }

    protected synchronized int getContentBottom() {
        return this.contentBottom;
    }

    protected synchronized int getContentHeight() {
        return this.contentHeight;
    }

    protected final void clipToContent(Graphics g) {
        g.setClip(getContentLeft(), getContentTop(), getContentWidth(), getContentHeight());
    }

    /**
     * Scroll arrows are clipped to the content area and aligned to its right edge. The up arrow
     * hangs from the content top, shifted by scrollUpY plus 1. The down arrow sits on the content
     * bottom, shifted by scrollDownY.
     */
    protected final void paintOverlays(Graphics g, boolean hasScrollUp, boolean hasScrollDown, int scrollUpY, int scrollDownY) {
        clipToContent(g);

        if (hasScrollUp) {
            g.drawImage(upImage, getContentRight(), getContentTop() + scrollUpY + 1, Graphics.TOP | Graphics.RIGHT);
        }

        if (hasScrollDown) {
            g.drawImage(downImage, getContentRight(), getContentBottom() + scrollDownY, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private final void paintContent(Graphics g) {
        int left;
        int right;
        int top;
        int x;
        int y;
        int width;
        int height;
        String text;
        int currentTextX;
        // The layout fields are copied under the lock, so a size change on another thread cannot
        // mix old and new coordinates during one paint.
        synchronized (this) {
            left = this.contentLeft;
            right = this.contentRight;
            top = this.contentTop;
            x = this.panelX;
            y = this.panelY;
            width = this.panelWidth;
            height = this.panelHeight;
            text = this.wrappedText;
            currentTextX = this.textX;
        }

        clipGraphics(g);

        int pos = 0;
        // The gradient starts one row below the panel top, just inside the 1-pixel border, and
        // draws one colour per row across the content width.
        int lineY = y + 1;
        while (pos < this.gradientHeight) {
            g.setColor(this.gradientColors[pos]);
            g.drawLine(left, lineY, right, lineY);
            ++pos;
            ++lineY;
        }

        g.setColor(0x000000);
        // drawRect covers width+1 by height+1 pixels, so subtracting 1 keeps the border inside the
        // panel.
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(0x777777);
        // contentTop is panelY + gradientHeight + 2, so this grey separator falls on the row
        // directly under the last gradient row.
        g.drawLine(left, top - 1, right, top - 1);

        if (this.icon != null) {
            g.drawImage(this.icon, left + 1, y + this.iconOffsetY, Graphics.TOP | Graphics.LEFT);
        }

        if (text != null) {
            g.setColor(0x000000);
            Fonts.setFont(g, 0);
            g.drawString(text, currentTextX, y + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The mapping matches loadIcon: 1 plays INFO, 2 WARNING, 3 ALARM and 4 ERROR.
     */
    private static final void playAlertSound(int type) {
        switch (type) {
            case 2:
                AlertType.WARNING.playSound(ScreenNavigator.getDisplay());
                break;
            case 3:
                AlertType.ALARM.playSound(ScreenNavigator.getDisplay());
                break;
            case 4:
                AlertType.ERROR.playSound(ScreenNavigator.getDisplay());
                break;
            case 1:
                AlertType.INFO.playSound(ScreenNavigator.getDisplay());
                break;
        }
    }

    private static final Image loadIcon(int type) {
        switch (type) {
            case 2:
                return FileTypes.loadImage("/media/warn.png");
            case 3:
                return FileTypes.loadImage("/media/help.png");
            case 4:
                return FileTypes.loadImage("/media/error.png");
            case 1:
                return FileTypes.loadImage("/media/info.png");
            default:
                return null;
        }
    }

    // Sizes the title bar to the taller of icon and font and builds its two-part gradient.
    private final void computeGradient(int iconHeight) {
        // The shift binds after the subtraction. For a 16-pixel icon and a row count of 20,
        // maxHeight is 20 and iconOffsetY is (4 >> 1) + 1 = 3, which centres the icon below the
        // border row.
        int maxHeight = Math.max(iconHeight, Fonts.getRowCount(0));
        this.iconOffsetY = (maxHeight - iconHeight >> 1) + 0 + 1;
        this.textOffsetY = Fonts.measureRange(0, 1, maxHeight) + 0;
        this.gradientHeight = maxHeight + 0 + 0;

        // An odd height gives the extra row to the second half; for example, 21 rows split into 10
        // and 11.
        int firstHalf = this.gradientHeight >> 1;
        int secondHalf = this.gradientHeight - firstHalf;
        this.gradientColors = new int[this.gradientHeight];

        ColorGradient.fillGradient(0xFAD9BE, 0xF8B166, firstHalf, this.gradientColors);
        // The second fill starts at offset firstHalf, so both halves fill one array with
        // consecutive rows.
        ColorGradient.fillGradient(0xF68F3C, 0xFEBC3E, secondHalf, this.gradientColors, firstHalf);
    }

    private final synchronized void layoutHorizontal() {
        int canvasWidth = getCanvas().getWidth();
        this.panelWidth = canvasWidth * this.widthPercent / 100;
        // This is (canvasWidth - panelWidth) / 2. For example, a 240-pixel canvas at 80% gives
        // panelWidth 192, panelX 24, contentLeft 25, contentWidth 190 and contentRight 214.
        this.panelX = canvasWidth - this.panelWidth >> 1;
        this.contentLeft = this.panelX + 1;
        this.contentWidth = this.panelWidth - 2;
        this.contentRight = this.contentLeft + this.contentWidth - 1;
        // At this point textX is relative to the content: icon width plus a 1-pixel gap, plus 2. A
        // 16-pixel icon gives 19, and the title is truncated to fit contentWidth - 19.
        this.textX = (this.icon != null ? this.icon.getWidth() + 1 : 0) + 2;

        if (this.title != null) {
            this.wrappedText = AppUtils.truncateText(this.title, Fonts.fontAt(0), this.contentWidth - this.textX);
        }

        // This turns textX into an absolute x. It is safe to call the method again because the
        // line that sets the relative textX starts over each time.
        this.textX += this.contentLeft;
    }

    private final synchronized void layoutVertical() {
        int canvasHeight = getCanvas().getHeight();
        // For example, a 320-pixel canvas at 80% gives panelHeight 256 and panelY 32. With
        // gradientHeight 20, contentTop is 54, contentHeight is 233 and contentBottom is 286, one
        // row above the bottom border at 287.
        this.panelHeight = canvasHeight * this.heightPercent / 100;
        this.panelY = canvasHeight - this.panelHeight >> 1;
        this.contentTop = this.panelY + this.gradientHeight + 2;
        this.contentHeight = this.panelHeight - (this.gradientHeight + 3);
        this.contentBottom = this.contentTop + this.contentHeight - 1;
    }
}
