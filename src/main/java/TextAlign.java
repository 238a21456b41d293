/*
 * Converts between MIDP font sizes and the numeric codes 0 to 3 in both directions, and parses a
 * size given as a number or a word.
 */
import javax.microedition.lcdui.Font;

final class TextAlign {
  /**
   * Small, medium and large give 1, 2 and 3. A null font or any other size gives 0.
   */
  public static final int sizeCode(Font font) {
    if (font != null) {
      switch (font.getSize()) {
      case Font.SIZE_SMALL: 
        return 1;
      case Font.SIZE_MEDIUM: 
        return 2;
      case Font.SIZE_LARGE: 
        return 3;
      }
    }
    return 0;
  }
  
  public static final int fontSize(BitPackedRecord style) {
    // Codes 0 and 1 both give small, and so does any unknown code or a null style.
    if (style != null) {
      switch (style.getSizeCode()) {
      case 0: 
      case 1: 
        return Font.SIZE_SMALL;
      case 3: 
        return Font.SIZE_LARGE;
      case 2: 
        return Font.SIZE_MEDIUM;
      }
    }
    return Font.SIZE_SMALL;
  }
  
  public static final int parseSize(String value) {
    if ((value != null) && (value.length() > 0)) {
      try {
        // A number other than 0 to 3 falls through to -1. A non-numeric value throws and is
        // matched against the words, ignoring case, so "Large" gives SIZE_LARGE.
        int i = Integer.parseInt(value);
        switch (i) {
        case 0: 
        case 1: 
          return Font.SIZE_SMALL;
        case 3: 
          return Font.SIZE_LARGE;
        case 2: 
          return Font.SIZE_MEDIUM;
        }
      }
      catch (Exception e) {
        if (value.equalsIgnoreCase("small")) {
          return Font.SIZE_SMALL;
        }
        if (value.equalsIgnoreCase("medium")) {
          return Font.SIZE_MEDIUM;
        }
        if (value.equalsIgnoreCase("large")) {
          return Font.SIZE_LARGE;
        }
      }
      return -1;
    }
    // Null or empty input gives -1.
    return -1;
  }
}
