/*
 * Implements a scrollable, optionally multi-select list of rows drawn on a MIDP canvas, each row
 * holding a title, an optional icon, an attached value and a checked flag. Item data lives in four
 * parallel vectors, and two indices (focus and top) decide what is drawn; most methods synchronize
 * on the list itself to keep these consistent. Key and pointer handlers move the focus and scroll,
 * then redraw either the two affected rows or the whole area. A marquee thread shifts the focused
 * title when it is too wide; it is stopped before any focus change and restarted afterwards. A
 * stack of packed snapshots lets callers return to an earlier focus and scroll position.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The four vectors are kept the same length by every add, insert, remove and clear, so one index
 * addresses all of them.
 */
public class SelectableList extends ListBase {
    /**
     * Set only through setBusy and read through isBusy; nothing else in this class consults it.
     */
    private boolean busy;
    private boolean multiSelect;
    /**
     * Guarded by lock rather than by this, so a thread waiting in beginUpdate does not block the
     * synchronized list methods.
     */
    private boolean updating;

    /**
     * Number of whole rows that fit below topMargin, computed in updateLayout.
     */
    private int visibleCount;
    /**
     * Holds 1 or 0 rather than a boolean so it can be added directly to visibleCount when the
     * clipped last row should count.
     */
    private int hasPartialRow;
    /**
     * Index of the focused row, which is separate from the checked flags; it is -1 only while the
     * list is empty.
     */
    private int selectedIndex;
    /**
     * Index of the item drawn in the first slot under topMargin.
     */
    private int topIndex;
    private int topMargin;
    private int textBaseline;
    private int iconOffset;
    private int rowHeight;
    private int gradientSteps;
    /**
     * Used when the focused row is also checked; plainGradient is used when the focused row is
     * unchecked.
     */
    private int[] focusGradient;
    private int[] plainGradient;

    private Object lock;
    /**
     * Holds Long values produced by pushState.
     */
    private Stack history;
    private Vector titles;
    private Vector icons;
    private Vector values;
    private Vector checked;
    /**
     * At most one marquee runs at a time; null means titles are drawn without a shift.
     */
    private MarqueeThread scroller;
    /**
     * Random value that marks this list as the owner of a pointer press in the state read through
     * getPressOwner.
     */
    private final int instanceId = random.nextInt();
    /**
     * Y of the last press, advanced in whole-row steps while scrolling so any leftover pixels
     * carry into the next move event.
     */
    private int lastPointerY;

    /**
     * A non-positive topMargin leaves the field at 0, and a negative rowSpacing is treated as 0.
     */
    public SelectableList(MenuCanvas canvas, boolean multiSelect, int rowSpacing, int topMargin) {
        super(canvas);

        selectedIndex = -1;
        lock = new Object();
        history = new Stack();
        titles = new Vector();
        icons = new Vector();
        values = new Vector();
        checked = new Vector();
        this.multiSelect = multiSelect;

        if (topMargin > 0)
            this.topMargin = topMargin;

        // initMetrics must run before updateLayout, because updateLayout divides by rowHeight.
        initMetrics(rowSpacing > 0 ? rowSpacing : 0);
        updateLayout();
    }

    public final synchronized boolean isBusy() {
        return busy;
    }

    // Packs item count, top index and focus index into 21-bit fields of one long.
    public final synchronized void pushState() {
        // Values up to 2097151 fit in each field; for example size 5, top 2 and focus 3 pack to (5
        // << 42) | (2 << 21) | 3.
        long size = getItemCount();
        long top = topIndex;
        long focus = selectedIndex;
        long state = (size << 42) | (top << 21) | focus;
        history.push(new Long(state));
    }

    /**
     * Popping always discards the top entry, but it is applied only when the stored item count
     * equals the current one, so a snapshot taken before items changed is dropped without effect.
     */
    public final synchronized void popState() {
        if (history.empty())
            return;

        long state = ((Long)history.pop()).longValue();
        int size = (int)((state >>> 42) & 0x1FFFFFL);

        if (size == getItemCount()) {
            topIndex = (int)((state >>> 21) & 0x1FFFFFL);
            selectedIndex = (int)(state & 0x1FFFFFL);
        }
    }

