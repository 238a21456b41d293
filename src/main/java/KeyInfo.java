/*
 * Wraps one key press as its code, name and game action, and answers what kind of key it is. Soft,
 * clear and power keys match either a key name, compared ignoring case, or a fixed set of device
 * key codes. Digits, star and hash compare the code with the Canvas constants. Directions and fire
 * compare the game action.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyInfo {
  private final int keyCode;
  private final String keyName;
  private final int gameAction;
  
  public KeyInfo(int keyCode, String keyName, int gameAction) {
    this.keyCode = keyCode;
    this.keyName = keyName;
    this.gameAction = gameAction;
  }
  
  public KeyInfo(Canvas canvas, int keyCode) {
    // If getKeyName or getGameAction throws, as can happen for a code with no mapping, the name
    // stays empty and the action stays 0, which matches none of the direction or fire tests.
    String name = "";
    try {
      name = canvas.getKeyName(keyCode);
    }
    catch (Exception e) {}
    
    int action = 0;
    try {
      action = canvas.getGameAction(keyCode);
    }
    catch (Exception e) {}
    
    this.keyCode = keyCode;
    keyName = name;
    gameAction = action;
  }
  
  public final boolean isSoftLeft() {
    // The 7 key also counts as left soft, just as the 9 key counts as right soft below.
    return ("SOFT1".equalsIgnoreCase(keyName)) || (keyCode == -6) || (keyCode == -21) || (keyCode == Canvas.KEY_NUM7);
  }
  
  public final boolean isSoftRight() {
    return ("SOFT2".equalsIgnoreCase(keyName)) || (keyCode == -7) || (keyCode == -22) || (keyCode == Canvas.KEY_NUM9);
  }
  
  public final boolean isClear() {
    return ("CLEAR".equalsIgnoreCase(keyName)) || (keyCode == -8) || (keyCode == -16);
  }
  
  public final boolean isSoftThird() {
    return ("SOFT3".equalsIgnoreCase(keyName)) || (keyCode == -11);
  }
  
  public final boolean isPower() {
    return ("POWER".equalsIgnoreCase(keyName)) || (keyCode == -12);
  }
  
  public final boolean isDigit(int d) {
    // Relies on KEY_NUM0 through KEY_NUM9 being consecutive codes, so isDigit(3) matches KEY_NUM3;
    // a d outside 0 to 9 matches some other code.
    return keyCode == Canvas.KEY_NUM0 + d;
  }
  
  public final boolean isStar() {
    return keyCode == Canvas.KEY_STAR;
  }
  
  public final boolean isHash() {
    return keyCode == Canvas.KEY_POUND;
  }
  
  public final boolean isEnd() {
    // Tests the 0 key; isBottom below tests the same code as isHash.
    return keyCode == Canvas.KEY_NUM0;
  }
  
  public final boolean isBottom() {
    return keyCode == Canvas.KEY_POUND;
  }
  
  public final boolean isUp() {
    return gameAction == Canvas.UP;
  }
  
  public final boolean isDown() {
    return gameAction == Canvas.DOWN;
  }
  
  public final boolean isLeft() {
    return gameAction == Canvas.LEFT;
  }
  
  public final boolean isRight() {
    return gameAction == Canvas.RIGHT;
  }
  
  public final boolean isFire() {
    return gameAction == Canvas.FIRE;
  }
}
