/**
 * Builds the command menu for a FileManagerScreen. Sixteen SelectableItem entries with command
 * codes 49 to 64 take their labels from LanguageManager under "gclfr" and are added in groups.
 * setSkin re-reads all labels and re-binds the fast key to the back entry. refreshItems enables
 * entries from the screen's selection, its folder position and the shared PendingCommand. The
 * select toggle swaps between two cached texts that loadLabels fills.
 */
public class FileBrowserMenu extends CommandBar {
    private FileManagerScreen owner;
    private SelectableItem downloadItem;
    private SelectableItem openItem;
    private SelectableItem disconnectItem;
    private SelectableItem backItem;
    private SelectableItem rootItem;
    private SelectableItem refreshItem;
    private SelectableItem createItem;
    private SelectableItem itemInfoItem;
    private SelectableItem deleteItem;
    private SelectableItem cutItem;
    private SelectableItem copyItem;
    private SelectableItem pasteItem;
    private SelectableItem selectToggleItem;
    private SelectableItem selectAllItem;
    private SelectableItem selectNoneItem;
    private SelectableItem selectInvertItem;
    /**
     * Cached toggle texts; refreshItems chooses one on each refresh, and loadLabels reloads both.
     */
    private String selectText;
    private String unselectText;

    public FileBrowserMenu(FileManagerScreen screen) {
        super(screen);
        owner = screen;
		// Runs before the toggle item is created, since that item takes selectText as its first
		// text and would otherwise get null.
		loadLabels();
        downloadItem = new SelectableItem(LanguageManager.getInstance().getString("gclfr", "menu_download"), 49, owner);
        openItem = new SelectableItem(LanguageManager.getInstance().getString("gclfr", "menu_open"), 50, owner);
        disconnectItem = new SelectableItem(LanguageManager.getInstance().getString("gclfr", "menu_disconnect"), 51, owner);
        backItem = new SelectableItem(LanguageManager.getInstance().getString("gclfr", "menu_back"), 52, owner);
        rootItem = new SelectableItem(LanguageManager.getInstance().getString("gclfr", "menu_root"), 53, owner);
        refreshItem = new SelectableItem(LanguageManager.getInstance().getString("gclfr", "menu_refresh"), 54, owner);
        createItem = new SelectableItem(LanguageManager.getInstance().getString("gclfr", "menu_create"), 55, owner);
        itemInfoItem = new SelectableItem(LanguageManager.getInstance().getString("gclfr", "menu_item_info"), 56, owner);
        deleteItem = new SelectableItem(LanguageManager.getInstance().getString("gclfr", "menu_delete"), 57, owner);
        cutItem = new SelectableItem(LanguageManager.getInstance().getString("gclfr", "menu_cut"), 58, owner);
        copyItem = new SelectableItem(LanguageManager.getInstance().getString("gclfr", "menu_copy"), 59, owner);
        pasteItem = new SelectableItem(LanguageManager.getInstance().getString("gclfr", "menu_paste"), 60, owner);
        selectToggleItem = new SelectableItem(this.selectText, 61, owner);
        selectAllItem = new SelectableItem(LanguageManager.getInstance().getString("gclfr", "menu_select_all"), 62, owner);
        selectNoneItem = new SelectableItem(LanguageManager.getInstance().getString("gclfr", "menu_select_none"), 63, owner);
        selectInvertItem = new SelectableItem(LanguageManager.getInstance().getString("gclfr", "menu_select_invert"), 64, owner);
		// A null entry follows each of the five groups: download, open and disconnect; navigation
		// and create; item info; delete and clipboard; and selection.
		beginUpdate();
		add(downloadItem);
        add(openItem);
        add(disconnectItem);
        add(null);
        add(backItem);
        add(rootItem);
        add(refreshItem);
        add(createItem);
        add(null);
        add(itemInfoItem);
        add(null);
        add(deleteItem);
        add(cutItem);
        add(copyItem);
        add(pasteItem);
        add(null);
        add(selectToggleItem);
        add(selectAllItem);
        add(selectNoneItem);
        add(selectInvertItem);
        add(null);
        endUpdate();
        // Passes the localized "fast_key" string and the back entry to setItem; setSkin repeats
        // this after relabelling.
        setItem(LanguageManager.getInstance().getString("gclfr", "fast_key"), backItem);
    }

