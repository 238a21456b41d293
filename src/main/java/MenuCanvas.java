import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A base class for application's top-level screens with a tabbed page menu, a soft key bar and a stack of alert boxes
 * shown above the pages. Dispatches key and pointer events and repaints on size, visibility and language changes.
 * 
 * Layout is organized top to bottom: tab buttons, a separator bar, the current page, soft keys.
 */
public abstract class MenuCanvas extends GameCanvas {
    /**
     * Visible screen area size.
     */
    private int canvasWidth, canvasHeight;

    /**
     * Tab menu bounds.
     */
    private int tabHeight, headerHeight, titleBaseline;
    private int[] tabLeft, tabRight;

    /**
     * Soft keys parameters.
     */
    private int softKeyHeight, softKeyInset;

    /**
     * Vertical space is allocated for a panel of the currently active tab.
     */
    private int contentTop, contentHeight;

    /**
     * Stack of shown alert boxes. Top of the stack (last element) is the active one.
     */
    private Vector overlays;

    /**
     * A single level of screens.
     */
    private ListBase[] pages;
    private int currentIndex;
    private String[] titles;

    private Graphics screenGraphics, graphics;
    private boolean graphicsLocked;
    private final Object graphicsLock = new Object(); // the graphics object itself changes during a capture

    /**
     * Background tile. Fills the screen behind alert boxes.
     */
    private static Image tileImage;

    /**
     * A bar to separate tab menu from lower parts of screen.
     */
    private static Image barImage;
    private static int barImageWidth;

    /**
     * Gradient colors as 0xRRGGBB, one per pixel row.
     */
    private int[] activeGradient, inactiveGradient, softKeyGradient;
    private String openMenuLabel, closeMenuLabel;

    private boolean fastRepaint; // repaint() with serviceRepaints() (true) or flushGraphics() (false)
    private boolean shown;
    private boolean keysEnabled, softKeysEnabled;

    /**
     * @param titles tab titles, one per page.
     */
    public MenuCanvas(String[] titles) {
        // false keeps key events for game keys flowing to keyPressed() and the other key
        // callbacks.
        super(false);

        // Images must load before initHeaderGradients(), which reads the bar image height.
        initFastRepaint();
        loadImages();

        keysEnabled = softKeysEnabled = true;
        // Titles must be set before getPageCount(), which reads their length to size the page
        // array.
        this.titles = titles;
        overlays = new Vector();
        pages = new ListBase[getPageCount()];

        // Full screen mode comes before reading the size, so the stored size covers the soft key
        // area.
        setFullScreenMode(true);
        canvasWidth = super.getWidth();
        canvasHeight = super.getHeight();
        screenGraphics = super.getGraphics();
        graphics = screenGraphics;

        // Gradients set tabHeight and softKeyInset, which the baseline and content bounds read. A
        // language must already be loaded, since the soft key labels come from it.
        initHeaderGradients();
        initSoftKeyGradient();
        computeTitleBaseline();
        computeTabBounds();
        updateContentBounds();
    }

    /**
     * Paints the current page into an off-screen image of the given region, then restores drawing to the screen.
     */
    public final Image captureImage(int originX, int originY, int width, int height) {
        final Image renderBuffer = Image.createImage(width, height);

        // Translating by the negative origin maps the region's top-left corner to pixel (0, 0) of
        // the buffer.
        renderAt(renderBuffer.getGraphics(), -originX, -originY);
        final ListBase currentBar = getCurrentPage();

        if (currentBar != null) {
            currentBar.paint(false);
        }
        // Drawing goes back to the screen without a translation, since renderTo() uses origin (0,
        // 0).
        renderTo(screenGraphics);
        return renderBuffer;
    }

    public final synchronized boolean isDisplayed() {
        return shown;
    }

    public final void flush() {
        flushGraphics();
    }

    public final void repaintRegion(int x, int dy, int width, int height) {
        if (fastRepaint) {
            repaint(x, dy, width, height);
            serviceRepaints();
        }
        else {
            flushGraphics(x, dy, width, height);
        }
    }

