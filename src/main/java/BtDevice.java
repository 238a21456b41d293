import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;

/**
 * Remote Bluetooth device wrap class.
 */
public final class BtDevice extends RemoteDevice {

	private String friendlyName;
	private DeviceClass deviceClass;
	
	public BtDevice(String address, String friendlyName, DeviceClass deviceClass) {
		super(address);
		this.friendlyName = friendlyName;
		this.deviceClass = deviceClass;
	}

	/**
	 * A String holding the Bluetooth address also counts as equal, ignoring case; any other
	 * RemoteDevice is compared by the superclass.
	 */
	public final boolean equals(Object obj) {
		if (obj == this)
			return true;
		else if (obj == null)
			return false;
		else if (obj instanceof RemoteDevice)
			return super.equals(obj);
		else if (obj instanceof String) // Accept String containing Bluetooth address as equals.
			return getBluetoothAddress().equalsIgnoreCase((String) obj);
		else
			return false;
	}
	
	public final int hashCode() {
		return super.hashCode();
	}
	
	public final String toString() {
		// Falls back to the address when no name is cached, so the result is never null for a
		// device with an address.
		return (friendlyName != null ? friendlyName : getBluetoothAddress());
	}
	
	public final String getCachedName() {
		return friendlyName;
	}

	public final String getFriendlyName(boolean alwaysAsk) {
		// Asks the remote device when forced or when no name is cached; any failure clears the
		// cache, so a later call with false asks again.
		if (alwaysAsk || (!alwaysAsk && friendlyName == null)) {
				try {
					 friendlyName = super.getFriendlyName(alwaysAsk);
				} catch (Exception e) {
					friendlyName = null;
				}
		}
		
		return friendlyName;
	}

	/**
	 * Packs the three DeviceClass fields into one int; -1 means no class and is what deserialize
	 * turns back into a null class.
	 */
	public final int getClassOfDevice() {
		return (deviceClass != null ? 
				deviceClass.getMinorDeviceClass() | 
				deviceClass.getMajorDeviceClass() | 
				deviceClass.getServiceClasses() : -1);
	}
	
	public final int getMajorClass() {
		// Shifts the field down to a plain number, e.g. a major field of 0x0200 gives 2; returns
		// -1 without a class.
		return (deviceClass != null ? deviceClass.getMajorDeviceClass() >> 8 : -1);
	}

	public final int getMinorClass() {
		return (deviceClass != null ? deviceClass.getMinorDeviceClass() >> 2 : -1);
	}

	public final int getServiceClasses() {
		// Without a class this returns 0, not -1 like the other getters.
		return (deviceClass != null ? deviceClass.getServiceClasses() >> 13 : 0);
	}
	
	/**
	 * Deserializes an object serialized with serialize method.
	 * 
	 * @param serialized an byte array containing encoded data (or null).
	 * @return decoded BTDevice instance or null if specified data is null.
	 * @throws Exception an I/O error occurred.
	 */
	public static final BtDevice deserialize(byte[] serialized) throws Exception {
		if (serialized == null)
			return null;

		// Create a DataInputStream to read the device.
		ByteArrayInputStream bis = new ByteArrayInputStream(serialized);
		DataInputStream dis = new DataInputStream(bis);
		
		RemoteDevice device = null;
		DeviceClass klass = null;
		
		try {
			// Reads the address, name and class of device (COD).
			String address = dis.readUTF();
			String name = dis.readUTF();
			// serialize writes a null name as an empty string, so an empty string reads back as no
			// cached name.
			if (name.length() == 0)
				name = null;
			
			int cod = dis.readInt();
			// -1 is the marker getClassOfDevice writes when there is no DeviceClass.
			if (cod != -1)
				klass = new DeviceClass(cod);
			
			device = new BtDevice(address, name, klass);
		} finally {
			// Close streams.
			AppUtils.closeQuietly(dis);
			AppUtils.closeQuietly(bis);
		}
		
		return (BtDevice)device;
	}
	
	/**
	 * Serializes an device by just storing its address, friendly name and class of device.
	 * 
	 * @param device	device to serialize.
	 * @return an byte array containing encoded data (or null).
	 * @throws Exception an I/O error occurred.
	 */
	public static final byte[] serialize(BtDevice device) throws Exception {
		if (device == null)
			return null;
		
		// Output streams for encoded array.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		
		try {
			// Serialize device.
			dos.writeUTF(device.getBluetoothAddress());
			// Field order and types must match deserialize exactly: UTF address, UTF name, then
			// int class of device.
			dos.writeUTF((device.friendlyName != null ? device.friendlyName : ""));
			dos.writeInt(device.getClassOfDevice());
			// Flushes before the streams are closed so all written bytes are in bos when
			// toByteArray is called.
			dos.flush();
		} finally {
			// Close streams.
			AppUtils.closeQuietly(dos);
			AppUtils.closeQuietly(bos);
		}
		
		return bos.toByteArray();
	}
}
