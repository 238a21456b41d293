/**
 * A {@link ItemList ItemList} that displays the given {@link BtDevice BtDevice} instance's details.
 */
public final class DeviceInfoForm extends ItemList {
	/**
	 * Device which details are displayed.
	 */
	private BtDevice device;
	
	/**
	 * Initializes a new {@link DeviceInfoForm} instance.
	 * @param device {@link BtDevice BtDevice} instance which details are given to display.
	 * @param owner parent container.
	 */
	public DeviceInfoForm(final BtDevice device, final MenuCanvas owner) {
		super (owner, device.toString(), 80, 60, null, 0, 1, FileTypes.iconForDevice(device));
		this.device = device;
		populate();
	}
	
	/**
	 * @see ButtonBar#setSkin(String)
	 */
	public final void setSkin (final String langId) {
		super.setSkin(langId);
		populate();
	}
	
	/**
	 * Sets text of all items: name, address, major class, minor class and service classes.
	 */
	private final void populate() {
		setItems (LanguageManager.getInstance().getStringArray("gdbkdi", "captions"));
		String value;
		int iValue;
		
		if ((value = device.getCachedName()) != null) setItemText(0, value, false, false);
		if ((value = device.getBluetoothAddress()) != null) setItemText(1, value, false, false);
		if ((iValue = device.getMajorClass()) >= 0) setItemText(2, Integer.toString(iValue), false, false);
		if ((iValue = device.getMinorClass()) >= 0) setItemText(3, Integer.toString(iValue), false, false);
		setItemText(4, "0x" + Integer.toHexString(device.getServiceClasses()), false, false);
	}
}
