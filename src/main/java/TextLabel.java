/*
 * Shows text wrapped to a share of the widget's width, centred both ways. layoutText wraps the
 * text and sets the horizontal centre, and centerVertically then places the top using the wrapped
 * height, so it must run after layoutText. The lock guards text, lines and the coordinates, so
 * paintContent draws a consistent snapshot while another thread calls setText.
 */
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends ListBase
{
  private Object lock = new Object();
  private String text;
  private WrappedText lines;
  private int percent;
  private int textX;
  private int textY;

  public TextLabel(MenuCanvas canvas, String value, int percent)
  {
    super(canvas);

    this.text = value;
    // Only 1 to 99 are kept; any other value, such as 0 or 150, means the full width.
    this.percent = (percent > 0 && percent < 100)? percent: 100;
    
    layoutText();
    centerVertically();
  }

  public final void setText(String value)
  {
    synchronized(lock)
    {
      this.text = value;
    }
    
    layoutText();
    centerVertically();
  }

  public final void handleSizeChange(boolean widthChanged, boolean heightChanged)
  {
    super.handleSizeChange(widthChanged, heightChanged);

    // Line breaks depend on width, so a width change re-wraps; a height change only recentres.
    if(widthChanged)
    {
      layoutText();
      centerVertically();
    }
    else
    if(heightChanged)
    {
      centerVertically();
    }
  }

  protected final void paintContent()
  {
    int x, y;
    WrappedText lines;
    
    synchronized(lock)
    {
      x = this.textX;
      y = this.textY;
      lines = this.lines;
    }

    Graphics g = this.getGraphics();

    clipGraphics(g);

    g.setColor(0xffffff);
    g.fillRect(getX(), getY(), getWidth(), getHeight());

    lines.draw(g, x, y, 0, Graphics.HCENTER);

    flush();
  }

  private final void layoutText()
  {
    String text;
    
    synchronized(lock)
    {
      text = this.text;
    }
      
    // Wrapping runs outside the lock; only reading the text and storing the result hold it. For
    // example, width 200 at 60 percent wraps to 120 pixels.
    WrappedText lines = WrappedText.create(text, getWidth() * percent / 100);
    
    synchronized(lock)
    {
      this.lines = lines;
      this.textX = getX() + (getWidth() >> 1);
    }
  }

  private final void centerVertically()
  {
    synchronized(lock)
    {
      // Half of the free height goes above the text. For example, height 100 and text 40 high put
      // the top at getY() + 30; text taller than the widget starts above getY().
      this.textY = getY() + ((getHeight() - lines.getHeight()) >> 1);
    }
  }
}
