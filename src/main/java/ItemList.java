import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable list of rows with two columns: item names and their labels.
 */
public class ItemList extends ButtonBar {

    /**
     * The font and row height are static, shared by all lists and set once by initFont().
     */
    private static Font font;
    private static int itemHeight;

    /**
     * Height reserved at the bottom below the list.
     */
    private int headerHeight;
    /**
     * Items array passed by the application.
     */
    private String[] items;
    private String[] itemLabels;
    /**
     * X position where the text of first column ends.
     */
    private int textX;
    /**
     * Full width of first column (including text width and margin to second column).
     */
    private int columnWidth;
    private int highlightX;
    private int highlightWidth;
    private int listHeight;
    private int rowHeight;
    private int textBaseline;
    private int itemCount;
    /**
     * Items visible at time.
     */
    private int visibleCount;
    /**
     * Index of the first visible item.
     */
    private int firstIndex;
    /**
     * This random id is claimed as the press owner during a drag, so later drag and release events
     * are matched to this list.
     */
    private final int scrollToken = random.nextInt();
    /**
     * This is the y where the part of the drag not yet turned into rows began.
     */
    private int dragStartY;

    /**
     * Creates new list.
     * @param parent previous screen to this wrapper
     * @param title screeen title
     * @param leftIcon left screen icon
     * @param rightIcon right screen icon
     * @param items items to display
     * @param scrollBarHeight height reserved at bottom of the list
     * @param paintMode paitning mode of the bar
     */
    public ItemList(MenuCanvas parent, String title, int leftIcon, int rightIcon, String[] items, int scrollBarHeight, int paintMode, Image ui) {
        super(parent, title, leftIcon, rightIcon, paintMode, ui);
        initFont();
        headerHeight = scrollBarHeight;
        setItems(items);
    }

    /**
     * Creates new list.
     * @param parent previous screen to this wrapper
     * @param title screeen title
     * @param leftIcon left screen icon
     * @param rightIcon right screen icon
     * @param items items to display
     * @param scrollBarHeight height reserved at bottom of the list
     * @param paintMode paitning mode of the bar
     */
    public ItemList(MenuCanvas parent, String title, int leftIcon, int rightIcon, String[] items, int scrollBarHeight, int paintMode, int leftEdge) {
        super(parent, title, leftIcon, rightIcon, paintMode, leftEdge);
        initFont();
        headerHeight = scrollBarHeight;
        setItems(items);
    }

    /**
     * Sets (new) list of items - the application created array shall not be modified after passing to this method.
     * @param items new items in the array
     */
    public final void setItems(String[] items) {
        // set new items
        synchronized (this) {
            // The array and its count are swapped together under the lock, so paint code never
            // pairs one array with another's length.
            this.items = items;
            itemCount = (this.items != null) ? this.items.length : 0;
        }
        // update size of labels array
        updateLabels();
        // update bounds of icons and labels
        computeTextWidths();
        // Order matters here: updateLabels() resets every label to the empty text,
        // computeItemLayout() scrolls back to the top, and updateBounds() needs the widths
        // computed just before.
        computeItemLayout();
        updateBounds();
    }

    public final void setItemText(int index, String text, boolean overWidth, boolean asynch) {
        // check valid item index
        if (isValidIndex(index)) {
            // set label next to icon
            int firstIndex2;
            synchronized (this) {
                // The check is repeated under the lock because setItems() may have replaced the
                // arrays since the first check.
                if (!isValidIndex(index)) return; // the items may have changed since the check
                // The 2 px taken off matches the left inset the label is drawn with in
                // paintLabelItem().
                itemLabels[index] = overWidth ? AppUtils.truncateText(text, font, highlightWidth - 2) : text;
                firstIndex2 = firstIndex;
            }
            // update label (only if the current screen)
            if (isShown() && isSelected()) {
                // This is the on-screen row. Negative or too large means the item is scrolled out
                // of view.
                int labelRow = index - firstIndex2;
                if (isRowVisible(labelRow)) {
                    paintLabelItem(index, labelRow, true, asynch);
                }
            }
        }
    }