    /**
     * Will block execution until an access to graphics buffer is granted.
     * 
     * @return a buffer for drawing
     * @see #unlockGraphics()
     */
    public final Graphics lockGraphics() {
        // Not reentrant: a second call from the same thread before unlockGraphics() waits forever.
        synchronized (graphicsLock) {
            while (graphicsLocked) { // another thread may take it between the notify and this wake-up
                try {
                    graphicsLock.wait();
                } catch (final Exception ex) {}
            }
            // Every caller must pair this with unlockGraphics(), or all later drawing blocks.
            graphicsLocked = true;
        }
        return graphics;
    }

    public final void unlockGraphics() {
        synchronized (graphicsLock) {
            graphicsLocked = false;
            // Wakes one waiter; the loop in lockGraphics() re-checks the flag when that waiter
            // resumes.
            graphicsLock.notify();
        }
    }

    public final synchronized int getWidth() {
        return canvasWidth != 0 ? canvasWidth : super.getWidth(); // GameCanvas sizes its buffer before ours is set
    }

    public final synchronized int getHeight() {
        return canvasHeight != 0 ? canvasHeight : super.getHeight();
    }

    public final synchronized int getContentTop() {
        return contentTop;
    }

    public final synchronized int getContentBottom() {
        return contentTop + contentHeight;
    }

    public final synchronized int getContentHeight() {
        return contentHeight;
    }

    public final synchronized int getPageCount() {
        return titles.length;
    }

    public final boolean isCurrentIndex(int i) {
        synchronized (pages) {
            return currentIndex == i;
        }
    }

    public final ListBase getCurrentPage() {
        synchronized (pages) {
            // May be null when no page has been set at the current index.
            return pages[currentIndex];
        }
    }

    public final CommandBar getCurrentMenu() {
        final ListBase t = getCurrentPage();
        return t != null ? t.getCommandBar() : null;
    }

    public void onMenuChanged(CommandBar menu) {

    }

    /**
     * Repaints the soft keys for the passed menu, if it is the menu of the current page and no alert box is shown.
     * 
     * @param menu Changed menu.
     * @param commit To push the soft key area to the screen or not.
     */
    public final void refreshMenu(CommandBar menu, boolean commit) {
        // Soft keys are covered by an alert box, so nothing is painted while one is shown.
        if (!hasOverlay() && isDisplayed() && isSoftKeysEnabled() && menu == getCurrentMenu()) {
            paintSoftKeys();

            if (commit) {
                // The soft key strip starts at the content bottom and is softKeyInset rows high.
                repaintRegion(0, getContentBottom(), getWidth(), softKeyInset);
            }
        }
    }

    /**
     * Shows an alert box on top of the current page and of any alert boxes already shown.
     * 
     * @param alert To be shown.
     */
    public final void pushOverlay(AlertBox alert) {
        synchronized (overlays) { // one push at a time: two alert boxes pushed from two threads must not paint into each other
            showOverlay(alert);
        }
    }

    private final void showOverlay(AlertBox alert) {

        if (alert == null) {
            return;
        }

        // Only the new alert box may hold the selection, so the previous top and the page lose it
        // first.
        if (hasOverlay()) {
            topOverlay().setSelected(false);
        }

        final ListBase t;

        if ((t = getCurrentPage()) != null) {
            t.setSelected(false);
        }

        boolean b;

        synchronized (overlays) {
            b = overlays.isEmpty();
            overlays.addElement(alert);
        }

        // The first alert box on a shown screen covers the page with the tile, then everything is
        // flushed at once; later ones paint and push only themselves.
        final boolean clearBg = b && isDisplayed();

        if (clearBg) {
            paintBackground();
        }

        // Inputs are checked before the box is marked shown and painted.
        alert.checkInputs();
        alert.setShown(true);

        if (clearBg) {
            alert.paint(false);
            flush();
        }
        else {
            alert.paint(true);
        }

        alert.setSelected(true);
    }

