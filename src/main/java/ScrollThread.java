/*
 * Scrolls the status text sideways, back and forth, on its own thread. After a two-second wait,
 * every 125 ms while the screen is shown, selected and not busy, it moves the offset 5 pixels and
 * repaints the text strip through paintPathOf. interrupt clears the running flag and breaks any
 * sleep, and the swallowed exception then ends the thread.
 */
import javax.microedition.lcdui.Graphics;

final class ScrollThread extends Thread
{
  private final StatusScreen canvas;
  private boolean running;
  private int step;
  private int offset;
  private int limit;
  private int width;

  public ScrollThread(StatusScreen canvas)
  {
    this.canvas = canvas;
    this.running = true;

    // Visible room for the text, from its start to the screen edge.
    this.width = canvas.getWidth() - StatusScreen.getTextX();
    this.step = -5;
    // Text width plus 10 pixels of margin.
    this.limit = StatusScreen.getTextWidth(canvas) + 10;
  }

  public final synchronized void interrupt()
  {
    this.running = false;
    super.interrupt();
  }

  private final synchronized boolean isRunning()
  {
    return running;
  }

  private final synchronized void advance()
  {
    this.offset += step;
  }

  final synchronized int getOffset()
  {
    return offset;
  }

  public final void run()
  {
    try
    {
      sleep(2000);

      while(isRunning())
      {
        if(canvas.isShown() && canvas.isSelected() && !canvas.isBusy())
        {
          // Reverse direction once the text reaches either end
          if(offset + limit < width || offset > 0)
            step = -step;

          advance();

          Graphics g = canvas.getGraphics();

          canvas.clipGraphics(g);

          g.setColor(0xffffff);
          g.fillRect(StatusScreen.getTextX(), canvas.getY(), width, StatusScreen.getBarHeight());

          StatusScreen.paintPathOf(canvas, g, offset);

          canvas.flush();

          canvas.repaintRect(StatusScreen.getTextX(), canvas.getY(), width, StatusScreen.getBarHeight());
        }

        sleep(125);
      }
    }
    catch(Exception e)
    {
    }
  }
}
