import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of items with checkboxes.
 */
public class CheckList extends ButtonBar {
	
	private String[] labels;
	private boolean[] checked;
	private int selected;
	private static Image onImage;
	private static Image offImage;
	private static int iconWidth;
	private static int iconHeight;
	private static int rowHeight;
	private static int textBaseline;
	private static int iconOffsetY;
	private static int[] stripeColors;
	
	/**
	 * Identifies this list as the owner of the shared press state, so pointer events started on
	 * another widget are ignored.
	 */
	private final int lockToken = CheckList.random.nextInt(); // Token to lock exclusive access.
	
	public CheckList(MenuCanvas screen, String text, int x, int y, int width, Image ok) {
		super(screen, text, x, y, width, ok);
		
		// Load icons and calculate row's height.
		loadResources();
	}

	public boolean handleKey(KeyInfo key, int repeated) {
		// Up and down wrap around and need at least two items; fire toggles the selected item when
		// any exist.
		if (key.isUp() && getItemCount() > 1) {
			int old = getSelected();
			updateSelection(old, selectPrevious());
			
			return true; // Event processed.
		} else if (key.isDown() && getItemCount() > 1) {
			int old = getSelected();
			updateSelection(old, selectNext());
			
			return true; // Event processed.
		} else if (key.isFire() && getItemCount() > 0) {
			toggleItem(getSelected());
			
			return true; // Event processed.
		} else
			return super.handleKey(key, repeated); // Event not processed.
	}
	
	public final boolean handlePointer(int x, int y, int action) {
		int owner = getPressOwner();
		// Handles the event only when the press is free (-1) or held by this list. Action 1
		// selects and takes the press, and action 3 releases it. Events outside every row fall
		// through to the superclass.
		if (owner == lockToken || owner == -1)
			try {
				// Drag events (action 2) are not handled here.
				if (action != 2) {
					int index = itemAt(x, y);
					if (index != -1) {
						// Toggle item on release only if press event was on it.
						if (action == 3 && 
								owner == lockToken &&
								getPressIndex() == index)
							toggleItem(index);
						
						if (action == 1) {
							// Select item.
							int old = getSelected();
							setSelected(index);
							updateSelection(old, index);
							
							// Lock down press cursor for this event handler.
							setPress(lockToken, index, false);
						}
						
						return true; // Event processed.
					}
				}
			} finally {
				// Always release press position and exclusive access.
				if (owner != -1 && action == 3)
					setPress(-1, -1, false);
			}

		return super.handlePointer(x, y, action); // Event not processed.
	}
	
	/**
	 * A null argument keeps the current array. The arrays are kept by reference, and labels must
	 * have at least as many entries as checked, because drawItem indexes both by item number.
	 */
	protected final synchronized void setItems(String[] items, boolean[] values) {
		if (items != null)
			this.labels = items;
		
		if (values != null)
			this.checked = values;
	}
	
	/**
	 * Returns a copy, so callers can compare it with an earlier snapshot without seeing later
	 * toggles.
	 */
	protected final synchronized boolean[] getChecked() {
		if (checked == null)
			return null;
		
		// Return a copy of the array.
		boolean[] result = new boolean[checked.length];
		System.arraycopy(checked, 0, result, 0, checked.length);
		
		return result;
	}
	
	protected void paintContent() {
		super.paintContent();
		
		Graphics g = getGraphics();
		clipToContent(g);
		
		// Fill background with white.
		g.setColor(0xFFFFFF);
		g.fillRect(getContentLeft(), getContentTop(), getContentWidth(), getContentHeight());
		
		// Draw the checklist's items.
		for (int i = 0; i < getItemCount(); i++)
			drawItem(g, i, false);

		// Flush background and content's change.
		flush();
	}
	
	private final synchronized int getItemCount() {
		// The item count comes from checked only; labels are not consulted.
		return (checked != null ? checked.length : 0);
	}
	
	private final boolean isValidIndex(int index) {
		return (index >= 0 && index < getItemCount());
	}
	
	private final synchronized void setSelected(int index) {
		if (isValidIndex(index))
			selected = index;
	}
	
	private final synchronized int getSelected() {
		return selected;
	}
	
	private final synchronized int selectPrevious() {
		if (--selected < 0)
			selected = getItemCount() - 1;
		
		return selected;
	}
	
	private final synchronized int selectNext() {
		if (++selected >= getItemCount())
			selected = 0;
		
		return selected;
	}
	
	/**
	 * Only the two changed rows are redrawn, and only while the list is shown.
	 */
	private final void updateSelection(int old, int _new) {
		if (old != _new && isShown()) {
			Graphics g = getGraphics();

			// Redraw old and new selected items.
			drawItem(g, old, true);
			drawItem(g, _new, true);

			// Flush items.
			flush();
			repaintRect(getContentLeft(), getContentTop(), getContentWidth(), getContentHeight());
		}
	}
	