    /**
     * setSize keeps the oldest depth entries, then popState restores the newest of those. After
     * pushes A, B, C, trimHistory(1) keeps only A, restores it and leaves the stack empty; depth
     * of 0 or less does nothing.
     */
    public final synchronized void trimHistory(int depth) {
        if (depth > 0) {
            if (history.size() > depth)
                history.setSize(depth);

            popState();
        }
    }

    public final synchronized void undoState() {
        trimHistory(1);
    }

    public final synchronized void clearHistory() {
        history.removeAllElements();
    }

    /**
     * Blocks until no other update is in progress; an exception from wait is ignored and the loop
     * checks the flag again. Each call must be matched by endUpdate, or later callers wait
     * forever.
     */
    public final void beginUpdate() {
        synchronized (lock) {
            while (updating) {
                try {
                    lock.wait();
                }
                catch (Exception error) {
                }
            }

            updating = true;
        }

        // The marquee is stopped outside the lock so its shift does not move titles while the
        // caller changes items.
        stopTitleScroll();
    }

    /**
     * Restarts the marquee for the current focus, then wakes one thread waiting in beginUpdate.
     */
    public final void endUpdate() {
        startTitleScroll();

        synchronized (lock) {
            updating = false;
            lock.notify();
        }
    }

    public final synchronized int getItemCount() {
        return titles.size();
    }

    /**
     * New items start unchecked; the first item added to an empty list gets the focus, and
     * topIndex is left unchanged.
     */
    public final synchronized void addItem(String title, Image icon, Object value) {
        titles.addElement(title);
        icons.addElement(icon);
        values.addElement(value);
        checked.addElement(Boolean.FALSE);

        if (selectedIndex == -1)
            selectedIndex = 0;
    }

    /**
     * Indices outside 0..count are ignored. Inserting at or before the focus moves the focus
     * forward through selectNext so the same item stays focused: with focus 3, inserting at 1
     * makes the focus 4.
     */
    public final synchronized void insertItem(int index, String title, Image icon, Object value) {
        if (index >= 0 && index <= getItemCount()) {
            titles.insertElementAt(title, index);
            icons.insertElementAt(icon, index);
            values.insertElementAt(value, index);
            checked.insertElementAt(Boolean.FALSE, index);

            if (index <= selectedIndex)
                selectNext();

            if (selectedIndex == -1)
                selectedIndex = 0;
        }
    }

    /**
     * Removing a row before the focus moves the focus back one so the same item stays focused.
     * Removing the focused row keeps the index, which then names the following item, or the new
     * last item when the last row was removed: 5 items, focus 4, remove 4 gives focus 3.
     */
    public final synchronized void removeItem(int index) {
        if (isValidIndex(index)) {
            titles.removeElementAt(index);
            icons.removeElementAt(index);
            values.removeElementAt(index);
            checked.removeElementAt(index);

            if (getItemCount() <= 0)
                selectedIndex = -1;

            if (index < selectedIndex)
                selectPrevious();

            if (selectedIndex >= getItemCount())
                selectedIndex = getItemCount() - 1;
        }
    }

    /**
     * The history stack is not cleared here.
     */
    public final synchronized void clear() {
        titles.removeAllElements();
        icons.removeAllElements();
        values.removeAllElements();
        checked.removeAllElements();
        selectedIndex = -1;
        topIndex = 0;
    }

    public final synchronized String getTitle(int index) {
        if (isValidIndex(index))
            return (String)titles.elementAt(index);

        return null;
    }

    public final synchronized Image getIcon(int index) {
        if (isValidIndex(index))
            return (Image)icons.elementAt(index);

        return null;
    }

    public final synchronized Object getValue(int index) {
        if (isValidIndex(index))
            return values.elementAt(index);

        return null;
    }

    /**
     * Identity comparison works because only the Boolean.TRUE and Boolean.FALSE constants are
     * stored in checked.
     */
    public final synchronized boolean isChecked(int index) {
        if (isValidIndex(index))
            return checked.elementAt(index) == Boolean.TRUE;

        return false;
    }

