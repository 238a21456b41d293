import javax.microedition.lcdui.Font;

final class TextAlign {
  public static final int fontAlignment(Font font) {
    if (font != null) {
      switch (font.getSize()) {
      case 8: 
        return 1;
      case 0: 
        return 2;
      case 16: 
        return 3;
      }
    }
    return 0;
  }
  
  public static final int styleAlignment(BitPackedRecord style) {
    if (style != null) {
      switch (style.getMode()) {
      case 0: 
      case 1: 
        return 8;
      case 3: 
        return 16;
      case 2: 
        return 0;
      }
    }
    return 8;
  }
  
  public static final int parseAlignment(String value) {
    if ((value != null) && (value.length() > 0)) {
      try {
        int i = Integer.parseInt(value);
        switch (i) {
        case 0: 
        case 1: 
          return 8;
        case 3: 
          return 16;
        case 2: 
          return 0;
        }
      }
      catch (Exception e) {
        if (value.equalsIgnoreCase("small")) {
          return 8;
        }
        if (value.equalsIgnoreCase("medium")) {
          return 0;
        }
        if (value.equalsIgnoreCase("large")) {
          return 16;
        }
      }
      return -1;
    }
    return -1;
  }
}
