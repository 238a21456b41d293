/*
 * Keeps a DeviceList mirrored in the "BluetoothDevices" record store, one record per listed
 * device. The constructor loads stored records. add and removeAt change the list and the store
 * together, undoing the list change when the store step fails. Each operation opens and closes the
 * store around its own work.
 */
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class DeviceRegistry extends DeviceList {
	 /**
	  * Parallel to the inherited list: index i holds the record id of the device at index i, so
	  * every list change must change ids at the same position.
	  */
	 private Vector ids;

	 public DeviceRegistry() {
		  super();
		  this.ids = new Vector();
		  this.loadRecords();
	 }

	 public final boolean add(BtDevice device) {
		  if (!super.add(device)) {
				return false;
		  }

		  RecordStore store = this.openStore();
		  
		  if (store == null) {
				// The rollback removes index size()-1, so it undoes the add only when super.add
				// placed the device last.
				super.removeAt(this.size() - 1);
				return false;
		  }

		  try {
				byte[] data = BtDevice.serialize(device);
				if (data == null) {
					 super.removeAt(this.size() - 1);
					 return false;
				}

				int id = store.addRecord(data, 0, data.length);
				this.ids.addElement(new Integer(id));
				return true;
		  } catch (Exception e) {
		  } finally {
				this.closeStore(store);
		  }

		  super.removeAt(this.size() - 1);
		  return false;
	 }

	 public final boolean removeAt(int index) {
		  if (!this.isValidIndex(index)) {
				return false;
		  }

		  RecordStore store = this.openStore();
		  if (store == null) {
				return false;
		  }

		  try {
				// The record is deleted before either list changes, so a failing delete leaves the
				// list and ids as they were.
				int id = ((Integer)this.ids.elementAt(index)).intValue();
				store.deleteRecord(id);

				this.ids.removeElementAt(index);
				return super.removeAt(index);
		  } catch (Exception e) {
		  } finally {
				this.closeStore(store);
		  }

		  return false;
	 }

	 protected final void clear() {
		  this.clearRecords();
		  // The store is deleted outright; the next openStore call recreates it empty because it
		  // passes true.
		  this.deleteStore();
	 }

	 private final void clearRecords() {
		  super.clear();
		  this.ids.removeAllElements();
	 }

	 private final boolean loadRecords() {
		  RecordStore store = this.openStore();
		  if (store == null) {
				return false;
		  }

		  try {
				RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

				while (enumeration.hasNextElement()) {
					 int id = enumeration.nextRecordId();
					 byte[] data = store.getRecord(id);
					
					 BtDevice device = BtDevice.deserialize(data);
					 // Records that fail to decode, or that super.add rejects, are skipped without
					 // an id entry, which keeps ids aligned with the list.
					 if (device != null && super.add(device)) {
						  this.ids.addElement(new Integer(id));
					 }
				}
				enumeration.destroy();

				return true;
		  } catch (Exception e) {
		  } finally {
				this.closeStore(store);
		  }

		  return false;
	 }

	 private final RecordStore openStore() {
		  try {
				return RecordStore.openRecordStore("BluetoothDevices", true);
		  } catch (Exception e) {
				return null;
		  }
	 }

	 private final boolean deleteStore() {
		  try {
				RecordStore.deleteRecordStore("BluetoothDevices");
				return true;
		  } catch (Exception e) {
				return false;
		  }
	 }

	 private final boolean closeStore(RecordStore store) {
		  if (store == null) {
				return false;
		  } else {
				try {
					 store.closeRecordStore();
					 return true;
				} catch (Exception e) {
					 return false;
				}
		  }
	 }
}
