/*
 * Shows one ad banner for a limited time and then removes it. The constructor loads the shared bar
 * images, measures fonts, lays out the bar and starts a thread that runs run(). That thread loads
 * the banner image when an image URL is given, starts an AdScrollThread for text titles too wide
 * for the bar, and counts down from 15 once a second before calling removeWidget. The UI thread,
 * the countdown thread and the scroller share state, so it is read through synchronized accessors
 * or copied under the lock. Command 801 opens the click URL through platformRequest.
 */
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Ad banner shown for a limited time with a countdown.
 */
public class AdBanner extends ButtonBar implements Runnable, ActionHandler {

    /**
     * Static and shared by every banner; loadImages fills each one only while it is still null, so
     * the files are read once per run.
     */
    private static Image capLeft;
    private static Image capMiddle;
    private static Image capRight;
    private static int capMiddleWidth;
    private static int capMiddleHeight;

    /**
     * 1 means an image ad whose image is loaded or still loading; 0 means a text ad. It also
     * becomes 0 when image loading fails.
     */
    private int state;
    /**
     * -1 stops paintCount from drawing anything. The countdown thread sets it to 15 and then
     * lowers it to 0.
     */
    private int count;
    private Image image;
    private int titleWidth;
    private String url;
    private Ad source;
    private int textHeight;
    private int lineHeight;
    private int textX;
    private int textY;
    private int barX;
    private int barY;
    private int barRight;

    private int textMaxWidth;
    /**
     * Pixel shift of a scrolled title. The scroller changes it through addScrollOf while paintBar
     * reads it, so both paths go through synchronized methods.
     */
    private int scrollOffset;

    public AdBanner(String clickUrl, Ad info, MenuCanvas previous, Image icon) {
        super(previous, LanguageManager.getInstance().getString("gdbg", "title"), 92, 50, 8, icon);
        setActionHandler(this, 801, null);
        url = clickUrl;
        source = info;
        // Keeps the countdown line hidden until the thread starts counting.
        count = -1;
        // Must come after url and source are assigned, because init reads source and starts the
        // thread that uses both.
        init();
    }

    public final void handleSizeChange(boolean width, boolean height) {
        super.handleSizeChange(width, height);
        // re-layout the bar of ad
        layout();
    }

    public void handleCommand(int cmd, int param1, Object param2) {
        switch (cmd) {
            case 801:
                try {
                    // With url "x?a=1" and click id 42 this gives "x?a=1&clickID=42&imps="; with a
                    // click id of -1 the URL is used unchanged.
                    String adUrl = url + (source.getClickId() != -1L ? "&clickID=" + Long.toString(source.getClickId()) + "&imps=" : "");
                    if (ScreenNavigator.getMidlet().platformRequest(adUrl)) {
                        // the platform requires the application to exit before handling the request
                        ScreenNavigator.destroy();
                    }
                }
                catch (ConnectionNotFoundException unsupported) {
                    // ignored
                }
                break;
        }
    }

    public final void run() {
        // Only image ads do the blocking load, and it happens before the countdown starts.
        if (getState() == 1) {
            try {
                // load image from given URL
                setImage(loadImage(source.getImageUrl()));
            }
            catch (Exception err) {
                // no image if loading any error
                setState(0);
            }
            finally {
                // update view
                setCount(15);
                // Runs whether or not the load worked. After a failure the state is 0, so
                // updateView paints the text bar instead of the image.
                updateView();
                repaintBounds();
            }
        }

        // run scrolling thread if title too long to fit area
        AdScrollThread scroller = null;
        // Only text ads scroll. With a content width of 100, textMaxWidth is 90, so a title 120
        // pixels wide starts the scroller.
        if ((getState() == 0) && (titleWidth > textMaxWidth)) {
            scroller = new AdScrollThread(this, this);
            scroller.start();
        }

        // show counting
        for (int a = 15; a >= 0; a--) {
            // indicate one second
            setCount(a);
            // paint just this one bottom line
            if (isShown() && isSelected()) {
                // Uses useBg true so the old number is painted over with white. Only the bottom
                // line is repainted, which avoids redrawing the whole banner every second.
                paintCount(getGraphics(), true);
                flush();
                repaintRect(getContentLeft(), getContentBottom() - lineHeight, getContentWidth(), lineHeight);
            }
            // delay
            try {
                // An interrupted sleep is ignored, so the countdown keeps going for its 16 steps,
                // from 15 down to 0.
                Thread.sleep(1000);
            }
            catch (Exception err) {
                // ignore
            }
        }
        // Stops the scroller before the banner goes away, so it no longer paints a widget that has
        // been removed.
        if (scroller != null) {
            scroller.interrupt();
        }

        // remove the ad bar
        removeWidget(this);
    }

