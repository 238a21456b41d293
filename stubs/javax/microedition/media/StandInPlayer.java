// Stand-in for a JSR-135 Player of the phone's media engine (see Manager): it holds the
// stream it was given and keeps its state (UNREALIZED, REALIZED, PREFETCHED, STARTED,
// CLOSED), loop count, volume (VolumeControl) and, for video, display settings
// (VideoControl), without decoding or playing anything. It implements MicroEmulator's
// own Player interface. Not part of the MIDlet JAR.
package javax.microedition.media;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

final class StandInPlayer implements Player {
    private final InputStream stream;
    private final String type;
    private final Volume volume = new Volume();
    private final Video video;
    private int state = UNREALIZED;
    private int loopCount = 1;

    StandInPlayer(InputStream stream, String type, boolean isVideo) {
        this.stream = stream;
        this.type = type;
        this.video = isVideo ? new Video() : null;
    }

    public void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        state = STARTED;
    }

    public void stop() throws MediaException {
        checkNotClosed();
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        checkNotClosed();
        if (state == STARTED || state == PREFETCHED) {
            state = REALIZED;
        }
    }

    /**
     * Only the state changes: unlike a JSR-135 player, this stub sends no CLOSED event to
     * listeners.
     */
    public void close() {
        state = CLOSED;
    }

    /**
     * Ignores the requested time and returns 0, whereas a JSR-135 player seeks and returns the
     * media time actually set.
     */
    public long setMediaTime(long now) throws MediaException {
        checkRealized();
        return 0;
    }

    /**
     * Always TIME_UNKNOWN in this stub, where a real player reports its current media time when it
     * knows it.
     */
    public long getMediaTime() {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        checkRealized();
        return type;
    }

    public void setLoopCount(int count) {
        checkNotClosed();
        if (state == STARTED) {
            throw new IllegalStateException("Player is started");
        }
        if (count == 0) {
            throw new IllegalArgumentException("count is 0");
        }
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        // No events are sent: nothing plays.
        checkNotClosed();
    }

    public void removePlayerListener(PlayerListener listener) {
        checkNotClosed();
    }

    public Control[] getControls() {
        checkRealized();
        return video == null ? new Control[] {volume} : new Control[] {volume, video};
    }

    public Control getControl(String controlType) {
        if (controlType == null) {
            throw new IllegalArgumentException("controlType is null");
        }
        checkRealized();
        if (controlType.equals("VolumeControl")
                || controlType.equals("javax.microedition.media.control.VolumeControl")) {
            return volume;
        }
        if (controlType.equals("VideoControl")
                || controlType.equals("javax.microedition.media.control.VideoControl")) {
            return video;
        }
        return null;
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    private void checkRealized() {
        checkNotClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("Player is not realized");
        }
    }

    private static final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        public void setMute(boolean mute) {
            muted = mute;
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int level) {
            this.level = level < 0 ? 0 : (level > 100 ? 100 : level);
            return this.level;
        }

        public int getLevel() {
            return level;
        }
    }

    private static final class Video implements VideoControl {
        private int mode = -1;
        private boolean fullScreen;
        private boolean visible;

        public Object initDisplayMode(int mode, Object arg) {
            if (this.mode != -1) {
                throw new IllegalStateException("Display mode already set");
            }
            // JSR-135 also accepts USE_GUI_PRIMITIVE, which returns a GUI object; this stub throws
            // for every mode except USE_DIRECT_VIDEO on a Canvas.
            if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
                throw new IllegalArgumentException("Only USE_DIRECT_VIDEO on a Canvas");
            }
            this.mode = mode;
            return null;
        }

        public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
            checkMode();
            fullScreen = fullScreenMode;
        }

        public void setVisible(boolean visible) {
            checkMode();
            this.visible = visible;
        }

        private void checkMode() {
            if (mode == -1) {
                throw new IllegalStateException("initDisplayMode not called");
            }
        }
    }
}
