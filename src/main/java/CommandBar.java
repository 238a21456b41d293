/*
 * A popup menu of items drawn over the bottom left of its owning page, where a null item draws as
 * a separator line and can't be focused. open() runs the refreshItems() hook, sizes the menu,
 * focuses the first selectable row, shows it and repaints; close() hides it and repaints the page.
 * Up and down keys walk the selectable rows, wrapping at either end, while fire and a matching
 * press and release run a row's action after closing the menu. Items, cursor, scroll position and
 * geometry are all guarded by the instance lock, and painting copies them under the lock and then
 * draws without holding it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The page's soft-key menu: a popup list of SelectableItems (null = separator)
 * drawn over its page, opened and closed by the left soft key, with a "fast"
 * item on the right soft key.
 */
public class CommandBar extends ScrollBarWidget {

    private static int mode;

    /**
     * Row metrics are shared by every bar and computed once by initMetrics, which treats a
     * rowHeight of 0 as not yet computed.
     */
    private static int rowHeight;
    private static int textOffset;
    private static int separatorHeight;
    private static int[] focusGradient;

    protected final ListBase owner;

    /**
     * Guarded by this lock; a null element is a separator.
     */
    private Vector items;
    private boolean updating;
    /**
     * Index of the focused row, -1 while no row is selectable.
     */
    private int cursor;
    /**
     * Index of the first row drawn at the top of the list.
     */
    private int top;

    private String fastLabel;
    private SelectableItem fastItem;

    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    /**
     * Height of the row area, which is barHeight minus a 2-pixel margin above and below.
     */
    private int listHeight;

    /**
     * Marks presses that began on this bar, so a release fires a row only if this bar recorded the
     * press on that same row.
     */
    private final int token = random.nextInt();

    public CommandBar(ListBase owner) {
        super(owner.getCanvas(), false, true);
        this.owner = owner;

        items = new Vector();
        cursor = -1;
        initMetrics();
    }

    public static void setMode(int mode) {
        CommandBar.mode = mode;
    }

    public boolean isOpen() {
        return isShown();
    }

    /** Opens the menu, after refreshItems(). */
    public void open() {
        refreshItems();

        synchronized (this) {
            layout();
            top = 0;
            // Starting from -1 with direction 1 checks index 0 first; with no selectable item the
            // cursor stays -1 and ensureVisible leaves top at 0.
            cursor = nextSelectable(-1, 1);
            ensureVisible();
        }

        setShown(true);
        paint(true);
        owner.refreshCommandBar(true);
    }

    public void close() {
        setShown(false);
        owner.paint(true);
        owner.refreshCommandBar(true);
    }

    /** Whether the left soft key opens the menu. */
    public boolean hasSoftLeft() { return true; }

    public synchronized boolean hasSoftRight() {
        return fastItem != null && fastLabel != null;
    }

    /**
     * The fast item is read under the lock, and the menu is closed before the action runs so the
     * page is repainted first.
     */
    public void runSoftRight() {
        SelectableItem item;

        synchronized (this) {
            item = fastItem;
        }

        if (isOpen()) {
            close();
        }

        if (item != null) {
            item.fireAction();
        }
    }

    public synchronized String getRightLabel() {
        return fastLabel;
    }

    /** Starts a batch of add() calls; keeps the items already there. */
    public void beginUpdate() {
        synchronized (this) {
            updating = true;
        }
    }

    /** Adds an item; null adds a separator. */
    public void add(SelectableItem item) {
        synchronized (this) {
            items.addElement(item);
        }
    }

    public void endUpdate() {
        synchronized (this) {
            updating = false;
        }

        // A closed menu is laid out again by open(), so only an open one needs layout and repaint
        // here.
        if (isOpen()) {
            synchronized (this) {
                layout();
                ensureVisible();
            }
            paint(true);
        }
    }

    /** Sets the fast item run by the right soft key, shown with the label. */
    public void setItem(String label, SelectableItem item) {
        boolean shown;

        synchronized (this) {
            // the first fast item is set while the bar is being built, before its page holds it
            shown = fastItem != null;
            fastLabel = label;
            fastItem = item;
        }

        if (shown) {
            owner.refreshCommandBar(true);
        }
    }

    /** Hook run by open(): subclasses refresh which items are enabled. */
    protected void refreshItems() { }

    public void handleSizeChange(boolean widthChanged, boolean heightChanged) {
        super.handleSizeChange(widthChanged, heightChanged);

        synchronized (this) {
            layout();
            ensureVisible();
        }
    }

