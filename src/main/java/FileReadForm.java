/**
 * Progress dialog shown while a large remote file is read for viewing.
 */
public final class FileReadForm extends TransferForm {

	public FileReadForm(final MenuCanvas owner, final String title, final int width, final int height, final ObexClient transferClient) {
		super(owner, title, width, height, transferClient);
	}
}