    public void handleSizeChange(boolean sizeChanged, boolean splitChanged) {
        super.handleSizeChange(sizeChanged, splitChanged);
        // update cached values
        if (sizeChanged) {
            // Column widths and bounds depend on the content left edge and width, and
            // updateBounds() must follow computeTextWidths().
            computeTextWidths();
            updateBounds();
        }
        if (splitChanged) {
            computeItemLayout();
        }
    }

    public final boolean handleKey(KeyInfo keyCode, int event) {
        // scroll by one row
        if (keyCode.isUp()) {
            scrollUp();
            return true;
        }
        if (keyCode.isDown()) {
            scrollDown();
            return true;
        }
        // shared part
        return super.handleKey(keyCode, event);
    }

    public final boolean handlePointer(int x, int y, int event) {
        if (canScroll()) {
            // The list takes part only when nobody owns the press or it already owns it.
            int pointerId = getPressOwner();
            if ((pointerId == scrollToken) || (pointerId == -1)) {
                try {
                    // up/down = scroll
                    int listTop = getContentTop();
                    int listBottom = getContentBottom() - headerHeight;
                    // Events 1, 2 and 3 are press, drag and release. Drags count only while this
                    // list owns the press, and presses count only inside the list area above the
                    // reserved bottom height.
                    if (((event == 2) && (pointerId == scrollToken)) || ((event == 1) && (y >= listTop) && (y <= listBottom) && (x >= getContentLeft()) && (x <= getContentRight()))) {
                        int scrolledItems;
                        if (event == 2) {
                            // drag = scroll by whole rows
                            int scrolledPixels = dragStartY - y;
                            int rowHeight2;
                            synchronized (this) {
                                rowHeight2 = rowHeight;
                            }
                            // Division truncates, so partial rows carry over. For example, 45 px
                            // at rowHeight 20 scrolls 2 rows and keeps 5 px for the next drag.
                            scrolledItems = scrolledPixels / rowHeight2;
                            // valid scrolling accumulated
                            if (scrolledItems != 0) {
                                // track the cursor (not the scrolled items), keep rest for next scrolling
                                dragStartY -= (scrolledItems * rowHeight2);
                                // update the screen
                                scrollBy(scrolledItems);
                            }
                        }
                        else {
                            // Claim the press so the following drags are routed to this list.
                            setPress(scrollToken, -1, false);
                            dragStartY = y;
                        }
                        // handled
                        return true;
                    }
                }
                finally {
                    // always release pointer at end of gesture
                    if ((pointerId != -1) && (event == 3)) {
                        setPress(-1, -1, false);
                    }
                }
            }
        }
        return super.handlePointer(x, y, event);
    }

    protected void paintContent() {
        super.paintContent();
        redraw(false);
    }

    /**
     * Height reserved below the list, available on any subclass.
     */
    protected final int getHeaderHeight() {
        return headerHeight;
    }

    private final synchronized boolean isValidIndex(int index) {
        return (index >= 0) && (index < itemCount);
    }

    private final synchronized boolean isRowVisible(int labelRow) {
        return (labelRow >= 0) && (labelRow < visibleCount);
    }

    private final void redraw(boolean doFlush) {
        int itemCount2;
        int firstIndex2;
        int visibleCount2;
        int listHeight2;
        // cached properties
        synchronized (this) {
            itemCount2 = itemCount;
            firstIndex2 = firstIndex;
            visibleCount2 = visibleCount;
            listHeight2 = listHeight;
        }
        // opaque background
        Graphics g = getGraphics();
        // Only the list height is cleared, so the reserved area at the bottom is left alone.
        g.setClip(getContentLeft(), getContentTop(), getContentWidth(), listHeight2);
        g.setColor(0xFFFFFF);
        g.fillRect(getContentLeft(), getContentTop(), getContentWidth(), listHeight2);
        flush();
        // labels and text items for all visible rows
        paintItems(false, false);
        paintLabels(false, false);
        // up/down scrollindicators, always on foreground of any content
        Graphics g2 = getGraphics();
        g2.setClip(getContentLeft(), getContentTop(), getContentWidth(), listHeight2);
        // Scroll indicators are drawn after the rows so they stay on top. Up shows when rows are
        // hidden above, down when more rows follow.
        paintOverlays(g2, firstIndex2 > 0, firstIndex2 + visibleCount2 < itemCount2, 0, -headerHeight);
        flush();
        if (doFlush) {
            repaintRect(getContentLeft(), getContentTop(), getContentWidth(), listHeight2);
        }
    }

