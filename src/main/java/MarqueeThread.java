/*
 * Slides the title of one list row back and forth inside a clipped box. After a one-second delay
 * it takes a 3-pixel step every 100 ms, redrawing that row's highlight and text each time. The
 * list reads the current shift through offsetOf, which gives zero for every other row. Steps
 * happen only while the view is shown, selected and not busy. interrupt ends the loop, and the
 * finally block puts the offset back to zero.
 */
import javax.microedition.lcdui.Graphics;

final class MarqueeThread
  extends Thread {

  private boolean running;
  private int index;
  private int limit;
  private int x, width;
  private int offset, step;
  private String text;
  private final SelectableList view;

  public MarqueeThread( SelectableList view,
                        int index,
                        int textWidth,
                        int x,
                        int width ) {
    this.view = view;
    this.running = true;
    this.index = index;
    // The extra 10 pixels let the end of the text travel 10 pixels inside the right edge of the
    // box before the direction flips.
    this.limit = textWidth + 10;
    this.x = x;
    this.width = width;
    // A negative step means the text first moves left.
    this.step = -3;
    this.text = view.getTitle( index );
  }

  public final synchronized int offsetOf( int index ) {
    return index == this.index ? this.offset : 0;
  }

  public final synchronized void interrupt() {
    running = false;
    super.interrupt();
  }

  public final synchronized boolean isRunning() {
    return running;
  }

  private final synchronized void advance() {
    offset += step;
  }

  public final void run() {
    try {
      Thread.sleep( 1000 );
      while( isRunning() ) {
        if( view.isShown() && view.isSelected() && !view.isBusy() ) {
          // This is where the text bounces. With width 100 and textWidth 150, limit is 160; moving
          // left, offset -63 gives -63+160=97<100, so the step flips to +3. Moving back, offset 3
          // is above 0, so it flips again.
          if( offset > 0 || offset + limit < width ) {
            step = -step;
          }
          advance();
          // The row's y comes from its position relative to the top visible row.
          int y = SelectableList.itemYOf( view, index - SelectableList.topIndexOf( view ) );
          Graphics graphics = view.getGraphics();
          graphics.setClip( x, y, width, SelectableList.rowHeightOf( view ) );
          // The background colours follow the checked state so that they match the rest of the
          // row; each gradient line covers the text drawn at the previous offset.
          int[] colors = view.isChecked( index )
                       ? SelectableList.focusGradientOf( view )
                       : SelectableList.plainGradientOf( view );
          // Need to redraw part of the highlight
          for( int i = 0, yy = y + 1, xx = x + width - 1;
               i < SelectableList.gradientStepsOf( view );
               i++, yy++ ) {
            graphics.setColor( colors[ i ] );
            graphics.drawLine( x, yy, xx, yy );
          }
          if( text != null ) {
            graphics.setColor( 0x000000 );
            Fonts.setFont( graphics, 0 );
            graphics.drawString( text,
                                 x + offset,
                                 y + SelectableList.textBaselineOf( view ),
                                 Graphics.TOP | Graphics.LEFT );
          }
          // The thread flushes and then requests a repaint of only the gradient band, which is
          // where the text moved.
          view.flush();
          view.repaintRect( x, y + 1, width, SelectableList.gradientStepsOf( view ) );
        }
        // The sleep sits outside the condition, so a hidden or busy view is still polled every 100
        // ms.
        Thread.sleep( 100 );
      }
    } catch( Exception e ) {
      // ignore
    } finally {
      // The offset is reset under the lock, so offsetOf reports 0 once the thread has ended, even
      // after an interrupt or an exception.
      synchronized( this ) {
        this.offset = 0;
      }
    }
  }
}
