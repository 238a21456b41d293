/*
 * Runs in the background and animates a title that is too wide for its bar by sliding it back and
 * forth. It waits 750 ms first. Then, every 100 ms, while the frame is both selected and shown, it
 * moves the frame's scroll offset by 3 pixels, repaints the bar and flushes the text rectangle of
 * the banner. interrupt() clears a synchronized running flag and wakes any sleep. The resulting
 * InterruptedException is swallowed, so run() simply ends.
 */
import javax.microedition.lcdui.Graphics;

final class AdScrollThread extends Thread {

    private final AdBanner frame;

    private boolean running;
    private AdBanner banner;

    public AdScrollThread(AdBanner frame, AdBanner banner) {
        this.frame = frame;
        this.running = true;
        this.banner = banner;
    }

    public final synchronized void interrupt() {
        this.running = false;
        super.interrupt();
    }

    private final synchronized boolean isRunning() { return running; }

    public final void run() {
        try {
            sleep(750);

            int incr = -3;
            // The flag is read through a synchronized getter so the loop sees the value written by
            // interrupt() on another thread.
            while(isRunning()) {
                if(frame.isSelected() && frame.isShown()) {
                    int x;
                    int y;
                    int maxWidth;
                    // The text rectangle is read under the banner's lock so that x, y and width
                    // come from one consistent state.
                    synchronized(banner) {
                        x = AdBanner.getTextX(banner);
                        y = AdBanner.getTextY(banner);
                        maxWidth = AdBanner.getTextMaxWidth(banner);
                    }

                    AdBanner.addScrollOf(frame, incr);
                    // reverse the scroll direction at either end of the title
                    if(AdBanner.getScrollOffsetOf(frame) - 15 > 0) {
                        // Example with maxWidth 100 and titleWidth 150: this test flips the
                        // direction once the offset passes 15, and the next test flips it once the
                        // offset falls to -65 or below.
                        incr = -incr;
                    }
                    if(AdBanner.getTitleWidth(frame) + AdBanner.getScrollOffsetOf(frame)
                            + 15 <= maxWidth) {
                        incr = -incr;
                    }

                    Graphics g = frame.getGraphics();
                    AdBanner.paintBarOf(frame, g);
                    frame.flush();
                    frame.repaintRect(x, y, maxWidth, AdBanner.getTextHeight(frame));
                }

                // The thread also sleeps while the frame is hidden, so it keeps polling without
                // painting.
                sleep(100);
            }
        }
        catch(Exception e) {}
    }
}
