/**
 * Style and position of a wrapped-text segment, in bit-packed fields.
 */
class BitPackedRecord {
	
	/**
	 * Creates a new record.
	 */
	public BitPackedRecord() {
	}
	
	/**
	 * 13-bit width, stored above the 3 lowest bits.
	 */
	private short packedWidth;
	
	/**
	 * Gets the width of the segment in pixels.
	 * 
	 * @return Width.  
	 */
	public final int getWidth() { return ( packedWidth >>> 3 ) & 0x1FFF; }
	
	/**
	 * Sets the width of the segment in pixels.
	 * 
	 * @param a Width.
	 */
	public final void setWidth(int a) { packedWidth = (short) ( ( packedWidth & 0x07 ) | ( ( a & 0x1FFF ) << 3 ) ); }
	
	/**
	 * 22-bit offset in the upper bits, 10-bit length in the lower bits.
	 */
	private int packedOffsetLength;
	
	/**
	 * Gets the offset of the segment in the text.
	 * 
	 * @return 22-bit offset value. 
	 */  
	public final int getOffset() { return ( packedOffsetLength >>> 10 ) & 0x3FFFFF; }
	
	/**
	 * Sets the offset of the segment in the text.
	 * 
	 * @param a Offset value (must be 22 bit long). 
	 */  
	public final void setOffset(int a) { packedOffsetLength = ( ( packedOffsetLength & 0x3FF )| ( a & 0x3FFFFF ) << 10 ); }
	
	/**
	 * Gets the length of the segment in characters.
	 * 
	 * @return Length value (up to 1023).
	 */
	public final int getLength() { return packedOffsetLength & 0x3FF; }
	
	/**
	 * Sets the length of the segment in characters.
	 * 
	 * @param a Length value (up to 1023).
	 */
	public final void setLength(int a) { packedOffsetLength = ( ( packedOffsetLength & ~0x3FF ) | a & 0x3FF ); }
	
	/**
	 * 24-bit color in the upper bits, then the line start, monospace,
	 * 2-bit size code, bold, underlined and italic flags.
	 */
	private int styleBits;
	
	/** Gets whether the segment starts a line. */
	public final boolean isLineStart() { return ( styleBits & 0x40 ) != 0; }
	
	/**
	 * Sets whether the segment starts a line.
	 * 
	 * @param a Line start flag.
	 */
	public final void setLineStart(boolean a) { styleBits = ( ( styleBits & 0x7FFFFFBF ) | ( a ? 0x40 : 0 ) ); }
	
	/** Gets the 24-bit RGB color. */
	public final int getColor() { return ( styleBits >>> 7 ) & 0xFFFFFF; }

	/**
	 * Sets the RGB color.
	 * 
	 * @param a color.
	 */
	public final void setColor(int a) { styleBits = ( ( styleBits & 0x7F ) | ( a & 0xFFFFFF ) << 7 ); }
	
	/**
	 * Gets whether the font is monospace.
	 */
	public final boolean isMonospace() { return ( styleBits & 0x20 ) != 0; }
	
	/**
	 * Sets whether the font is monospace.
	 * 
	 * @param a Monospace flag.
	 */
	public final void setMonospace(boolean a) { styleBits = ( ( styleBits & 0x7FFFFFDF ) | ( a ? 0x20 : 0 ) ); }
	
	/**
	 * Gets the 2-bit font size code (1 small, 2 medium, 3 large).
	 */
	public final int getSizeCode() { return ( styleBits >>> 3 ) & 0x03; }
	
	/**
	 * Sets the 2-bit font size code.
	 * 
	 * @param a Size code.
	 */
	public final void setSizeCode(int a) { styleBits = ( ( styleBits & 0x7FFFFFE7 ) | ( a & 0x03 ) << 3 ); }
	
	/**
	 * Gets whether the font is bold.
	 */
	public final boolean isBold() { return ( styleBits & 0x04 ) != 0; }
	
	/**
	 * Sets whether the font is bold.
	 * 
	 * @param a Bold flag.
	 */
	public final void setBold(boolean a) { styleBits = ( ( styleBits & 0x7FFFFFFB ) | ( a ? 0x04 : 0 ) ); }
	
	/**
	 * Gets whether the font is underlined.
	 */
	public final boolean isUnderlined() { return ( styleBits & 0x02 ) != 0; }
	
	/**
	 * Sets whether the font is underlined.
	 * 
	 * @param a Underlined flag.
	 */
	public final void setUnderlined(boolean a) { styleBits = ( ( styleBits & 0x7FFFFFFD ) | ( a ? 0x02 : 0 ) ); }
	
	/**
	 * Gets whether the font is italic.
	 */
	public final boolean isItalic() { return ( styleBits & 0x01 ) != 0; }
	
	/**
	 * Sets whether the font is italic.
	 * 
	 * @param a Italic flag.
	 */
	public final void setItalic(boolean a) { styleBits = ( ( styleBits & 0x7FFFFFFE ) | ( a ? 0x01 : 0 ) ); }	
	
}
