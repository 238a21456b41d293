// FastBackMenu -- command bar with a back item whose fast-key slot
// switches between "back" and "cancel" depending on the fast mode.
public final class FastBackMenu extends CommandBar {
	private boolean fast;
	private SelectableItem backItem;
	private SelectableItem cancelItem;

	public FastBackMenu(BluetoothDiscovery owner) {
		super(owner);

		// The cancel item, id 2, has no menu text and is only shown through the fast-key slot; the
		// back item is id 1.
		cancelItem = new SelectableItem(null, 2, owner);
		backItem = new SelectableItem(LanguageManager.getInstance().getString("gctc", "menu_back"), 1, owner);
		beginUpdate();
		add(backItem);
		add(null);
		endUpdate();
		// Starts in non-fast mode, so the fast-key slot holds the cancel item.
		updateBackItem(false);
	}

	final public void setSkin(String languageId) {
		updateBackItem(isFast());
		backItem.setText(LanguageManager.getInstance().getString("gctc", "menu_back"));
		super.setSkin(languageId);
	}

	final public synchronized boolean isFast() {
		return fast;
	}

	final public void setFast(boolean nFast) {
		boolean changed;

		changed= false;
		// Compares and stores under the lock and updates the slot outside it; a call with the
		// current value changes nothing.
		synchronized (this) {
			if (nFast != fast) {
				fast= nFast;
				changed= true;
			}
		}
		if (changed) {
			updateBackItem(nFast);
		}
	}

	final private void updateBackItem(boolean fast) {
		if (fast) {
			setItem(LanguageManager.getInstance().getString("gctc", "fast_back"), backItem);
		} else {
			setItem(LanguageManager.getInstance().getString("gctc", "fast_cancel"), cancelItem);
		}
	}
}
