/**
 * A list widget that fills the canvas content area, owns a lazily created CommandBar and routes
 * events to it. Size changes and skins reach the bar after the base widget has handled them. Keys
 * and pointer events reach the bar only when the base widget does not consume them. The widget
 * reports itself unselected while the bar is open; soft-left toggles the bar, soft-right runs its
 * right action, and the third soft key closes it.
 */
public abstract class ListBase extends ScrollBarWidget {
	private CommandBar commandBar;

	public ListBase(MenuCanvas canvas) {
		super(canvas, false, true);
	}

	public final synchronized boolean isSelected() {
		if (super.isSelected()) {
			CommandBar bar = getCommandBar();
			return bar != null ? !bar.isOpen() : true;
		}
		return false;
	}

	public void handleSizeChange(boolean force, boolean instant) {
		super.handleSizeChange(force, instant);

		CommandBar bar = getCommandBar();
		if (bar != null) {
			bar.handleSizeChange(force, instant);
		}
	}

	public void setSkin(String name) {
		super.setSkin(name);

		CommandBar bar = getCommandBar();
		if (bar != null) {
			bar.setSkin(name);
		}
	}

	public boolean handleKey(KeyInfo key, int keyState) {
		if (super.handleKey(key, keyState))
			return true;

		CommandBar bar = getCommandBar();
		if (bar == null) {
			return false;
		}

		// An open bar gets the key first; only keys it leaves unhandled fall through to the
		// soft-key checks.
		if (bar.isOpen() && bar.handleKey(key, keyState)) {
			return true;
		}

		if (bar.hasSoftLeft() && key.isSoftLeft()) {
			if (bar.isOpen())
				bar.close();
			else {
				bar.open();
			}

			return true;
		}

		if (bar.hasSoftRight() && key.isSoftRight()) {
			bar.runSoftRight();
			return true;
		}

		if (bar.isOpen() && key.isSoftThird()) {
			bar.close();
			return true;
		}

		return false;
	}

	public boolean handlePointer(int x, int y, int action) {
		if (super.handlePointer(x, y, action))
			return true;

		CommandBar bar = getCommandBar();
		if (bar == null) {
			return false;
		}

		if (bar.isOpen() && bar.handlePointer(x, y, action)) {
			return true;
		}

		return false;
	}

	/**
	 * Builds a plain CommandBar on first use and announces it to the canvas through onMenuChanged;
	 * subclasses can override this to supply their own bar.
	 */
	protected synchronized CommandBar getCommandBar()
	{
		if (this.commandBar == null) {
			this.commandBar = new CommandBar(this);
			this.getCanvas().onMenuChanged(this.commandBar);
		}

		return this.commandBar;
	}

	protected final void refreshCommandBar(boolean force) {
		this.getCanvas().refreshMenu(this.getCommandBar(), force);
	}

	protected final void hideCommandBar() {
		CommandBar bar = this.getCommandBar();
		if (bar != null) {
			bar.setShown(false);
		}
	}

	protected final int getX() {
		return 0;
	}

	protected final int getY() {
		return this.getCanvas().getContentTop();
	}

	protected final int getWidth() {
		return this.getCanvas().getWidth();
	}

	protected final int getHeight() {
		return this.getCanvas().getContentHeight();
	}	
}