    /**
     * Returns the open entry's toString result, taken from the item on each call rather than
     * cached.
     */
    public final String getOpenLabel() {
        return openItem.toString();
    }

    /**
     * The toggle is relabelled from "menu_select" directly, which matches the selectText just
     * reloaded. A checked item therefore shows the select text until refreshItems runs again.
     */
    public final void setSkin(String language) {
		loadLabels();
		downloadItem.setText(LanguageManager.getInstance().getString("gclfr", "menu_download"));
		openItem.setText(LanguageManager.getInstance().getString("gclfr", "menu_open"));
		disconnectItem.setText(LanguageManager.getInstance().getString("gclfr", "menu_disconnect"));
		backItem.setText(LanguageManager.getInstance().getString("gclfr", "menu_back"));
		rootItem.setText(LanguageManager.getInstance().getString("gclfr", "menu_root"));
		refreshItem.setText(LanguageManager.getInstance().getString("gclfr", "menu_refresh"));
		createItem.setText(LanguageManager.getInstance().getString("gclfr", "menu_create"));
		itemInfoItem.setText(LanguageManager.getInstance().getString("gclfr", "menu_item_info"));
		deleteItem.setText(LanguageManager.getInstance().getString("gclfr", "menu_delete"));
		cutItem.setText(LanguageManager.getInstance().getString("gclfr", "menu_cut"));
		copyItem.setText(LanguageManager.getInstance().getString("gclfr", "menu_copy"));
		pasteItem.setText(LanguageManager.getInstance().getString("gclfr", "menu_paste"));
		selectToggleItem.setText(LanguageManager.getInstance().getString("gclfr", "menu_select"));
		selectAllItem.setText(LanguageManager.getInstance().getString("gclfr", "menu_select_all"));
		selectNoneItem.setText(LanguageManager.getInstance().getString("gclfr", "menu_select_none"));
		selectInvertItem.setText(LanguageManager.getInstance().getString("gclfr", "menu_select_invert"));
		setItem(LanguageManager.getInstance().getString("gclfr", "fast_key"), backItem);
		super.setSkin(language);
	}
    
    /**
     * Sets which entries can be chosen from the screen's state before the base class refreshes;
     * disconnect, refresh and create are not touched here. For example, in an empty folder below
     * the root, the only entries enabled among those changed here are back, root and, if a command
     * is pending, paste.
     */
    protected final void refreshItems() {
		int index = owner.getSelectedIndex();
		boolean hasParent = !owner.isAtRoot();
		boolean fileFolder = owner.getItemCount() > 0;
		boolean pasteReady = !PendingCommand.getInstance().isEmpty();
		
		// Download also needs AppUtils to report file system registry support, so without items or
		// without that support it stays disabled.
		downloadItem.setSelectable(fileFolder && AppUtils.isFileSystemRegistrySupported());
		openItem.setSelectable(fileFolder);
		backItem.setSelectable(hasParent);
		rootItem.setSelectable(hasParent);
		itemInfoItem.setSelectable(fileFolder);
		deleteItem.setSelectable(fileFolder);
		cutItem.setSelectable(fileFolder);
		copyItem.setSelectable(fileFolder);
		// Paste depends only on a pending command existing, not on the current folder's contents.
		pasteItem.setSelectable(pasteReady);
		selectToggleItem.setSelectable(fileFolder);
		// With the cursor on a checked item the toggle reads as the unselect text, otherwise as
		// the select text.
		selectToggleItem.setText(owner.isChecked(index) ? unselectText : selectText);
		selectAllItem.setSelectable(fileFolder);
		selectNoneItem.setSelectable(fileFolder);
		selectInvertItem.setSelectable(fileFolder);
		super.refreshItems();
	}

    private final void loadLabels() {
        selectText = LanguageManager.getInstance().getString("gclfr", "menu_select");
        unselectText = LanguageManager.getInstance().getString("gclfr", "menu_unselect");
    }
}