    public boolean handleKey(KeyInfo key, int action) {
        // Up and down keys move to the next selectable row; with items A, separator, B and the
        // cursor on B, down wraps through index 3 to 0 and lands on A. When nothing else is
        // selectable the search returns the cursor itself, and no repaint happens.
        if (key.isUp() || key.isDown()) {
            int index;

            synchronized (this) {
                index = nextSelectable(cursor, key.isUp() ? -1 : 1);

                if (index == -1 || index == cursor) {
                    return true;
                }
                cursor = index;
                ensureVisible();
            }
            paint(true);
            return true;
        }

        // fire ignores a cursor of -1, so fire with no selectable row does nothing but is still
        // consumed.
        if (key.isFire()) {
            int index;

            synchronized (this) {
                index = cursor;
            }
            fire(index);
            return true;
        }

        // the soft keys go on to the page; the menu keeps the other keys
        return !(key.isSoftLeft() || key.isSoftRight() || key.isSoftThird());
    }

    // pointer actions: 1 press, 2 drag, 3 release
    public boolean handlePointer(int x, int y, int action) {
        // Points at or below the content bottom belong to the soft keys, so they go on to the
        // page.
        if (y >= getCanvas().getContentBottom()) {
            return false; // the soft keys
        }

        final int index = itemAt(x, y);

        // A press outside the menu closes it; a release outside only clears the recorded press.
        if (index == -2) {
            if (action == 1) {
                close(); // a tap outside
            }
            else if (action == 3) {
                setPress(-1, -1, false);
            }
            return true;
        }

        if (action == 1) {
            // The press is recorded even on a separator or an empty area, but only a selectable
            // row takes the focus.
            setPress(token, index, false);

            if (isSelectable(index)) {
                boolean moved;

                synchronized (this) {
                    moved = cursor != index;
                    cursor = index;
                }

                if (moved) {
                    paint(true);
                }
            }
        }
        else if (action == 3) {
            // Fires only when the release lands on the same row this bar recorded at press time;
            // dragging to another row and releasing runs nothing.
            final boolean pressed = getPressOwner() == token && getPressIndex() == index;

            setPress(-1, -1, false);

            if (pressed) {
                fire(index);
            }
        }

        return true;
    }

    protected void paintContent() {
        SelectableItem[] rows;
        int x, y, w, h, list, first, focus;

        synchronized (this) {
            // While a batch of add() calls is running nothing is drawn, so a half-built list never
            // shows.
            if (updating) {
                return;
            }
            rows = new SelectableItem[items.size()];
            items.copyInto(rows);
            x = barX;
            y = barY;
            w = barWidth;
            h = barHeight;
            list = listHeight;
            first = top;
            focus = cursor;
        }

        Graphics g = getGraphics();
        clipGraphics(g);

        g.setColor(0xffffff);
        g.fillRect(x, y, w, h);
        g.setColor(0x000000);
        g.drawRect(x, y, w - 1, h - 1);

        Fonts.setFont(g, 0);

        final int listTop = y + 2;
        final int left = x + 2;
        final int right = x + w - 3;
        int rowY = listTop;
        int i = first;

        // Rows are drawn until one starts at or below the list's bottom; a partly visible last row
        // is cut by the clip.
        for (; i < rows.length && rowY < listTop + list; i++) {
            // The clip is reset for every row because a tagged row narrows it below.
            g.setClip(left, listTop, right - left + 1, list);

            if (rows[i] == null) {
                g.setColor(0xd0d0d0);
                g.drawLine(left + 2, rowY + (separatorHeight >> 1), right - 2, rowY + (separatorHeight >> 1));
                rowY += separatorHeight;
                continue;
            }

            if (i == focus) {
                // One gradient colour per pixel line fills the inside of the focus frame, since
                // the gradient has rowHeight - 2 colours.
                for (int j = 0; j < focusGradient.length; j++) {
                    g.setColor(focusGradient[j]);
                    g.drawLine(left + 1, rowY + 1 + j, right - 1, rowY + 1 + j);
                }
                g.setColor(10084093);
                g.drawRoundRect(left, rowY, right - left, rowHeight - 1, 6, 6);
            }

            final int textY = rowY + textOffset;
            final String tag = rows[i].getTag();
            final int tagWidth = Fonts.stringWidth(0, tag);

            g.setColor(rows[i].isSelectable() ? 0x000000 : 0x999999);
            // The tag is right-aligned first, then the clip is narrowed so a long label stops 10
            // pixels short of the tag instead of drawing over it.
            if (tagWidth > 0) {
                g.drawString(tag, right - 4, textY, Graphics.TOP | Graphics.RIGHT);
                g.clipRect(left, rowY, right - left - tagWidth - 10, rowHeight);
            }
            g.drawString(rows[i].toString(), left + 4, textY, Graphics.TOP | Graphics.LEFT);

            rowY += rowHeight;
        }

        g.setClip(x, y, w, h);

        if (first > 0) {
            g.drawImage(upImage, right, listTop, Graphics.TOP | Graphics.RIGHT);
        }

        // The down arrow shows when the last row drawn spills past the list or rows remain after
        // it.
        if (rowY > listTop + list || i < rows.length) {
            g.drawImage(downImage, right, listTop + list, Graphics.BOTTOM | Graphics.RIGHT);
        }

        flush();
    }

