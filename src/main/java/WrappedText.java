/*
 * Holds text broken into styled segments grouped into lines; TextLayouter fills it through
 * addSegment, and draw paints it. Each LineBox records the index of its first segment, its width,
 * its height and its y. A segment marked as a line start opens a new line. height sums every line
 * but the last while segments are added, and create then adds the last line's height. draw starts
 * at the first segment of a chosen line and stops once a line's top reaches the bottom of the
 * clip.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WrappedText {

  //////////////////////////
  // Static factory methods

  public static final WrappedText create( final String text, final int width ) {
    WrappedText result = new TextLayouter().layout( text, width );
    if( result.lines.size() > 0 ) {
      // addSegment adds a line's height only when the next line starts, so the last line is
      // counted here. Three 14-pixel lines give 28 after layout and 42 here.
      result.height += result.getLastLine().getHeight();
    }
    result.maxWidth = width;
    return result;
  }

  ////////////////////
  // Interface methods

  public final int getHeight() {
    return height;
  }

  public final int getHeightFrom( final int lineIndex ) {
    if( lineIndex < 0 || lineIndex >= getLineCount() ) {
      return -1;
    }
    // This is the distance from the line's top to the end of the text: a line at y 14 in a
    // 42-pixel text gives 28.
    return height - ( ( LineBox )lines.elementAt( lineIndex ) ).getY();
  }

  public final int getLineCount() {
    return lines.size();
  }

  public final int getSegmentCount() {
    return segments.size();
  }

  public final void draw( final Graphics graphics,
                          int x,
                          int y,
                          int firstLine,
                          final int anchor )
  {
    if( graphics == null ) {
      return;
    }
    int originX = x;
    int currentX = x;
    int currentY = y;
    BitPackedRecord segment = null;
    LineBox currentLine;
    int topLine = firstLine < 0 ? 0 : firstLine;
    if( topLine >= lines.size() ) {
      return;
    }
    int top = graphics.getClipY();
    int left = graphics.getClipX();
    int bottom = top + graphics.getClipHeight();
    int right = left + graphics.getClipWidth();
    int segmentIndex = ( ( LineBox )lines.elementAt( topLine ) ).getStart();
    for( int i = segmentIndex; i < segments.size(); i++ ) {
      segment = ( BitPackedRecord )segments.elementAt( i );
      // Each line-start segment takes the next LineBox and places x by the anchor. HCENTER
      // subtracts half the line width and RIGHT subtracts all of it. Any other anchor leaves x
      // where the previous segment ended.
      if( segment.isLineStart() ) {
        currentLine = ( LineBox )lines.elementAt( topLine++ );
        switch( anchor ) {
          case Graphics.HCENTER:
            currentX = originX - ( currentLine.getWidth() >> 1 );
            break;
          case Graphics.LEFT:
            currentX = originX;
            break;
          case Graphics.RIGHT:
            currentX = originX - currentLine.getWidth();
            break;
          default:
            break;
        }
        int lineTop = currentY;
        // y moves to the line's bottom because strings are drawn with a BOTTOM anchor.
        currentY += currentLine.getHeight();
        if( lineTop >= bottom ) {
          break;
        }
      }
      // A segment is drawn only if its line bottom lies below the clip top and it starts left of
      // the clip's right edge.
      if( currentY > top && currentX < right ) {
        applyStyle( graphics, segment );
        int position = segment.getOffset();
        int length = segment.getLength();
        graphics.drawString( text.substring( position, position + length ),
                             currentX,
                             currentY,
                             Graphics.BOTTOM | Graphics.LEFT );
        currentX += segment.getWidth();
      }
    }
  }

  WrappedText( final String text ) {
    this.text = text;
    segments = new Vector();
    lines = new Vector();
  }

  final void addSegment( final BitPackedRecord segment,
                         final int segmentWidth,
                         final int rowHeight )
  {
    // Before anything is appended, the last line grows to at least the given width and row height;
    // a null segment does only this.
    if( lines.size() > 0 ) {
      LineBox currentLine = getLastLine();
      if( currentLine.getWidth() < segmentWidth ) {
        currentLine.setWidth( segmentWidth );
      }
      if( currentLine.getHeight() < rowHeight ) {
        currentLine.setHeight( rowHeight );
      }
    }
    if( segment == null ) {
      return;
    }
    segments.addElement( segment );
    if( segment.isLineStart() ) {
      // The previous line's height is added first, so the new line's y equals the total height of
      // the lines above it.
      if( lines.size() > 0 ) {
        height += getLastLine().getHeight();
      }
      lines.addElement( new LineBox( segments.size() - 1,
                                     segmentWidth,
                                     rowHeight,
                                     height ) );
    }
  }

  ///////////////////
  // Helping methods

  private final static void applyStyle( final Graphics graphics,
                                        final BitPackedRecord segment )
  {
    graphics.setColor( segment.getColor() );
    // The face and style come from the segment's flags, and the size comes from
    // TextAlign.fontSize.
    graphics.setFont( Font.getFont( segment.isMonospace()
                                       ? Font.FACE_MONOSPACE
                                       : Font.FACE_PROPORTIONAL,
                                    ( segment.isBold()
                                           ? Font.STYLE_BOLD
                                           : 0 )
                                  | ( segment.isItalic()
                                           ? Font.STYLE_ITALIC
                                           : 0 )
                                  | ( segment.isUnderlined()
                                           ? Font.STYLE_UNDERLINED
                                           : 0 ),
                                    TextAlign.fontSize( segment ) ) );
  }

  private final LineBox getLastLine() {
    return ( LineBox )lines.lastElement();
  }

  private String text;
  private Vector segments;
  private Vector lines;
  private int maxWidth;
  private int height;

}