    public final void popOverlay(AlertBox alert) {
        if (alert == null) {
            return;
        }

        final boolean clearBg;

        synchronized (overlays) {
            // lastIndexOf removes the topmost entry when the same box was pushed twice; a box not
            // in the stack is ignored.
            final int index = overlays.lastIndexOf(alert);

            if (index == -1) { // means, it's not in list
                return;
            }

            alert.setSelected(false);
            alert.setShown(false);

            overlays.removeElementAt(index);
            clearBg = overlays.isEmpty();
        }

        if (isDisplayed()) {
            // Repainting draws the page and the remaining alert boxes, so the removed box
            // disappears.
            repaintAll(true);
        }

        final ListBase t;

        // The selection goes back to the page only when no alert box is left; otherwise the new
        // top takes it.
        if (clearBg) {
            if ((t = getCurrentPage()) != null) {
                t.setSelected(true);
            }
        }
        else {
            topOverlay().setSelected(true);
        }
    }

    /**
     * Switches to the page at the passed index. Out of range indexes and the current index are ignored.
     * 
     * @param i index in the array range.
     */
    public final void setCurrentIndex(int i) {
        if (i < 0 || i >= getPageCount() || isCurrentIndex(i)) {
            return;
        }

        final ListBase pgPrev;

        // The leaving page's menu, selection and visibility are dropped before the index changes.
        if ((pgPrev = getCurrentPage()) != null) {
            final CommandBar mb = pgPrev.getCommandBar();

            if (mb != null) {
                mb.setShown(false);
            }
            pgPrev.setSelected(false);
            pgPrev.setShown(false);
        }

        synchronized (pages) {
            currentIndex = i;
        }

        final ListBase pg;

        if ((pg = getCurrentPage()) != null) {
            pg.setShown(true);
        }

        if (isDisplayed()) {
            repaintAll(true);
        }

        if (pg != null) {
            // An open alert box keeps the selection; the page gets it only when none is shown.
            pg.setSelected(!hasOverlay());
        }
    }

    public final void setPage(int i, ListBase pg) {
        if (i < 0 || i >= getPageCount()) {
            return;
        }

        final ListBase pgPrev;

        synchronized (pages) {
            pgPrev = pages[i];
        }

        if (pgPrev != null) {
            final CommandBar mb = pgPrev.getCommandBar();

            if (mb != null) {
                mb.setShown(false);
            }
            pgPrev.setSelected(false);
            pgPrev.setShown(false);
        }

        synchronized (pages) {
            // A null page clears the slot; only a page at the current index is shown and
            // repainted.
            pages[i] = pg;
        }

        if (!isCurrentIndex(i) || pg == null) {
            return;
        }

        pg.checkInputs();
        pg.setShown(true);

        if (isDisplayed()) {
            repaintAll(true);
        }

        pg.setSelected(!hasOverlay());
    }

    /**
     * Repaints tabs, soft keys, the current page and all alert boxes.
     * 
     * @param flush whether to push the result to the screen.
     */
    protected final void repaintAll(boolean flush) {
        // Paint order is back to front: tabs, soft keys, page, its menu, the tile, then alert
        // boxes bottom to top.
        paintTabs();
        paintSoftKeys();

        final ListBase t;

        if ((t = getCurrentPage()) != null) {
            t.paint(false);
            final CommandBar mb = t.getCommandBar();

            if (mb != null) {
                mb.paint(false); // an open menu covers the page
            }
        }

        synchronized (overlays) {
            if (!overlays.isEmpty()) {
                paintBackground();
            }
            for (int i = 0; i < overlays.size(); ++i) {
                ((AlertBox) overlays.elementAt(i)).paint(false);
            }
        }

        if (flush) {
            flush();
        }
    }

    /**
     * @param keyCode key code as passed by the system.
     */
    protected final void keyPressed(int keyCode) {
        dispatchKey(keyCode, 1);
    }

    protected final void keyRepeated(int keyCode) {
        dispatchKey(keyCode, 2);
    }

    protected final void keyReleased(int keyCode) {
        dispatchKey(keyCode, 3);
    }

