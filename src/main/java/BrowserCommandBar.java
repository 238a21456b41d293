/**
 * Builds and maintains a localized command menu for a FileBrowser. The constructor creates
 * eighteen SelectableItem entries with command codes 17 to 34, each given the browser, and adds
 * them in groups. setSkin re-reads every label from LanguageManager under "gclfl" and re-binds the
 * fast key before delegating to the base class. refreshItems enables or disables each entry from
 * the browser's current state. The select entry is the one label that changes with state: it swaps
 * between two texts that loadLabels caches in fields.
 */
public final class BrowserCommandBar extends CommandBar {
	/**
	 * Typed as FileBrowser so refreshItems can query the selected index, the root position, the
	 * item count and the checked state.
	 */
	private FileBrowser browser;
	
	private SelectableItem uploadItem;
	private SelectableItem openItem;
	private SelectableItem backItem;
	private SelectableItem rootItem;
	private SelectableItem refreshItem;
	private SelectableItem createItem;
	private SelectableItem infoItem;
	private SelectableItem attribItem;
	private SelectableItem volumeItem;
	private SelectableItem renameItem;
	private SelectableItem deleteItem;
	private SelectableItem cutItem;
	private SelectableItem copyItem;
	private SelectableItem pasteItem;
	private SelectableItem selectItem;
	private SelectableItem selectAllItem;
	private SelectableItem selectNoneItem;
	private SelectableItem invertItem;
	
	/**
	 * Cached texts for the select entry; refreshItems picks one of them on every refresh, and
	 * loadLabels refills both whenever labels are reloaded.
	 */
	private String selectText;
	private String unselectText;
	
	public BrowserCommandBar(FileBrowser browser) {
		super(browser);
		
		this.browser = browser;

		// Must run before the select item is built below, because that item takes selectText as
		// its first text and would otherwise get null.
		this.loadLabels();
		
		this.uploadItem = new SelectableItem(LanguageManager.getInstance().getString("gclfl", "menu_upload"), 17, this.browser);
		this.openItem = new SelectableItem(LanguageManager.getInstance().getString("gclfl", "menu_open"), 18, this.browser);
		this.backItem = new SelectableItem(LanguageManager.getInstance().getString("gclfl", "menu_back"), 19, this.browser);
		this.rootItem = new SelectableItem(LanguageManager.getInstance().getString("gclfl", "menu_root"), 20, this.browser);
		this.refreshItem = new SelectableItem(LanguageManager.getInstance().getString("gclfl", "menu_refresh"), 21, this.browser);
		this.createItem = new SelectableItem(LanguageManager.getInstance().getString("gclfl", "menu_create"), 22, this.browser);
		this.infoItem = new SelectableItem(LanguageManager.getInstance().getString("gclfl", "menu_item_info"), 23, this.browser);
		this.attribItem = new SelectableItem(LanguageManager.getInstance().getString("gclfl", "menu_attrib"), 24, this.browser);
		this.volumeItem = new SelectableItem(LanguageManager.getInstance().getString("gclfl", "menu_volume_info"), 25, this.browser);
		this.renameItem = new SelectableItem(LanguageManager.getInstance().getString("gclfl", "menu_rename"), 26, this.browser);
		this.deleteItem = new SelectableItem(LanguageManager.getInstance().getString("gclfl", "menu_delete"), 27, this.browser);
		this.cutItem = new SelectableItem(LanguageManager.getInstance().getString("gclfl", "menu_cut"), 28, this.browser);
		this.copyItem = new SelectableItem(LanguageManager.getInstance().getString("gclfl", "menu_copy"), 29, this.browser);
		this.pasteItem = new SelectableItem(LanguageManager.getInstance().getString("gclfl", "menu_paste"), 30, this.browser);
		this.selectItem = new SelectableItem(this.selectText, 31, this.browser);
		this.selectAllItem = new SelectableItem(LanguageManager.getInstance().getString("gclfl", "menu_select_all"), 32, this.browser);
		this.selectNoneItem = new SelectableItem(LanguageManager.getInstance().getString("gclfl", "menu_select_none"), 33, this.browser);
		this.invertItem = new SelectableItem(LanguageManager.getInstance().getString("gclfl", "menu_select_invert"), 34, this.browser);

		// A null entry follows each of the five groups: upload and open, navigation and create,
		// the three info entries, editing and clipboard, and selection.
		this.beginUpdate();

		this.add(this.uploadItem);
		this.add(this.openItem);
		this.add(null);
		this.add(this.backItem);
		this.add(this.rootItem);
		this.add(this.refreshItem);
		this.add(this.createItem);
		this.add(null);
		this.add(this.infoItem);
		this.add(this.attribItem);
		this.add(this.volumeItem);
		this.add(null);
		this.add(this.renameItem);
		this.add(this.deleteItem);
		this.add(this.cutItem);
		this.add(this.copyItem);
		this.add(this.pasteItem);
		this.add(null);
		this.add(this.selectItem);
		this.add(this.selectAllItem);
		this.add(this.selectNoneItem);
		this.add(this.invertItem);
		this.add(null);

		this.endUpdate();

		// Set the fast key
		this.setItem(LanguageManager.getInstance().getString("gclfl", "fast_key"), this.backItem);
	}

