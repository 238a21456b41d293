/*
 * Draws a list of text rows, each with an icon column, and walks an active row through them to
 * show step-by-step progress. restartProgress clears all status icons, makes row 0 active and
 * starts an AnimationThread that drives the cursor sprite. Each setItemResult stores an ok or ko
 * icon for the active row and moves to the next. The run ends on a failure or after the last row.
 * Icons and row metrics are static, so they are loaded and computed once and shared by every
 * instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ListView extends ListBase
{
  /**
   * Loaded on first construction and never reloaded.
   */
  private static Image selectIcon;
  private static Image okIcon;
  private static Image koIcon;

  private Vector items;
  /**
   * Parallel to items, holding an Image or null per row; addItem appends null so both vectors stay
   * the same length.
   */
  private Vector statuses;
  private Thread animator;
  Sprite cursorSprite;

  /**
   * The row under the animated cursor, or -1 when no run is in progress.
   */
  private int activeIndex;

  static int iconOffset;
  /**
   * iconSize plus one pixel for the separator line that paintContent draws at the bottom of each
   * row.
   */
  static int rowHeight;
  private static int iconSize;

  public ListView(MenuCanvas canvas)
  {
    super(canvas);
    
    loadIcons();
    computeMetrics();

    activeIndex = -1;

    items = new Vector();
    statuses = new Vector();
    // Frames are 24 by 32 pixels cut from the select icon.
    cursorSprite = new Sprite(selectIcon, 24, 32);
  }

  protected final void addItem(String item)
  {
    if(item != null)
    {
      items.addElement(item);
      statuses.addElement(null);
    }
  }

  protected final void setItem(int index, String value)
  {
    if(value != null && index >= 0 && index < items.size())
    {
      synchronized(items)
      {
        items.setElementAt(value, index);
      }
    }
  }

  protected final void restartProgress()
  {
    // Stops any old animator before resetting, so startAnimator below creates a fresh thread and
    // only one runs.
    stopAnimator();

    synchronized(this)
    {
      activeIndex = 0;

      for(int i = 0; i < statuses.size(); i++)
        statuses.setElementAt(null, i);
    }

    if(isShown() && isSelected() && items.size() > 0)
    {
      paintItem(getGraphics(), 0);

      flush();

      // Only row 0 is repainted, since it alone changes to show the cursor.
      repaintRect(getX(), getY() + 0, getWidth(), rowHeight);
    }

    startAnimator();
  }

  protected final void setItemResult(boolean successCode)
  {
    int oldIndex, newIndex;

    synchronized(this)
    {
      if(-1  == activeIndex)
        return;

      oldIndex = activeIndex;

      // The icon is written while activeIndex still points at the finished row.
      statuses.setElementAt(successCode? ListView.okIcon: koIcon, activeIndex);

      // A failure or the last item ends the run
      if(!successCode || ++activeIndex >= items.size())
      {
        stopAnimator();
        activeIndex = -1;
      }

      newIndex = activeIndex;
    }

    if(isShown() && isSelected())
    {
      Graphics g = getGraphics();

      paintItem(g, oldIndex);

      int totalItems = 0;

      if(newIndex != -1)
      {
        paintItem(g, newIndex);
        totalItems++;
      }

      flush();

      // newIndex is always oldIndex + 1 when not -1, so shifting by totalItems repaints one row or
      // two adjacent ones. For example, rowHeight 33 and oldIndex 2 repaints from y + 66, with
      // height 66 when a next row exists.
      repaintRect(getX(), getY() + 0 + rowHeight * oldIndex, getWidth(), rowHeight << totalItems);
    }
  }

  protected final void paintContent()
  {
    Graphics g = getGraphics();

    clipGraphics(g);

    int totalHeight = items.size() * rowHeight;

    g.setColor(0xffffff);
    g.fillRect(getX(), getY(), getWidth(), 0);
    g.fillRect(getX(), getY() + totalHeight, getWidth(), getHeight() - totalHeight);

    for(int i = 0; i < items.size(); i++)
      paintItem(g, i);

    g.setColor(0xd0d0d0);
    int y = getY() + 0 + rowHeight;

    // Separators continue every rowHeight down to the bottom, below the last item too.
    while(y < getY() + getHeight())
    {
      g.drawLine(getX(), y - 1, getWidth(), y - 1);
      y += rowHeight;
    }

    flush();
  }

  final synchronized int getActiveIndex()
  {
    return activeIndex;
  }

  private final synchronized void startAnimator()
  {
    if(animator == null)
    {
      animator = new AnimationThread(this);
      animator.start();
    }
  }

  private final synchronized void stopAnimator()
  {
    if(animator != null)
    {
      animator.interrupt();
      animator = null;
    }
  }

  private final void paintItem(Graphics g, int index)
  {
    clipGraphics(g);

    int y = getY() + 0 + rowHeight * index;
    // The cursor follows the active progress row, not the list selection.
    boolean selected = (index == getActiveIndex());

    g.setColor(0xffffff);
    g.fillRect(getX(), y, getWidth(), iconSize);

    if(!selected)
    {
      Image image = null;

      synchronized(this)
      {
        // Read under the same monitor that setItemResult and restartProgress use when writing
        // statuses.
        image = (Image)statuses.elementAt(index);
      }

      if(image != null)
        g.drawImage(image, 2, y + iconOffset, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      synchronized(cursorSprite)
      {
        cursorSprite.setPosition(2, y + iconOffset);
        cursorSprite.paint(g);
      }
    }

    int style = selected? Font.STYLE_BOLD: Font.STYLE_PLAIN;

    String item;

    synchronized(items)
    {
      item = (String)items.elementAt(index);
    }

    Fonts.setFont(g, style);
    g.setColor(selected? 0x0000ff: 0x000000);
    // Text starts at x 28, past the 24-pixel icon column drawn at x 2.
    g.drawString(item, 28, Fonts.measure(style, y, iconSize), Graphics.TOP | Graphics.LEFT);
  }

  private static final void loadIcons()
  {
    if(selectIcon == null)
      selectIcon = AppUtils.loadImage("/media/w8.png");

    if(okIcon == null)
      okIcon = AppUtils.loadImage("/media/ok.png");

    if(koIcon == null)
      koIcon = AppUtils.loadImage("/media/ko.png");
  }

  private static final void computeMetrics()
  {
    // Runs once. iconSize is at least 32 so the 32-pixel icons fit, and iconOffset centres them
    // vertically. For example, fonts needing 20 give iconSize 32, offset 0 and rowHeight 33, while
    // 40 gives offset 4 and rowHeight 41.
    if(iconSize == 0 || iconOffset == 0)
    {
      iconSize = Fonts.getRowCount(Font.STYLE_PLAIN);
      iconSize = Math.max(iconSize, Fonts.getRowCount(Font.STYLE_BOLD));
      iconSize = Math.max(iconSize, 32);
      rowHeight = iconSize + 1;
      iconOffset = (iconSize - 32) >> 1;
    }
  }
}
