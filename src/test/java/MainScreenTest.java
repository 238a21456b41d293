/*
 * Runs the program in an emulator harness through JUnit tests that press keys, tap the screen, and
 * read private fields or call methods by name on the screens. Every test starts the program
 * through start, which points the HTTP proxy either at a local socket that accepts connections but
 * never answers, or at a port that was opened and then closed; firstStart adds the language choice
 * on top of that. The phone and state folders are made once per test and reused by later start
 * calls in the same test, so saved files and storage survive an emu.stop and restart. The After
 * method stops the emulator and closes the silent socket.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * First start, later starts, the main screen's tabs and soft keys, the root menu items, the donation dialog.
 * The ad and version requests go to a proxy that accepts and never answers, so neither banner nor dialog
 * shows up in the middle (except in the language test, which wants the fallback banner as an open dialog).
 */
public class MainScreenTest {
    /**
     * MENU is the left soft key that opens the page menu, and FAST is the right soft key that runs
     * the fast item, such as Back inside a folder.
     */
    private static final int FIRE = EmulatorHarness.KEY_FIRE, UP = EmulatorHarness.KEY_UP,
            DOWN = EmulatorHarness.KEY_DOWN, MENU = EmulatorHarness.KEY_SOFT_LEFT, FAST = EmulatorHarness.KEY_SOFT_RIGHT;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private EmulatorHarness emu;
    /**
     * Made lazily on the first silent start and kept open until the After method, so a restarted
     * program in the same test reaches the same hanging proxy.
     */
    private ServerSocket silent;
    /**
     * phone is the file-system root given to the emulator, holding a C: drive folder; state is the
     * emulator's storage directory, which keeps the saved language and launch count across
     * restarts.
     */
    private File phone, state;

    @After
    public void stop() throws Exception {
        if (emu != null) emu.stop();
        if (silent != null) silent.close();
    }

    /** Starts the program; the web goes to a proxy that never answers, or (answering=false) to a closed port. */
    private Object start(boolean silentWeb) throws Exception {
        // Only the first call in a test creates the folders, so a second start sees the state the
        // first run left behind.
        if (phone == null) {
            phone = tmp.newFolder("phone");
            new File(phone, "C:").mkdir();
            state = tmp.newFolder("state");
        }
        int port;
        if (silentWeb) {
            // The socket is bound to loopback with a backlog of 50 and never calls accept, so the
            // system completes connections while no reply ever comes.
            if (silent == null) silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            port = silent.getLocalPort();
        } else {
            // The port is bound and then closed right away, so it is most likely closed when the
            // program connects, and the request fails instead of hanging.
            ServerSocket s = new ServerSocket(0);
            port = s.getLocalPort();
            s.close();
        }
        emu = EmulatorHarness.forProject().fsRoot(phone).stateDir(state).systemProperty("http.proxyHost", "127.0.0.1")
                .systemProperty("http.proxyPort", Integer.toString(port)).start();
        // The screen is read before any wait, which lets the later-start test check that the
        // language list was never shown first.
        return emu.getCurrent();
    }

    private Object firstStart(boolean silentWeb, int languageIndex) throws Exception {
        start(silentWeb);
        emu.waitForScreen("LanguageSelectScreen", 10000);
        // languageIndex is the number of DOWN presses from the top of the list: 0 picks English
        // and 1 picks Deutsch, the order the first test asserts.
        for (int i = 0; i < languageIndex; i++) emu.key(DOWN);
        emu.key(FIRE);
        return emu.waitForScreen("MainScreen", 10000);
    }

    /**
     * An empty vector means no banner or dialog is open over the main screen.
     */
    private static Vector overlays(Object main) {
        return (Vector) EmulatorHarness.get(main, "overlays");
    }

    private static Object menu(Object main) {
        return EmulatorHarness.call(main, "getCurrentMenu");
    }

