/*
 * Runs a general (GIAC) Bluetooth inquiry through the local device's discovery agent. It stores
 * each device it finds in the inherited list and passes found and ended events to the caller's
 * listener. startScan clears the list and sets the listener and the inquiring flag. The stack then
 * calls deviceDiscovered for each device and inquiryCompleted once at the end, which clears both
 * again. Listener and flag go through synchronized accessors because the callbacks arrive on a
 * stack thread.
 */
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

// BluetoothScanner -- JSR-82 device inquiry that collects the discovered
// devices and notifies a listener; service-discovery callbacks are no-ops.
public final class BluetoothScanner extends DeviceList implements DiscoveryListener {
	/**
	 * Shared by all instances; if the lookup fails it stays null, and the next scanner constructed
	 * tries again.
	 */
	private static LocalDevice device;
	private DiscoveryAgent agent;
	private ActionListener listener;
	private boolean inquiring;

	public BluetoothScanner() {
		super();

		if (device == null) {
			try {
				device = LocalDevice.getLocalDevice();
			} catch (Exception ex) {
				device = null;
			}
		}
		agent = (device != null ? device.getDiscoveryAgent() : null);
	}

	final public boolean isAvailable() {
		return (device != null) && (agent != null);
	}

	final synchronized public boolean isInquiring() {
		return inquiring;
	}

	final public boolean startScan(ActionListener listener) throws Exception {
		boolean result;

		result = false;
		if (isAvailable() && !isInquiring()) {
			clear();
			setListener(listener);
			// Flag and listener are set before startInquiry so callbacks that arrive during that
			// call already see them; on a false return or an exception the finally block undoes
			// both, and the exception still propagates.
			setInquiring(true);
			try {
				result = agent.startInquiry(DiscoveryAgent.GIAC, this);
			} finally {
				if (!result) {
					setListener(null);
					setInquiring(false);
				}
			}
		}
		return result;
	}

	final public boolean stopScan() {
		if (isAvailable() && isInquiring()) {
			// The stack reports the cancellation through inquiryCompleted, which clears the state;
			// the flag stays set until then.
			return agent.cancelInquiry(this);
		}
		return false;
	}

	final public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
		String btName;
		BtDevice btDevice;
		ActionListener listener;

		try {
			// Passing false lets the stack answer from a cached name instead of querying the
			// remote device; a failure and an empty name both become null.
			btName = remoteDevice.getFriendlyName(false);
		} catch (Exception ex) {
			btName = null;
		}

		if ((btName != null) && (btName.length() == 0)) {
			btName = null;
		}
		btDevice = new BtDevice(remoteDevice.getBluetoothAddress(), btName, deviceClass); 
		// The listener is told even when add rejects the device as a duplicate.
		add(btDevice);

		listener = getListener();
		if (listener != null) {
			listener.onDeviceFound(btDevice);
		}
	}

	final public void inquiryCompleted(int discType) {
		ActionListener listener;

		// State is cleared before the listener runs, so onInquiryEnded may start a new scan at
		// once.
		listener = getListener();
		setListener(null);
		setInquiring(false);

		if (listener != null) {
			listener.onInquiryEnded(discType);
		}
	}

	final public void servicesDiscovered(int transID, ServiceRecord[] serviceRecord) {
	}

	final public void serviceSearchCompleted(int transID, int respCode) {
	}

	final synchronized private void setInquiring(boolean inquiring) {
		this.inquiring = inquiring;
	}

	final synchronized private void setListener(ActionListener listener) {
		this.listener = listener;
	}

	final synchronized private ActionListener getListener() {
		return listener;
	}
}
