/*
 * Runs a background loop that, every 100 ms, redraws the animated cursor sprite beside the active
 * row of its ListView while that list is shown and selected. The loop ends when interrupt() clears
 * the running flag, when the list reports no active row, or on any exception, including the
 * InterruptedException that sleep throws after an interrupt.
 */
import javax.microedition.lcdui.Graphics;

final class AnimationThread extends Thread {
    private boolean running;
    private final ListView owner;

    public AnimationThread(ListView listView) {
        this.owner = listView;
        this.running = true;
    }

    /**
     * The flag is cleared before interrupting, so the loop stops even if the interrupt arrives
     * while the thread is not sleeping.
     */
    public final synchronized void interrupt() {
        this.running = false;
        super.interrupt();
    }

    private final synchronized boolean isRunning() {
        return this.running;
    }

    public final void run() {
        try {
            while (isRunning()) {
                if (this.owner.isShown() && this.owner.isSelected()) {
                    int selectedIndex = this.owner.getActiveIndex();
                    if (selectedIndex == -1) {
                        return;
                    }

                    // The row top is the list's y plus iconOffset plus rowHeight times the index.
                    // For example, with index 2, rowHeight 34, iconOffset 4 and y 20, the row top
                    // is 92. A 24x32 white block at x = 2 is erased and the next frame is drawn
                    // over it.
                    int itemY = this.owner.getY() + ListView.iconOffset + ListView.rowHeight * selectedIndex;
                    Graphics graphics = this.owner.getGraphics();
                    this.owner.clipGraphics(graphics);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(2, itemY, 24, 32);

                    // Locking the sprite keeps setPosition, paint and nextFrame together if
                    // another thread uses the same sprite.
                    synchronized (this.owner.cursorSprite) {
                        this.owner.cursorSprite.setPosition(2, itemY);
                        this.owner.cursorSprite.paint(graphics);
                        this.owner.cursorSprite.nextFrame();
                    }

                    // The off-screen drawing is flushed before only the 24x32 cursor area is
                    // repainted.
                    this.owner.flush();
                    this.owner.repaintRect(2, itemY, 24, 32);
                }
                Thread.sleep(100L);
            }
        } catch (Exception e) {
        }
    }
}
