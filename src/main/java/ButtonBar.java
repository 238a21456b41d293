/*
 * Shows a dialog box with a row of buttons along its bottom edge, picked from up to eight bits of
 * a mask. buildIndexes turns the mask into bit positions, which index the localized label array,
 * and single-bit values, which are reported to the ActionHandler. Slot width comes from the
 * content width divided by the button count, and button width comes from the widest label. Both
 * are recomputed on resize or skin change. Soft keys, fire and pointer releases all end in
 * pressButton. Width and label fields are shared between threads under the instance lock.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ButtonBar extends AlertBox {

	/**
	 * Static metrics shared by every bar, computed once by initMetrics from font 0.
	 */
	private static int buttonHeight;
	private static int textOffset;
	/**
	 * Height of the strip reserved under the content for the buttons: 2 pixels above, the button
	 * height, and 2 pixels below.
	 */
	private static int padding;

	/**
	 * Parallel arrays: enabledIndexes[i] is the bit position of button i, and buttonValues[i] is
	 * that bit's mask value.
	 */
	private int[] enabledIndexes;
	private int[] buttonValues;
	private int buttonWidth;
	private int slotWidth;
	private String[] labels;
	private boolean enabled;
	private ActionHandler listener;
	private int listenerTag;
	private Object listenerData;
	/**
	 * Random identity used to claim the shared press state through setPress and getPressOwner.
	 */
	private final int token = random.nextInt();

	public ButtonBar(
				MenuCanvas banner,
				String label,
				int left,
				int top,
				int buttons,
				Image icon) {
		super(banner, label, left, top, icon);

		this.enabled = true;
		// Order matters: slot width divides by the number of enabled buttons, and button width
		// reads the labels, so indexes come first and labels before the button width.
		initMetrics();
		this.buildIndexes(buttons);
		this.updateSlotWidth();
		this.loadLabels();
		this.updateButtonWidth();
	}

	public ButtonBar(
				MenuCanvas banner,
				String label,
				int left,
				int top,
				int buttons,
				int vertPadding) {
		super(banner, label, left, top, vertPadding);

		this.enabled = true;
		initMetrics();
		this.buildIndexes(buttons);
		this.updateSlotWidth();
		this.loadLabels();
		this.updateButtonWidth();
	}

	public final synchronized void setActionHandler(ActionHandler listener, int tag, Object data) {
		// A null listener is ignored, and the previous handler, tag and data are kept.
		if(listener != null) {
			this.listener = listener;
			this.listenerTag = tag;
			this.listenerData = data;
		}
	}

	public void handleSizeChange(boolean w, boolean h) {
		super.handleSizeChange(w, h);

		if(w) {
			this.updateSlotWidth();
			this.updateButtonWidth();
		}
	}

	public void setSkin(String title) {
		super.setSkin(title);

		this.loadLabels();
		this.updateButtonWidth();
	}

	public boolean handleKey(KeyInfo key, int type) {
		boolean sLeft = key.isSoftLeft();
		boolean sRight = key.isSoftRight();
		boolean clickPad = key.isFire() && this.enabledIndexes.length == 1;
		if(sLeft || sRight || clickPad) {
			int index = 0;
			// The right soft key picks the second button only when exactly two exist; every other
			// accepted key presses the first. Fire counts only for a single-button bar.
			if(sRight && this.enabledIndexes.length == 2) index = 1;
			this.pressButton(index);
			return true;
		}

		return super.handleKey(key, type);
	}

	// pointer types: 1 press, 2 move, 3 release; -1 means no focus owner
	public boolean handlePointer(int x, int y, int type) {
		// Acts only when no press is owned or when this bar owns it. A press that began on another
		// widget is passed to the superclass.
		int focus = getPressOwner();
		if(focus == this.token || focus == -1) {
			try {
				int top = super.getContentBottom();
				// The button strip spans padding pixels upward from the unreduced content bottom.
				int btnTop = top - padding;
				if(type != 2
						&& y >= btnTop
						&& y <= top
						&& x >= this.getContentLeft()
						&& x <= this.getContentRight()) {
					int btnWidth;
					int slotWidth;
					synchronized(this) {
						btnWidth = this.buttonWidth;
						slotWidth = this.slotWidth;
					}
					// Buttons are centered in their slots. For example, slot 120 and button 80 put
					// the first button 20 pixels from the content's left edge.
					int btnLeft = this.getContentLeft()
											+ ((slotWidth - btnWidth) >> 1);
					int btnRight = btnLeft + btnWidth;
					for(int i = 0; i < this.enabledIndexes.length; i++) {
						if(x >= btnLeft && x <= btnRight) {
							// A release fires only if this bar owned the press and the release
							// falls on the same button that was pressed.
							if(type == 3
									&& focus == this.token
									&& getPressIndex() == i) {
								this.pressButton(i);
							}
							if(type == 1) {
								setPress(this.token, i, false);
							}
							break;
						}
						btnLeft += slotWidth;
						btnRight += slotWidth;
					}
					// Any event inside the strip is consumed, even one landing in a gap between
					// buttons.
					return true;
				}
			}
			finally {
				// Any release clears press ownership, whether or not it hit a button, before
				// falling through to the superclass.
				if(focus != -1
							&& type == 3) {
					setPress(-1, -1, false);
				}
			}
		}

		return super.handlePointer(x, y, type);
	}

	protected void paintContent() {
		super.paintContent();
		this.paintButtons();
	}

	protected final synchronized boolean isEnabled() { return this.enabled; }

	protected final synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The content area reported to the superclass excludes the button strip; handlePointer calls
	 * super to get the full bottom.
	 */
	protected final int getContentBottom() {
		return super.getContentBottom() - padding;
	}

	protected final int getContentHeight() {
		return super.getContentHeight() - padding;
	}

	private final void paintButtons() {
		String[] labels;
		int btnWidth;
		int slotWidth;
		synchronized(this) {
			labels = this.labels;
			btnWidth = this.buttonWidth;
			slotWidth = this.slotWidth;
		}
		int btnTop = this.getContentBottom() + 1;
		Graphics g = getGraphics();
		this.clipGraphics(g);
		g.setColor(0xDDDDDD);
		g.fillRect(this.getContentLeft(), btnTop,
						this.getContentWidth(), padding);
		// Skips the 2-pixel top margin that is included in padding.
		btnTop += 2;
		int btnLeft = this.getContentLeft() + ((slotWidth - btnWidth) >> 1);
		for(int i = 0; i < this.enabledIndexes.length; i++) {
			g.setClip(btnLeft, btnTop, btnWidth, buttonHeight);
			g.setColor(fillColorFor(i));
			g.fillRect(btnLeft, btnTop, btnWidth, buttonHeight);
			g.setColor(borderColorFor(i));
			g.drawRect(btnLeft, btnTop, btnWidth - 1, buttonHeight - 1);
			// Labels are indexed by bit position, not by button order. A mask of 0x5 draws labels
			// 0 and 2.
			g.drawString(labels[this.enabledIndexes[i]],
							btnLeft + (btnWidth >>> 1), btnTop + textOffset,
							Graphics.HCENTER | Graphics.TOP);
			btnLeft += slotWidth;
		}
		flush();
	}

	private final void pressButton(int index) {
		// The box removes itself only while enabled, but the listener is notified either way.
		if(isEnabled()) removeWidget(this);
		ActionHandler listener;
		synchronized(this) {
			listener = this.listener;
		}
		if(listener != null) {
			Object data;
			int tag;
			synchronized(this) {
				data = this.listenerData;
				tag = this.listenerTag;
			}
			listener.handleCommand(tag, this.buttonValues[index],
									data);
		}
	}

	private static final int fillColorFor(int index) {
		// The first button is green and every other button is red.
		return index == 0 ? 0xC0FFC0 : 0xFFC0C0;
	}

	private static final int borderColorFor(int index) {
		return index == 0 ? 0x8800 : 0x880000;
	}

	private final synchronized void updateSlotWidth() {
		this.slotWidth = this.getContentWidth() / this.enabledIndexes.length;
	}

	private final synchronized void loadLabels() {
		this.labels = LanguageManager.getInstance().getStringArray(
								"gdb", "buttons");
	}

	private final void updateButtonWidth() {
		String[] labels;
		synchronized(this) {
			labels = this.labels;
		}
		int max = 0;
		Font font = Fonts.fontAt(0);
		for(int i = 0; i < this.enabledIndexes.length; i++) {
			int width = font.stringWidth(labels[this.enabledIndexes[i]]);
			if(width > max) max = width;
		}
		max += 18;
		synchronized(this) {
			// Each button is capped at its slot minus 2 pixels per button. Example: slot 120 with
			// 2 buttons gives a cap of 116, so a widest label of 50 yields 50 + 18 = 68.
			int constraint = this.slotWidth - (this.enabledIndexes.length << 1);
			this.buttonWidth = max <= constraint ? max : constraint;
		}
	}

	private final void buildIndexes(int buttons) {
		int bound = AppUtils.countSetBits(buttons, 8);
		this.enabledIndexes = new int[bound];
		this.buttonValues = new int[bound];

		int i = 0;
		int mask = 0x1;
		int index = 0;
		// Scans bits 0 to 7 only. Example: 0x5 gives enabledIndexes {0, 2} and buttonValues {1,
		// 4}.
		while(i < 8) {
			int vault = buttons & mask;
			if(vault == mask) {
				this.enabledIndexes[index] = i;
				this.buttonValues[index] = mask;
				index++;
			}
			i++;
			mask <<= 1;
		}
	}

	private static final void initMetrics() {
		// Zero means the metrics have not been measured yet, so they are computed once for all
		// instances.
		if(buttonHeight == 0) {
			TextMetrics tm = TextMetrics.measure(Fonts.fontAt(0),
													"azwsxecrvnumo");
			buttonHeight = tm.getGlyphHeight() + 4 + 2;
			padding = 2 + buttonHeight + 2;
			// Vertical offset that centers the glyphs within the button height.
			textOffset = tm.centerOffset(0, buttonHeight);
		}
	}
}
