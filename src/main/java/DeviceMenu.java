// DeviceMenu -- command bar of the device list: connect, add/remove
// bookmark, search and info items; the fast-key slot switches between
// "search" and "cancel" while searching.
public final class DeviceMenu extends CommandBar {
	/**
	 * Queried in refreshItems for the item count, the bookmark count and the selection.
	 */
	private DeviceScanScreen owner;
	private boolean searching;
	private SelectableItem infoItem;
	private SelectableItem delBookItem;
    private SelectableItem searchItem;
	private SelectableItem addBookItem;
	private SelectableItem connectItem;
	private SelectableItem cancelItem;

	public DeviceMenu(DeviceScanScreen owner) {
		super(owner);
		this.owner = owner;
		// Each item reports to the owner with its id, 1 to 6; the cancel item has no menu text and
		// is only reached through the fast-key slot.
		cancelItem = new SelectableItem(null, 1, this.owner);
		connectItem = new SelectableItem(LanguageManager.getInstance().getString("gcld", "menu_connect"), 2, this.owner);
		addBookItem = new SelectableItem(LanguageManager.getInstance().getString("gcld", "menu_addbook"), 3, this.owner);
		delBookItem = new SelectableItem(LanguageManager.getInstance().getString("gcld", "menu_delbook"), 4, this.owner);
		searchItem = new SelectableItem(LanguageManager.getInstance().getString("gcld", "menu_search"), 5, this.owner);
		infoItem = new SelectableItem(LanguageManager.getInstance().getString("gcld", "menu_info"), 6, this.owner);

		beginUpdate();
		add(connectItem);
		add(addBookItem);
		add(delBookItem);
		add(null);
		add(searchItem);
		add(infoItem);
		add(null);
		endUpdate();
		// Puts the search item in the fast-key slot, since a new menu is not searching.
		updateSearchItem(false);
	}

	final public void setSkin(String langId) {
		connectItem.setText(LanguageManager.getInstance().getString("gcld", "menu_connect"));
		addBookItem.setText(LanguageManager.getInstance().getString("gcld", "menu_addbook"));
		delBookItem.setText(LanguageManager.getInstance().getString("gcld", "menu_delbook"));
		searchItem.setText(LanguageManager.getInstance().getString("gcld", "menu_search"));
		infoItem.setText(LanguageManager.getInstance().getString("gcld", "menu_info"));
		// Run again so the fast-key label is reloaded in the new language along with the item
		// texts.
		updateSearchItem(isSearching());
		super.setSkin(langId);
	}

	final public boolean hasSoftLeft() {
		return !isSearching();
	}

	final public boolean setSearching(boolean searching) {
		boolean changed;
		
		changed = false;
		// The flag is compared and swapped under the lock, but the slot is updated outside it. The
		// return value says whether anything changed, so a repeat call with the same value does
		// nothing.
		synchronized (this) {
			if (searching != this.searching) {
				this.searching = searching;
				changed = true;
			}
		}
		if (changed) {
			updateSearchItem(searching);
		}
		return changed;
	}
	
	final public void refreshItems() {
		boolean exists;
		int knownCount;
		int selectedIndex;
		
		exists = owner.getItemCount() > 0;
		knownCount = owner.getKnownCount();
		selectedIndex = owner.getSelectedIndex();
		connectItem.setSelectable(exists);
		// Entries below knownCount count as bookmarked. With 2 bookmarks, selecting index 3
		// enables add-bookmark and disables remove-bookmark, while index 1 does the reverse. With
		// an empty list all four of these items are disabled.
		addBookItem.setSelectable(exists && (selectedIndex >= knownCount));
		delBookItem.setSelectable(exists && (selectedIndex < knownCount));
		infoItem.setSelectable(exists);
		
		super.refreshItems();
	}

	final public synchronized boolean isSearching() {
		return searching;
	}

	final private void updateSearchItem(boolean isSearching) {
		if (isSearching) {
			// Pairs the fast-key label with the cancel item (id 1) while searching and with the
			// search item (id 5) otherwise.
			setItem(LanguageManager.getInstance().getString("gcld", "fast_cancel"), cancelItem);
		} else {
			setItem(LanguageManager.getInstance().getString("gcld", "fast_search"), searchItem);
		}
	}
}