	private final void toggleItem(int index) {
		if (!isValidIndex(index))
			return;

		synchronized (this) {
			checked[index] =!checked[index];
		}
		
		// Repaint toggled item.
		if (isShown()) {
			drawItem(getGraphics(), index, false);
			flush();
			// Row i starts at contentTop + 5 + i * (rowHeight + 1), which leaves a 1px gap; e.g.
			// rowHeight 18 puts row 2 at contentTop + 43.
			repaintRect(getContentLeft() + 5, 
					getContentTop() + 5 + index * (rowHeight + 1), 
					getContentWidth() - 10, 
					rowHeight);
		}
	}
	
	private final int itemAt(int x, int y) {
		if (x >= getContentLeft() && x <= getContentRight()) {
			int itop = getContentTop() + 5;
			int ibottom = itop + rowHeight;
			
			for (int i = 0; i < getItemCount(); i++) {
				// Bounds are inclusive, so a row covers rowHeight + 1 pixels and its last pixel is
				// the gap before the next row; no y matches two rows.
				if (y >= itop && y <= ibottom)
					return i;
				
				itop += rowHeight + 1;
				ibottom += rowHeight + 1;
			}
		}
		
		return -1;
	}
	
	private final void drawItem(Graphics g, int index, boolean setClip) {
		String label;
		boolean selected;
		Image c;
		
		synchronized (this) {
			label = labels[index];
			selected = (index == this.selected);
			c = (checked[index] ? onImage : offImage);
		}
		
		// Calculate some boundaries.
		int top = getContentTop() + 5 + index * (rowHeight + 1);
		int text_y = top + 1 + 1; // 1px => border of cursor; 1px => inset.
		int text_x = getContentLeft() + 5 + 1 + 2 + iconWidth + 2; // 5px => horizontal margin; 1px => border; 2px => padding; iconWidth; 2px => padding.
		int label_y = text_y + textBaseline;
		int icon_y = text_y + iconOffsetY;
		int icon_x = getContentLeft() + 5 + 1 + 2; // 5px => horizontal margin; 1px => border; 2px => padding.
		int width = getContentWidth() - 10;
		
		// Set clip with all possible width.
		int clipHeight = getContentHeight();
		if (setClip) {
			int clipX = getContentLeft() + 5;
			g.setClip(clipX, getContentTop(), width, clipHeight);
		} else
			g.setClip(getContentLeft() + 5, getContentTop(), width, clipHeight);
		
		// Clear the item's row.
		if (setClip) {
			g.setColor(0xFFFFFF);
			g.fillRect(getContentLeft() + 5, top, width, rowHeight);
		}
		
		if (selected) {
			top++;
			
			// Draw highlight color stripe.
			int fillWidth = width - 2;
			// Draws rowHeight - 2 lines inside the 1px border, one per stripeColors entry, so the
			// gradient length must equal rowHeight - 2.
			for (int i = 0; i < rowHeight - 2; i++) {
				g.setColor(stripeColors[i]);
				g.drawLine(icon_x - 2, top, icon_x - 3 + fillWidth, top);

				top++;
			}
			
			// Draw items border.
			g.setColor(0x98D60E);
			// After the stripe loop top has advanced by 1 + (rowHeight - 2), so subtracting that
			// again gives the row's original top.
			g.drawRoundRect(getContentLeft() + 5, top - (rowHeight - 2) - 1, width - 1, rowHeight - 1, 6, 6);
		}

		// Prepare graphics instance to label drawing.
		g.setClip(icon_x - 2, getContentTop(), width - 2, getContentHeight());
		Fonts.setFont(g, 0);
		g.setColor(0x000000);
		
		// Draw the item's label and toggle icon.
		g.drawString(label, text_x, label_y, Graphics.LEFT | Graphics.TOP);
		g.drawImage(c, icon_x, icon_y, Graphics.LEFT | Graphics.TOP);
	}
	
	private final static void loadResources() {
		// Icons and metrics are static and shared by every list; rowHeight of 0 means they are not
		// loaded yet.
		if (rowHeight == 0) {
			// Load icons and calculate row's height.
			onImage = AppUtils.loadImage("/media/on.png");
			offImage = AppUtils.loadImage("/media/off.png");
			iconWidth = onImage.getWidth();
			iconHeight = onImage.getHeight();
			int height = Math.max(iconHeight, Fonts.getRowCount(0));
			// Centers the icon vertically, e.g. a row content height of 16 and an icon height of
			// 12 give an offset of 2.
			iconOffsetY = (height - iconHeight) >> 1;
			textBaseline =Fonts.measureRange(0, 0, height);
			// E.g. a content height of 14 gives a rowHeight of 18.
			rowHeight = 1 + 1 + height + 2; // 1 for 1px bottom border and 1 for 1px top border and 2 for 1px for each inset (top and bottom).
			stripeColors = ColorGradient.createGradient(0xFFFFFF, 0xE4FCA0, rowHeight - 2);			
		}
	}
}
