public final class PlatformVersion {

  /**
   * Returns an encoded version number without the "Jp-" prefix.
   * Major, minor, micro and build are encoded in first (highest) to
   * fourth byte. This means, the string "Jp-1.3.0.1" translates to
   * the value 0x0103000100000000, "Jp-2" is 0x0200000000000000.
   *
   * Returns -1 if the platform is not a Jp.
   */
  static public long getPlatformVersion() {
    String strVersion = System.getProperty( "com.sonyericsson.java.platform" );
    if( strVersion == null ) {
      return -1;
    }
    // Lowercasing makes the prefix match case-insensitive.
    strVersion = strVersion.toLowerCase();
    if( !strVersion.startsWith( "jp-" ) ) {
      return -1;
    }
    strVersion = strVersion.substring( 3 );
    long result = 0;
    int shift = 24 + 32;
    int start = 0;
    int length = strVersion.length();
    // Runs one past the end and treats the end as a dot, so the last number is parsed too.
    for( int i = 0; i <= length; i++ ) {
      char ch = i < length ? strVersion.charAt( i ) : DOT;
      if( ch == DOT ) {
        try {
          // A part that isn't a number leaves its byte 0 but still uses up a shift.
          int number = Integer.parseInt( strVersion.substring( start, i ) );
          result |= ( ( long )number << shift );
        } catch( Exception ex ) {
          // Ignore
        }
        start = i + 1;
        // Each part takes the next lower byte: 56, 48, 40, 32.
        shift -= 8;
      }
    }
    return result;
  }

  private final static int DOT = '.';

}
