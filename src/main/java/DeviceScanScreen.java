import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DiscoveryListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen allowing searching and listing of stored and recently
 * discovered Bluetooth devices.
 * 
 * @see DeviceRegistry
 * @see BluetoothScanner
 */
public final class DeviceScanScreen extends SelectableList implements ActionListener, ActionHandler {

	/**
	 * Creates a screen.
	 * 
	 * @param root Application canvas.
	 */
	public DeviceScanScreen(MenuCanvas root) {
		
		super(root, false, 24, 0);
		
		// Each image is null if its resource cannot be loaded.
		boxImage = AppUtils.loadImage("/media/box.png");
		lensImage = AppUtils.loadImage("/media/lens.png");
		blueImage = AppUtils.loadImage("/media/blue.png");
		dbImage = AppUtils.loadImage("/media/db.png");

		/*
		 * Restore registry
		 */
		
		// Populate menu
		Enumeration e = deviceStore.elements();
		
		// Stored devices go in first, so indices below getKnownCount() always hold them;
		// refreshList, addSelectedToBook and confirmRemove rely on this. Field initializers have
		// already run here, so deviceStore is set.
		while( e.hasMoreElements() ) {
			
			BtDevice dev = (BtDevice) e.nextElement();
			addItem(dev.toString(), dbImage, dev);
			
		}
		
		/*
		 * Compute tip orbit and scan box coordinates
		 */
		computeOrbit();
		computeScanBoxX();
		computeScanBoxY();
		
		/*
		 * Compute message position
		 */
		wrapMessage();
		// wrapMessage must run first, because computeMessageY reads messageView's height.
		computeMessageY();
		
	}

	/**
	 * Device scanner.
	 */
	BluetoothScanner discoverer = new BluetoothScanner();
	
	/**
	 * Images used in the animation.
	 */
	private Image boxImage, lensImage, blueImage;
	
	/**
	 * Image used for stored registered devices.
	 */
	private Image dbImage;	
	
	/**
	 * Device persistent address book.
	 */
	private DeviceRegistry deviceStore = new DeviceRegistry();
	
	/**
	 * Wrapped text.
	 */
	private WrappedText messageView;
	
	/**
	 * Scan box center coordinates (for the tip) and top left corner.
	 */
	private int centerX, centerY, cursorX, cursorY;
	
	/**
	 * Coordinates of the message text.
	 */
	private int messageX, messageY;
	
	/**
	 * Lock for the message fields.
	 */
	private Object messageLock = new Object();
	
	/**
	 * Devices waiting to be added to the list.
	 */
	private Vector pendingDevices = new Vector();
	
	/**
	 * Returns the full size of the device store.
	 *  
	 * @return Device count.
	 */
	public final int getKnownCount() {
		// Every access to deviceStore locks deviceStore itself.
		synchronized( deviceStore ) {
			return deviceStore.size();
		}
	}
	
	/**
	 * Queues a device to be added to the list.
	 * 
	 * @param dev Device.
	 */
	public final void onDeviceFound(BtDevice dev) {
		// Found devices reach the list only when refreshList runs at the end of the inquiry.
		// Vector makes this append thread-safe.
		pendingDevices.addElement(dev);
	}
	
	/**
	 * Called by the scanner when the scan mode gets to an end.
	 * 
	 * @param mode Scan mode value.
	 */
	public final void onInquiryEnded(int mode) {
		
		// Stop timer, if any
		stopPulse();
		
		// Read before refreshList, which empties pendingDevices. It covers only devices found by
		// this inquiry.
		boolean none = pendingDevices.size() <= 0;
		
		// Refresh items, if we found something
		refreshList();
		
		// Show scan done
		setScanning(false, mode == DiscoveryListener.INQUIRY_COMPLETED);
		
		// So as the cursor disappears, if it was moving
		if( isShown() )
			paint(true);
		
		switch(mode) {
			
			// Inquiry completed normally...
			case DiscoveryListener.INQUIRY_COMPLETED: {
				
				if( none ) {
					
					// ...and nothing was found
					LanguageManager l = LanguageManager.getInstance();
					String title = l.getString("gcld", "notfound_title");
					String tip = l.getString("gcld", "notfound_message");					
					addWidget(new ScrollableList(getCanvas(), title, tip, 85, 55, 1, 2));
					
				} else {
					// Items found, look up the missing names
					startNameLookup();
				}
				
				break;
				
			}
			
			// Unexpected error
			case DiscoveryListener.INQUIRY_ERROR: {

				LanguageManager l = LanguageManager.getInstance();
				String title = l.getString("gcld", "error_title");
				String tip = l.getString("gcld", "error_message");					
				addWidget(new ScrollableList(getCanvas(), title, tip, 80, 50, 1, 4));

				break;
			}
			
			// User aborted the search
			case DiscoveryListener.INQUIRY_TERMINATED: {
				
				LanguageManager l = LanguageManager.getInstance();
				String title = l.getString("gcld", "abort_title");
				String tip = l.getString("gcld", "abort_message");					
				addWidget(new ScrollableList(getCanvas(), title, tip, 80, 40, 1, 2));

				break;
			}			
		}
		
	}
	