    /**
     * @param key the pressed key.
     * @param kIdx 1 for press event, 2 for repeat, 3 for release.
     * @return true if the event was handled.
     * @see #dispatchKey(int, int)
     * @see #onUnhandledKey(KeyInfo, int)
     */
    protected boolean onKeyEvent(KeyInfo key, int kIdx) {
        return false;
    }

    protected void onUnhandledKey(KeyInfo key, int kIdx) {

    }

    /**
     * @param x x of a touch point at screen.
     * @param y y of a touch point at screen.
     */
    protected final void pointerPressed(int x, int y) {
        dispatchPointer(x, y, 1);
    }

    protected final void pointerDragged(int x, int y) {
        dispatchPointer(x, y, 2);
    }

    protected final void pointerReleased(int x, int y) {
        dispatchPointer(x, y, 3);
    }

    /**
     * @param x x of a touch point at screen.
     * @param y y of a touch point at screen.
     * @param kIdx 1 for press event, 2 for drag, 3 for release.
     * @return true if a tab button was pressed.
     * @see #dispatchPointer(int, int, int)
     */
    protected boolean handleTabPointer(int x, int y, int kIdx) {
        // Only a press counts, and only while the tabs are painted, which needs keys to be
        // enabled.
        if (kIdx != 1 || !isKeysEnabled()) {
            return false;
        }

        if (y < 0 || y >= tabHeight) {
            return false;
        }

        for (int i = 0; i < getPageCount(); ++i) {
            // Bounds are inclusive; the one pixel separator between tabs matches no tab.
            if (x >= tabLeft[i] && x <= tabRight[i]) {
                setCurrentIndex(i);
                return true;
            }
        }
        return false;
    }

    protected void handleSoftKeyPointer(int x, int y, int kIdx) {
        // Only a press inside the bottom softKeyHeight rows counts.
        if (kIdx != 1 || y < getHeight() - softKeyHeight || y >= getHeight() || !isSoftKeysEnabled()) {
            return;
        }

        final CommandBar mb;

        if ((mb = getCurrentMenu()) == null) {
            return;
        }

        // left half of the soft key bar is the menu key, right half is the right action
        if (x <= getWidth() >> 1) {
            // The middle pixel belongs to the left half; with width 240, x 0 to 120 is the menu
            // key.
            if (mb.isOpen()) {
                mb.close();
            }
            else {
                if (mb.hasSoftLeft()) {
                    mb.open();
                }
            }
        }
        else if (mb.hasSoftRight()) {
            mb.runSoftRight();
        }
    }

    protected final void hideNotify() {
        setShown(false);
    }

    protected final void showNotify() {
        setShown(true);
        // Repaints into the buffer without flushing it.
        repaintAll(false);
    }

    /**
     * Reloads localized labels and passes the new language ID to all pages and alert boxes.
     * 
     * @param langId the new language ID.
     */
    protected void onLanguageChange(String langId) {
        // The baseline depends on the font metrics of the current titles.
        computeTitleBaseline();

        // Labels are read outside the lock and swapped together, so painting never pairs an old
        // label with a new one.
        final String openLabel = LanguageManager.getInstance().getString("gf", "open_menu");
        final String closeLabel = LanguageManager.getInstance().getString("gf", "close_menu");

        synchronized (this) {
            openMenuLabel = openLabel;
            closeMenuLabel = closeLabel;
        }

        ListBase t;

        synchronized (pages) {
            for (int i = 0; i < getPageCount(); ++i) {
                if ((t = pages[i]) != null) {
                    t.setSkin(langId);
                }
            }
        }

        synchronized (overlays) {
            for (int i = 0; i < overlays.size(); ++i) {
                ((AlertBox) overlays.elementAt(i)).setSkin(langId);
            }
        }

        if (isDisplayed()) {
            repaintAll(true);
        }
    }