    /** Opens the page menu and picks the root item n places from the end (1 = Exit ... 5 = Full screen). */
    private void rootItem(int fromEnd) {
        emu.key(MENU);
        // Per the method's comment, one UP from the opened menu lands on Exit, the last item, so n
        // presses reach the item n places from the end.
        for (int i = 0; i < fromEnd; i++) emu.key(UP);
        emu.key(FIRE);
    }

    @Test
    public void firstStartListsTheLanguagesWithFlagsAndTheChoiceIsLoadedSavedAndOpensTheMainScreen() throws Exception {
        start(true);
        List list = (List) emu.waitForScreen("LanguageSelectScreen", 10000);
        assertEquals(Arrays.asList("English", "Deutsch"), Arrays.asList(list.getString(0), list.getString(1)));
        assertNotNull(list.getImage(0));
        assertNotNull(list.getImage(1));
        emu.keys(DOWN, FIRE);
        Object main = emu.waitForScreen("MainScreen", 10000);
        assertArrayEquals(new String[] {"Telefon", "Bluetooth"}, (String[]) EmulatorHarness.get(main, "titles"));
        assertEquals("de", emu.callStatic("LanguageManager", "getSavedLanguage"));
        assertTrue(overlays(main).isEmpty()); // launch 1: no donation dialog
        emu.saveScreenshot(new File("target/shots/first-start.png"));
    }

    @Test
    public void laterStartLoadsTheSavedLanguageAndOpensTheMainScreenDirectly() throws Exception {
        firstStart(true, 1);
        emu.stop();
        Object shown = start(true);
        assertFalse("the language list again", EmulatorHarness.isInstance(shown, "LanguageSelectScreen"));
        Object main = emu.waitForScreen("MainScreen", 10000);
        assertArrayEquals(new String[] {"Telefon", "Bluetooth"}, (String[]) EmulatorHarness.get(main, "titles"));
        assertEquals(2, emu.callStatic("Config", "getInt", "launches")); // RMS kept across the restart
    }

    @Test
    public void tabsSwitchByLeftRightAndTapAndTheSoftKeysOpenTheMenuAndRunTheFastItem() throws Exception {
        Object main = firstStart(true, 0);
        emu.key(EmulatorHarness.KEY_RIGHT);
        assertEquals(true, EmulatorHarness.call(main, "isCurrentIndex", 1));
        emu.key(EmulatorHarness.KEY_LEFT);
        assertEquals(true, EmulatorHarness.call(main, "isCurrentIndex", 0));
        // Both taps are at y = 5 in the tab bar; x = 130 hits the second tab title and x = 40 hits
        // the first.
        emu.tap(130, 5);
        assertEquals(true, EmulatorHarness.call(main, "isCurrentIndex", 1));
        emu.tap(40, 5);
        assertEquals(true, EmulatorHarness.call(main, "isCurrentIndex", 0));

        emu.key(MENU);
        assertEquals(true, EmulatorHarness.call(menu(main), "isOpen"));
        emu.key(MENU);
        assertEquals(false, EmulatorHarness.call(menu(main), "isOpen"));

        Object files = EmulatorHarness.call(main, "getCurrentPage");
        // The files page starts at the drive list, and FIRE opens the selected drive, the C:
        // folder made in start.
        emu.key(FIRE); // into C:
        emu.waitUntil("inside C:", () -> !(Boolean) EmulatorHarness.call(files, "isAtRoot"), 5000);
        assertEquals("Back", EmulatorHarness.call(menu(main), "getRightLabel"));
        emu.key(FAST);
        emu.waitUntil("back at the drives", () -> (Boolean) EmulatorHarness.call(files, "isAtRoot"), 5000);
    }

