// Stand-in for JSR-135's javax.microedition.media.Manager. MicroEmulator 2.0.4 has only
// the audio subset (no video players, and audio needs a sound device); this one shadows
// MicroEmulator's Manager when it comes first on the class path. Its players take the
// stream and keep their state, volume and video display settings without decoding
// anything (see StandInPlayer). Only the member the viewers call. Not part of the MIDlet JAR.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    // The types FileTypes.audioMimeType and FileTypes.videoMimeType give.
    private static final String[] AUDIO_TYPES = {
        "audio/mpeg", "audio/3gp", "audio/aac", "audio/amr", "audio/midi",
        "audio/x-wav", "audio/x-ms-wma", "audio/mmf", "audio/xmf", "audio/x-aiff"
    };
    private static final String[] VIDEO_TYPES = {
        "video/3gpp", "video/avi", "video/mpeg", "video/quicktime", "video/mp4",
        "video/x-ms-wmv", "video/vnd.rn-realvideo"
    };

    private Manager() {
    }

    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        if (contains(AUDIO_TYPES, type)) {
            return new StandInPlayer(stream, type, false);
        }
        if (contains(VIDEO_TYPES, type)) {
            return new StandInPlayer(stream, type, true);
        }
        throw new MediaException("Cannot create a Player for: " + type);
    }

    private static boolean contains(String[] types, String type) {
        for (int i = 0; i < types.length; i++) {
            if (types[i].equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }
}
