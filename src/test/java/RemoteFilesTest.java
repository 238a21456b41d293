/*
 * Tests the remote files tab end to end. A BlueCove radio and a TestPhone sharing the folder share
 * run once per class. Each test starts the app on that radio with a new phone folder, connects to
 * TestPhone from tab 1 and drives the tab's jobs by keys. Results are checked on disk in share and
 * in phone/C:, and on screen through reflective reads of the canvas's pages and overlays and the
 * remote page's titles. The app's HTTP requests go to a local socket that accepts and never
 * answers, and those sockets are closed after each test.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The remote files tab, each job driven by keys against the stand-in phone TestPhone that shares
 * the folder "share" (Docs/note.txt, hello.txt); the phone memory is the root C: of "phone".
 */
public class RemoteFilesTest {
    /**
     * STAR is the character code of *, the marking key.
     */
    private static final int LEFT = EmulatorHarness.KEY_LEFT, RIGHT = EmulatorHarness.KEY_RIGHT,
            DOWN = EmulatorHarness.KEY_DOWN, FIRE = EmulatorHarness.KEY_FIRE,
            SOFT_LEFT = EmulatorHarness.KEY_SOFT_LEFT, SOFT_RIGHT = EmulatorHarness.KEY_SOFT_RIGHT, STAR = 42;

    // one radio and one TestPhone per class: the BlueCove stack of this JVM stays on its first registry
    @ClassRule
    public static TemporaryFolder radioDir = new TemporaryFolder();
    /**
     * Holds the radio and TestPhone for the whole class.
     */
    private static final StandIns standIns = new StandIns();
    private static File share;
    private static java.net.ServerSocket silentWeb;   // takes the ad and version requests and never answers: no banner
    /**
     * A synchronized list: the accept thread adds while stop removes.
     */
    private static final java.util.List<java.net.Socket> webCalls = new java.util.Vector<java.net.Socket>();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private EmulatorHarness emu;
    private File phoneC;
    /**
     * The app's main canvas and the remote files page it shows once connected.
     */
    private Object canvas, remote;

    @BeforeClass
    public static void startRadioAndPhone() throws Exception {
        // TestPhone shares this folder; startAndConnect refills it before each test.
        share = radioDir.newFolder("share");
        standIns.startRadio(radioDir.getRoot());
        standIns.startPhone(share);
        // Port 0 takes any free port; startAndConnect passes it as the HTTP proxy port.
        silentWeb = new java.net.ServerSocket(0);
        Thread web = new Thread("silent web") {
            public void run() {
                // Accepted sockets stay open with no answer. accept throws once stopRadioAndPhone
                // closes the server socket, which ends the loop.
                try {
                    while (true) webCalls.add(silentWeb.accept());
                } catch (Exception e) {
                    // closed
                }
            }
        };
        // Daemon, so this thread never keeps the JVM alive.
        web.setDaemon(true);
        web.start();
    }

    @AfterClass
    public static void stopRadioAndPhone() {
        standIns.stop();
        try {
            silentWeb.close();
        } catch (Exception e) {
            // closed
        }
    }

    @Before
    public void startAndConnect() throws Exception {
        // Clears, recursively, what the previous test left in the share.
        for (File f : share.listFiles()) delete(f);
        write(new File(share, "hello.txt"), "hello");
        new File(share, "Docs").mkdir();
        write(new File(share, "Docs/note.txt"), "a note");
        File phone = tmp.newFolder("phone");
        phoneC = new File(phone, "C:");
        phoneC.mkdir();
        // The proxy properties send the app's HTTP requests to the silent socket.
        emu = standIns.onRadio(EmulatorHarness.forProject().fsRoot(phone).stateDir(tmp.newFolder("state")))
                .systemProperty("http.proxyHost", "127.0.0.1")
                .systemProperty("http.proxyPort", Integer.toString(silentWeb.getLocalPort())).start();
        emu.waitForScreen("LanguageSelectScreen", 10000);
        // Fire picks the first language shown.
        emu.key(FIRE);
        canvas = emu.waitForScreen("MainScreen", 10000);
        remote = connectToTestPhone();
    }

