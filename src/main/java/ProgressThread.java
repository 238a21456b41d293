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
			this.controller.setProcessed(prevAll);
			int prevProcessed = -1;
			String all = "";
			while(this.isRunning()) {
				sleep(500);

				int newProcessed =
									this.controller.transfer.getProcessed();
				int newAll = this.controller.transfer.getTotal();
				if(newProcessed != prevProcessed) {
					this.controller.setProcessed(newProcessed);
					prevProcessed = newProcessed;
					all = newProcessed >= 0
								? (separator
									+ AppUtils.formatSize((long)newProcessed))
								: "";
					this.controller.setLabel(2,
										(AppUtils.formatSize((long)prevAll)
											+ all), false, true);
				}
				if(newAll >= 0 && newAll != prevAll) {
					this.controller.setTotal(newAll);
					prevAll = newAll;
					this.controller.setLabel(2,
										(AppUtils.formatSize((long)prevAll)
											+ all), false, true);
				}
				if(this.controller.isActive()
							&& this.controller.isPaintable()) {
					this.controller.refresh(false, true);
				}
			}
		}
		catch(InterruptedException e) {}
	}
}
