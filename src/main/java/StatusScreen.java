/*
 * Shows a selectable list under a header bar that holds a root icon and the current browse path.
 * It paints a grey message when the list is empty and a centred wait overlay while busy. Each
 * navigation call stops any path scroller, changes the model under its lock, then measures the
 * path again. If the path is wider than the space after the icon, that step starts a ScrollThread.
 * Icons and bar metrics are static, set up once for all screens. The static accessors at the end
 * let ScrollThread read the layout and repaint the path.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StatusScreen extends SelectableList {

  private static Image rootIcon;
  private static Image waitIcon;
  private static Image boxIcon;

  private static int barHeight;
  private static int gap;
  private static int iconY;
  private static int textX, textY;

  private BrowseModel model;
  private String emptyMessage;

  private ScrollThread pathScroller;

  private int textWidth;

  public StatusScreen( MenuCanvas menuCanvas,
                       boolean multiSelect,
                       BrowseModel model )
  {
    super( menuCanvas, multiSelect, 14, 0 );
    this.emptyMessage = LanguageManager.getInstance().getString( "gclf", "empty_message" );
    // Navigation works on a new BrowseModel built from the given one, and every model access below
    // locks on this instance.
    this.model = new BrowseModel( model );
    // Icons must be loaded before computeLayout, because the layout reads the root icon's size.
    loadIcons();
    computeLayout();
    // The top margin reserves the header bar plus the gap, so list rows start below the header.
    setTopMargin( barHeight + gap );
  }

  public final void addFile( String title, Object item ) {
    addItem( title, FileTypes.iconForFile( title ), item );
  }

  public final void addFolder( String path, Object item ) {
    addItem( path, FileTypes.iconForPath( path ), item );
  }

  public final BrowseModel getModel() {
    synchronized( model ) {
      return model;
    }
  }

  public final boolean isAtRoot() {
    synchronized( model ) {
      return model.isRoot();
    }
  }

  public final void navigateInto( String name ) {
    stopPathScroll();
    synchronized( model ) {
      model.enter( name );
    }
    updateWidth();
  }

  public final void clearPath() {
    stopPathScroll();
    synchronized( model ) {
      model.setPath( null );
    }
    updateWidth();
  }

  public final boolean navigateUp() {
    stopPathScroll();
    try {
      synchronized( model ) {
        return model.goUp();
      }
    } finally {
      // The path width is measured again even if goUp throws; the result of goUp is still returned
      // from inside the lock.
      updateWidth();
    }
  }

  public void handleSizeChange( boolean width, boolean height ) {
    super.handleSizeChange( width, height );
    // Only a width change can decide whether the path fits, so only then is the scroller stopped
    // and possibly restarted.
    if( width ) {
      stopPathScroll();
      updateWidth();
    }
  }

  public void setSkin( String text ) {
    super.setSkin( text );
    // The string is fetched outside the lock and assigned under this monitor, which
    // paintEmptyMessage also holds when it reads the field.
    String message = LanguageManager.getInstance().getString( "gclf", "empty_message" );
    synchronized( this ) {
      this.emptyMessage = message;
    }
  }

  protected final void paintContent() {
    super.paintContent();
    paintHeader();
    // The message is painted after the list content, so it appears over the empty list area.
    if( getItemCount() <= 0 ) {
      paintEmptyMessage();
    }
    if( isBusy() ) {
      paintBusy( false );
    }
  }

  protected final void paintBusy( boolean increment ) {
    Graphics graphics = getGraphics();
    clipGraphics( graphics );
    graphics.drawImage( boxIcon,
                        getWidth() >>> 1,
                        getY() + ( getHeight() >>> 1 ),
                        Graphics.VCENTER | Graphics.HCENTER );
    graphics.drawImage( waitIcon,
                        getWidth() >>> 1,
                        getY() + ( getHeight() >>> 1 ),
                        Graphics.VCENTER | Graphics.HCENTER );
    flush();
    // When increment is false, the overlay is only drawn and flushed, and no repaint region is
    // requested.
    if( increment ) {
      int width = boxIcon.getWidth();
      int height = boxIcon.getHeight();
      // Subtraction binds tighter than >>>, so this is (getWidth() - width) / 2. A width of 176
      // with a 40-pixel box gives x = 68.
      repaintRect( getWidth() - width >>> 1,
                   getY() + ( getHeight() - height >>> 1 ),
                   width,
                   height );
    }
  }

  private final String currentPath() {
    String path;
    synchronized( model ) {
      // A root or null path falls back to the localized root label.
      path = model.isRoot() ? null : model.getPath();
    }
    return path != null
         ? path
         : LanguageManager.getInstance().getString( "common", "root" );
  }

  private final void paintEmptyMessage() {
    Graphics graphics = getGraphics();
    clipGraphics( graphics );
    graphics.setColor( 0x888888 );
    Fonts.setFont( graphics, 0 );
    String message;
    synchronized( this ) {
      message = emptyMessage;
    }
    int y = Fonts.measure( 0, getY() + getTopMargin(), getHeight() - getTopMargin() );
    graphics.drawString( message,
                         getWidth() >>> 1,
                         y,
                         Graphics.HCENTER | Graphics.TOP );
    flush();
  }

  private final void paintHeader() {
    Graphics graphics = getGraphics();
    clipGraphics( graphics );
    graphics.setColor( 0xFFFFFF );
    graphics.fillRect( getX(), getY(), getWidth(), getTopMargin() );
    int y = getY() + barHeight;
    graphics.setStrokeStyle( Graphics.DOTTED );
    graphics.setColor( 0x666666 );
    // A dotted separator is drawn across the full width, exactly barHeight below the top of the
    // screen.
    graphics.drawLine( 0, y + 0, getWidth() - 1, y + 0 );
    graphics.setStrokeStyle( Graphics.SOLID );
    graphics.drawImage( rootIcon,
                        3,
                        getY() + iconY,
                        Graphics.TOP | Graphics.LEFT );
    // The path is drawn at the scroller's current offset, or at 0 when no scroller runs.
    paintPath( graphics, getPathOffset() );
    flush();
  }

  private final void paintPath( Graphics graphics, int x ) {
    // The clip confines the path to the bar right of the icon, so a scrolled path never covers the
    // icon.
    graphics.setClip( textX, getY(), getWidth() - textX, barHeight );
    graphics.setColor( 0x4040FF );
    Fonts.setFont( graphics, 0 );
    graphics.drawString( currentPath(),
                         textX + x,
                         getY() + textY,
                         Graphics.TOP | Graphics.LEFT );
  }

  private final static void loadIcons() {
    if( rootIcon == null ) {
      rootIcon = AppUtils.loadImage( "/media/root.png" );
    }
    if( waitIcon == null ) {
      waitIcon = AppUtils.loadImage( "/media/wait.png" );
    }
    if( boxIcon == null ) {
      boxIcon = AppUtils.loadImage( "/media/box.png" );
    }
  }

  private final static void computeLayout() {
    // barHeight 0 marks the metrics as not yet computed. A row is as tall as the larger of the
    // font value and the icon height, and the icon is centred in it: rowHeight 16 with a 12-pixel
    // icon gives iconY 2. textX is a 3-pixel margin, the icon width, then 2 pixels of spacing.
    if( barHeight == 0 ) {
      int iconHeight = rootIcon.getHeight();
      int rowHeight = Math.max( Fonts.getRowCount( 0 ), iconHeight );
      iconY = 0 + ( rowHeight - iconHeight >> 1 );
      textY = Fonts.measure( 0, 0, rowHeight );
      barHeight = 0 + rowHeight + 0;
      textX = 3 + rootIcon.getWidth() + 2;
      gap = 2;
    }
  }

  private final synchronized int getPathOffset() {
    return pathScroller != null ? pathScroller.getOffset() : 0;
  }

  private final synchronized void updateWidth() {
    textWidth = Fonts.stringWidth( 0, currentPath() );
    // A scroller starts only if none is running and the path is wider than the bar space. For
    // example, width 176 with a 16-pixel icon leaves 176 - 21 = 155 pixels.
    if( pathScroller == null && textWidth > getWidth() - textX ) {
      pathScroller = new ScrollThread( this );
      pathScroller.start();
    }
  }

  private final synchronized void stopPathScroll() {
    if( pathScroller != null ) {
      // The scroller is interrupted and the field cleared, so the next updateWidth can start a
      // fresh one.
      pathScroller.interrupt();
      pathScroller = null;
    }
  }

  //////////////////////////////////////////
  // Method accessors for ScrollThread

  static int getTextX() {
    return textX;
  }

  static int getTextWidth( StatusScreen screen ) {
    return screen.textWidth;
  }

  static int getBarHeight() {
    return barHeight;
  }

  static void paintPathOf( StatusScreen screen, Graphics graphics, int x ) {
    screen.paintPath( graphics, x );
  }

}