    @After
    public void stop() throws Exception {
        while (!webCalls.isEmpty()) webCalls.remove(0).close();   // ends the app threads still waiting for an answer
        if (emu != null) emu.stop();
    }

    @Test
    public void browseEntersAFolderAndGoesBackRootAndRefreshes() throws Exception {
        // The share's root listing, in the order the page holds it.
        assertEquals("[Docs, hello.txt]", titles(remote).toString());
        Vector<?> icons = (Vector<?>) EmulatorHarness.get(remote, "icons");
        assertNotNull(icons.get(0));
        // A folder and a file get different icon objects.
        assertNotSame(icons.get(0), icons.get(1));
        emu.key(FIRE);                                    // Docs
        waitForListing("[note.txt]");
        // The model prints as a file URL of the remote path.
        assertEquals("file:///Docs/", EmulatorHarness.call(remote, "getModel").toString());
        shot("browse-docs");
        emu.key(SOFT_RIGHT);                              // Back
        waitForListing("[Docs, hello.txt]");
        assertTrue((Boolean) EmulatorHarness.call(remote, "isAtRoot"));
        emu.key(FIRE);
        waitForListing("[note.txt]");
        // Written straight to the share, so only Refresh brings it in.
        write(new File(share, "Docs/later.txt"), "x");
        menu("Refresh");
        waitForListing("[later.txt, note.txt]");
        menu("Top folder");
        waitForListing("[Docs, hello.txt]");
        assertEquals("file:///", EmulatorHarness.call(remote, "getModel").toString());
    }

    @Test
    public void openShowsSmallFilesAndLargeOnesBehindTheReadProgress() throws Exception {
        StringBuffer big = new StringBuffer();
        // Each line is line, a space, six digits and a newline, 12 bytes, so 20000 lines make
        // 240000 bytes.
        for (int i = 0; i < 20000; i++) big.append("line ").append(100000 + i).append('\n');
        write(new File(share, "big.txt"), big.toString());      // 240 KB
        menu("Refresh");
        waitForListing("[Docs, big.txt, hello.txt]");
        emu.keys(DOWN, DOWN, FIRE);                              // hello.txt
        Object view = emu.waitForScreen("FileViewCanvas", 10000);
        assertEquals("[hello]", EmulatorHarness.get(EmulatorHarness.get(view, "textBuffer"), "lines").toString());
        emu.key(FIRE);                                           // leaves the viewer
        emu.waitForScreen("MainScreen", 5000);
        emu.keys(EmulatorHarness.KEY_UP, FIRE);                  // big.txt
        // An array so the lambda can set it; |= keeps it true once seen.
        final boolean[] sawProgress = {false};
        emu.waitUntil("the big file's viewer", () -> {
            // The progress form counts only while it is the top overlay.
            sawProgress[0] |= overlays().size() > 0 && EmulatorHarness.isInstance(overlays().lastElement(), "FileReadForm");
            return EmulatorHarness.isInstance(emu.getCurrent(), "FileViewCanvas");
        }, 60000);
        assertTrue("read progress shown", sawProgress[0]);
        Vector<?> lines = (Vector<?>) EmulatorHarness.get(EmulatorHarness.get(emu.getCurrent(), "textBuffer"), "lines");
        // The last line is 100000 + 19999 = 119999.
        assertEquals("line 119999", lines.get(19999).toString());
    }

    @Test
    public void downloadCopiesTheMarkedItemsIntoThePhoneFolder() throws Exception {
        openPhoneFolderC();
        // Each * marks the focused row and moves down.
        emu.keys(STAR, STAR);                                     // marks Docs and hello.txt
        menu("Download");
        waitForFile(new File(phoneC, "hello.txt"), "hello");
        waitForFile(new File(phoneC, "Docs/note.txt"), "a note");
        // Download copies, so both items stay on the share.
        assertTrue(new File(share, "hello.txt").exists() && new File(share, "Docs/note.txt").exists());
    }

