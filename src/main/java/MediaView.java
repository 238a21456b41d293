import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

/**
 * Abstract screen for viewing different types of media: images, audio, video or even text.
 * Concrete screens may override {@link #handleCommand(KeyInfo, int)} 
 * and {@link #handlePointer(int, int, int)} to provide some action and call it's supermethod in the first line.
 * Supermethods return <b>TRUE </b> if command was processed and don't bother concrete screen any longer.
 */
public abstract class MediaView extends PointerCanvas {
	/**
	 * Name of the media file; its extension tells the type.
	 */
	protected final String fileName;	
	
	/**
	 * Prepares screen for loading media. {@link #load(InputStream)} or {@link #load(FileConnection)} should throw
	 * appropriate exception if given content type is not supported by screen.
	 * @param fileName name of the media file to load.
	 */
	public MediaView(final String fileName) {
		// Media screens always take the full screen.
		setFullScreenMode(true);
		this.fileName = fileName;
	}
	
	/**
	 * Creates a viewer for a given file. Its type is determined basing on file name.
	 * @param fileName name of a media file to display/play.
	 * @return specific viewer that match appropriate media type or null if viewer for a given type is not implemented at all.
	 */
	public final static MediaView create (final String fileName) {
		// The type depends only on the file name. A type with no viewer gives null.
		final String type = FileTypes.typeOf(fileName);
		// Comparisons ignore case, and a null type matches none of them.
		if ("image".equalsIgnoreCase(type)) return new ImageViewer (fileName);
		else if ("audio".equalsIgnoreCase(type)) return new AudioView (fileName);
		else if ("video".equalsIgnoreCase(type)) return new VideoPlayerScreen (fileName);
		else if ("text".equalsIgnoreCase(type)) return new FileViewCanvas (fileName);				
		else return null;
	}
	
	/**
	 * Determines basing on file extension whether it's viewable by one of existing media viewers.
	 * @param fileName name of a file.
	 * @return true if viewer exists.
	 */
	public final static boolean isSupported (final String fileName) {
		final String type = FileTypes.typeOf(fileName);
		// This must accept the same four types that create handles.
		return ("image".equalsIgnoreCase(type) || "audio".equalsIgnoreCase(type) || "video".equalsIgnoreCase(type) || "text".equalsIgnoreCase(type));
	}
	
	/**
	 * Loads media from an opened file.
	 * @param connection connection to the file to read.
	 * @throws Exception if error occurs while reading data or file is corrupted.
	 * @throws OutOfMemoryError if memory is running low or file is too much complicated to decode.
	 */
	public abstract void load (final FileConnection connection) throws Exception, OutOfMemoryError;
	
	/**
	 * Loads media from bytes provided by the given stream.
	 * @param input stream from which bytes of a media file will be used.
	 * @throws Exception if error occurs while reading data or file is corrupted.
	 * @throws OutOfMemoryError if memory is running low or file is too much complicated to decode.
	 */
	public abstract void load (final InputStream input) throws Exception, OutOfMemoryError;
	
	/**
	 * Consumes the command if the superclass has processed it or the game action is 3.
	 * <br/>Returns false in other case, what allows to process additional commands in overriden method.
	 * @param keyCode key code of a key that has produced this action.
	 * @param gameAction game action assigned for the given key.
	 */
	protected boolean handleCommand(final KeyInfo keyCode, final int gameAction) {
		if (super.handleCommand(keyCode, gameAction)) return true;
		// Game action 3 is consumed here, so subclasses never receive it.
		if (gameAction == 3) return true;
		return false;
	}
}