    /**
     * Report the menu's own rectangle as set by layout, read under the lock that layout holds.
     */
    protected synchronized int getX() { return barX; }

    protected synchronized int getY() { return barY; }

    protected synchronized int getWidth() { return barWidth; }

    protected synchronized int getHeight() { return barHeight; }

    /**
     * The item is read under the lock and the menu closed before the action runs, so the page is
     * repainted before the action starts.
     */
    private final void fire(int index) {
        if (!isSelectable(index)) {
            return;
        }

        final SelectableItem item;

        synchronized (this) {
            item = (SelectableItem) items.elementAt(index);
        }

        close();
        item.fireAction();
    }

    private final synchronized boolean isSelectable(int index) {
        if (index < 0 || index >= items.size()) {
            return false;
        }

        final SelectableItem item = (SelectableItem) items.elementAt(index);
        return item != null && item.isSelectable();
    }

    /**
     * @return the next selectable index from the passed one in the direction, wrapping around; -1 if none.
     */
    private final synchronized int nextSelectable(int from, int direction) {
        // Each index is tried at most once, so an empty list or one with only separators returns
        // -1; a start of -1 with direction -1 begins at the last item.
        final int count = items.size();
        int index = from;

        for (int n = 0; n < count; n++) {
            index += direction;

            if (index < 0) {
                index = count - 1;
            }
            else if (index >= count) {
                index = 0;
            }

            if (isSelectable(index)) {
                return index;
            }
        }
        return -1;
    }

    private final synchronized int heightOf(int index) {
        return items.elementAt(index) == null ? separatorHeight : rowHeight;
    }

    /**
     * Scrolls so that the cursor row is fully inside the list.
     */
    private final synchronized void ensureVisible() {
        // Pulls top up to the cursor when the cursor is above it, then sums the heights from top
        // to the cursor and drops rows from the top until they fit; with rows of 20, a list of 50,
        // top 0 and cursor 3, the sum 80 drops rows 0 and 1, leaving top at 2.
        if (cursor < 0) {
            return;
        }

        if (cursor < top) {
            top = cursor;
        }

        int h = 0;

        for (int i = top; i <= cursor; i++) {
            h += heightOf(i);
        }

        while (top < cursor && h > listHeight) {
            h -= heightOf(top);
            top++;
        }
    }

    /**
     * @return the row index at the point (a separator's too), -1 for no row, -2 for a point outside the menu.
     */
    private final synchronized int itemAt(int x, int y) {
        // Outside the menu gives -2; inside it but in the margin or below the last row drawn gives
        // -1.
        if (x < barX || x >= barX + barWidth || y < barY || y >= barY + barHeight) {
            return -2;
        }

        int rowY = barY + 2;

        for (int i = top; i < items.size() && rowY < barY + 2 + listHeight; i++) {
            final int h = heightOf(i);

            if (y >= rowY && y < rowY + h) {
                return i;
            }
            rowY += h;
        }
        return -1;
    }

    /**
     * Sizes the menu to its items and puts it at the bottom left of the page, above the soft keys.
     */
    private final synchronized void layout() {
        // Width is the longest label, plus the longest tag and a 10-pixel gap when any tag exists,
        // plus 12 for padding and the arrow width; a label of 60 and tag of 20 give 102 plus the
        // arrow.
        int textWidth = 0;
        int tagWidth = 0;
        int height = 0;

        for (int i = 0; i < items.size(); i++) {
            final SelectableItem item = (SelectableItem) items.elementAt(i);

            if (item == null) {
                height += separatorHeight;
                continue;
            }
            textWidth = Math.max(textWidth, Fonts.stringWidth(0, item.toString()));
            tagWidth = Math.max(tagWidth, Fonts.stringWidth(0, item.getTag()));
            height += rowHeight;
        }

        int width = textWidth + (tagWidth > 0 ? tagWidth + 10 : 0) + 8 + 4;

        width += upWidth; // room for the scroll arrows

        // The menu is capped to the page with a 2-pixel margin on each side and placed 2 pixels
        // from its left and bottom edges.
        final int maxWidth = owner.getWidth() - 4;
        final int maxHeight = owner.getHeight() - 4 - 4;

        barWidth = width <= maxWidth ? width : maxWidth;
        listHeight = height <= maxHeight ? height : maxHeight;
        barHeight = listHeight + 4;
        barX = owner.getX() + 2;
        barY = owner.getY() + owner.getHeight() - barHeight - 2;
    }

    private static final void initMetrics() {
        if (rowHeight == 0) {
            // Each row is the font's row count plus 4 for the text band, plus 2 for the focus
            // frame, and the text is placed within that band by Fonts.measure.
            final int itemHeight = Fonts.getRowCount(0) + 4;

            textOffset = Fonts.measure(0, 1, itemHeight);
            rowHeight = itemHeight + 2;
            separatorHeight = 5;
            focusGradient = ColorGradient.createGradient(16777215, 14020604, rowHeight - 2);
        }
    }
}
