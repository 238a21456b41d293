/**
 * Progress dialog of a transfer over an {@link ObexClient}: shows the folder, the file and the byte counts
 * of the running operation, polled by a {@link ProgressThread}; Cancel aborts the OBEX operation.
 */
public class TransferForm extends ProgressBar implements ActionHandler {

	/**
	 * Connection the transfer runs on.
	 */
	protected final ObexClient transferClient;
	/**
	 * OBEX session of the connection, whose byte counters are shown.
	 */
	protected final ObexSession transfer;

	/**
	 * Non-null only while polling. showProgress starts at most one poller, and finish takes it and
	 * clears it under the lock, so the poller is interrupted once however often finish runs.
	 */
	private ProgressThread poller;
	private boolean cancelled;

	/**
	 * @param owner parent container
	 * @param title dialog title
	 * @param width width in percent of the screen
	 * @param height height in percent of the screen
	 * @param transferClient connected client, or null
	 */
	public TransferForm(final MenuCanvas owner, final String title, final int width, final int height, final ObexClient transferClient) {
		super(owner, title, width, height, 64, LanguageManager.getInstance().getStringArray("gdbkpt", "captions"), null);
		this.transferClient = transferClient;
		// With no client there is no session. Cancel then only sets the flag, and finish skips the
		// abort reset.
		this.transfer = (transferClient != null) ? transferClient.getClient() : null;
		setActionHandler(this, 0, null);
	}

	/**
	 * Starts polling the byte counters of the transfer.
	 */
	public final synchronized void showProgress() {
		if (this.poller == null) {
			this.poller = new ProgressThread(this);
			this.poller.start();
		}
	}

	/**
	 * @return true once Cancel has been pressed
	 */
	public final synchronized boolean isCancelled() {
		return this.cancelled;
	}

	/**
	 * Stops polling and closes the dialog.
	 * @param result 0 failed, 1 cancelled, 2 completed
	 */
	public final void finish(final int result) {
		final ProgressThread poller;
		synchronized (this) {
			poller = this.poller;
			this.poller = null;
		}
		if (poller != null) poller.interrupt();
		if (isCancelled() && this.transfer != null) {
			// clears an abort request that no running operation has consumed
			try { this.transfer.abortGet(); }
			catch (final Exception e) {}
		}
		removeWidget(this);
	}

	/**
	 * Shows the name of the file being transferred.
	 */
	public final void showFileName(final String file) {
		setItemText(1, file, true, true);
	}

	/**
	 * Shows the folder being transferred.
	 */
	public final void showFolder(final String path) {
		setItemText(0, path, true, true);
	}

	public final MenuCanvas getDisplay() {
		return getCanvas();
	}

	/**
	 * Shows a message over the dialog.
	 */
	public final void showDialog(final AlertBox dialog) {
		addWidget(dialog);
	}

	/**
	 * Cancel button: stops the transfer.
	 * @see ActionHandler#handleCommand(int, int, Object)
	 */
	public final void handleCommand(final int action, final int source, final Object extra) {
		synchronized (this) {
			// The flag is set before the abort, so a finish that follows the abort already sees
			// isCancelled() true and clears the pending abort request.
			this.cancelled = true;
		}
		if (this.transfer != null) this.transfer.abort();
	}
}