    public final synchronized void setTitle(int index, String title) {
        if (isValidIndex(index))
            titles.setElementAt(title, index);
    }

    public final synchronized void setIcon(int index, Image icon) {
        if (isValidIndex(index))
            icons.setElementAt(icon, index);
    }

    public final synchronized void setValue(int index, Object value) {
        if (isValidIndex(index))
            values.setElementAt(value, index);
    }

    /**
     * Ignored unless the list was built with multiSelect; checkAll, invertChecked and uncheckAll
     * do not test that flag.
     */
    public final synchronized void setChecked(int index, boolean check) {
        if (multiSelect && isValidIndex(index))
            checked.setElementAt(check ? Boolean.TRUE : Boolean.FALSE, index);
    }

    public final synchronized int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Invalid indices, including -1, are ignored. Top is moved the least needed to show the focus,
     * then pulled back when the window would run past the end. With 10 items and 4 visible rows,
     * selecting 9 from top 0 gives top 6; with 3 items, 4 rows and focus 2, the last step computes
     * -1 and clamps to 0.
     */
    public final synchronized void setSelectedIndex(int index) {
        if (isValidIndex(index)) {
            selectedIndex = index;

            if (selectedIndex < topIndex)
                topIndex = selectedIndex;

            if (selectedIndex >= topIndex + visibleCount)
                topIndex = selectedIndex + 1 - visibleCount;

            if (topIndex + visibleCount > getItemCount()) {
                topIndex = selectedIndex - visibleCount + 1;

                if (topIndex < 0)
                    topIndex = 0;
            }
        }
    }

    /**
     * Two passes: the first counts checked rows to size the array, the second fills it in list
     * order. With nothing checked, the focused value is returned alone, and an empty list returns
     * null.
     */
    public final synchronized Object[] getCheckedValues() {
        int checkedCount = 0;
        int size = getItemCount();

        for (int i = 0; i < size; i++)
            if (checked.elementAt(i) == Boolean.TRUE)
                checkedCount++;

        if (checkedCount > 0) {
            Object[] result = new Object[checkedCount];
            int resultIndex = -1;

            for (int i = 0; i < size; i++)
                if (checked.elementAt(i) == Boolean.TRUE) {
                    // resultIndex starts at -1, so the pre-increment writes slot 0 first.
                    result[++resultIndex] = values.elementAt(i);
                }

            return result;
        }

        int focusIndex = getSelectedIndex();

        if (focusIndex == -1)
            return null;

        Object[] singleValue = new Object[1];
        singleValue[0] = values.elementAt(focusIndex);
        return singleValue;
    }

    public final synchronized void checkAll() {
        for (int i = 0; i < getItemCount(); i++)
            checked.setElementAt(Boolean.TRUE, i);
    }

    public final synchronized void invertChecked() {
        for (int i = 0; i < getItemCount(); i++) {
            if (checked.elementAt(i) == Boolean.TRUE)
                checked.setElementAt(Boolean.FALSE, i);
            else
                checked.setElementAt(Boolean.TRUE, i);
        }
    }

    public final synchronized void uncheckAll() {
        for (int i = 0; i < getItemCount(); i++)
            checked.setElementAt(Boolean.FALSE, i);
    }

