/**
 * Record using bit-packed fields for descriptive information.
 */
class BitPackedRecord {
	
	/**
	 * Creates a new record.
	 */
	public BitPackedRecord() {
	}
	
	/**
	 * 13-bit slot number, stored above the 3 lowest bits.
	 */
	private short packedSlot;
	
	/**
	 * Gets the slot number of the represented mapping.
	 * 
	 * @return Slot number.  
	 */
	public final int getSlot() { return ( packedSlot >>> 3 ) & 0x1FFF; }
	
	/**
	 * Sets the slot number of the represented mapping.
	 * 
	 * @param a Slot number.
	 */
	public final void setSlot(int a) { packedSlot = (short) ( ( packedSlot & 0x07 ) | ( ( a & 0x1FFF ) << 3 ) ); }
	
	/**
	 * 22-bit offset in the upper bits, 10-bit length in the lower bits.
	 */
	private int packedOffsetLength;
	
	/**
	 * Gets file offset of represented mapping.
	 * 
	 * @return 22-bit file offset value. 
	 */  
	public final int getOffset() { return ( packedOffsetLength >>> 10 ) & 0x3FFFFF; }
	
	/**
	 * Sets file offset of represented mapping.
	 * 
	 * @param a File offset value (must be 22 bit long). 
	 */  
	public final void setOffset(int a) { packedOffsetLength = ( ( packedOffsetLength & 0x3FF )| ( a & 0x3FFFFF ) << 10 ); }
	
	/**
	 * Gets size of represented mapping.
	 * 
	 * @return Size value (up to 1023).
	 */
	public final int getLength() { return packedOffsetLength & 0x3FF; }
	
	/**
	 * Sets size of represented mapping.
	 * 
	 * @param a Size value (up to 1023).
	 */
	public final void setLength(int a) { packedOffsetLength = ( ( packedOffsetLength & ~0x3FF ) | a & 0x3FF ); }
	
	/**
	 * 24-bit id in the upper bits, then flag A, flag B, 2-bit mode,
	 * flag C, flag D and flag E.
	 */
	private int flagBits;
	
	/** Gets first binary flag. */
	public final boolean isFlagA() { return ( flagBits & 0x40 ) != 0; }
	
	/**
	 * Sets first binary flag.
	 * 
	 * @param a First binary flag.
	 */
	public final void setFlagA(boolean a) { flagBits = ( ( flagBits & 0x7FFFFFBF ) | ( a ? 0x40 : 0 ) ); }
	
	/** Gets the 24-bit identification number. */
	public final int getId() { return ( flagBits >>> 7 ) & 0xFFFFFF; }

	/**
	 * Sets identification number (which can be used for anything, actually).
	 * 
	 * @param a identification number.
	 */
	public final void setId(int a) { flagBits = ( ( flagBits & 0x7F ) | ( a & 0xFFFFFF ) << 7 ); }
	
	/**
	 * Gets second binary flag.
	 */
	public final boolean isFlagB() { return ( flagBits & 0x20 ) != 0; }
	
	/**
	 * Sets second binary flag.
	 * 
	 * @param a Second binary flag.
	 */
	public final void setFlagB(boolean a) { flagBits = ( ( flagBits & 0x7FFFFFDF ) | ( a ? 0x20 : 0 ) ); }
	
	/**
	 * Gets the 2-bit mode value.
	 */
	public final int getMode() { return ( flagBits >>> 3 ) & 0x03; }
	
	/**
	 * Sets the 2-bit mode value.
	 * 
	 * @param a Mode value.
	 */
	public final void setMode(int a) { flagBits = ( ( flagBits & 0x7FFFFFE7 ) | ( a & 0x03 ) << 3 ); }
	
	/**
	 * Gets third binary flag.
	 */
	public final boolean isFlagC() { return ( flagBits & 0x04 ) != 0; }
	
	/**
	 * Sets third binary flag.
	 * 
	 * @param a Third binary flag.
	 */
	public final void setFlagC(boolean a) { flagBits = ( ( flagBits & 0x7FFFFFFB ) | ( a ? 0x04 : 0 ) ); }
	
	/**
	 * Gets fourth binary flag.
	 */
	public final boolean isFlagD() { return ( flagBits & 0x02 ) != 0; }
	
	/**
	 * Sets fourth binary flag.
	 * 
	 * @param a Fourth binary flag.
	 */
	public final void setFlagD(boolean a) { flagBits = ( ( flagBits & 0x7FFFFFFD ) | ( a ? 0x02 : 0 ) ); }
	
	/**
	 * Gets fifth binary flag.
	 */
	public final boolean isFlagE() { return ( flagBits & 0x01 ) != 0; }
	
	/**
	 * Sets fifth binary flag.
	 * 
	 * @param a Fifth binary flag.
	 */
	public final void setFlagE(boolean a) { flagBits = ( ( flagBits & 0x7FFFFFFE ) | ( a ? 0x01 : 0 ) ); }	
	
}
