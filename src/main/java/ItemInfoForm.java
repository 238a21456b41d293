import javax.microedition.lcdui.Image;

/**
 * A {@link ItemList ItemList} that displays the details of a local file, folder or volume read into a {@link FileInfo FileInfo}.
 */
public final class ItemInfoForm extends ItemList {
	/**
	 * Represents information about the given file, folder or volume.
	 */
	private FileInfo info;
	
	/**
	 * True to show the volume sizes, false to show the item details.
	 */
	private boolean volume;
	
	/**
	 * Initializes a new {@link ItemInfoForm} instance.
	 * @param info {@link FileInfo FileInfo} instance which details are given to display.
	 * @param volume true for the volume info, false for the item info.
	 * @param owner parent container.
	 * @param title title of the box.
	 * @param icon icon to display next to title item (in header box). Can be null.
	 */
	public ItemInfoForm(final FileInfo info, final boolean volume, final MenuCanvas owner, final String title, final Image icon) {
		super (owner, title, 80, 60, null, 0, 1, icon);
		this.info = info;
		this.volume = volume;
		populate();
	}
	
	/**
	 * @see ItemList#setSkin(String)
	 */
	public final void setSkin (final String langId) {
		super.setSkin(langId);
		populate();
	}
	
	/**
	 * Sets text of all items based on {@link ItemInfoForm#info info} properties.
	 */
	private final void populate() {
		String value;
		long lValue;
		BuildDate date;
		
		if (volume) {
			setItems (LanguageManager.getInstance().getStringArray("gdbkfl", "volume_captions"));
			if ((value = info.getPath()) != null) setItemText(0, value, false, false);
			setItemText(1, AppUtils.formatSize(info.getTotalSize()), false, false);
			setItemText(2, AppUtils.formatSize(info.getUsedSize()), false, false);
			setItemText(3, AppUtils.formatSize(info.getAvailableSize()), false, false);
			return;
		}
		
		setItems (LanguageManager.getInstance().getStringArray("gdbkfl", "captions"));
		if ((value = info.getPath()) != null) setItemText(0, value, false, false);
		if ((lValue = info.getSize()) >= 0) {
			setItemText(1, AppUtils.formatSize(lValue), false, false);
			setItemText(2, AppUtils.formatGrouped(lValue), false, false);
		}
		if ((lValue = info.getLastModified()) > 0) {
			date = new BuildDate(lValue);
			setItemText(3, date.formatDate(), false, false);
			setItemText(4, date.formatTime(), false, false);
		}
		setItemText(5, (info.isReadable() ? LanguageManager.getInstance().getString("common", "allowed") : LanguageManager.getInstance().getString("common", "denied")), false, false);
		setItemText(6, (info.isWritable() ? LanguageManager.getInstance().getString("common", "allowed") : LanguageManager.getInstance().getString("common", "denied")), false, false);
		setItemText(7, (info.isHidden() ? LanguageManager.getInstance().getString("gdbkfl", "yes") : LanguageManager.getInstance().getString("gdbkfl", "no")), false, false);
	}
}