	/**
	 * Created once, on first use, and announced to the canvas. Synchronized so concurrent callers
	 * share one DeviceMenu.
	 */
	protected final synchronized CommandBar getCommandBar() {
		if( scanController == null ) {
			scanController = new DeviceMenu(this);
			getCanvas().onMenuChanged(scanController);
		}
		return scanController;
	}
	
	private DeviceMenu scanController;
	
	/**
	 * The choice is ignored during an inquiry. With an empty list, choosing starts a scan.
	 */
	protected final void onItemChosen(int index) {
		
		super.onItemChosen(index);
		
		// Do not allow going to the menu while a search
		// is in progress
		if( !discoverer.isInquiring() ) {
		
			// Check for the item pressed
			if( getItemCount() > 0 )
				openSelectedDevice();		// Open device
			else
				startScan();				// Start scan
			
		}
	}	
	
	public final boolean handleKey(KeyInfo keyInfo, int time) {
		
		// Up and down are swallowed during an inquiry. Fire and clear are then left unhandled and
		// return false.
		boolean partial = discoverer.isInquiring();
		
		// Do not allow going up or down if scanning
		if( partial && ( keyInfo.isUp() || keyInfo.isDown() ) )
			return true;	// Swallow keys
		
		// Allow keyboard browsing of the list
		if( super.handleKey(keyInfo, time) )
			return true;
		
		// Else, process the key
		if( !partial && keyInfo.isFire() ) {
			
			// Open the item
			if( getItemCount() > 0 )
				// Open device
				openSelectedDevice();
			else
				// Start scan
				startScan();
			
			return true;
		}
		else if( !partial && keyInfo.isClear() ) {

			// Remove selected object
			confirmRemove();

			return true;
		}
		
		// Key not processed
		return false;
	}
	
	/**
	 * During an inquiry only points below getY() + getHeight() reach the list. The rest return
	 * false without being handled.
	 */
	public final boolean handlePointer(int x, int y, int kind) {
		
		// Disable picking of items if in the top part
		// of the screen while a scan is in progress
		if( !discoverer.isInquiring() || y > getY() + getHeight() ) {
			
			// Normal behavior...
			return super.handlePointer(x, y, kind);
			
		}
		
		// Swallow the rest
		return false;
		
	}	
	
	/**
	 * down recomputes the vertical scan box; up recomputes the horizontal one and rewraps the
	 * message. computeMessageY runs last in every case, using the current messageView.
	 */
	public final void handleSizeChange(boolean up, boolean down) {
		
		// Update tip...
		super.handleSizeChange(up, down);
		
		// Update scan box preferred positions
		if( down )
			computeScanBoxY();
		if( up ) {
			computeScanBoxX();
			// Update text position
			wrapMessage();				
		}
		
		computeMessageY();
	}
	
	public final void setSkin(String s) {
		super.setSkin(s);
		// Same order as in the constructor: wrap first, then center vertically.
		wrapMessage();
		computeMessageY();
	}
	
	protected final void paintContent() {
		
		super.paintContent();
		
		// Show text message
		if( getItemCount() <= 0 ) {
			// The hint is painted only over an empty list.
			drawMessage();
		}
		
		// If a scanner activity is in progress...
		if( discoverer.isInquiring() ) {
			drawScanFrame(true);
		}
		
	}
	
