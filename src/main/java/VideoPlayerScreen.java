import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * A screen that plays media content in a loop, with keys and pointer
 * controls for the volume, pausing and closing.
 */
public final class VideoPlayerScreen extends MediaView {
	/**
	 * The file connection to take care of closing.
	 */
	private FileConnection fileConnection;
	
	/**
	 * The input stream to take care of closing.
	 */
	private InputStream inputStream;
	
	/**
	 * The player that plays the media.
	 */
	private Player player;
	
	/**
	 * The volume control for changing the volume on key events.
	 */
	private VolumeControl volumeControl;
	
	/**
	 * The current volume level.
	 */
	private int volume;
	
	/**
	 * The video control to display the video.
	 */
	private VideoControl videoControl;
	
	/**
	 * The timing of the last tap to detect double taps.
	 */
	private long lastTapMillis;

	/**
	 * Create a new video player screen.
	 * @param subtitle the subtitle
	 */
	public VideoPlayerScreen(String subtitle) {
		super(subtitle);
	}
	
	/**
	 * Load and play media of the given file connection.
	 * @param fileConnection the file connection whose media to play
	 * @throws Exception if underlying APIs threw this
	 * @throws OutOfMemoryError if this can't be loaded in memory right now
	 */
	public void load(FileConnection fileConnection)
	throws Exception, OutOfMemoryError {
		this.fileConnection = fileConnection;
		try {
			// The stream overload closes the player and stream on failure. This one also closes
			// the connection before rethrowing.
			load(this.fileConnection.openInputStream());
		} catch (final Exception e) {
			AppUtils.closeQuietly(this.fileConnection);
			throw e;
		} catch (final OutOfMemoryError e) {
			AppUtils.closeQuietly(this.fileConnection);
			throw e;
		}
	}
	
	/**
	 * Load and play the media in the given input stream.
	 * @param inputStream the input stream of the media
	 * @throws Exception if underlying APIs threw this
	 * @throws OutOfMemoryError if this can't be loaded in memory right now
	 */
	public void load(InputStream inputStream)
	throws Exception, OutOfMemoryError {
		this.inputStream = inputStream;
		try {
			if (!AppUtils.isVideoControlSupported()) {
				throw new Exception("MMAPI (JSR 135) not present.");				
			}
			
			// The MIME type comes from the inherited file name. An unrecognized name fails before
			// any player is created.
			final String contentType = FileTypes.videoMimeType(
					this.fileName);
			if (contentType == null) {
				throw new Exception("Unknown content type.");
			}
			
			player = Manager.createPlayer(this.inputStream, contentType);
			// Controls are requested only after realize, since MMAPI does not hand them out for an
			// unrealized player.
			player.realize();
			
			volumeControl = (VolumeControl)player.getControl(
					"VolumeControl");
			// The tracked level starts from the player's own volume, in the range 0 to 100.
			volume = volumeControl.getLevel();
			
			videoControl = (VideoControl)player.getControl(
					"VideoControl");
			videoControl.initDisplayMode(
					VideoControl.USE_DIRECT_VIDEO, this);
			videoControl.setDisplayFullScreen(true);
			videoControl.setVisible(true);
			
			// A loop count of -1 makes the player repeat indefinitely.
			player.setLoopCount(-1);
			
			player.start();
		} catch (final Exception e) {
			// player is still null if the failure came before createPlayer returned.
			if (player != null) {
				player.close();
			}
			AppUtils.closeQuietly(this.inputStream);
			throw e;
		} catch (final OutOfMemoryError e) {
			if (player != null) {
				player.close();
			}
			AppUtils.closeQuietly(this.inputStream);
			throw e;
		}
	}
	
	/**
	 * Paints the media screen background, draws the copyright text, and calls
	 * {@link #drawAcceptButton(Graphics)} to draw the overlay.
	 * @param graphics the graphics to paint with
	 * @see #drawAcceptButton(Graphics)
	 */
	protected void paint(final Graphics graphics) {
		/* Draw background. */
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		
		/* Draw copyright. */
		graphics.setColor(0x777777);
		Fonts.setFont(graphics, 0);
		graphics.drawString("\u00a9 Example Studio", getWidth() >> 1,
				getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
		
		/* Draw overlay. */
		drawAcceptButton(graphics);
	}

	/**
	 * Handles keys: up and down change the volume, fire pauses or resumes
	 * playback, and any other pressed key closes the player.
	 * @param keyInfo information about the key press
	 * @param type the type of key event, 1 for a press
	 * @return true if the key was handled
	 */
	protected final boolean handleCommand(final KeyInfo keyInfo,
			final int type) {
		if (super.handleCommand(keyInfo, type)) {
			return true;
		}
		
		if (keyInfo.isUp()) {
			// Steps of 10 are clamped to 0 through 100, so 95 goes up to 100.
			volume += 10;
			if (volume > 100) {
				volume = 100;
			}
			volumeControl.setLevel(volume);
			return true;
		}
		if (keyInfo.isDown()) {
			volume -= 10;
			if (volume < 0) {
				volume = 0;
			}
			volumeControl.setLevel(volume);
			return true;
		}
		// Only a press toggles playback. State errors from start or stop are ignored.
		if (type == 1 && keyInfo.isFire()) {
			try {
				if (player.getState() == Player.STARTED) {
					player.stop();
				} else {
					player.start();
				}
			} catch (final Exception e) {} 
			return true;
		}
		// Any other pressed key closes the player but still returns false.
		if (type == 1) {
			release();
		}
		return false;
	}
	
	/**
	 * Handle pointer events in the media screen. A double tap or a tap
	 * inside the tap area closes the player.
	 * @param x the horizontal location of the event
	 * @param y the vertical location of the event
	 * @param action the action, 1 for a press
	 * @return true for handled events
	 * @see #isAcceptTapped(int, int)
	 */
	protected final boolean handlePointer(final int x, final int y,
			final int action) {
		if (super.handlePointer(x, y, action)) {
			return true;
		}
		
		/* Detect double taps. */
		if (action == 1) {
			final long millis = System.currentTimeMillis();
			// Two presses within 600 ms close the player. The time is stored only for a press that
			// does not close it.
			if (millis - lastTapMillis <= 600L
					|| isAcceptTapped(x, y)) {
				release();
				return true;
			}
			lastTapMillis = millis;
		}
		return false;
	}
	
	/**
	 * Closes all underlying streams and other resources, and returns
	 * to the previous window.
	 */
	private final void release() {
		// The player is closed before the stream and connection it reads from, then the screen
		// goes back.
		player.close();
		
		AppUtils.closeQuietly(inputStream);
		AppUtils.closeQuietly(fileConnection);
		ScreenNavigator.back();
	}
}
