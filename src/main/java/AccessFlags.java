/**
 * Holds information about permissions set on a given file.
 * Information can be easily parsed from a collection of single-character strings
 * whose could either be: "R" (reading allowed), "W" (writing allowed) and "D" (deleting allowed).
 */
public class AccessFlags {
	/**
	 * True if reading operations are allowed.
	 */
	public boolean canRead;
	/**
	 * True if writing operations are allowed.
	 */
	public boolean canWrite;
	/**
	 * True if deleting operations are allowed.
	 */
	public boolean canDelete;
	
	/**
	 * Initializes a new {@link AccessFlags} object.
	 * @param canRead reading allowed?
	 * @param canWrite writing allowed?
	 * @param canDelete deleting allowed?
	 */
	public AccessFlags (boolean canRead, boolean canWrite, boolean canDelete) {
		this.canRead = canRead;
		this.canWrite = canWrite;
		this.canDelete = canDelete;
	}
	
	/**
	 * Provides fast, simple and OBEX-compatible serialization of access permissions set.
	 * Every flag is represented as one-character string: "R","W" and "D" or an empty one.
	 * Flags could be easily parsed by {@link #parse(String)} later.
	 * @return collection of current access flags. If nothing is set, empty string is returned.
	 */
	public final String toString() {
		// Flags always come out in R, W, D order, so read plus delete gives "RD". With no flag set
		// the result is an empty string, which parse turns back into all three denied.
		return new StringBuffer().append(canRead ? "R" : "").append(canWrite ? "W" : "").append(canDelete ? "D" : "").toString();
	}
	
	/**
	 * Fast parser for {@link #toString()} result. It will deserialize previously saved access flags stored as collection of single-character strings.
	 * Parsing is case insensitive.
	 * @param serializedFlags result of {@link #toString()} method.
	 * @return new {@link AccessFlags} instance (with parsed flags) or null if given string is null.
	 */
	public final static AccessFlags parse (final String serializedFlags) {
		if (serializedFlags == null) return null;
		// Upper-casing makes "rwd" parse the same as "RWD". Only the presence of each letter is
		// checked, so order, duplicates and any other characters do not change the result.
		final String flags = serializedFlags.toUpperCase();
		final boolean canRead = flags.indexOf("R") != -1;
		final boolean canWrite = flags.indexOf("W") != -1;
		final boolean canDelete = flags.indexOf("D") != -1;
		return new AccessFlags (canRead, canWrite, canDelete);
	}
}
