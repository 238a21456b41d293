import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point.
 */
public final class MIDLET_Main extends MIDlet implements ActionHandler {

    private MainScreen mainScreen;

    public MIDLET_Main() {
        // The MIDlet is registered first so that screens, such as the ad banner's platformRequest,
        // can reach it.
        ScreenNavigator.setMidlet(this);
        mainScreen = null;
    }

    public final void startApp() {
        // already initialized - show the current screen again
        if (mainScreen != null) {
            ScreenNavigator.show(ScreenNavigator.getCurrent());
            return;
        }

        // standard initialization
        try {
            LanguageRegistry.initialize();
        }
        catch (Exception err) {
            // The text is fixed English because no language has been loaded at this point.
            Alert fatal = new Alert("Fatal error", "Can't initialize languages list:\n" + err.getMessage(), null, AlertType.ERROR);
            fatal.setTimeout(Alert.FOREVER);
            ScreenNavigator.show(fatal);
            return;
        }

        CommandBar.setMode(5);

        // check if a language has been set/selected before
        String lang = LanguageManager.getSavedLanguage();
        // A saved language that is no longer registered is treated as if none had been saved.
        if ((lang != null) && !LanguageRegistry.getInstance().contains(lang)) {
            // invalid saved language?!
            lang = null;
        }
        if (lang != null) {
            // skip LanguageSelectScreen and continue to initial screen

            // show about screen while the language is loading
            AboutScreen about = new AboutScreen(false);
            // The about screen stays visible while the language loads, and it is closed only after
            // the next screen is shown.
            about.enter();

            // load saved language
            boolean ok = true;
            try {
                LanguageManager.getInstance().loadLanguage(lang);
            }
            catch (Exception err) {
                ok = false;
            }

            if (ok) {
                // and initial user dialog
                showMainScreen();
                about.exit(false);
            }
            else {
                // invalid saved language?!
                new LanguageSelectScreen(true, this, 2164089).show();
                about.exit(false);
            }
        }
        else {
            // show language select screen
            new LanguageSelectScreen(true, this, 2164089).show();
        }
    }

    public final void pauseApp() {
        // no implementation
    }

    public final void destroyApp(boolean conditional) {
        // no implementation
    }

    public void handleCommand(int command, int param, Object source) {
        switch (command) {
            // The language select screen sends this id back once a language is chosen.
            case 2164089:
                // language selected
                showMainScreen();
                break;
        }
    }

    private final void showMainScreen() {
        mainScreen = new MainScreen();
        ScreenNavigator.show(mainScreen);
    }

}
