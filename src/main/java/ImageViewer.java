import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image viewer. Shows the decoded picture in the centre of the full screen.
 */
public final class ImageViewer extends MediaView {
	/**
	 * Decoded picture of the loaded file.
	 */
	private Image image;
	/**
	 * When was the last click on the screen. Set and updated by UI thread.
	 */
	private long lastKeyTime;
	
	/**
	 * @see MediaView#MediaView(String)
	 */
	public ImageViewer (final String fileName) {
		// The file name is only handed to MediaView; no image exists until one of the load methods
		// succeeds.
		super (fileName);
	}
	/**
	 * Loads picture from a {@link FileConnection} and closes the connection.
	 * @see ImageViewer#load(InputStream)
	 */
	public void load (final FileConnection connection) throws Exception, OutOfMemoryError {
		// If openInputStream throws, the finally still closes the connection; a stream that did
		// open is closed by load(InputStream).
		try { this.load (connection.openInputStream()); }
		finally { AppUtils.closeQuietly (connection); }
	}
	/**
	 * Decodes picture from the given {@link InputStream} and closes the stream.
	 * @throws Exception if reading failed or the picture is corrupted or of unsupported format.
	 */
	public void load (final InputStream input) throws Exception, OutOfMemoryError {
		try { this.image = Image.createImage (input); }
		finally { AppUtils.closeQuietly (input); }
	}
	/**
	 * @see MediaView#paint(Graphics)
	 */
	protected void paint (final Graphics g) {
		g.setColor (0xFFFFFF);
		g.fillRect (0, 0, this.getWidth(), this.getHeight());
		// Shifting by one halves the size, and the anchor centres the picture on that point, so a
		// picture larger than the screen is cropped equally on each side.
		g.drawImage (this.image, this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
		
		this.drawAcceptButton (g);
	}
	/**
	 * Any key with game action 1 leaves the screen.
	 * @param keyCode key code of a key that has produced this action.
	 * @param gameAction gameAction assigned for the given key.
	 */
	protected final boolean handleCommand(final KeyInfo keyCode, final int gameAction) {
		if (super.handleCommand(keyCode, gameAction)) return true;
		
		if (gameAction == 1) ScreenNavigator.back();
		return false;
	}
	/**
	 * Double click or tapping the accept button leaves the screen.
	 * @see #isAcceptTapped(int, int) 
	 */
	protected final boolean handlePointer(final int x, final int y, final int eventId) {
		if (super.handlePointer(x, y, eventId)) return true;
		
		if (eventId == 1) {
			final long now = System.currentTimeMillis();
			// A tap within 600 ms of the previous one is taken as a double click; lastKeyTime
			// starts at zero, so the first tap never qualifies.
			if (now - this.lastKeyTime <= 600 || this.isAcceptTapped (x, y)) {
				ScreenNavigator.back();
				return true;
			}
			// Reached only when the screen stays, so the next tap is timed from this one.
			this.lastKeyTime = now;
		}
		return false;
	}
}
