public final class FileBrowserMenu extends CommandBar {
	private FileBrowser browser;
	
	private MenuItem uploadItem;
	private MenuItem openItem;
	private MenuItem backItem;
	private MenuItem rootItem;
	private MenuItem refreshItem;
	private MenuItem createItem;
	private MenuItem infoItem;
	private MenuItem attribItem;
	private MenuItem volumeItem;
	private MenuItem renameItem;
	private MenuItem deleteItem;
	private MenuItem cutItem;
	private MenuItem copyItem;
	private MenuItem pasteItem;
	private MenuItem selectItem;
	private MenuItem selectAllItem;
	private MenuItem selectNoneItem;
	private MenuItem invertItem;
	
	private String selectText;
	private String unselectText;
	
	public FileBrowserMenu(FileBrowser browser) {
		super(browser);
		
		this.browser = browser;

		this.loadLabels();
		
		this.uploadItem = new MenuItem(LanguageManager.getInstance().getString("gclfl", "menu_upload"), 17, this.browser);
		this.openItem = new MenuItem(LanguageManager.getInstance().getString("gclfl", "menu_open"), 18, this.browser);
		this.backItem = new MenuItem(LanguageManager.getInstance().getString("gclfl", "menu_back"), 19, this.browser);
		this.rootItem = new MenuItem(LanguageManager.getInstance().getString("gclfl", "menu_root"), 20, this.browser);
		this.refreshItem = new MenuItem(LanguageManager.getInstance().getString("gclfl", "menu_refresh"), 21, this.browser);
		this.createItem = new MenuItem(LanguageManager.getInstance().getString("gclfl", "menu_create"), 22, this.browser);
		this.infoItem = new MenuItem(LanguageManager.getInstance().getString("gclfl", "menu_item_info"), 23, this.browser);
		this.attribItem = new MenuItem(LanguageManager.getInstance().getString("gclfl", "menu_attrib"), 24, this.browser);
		this.volumeItem = new MenuItem(LanguageManager.getInstance().getString("gclfl", "menu_volume_info"), 25, this.browser);
		this.renameItem = new MenuItem(LanguageManager.getInstance().getString("gclfl", "menu_rename"), 26, this.browser);
		this.deleteItem = new MenuItem(LanguageManager.getInstance().getString("gclfl", "menu_delete"), 27, this.browser);
		this.cutItem = new MenuItem(LanguageManager.getInstance().getString("gclfl", "menu_cut"), 28, this.browser);
		this.copyItem = new MenuItem(LanguageManager.getInstance().getString("gclfl", "menu_copy"), 29, this.browser);
		this.pasteItem = new MenuItem(LanguageManager.getInstance().getString("gclfl", "menu_paste"), 30, this.browser);
		this.selectItem = new MenuItem(this.selectText, 31, this.browser);
		this.selectAllItem = new MenuItem(LanguageManager.getInstance().getString("gclfl", "menu_select_all"), 32, this.browser);
		this.selectNoneItem = new MenuItem(LanguageManager.getInstance().getString("gclfl", "menu_select_none"), 33, this.browser);
		this.invertItem = new MenuItem(LanguageManager.getInstance().getString("gclfl", "menu_select_invert"), 34, this.browser);

		this.clearMenu();

		this.addItem(this.uploadItem);
		this.addItem(this.openItem);
		this.addItem((MenuItem)null);
		this.addItem(this.backItem);
		this.addItem(this.rootItem);
		this.addItem(this.refreshItem);
		this.addItem(this.createItem);
		this.addItem((MenuItem)null);
		this.addItem(this.infoItem);
		this.addItem(this.attribItem);
		this.addItem(this.volumeItem);
		this.addItem((MenuItem)null);
		this.addItem(this.renameItem);
		this.addItem(this.deleteItem);
		this.addItem(this.cutItem);
		this.addItem(this.copyItem);
		this.addItem(this.pasteItem);
		this.addItem((MenuItem)null);
		this.addItem(this.selectItem);
		this.addItem(this.selectAllItem);
		this.addItem(this.selectNoneItem);
		this.addItem(this.invertItem);
		this.addItem((MenuItem)null);

		this.endMenu();

		// Set the fast key
		this.setFastKey(LanguageManager.getInstance().getString("gclfl", "fast_key"), this.backItem);
	}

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
		this.setFastKey(LanguageManager.getInstance().getString("gclfl", "fast_key"), this.backItem);

		super.setSkin(name);
	}

	public final void open() {
		int currentIndex = this.browser.getCurrentIndex();
		boolean atNonRoot = !this.browser.isAtRoot();
		boolean hasItems = this.browser.getItemCount() > 0;
		boolean hasClipboard = PendingCommand.getInstance().isEmpty() == false;

		ObexClient client = null;
		if (BluetoothSupport.isBluetoothApiPresent())
		{
			BluetoothDataService dataService = BluetoothManager.getDataService();

			client = dataService.getConnection();
		}

		this.uploadItem.setSelectable(hasItems && client != null && client.isConnected());
		this.openItem.setSelectable(hasItems);

		this.backItem.setSelectable(atNonRoot);
		this.rootItem.setSelectable(atNonRoot);

		this.infoItem.setSelectable(hasItems);
		this.attribItem.setSelectable(hasItems);
		this.volumeItem.setSelectable(atNonRoot || hasItems);

		this.renameItem.setSelectable(hasItems);
		this.deleteItem.setSelectable(hasItems);
		this.cutItem.setSelectable(hasItems);
		this.copyItem.setSelectable(hasItems);

		this.pasteItem.setSelectable(hasClipboard);

		this.selectItem.setSelectable(hasItems);
		this.selectItem.setText(this.browser.isSelected(currentIndex) ? this.unselectText : this.selectText);

		this.selectAllItem.setSelectable(hasItems);
		this.selectNoneItem.setSelectable(hasItems);
		this.invertItem.setSelectable(hasItems);

		super.open();
	}

	private final void loadLabels() {
		this.selectText = LanguageManager.getInstance().getString("gclfl", "menu_select");
		this.unselectText = LanguageManager.getInstance().getString("gclfl", "menu_unselect");
	}	
}
