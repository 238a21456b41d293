class LineBox {

  private int startAndLength;
  private int widthAndHeight;

  public LineBox( final int startIndex,
                  final int width,
                  final int height,
                  final int y ) {
    setStart( startIndex );
    setWidth( width );
    setLength( height );
    setHeight( y );
  }

  public final int getHeight() {
    return widthAndHeight & 0xFFFF;
  }

  public final void setHeight( final int height ) {
    widthAndHeight = widthAndHeight & 0xFFFF0000 | height & 0xFFFF;
  }

  public final int getWidth() {
    return ( widthAndHeight >>> 16 ) & 0xFFFF;
  }

  public final void setWidth( final int width ) {
    widthAndHeight = widthAndHeight & 0x0000FFFF | ( width & 0xFFFF ) << 16;
  }

  public final int getLength() {
    return startAndLength & 0xFFF;
  }

  public final void setLength( final int length ) {
    startAndLength = startAndLength & 0xFFFFF000 | length & 0xFFF;
  }

  public final int getStart() {
    return ( startAndLength >>> 12 ) & 0xFFFFF;
  }

  public final void setStart( final int start ) {
    startAndLength = startAndLength & 0xFFF | ( start & 0xFFFFF ) << 12;
  }

}