    private final void paintItems(boolean isSelected, boolean asynch) {
        int itemCount2;
        int firstIndex2;
        int visibleCount2;
        // cached properties
        synchronized (this) {
            itemCount2 = itemCount;
            firstIndex2 = firstIndex;
            visibleCount2 = visibleCount;
        }
        // visible rows
        if (itemCount2 > 0) {
            int labelRow = 0;
            // This loop stays in range because layout and scrolling keep firstIndex + visibleCount
            // <= itemCount.
            for (int itemIndex = firstIndex2; labelRow < visibleCount2; labelRow++, itemIndex++) {
                // item
                paintItem(itemIndex, labelRow, isSelected, asynch);
            }
        }
    }

    private final void paintItem(int itemIndex, int labelRow, boolean isSelected, boolean asynch) {
        int rowHeight2;
        int textBaseline2;
        int textX2;
        int columnWidth2;
        String[] items2;
        // cached properties
        synchronized (this) {
            rowHeight2 = rowHeight;
            textBaseline2 = textBaseline;
            textX2 = textX;
            columnWidth2 = columnWidth;
            items2 = items;
        }
        int itemX = getContentLeft();
        int itemY = getContentTop() + rowHeight2 * labelRow;
        Graphics g = getGraphics();
        g.setClip(itemX, itemY, columnWidth2, rowHeight2);
        // clear item
        if (isSelected) {
            g.setColor(0xFFFFFF);
            g.fillRect(itemX, itemY, columnWidth2, rowHeight2);
        }
        // item text, right-aligned in the first column
        if (items2[itemIndex] != null) {
            g.setFont(font);
            g.setColor(0x000000);
            // The RIGHT anchor at textX right-aligns every name against the column boundary.
            g.drawString(items2[itemIndex], textX2, itemY + textBaseline2, Graphics.TOP | Graphics.RIGHT);
        }
        // done
        flush();
        if (asynch) {
            repaintRect(itemX, itemY, columnWidth2, rowHeight2);
        }
    }

    private final void paintLabels(boolean isSelected, boolean asynch) {
        int itemCount2;
        int firstIndex2;
        int visibleCount2;
        // cached properties
        synchronized (this) {
            itemCount2 = itemCount;
            firstIndex2 = firstIndex;
            visibleCount2 = visibleCount;
        }
        // visible rows
        if (itemCount2 > 0) {
            int labelRow = 0;
            for (int itemIndex = firstIndex2; labelRow < visibleCount2; labelRow++, itemIndex++) {
                // label
                paintLabelItem(itemIndex, labelRow, isSelected, asynch);
            }
        }
    }

    private final void paintLabelItem(int itemIndex, int labelRow, boolean isSelected, boolean asynch) {
        int rowHeight2;
        int textBaseline2;
        int highlightX2;
        int highlightWidth2;
        String[] itemLabels2;
        // cached properties
        synchronized (this) {
            rowHeight2 = rowHeight;
            textBaseline2 = textBaseline;
            highlightX2 = highlightX;
            highlightWidth2 = highlightWidth;
            itemLabels2 = this.itemLabels;
        }
        int itemY = getContentTop() + rowHeight2 * labelRow;
        Graphics g = getGraphics();
        g.setClip(highlightX2, itemY, highlightWidth2, rowHeight2);
        // clear item
        if (isSelected) {
            g.setColor(0xFFFFFF);
            g.fillRect(highlightX2, itemY, highlightWidth2, rowHeight2);
        }
        // item label
        if (itemLabels2[itemIndex] != null) {
            g.setFont(font);
            g.setColor(0x0000FF);
            g.drawString(itemLabels2[itemIndex], highlightX2 + 2, itemY + textBaseline2, Graphics.TOP | Graphics.LEFT);
        }
        // done
        flush();
        if (asynch) {
            repaintRect(highlightX2, itemY, highlightWidth2, rowHeight2);
        }
    }

