import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Audio player. Implementation is based on <i>MMAPI</i>.
 */
public final class AudioView extends MediaView {
	/**
	 * Currently loaded file or null if none.
	 */
	private FileConnection fileConnection;
	/**
	 * Input stream of a currently loaded file that allows to read it without storing whole file in a memory.
	 */
	private InputStream stream;
	/**
	 * Handler of loaded music. Used for volume increasing, decreasing, playing and pausing as well.
	 */
	private Player player;
	/**
	 * Helper object responsible for current audio volume level.
	 */
	private VolumeControl volume;
	/**
	 * Represents saved sound level (0-100).
	 */
	private int level;
	/**
	 * When was the last click on the screen. Set and updated by UI thread.
	 */
	private long lastKeyTime;
	
	/**
	 * @see MediaView#MediaView(String)
	 */
	public AudioView (final String fileName) {
		super (fileName);		
	}	
	/**
	 * Loads audio-file from a {@link FileConnection}.
	 * @see AudioView#load(InputStream)
	 */			
	public void load (final FileConnection connection) throws Exception, OutOfMemoryError {
		// The connection is kept so stopAndRelease can close it later. If loading fails it is
		// closed here and the same error is rethrown.
		this.fileConnection = connection;
		// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to get the
		// same cleanup.
		try { this.load (this.fileConnection.openInputStream()); }
		catch (final Exception e) {
			AppUtils.closeQuietly (this.fileConnection);
			throw e;
		} catch (final OutOfMemoryError e) {
			AppUtils.closeQuietly (this.fileConnection);
			throw e;
		}
	}	
	/**
	 * Loads sound file from the given {@link InputStream}, creates relevant {@link Player} instance and 
	 * {@link VolumeControl} as well. Calls {@link Player#start()}.
	 * @throws Exception if creating {@link Player} or loading data failed or media type is not supported.
	 * This can also mean that MMAPI (JSR 135) is not present on the device.
	 * @see #stopAndRelease()
	 */			
    public void load (final InputStream input) throws Exception, OutOfMemoryError {
    	// The stream is kept so that stopAndRelease can close it after the player.
    	this.stream = input;
    	try {
	    	if (!AppUtils.isVideoControlSupported()) throw new Exception ("MMAPI (JSR 135) not present.");
			// The MIME type comes only from the file name, not from the content.
			final String mime = FileTypes.audioMimeType (fileName);
			if (mime == null) throw new Exception ("Unknown content type.");
			this.player = Manager.createPlayer (this.stream, mime);
			this.player.realize();
			
			// The saved level starts from the player's current volume, so the first up or down
			// step moves from there.
			this.volume = (VolumeControl)this.player.getControl("VolumeControl");
			this.level = this.volume.getLevel();
			
			// A loop count of -1 repeats playback until the player is stopped or closed.
			this.player.setLoopCount (-1);
			this.player.start();
    	} catch (final Exception e) {
    		// On failure the player is closed only if it was created, then the stream is closed.
    		// The FileConnection overload closes the connection.
    		if (this.player != null) this.player.close();
			AppUtils.closeQuietly (this.stream);
    		throw e;
    	} catch (final OutOfMemoryError e) {
			if (this.player != null) this.player.close();
    		AppUtils.closeQuietly (this.stream);
    		throw e;
    	}
    }    
    /**
	 * @see MediaView#paint(Graphics)
	 */
	protected void paint (final Graphics g) {		
		g.setColor (0xFFFFFF);
  		g.fillRect (0, 0, this.getWidth(), this.getHeight());
  		g.setColor (0x777777);
  		Fonts.setFont (g, 0);
  		g.drawString ("\u00a9 Example Studio", this.getWidth() >> 1, this.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
  		
  		this.drawAcceptButton (g);
	}
	/**
	 * Up and down change the volume, fire with game action 1 toggles play/pause,
	 * any other key with game action 1 stops the player and leaves the screen.
	 * @param keyCode key code of a key that has produced this action.
	 * @param gameAction gameAction assigned for the given key.
	 * @see #stopAndRelease()
	 */
	protected final boolean handleCommand(final KeyInfo keyCode, final int gameAction) {
		if (super.handleCommand(keyCode, gameAction)) return true;
		
		if (keyCode.isUp()) {
  			// Volume moves in steps of 10 and is clamped to 0..100, so 95 goes up to 100 and 5
  			// goes down to 0.
  			this.level += 10;
  			if (this.level > 100) this.level = 100;
  			this.volume.setLevel (level);
  		}
  		else if (keyCode.isDown()) {
  			this.level -= 10;
  			if (this.level < 0) this.level = 0;
  			this.volume.setLevel (level);
  		}
  		else if (gameAction == 1 && keyCode.isFire()) {
  			try {
  				if (this.player.getState() == Player.STARTED) {
  					this.player.stop();
  				} else {
  					this.player.start();
  				}
  			} catch (final Exception e) {/* Ignore this, no bug is expected */}
  		} else {
  			// Returning false lets the key be handled further; only game action 1 also stops
  			// playback and leaves the screen.
  			if (gameAction == 1) this.stopAndRelease();
  			return false;
  		}
  		return true;		
	}
	/**
	 * Provides simple player interface: double click or tapping the accept button exits player.
	 * @see #isAcceptTapped(int, int) 
	 */
	protected final boolean handlePointer(final int x, final int y, final int eventId) {
		if (super.handlePointer(x, y, eventId)) return true;
		
		if (eventId == 1) {
			final long now = System.currentTimeMillis();
			// Two taps no more than 600 ms apart count as a double click, e.g. taps at 1000 and
			// 1500 ms exit.
			if (now - this.lastKeyTime <= 600 || this.isAcceptTapped (x, y)) {
				this.stopAndRelease();
				return true;
			}
			// The time is stored only for a tap that did not exit, so the next tap is compared
			// with it.
			this.lastKeyTime = now;
		}
		return false;
	}
	/**
	 * Stops player engine, closes player object and media file handler and exits this screen to the parent one.
	 * <br/>If any error occurs during closing action it will be ignored.
	 */
	private final void stopAndRelease() {
		// The player is closed before the stream it reads from, then the file connection, and only
		// then does the screen go back.
		this.player.close();
		AppUtils.closeQuietly (this.stream);
		AppUtils.closeQuietly (this.fileConnection);
		ScreenNavigator.back();
	}
}
