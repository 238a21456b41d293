/**
 * Polls the controller's transfer every 500 ms until interrupt() clears the synchronized running
 * flag, and returns at once if there is no transfer. A changed byte count updates the bar value; a
 * new non-negative total updates the maximum. Either change rewrites item 2 as the formatted
 * total, then the separator and the processed count. The bar is repainted only while the form is
 * shown and selected, and an interrupt ends the loop quietly.
 */
final class ProgressThread extends Thread {

	private boolean running;
	private final TransferForm controller;

	public ProgressThread(TransferForm controller) {
		this.controller = controller;
		this.running = true;
	}

	public final synchronized boolean isRunning() { return this.running; }

	public final synchronized void interrupt() {
		this.running = false;
		super.interrupt();
	}

	public final void run() {
		if(this.controller.transfer == null) return;

		String separator = LanguageManager.getInstance().getString(
								"gdbkpt",
								"separator");
		try {
			int prevAll = -1;
			this.controller.setMax(prevAll);
			int prevProcessed = -1;
			String all = "";
			while(this.isRunning()) {
				sleep(500);

				int newProcessed =
									this.controller.transfer.getByteCount();
				int newAll = this.controller.transfer.getTotalLength();
				if(newProcessed != prevProcessed) {
					this.controller.setValue(newProcessed);
					prevProcessed = newProcessed;
					all = newProcessed >= 0
								? (separator
									+ AppUtils.formatSize(newProcessed))
								: "";
					this.controller.setItemText(2,
										(AppUtils.formatSize(prevAll)
											+ all), false, true);
				}
				if(newAll >= 0 && newAll != prevAll) {
					this.controller.setMax(newAll);
					prevAll = newAll;
					this.controller.setItemText(2,
										(AppUtils.formatSize(prevAll)
											+ all), false, true);
				}
				if(this.controller.isShown()
							&& this.controller.isSelected()) {
					this.controller.paintBar(false, true);
				}
			}
		}
		catch(InterruptedException e) {}
	}
}
