/**
 * A read cursor over a string whose position is always clamped to 0 through the length; null text
 * counts as empty. peek and peekAt return the character as an int, or -1 outside the text.
 * readRange returns up to length characters from position plus offset, cut at the end, or null
 * when that start lies outside the text.
 */
class StringCursor
{
  private String text;
  private int length;
  private int position;

  public StringCursor(String text)
  {
    this.text = text;
    this.length = this.text != null? this.text.length(): 0;
  }

  public final int getPosition()
  {
    return position;
  }

  public final void move(int delta)
  {
    position += delta;

    if(position < 0)
      position = 0;

    if(position > length)
      position = length;
  }

  public final int peek()
  {
    return peekAt(0);
  }

  public final int peekAt(int delta)
  {
    int idx = this.position + delta;

    if(idx < 0 || idx >= length)
      return -1;

    return this.text.charAt(idx);
  }

  public final String readAhead(int length)
  {
    return readRange(length, 0);
  }

  public final String readRange(int length, int offset)
  {
    int begin = this.position + offset;

    if(begin < 0 || begin >= this.length)
      return null;

    int end = begin + length;

    if(end > this.length)
      end = this.length;

    return text.substring(begin, end);
  }
}