    protected final void paintContent() {
        super.paintContent();
        updateView();
    }

    private final void updateView() {
        if (getState() == 1) {
            paintImageAd();
        }
        else {
            paintTextAd();
        }
    }

    private final void paintImageAd() {
        Graphics g = getGraphics();

        // clip & simple background
        clipToContent(g);
        g.setColor(0xFFFFFF);
        g.fillRect(getContentLeft(), getContentTop(), getContentWidth(), getContentHeight());

        // image or text
        Image image = getImage();
        if (image == null) {
            // no image
            g.setColor(0x8080FF);
            Fonts.setFont(g, 0);
            // Shown while getImage() is still null, that is, while the load thread is running.
            g.drawString(LanguageManager.getInstance().getString("gdbg", "wait"), getContentLeft() + (getContentWidth() >> 1),
                    Fonts.measure(0, getContentTop(), getContentHeight()), Graphics.HCENTER | Graphics.TOP);
        }
        else {
            // loaded banner image
            g.drawImage(image, getContentLeft() + (getContentWidth() >> 1), getContentTop() + ((getContentHeight() - lineHeight) >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }

        // count indication
        paintCount(g, false);

        // done
        flush();
    }

    private final void paintTextAd() {
        Graphics g = getGraphics();

        // clip & simple background
        clipToContent(g);
        g.setColor(0xFFFFFF);
        g.fillRect(getContentLeft(), getContentTop(), getContentWidth(), getContentHeight());

        paintBar(g);

        // count indication
        paintCount(g, false);

        // done
        flush();
    }

    private final void paintBar(Graphics g) {
        // - note: this painting is also used when scrolling text, so must be completely thread-safe
        int barX2;
        int barY2;
        int textX2;
        int barRight2;
        int textY2;
        int textMaxWidth2;
        // layout() can change these fields from handleSizeChange while this method runs on the
        // scroller thread, so they are copied under the lock to get one matching set.
        synchronized (this) {
            barX2 = barX;
            barY2 = barY;
            barRight2 = barRight;
            textX2 = textX;
            textY2 = textY;
            textMaxWidth2 = textMaxWidth;
        }
        // clip to content
        clipToContent(g);
        // left edge
        g.drawImage(capLeft, barX2, barY2, Graphics.LEFT | Graphics.TOP);
        // middle section
        for (int a = barX2 + capLeft.getWidth(); a < barRight2; a += capMiddleWidth) {
            // Tiles the middle image from the end of the left cap up to barRight. The right cap is
            // drawn after the loop, so it covers any part of the last tile that runs past
            // barRight.
            g.drawImage(capMiddle, a, barY2, Graphics.LEFT | Graphics.TOP);
        }
        // right edge
        g.drawImage(capRight, barRight2, barY2, Graphics.LEFT | Graphics.TOP);
        // clip to text width
        g.setClip(textX2, textY2, textMaxWidth2, textHeight);
        // title text
        g.setColor(0xA000A0);
        Fonts.setFont(g, 1);
        // A title that fits is centred in the content area. A wider one is drawn from the left
        // edge of the text area, moved by the scroll offset and cut off by the clip.
        if (titleWidth <= textMaxWidth2) {
            g.drawString(source.getText(), getContentLeft() + (getContentWidth() >> 1), textY2, Graphics.HCENTER | Graphics.TOP);
        }
        else {
            g.drawString(source.getText(), textX2 + getScrollOffset(), textY2, Graphics.LEFT | Graphics.TOP);
        }
    }

    private final void paintCount(Graphics g, boolean useBg) {
        int count = getCount();
        // The count is copied once so that the check and the drawn number use the same value, even
        // while the thread changes it.
        if (count != -1) {
            // countdown line
            clipToContent(g);
            if (useBg) {
                g.setColor(0xFFFFFF);
                // Clears only the strip of lineHeight pixels above getContentBottom() that the
                // separator and the count text use.
                g.fillRect(getContentLeft(), getContentBottom() - lineHeight, getContentWidth(), lineHeight);
            }
            g.setColor(0x000000);
            g.drawLine(getContentLeft(), getContentBottom() - lineHeight, getContentRight(), getContentBottom() - lineHeight);
            // countdown text
            String s = AppUtils.format1(LanguageManager.getInstance().getString("gdbg", "count"), count);
            g.setColor(0x8080FF);
            Fonts.setFont(g, 0);
            g.drawString(s, getContentLeft() + (getContentWidth() >> 1), getContentBottom(), Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private final synchronized int getCount() {
        return count;
    }

    private final synchronized void setCount(int count) {
        this.count = count;
    }

    private final synchronized int getState() {
        return state;
    }

    private final synchronized void setState(int state) {
        this.state = state;
    }

    private final synchronized Image getImage() {
        return image;
    }

    private final synchronized void setImage(Image image) {
        this.image = image;
    }

    private final synchronized int getScrollOffset() {
        return scrollOffset;
    }

    private final synchronized void addScroll(int delta) {
        scrollOffset += delta;
    }

    private final void init() {
        // load bar media
        loadImages();
        // measure all values used for painting banner
        measure();
        // Must come after measure() and loadImages(), because it uses lineHeight, capMiddleHeight
        // and capRight.
        layout();
        // if to load image
        state = source.getImageUrl().length() > 0 ? 1 : 0;
        // start loading and counting
        new Thread(this).start();
    }

    private final void measure() {
        textHeight = Fonts.getHeight(1);
        lineHeight = Fonts.getHeight(0) + 1;
        titleWidth = Fonts.fontAt(1).stringWidth(source.getText());
    }

    private final synchronized void layout() {
        // bar position on top of content area
        barY = getContentTop() + ((getContentHeight() - lineHeight - capMiddleHeight) >> 1);
        barX = getContentLeft() + 3;
        // Places the right cap so that, drawn at barRight, it ends 2 pixels inside
        // getContentRight().
        barRight = getContentRight() - 3 - capRight.getWidth() + 1;

        // text position
        textY = Fonts.measureRange(1, barY, capMiddleHeight);
        textX = barX + 2;
        // Leaves a 5-pixel margin on each side. Titles wider than this are scrolled instead of
        // centred.
        textMaxWidth = getContentWidth() - 10;
    }

    private static final void loadImages() {
        if (capRight == null) {
            capRight = AppUtils.loadImage("/media/gjr.png");
        }
        if (capLeft == null) {
            capLeft = AppUtils.loadImage("/media/gjl.png");
        }
        if (capMiddle == null) {
            capMiddle = AppUtils.loadImage("/media/gjm.png");
            // The middle image's size is cached here, since paintBar and layout use it on every
            // call.
            capMiddleWidth = capMiddle.getWidth();
            capMiddleHeight = capMiddle.getHeight();
        }
    }

    private static final Image loadImage(String imgUrl) throws Exception {
        final String FILE_URL = "file://";
        // file or http://
        if (!imgUrl.startsWith(FILE_URL)) {
            HttpConnection conn = null;
            InputStream in = null;
            try {
                conn = (HttpConnection) Connector.open(imgUrl);
                in = conn.openInputStream();
                return Image.createImage(in);
            }
            finally {
                // Both are closed even when createImage throws. The image has already been fully
                // decoded before the return completes.
                AppUtils.closeQuietly(in);
                AppUtils.closeQuietly(conn);
            }
        }
        // else
        return AppUtils.loadImage(imgUrl.substring(FILE_URL.length()));
    }

    // accessors used by the scrolling thread
    static int getTextX(AdBanner inst) {
        // These static accessors read the layout fields without the lock. Only the scroll offset
        // accessors go through synchronized methods.
        return inst.textX;
    }

    static int getTextY(AdBanner inst) {
        return inst.textY;
    }

    static int getTextMaxWidth(AdBanner inst) {
        return inst.textMaxWidth;
    }

    static void addScrollOf(AdBanner inst, int delta) {
        inst.addScroll(delta);
    }

    static int getScrollOffsetOf(AdBanner inst) {
        return inst.getScrollOffset();
    }

    static int getTitleWidth(AdBanner inst) {
        return inst.titleWidth;
    }

    static int getTextHeight(AdBanner inst) {
        return inst.textHeight;
    }

    static void paintBarOf(AdBanner inst, Graphics g) {
        inst.paintBar(g);
    }

}
