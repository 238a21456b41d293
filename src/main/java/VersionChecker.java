/**
 * A separate thread can be executed to notify if a newer version of application
 * is available to download.
 */
final class VersionChecker extends Thread {
	
	private MenuCanvas screen;
	private final MainScreen app;

	public VersionChecker(MainScreen app, MenuCanvas screen) {
		this.app = app;
		this.screen = screen;
	}

	public final void run() {		
		// Stays 0 when fetching fails, so no dialog is shown in that case.
		int v = 0;
		try {
			v = MainScreen.fetchVersion(app);
		} catch (Exception e) {}
		
		// Show a dialog informing that a newer version is available.
		if (v > 18218752) {
			// Reached only when the fetched value is above the built-in constant. The overlay is
			// pushed from this background thread.
			String newVersion = AppUtils.formatVersion(v);
			app.pushOverlay(new ScrollableList(
					this.screen,
					LanguageManager.getInstance().getString ("gff", "version_title"),
					AppUtils.format1(
							LanguageManager.getInstance().getString ("gff", "version_message"), 
							newVersion
					),
					85,
					60,
					1,
					3));
		}
	}
}
