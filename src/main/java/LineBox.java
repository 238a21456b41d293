/**
 * Packs the metrics of one laid-out line into two ints. startAndHeight holds the height in its low
 * 12 bits and the first segment index in its high 20 bits. widthAndY holds y in its low 16 bits
 * and the width in its high 16 bits. Setters mask out-of-range input, so start 5 with height 14
 * packs to 5<<12|14 = 20494, and a height of 4096 reads back as 0.
 */
class LineBox {

  private int startAndHeight;
  private int widthAndY;

  public LineBox( final int startIndex,
                  final int width,
                  final int height,
                  final int y ) {
    setStart( startIndex );
    setWidth( width );
    setHeight( height );
    setY( y );
  }

  public final int getY() {
    return widthAndY & 0xFFFF;
  }

  public final void setY( final int y ) {
    widthAndY = widthAndY & 0xFFFF0000 | y & 0xFFFF;
  }

  public final int getWidth() {
    return ( widthAndY >>> 16 ) & 0xFFFF;
  }

  public final void setWidth( final int width ) {
    widthAndY = widthAndY & 0x0000FFFF | ( width & 0xFFFF ) << 16;
  }

  public final int getHeight() {
    return startAndHeight & 0xFFF;
  }

  public final void setHeight( final int height ) {
    startAndHeight = startAndHeight & 0xFFFFF000 | height & 0xFFF;
  }

  public final int getStart() {
    return ( startAndHeight >>> 12 ) & 0xFFFFF;
  }

  public final void setStart( final int start ) {
    startAndHeight = startAndHeight & 0xFFF | ( start & 0xFFFFF ) << 12;
  }

}