    protected final void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);
        handleSizeChange(false);
    }

    /**
     * Updates the layout and notifies pages and alert boxes when the screen size has changed.
     * 
     * @param force is a flag to update the vertical layout even if the height is unchanged.
     * @see #sizeChanged(int, int)
     */
    protected final void handleSizeChange(boolean force) {
        final int newWidth = super.getWidth(), newHeight = super.getHeight();

        // getWidth() still returns the old stored size here, so these detect a real change.
        final boolean wch = newWidth != getWidth();
        final boolean hch = newHeight != getHeight();
        final boolean globalUpdate = hch || force;

        if (!wch && !globalUpdate) {
            return;
        }

        synchronized (this) {
            canvasWidth = newWidth;
            canvasHeight = newHeight;
        }

        // Tab bounds depend only on width; content bounds only on height.
        if (wch) {
            computeTabBounds();
        }
        if (globalUpdate) {
            updateContentBounds();
        }

        ListBase t;

        synchronized (pages) {
            for (int i = 0; i < getPageCount(); ++i) {
                if ((t = pages[i]) != null) {
                    t.handleSizeChange(wch, globalUpdate);
                }
            }
        }

        // A forced update with an unchanged size reaches pages but not alert boxes.
        if (wch || hch) {
            synchronized (overlays) {
                for (int i = 0; i < overlays.size(); ++i) {
                    ((AlertBox) overlays.elementAt(i)).handleSizeChange(wch, hch);
                }
            }
        }

        if (isDisplayed()) {
            repaintAll(false);
        }
    }

    protected final synchronized boolean isKeysEnabled() {
        return keysEnabled;
    }

    protected final synchronized boolean isSoftKeysEnabled() {
        return softKeysEnabled;
    }

    protected final synchronized void setKeysEnabled(boolean enabled) {
        keysEnabled = enabled;
    }

    protected final synchronized void setSoftKeysEnabled(boolean enabled) {
        softKeysEnabled = enabled;
    }

    /**
     * @param titles up-to-date array of titles for tab buttons.
     */
    protected final synchronized void setTitles(String[] titles) {
        // The count must stay the same: the page array is sized at construction and the tab bounds
        // are computed from the count.
        this.titles = titles;
    }

    private final void renderTo(Graphics g) {
        renderAt(g, 0, 0);
    }

    private final void renderAt(Graphics g, int originX, int originY) {
        // Waiting for the lock first keeps a paint in progress from switching targets halfway.
        lockGraphics();
        synchronized (graphics) {
            graphics = g;
            if (originX != 0 || originY != 0) {
                graphics.translate(originX, originY);
            }
        }
        unlockGraphics();
    }

    private final synchronized void setShown(boolean shown) {
        this.shown = shown;
    }

    private final boolean hasOverlay() {
        synchronized (overlays) {
            return !overlays.isEmpty();
        }
    }

    private final AlertBox topOverlay() {
        synchronized (overlays) {
            return (AlertBox) overlays.lastElement();
        }
    }

    /**
     * Passes a key event to this canvas, then to the top alert box, then to the current page; an event nobody handled
     * goes to onUnhandledKey().
     * 
     * @param key code as passed in keyPressed().
     * @param category 1 for press, 2 for repeat, 3 for release.
     */
    private final void dispatchKey(int key, int category) {
        final KeyInfo ki = new KeyInfo(this, key);

        if (onKeyEvent(ki, category)) {
            return;
        }

        if (hasOverlay()) {
            if (topOverlay().handleKey(ki, category)) {
                return;
            }
        }
        final ListBase t;

        if ((t = getCurrentPage()) != null) {
            if (t.handleKey(ki, category)) {
                return;
            }
        }
        onUnhandledKey(ki, category);
    }

    /**
     * @param x of a point where an event did happen.
     * @param y of a point where an event did happen.
     */
    private final void dispatchPointer(int x, int y, int category) {
        // An alert box gets first refusal, then tabs, the page and the soft keys in turn.
        if (hasOverlay()) {
            if (topOverlay().handlePointer(x, y, category)) {
                return;
            }
        }
        if (handleTabPointer(x, y, category)) {
            return;
        }

        final ListBase t;
        if ((t = getCurrentPage()) != null) {
            if (t.handlePointer(x, y, category)) {
                return;
            }
        }
        handleSoftKeyPointer(x, y, category);
    }

    /**
     * Fills the whole screen with the background tile.
     */
    private final void paintBackground() {
        final int W = getWidth(), H = getHeight();
        final int bgW = tileImage.getWidth(), bgH = tileImage.getHeight();
        final Graphics g = lockGraphics();

        g.setClip(0, 0, W, H);

        // Tiles start at (0, 0); the last row and column may overhang and are clipped.
        for (int y = 0; y < H; y += bgH) {
            for (int x = 0; x < W; x += bgW) {
                g.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        unlockGraphics();
    }

    private final void paintTabs() {
        if (!isKeysEnabled()) {
            return;
        }

        final String[] titles;
        final int baseline;

        synchronized (this) {
            // The titles and baseline are snapshotted together, so a concurrent language change
            // can't mix them.
            titles = this.titles;
            baseline = titleBaseline;
        }

        final Graphics g = lockGraphics();

        g.setClip(0, 0, getWidth(), getHeight());

        g.setColor(0x666666);

        for (int i = 1; i < getPageCount(); ++i) { // no separator before the first tab
            g.drawLine(tabLeft[i] - 1, 0, tabLeft[i] - 1, tabHeight - 1);
        }

        for (int x = 0; x < getWidth(); x += barImageWidth) {
            // The bar sits directly below the tabs and repeats across the width.
            g.drawImage(barImage, x, tabHeight, Graphics.TOP | Graphics.LEFT);
        }

        int[] gradient;

        for (int i = 0; i < getPageCount(); ++i) {
            gradient = isCurrentIndex(i) ? activeGradient : inactiveGradient;

            final int x1 = tabLeft[i];
            final int x2 = tabRight[i];

            for (int y = 0; y < tabHeight; ++y) {
                g.setColor(gradient[y]);
                g.drawLine(x1, y, x2, y);
            }
            Fonts.setFont(g, 1);
            g.setColor(0x333333);
            g.drawString(titles[i], x1 + 4, baseline, Graphics.TOP | Graphics.LEFT);
        }
        unlockGraphics();
    }

    private final void paintSoftKeys() {
        if (!isSoftKeysEnabled()) {
            return;
        }

        final Graphics g = lockGraphics();
        g.setClip(0, 0, getWidth(), getHeight());

        final int x2 = getWidth() - 1;
        final int y1 = getHeight() - softKeyHeight;

        for (int y = 0; y < softKeyHeight; ++y) {
            g.setColor(softKeyGradient[y]);
            g.drawLine(0, y1 + y, x2, y1 + y);
        }

        final CommandBar mb = getCurrentMenu();

        if (mb != null) {
            Fonts.setFont(g, 1);
            g.setColor(0xffffff);

            if (mb.hasSoftLeft()) {
                final String closeLabel, openLabel;

                synchronized (this) {
                    closeLabel = closeMenuLabel;
                    openLabel = openMenuLabel;
                }

                // Labels sit 6 pixels in from the sides and 2 pixels above the bottom edge.
                g.drawString(mb.isOpen() ? closeLabel : openLabel, 6, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (mb.hasSoftRight()) {
                g.drawString(mb.getRightLabel(), getWidth() - 6, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        unlockGraphics();
    }

    private final synchronized void updateContentBounds() {
        // With keys disabled, the header is not painted and the content starts at the top.
        // Example: height 320, header 30, inset 25 gives content height 265.
        contentTop = isKeysEnabled() ? headerHeight : 0;
        contentHeight = getHeight() - contentTop - (isSoftKeysEnabled() ? softKeyInset : 0);
    }

    /**
     * Splits the width evenly among the tabs, leaving a one pixel separator between neighbours.
     */
    private final void computeTabBounds() {
        tabLeft = new int[getPageCount()];
        tabRight = new int[getPageCount()];

        // Example: width 240 and 3 tabs give 79.33 per tab, with tabs at 0 to 78, 80 to 159 and
        // 161 to 239; pixels 79 and 160 are separators.
        final float tabWidth = (float) (getWidth() - (getPageCount() - 1)) / getPageCount();

        float x = 0.0f;

        for (int i = 0; i < getPageCount(); ++i) {
            tabLeft[i] = (int) (x + .5f);
            final float end = x + tabWidth;
            tabRight[i] = ((int) (end + .5f)) - 1;
            x = end + 1.0f;
        }
    }

    private final void computeTitleBaseline() {
        String[] titles;

        synchronized (this) {
            titles = this.titles;
        }

        final Font font = Fonts.fontAt(1);
        TextMetrics metrics, maxMetrics = null;

        // The title with the largest baseline sets the position; with no titles the baseline stays
        // 0.
        for (int i = 0; i < titles.length; ++i) {
            metrics = TextMetrics.measure(font, titles[i], true);

            if (maxMetrics == null || metrics.getBaseline() > maxMetrics.getBaseline()) {
                maxMetrics = metrics;
            }
        }
        int baseline = 0;

        if (maxMetrics != null) {
            final int add = maxMetrics.getGlyphHeight() - maxMetrics.getBaseline();

            // (add >> 1) + (add & 1) rounds half of add up; for example, add 5 gives 3.
            baseline = maxMetrics.centerOffset((add >> 1) + (add & 1), tabHeight);
        }
        synchronized (this) {
            titleBaseline = baseline;
        }
    }

    private final void initHeaderGradients() {
        final int approxFontHeight = Fonts.getHeight(1);
        // Padding is 33% of the font height, at least 5. Example: font 20 gives padding 6 and
        // tabHeight 26.
        final int headerPadding = (approxFontHeight * 33 / 100) >= 5 ? approxFontHeight * 33 / 100 : 5;

        tabHeight = approxFontHeight + headerPadding;
        headerHeight = tabHeight + barImage.getHeight();

        // The two gradient runs fill exactly tabHeight rows, with the second starting at row
        // stopAt.
        final int stopAt = tabHeight >> 1;
        final int rest = tabHeight - stopAt;

        activeGradient = new int[tabHeight];
        inactiveGradient = new int[tabHeight];

        ColorGradient.fillGradient(0xf0f7e5, 0xa7cd60, stopAt, activeGradient);
        ColorGradient.fillGradient(0x82be42, 0xb9d532, rest, activeGradient, stopAt);

        ColorGradient.fillGradient(0xffffff, 0xc2c3c7, stopAt, inactiveGradient);
        ColorGradient.fillGradient(0xb6b7bb, 0xffffff, rest, inactiveGradient, stopAt);
    }

    private final void initSoftKeyGradient() {
        openMenuLabel = LanguageManager.getInstance().getString("gf", "open_menu");
        closeMenuLabel = LanguageManager.getInstance().getString("gf", "close_menu");

        final int approxFontHeight = Fonts.getHeight(1);
        final int padding = (approxFontHeight * 33 / 100) >= 5 ? approxFontHeight * 33 / 100 : 5;

        softKeyHeight = approxFontHeight + padding;
        softKeyInset = softKeyHeight;

        // The top third is one gradient and the rest another; for example, 26 rows split into 8
        // and 18.
        final int stopAt = softKeyHeight / 3;
        final int rest = softKeyHeight - stopAt;

        softKeyGradient = new int[softKeyHeight];

        ColorGradient.fillGradient(0x787b7d, 0x35393d, stopAt, softKeyGradient);
        ColorGradient.fillGradient(0x04090f, 0x000102, rest, softKeyGradient, stopAt);
    }

    /**
     * Platforms with a version (top byte) below 8 repaint through repaint() and serviceRepaints() instead of
     * flushGraphics().
     */
    private final void initFastRepaint() {
        // The shift keeps the sign, so a top byte of 0x80 or more reads as negative and also
        // selects repaint().
        fastRepaint = (PlatformVersion.getPlatformVersion() >> 56) < 8L;
    }

    private static final void loadImages() {
        // The images are static and loaded once for all instances.
        if (tileImage == null) {
            tileImage = AppUtils.loadImage("/media/alpha_g.png");
        }
        if (barImage == null) {
            barImage = AppUtils.loadImage("/media/su.png");
            barImageWidth = barImage.getWidth();
        }
    }

}
