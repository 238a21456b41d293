/*
 * Turns a colour string into an RGB int. Names go through a lazily built lookup of red, green and
 * blue, strings starting with '#' are read as hex, and -1 signals any failure.
 */
import java.util.Hashtable;

public final class ColorParser {
	private static Hashtable namedColors = null;

	private static final String[] colorNames = {
			"red", "green", "blue"
	};

	private static final int[] colorValues = {
			0xFF0000, 0x00FF00, 0x0000FF
	};

	public static final int parse(String color) {
		if (color == null || color.length() <= 0) {
			return -1;
		}

		if (color.charAt(0) != '#') {
			return lookupNamed(color);
		// Parse hex
		} else {
			return parseHex(color);
		}
	}

	private static final int lookupNamed(String name) {
		initNamedColors();
		Integer value = (Integer)namedColors.get(name.toLowerCase());
		return value != null ? value.intValue() : -1;
	}

	private static final int parseHex(String color) {
		try {
			// "#00FF00" parses "00FF00" to 0x00FF00. Eight-digit values from 80000000 up overflow
			// int, so they throw and give -1.
			return Integer.parseInt(color.substring(1), 16);
		} catch (Exception e) {
			return -1;
		}
	}
	
	private static final synchronized void initNamedColors() {
		if (namedColors == null) {
			namedColors = new Hashtable();

			for(int i = 0; i < colorNames.length; ++i) {
				namedColors.put(colorNames[i], new Integer(colorValues[i]));
			}
		}

	}
}
