/*
 * Classifies file names and Bluetooth devices into icons, type names and MIME types. Extensions
 * are compared case-insensitively against fixed per-category tables. Categories are tried in
 * order: image, audio, video, text, executable, archive, web, theme, and the first match wins.
 * Unmatched names fall back to a generic icon or "none". MIME lookups use index ranges into the
 * audio and video tables, so reordering those arrays changes the results. Images are cached by
 * resource path in a Hashtable created on first use.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class FileTypes {

	private static final String[] imageExtensions = {
			"gif", "jpg", "png", "bmp", "tif", "wbm", "wbmp", "jpeg"
	};
	/**
	 * Order is significant for audioMimeType: 0-5 are mpeg, 6-9 are 3gp, 10 is aac, 11 is amr,
	 * 12-13 are midi, 14-15 are wav, 16 is wma, 17 is mmf, 18 is xmf and 19 is aiff. Entries 20-22
	 * (ogg, ac3, au) get no MIME type.
	 */
	private static final String[] audioExtensions = {
			"mp1", "mp2", "mp3", "mpu", "mpa", "mpga", "m4a", "m4p", "m4b", "m4r", "aac",
			"amr", "mid", "midi", "wav", "wave", "wma", "mmf", "xmf", "aif", "ogg", "ac3", "au"
	};
	/**
	 * Order is significant for videoMimeType: 0-1 are 3gpp, 2 is avi, 3-4 are mpeg, 5 is
	 * quicktime, 6-12 are mp4, 13 is wmv and 14-15 are realvideo. Entry 16 (amv) gets no MIME
	 * type.
	 */
	private static final String[] videoExtensions = {
			"3gp", "3g2", "avi", "mpg", "mpeg", "mov", "mp4", "m4v", "flv", "f4v", "f4p",
			"f4a", "f4b", "wmv", "rm", "rv", "amv"
	};
	private static final String[] textExtensions = {
			"txt", "doc", "pdf", "ps", "csv", "rtf", "ini", "log"
	};
	private static final String[] executableExtensions = {
			"jar", "sis", "sisx", "exe", "jad"
	};
	private static final String[] archiveExtensions = {
			"zip", "gz", "tar", "tgz", "rar", "bz2", "cab", "7z", "lha", "lhz", "arj"
	};
	private static final String[] webExtensions = {
			"htm", "html", "xml", "xhtml", "css", "php", "php5", "asp", "js"
	};
	private static final String[] themeExtensions = {
			"thm", "nth", "utz", "mif", "sdt", "col", "scs"
	};

	private static Hashtable imageCache;

	/**
	 * Returns null for a null path or when creation fails. Failures are not cached, so a missing
	 * resource is tried again on every call.
	 */
	public static final Image loadImage(String icon) {
		if(icon == null) return null;

		if(imageCache == null) {
			imageCache = new Hashtable();
		}
		Image img = (Image)imageCache.get(icon);
		if(img == null) {
			try {
				img = Image.createImage(icon);
				imageCache.put(icon, img);
			}
			catch(Exception e) {}
		}

		return img;
	}

	public static final Image iconForDevice(BtDevice device) {
		if(device == null) return null;

		String string = null;
		// Major classes 1 to 6 each have their own icon; every other value gets the ghost icon.
		switch(device.getMajorClass()) {
			case 1:
				string = "/media/pc.png";
			break;
			case 2:
				string = "/media/phone.png";
			break;
			case 3:
				string = "/media/lan.png";
			break;
			case 4:
				string = "/media/audio.png";
			break;
			case 5:
				string = "/media/joystick.png";
			break;
			case 6:
				string = "/media/imaging.png";
			break;
			default:
				string = "/media/ghost.png";
		}

		return loadImage(string);
	}

	public static final Image iconForFile(String file) {
		if(file == null) return null;

		String extension = AppUtils.getExtension(file);
		// A name whose extension comes back null skips every table and gets the generic file icon.
		// "Song.MP3" matches "mp3" ignoring case and gets the music icon.
		if(extension != null) {
			if(matchesExtension(imageExtensions, extension)) {
				return loadImage("/media/image.png");
			}
			else if(matchesExtension(audioExtensions, extension)) {
				return loadImage("/media/music.png");
			}
			else if(matchesExtension(videoExtensions, extension)) {
				return loadImage("/media/movie.png");
			}
			else if(matchesExtension(textExtensions, extension)) {
				return loadImage("/media/text.png");
			}
			else if(matchesExtension(executableExtensions, extension)) {
				return loadImage("/media/exec.png");
			}
			else if(matchesExtension(archiveExtensions, extension)) {
				return loadImage("/media/zip.png");
			}
			else if(matchesExtension(webExtensions, extension)) {
				return loadImage("/media/net.png");
			}
			else if(matchesExtension(themeExtensions, extension)) {
				return loadImage("/media/thm.png");
			}
		}

		return loadImage("/media/file.png");
	}

	public static final Image iconForPath(String path) {
		// A path that AppUtils reports as a bare scheme gets the drive icon; any other path gets
		// the folder-path icon.
		return AppUtils.isSchemeOnly(path)
					? loadImage("/media/drive.png")
					: loadImage("/media/path.png");
	}

	public static final String typeOf(String file) {
		// Returns null only for a null name; a name with no known extension gives "none".
		if(file == null) return null;

		String extension = AppUtils.getExtension(file);
		if(extension != null) {
			if(matchesExtension(imageExtensions, extension)) {
				return "image";
			}
			else if(matchesExtension(audioExtensions, extension)) {
				return "audio";
			}
			else if(matchesExtension(videoExtensions, extension)) {
				return "video";
			}
			else if(matchesExtension(textExtensions, extension)) {
				return "text";
			}
			else if(matchesExtension(executableExtensions, extension)) {
				return "executable";
			}
			else if(matchesExtension(archiveExtensions, extension)) {
				return "archive";
			}
			else if(matchesExtension(webExtensions, extension)) {
				return "web_page";
			}
			else if(matchesExtension(themeExtensions, extension)) {
				return "theme";
			}
		}

		return "none";
	}

	public static final String audioMimeType(String file) {
		if(file == null) return null;

		String extension = AppUtils.getExtension(file);
		if(extension != null) {
			// Example: "track.m4a" matches index 6 and falls in 6-9, so the result is "audio/3gp".
			if(matchesExtensionRange(audioExtensions, extension, 0, 5)) {
				return "audio/mpeg";
			}
			else if(matchesExtensionRange(audioExtensions, extension, 6, 9)) {
				return "audio/3gp";
			}
			else if(matchesExtensionRange(audioExtensions, extension, 10, 10)) {
				return "audio/aac";
			}
			else if(matchesExtensionRange(audioExtensions, extension, 11, 11)) {
				return "audio/amr";
			}
			else if(matchesExtensionRange(audioExtensions, extension, 12, 13)) {
				return "audio/midi";
			}
			else if(matchesExtensionRange(audioExtensions, extension, 14, 15)) {
				return "audio/x-wav";
			}
			else if(matchesExtensionRange(audioExtensions, extension, 16, 16)) {
				return "audio/x-ms-wma";
			}
			else if(matchesExtensionRange(audioExtensions, extension, 17, 17)) {
				return "audio/mmf";
			}
			else if(matchesExtensionRange(audioExtensions, extension, 18, 18)) {
				return "audio/xmf";
			}
			else if(matchesExtensionRange(audioExtensions, extension, 19, 19)) {
				return "audio/x-aiff";
			}
		}

		return null;
	}

	public static final String videoMimeType(String file) {
		if(file == null) return null;

		String extension = AppUtils.getExtension(file);
		if(extension != null) {
			// Example: "clip.flv" matches index 8 and falls in 6-12, so the result is "video/mp4".
			if(matchesExtensionRange(videoExtensions, extension, 0, 1)) {
				return "video/3gpp";
			}
			else if(matchesExtensionRange(videoExtensions, extension, 2, 2)) {
				return "video/avi";
			}
			else if(matchesExtensionRange(videoExtensions, extension, 3, 4)) {
				return "video/mpeg";
			}
			else if(matchesExtensionRange(videoExtensions, extension, 5, 5)) {
				return "video/quicktime";
			}
			else if(matchesExtensionRange(videoExtensions, extension, 6, 12)) {
				return "video/mp4";
			}
			else if(matchesExtensionRange(videoExtensions, extension, 13, 13)) {
				return "video/x-ms-wmv";
			}
			else if(matchesExtensionRange(videoExtensions, extension, 14, 15)) {
				return "video/vnd.rn-realvideo";
			}
		}

		return null;
	}

	private static final boolean matchesExtension(
									String[] exts,
									String extension) {
		return matchesExtensionRange(exts, extension, 0, exts.length - 1);
	}

	private static final boolean matchesExtensionRange(
										String[] exts,
										String extension,
										int from,
										int to) {
		// Both bounds are inclusive, so a single entry is checked with from equal to to.
		for(int i = from; i <= to; i++) {
			if(exts[i].equalsIgnoreCase(extension)) {
				return true;
			}
		}

		return false;
	}
}