	public final void handleCommand(int id, int ref, Object source) {
		
		// Command 3840 is the id confirmRemove registers on its dialog; ref then carries the
		// dialog result.
		switch(id) {
		
		// Scan
		case 5: {
			startScan();
			break;
		}
		
		// Abort
		case 1: {
			cancelScan();
			break;
		}
		
		// Open
		case 2: {
			openSelectedDevice();
			break;
		}
			
		// Add to address book
		case 3: {
			addSelectedToBook();
			break;
		}
		
		// Delete
		case 4: {
			confirmRemove();
			break;
		}
		
		// Details
		case 6: {
			showDeviceInfo();
			break;
		}
		

		// Delete confirmation result
		case 3840: {
			// Remove device
			onConfirmResult(ref);
			break;
		}
		
		}
		
	}
	
	/**
	 * Called with the result of the removal confirmation dialog.
	 * 
	 * @param result Dialog result.
	 */
	private void onConfirmResult(int result) {
		
		// Only result 2 removes; any other result leaves the list alone. The item goes only if the
		// store removal succeeded.
		switch(result) {

		// Remove selected device
		case 2: {

			int index = getSelectedIndex();
			
			boolean removed = false;
			
			BtDevice source = (BtDevice) getValue(index);

			synchronized( deviceStore ) {
				removed = deviceStore.remove(source);
			}
			
			if( removed ) {
			
				// Update item entry
				beginUpdate();
				removeItem(index);
				// Selection resets to 0 because the removed index may now be past the end.
				setSelectedIndex(0);
				endUpdate();
				
				// Update page
				paint(true);
				
			}
			
			break;
		}
			
		}		
		
	}
	
	/**
	 * Controller for animation thread.
	 */
	PollingThread pulseThread;
	
	/**
	 * Starts animation thread.
	 */
	private synchronized void startPulse() {
		
		setBusy(true);
		
		// Create and start thread, if we don't have one yet
		if( pulseThread == null ) {
			// At most one pulse thread exists; a second start keeps the running one.
			pulseThread = new PollingThread(this);
			pulseThread.start();
		}
		
	}	
	
	/**
	 * Stops animation thread.
	 */
	private synchronized void stopPulse() {
		
		// Stop thread, if we have one
		if( pulseThread != null ) {
			// interrupt does not wait for the thread to end. Clearing the field lets the next
			// startPulse create a new one.
			pulseThread.interrupt();
			pulseThread = null;
		}
		
		setBusy(false);
	}
	
	private void refreshList() {
		
		// Append new items
		beginUpdate();
		// Items from index getKnownCount() up are the previous scan's results. They are dropped
		// before the new ones are appended in discovery order.
		int q = getKnownCount();
		while( q < getItemCount() )
			removeItem(q);
		
		if( pendingDevices.size() > 0 ) {
			
			Enumeration e = pendingDevices.elements();
			while( e.hasMoreElements() ) {
				
				BtDevice dev = (BtDevice) e.nextElement();
				addItem(dev.toString(), FileTypes.iconForDevice(dev), dev);
				
			}
			
			pendingDevices.removeAllElements();
			
		}
		
		endUpdate();
		
	}
	
	/**
	 * Animation state.
	 */
	private int orbitIndex;

	synchronized void advanceOrbit() {
		
		// orbitIndex cycles through 0..sampleCount-1, under the same monitor as the snapshot in
		// drawScanFrame.
		orbitIndex++;
		if( orbitIndex >= sampleCount )
			orbitIndex = 0;
		
	}

	
	final void drawCursorFrame() {
		
		int[] coords = null;
		
		synchronized( this ) {
			coords = new int[] { cursorX, cursorY };
		}

		repaintRect(coords[0], coords[1], rectSide, rectSide);
		
	}
	