    private final synchronized boolean canScroll() {
        // Scrolling is possible only when not all rows fit on screen.
        return (itemCount > visibleCount);
    }

    private final void scrollBy(int delta) {
        // changed scroll position
        boolean didScroll;
        synchronized (this) {
            int firstIndex2 = firstIndex;
            // adjust scrolling position
            firstIndex += delta;
            // Clamp to the valid range. For example, 10 items, 4 visible, firstIndex 5 and delta 3
            // give 8, which is clamped to 6.
            if (firstIndex < 0) {
                firstIndex = 0;
            }
            if (firstIndex + visibleCount > itemCount) {
                firstIndex = itemCount - visibleCount;
            }
            // need to redraw screen
            didScroll = (firstIndex2 != firstIndex);
        }
        // synchronous update if visible
        if (didScroll && isShown()) {
            redraw(true);
        }
    }

    private final void scrollUp() {
        boolean didScroll = false;
        synchronized (this) {
            // adjust scrolling position
            if (firstIndex > 0) {
                firstIndex--;
                didScroll = true;
            }
        }
        // synchronous update if visible
        if (didScroll && isShown()) {
            redraw(true);
        }
    }

    private final void scrollDown() {
        boolean didScroll = false;
        synchronized (this) {
            // adjust scrolling position
            if ((itemCount > 0) && (firstIndex + visibleCount < itemCount)) {
                firstIndex++;
                didScroll = true;
            }
        }
        // synchronous update if visible
        if (didScroll && isShown()) {
            redraw(true);
        }
    }

    private final synchronized void updateLabels() {
        // number of entries
        if (itemCount > 0) {
            // initial label values
            itemLabels = new String[itemCount];
            // Every label starts as the shared "empty" text until setItemText() replaces it.
            String label = LanguageManager.getInstance().getString("common", "empty");
            for (int a = 0; a < itemCount; a++) {
                itemLabels[a] = label;
            }
        }
        else {
            // With no items the labels are null. The paint loops skip that case because itemCount
            // is 0.
            itemLabels = null;
        }
    }

    private final synchronized void updateBounds() {
        // second column bounds
        highlightX = textX;
        highlightWidth = getContentWidth() - columnWidth;
    }

    private final synchronized void computeTextWidths() {
        // Null names are skipped. With no items the first column is just the 2 px gap.
        columnWidth = 0;
        // compute width of longest string
        if (itemCount > 0) {
            for (int a = 0; a < itemCount; a++) {
                // remember longest width
                if (items[a] != null) {
                    int width = font.stringWidth(items[a]);
                    if (width > columnWidth) {
                        columnWidth = width;
                    }
                }
            }
        }
        // add column segregation width
        columnWidth += 2;
        // position of items
        textX = getContentLeft() + columnWidth;
    }

    private final synchronized void computeItemLayout() {
        listHeight = getContentHeight() - headerHeight;
        // rows layout
        if (itemCount > 0) {
            // standard height of the area in which the item must first fit
            rowHeight = listHeight / itemCount;
            // A new layout always scrolls back to the first item.
            firstIndex = 0;
            if (rowHeight < itemHeight) {
                // small items = show part of items
                visibleCount = Math.max(1, listHeight / itemHeight);
                // adjust item height to fill entire list area
                rowHeight = listHeight / visibleCount;
            }
            else {
                // all fit to screen
                visibleCount = itemCount;
            }
            // item position within area
            textBaseline = Fonts.measure(0, 0, rowHeight);
        }
        else {
            // Zeroed values make the paint loops draw nothing.
            visibleCount = rowHeight = textBaseline = firstIndex = 0;
        }
    }

    private static final void initFont() {
        if (font == null) {
            font = Fonts.fontAt(0);
            itemHeight = font.getHeight();
        }
    }

}
