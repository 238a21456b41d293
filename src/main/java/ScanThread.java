/**
 * Looks up friendly names, one at a time, for discovered devices that have no cached name, and
 * stops early once interrupted. Each name found is written to the list row at the known-device
 * count plus the discovery index. That write is wrapped in beginUpdate and endUpdate when the row
 * is selected. The row is redrawn when the screen is shown and selected. On exit, even after an
 * exception, the thread clears the screen's nameLookupThread field.
 */
final class ScanThread extends Thread {

  private final DeviceScanScreen view;
  private boolean running;

  public ScanThread( final DeviceScanScreen view ) {
    this.view = view;
    this.running = true;
  }

  public final synchronized void interrupt() {
    running = false;
    super.interrupt();
  }

  private final synchronized boolean isRunning() {
    return running;
  }

  public final void run() {
    try {
      int count = view.discoverer.size();
      for( int i = 0; i < count && isRunning(); i++ ) {
        BtDevice device = view.discoverer.get( i );
        if( device != null && device.getCachedName() == null ) {
          String name = device.getFriendlyName( true );
          if( name != null ) {
            int index = view.getKnownCount() + i;
            if( index == view.getSelectedIndex() ) {
              view.beginUpdate();
            }
            view.setTitle( index, name );
            if( index == view.getSelectedIndex() ) {
              view.endUpdate();
            }
            if( view.isShown() && view.isSelected() ) {
              view.drawItem( index );
              view.redrawItem( index );
            }
          }
        }
      }
    } catch( Exception ex ) {
      // ignore
    } finally {
      synchronized( this ) {
        view.nameLookupThread = null;
      }
    }
  }
}