    protected final synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }

    protected final int getTopMargin() {
        return topMargin;
    }

    /**
     * Relayout happens only when the margin really changes.
     */
    protected final void setTopMargin(int topMargin) {
        if (this.topMargin != topMargin) {
            this.topMargin = topMargin;
            updateLayout();
        }
    }

    /**
     * Resizing recomputes the row counts; when shown, the marquee is restarted so it measures
     * against the current width.
     */
    public void handleSizeChange(boolean visible, boolean resized) {
        super.handleSizeChange(visible, resized);

        if (resized)
            updateLayout();

        if (visible) {
            stopTitleScroll();
            startTitleScroll();
        }
    }

    /**
     * The base class gets the key first; a true result there ends handling here.
     */
    public boolean handleKey(KeyInfo key, int direction) {
        if (super.handleKey(key, direction))
            return true;

        boolean moveFocus = false;

        // Multiselect: toggle the focused item, then move the focus down
        if (multiSelect && (key.isHash() || key.isStar())) {
            int index = getSelectedIndex();

            if (index == -1) {
            	return true;
            }

            setChecked(index, !isChecked(index));

            // With a single row there is nowhere to move, so only that row is redrawn to show its
            // new check state.
            if (getItemCount() <= 1) {
                if (isShown() && isSelected()) {
                    drawItem(index);
                    redrawItem(index);
                }
                return true;
            }

            // up stays false in this case, so the toggle falls into the downward move below.
            moveFocus = true;
        }

        boolean up;

        // Short-circuit: up is true only for an up key, and the later tests run only when it is
        // false.
        if ((up = key.isUp()) || key.isDown() || moveFocus) {
            if (getItemCount() <= 1)
                return true;

            stopTitleScroll();

            // Snapshot of the scroll position; it is set to -1 on wrap so the comparison below
            // forces a full redraw.
            int topIndex = getTopIndex();

            if (up) {
	            // Moving up from the first item wraps to the last, and moving down from the last
	            // wraps to the first.
	            if (!selectPrevious()) {
                    topIndex = -1;
	                scrollToEnd();
	            }
            }
            else {
	            if (!selectNext()) {
                    topIndex = -1;
	                resetScroll();
                }
            }

            if (isShown() && isSelected()) {
			    // Without a scroll only the old and new focus rows change: down from 3 to 4 gives
			    // first 3, up from 4 to 3 gives first 3, so rows 3 and 4 are redrawn either way.
			    if (topIndex == getTopIndex()) {
			        int first = getFocusIndex() - (up ? 0 : 1);
				    drawRange(first, 2);
				    repaintItems(first, 2);
			    }
			    else {
				    // After a scroll or wrap every visible row is redrawn and the area below the
				    // last item is blanked.
				    drawEmptySpace();
				    repaintBounds();
			    }
            }

            startTitleScroll();
            return true;
        }

        return false;
    }

    /**
     * A padding value of 1 is handled as a press inside the bounds below topMargin, 2 scrolls by
     * the vertical distance from lastPointerY, and 3 ends a press this list owns in the finally
     * block.
     */
    public boolean handlePointer(int x, int y, int padding) {
        if (super.handlePointer(x, y, padding))
            return true;

        int owner = getPressOwner();
        int lastIndex = getPressIndex();

        // Events are handled only when this list owns the current press or no list does.
        if (owner == instanceId || owner == -1) {
            try {
	            // && binds tighter than ||, so this reads as (2 and owned) or (1 and inside the
	            // bounds).
	            if (padding == 2 && owner == instanceId || padding == 1 && x >= getX() && x <= getX() + getWidth() &&
	                y >= getY() + topMargin && y <= getY() + getHeight()) {
	                if (padding == 2) {
	                    int totalItems = getItemCount();
	                    int visibleRows = getVisibleCount();

	                    // When every item fits in the whole rows there is nothing to scroll.
	                    if (totalItems > visibleRows) {
	                        // Moving the pointer up gives a positive delta and scrolls forward.
	                        // With rowHeight 20, lastPointerY 200 and y 155, the delta is 2 and
	                        // lastPointerY becomes 160, keeping the 5 leftover pixels for the next
	                        // event.
	                        int rowDelta = (lastPointerY - y) / rowHeight;

	                        if (rowDelta != 0) {
	                            lastPointerY -= rowDelta * rowHeight;

	                            boolean scrollMoved = false;
	                            boolean selectionMoved = false;

	                            synchronized (this) {
	                                int previousTop = topIndex;
	                                topIndex += rowDelta;

	                                if (topIndex < 0)
	                                    topIndex = 0;

	                                // Because totalItems exceeds visibleRows here, the clamped top
	                                // is at least 1 and the last full row shows the last item.
	                                if (topIndex + visibleRows >= totalItems)
	                                    topIndex = totalItems - visibleRows;

	                                scrollMoved = topIndex != previousTop;

	                                // The focus is pulled into the new window so it never sits off
	                                // screen after scrolling.
	                                if (selectedIndex < topIndex) {
	                                    selectionMoved = true;
	                                    selectedIndex = topIndex;
	                                }

	                                if (selectedIndex >= topIndex + visibleRows) {
	                                    selectionMoved = true;
	                                    selectedIndex = topIndex + visibleRows - 1;
	                                }
	                            }

	                            // The marquee belongs to the focused row, so it is restarted only
	                            // when the focus moved.
	                            if (selectionMoved)
	                                stopTitleScroll();

	                            if ((scrollMoved || selectionMoved) && isShown() && isSelected())
	                                paint(true);

	                            if (selectionMoved)
	                                startTitleScroll();
	                        }
	                    }
	                }
	                else {
	                    // itemAt also moves the focus to the tapped row and redraws it, and it
	                    // returns -1 for taps outside whole rows.
	                    int itemIndex = itemAt(y);
	                    lastPointerY = y;

	                    // A second tap on the same item within 600 ms chooses it
	                    if (itemIndex != -1 && lastIndex == itemIndex && getElapsed() <= 600) {
	                        onItemChosen(itemIndex);
	                        setPress(-1, -1, false);
	                    }
	                    else {
	                        // Records this list as owner along with the tapped index, which a
	                        // following tap compares against.
	                        setPress(instanceId, itemIndex, true);
	                    }
	                }

	                // Any event accepted above counts as handled, even when nothing scrolled.
	                return true;
	            }
            }
            finally {
			    // Runs on every exit, including the returns above; a padding value of 3 on an
			    // owned press clears the owner but keeps lastIndex for the next tap's comparison.
			    if (owner != -1 && padding == 3)
			        setPress(-1, lastIndex, false);
		    }
        }

        return false;
    }

    /**
     * Empty hook called on a repeated tap of the same item; subclasses override it to act on the
     * choice.
     */
    protected void onItemChosen(int index) {
    }

    protected void paintContent() {
	    drawEmptySpace();
    }

    /**
     * Invalid indices and rows outside the visible slots, counting the clipped last row, are
     * skipped, so callers can pass neighbours freely. A focused row gets edge bars, a gradient and
     * a rounded border; other rows get a flat fill whose colour depends on the checked flag.
     */
    protected final void drawItem(int index) {
        int slot = index - getTopIndex();

        if (!isValidIndex(index) || !isRowVisible(slot, true))
            return;

        String title = getTitle(index);
        Image icon = getIcon(index);
        boolean selected = isChecked(index);
        boolean focused = index == getFocusIndex();
        int y = itemY(slot);
        int cellWidth = getWidth();
        int cellHeight = rowHeight;
        int innerLeft = 2;
        int innerRight = innerLeft + (cellWidth - 2 - 2) - 1;
        Graphics g = getGraphics();
        clipGraphics(g);
        int selectionTint = selected ? 15071914 : 16777215;

        if (focused) {
            g.setColor(selectionTint);
            g.fillRect(0, y, 4, cellHeight);
            g.fillRect(cellWidth - 2 - 2, y, 4, cellHeight);

            int[] gradient = selected ? focusGradient : plainGradient;
            int gx = innerLeft + 1;
            int gy = y + 1;
            int gcolumnEnd = innerRight - 1;
            // One horizontal line per gradient entry, starting one pixel below the row top, so the
            // rowHeight - 2 lines fit inside the border.
            for (int i = 0; i < gradientSteps; i++) {
                g.setColor(gradient[i]);
                g.drawLine(gx, gy, gcolumnEnd, gy);
                gy++;
            }

            g.setColor(10084093);
            g.drawRoundRect(innerLeft, y, cellWidth - 2 - 2 - 1, cellHeight - 1, 6, 6);
        }
        else {
            g.setColor(selectionTint);
            g.fillRect(0, y, cellWidth, cellHeight);
        }

        // This x and the clip width below must match startTitleScroll, which repeats the same
        // arithmetic to decide whether a marquee is needed.
        int textX = innerLeft + 2;

        if (icon != null) {
            textX += 1 + icon.getWidth();
            g.drawImage(icon, innerLeft + 1, y + iconOffset, Graphics.TOP | Graphics.LEFT);
        }

        if (title != null) {
            g.setColor(0);
            Fonts.setFont(g, 0);
            // Narrows only the horizontal clip, keeping the vertical clip that clipGraphics set.
            g.setClip(textX, g.getClipY(), cellWidth - textX - 3, g.getClipHeight());
            g.drawString(title, textX + getScrollOffset(index), y + textBaseline, Graphics.TOP | Graphics.LEFT);
        }

        flush();
    }

    protected final void drawRange(int first, int count) {
        for (int i = 0; i < count; i++)
            drawItem(first + i);
    }

    protected final void redrawItem(int index) {
        repaintItems(index, 1);
    }

    /**
     * Only the first index is validated; the repainted height covers count rows from there.
     */
    protected final void repaintItems(int first, int count) {
        int slot = first - getTopIndex();

        if (!isValidIndex(first) || !isRowVisible(slot, true))
            return;

        repaintRect(getX(), itemY(slot), getWidth(), rowHeight * count);
    }

    /**
     * Slot 0 is the row under topMargin: getY 10, topMargin 20, rowHeight 18 and slot 2 give 66.
     */
    private final int itemY(int slot) {
        return getY() + topMargin + rowHeight * slot;
    }

    /**
     * These package-level static accessors give other classes read access to this list's layout
     * fields.
     */
    static int topIndexOf(SelectableList list) {
        return list.getTopIndex();
    }

    static int itemYOf(SelectableList list, int slot) {
        return list.itemY(slot);
    }

    static int rowHeightOf(SelectableList list) {
        return list.rowHeight;
    }

    static int[] focusGradientOf(SelectableList list) {
        return list.focusGradient;
    }

    static int[] plainGradientOf(SelectableList list) {
        return list.plainGradient;
    }

    static int gradientStepsOf(SelectableList list) {
        return list.gradientSteps;
    }

    static int textBaselineOf(SelectableList list) {
        return list.textBaseline;
    }

    private final synchronized int getVisibleCount() {
        return visibleCount;
    }

    private final synchronized int getTopIndex() {
        return topIndex;
    }

    private final synchronized int getFocusIndex() {
        return selectedIndex;
    }

    private final boolean isValidIndex(int index) {
        return index >= 0 && index < getItemCount();
    }

    /**
     * With visibleCount 5 and a partial row, slots 0 to 5 count when the partial row is included
     * and 0 to 4 otherwise.
     */
    private final synchronized boolean isRowVisible(int slot, boolean includePartialRow) {
        return slot >= 0 && slot < visibleCount + (includePartialRow ? hasPartialRow : 0);
    }

    private final synchronized void resetScroll() {
        selectedIndex = 0;
        topIndex = 0;
    }

    /**
     * With 12 items and 5 rows, the focus becomes 11 and top 7; with fewer items than rows top
     * stays 0.
     */
    private final synchronized void scrollToEnd() {
        selectedIndex = getItemCount() - 1;
        topIndex = getItemCount() - visibleCount;

        if (topIndex < 0)
            topIndex = 0;
    }

    /**
     * Scrolls one row when the focus passes the bottom slot and returns false, changing nothing,
     * at the last item.
     */
    private final synchronized boolean selectNext() {
        if (selectedIndex < getItemCount() - 1) {
            selectedIndex++;

            if (selectedIndex - topIndex >= visibleCount)
                topIndex++;

            return true;
        }

        return false;
    }

    /**
     * Scrolls one row when the focus passes the top slot and returns false, changing nothing, at
     * the first item.
     */
    private final synchronized boolean selectPrevious() {
        if (selectedIndex > 0) {
            selectedIndex--;

            if (selectedIndex - topIndex < 0)
                topIndex--;

            return true;
        }

        return false;
    }

    /**
     * Only whole rows map to items, so a tap on the clipped last row or past the end returns -1. A
     * hit on another row moves the focus and redraws both rows, and a previous focus of -1 is
     * skipped by drawItem.
     */
    private final int itemAt(int y) {
        int slot = (y - getY() - topMargin) / rowHeight;

        if (slot >= 0 && slot < getVisibleCount()) {
            int itemIndex = getTopIndex() + slot;

            if (itemIndex >= getItemCount())
                return -1;

            int focusIndex = getFocusIndex();

            if (focusIndex != itemIndex) {
                stopTitleScroll();

                synchronized (this) {
                    selectedIndex = itemIndex;
                }

                if (isShown() && isSelected()) {
                    drawItem(itemIndex);
                    drawItem(focusIndex);
                    repaintBounds();
                }

                startTitleScroll();
            }

            return itemIndex;
        }

        return -1;
    }

    /**
     * Draws at most visibleCount + hasPartialRow rows from the top. When fewer items remain, the
     * area from the next slot to the canvas bottom is filled: 3 items from top 0 with 5 rows and a
     * partial row fills from slot 3 down.
     */
    private final void drawEmptySpace() {
        int topIndex = getTopIndex();
        int itemCount = getItemCount() - topIndex;
        boolean extra = false;

        synchronized (this) {
            if (itemCount > visibleCount + hasPartialRow)
                itemCount = visibleCount + hasPartialRow;

            extra = itemCount < visibleCount + hasPartialRow;
        }

        drawRange(topIndex, itemCount);

        if (extra) {
            Graphics g = getGraphics();
            clipGraphics(g);
            int y = itemY(itemCount);
            g.setColor(16777215);
            g.fillRect(getX(), y, getWidth(), getCanvas().getHeight() - y);
            flush();
        }
    }

    /**
     * Height 100, topMargin 10 and rowHeight 20 give 4 whole rows plus a partial one;
     * setSelectedIndex then pulls top back so the focus stays in view.
     */
    private final synchronized void updateLayout() {
        int availableHeight = getHeight() - topMargin;
        hasPartialRow = availableHeight % rowHeight > 0 ? 1 : 0;
        visibleCount = availableHeight / rowHeight;
        setSelectedIndex(selectedIndex);
    }

    /**
     * The row content height is the larger of the font value and rowSpacing, and 2 pixels are
     * added for the border. With a font value of 16 and rowSpacing 12, iconOffset is 2, rowHeight
     * 18 and each gradient has 16 entries, one per line drawn in drawItem.
     */
    private final void initMetrics(int rowSpacing) {
        int itemHeight = Math.max(Fonts.getRowCount(0), rowSpacing);
        iconOffset = ((itemHeight - rowSpacing) >> 1) + 0;
        textBaseline = Fonts.measure(0, 1, itemHeight);
        rowHeight = itemHeight + 0 + 0 + 2;
        gradientSteps = rowHeight - 2;
        focusGradient = ColorGradient.createGradient(15071914, 14020604, gradientSteps);
        plainGradient = ColorGradient.createGradient(16777215, 14020604, gradientSteps);
    }

    // Starts a marquee for the focused title when it does not fit the row
    private final synchronized void startTitleScroll() {
        // Requires a whole visible row, so an empty list (focus -1 gives a negative slot) never
        // reaches elementAt, and no second marquee starts while one runs.
        if (scroller == null && isRowVisible(selectedIndex - topIndex, false)) {
            Image icon = (Image)icons.elementAt(selectedIndex);
            int textX = 2 + 2;

            if (icon != null)
                textX += 1 + icon.getWidth();

            int titleWidth = Fonts.stringWidth(0, (String)titles.elementAt(selectedIndex));
            // Equals the clip width drawItem uses, getWidth() - textX - 3.
            int clipWidth = getWidth() - textX - 2 - 1;

            if (titleWidth > clipWidth) {
                scroller = new MarqueeThread(this, selectedIndex, titleWidth, textX, clipWidth);
                scroller.start();
            }
        }
    }

    /**
     * After this getScrollOffset returns 0, so titles draw unshifted until a new marquee starts.
     */
    private final synchronized void stopTitleScroll() {
        if (scroller != null) {
            scroller.interrupt();
            scroller = null;
        }
    }

    private final synchronized int getScrollOffset(int index) {
        return scroller != null ? scroller.offsetOf(index) : 0;
    }
}