	/**
	 * Reloads the cached select texts first, then every label. The select entry is reset to the
	 * select text even when the current item is checked, and stays that way until the next
	 * refreshItems call.
	 */
	public final void setSkin(String name) {
		this.loadLabels();
		
		this.uploadItem.setText(LanguageManager.getInstance().getString("gclfl", "menu_upload"));
		this.openItem.setText(LanguageManager.getInstance().getString("gclfl", "menu_open"));
		this.backItem.setText(LanguageManager.getInstance().getString("gclfl", "menu_back"));
		this.rootItem.setText(LanguageManager.getInstance().getString("gclfl", "menu_root"));
		this.refreshItem.setText(LanguageManager.getInstance().getString("gclfl", "menu_refresh"));
		this.createItem.setText(LanguageManager.getInstance().getString("gclfl", "menu_create"));
		this.infoItem.setText(LanguageManager.getInstance().getString("gclfl", "menu_item_info"));
		this.attribItem.setText(LanguageManager.getInstance().getString("gclfl", "menu_attrib"));
		this.volumeItem.setText(LanguageManager.getInstance().getString("gclfl", "menu_volume_info"));
		this.renameItem.setText(LanguageManager.getInstance().getString("gclfl", "menu_rename"));
		this.deleteItem.setText(LanguageManager.getInstance().getString("gclfl", "menu_delete"));
		this.cutItem.setText(LanguageManager.getInstance().getString("gclfl", "menu_cut"));
		this.copyItem.setText(LanguageManager.getInstance().getString("gclfl", "menu_copy"));
		this.pasteItem.setText(LanguageManager.getInstance().getString("gclfl", "menu_paste"));
		this.selectItem.setText(this.selectText);
		this.selectAllItem.setText(LanguageManager.getInstance().getString("gclfl", "menu_select_all"));
		this.selectNoneItem.setText(LanguageManager.getInstance().getString("gclfl", "menu_select_none"));
		this.invertItem.setText(LanguageManager.getInstance().getString("gclfl", "menu_select_invert"));

		/* Reset the fast key */
		this.setItem(LanguageManager.getInstance().getString("gclfl", "fast_key"), this.backItem);

		super.setSkin(name);
	}

	/**
	 * Recomputes which entries can be chosen from the browser, clipboard and connection state,
	 * then lets the base class refresh; the refresh and create entries are left as they are. For
	 * example, in an empty folder below the root, back, root and volume stay enabled while every
	 * item-based entry is disabled; at an empty root, volume is disabled as well.
	 */
	protected final void refreshItems() {
		int currentIndex = this.browser.getSelectedIndex();
		boolean atNonRoot = !this.browser.isAtRoot();
		boolean hasItems = this.browser.getItemCount() > 0;
		boolean hasClipboard = PendingCommand.getInstance().isEmpty() == false;

		// client stays null when the Bluetooth API is absent, which keeps upload disabled without
		// touching the data service.
		ObexClient client = null;
		if (AppUtils.isBluetoothApiPresent())
		{
			FileManagerScreen dataService = ServiceLocator.getDataService();

			client = dataService.getConnection();
		}

		// Upload needs all three: items in the list, a connection object, and that connection
		// reporting it is connected.
		this.uploadItem.setSelectable(hasItems && client != null && client.isConnected());
		this.openItem.setSelectable(hasItems);

		this.backItem.setSelectable(atNonRoot);
		this.rootItem.setSelectable(atNonRoot);

		this.infoItem.setSelectable(hasItems);
		this.attribItem.setSelectable(hasItems);
		// Volume info is available anywhere except an empty root folder.
		this.volumeItem.setSelectable(atNonRoot || hasItems);

		this.renameItem.setSelectable(hasItems);
		this.deleteItem.setSelectable(hasItems);
		this.cutItem.setSelectable(hasItems);
		this.copyItem.setSelectable(hasItems);

		this.pasteItem.setSelectable(hasClipboard);

		this.selectItem.setSelectable(hasItems);
		// With the cursor on a checked item the toggle reads as the unselect text, otherwise as
		// the select text.
		this.selectItem.setText(this.browser.isChecked(currentIndex) ? this.unselectText : this.selectText);

		this.selectAllItem.setSelectable(hasItems);
		this.selectNoneItem.setSelectable(hasItems);
		this.invertItem.setSelectable(hasItems);

		super.refreshItems();
	}

	/**
	 * Only the two select texts are cached, because refreshItems swaps between them; every other
	 * label is read from LanguageManager where it is set.
	 */
	private final void loadLabels() {
		this.selectText = LanguageManager.getInstance().getString("gclfl", "menu_select");
		this.unselectText = LanguageManager.getInstance().getString("gclfl", "menu_unselect");
	}	
}
