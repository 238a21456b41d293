/**
 * Polls the owning scan screen while it is active and runs its scan steps.
 */
final class PollingThread extends Thread {

    /** Owning screen. */
    private final DeviceScanScreen owner;

    /** Cleared to stop the loop after {@link #interrupt()}. */
    private boolean running;

    public PollingThread(DeviceScanScreen owner) {
        this.owner = owner;
        this.running = true;
    }

    public final synchronized void interrupt() {
        running = false;
        super.interrupt();
    }

    /**
     * Read under the same lock as interrupt(), so a stop request is seen by the next check.
     */
    private final synchronized boolean isRunning() {
        // keep working only while the screen's controller is active
        return running && owner.discoverer.isInquiring();
    }

    public final void run() {

        try {
            // a scan may already be due when the thread launches
            if (isRunning() && owner.isShown() && owner.isSelected()) {
                owner.drawScanFrame(true);
                owner.drawCursorFrame();
            }

            // poll until stopped
            while (isRunning()) {

                // About ten frames per second; interrupt() ends the sleep with an exception that
                // leaves the loop.
                Thread.sleep(100);
                if (isRunning() && owner.isShown() && owner.isSelected()) {
                    owner.advanceOrbit();
                    owner.drawScanFrame(false);
                    owner.drawCursorFrame();
                }
            }
        } catch (Exception e) {
            // interrupted or failed
        } finally {
            // Clears the owner's reference on every exit path, so a new poller can be started.
            synchronized (this) {
                owner.pulseThread = null;
            }
        }
    }
}
