import javax.microedition.lcdui.Image;

/**
 * A {@link ItemList ItemList} that allows display given {@link RemoteFileEntry RemoteFileEntry} instance's details.
 */
public final class FileInfoItem extends ItemList {
	/**
	 * Represents information about the given file/folder entry.
	 */
	private RemoteFileEntry info;
	
	/**
	 * Initializes a new {@link FileInfoItem} instance.
	 * @param info {@link RemoteFileEntry RemoteFileEntry} instance which details are given to display.
	 * @param owner parent container.
	 * @param icon icon to display next to title item (in header box). Can be null.
	 */
	public FileInfoItem(final RemoteFileEntry info, final MenuCanvas owner, final Image icon) {
		super (owner, info.toString(), 80, 60, null, 0, 1, icon);
		this.info = info;
		populate();
	}
	
	/**
	 * @see ItemList#setSkin(String)
	 */
	public final void setSkin (final String title) {
		super.setSkin(title);
		// Item texts are set again from info after the new skin is applied.
		populate();
	}
	
	/**
	 * Sets text of all items based on {@link FileInfoItem#info info} properties.
	 */
	private final void populate() {
		// Captions are reloaded on every call. The fixed indexes below follow their order: name,
		// type, size, grouped size, date, time, then read, write and delete.
		setItems (LanguageManager.getInstance().getStringArray("gdbkfr", "captions"));
		String value;
		long lValue;
		BuildDate date;
		AccessFlags accessFlags;
		
		// A missing value (null, or a negative size) leaves that caption's default text in place.
		if ((value = info.getName()) != null) setItemText(0, value, false, false);
		if ((value = info.getType()) != null) setItemText(1, value, false, false);
		if ((lValue = info.getSize()) >= 0) {
			setItemText(2, AppUtils.formatSize(lValue), false, false);
			setItemText(3, AppUtils.formatGrouped(lValue), false, false);
		}
		if ((date = info.getModified()) != null) {
			setItemText(4, date.formatDate(), false, false);
			setItemText(5, date.formatTime(), false, false);
		}
		if ((accessFlags = info.getPermissions()) != null) {
			// Each permission shows the localized "allowed" or "denied" text.
			setItemText(6, (accessFlags.canRead ? LanguageManager.getInstance().getString("common", "allowed") : LanguageManager.getInstance().getString("common", "denied")), false, false);
			setItemText(7, (accessFlags.canWrite ? LanguageManager.getInstance().getString("common", "allowed") : LanguageManager.getInstance().getString("common", "denied")), false, false);
			setItemText(8, (accessFlags.canDelete ? LanguageManager.getInstance().getString("common", "allowed") : LanguageManager.getInstance().getString("common", "denied")), false, false);
		}
	}
}