    @Test
    public void cutHereThenPasteInThePhoneTabMovesTheItems() throws Exception {
        openPhoneFolderC();
        emu.key(FIRE);                                           // remote Docs
        waitForListing("[note.txt]");
        menu("Cut");                                             // the focused note.txt
        emu.key(SOFT_RIGHT);                                     // Back: the remote tab shows the root again
        waitForListing("[Docs, hello.txt]");
        // Written before the paste, so its appearance shows that the remote tab reloaded the root.
        write(new File(share, "new.txt"), "new");
        emu.key(LEFT);
        // Key 3 pastes in the phone tab.
        emu.key('3');                                            // paste in the phone tab
        waitForFile(new File(phoneC, "note.txt"), "a note");
        emu.waitUntil("note.txt gone from the share", () -> !new File(share, "Docs/note.txt").exists(), 10000);
        waitForListing("[Docs, hello.txt, new.txt]");            // refreshed, back at the root
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        // 3 << 20 = 3 MiB of zeros, large enough to cancel while it is moving.
        byte[] data = new byte[3 << 20];
        FileOutputStream out = new FileOutputStream(new File(share, "big.bin"));
        out.write(data);
        out.close();
        menu("Refresh");
        waitForListing("[Docs, big.bin, hello.txt]");
        openPhoneFolderC();
        emu.key(DOWN);
        menu("Download");
        final File copy = new File(phoneC, "big.bin");
        // Waits until the first bytes land on the phone.
        emu.waitUntil("bytes moving", () -> copy.length() > 0, 20000);
        assertTrue(EmulatorHarness.isInstance(overlays().lastElement(), "DownloadTask"));
        emu.key(FIRE);                                          // Cancel
        emu.waitUntil("dialog closed", () -> overlays().isEmpty(), 20000);
        // Passes once the copy's length stays the same over a 300 ms pause.
        emu.waitUntil("no more bytes", () -> {
            long before = copy.length();
            emu.waitFor(() -> false, 300);
            return before == copy.length();
        }, 20000);
        assertTrue(copy.length() < data.length);
        write(new File(share, "after.txt"), "after");
        menu("Refresh");                                        // the same session goes on
        waitForListing("[Docs, after.txt, big.bin, hello.txt]");
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void uploadSendsTheMarkedPhoneItemsToTheRemoteFolder() throws Exception {
        new File(phoneC, "Pics").mkdir();
        write(new File(phoneC, "Pics/a.txt"), "aaa");
        write(new File(phoneC, "up.txt"), "up");
        // The remote tab enters Docs first, so the upload lands there.
        emu.key(FIRE);                                          // remote Docs
        waitForListing("[note.txt]");
        openPhoneFolderC();
        emu.key(LEFT);
        emu.keys(STAR, STAR);                                   // marks Pics and up.txt
        menu("Upload");
        waitForFile(new File(share, "Docs/up.txt"), "up");
        waitForFile(new File(share, "Docs/Pics/a.txt"), "aaa");
        assertTrue(new File(phoneC, "up.txt").exists() && new File(phoneC, "Pics/a.txt").exists());
        // Waits for the transfer overlay to close before going back to the remote tab.
        emu.waitUntil("progress closed", () -> overlays().isEmpty(), 10000);
        emu.key(RIGHT);
        waitForListing("[Pics, note.txt, up.txt]");
    }

    @Test
    public void cutInThePhoneTabThenPasteHereMovesTheItems() throws Exception {
        new File(phoneC, "Pics").mkdir();
        write(new File(phoneC, "Pics/a.txt"), "aaa");
        openPhoneFolderC();
        emu.key(LEFT);
        menu("Cut");                                            // the focused Pics
        emu.key(RIGHT);
        menu("Paste");
        waitForFile(new File(share, "Pics/a.txt"), "aaa");
        // The move removes the phone side once the share holds the copy.
        emu.waitUntil("Pics gone from the phone", () -> !new File(phoneC, "Pics").exists(), 10000);
        waitForListing("[Docs, Pics, hello.txt]");
        final Object files = emu.callStatic("ServiceLocator", "getFileService");
        // The phone tab's listing of C: empties too.
        emu.waitUntil("Pics gone from the phone tab", () -> titles(files).isEmpty(), 10000);
    }

    @Test
    public void aCancelledMoveKeepsThePhoneCopy() throws Exception {
        byte[] data = new byte[3 << 20];
        FileOutputStream out = new FileOutputStream(new File(phoneC, "big.bin"));
        out.write(data);
        out.close();
        openPhoneFolderC();
        emu.key(LEFT);
        menu("Cut");
        emu.key(RIGHT);
        menu("Paste");
        final File sent = new File(share, "big.bin");
        emu.waitUntil("bytes moving", () -> sent.length() > 0, 20000);
        // A move from the phone shows FileTransferTask.
        assertTrue(EmulatorHarness.isInstance(overlays().lastElement(), "FileTransferTask"));
        emu.key(FIRE);                                          // Cancel
        emu.waitUntil("no more bytes", () -> {
            long before = sent.length();
            emu.waitFor(() -> false, 300);
            return before == sent.length();
        }, 20000);
        assertTrue(sent.length() < data.length);
        // The source keeps its full 3 MiB after the move is cancelled.
        assertEquals(data.length, new File(phoneC, "big.bin").length());
    }

    @Test
    public void createFolderMakesItAndEntersIt() throws Exception {
        menu("New folder");
        typeAndOk("Music");
        // Created on the share.
        emu.waitUntil("Music on the share", () -> new File(share, "Music").isDirectory(), 10000);
        // The page enters the new folder.
        assertEquals("file:///Music/", EmulatorHarness.call(remote, "getModel").toString());
        assertFalse("the old listing is no more on screen", PhoneFilesTest.hasColor(emu.screenshot(), 0x99DEFD, 40, 200)); // a row's focus frame
    }

    @Test
    public void deleteAfterConfirmEmptiesFoldersFirst() throws Exception {
        // Each * marks the focused row and moves on, so both root items are marked.
        emu.keys(STAR, STAR);
        menu("Delete");
        emu.key(SOFT_LEFT);                                     // Yes
        waitForListing("[]");
        // Docs held note.txt, yet the share ends up empty.
        assertEquals(0, share.list().length);
    }

    @Test
    public void itemInfoShowsNameSizeDateAndPermissions() throws Exception {
        emu.key(DOWN);                                          // hello.txt
        menu("Details");
        Object info = overlays().lastElement();
        assertTrue(EmulatorHarness.isInstance(info, "FileInfoItem"));
        shot("item-info");
        // The form's labels, joined into one string for the checks below.
        String text = java.util.Arrays.toString((Object[]) EmulatorHarness.get(info, "itemLabels"));
        // hello.txt is 5 bytes, and the date is matched as dd/dd/dddd.
        assertTrue(text, text.contains("hello.txt") && text.contains("5 bytes")
                && text.matches(".*\\d\\d/\\d\\d/\\d{4}.*") && text.contains("Allowed"));
    }

    @Test
    public void disconnectAfterConfirmReturnsToTheDeviceList() throws Exception {
        menu("Disconnect");
        emu.key(SOFT_LEFT);                                     // Yes
        emu.waitUntil("device list", () -> EmulatorHarness.isInstance(page(canvas), "DeviceScanScreen"), 10000);
        // The page's connection field is cleared.
        assertNull(EmulatorHarness.get(remote, "connection"));
    }

    // ------------------------------------------------------------------ helpers

    /** Right to tab 1, search, connect to TestPhone; returns the remote page once it shows the root listing. */
    private Object connectToTestPhone() {
        // Tab 1 opens on the device search, and fire starts it.
        emu.key(RIGHT);
        emu.key(FIRE);
        final Object scan = page(canvas);
        // Waits for at least one device and the end of the inquiry, so the next fire connects to
        // the first row.
        emu.waitUntil("TestPhone found", () -> titles(scan).size() > 0
                && !(Boolean) EmulatorHarness.get(EmulatorHarness.get(scan, "discoverer"), "inquiring"), 30000);
        emu.key(FIRE);
        emu.waitUntil("remote files page", () -> EmulatorHarness.isInstance(page(canvas), "FileManagerScreen"), 30000);
        return page(canvas);
    }

    /** Left to the phone tab, into C:, back to the remote tab. */
    private void openPhoneFolderC() {
        emu.key(LEFT);
        final Object files = page(canvas);
        // The phone tab must show the roots and be idle before fire enters C:.
        emu.waitUntil("phone roots", () -> titles(files).size() > 0 && !(Boolean) EmulatorHarness.get(files, "busy"), 10000);
        emu.key(FIRE);
        emu.waitUntil("in C:", () -> "file:///C:/".equals(EmulatorHarness.get(files, "model").toString())
                && !(Boolean) EmulatorHarness.get(files, "busy"), 10000);
        emu.key(RIGHT);
    }

    /** Opens the current page's menu and fires the item with this label. */
    private void menu(String label) {
        emu.key(SOFT_LEFT);
        // Read after the menu opens, from whichever page is current.
        Object bar = EmulatorHarness.call(page(canvas), "getCommandBar");
        Vector<?> items = (Vector<?>) EmulatorHarness.get(bar, "items");
        // At most one press per item, so each item is seen once before the test fails.
        for (int n = 0; n < items.size(); n++) {
            Object item = items.get((Integer) EmulatorHarness.get(bar, "cursor"));
            if (label.equals(String.valueOf(item))) {
                emu.key(FIRE);
                return;
            }
            emu.key(DOWN);
        }
        fail("no enabled menu item " + label + " in " + items);
    }

    /** Types the text into the shown InputBox and presses its OK. */
    private void typeAndOk(final String text) {
        PhoneFilesTest.input(emu, text, true);
    }

    // fields, not methods, in polls: a Method.invoke repeated on a MIDlet class fails once the JVM inflates it
    private static Object page(Object canvas) {
        // The current tab's page: pages indexed by currentIndex.
        return ((Object[]) EmulatorHarness.get(canvas, "pages"))[(Integer) EmulatorHarness.get(canvas, "currentIndex")];
    }

    private static Vector<?> titles(Object list) {
        return (Vector<?>) EmulatorHarness.get(list, "titles");
    }

    private Vector<?> overlays() {
        return (Vector<?>) EmulatorHarness.get(canvas, "overlays");
    }

    private void waitForListing(final String names) {
        // Titles are compared in the page's own order, as Vector.toString prints them, for example
        // [Docs, hello.txt].
        emu.waitUntil("remote listing " + names, () -> names.equals(titles(remote).toString())
                && !(Boolean) EmulatorHarness.get(remote, "busy"), 20000);
    }

    private void waitForFile(final File f, final String text) {
        emu.waitUntil(f + " holding " + text, () -> {
            try {
                // Gives false while the file is missing or its content does not yet match.
                return text.equals(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"));
            } catch (Exception e) {
                return false;
            }
        }, 20000);
    }

    private void shot(String name) throws Exception {
        // The shots.dir property overrides the folder, which is target/shots by default.
        emu.saveScreenshot(new File(System.getProperty("shots.dir", "target/shots"), "remote-" + name + ".png"));
    }

    private static void delete(File f) {
        File[] inside = f.listFiles();
        // listFiles gives null for a plain file, which is then just deleted.
        if (inside != null) for (File g : inside) delete(g);
        f.delete();
    }

    private static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