	final void drawScanFrame(boolean frameMode) {
		
		int x = 0, y = 0, tipX = 0, tipY = 0, orbitCopy = 0;
		
		// Positions are copied under the lock, so drawing runs without holding this monitor.
		synchronized( this ) {
			
			x = cursorX;
			y = cursorY;
			
			tipX = centerX;
			tipY = centerY;
			
			orbitCopy = orbitIndex;

		}
		
		Graphics g = getGraphics();
		clipGraphics(g);
		
		// frameMode draws the full box image. Otherwise only the cursor square is cleared with a
		// white rounded rectangle.
		if( frameMode )
			g.drawImage(boxImage, tipX, tipY, Graphics.VCENTER | Graphics.HCENTER);
		else {
			// Clear cursor box
			g.setColor(0xFFFFFF);
			g.fillRoundRect(x, y, rectSide, rectSide, 20, 20);
		}
		
		// Draw tip
		g.drawImage(blueImage, tipX - 5, tipY - 5, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(lensImage, tipX + orbitX[orbitCopy], tipY + orbitY[orbitCopy], Graphics.VCENTER | Graphics.HCENTER);
		
		flush();
		
	}
	
	private final void drawMessage() {
		
		WrappedText wt = null;
		int x = 0, y = 0;
		
		// Fields are copied under messageLock, so wrapMessage can replace them while drawing
		// proceeds.
		synchronized( messageLock ) {
			wt = messageView;
			x = messageX;
			y = messageY;
		}
		
		Graphics g = getGraphics();
		clipGraphics(g);
		
		wt.draw(g, x, y, 0, Graphics.HCENTER);
		
		wt = null;
		
		flush();
		
	}	
	
	/* *************************************************************************************** */

	/**
	 * Side of the cursor rectangle.  
	 */
	private final int rectSide = 46;
	
	/**
	 * Tip orbit sample offsets.
	 * 
	 * @see #computeOrbit
	 */
	private int[] orbitX, orbitY;	
	
	/* *************************************************************************************** */	
	
	/**
	 * Orbit sample count.
	 */
	private final int sampleCount = 25;
	
	/**
	 * Radius of tip orbit.
	 */
	private final double orbitRadius = 11.5;
	
	/**
	 * Computes the various parameters defining the animation tip movements.
	 */
	private void computeOrbit() {
		
		// Compute trig
		orbitX = new int[sampleCount];
		orbitY = new int[sampleCount];
		
		// Compute orbit sample coordinates
		double angle = 0.0;
		double step = Math.PI * 2 / sampleCount;
		
		for(int i = 0 ; i < sampleCount ; i++) {
			
			// Sine gives x and cosine gives y, so sample 0 sits 11 px below the center, as screen
			// y grows downward. The step is 2π/25, about 0.251 rad. The cast truncates toward
			// zero, so offsets span -11..11.
			orbitX[i] = (int) ( orbitRadius * Math.sin(angle) );
			orbitY[i] = (int) ( orbitRadius * Math.cos(angle) );
			
			angle += step;
			
		}		
		
	}
	
	/**
	 * Wraps the no-devices message and computes its horizontal center.
	 */
	private void wrapMessage() {
	
		// The message wraps at 90% of the width, e.g. 216 px for 240. messageX is the center,
		// matching the HCENTER anchor in drawMessage.
		int tipWidth = getWidth() * 90 / 100;
		
		WrappedText wt = WrappedText.create(LanguageManager.getInstance().getString("gcld", "nodevices_message"), tipWidth);
				
		// Position of central tip
		synchronized( messageLock ) {
			messageView = wt;
			messageX = getX() + ( getWidth() >> 1 );
		}
		
	}
	
	/**
	 * Computes the top of the message, so that it is vertically centered.
	 */
	private void computeMessageY() {
		
		synchronized( messageLock ) {
			// Subtraction binds tighter than >>, so this is (getHeight() - text height) / 2.
			// Example: height 200 and text 60 give getY() + 70. Taller text gives a negative
			// offset.
			messageY = getY() + ( getHeight() - messageView.getHeight() >> 1 );
		}
		
	}	
	
	/**
	 * Computes the horizontal positions of the scan rectangle
	 * and of its center.
	 */
	private synchronized void computeScanBoxX() {

		// With width 240, cursorX is 97 and centerX is 120.
		cursorX = ( getWidth() - rectSide ) >> 1;
		// Align tip to center
		centerX = getWidth() >> 1;

	}
	
	/**
	 * Computes the vertical positions of the scan rectangle
	 * and of its center.
	 */
	private synchronized void computeScanBoxY() {

		// With height 200, cursorY is getY() + 77 and centerY is getY() + 100.
		cursorY = getY() + ( ( getHeight() - rectSide ) >> 1 );
		centerY = getY() + ( getHeight() >> 1 );
		
	}	
	
	/* *************************************************************************************** */
	
	private void setScanning(boolean b, boolean repaint) {
		
		// Show menu options
		if( ( (DeviceMenu) getCommandBar() ).setSearching(b) )
			refreshCommandBar(repaint);
		
	}
	
	private void openSelectedDevice() {
	
		// Access the items
		BtDevice dev = (BtDevice) getValue(getSelectedIndex());
		
		if( dev != null ) {
		
			// Open a browse page, switch display
			// and start a search operation
			BluetoothDiscovery browse = new BluetoothDiscovery(getCanvas());
			getCanvas().setPage(1, browse);
			
			browse.startSearch(dev);
			
		}
	}	
	
	/**
	 * Begins an inquiry for devices.
	 */
	private void startScan() {
		
		// The lookup thread is stopped before a new inquiry starts.
		stopNameLookup();
		
		// Start scan
		boolean b = false;
		
		try {
			
			b = discoverer.startScan(this);
			
		} catch (Exception e) {
			
			// If startScan throws, a dialog titled with the exception class name is shown. b stays
			// false, so no animation or menu change follows.
			addWidget(new ScrollableList(
				getCanvas(),
				AppUtils.exceptionName(e),
				e.getMessage(),
				80, 60, 1,
				4)
			);
			
		}
		
		if( b ) {
			
			// Add a scan glass...
			startPulse();
			setScanning(true, true);			
			
		}
		
	}
	
	/**
	 * Cancels a scan operation.
	 */
	private void cancelScan() {
		
		// The menu is reset only when stopScan succeeds and the menu still shows searching.
		// getCommandBar creates the menu if needed.
		if( discoverer.stopScan() && ( (DeviceMenu) getCommandBar() ).isSearching() ) {
			
			( (DeviceMenu) getCommandBar() ).setSearching(false);
			refreshCommandBar(true);

		}
		
	}	
	
	private void addSelectedToBook() {
		
		// Check calling mode
		int index = getSelectedIndex();
		
		// Only discovered entries, at or above getKnownCount(), can be added. The copy goes in at
		// index 0, keeping stored devices at the front; the discovered entry stays until the next
		// refreshList.
		if( index != -1 && index >= getKnownCount() && getItemCount() > 0 ) {
		
			boolean b = false;
			
			// Access source
			BtDevice source = (BtDevice) getValue(index);
		
			synchronized( deviceStore ) {
				b = deviceStore.add(source);
			}
			
			if( b ) {
				
				// Update item entry
				beginUpdate();
				insertItem(0, source.toString(), dbImage, source);
				setSelectedIndex(0);
				endUpdate();
				
				// Update page
				paint(true);
				
			}
			else {
				// Error occured: notify
				LanguageManager l = LanguageManager.getInstance();
				
				String title = l.getString("gcld", "noaddbook_title");
				String tip = l.getString("gcld", "noaddbook_message");					
				
				addWidget(new ScrollableList(getCanvas(), title, tip, 80, 40, 1, 4));
			}
			
		}		
		// Else, not a persistent device
		
	}
	
	private void confirmRemove() {
		
		// Check calling mode
		int index = getSelectedIndex();
		
		// Only stored entries can be removed. The answer returns through handleCommand as command
		// 3840, and %1 in the message is replaced by the device name.
		if( index != -1 && index < getKnownCount() && getItemCount() > 0 ) {
		
			// Access source
			BtDevice dev = (BtDevice) getValue(index);
			
			if( dev != null ) {
			
				// Confirm operation
				LanguageManager l = LanguageManager.getInstance();

				String title = l.getString("gcld", "confirm_title");
				String tip = l.getString("gcld", "confirm_message");
				
				ScrollableList dialog = new ScrollableList(
						getCanvas(),
						title,
						AppUtils.format1(tip, dev.toString()),
						80,
						50,
						34,
						2
				);
				
				dialog.setActionHandler(this, 3840, null);
				addWidget(dialog);
				
			}
		}		
		// Else, not a persistent device
		
	}
	
	/**
	 * Shows info about the selected device.
	 */
	private void showDeviceInfo() {
		
		BtDevice dev = (BtDevice) getValue(getSelectedIndex());

		if( dev != null ) {
			
			DeviceInfoForm infoView = new DeviceInfoForm(dev, getCanvas());
			addWidget(infoView);
			
		}		
		
	}
	
	/**
	 * Name lookup thread.
	 */
	ScanThread nameLookupThread;
	
	/**
	 * Starts the name lookup thread.
	 */
	private synchronized void startNameLookup() {
		
		// At most one lookup thread exists. stopNameLookup clears it, so the next completed
		// inquiry starts a fresh one.
		if( nameLookupThread == null ) {
			nameLookupThread = new ScanThread(this);
			nameLookupThread.start();			
		}
		
	}
	
	/**
	 * Stops the name lookup thread.
	 */
	private synchronized void stopNameLookup() {
		
		// Stop the name lookup thread		
		if( nameLookupThread != null ) {			
			nameLookupThread.interrupt();
			nameLookupThread = null;
		}
		
	}	
	
}
