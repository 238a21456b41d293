/*
 * Keeps devices in insertion order with no null entries and no duplicates, as judged by
 * Vector.indexOf, which compares with equals. Out-of-range indexes give false or null rather than
 * exceptions, and clear is protected so only subclasses can empty the list.
 */
import java.util.Enumeration;
import java.util.Vector;

// DeviceList -- list of unique Bluetooth devices backed by a Vector.
public abstract class DeviceList {
	private Vector entries;	

	public DeviceList() {
		entries = new Vector();
	}

	final public int size() {
		return entries.size();
	}

	public boolean add(BtDevice newElem) {
		if (newElem == null) {
			return false;
		}
		if (indexOf(newElem) == -1) {
			entries.addElement(newElem);
			return true;
		}
		return false;
	}

	public boolean removeAt(int index) {
		if (isValidIndex(index)) {
			entries.removeElementAt(index);
			return true;
		}
		return false;
	}

	final public boolean remove(BtDevice del) {
		// indexOf gives -1 for null or absent devices, which removeAt rejects.
		return removeAt(indexOf(del));
	}

	final public BtDevice get(int index) {
		BtDevice element;

		if (isValidIndex(index)) {
			element= (BtDevice)entries.elementAt(index);
		} else {
			element= null;
		}
		return element;
	}

	final public int indexOf(BtDevice elem) {
		if (elem == null) {
			return -1;
		}
		return entries.indexOf(elem);
	}

	final public Enumeration elements() {
		return entries.elements();
	}

	final protected boolean isValidIndex(int index) {
		return (index >= 0)&&(index < size());
	}

	protected void clear() {
		entries.removeAllElements();
	}
}
