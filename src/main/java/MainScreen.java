/*
 * Builds the application's two-page main canvas and handles its root menu. The constructor
 * registers itself as the display that showSecurityError uses. It fills page 0 with the file
 * browser or a notice and page 1 with the Bluetooth cache or a notice. It then starts a background
 * ad fetch and a version check and counts the launch. Menu items carry ids that handleCommand
 * dispatches, and onLanguageChange reloads every label the constructor created.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;

// MainScreen -- main application screen: a two-page tab view (file
// browser / Bluetooth cache), the root menu, the ad banner and the
// language/about/help/exit command handling.
public final class MainScreen extends MenuCanvas
        implements ActionHandler, Runnable, CommandHandler {

	private AdClient adClient;
	private SelectableItem fullScreenCommand;
	private boolean fullScreen;

	private SelectableItem exitCommand;
	private SelectableItem helpCommand;
	private SelectableItem aboutCommand;
	private TextLabel noBluetoothLabel;
	private TextLabel bluetoothOffLabel;
	private TextLabel noFileConnectionLabel;
	private SelectableItem languageMenuCommand;

	public MainScreen() {
		super(LanguageManager.getInstance().getStringArray("gff", "pages"));
		String mName;

		// Registered first so showSecurityError and other callers of ServiceLocator.getDisplay can
		// reach this screen.
		ServiceLocator.setDisplay(this);

		fullScreenCommand= new SelectableItem(LanguageManager.getInstance().getString("gff", "menu_clean"), 1, this);
		languageMenuCommand = new SelectableItem(LanguageManager.getInstance().getString("gff", "menu_lang"), 0, this);
		aboutCommand= new SelectableItem(LanguageManager.getInstance().getString("gff", "menu_about"), 3, this);
		helpCommand= new SelectableItem(LanguageManager.getInstance().getString("gff", "menu_help"), 4, this);
		exitCommand= new SelectableItem(LanguageManager.getInstance().getString("gff", "menu_exit"), 5, this);

		if (AppUtils.isFileSystemRegistrySupported()) {
			FileBrowser fBrowser;

			fBrowser = ServiceLocator.getFileService();
			if (fBrowser != null) {
				// The browser is asked to refresh before it becomes page 0.
				fBrowser.requestRefresh();
			}
			setPage(0, fBrowser);
		} else {
			noFileConnectionLabel = new TextLabel(this, LanguageManager.getInstance().getString("gff", "fc_mex"), 100);
			setPage(0, noFileConnectionLabel);
		}

		if (AppUtils.isBluetoothApiPresent()) { // Bluetooth api is present
			// With the API present but Bluetooth off, a dialog is pushed on top of the notice
			// page.
			if (AppUtils.isBluetoothAvailable()) {
				setPage(1, ServiceLocator.getCacheService());
			} else {
				bluetoothOffLabel = new TextLabel(this, LanguageManager.getInstance().getString("gff", "bt_off"), 100);
				setPage(1, bluetoothOffLabel);
				mName = LanguageManager.getInstance().getString("gff", "dialog_bt_off_title");
				pushOverlay(new ScrollableList(this, mName, LanguageManager.getInstance().getString("gff", "dialog_bt_off_message"), 85, 50, 1, 4));
			}
		} else {
			noBluetoothLabel = new TextLabel(this, LanguageManager.getInstance().getString("gff", "bt_mex"), 100);
			setPage(1, noBluetoothLabel);
		}

		// Retrieve the ad
		adClient = new AdClient(47414877, 0x4170);
		// The ad request runs in run() on its own thread so the constructor does not wait for the
		// network.
		new Thread(this).start();

		// Check for version
		new VersionChecker(this, this).start();

		countLaunch();
	}

	public final void run() {
		try {
			// If fetching fails, the thread waits four seconds and then shows a bundled banner
			// image instead.
			adClient.fetchAd(this);
		} catch (Exception ex) {
			// fall back to the GetJar banner when the ad request fails
			if ("http://wap.getjar.com/".length()<=0) {
				return;
			}
			try {
				Thread.sleep(4000);
			} catch (Exception ignored) {
			}
			handle("http://wap.getjar.com/", new Ad(-1, "file:///media/gj.png", "GetJar"));
		}
	}

	public final void handle(String url, Ad ad) {
		try {
			// A failure to save the ad client's state is ignored so the banner is still shown.
			adClient.save();
		} catch (Exception ex) {
		}
		pushOverlay(new AdBanner(url, ad, this, AppUtils.loadImage("/icon.png")));
	}

	final public static void showSecurityError(Exception e) {
		MenuCanvas refMe = ServiceLocator.getDisplay();

		// Does nothing when no display has been registered; the exception message is appended to
		// the localized text.
		if (refMe != null) {
		    String mName;

		    mName = LanguageManager.getInstance().getString("gff", "security_title");
			refMe.pushOverlay(new ScrollableList(refMe, mName, LanguageManager.getInstance().getString("gff", "security_message")+e.getMessage(), 90, 65, 1, 2));
		}
	}

	final public void handleCommand(int cmdId, int arg1, Object payload) {
		// Ids match the SelectableItem ids given in the constructor; 247 is the request code
		// handed to LanguageSelectScreen, whose payload is cast to the chosen language id.
		switch (cmdId) {
		case 0:
			handleLanguage();
			break;
		case 1:
			setFullScreen(!isFullScreen());
			break;
		case 3:
			handleAbout();
			break;
		case 4:
			handleHelp();
			break;
		case 5:
			ScreenNavigator.destroy();
			break;
		case 247: // language chosen
			onLanguageChange((String)payload);
			break;
		}
	}

	final public void onMenuChanged(CommandBar rootMenu) {
		if (rootMenu != null) {
			// The five items are added inside one begin/end update of the rebuilt root menu.
			rootMenu.beginUpdate();
			rootMenu.add(fullScreenCommand);
			rootMenu.add(languageMenuCommand);
			rootMenu.add(aboutCommand);
			rootMenu.add(helpCommand);
			rootMenu.add(exitCommand);
			rootMenu.endUpdate();
		}
	}

	final protected boolean onKeyEvent(KeyInfo kInfo, int action) {
		boolean consumed = true;

		// Action 3, and action 2 with a soft key or the 0 key, are consumed without effect. The 0
		// key with any other action toggles full screen, and everything else is passed on.
		if ((action==3) || ((action==2)&&(kInfo.isSoftLeft()||kInfo.isSoftRight()||kInfo.isDigit(0)))) {
			consumed = true;
		} else if (kInfo.isDigit(0)) {
			this.setFullScreen(!isFullScreen());
			consumed = true;
		} else {
			consumed = false;
		}
		return consumed;
	}

	protected final void onUnhandledKey(KeyInfo kInfo, int action) {
		if (kInfo.isLeft()) {
			setCurrentIndex(0);
			return;
		} 

		// Left selects page 0 and right page 1, whatever page is current.
		if (kInfo.isRight()) {
			setCurrentIndex(1);
			return;
		}
	}

	protected final void onLanguageChange(String langId) {
		fullScreenCommand.setText(LanguageManager.getInstance().getString("gff", "menu_clean"));
		languageMenuCommand.setText(LanguageManager.getInstance().getString("gff", "menu_lang"));
		aboutCommand.setText(LanguageManager.getInstance().getString("gff", "menu_about"));
		helpCommand.setText(LanguageManager.getInstance().getString("gff", "menu_help"));
		exitCommand.setText(LanguageManager.getInstance().getString("gff", "menu_exit"));
		// Only the notice labels the constructor created are non-null, so only those are
		// relabelled.
		if (noFileConnectionLabel != null) {
			noFileConnectionLabel.setText(LanguageManager.getInstance().getString("gff", "fc_mex"));
		}
		if (noBluetoothLabel != null) {
			noBluetoothLabel.setText(LanguageManager.getInstance().getString("gff", "bt_mex"));
		}
		if (bluetoothOffLabel != null) {
			bluetoothOffLabel.setText(LanguageManager.getInstance().getString("gff", "bt_off"));
		}
		setTitles(LanguageManager.getInstance().getStringArray("gff", "pages"));
		super.onLanguageChange(langId);
	}

	private final int readRemoteVersion() throws Exception {
		String version;
		InputStream in = null;

		try {
			// Reads the whole response one byte at a time and parses it as hexadecimal, so a body
			// of 1A yields 26. Any other character, including a line break, makes parseInt throw,
			// and the stream is closed even on failure.
			version="";
			in = Connector.openInputStream("http://www.vendor.example/sw/BlueFTP.txt");
			int c;

			while ((c=in.read()) != -1) {
				version += (char)c;
			}
			return Integer.parseInt(version, 16);
		} finally {
			AppUtils.closeQuietly(in);
		}
	}

	private final void setFullScreen(boolean active) {
		if (fullScreen != active) {
			fullScreen = active;
			// Full screen disables key and soft-key handling, then the layout is recomputed and,
			// if visible, pushed to the screen.
			setKeysEnabled(!active);
			setSoftKeysEnabled(!active);
			handleSizeChange(true);
			if (isShown()) {
				flush();
			}
		}
	}

	private final boolean isFullScreen() {
		return fullScreen;
	}

	private final void handleAbout() {
		AboutScreen aBox;

		aBox = new AboutScreen(true);
		aBox.enter();
	}

	private final void handleHelp() {
		String tmp;
		
		tmp = LanguageManager.getInstance().getString("gff", "help_title");
		pushOverlay(new ScrollableList(this, tmp, LanguageManager.getInstance().getString("gff", "help_message"), 100, 100, 1, 1|3));
	}

	private final void handleLanguage() {
		LanguageSelectScreen lSel;

		// 247 comes back through handleCommand when a language is chosen.
		lSel = new LanguageSelectScreen(false, this, 247);
		lSel.show();
	}

	private final void countLaunch() {
		int rTimes;

		// Get the number of times the application has been launched
		rTimes = Config.getInt("launches")+1;

		// The stored count is incremented before the check, so a stored 19 becomes 20 and shows
		// the donation dialog; this happens every twentieth launch, and the new count is saved
		// afterwards.
		if ((rTimes%20)==0) {
		    String mName;

		    mName = LanguageManager.getInstance().getString("gff", "donation_title");
			pushOverlay(new ScrollableList(this, mName, LanguageManager.getInstance().getString("gff", "donation_message"), 85, 60, 1, 1));
		}
		Config.putInt("launches", rTimes);
	}

	/**
	 * Package-level entry to the private readRemoteVersion; any network or parse exception reaches
	 * the caller.
	 */
	static int fetchVersion(MainScreen instance) throws Exception {
		return instance.readRemoteVersion();
	}
}