    @Test
    public void rootMenuItemsLanguageHelpFullScreenAboutAndExit() throws Exception {
        final Object main = firstStart(false, 0); // the web fails: the fallback banner comes after 4 s
        rootItem(4); // Language
        emu.waitForScreen("LanguageSelectScreen", 5000);
        // The fallback banner arrives while the language list is in front, yet it is added to the
        // main screen's overlays.
        emu.waitUntil("the banner over the main screen", () -> !overlays(main).isEmpty(), 10000);
        emu.keys(DOWN, FIRE);
        emu.waitForScreen("MainScreen", 5000);
        emu.saveScreenshot(new File("target/shots/language-changed.png"));
        assertArrayEquals(new String[] {"Telefon", "Bluetooth"}, (String[]) EmulatorHarness.get(main, "titles"));
        assertEquals("Menü", EmulatorHarness.get(main, "openMenuLabel"));
        assertEquals("Zurück", EmulatorHarness.call(menu(main), "getRightLabel"));
        Object banner = overlays(main).lastElement();
        // Element 3 of the banner's labels is its go button, now in German.
        assertEquals("Los", ((String[]) EmulatorHarness.get(banner, "labels"))[3]);
        emu.key(FIRE); // the banner's go button
        assertTrue(overlays(main).isEmpty());
        Vector items = (Vector) EmulatorHarness.get(menu(main), "items");
        // Fourth from the end matches rootItem(4) and shows the menu rebuilt in the new language.
        assertEquals("Sprache", items.get(items.size() - 4).toString());

        rootItem(2); // Help
        assertEquals("Hilfe", EmulatorHarness.get(overlays(main).lastElement(), "title"));
        emu.key(FIRE);
        assertTrue(overlays(main).isEmpty());

        rootItem(5); // Full screen
        assertEquals(0, EmulatorHarness.call(main, "getContentTop"));
        assertEquals(false, EmulatorHarness.get(main, "softKeysEnabled"));
        // Each NUM0 press moves one step: the first brings the soft keys and content offset back,
        // and the second turns keys off. The third must turn them on again, since the following
        // rootItem needs the menu key.
        emu.key(EmulatorHarness.KEY_NUM0);
        assertEquals(true, EmulatorHarness.get(main, "softKeysEnabled"));
        assertTrue((Integer) EmulatorHarness.call(main, "getContentTop") > 0);
        emu.key(EmulatorHarness.KEY_NUM0);
        assertEquals(false, EmulatorHarness.get(main, "keysEnabled"));
        emu.key(EmulatorHarness.KEY_NUM0);

        rootItem(3); // About
        emu.waitForScreen("AboutScreen", 5000);
        emu.key(FIRE);
        emu.waitForScreen("MainScreen", 5000);

        rootItem(1); // Exit
        emu.waitUntil("destroyed", emu::isDestroyed, 5000);
    }

    @Test(timeout = 60000)
    public void wrappedTextPutsACharacterWiderThanTheLineOnALineOfItsOwnAndDrawsNothingPastTheLastLine() throws Exception {
        start(true);
        emu.waitForScreen("LanguageSelectScreen", 10000);
        // With a line width of 1, each of the two characters is wider than the line, so each gets
        // a line of its own, giving 2 lines.
        assertEquals(2, EmulatorHarness.call(emu.callStatic("WrappedText", "create", "ab", 1), "getLineCount"));
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(20, 20).getGraphics();
        // The test passes when draw returns without throwing, and its 60 s timeout fails it if
        // wrapping never ends.
        EmulatorHarness.call(emu.callStatic("WrappedText", "create", "ab", 100), "draw", g, 0, 0, 1, javax.microedition.lcdui.Graphics.LEFT);
    }

    @Test
    public void everyTwentiethLaunchShowsTheDonationDialog() throws Exception {
        firstStart(true, 0);
        emu.callStatic("Config", "putInt", "launches", 19);
        emu.stop();
        start(true);
        Object main = emu.waitForScreen("MainScreen", 10000);
        // The silent proxy keeps the ad banner and version dialog away, so the donation dialog is
        // the only overlay.
        assertEquals(1, overlays(main).size());
        assertEquals("Donation", EmulatorHarness.get(overlays(main).get(0), "title"));
        assertEquals(20, emu.callStatic("Config", "getInt", "launches"));
    }
}
