/*
 * Drives the phone file browser in an emulator started through EmulatorHarness, over a temporary
 * folder whose subfolder C: shows as a drive. start builds the tree and brings the app to the
 * roots list. Each test then presses keys, taps or picks menu items, and reads the browser state
 * through reflective calls on the file service object from ServiceLocator. waitList, waitDialog
 * and waitUntil poll until the listing or a dialog reaches the expected state, and tests wait on
 * them before checking results or going on. What each job did on disk is checked on the host files
 * directly.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The phone files tab (FileBrowser, its menu BrowserCommandBar, its worker ScreenActionThread). */
public class PhoneFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The running emulator: startAt replaces it, and stop ends it after each test.
     */
    private EmulatorHarness emu;
    private File c;
    /**
     * The app's file service object, fetched again on every start; the helpers read the browser
     * state from it.
     */
    private Object browser;

    /**
     * Key codes passed to emu.key; the soft keys and fire come from the harness.
     */
    static final int SOFT_L = EmulatorHarness.KEY_SOFT_LEFT, SOFT_R = EmulatorHarness.KEY_SOFT_RIGHT,
            FIRE = EmulatorHarness.KEY_FIRE, UP = -1, DOWN = -2, CLEAR = -8;
    /**
     * Long enough that the header path scrolls once this folder is entered.
     */
    static final String SUB = "Sub folder with a long name";

    /** C: holds Docs/ (a.txt, SUB/b.txt), Music/, note.txt, data.xyz; the app starts on the roots list. */
    @Before
    public void start() throws Exception {
        // A folder per test; its child C: becomes the one drive the app lists.
        File phone = tmp.newFolder("phone");
        c = new File(phone, "C:");
        new File(c, "Docs/" + SUB).mkdirs();
        new File(c, "Music").mkdir();
        write(new File(c, "note.txt"), "hello");
        write(new File(c, "Docs/a.txt"), "aaa");
        write(new File(c, "Docs/" + SUB + "/b.txt"), "bbb");
        write(new File(c, "data.xyz"), "raw");
        startAt(EmulatorHarness.forProject());
    }

    /** Starts the program (again) on the phone folder, chooses the first language and waits for the roots list. */
    void startAt(EmulatorHarness harness) throws Exception {
        // Lets a test restart with another screen size by stopping the running emulator first.
        if (emu != null) emu.stop();
        emu = harness.fsRoot(c.getParentFile()).stateDir(tmp.newFolder()).start();
        emu.waitForScreen("LanguageSelectScreen", 10000);
        // Fire picks the language the selection screen opens on.
        emu.key(FIRE);
        emu.waitForScreen("MainScreen", 10000);
        browser = emu.callStatic("ServiceLocator", "getFileService");
        waitList("file:///", "C:");
    }

    @After
    public void stop() {
        if (emu != null) emu.stop();
    }

    // ---- the jobs

    @Test
    public void rootsListTheDrivesAndADoubleTapListsFoldersFirstWithTheirIcons() throws Exception {
        // Row 0 of the roots list is C:, drawn with the drive image; assertSame needs the very
        // object loadImage returns.
        assertSame(image("/media/drive.png"), EmulatorHarness.call(browser, "getIcon", 0));
        shot("roots");
        // Passes if any pixel in rows 20 to 39 is exactly 0x4040FF.
        assertTrue("the header is painted", hasColor(emu.screenshot(), 0x4040FF, 20, 40)); // the "Drives" path text
        // Both taps land on row 0 at y 45; the first one focuses it.
        emu.tap(60, 45); // a second tap on the same row chooses it
        emu.tap(60, 45);
        waitList("file:///C:/", "Docs", "Music", "note.txt", "data.xyz");
        // Folders come first: rows 0 and 1 are Docs and Music in either order, so they are
        // compared as a sorted set.
        assertEquals("[Docs, Music]", new java.util.TreeSet<>(java.util.Arrays.asList(title(0), title(1))).toString());
        assertSame(image("/media/path.png"), EmulatorHarness.call(browser, "getIcon", 0));
        assertSame(image("/media/path.png"), EmulatorHarness.call(browser, "getIcon", 1));
        focus("note.txt");
        // note.txt is drawn with the text image.
        assertSame(image("/media/text.png"), EmulatorHarness.call(browser, "getIcon", EmulatorHarness.call(browser, "getSelectedIndex")));
        shot("c-listing");
    }

    @Test
    public void navigateInBackRefreshAndRoot() throws Exception {
        emu.key(FIRE);
        waitList("file:///C:/", "Docs", "Music", "note.txt", "data.xyz");
        focus("Docs");
        emu.key(FIRE);
        waitList("file:///C:/Docs/", SUB, "a.txt");
        focus(SUB);
        emu.key(FIRE);
        waitList("file:///C:/Docs/" + SUB + "/", "b.txt");
        shot("sub");
        // A negative offset means the long path text has moved left on screen.
        waitUntil("the long header path scrolls", () -> (Integer) EmulatorHarness.call(browser, "getPathOffset") < 0);
        shot("sub-scrolled");
        menu("Back");
        waitList("file:///C:/Docs/", SUB, "a.txt");
        // The right soft key goes back without opening the menu.
        emu.key(SOFT_R); // the fast "Back"
        waitList("file:///C:/", "Docs", "Music", "note.txt", "data.xyz");
        // Written outside the app, so only Refresh can make it appear.
        write(new File(c, "new.txt"), "n");
        menu("Refresh");
        waitList("file:///C:/", "Docs", "Music", "note.txt", "data.xyz", "new.txt");
        menu("Drives");
        waitList("file:///", "C:");
        // After all the navigation, MicroEmulator's file connection implementation has nothing
        // left in its open list.
        assertEquals("file connections left open", 0,
                ((java.util.List<?>) EmulatorHarness.get(org.microemu.microedition.ImplFactory.getCGFImplementation("file:///"), "openConnection")).size());
    }

    @Test
    public void createFolderAndRenameWithNameExistsErrorAndCancel() throws Exception {
        enterC();
        menu("New folder");
        input("Fresh", true);
        // Five rows: the four items plus Fresh.
        waitUntil("Fresh made", () -> new File(c, "Fresh").isDirectory() && size() == 5);
        assertEquals("Fresh", title((Integer) EmulatorHarness.call(browser, "getSelectedIndex")));
        // After the redraw, only the new folder's row carries the focus frame colour.
        assertEquals("one row drawn focused, the new one", 1, focusedRows());
        menu("New folder");
        // Cancel leaves the disk untouched.
        input("Nothing", false);
        assertFalse(new File(c, "Nothing").exists());
        menu("New folder");
        // Music already exists, so the error dialog appears instead.
        input("Music", true);
        waitDialog("ScrollableList");
        shot("create-exists");
        closeDialog();
        focus("note.txt");
        menu("Rename");
        input("memo.txt", true);
        waitUntil("renamed", () -> new File(c, "memo.txt").isFile() && !new File(c, "note.txt").exists());
        assertEquals("memo.txt", title((Integer) EmulatorHarness.call(browser, "getSelectedIndex")));
        menu("Rename");
        input("Docs", true); // (MicroEmulator's rename, File.renameTo, replaces an existing file: a folder shows the error)
        waitDialog("ScrollableList");
        assertTrue(new File(c, "memo.txt").isFile());
    }

    @Test
    public void deleteAsksThenRemovesMarkedItemsOrTheFocusedFolderWithAllItHolds() throws Exception {
        enterC();
        focus("note.txt");
        // The * key marks the focused row and moves the focus to the next one.
        emu.typeKeys("*"); // marks note.txt, moves on
        focus("data.xyz");
        emu.typeKeys("*");
        menu("Delete");
        waitDialog("ScrollableList");
        shot("delete-confirm");
        emu.key(SOFT_L); // Yes
        // Docs and Music remain.
        waitUntil("files deleted", () -> !new File(c, "note.txt").exists() && !new File(c, "data.xyz").exists() && size() == 2);
        focus("Docs");
        // CLEAR asks to delete just the focused row, here a folder holding a file and a subfolder.
        emu.key(CLEAR);
        waitDialog("ScrollableList");
        // No keeps the folder.
        emu.key(SOFT_R); // No
        assertTrue(new File(c, "Docs").isDirectory());
        emu.key(CLEAR);
        waitDialog("ScrollableList");
        emu.key(SOFT_L);
        // Only Music is left.
        waitUntil("Docs deleted", () -> !new File(c, "Docs").exists() && size() == 1);
        assertTrue(new File(c, "Music").isDirectory());
    }

    @Test
    public void aNewFolderBelowRowsThatFillTheListIsShownFocused_detailsOpenOnAVeryLowScreen() throws Exception {
        // Twelve files, f10.txt to f21.txt, raise C: to 16 rows.
        for (int i = 10; i < 22; i++) write(new File(c, "f" + i + ".txt"), "x");
        startAt(EmulatorHarness.forProject().screenSize(176, 214)); // 10 rows fill the list, no partial row
        enterC(16);
        menu("New folder");
        input("Fresh", true);
        waitUntil("Fresh made", () -> new File(c, "Fresh").isDirectory() && size() == 17);
        // The 17th row lies below the 10 the screen shows, so the list must scroll for its focus
        // frame to be drawn.
        assertEquals("the new folder's row drawn focused", 1, focusedRows());
        startAt(EmulatorHarness.forProject().screenSize(176, 70)); // the details' list is lower than a row
        enterC(17);
        menu("Details");
        waitDialog("ItemInfoForm");
        closeDialog();
    }

    @Test
    public void copyByKeysAndMoveByMenuPasteIntoAnotherFolder() throws Exception {
        enterC();
        focus("note.txt");
        // Key 1 copies the focused item.
        emu.typeKeys("1"); // copy
        focus("Music");
        emu.key(FIRE);
        waitList("file:///C:/Music/");
        emu.typeKeys("3"); // paste
        // Music now has one row, the copy of note.txt.
        waitUntil("copied", () -> size() == 1);
        assertEquals("hello", read(new File(c, "Music/note.txt")));
        // A copy leaves the source in place.
        assertTrue(new File(c, "note.txt").isFile());
        emu.key(SOFT_R);
        waitList("file:///C:/", "Docs", "Music", "note.txt", "data.xyz");
        focus("Docs");
        // A cut made through the menu rather than a key.
        menu("Cut");
        focus("Music");
        emu.key(FIRE);
        waitList("file:///C:/Music/", "note.txt");
        menu("Paste");
        waitList("file:///C:/Music/", "Docs", "note.txt");
        // Moving Docs brings its subfolder and files along and removes the original.
        assertEquals("bbb", read(new File(c, "Music/Docs/" + SUB + "/b.txt")));
        assertEquals("aaa", read(new File(c, "Music/Docs/a.txt")));
        assertFalse(new File(c, "Docs").exists());
    }

    @Test
    public void attributesSavedWithSaveAndItemAndVolumeInfoShown() throws Exception {
        enterC();
        focus("note.txt");
        menu("Attributes");
        waitDialog("FileAttrList");
        shot("attributes");
        emu.key(DOWN);   // "writable"
        emu.key(FIRE);   // uncheck it
        emu.key(SOFT_L); // Save
        // Polled from the host file's POSIX permissions.
        waitUntil("read-only", () -> !ownerMayWrite(new File(c, "note.txt")));
        menu("Details");
        waitDialog("ItemInfoForm");
        shot("item-info");
        closeDialog();
        menu("Drive info");
        waitDialog("ItemInfoForm");
        shot("volume-info");
    }

    @Test
    public void marksToggleByKeysAndMenuSelectAllNoneInvert() throws Exception {
        enterC();
        // Marks are checked by row index only, whatever order the host lists the four items in.
        emu.typeKeys("*");  // row 0, the focus moves on
        emu.typeKeys("#");  // row 1
        assertMarks(true, true, false, false);
        menu("Select");     // row 2, as the * key
        assertMarks(true, true, true, false);
        // Back onto row 2, since Select moved the focus on.
        emu.key(UP);
        menu("Unselect");   // row 2 again
        assertMarks(true, true, false, false);
        menu("Invert selection");
        // Invert flips each row's mark.
        assertMarks(false, false, true, true);
        shot("marks");
        menu("Select all");
        assertMarks(true, true, true, true);
        menu("Select none");
        assertMarks(false, false, false, false);
    }

    @Test
    public void openingATextFileShowsItsViewerAndAnUnsupportedFileTheUnsupportedDialog() throws Exception {
        enterC();
        focus("data.xyz");
        // data.xyz has a type the app cannot open.
        menu("Open");
        waitDialog("ScrollableList");
        shot("unsupported");
        closeDialog();
        focus("note.txt");
        emu.key(FIRE);
        // Fire on a text file opens the viewer screen.
        emu.waitForScreen("FileViewCanvas", 5000);
    }

    // ---- rules the jobs rest on

    @Test
    public void pasteOnAnExistingNameOverwritesOrKeepsBothAsANumberedCopy() throws Exception {
        write(new File(c, "Music/note.txt"), "old");
        enterC();
        copyNoteIntoMusic();
        waitDialog("ScrollableList");
        shot("paste-exists");
        emu.key(SOFT_R); // Overwrite
        // Also waits for the browser to be idle before the next key.
        waitUntil("overwritten", () -> "hello".equals(read(new File(c, "Music/note.txt"))) && !busy());
        // Back to C: with the right soft key.
        emu.key(SOFT_R);
        waitList("file:///C:/", "Docs", "Music", "note.txt", "data.xyz");
        copyNoteIntoMusic();
        waitDialog("ScrollableList");
        emu.key(SOFT_L); // Keep both
        // The second paste keeps both: the new file is named note copy.txt.
        waitList("file:///C:/Music/", "note.txt", "note copy.txt");
        assertEquals("hello", read(new File(c, "Music/note copy.txt")));
    }

    /**
     * Copies note.txt with key 1, enters Music and pastes with key 3 onto the note.txt already
     * there.
     */
    private void copyNoteIntoMusic() {
        focus("note.txt");
        emu.typeKeys("1");
        focus("Music");
        emu.key(FIRE);
        waitList("file:///C:/Music/", "note.txt");
        emu.typeKeys("3");
    }

    @Test
    public void copyPastedInItsOwnFolderMakesANumberedCopyOfFilesAndFolders() throws Exception {
        enterC();
        emu.typeKeys("*");   // Docs
        emu.key(DOWN);
        emu.typeKeys("*");   // note.txt
        emu.typeKeys("1");
        emu.typeKeys("3");
        // Two copies beside the four originals.
        waitUntil("copies", () -> size() == 6);
        // A folder copy takes all its content, subfolders included.
        assertEquals("aaa", read(new File(c, "Docs copy/a.txt")));
        assertEquals("bbb", read(new File(c, "Docs copy/" + SUB + "/b.txt")));
        assertEquals("hello", read(new File(c, "note copy.txt")));
    }

    @Test
    public void cutPastedInItsOwnFolderLeavesFilesAndFoldersAsTheyWere() throws Exception {
        enterC();
        emu.typeKeys("*");   // Docs
        focus("note.txt");
        emu.typeKeys("*");
        menu("Cut");
        menu("Paste");
        // The cut entry must be used up by the paste, and the browser idle, before the listing is
        // checked.
        waitUntil("paste done", () -> (Boolean) EmulatorHarness.call(emu.callStatic("PendingCommand", "getInstance"), "isEmpty") && !busy());
        // The same four items: pasting a cut into its own folder moves nothing.
        waitList("file:///C:/", "Docs", "Music", "note.txt", "data.xyz");
        assertEquals("hello", read(new File(c, "note.txt")));
        assertEquals("bbb", read(new File(c, "Docs/" + SUB + "/b.txt")));
    }

    @Test
    public void numberedCopyNames() throws Exception {
        // Count 0 gives the name back and count 1 inserts the suffix before the extension; a count
        // n above 1 also adds (n). A name without a dot gets the suffix at its end, and a folder's
        // trailing slash stays last.
        assertEquals("a.txt", emu.callStatic("AppUtils", "formatCountedFileName", 0, "a.txt", " copy"));
        assertEquals("a copy.txt", emu.callStatic("AppUtils", "formatCountedFileName", 1, "a.txt", " copy"));
        assertEquals("a copy (3).txt", emu.callStatic("AppUtils", "formatCountedFileName", 3, "a.txt", " copy"));
        assertEquals("README copy (2)", emu.callStatic("AppUtils", "formatCountedFileName", 2, "README", " copy"));
        assertEquals("Docs copy/", emu.callStatic("AppUtils", "formatCountedName", 1, "Docs/", " copy"));
        assertEquals("Docs copy (2)/", emu.callStatic("AppUtils", "formatCountedName", 2, "Docs/", " copy"));
    }

    // ---- test-side helpers

    static void write(File f, String s) throws Exception {
        FileOutputStream o = new FileOutputStream(f);
        o.write(s.getBytes("UTF-8"));
        o.close();
    }

    /**
     * Null when the file can't be read yet, so waits that compare with "hello".equals just keep
     * polling.
     */
    static String read(File f) {
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans rows y0 up to y1 - 1 across the whole width, ignoring alpha.
     */
    static boolean hasColor(java.awt.image.BufferedImage img, int rgb, int y0, int y1) {
        for (int y = y0; y < y1; y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) & 0xFFFFFF) == rgb) return true;
        return false;
    }

    /**
     * True when the POSIX permissions can't be read.
     */
    static boolean ownerMayWrite(File f) {
        try {
            return java.nio.file.Files.getPosixFilePermissions(f.toPath()).contains(java.nio.file.attribute.PosixFilePermission.OWNER_WRITE);
        } catch (Exception e) {
            return true;
        }
    }

    Object image(String path) { return emu.callStatic("FileTypes", "loadImage", path); }
    int size() { return (Integer) EmulatorHarness.call(browser, "getItemCount"); }
    boolean busy() { return (Boolean) EmulatorHarness.call(browser, "isBusy"); }
    String title(int i) { return (String) EmulatorHarness.call(browser, "getTitle", i); }
    String path() { return EmulatorHarness.call(EmulatorHarness.call(browser, "getModel"), "getPath").toString(); }

    void waitUntil(String what, java.util.function.BooleanSupplier cond) { emu.waitUntil(what, cond, 5000); }

    /** Waits until the browser shows this folder with these titles (in any order: the host lists in its own order). */
    void waitList(final String path, final String... titles) {
        // Both sides are sorted, since the host lists files in its own order.
        final java.util.List<String> want = new java.util.ArrayList<>(java.util.Arrays.asList(titles));
        java.util.Collections.sort(want);
        waitUntil(path + " listed with " + want, () -> {
            // Titles are read only once the listing is idle, at the right path and of the right
            // length.
            if (busy() || !path.equals(path()) || size() != titles.length) return false;
            java.util.List<String> got = new java.util.ArrayList<>();
            for (int i = 0; i < titles.length; i++) got.add(title(i));
            java.util.Collections.sort(got);
            return want.equals(got);
        });
    }

    void enterC() {
        emu.key(FIRE);
        waitList("file:///C:/", "Docs", "Music", "note.txt", "data.xyz");
    }

    /**
     * Checks only the row count, for folders with many files.
     */
    void enterC(int rows) {
        emu.key(FIRE);
        waitUntil("C: listed", () -> !busy() && "file:///C:/".equals(path()) && size() == rows);
    }

    /** Moves the focus down (wrapping) onto the row with this title. */
    void focus(String title) {
        // At most 20 presses; the assert below fails if the title never gets the focus.
        for (int n = 0; n < 20 && !title.equals(title((Integer) EmulatorHarness.call(browser, "getSelectedIndex"))); n++)
            emu.key(DOWN);
        assertEquals(title, title((Integer) EmulatorHarness.call(browser, "getSelectedIndex")));
    }

    /** Opens the menu with the left soft key, moves down to the item with this label, and fires it. */
    void menu(String label) {
        Object bar = EmulatorHarness.call(browser, "getCommandBar");
        // The left soft key opens the bar, which must be open before its cursor is read.
        emu.key(SOFT_L);
        assertTrue((Boolean) EmulatorHarness.call(bar, "isOpen"));
        Vector items = (Vector) EmulatorHarness.get(bar, "items");
        for (int n = 0; n < 30; n++) {
            // The item under the bar's cursor, compared with the label by its string form.
            Object item = items.elementAt((Integer) EmulatorHarness.get(bar, "cursor"));
            if (label.equals(String.valueOf(item))) {
                emu.key(FIRE);
                return;
            }
            emu.key(DOWN);
        }
        // Reached after 30 presses without a match.
        fail("no enabled menu item " + label);
    }

    void input(String text, boolean ok) {
        input(emu, text, ok);
    }

    /** Answers the InputBox the app shows with this text and OK (or Cancel). */
    static void input(EmulatorHarness emu, String text, boolean ok) {
        final TextBox box = (TextBox) emu.waitForScreen("InputBox", 5000);
        // as the window's soft key runs InputBox.commandAction: off the event thread, the page shown again before the handler
        emu.callStatic("ScreenNavigator", "show", EmulatorHarness.get(box, "previous"));
        emu.waitForScreen("MainScreen", 5000);
        emu.sync();
        // Calls the box's listener as its command handler would, with the box's request code, 1
        // for OK or 64 for Cancel, and the text.
        EmulatorHarness.call(EmulatorHarness.get(box, "listener"), "handleCommand", EmulatorHarness.get(box, "requestCode"), ok ? 1 : 64, text);
        emu.sync();
    }

    Object topDialog() {
        Vector overlays = (Vector) EmulatorHarness.get(EmulatorHarness.call(browser, "getCanvas"), "overlays");
        // Holding the vector's lock makes the empty check and lastElement one step, so no removal
        // falls between them.
        synchronized (overlays) {
            return overlays.isEmpty() ? null : overlays.lastElement();
        }
    }

    Object waitDialog(String className) {
        // Matched by class name through the harness.
        waitUntil(className + " shown", () -> EmulatorHarness.isInstance(topDialog(), className));
        emu.sync();
        return topDialog();
    }

    /** Closes the top dialog with its first button. */
    void closeDialog() {
        Object d = topDialog();
        emu.key(SOFT_L);
        // Closed once another object, or none, is on top, compared by identity.
        waitUntil("dialog closed", () -> topDialog() != d);
    }

    void assertMarks(boolean... marks) {
        for (int i = 0; i < marks.length; i++)
            assertEquals("mark of " + title(i), marks[i], EmulatorHarness.call(browser, "isChecked", i));
    }

    /** How many list rows the screen draws with the focus frame's colour. */
    int focusedRows() {
        emu.sync();
        java.awt.image.BufferedImage img = emu.screenshot();
        // Starts at row 0's y, and each step covers one row height.
        int y = (Integer) emu.callStatic("SelectableList", "itemYOf", browser, 0), h = (Integer) emu.callStatic("SelectableList", "rowHeightOf", browser), rows = 0;
        // A row counts only if it lies fully on screen and holds a pixel of the focus colour
        // 0x99DEFD.
        for (; y + h <= img.getHeight(); y += h) if (hasColor(img, 0x99DEFD, y, y + h)) rows++;
        return rows;
    }

    void shot(String name) throws Exception {
        emu.sync();
        // Saved under target/shots for viewing; never compared.
        emu.saveScreenshot(new File("target/shots/phone-files-" + name + ".png"));
    }
}
