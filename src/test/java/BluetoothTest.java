/*
 * Runs the program in the emulator harness on an emulated Bluetooth radio from StandIns, with a
 * phone process serving a shared folder and, in one test, a second device offering no service, and
 * drives the Bluetooth tab by keys: searching and cancelling, bookmarks kept across starts, device
 * info, connecting to the remote listing, cancelling the connection steps, a device without the
 * service, an empty search and name lookup. radio starts the radio before each test,
 * startOnBluetoothTab launches the program on that tab, and stop ends everything and resets
 * BlueCove's static link. The helpers read program state by reflection: the current page, the top
 * overlay, list rows, icons and the search flag.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BluetoothTest {
    /**
     * Fresh folders for each test; the state folder is kept between the starts of one test, which
     * carries the language choice and bookmarks.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final StandIns standIns = new StandIns();
    private EmulatorHarness emu;
    private File state;
    private Process plainDevice;

    @Before
    public void radio() throws Exception {
        standIns.startRadio(tmp.getRoot());
        state = tmp.newFolder("state");
    }

    private void startPhone() throws Exception {
        // The shared folder holds one folder and one file; the connect test expects exactly these
        // two names in the remote listing.
        File share = tmp.newFolder("share");
        new File(share, "Images").mkdir();
        FileWriter w = new FileWriter(new File(share, "hello.txt"));
        w.write("hello");
        w.close();
        standIns.startPhone(share);
    }

    /** A second device on the radio that offers no service at all. */
    public static class PlainDevice {
        public static void main(String[] args) throws Exception {
            javax.bluetooth.LocalDevice.getLocalDevice().setDiscoverable(javax.bluetooth.DiscoveryAgent.GIAC);
            System.out.println("ready");
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    private void startPlainDevice() throws Exception {
        // The device runs in a separate JVM with the same class path, the BlueCove emulator stack
        // pointed at this test's registry port, and its own device address, so the radio sees it
        // as a second device.
        plainDevice = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "-Dbluecove.stack=emulator",
                "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + standIns.btPort,
                "-Dbluecove.deviceAddress=0B1000000002", PlainDevice.class.getName()).redirectErrorStream(true).start();
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(plainDevice.getInputStream()));
        // Waits for the device's ready line; a null line means the process ended before it, which
        // fails the test.
        for (String line; !"ready".equals(line = in.readLine());) {
            assertNotNull("plain device did not start", line);
        }
    }

    /** The ObexPhone process's id (to hold it still with SIGSTOP): StandIns started the registry, then the phone. */
    private long phonePid() throws Exception {
        Object phone = ((java.util.List<?>) EmulatorHarness.get(standIns, "processes")).get(1);
        return (Long) Process.class.getMethod("pid").invoke(phone); // Java 9+, tests compile for 8
    }

    private void signal(String sig, long pid) throws Exception {
        // kill must exit with 0, otherwise the signal was not delivered and the test fails at
        // once.
        assertEquals(0, new ProcessBuilder("kill", "-" + sig, Long.toString(pid)).start().waitFor());
    }

    @After
    public void stop() {
        if (emu != null) emu.stop();
        if (plainDevice != null) plainDevice.destroy();
        standIns.stop();
        // BlueCove keeps its link to the first registry in a static: the next test has its own registry
        try {
            // The static field is cleared by reflection; any failure becomes an AssertionError so
            // that later tests do not run against a stale registry.
            java.lang.reflect.Field f = Class.forName("com.intel.bluetooth.rmi.Client").getDeclaredField("remoteService");
            f.setAccessible(true);
            f.set(null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app on the radio, picks English at the first start and goes to the Bluetooth tab. */
    private Object startOnBluetoothTab(boolean firstStart) throws Exception {
        // The phone folder lies at a fixed place under the temporary root, so a restart within the
        // test sees the same files.
        File phone = new File(tmp.getRoot(), "phone");
        new File(phone, "C:").mkdirs();
        emu = standIns.onRadio(EmulatorHarness.forProject()).fsRoot(phone).stateDir(state).start();
        // Only the first start meets the language screen, since the choice is saved in the state
        // folder.
        if (firstStart) {
            emu.waitForScreen("LanguageSelectScreen", 10000);
            emu.key(EmulatorHarness.KEY_FIRE);
        }
        emu.waitForScreen("MainScreen", 10000);
        // The right key moves to the next tab; the Bluetooth page is the list the cache service
        // returns, and the wait checks by identity that it became the current page.
        emu.key(EmulatorHarness.KEY_RIGHT);
        Object list = emu.callStatic("ServiceLocator", "getCacheService");
        emu.waitUntil("Bluetooth tab", () -> page() == list, 5000);
        return list;
    }

    // fields, not methods, in polls: repeated reflective calls into the MIDlet's loader fail once inflated
    private Object page() {
        // Reads the pages array and the currentIndex field of the current screen to get the page
        // on show.
        Object[] pages = (Object[]) EmulatorHarness.get(emu.getCurrent(), "pages");
        return pages[(Integer) EmulatorHarness.get(emu.getCurrent(), "currentIndex")];
    }

    private Object overlay() {
        Vector<?> v = (Vector<?>) EmulatorHarness.get(emu.getCurrent(), "overlays");
        // The top overlay is the last element; null means no dialog is shown.
        return v.isEmpty() ? null : v.lastElement();
    }

    private String overlayTitle() {
        Object o = overlay();
        return o == null ? null : (String) EmulatorHarness.get(o, "title");
    }

    private int rows(Object list) {
        return ((Vector<?>) EmulatorHarness.get(list, "titles")).size();
    }

    private String title(Object list, int i) {
        Vector<?> titles = (Vector<?>) EmulatorHarness.get(list, "titles");
        // Returns null past the last row, so polls may ask before any row exists.
        return i < titles.size() ? (String) titles.elementAt(i) : null;
    }

    private void shot(String name) throws Exception {
        emu.saveScreenshot(new File("/tmp/shots-t7/" + name + ".png"));
    }

    private Object discoverer(Object list) {
        return EmulatorHarness.get(list, "discoverer");
    }

    private boolean searching(Object list) {
        // The discoverer's inquiring flag is true while a search runs.
        return (Boolean) EmulatorHarness.get(discoverer(list), "inquiring");
    }

    private Object icon(Object list, int i) {
        return ((Vector<?>) EmulatorHarness.get(list, "icons")).elementAt(i);
    }

    private String softRight() {
        // The right soft key label, which the tests expect to read Cancel during a search and
        // Search otherwise.
        return (String) EmulatorHarness.get(EmulatorHarness.get(page(), "scanController"), "fastLabel");
    }

    /** Starts the phone, searches with the fast key until the phone is listed and named. */
    private Object found() throws Exception {
        startPhone();
        Object list = startOnBluetoothTab(true);
        // Waits for at least one row and the end of the search before asserting that the phone's
        // name is among the titles.
        emu.key(EmulatorHarness.KEY_SOFT_RIGHT);
        emu.waitUntil("search ended", () -> rows(list) > 0 && !searching(list), 15000);
        assertTrue(((Vector<?>) EmulatorHarness.get(list, "titles")).contains(StandIns.PHONE_NAME));
        return list;
    }

    @Test
    public void fireOnTheEmptyListSearchesAndListsThePhoneWithItsClassIcon() throws Exception {
        startPhone();
        Object list = startOnBluetoothTab(true);
        // Fire on an empty list starts a search rather than opening anything.
        emu.key(EmulatorHarness.KEY_FIRE);
        assertTrue(searching(list));
        assertEquals("Cancel", softRight());
        emu.waitUntil("device listed", () -> rows(list) == 1 && !searching(list), 15000);
        shot("found");
        assertEquals(StandIns.PHONE_NAME, title(list, 0));
        // The row icon must be the very object FileTypes.iconForDevice returns for the row's
        // device.
        assertSame(emu.callStatic("FileTypes", "iconForDevice", EmulatorHarness.call(list, "getValue", 0)), icon(list, 0));
        assertEquals("Search", softRight());
        // A search that finds a device leaves no dialog, unlike the empty search in a later test.
        assertNull(overlayTitle());
    }

    @Test
    public void theRightSoftKeyCancelsARunningSearch() throws Exception {
        Object list = startOnBluetoothTab(true);
        emu.key(EmulatorHarness.KEY_SOFT_RIGHT);
        assertTrue(searching(list));
        // A second press of the same key cancels the running search and brings up the Cancelled
        // dialog.
        emu.key(EmulatorHarness.KEY_SOFT_RIGHT);
        emu.waitUntil("aborted dialog", () -> "Cancelled".equals(overlayTitle()), 5000);
        shot("cancelled");
        assertFalse(searching(list));
        assertEquals("Search", softRight());
    }

    @Test
    public void aBookmarkIsKeptAcrossStartsListedFirstAndDeletedAfterYes() throws Exception {
        Object list = found();
        emu.keys(EmulatorHarness.KEY_SOFT_LEFT, EmulatorHarness.KEY_DOWN, EmulatorHarness.KEY_FIRE); // Add bookmark
        // Two rows: the new bookmark, listed first with the bookmark icon, and the found device.
        assertEquals(2, rows(list));
        assertSame(EmulatorHarness.get(list, "dbImage"), icon(list, 0)); // listed first
        emu.stop();
        list = startOnBluetoothTab(false);
        // After a restart no search has run, so only the saved bookmark is listed.
        assertEquals(1, rows(list));
        assertEquals(StandIns.PHONE_NAME, title(list, 0));
        assertSame(EmulatorHarness.get(list, "dbImage"), icon(list, 0));
        shot("bookmark");
        // Clear asks to remove the focused bookmark; the left soft key answers Yes.
        emu.key(EmulatorHarness.KEY_CLEAR);
        shot("delete-dialog");
        assertEquals("Remove", overlayTitle());
        emu.key(EmulatorHarness.KEY_SOFT_LEFT); // Yes
        shot("deleted");
        assertNull(overlayTitle());
        // After deletion the scan controller is shut and the list empty; the restart below proves
        // the deletion was saved.
        assertFalse((Boolean) EmulatorHarness.call(EmulatorHarness.get(list, "scanController"), "isOpen"));
        assertEquals(0, rows(list));
        emu.stop();
        list = startOnBluetoothTab(false);
        assertEquals(0, rows(list));
    }

    @Test
    public void deviceInfoShowsTheDetailsOfTheFocusedDevice() throws Exception {
        Object list = found();
        // The fourth menu entry opens the device info, whose title is the device name.
        emu.keys(EmulatorHarness.KEY_SOFT_LEFT, EmulatorHarness.KEY_DOWN, EmulatorHarness.KEY_DOWN,
                EmulatorHarness.KEY_DOWN, EmulatorHarness.KEY_FIRE); // Device info
        shot("info");
        assertEquals(StandIns.PHONE_NAME, overlayTitle());
    }

    @Test
    public void fireConnectsAndOpensTheRemoteRootListing() throws Exception {
        Object list = found();
        // Fire on the found phone connects, and the page switches to the data service's file page.
        emu.key(EmulatorHarness.KEY_FIRE);
        Object fm = emu.callStatic("ServiceLocator", "getDataService");
        emu.waitUntil("remote files page", () -> page() == fm, 15000);
        shot("remote");
        assertEquals(java.util.Arrays.asList("Images", "hello.txt"), EmulatorHarness.get(fm, "titles"));
    }

    private Vector<?> steps(Object discovery) {
        return (Vector<?>) EmulatorHarness.get(discovery, "statuses");
    }

    @Test
    public void cancelDuringTheStepsReturnsToTheDeviceListAndTheFilePageStaysShut() throws Exception {
        Object list = found();
        long phone = phonePid();
        // The phone is held with SIGSTOP so the connection hangs after its first step, leaving
        // time to cancel.
        signal("STOP", phone);
        try {
            emu.key(EmulatorHarness.KEY_FIRE);
            Object discovery = page();
            assertTrue(EmulatorHarness.isInstance(discovery, "BluetoothDiscovery"));
            emu.waitUntil("connecting", () -> EmulatorHarness.get(discovery, "connectThread") != null, 10000);
            shot("connecting");
            // The first step shows the ok icon and the second none yet, so the connection is
            // between those steps.
            assertSame(emu.getStatic("ListView", "okIcon"), steps(discovery).elementAt(0));
            assertNull(steps(discovery).elementAt(1));
            Thread connect = (Thread) EmulatorHarness.get(discovery, "connectThread");
            emu.key(EmulatorHarness.KEY_SOFT_RIGHT); // Cancel
            // Cancel returns to the device list at once, while the connect thread is still
            // blocked.
            assertSame(list, page());
            // Resuming the phone lets the connect thread finish; it must end within 10 seconds.
            signal("CONT", phone);
            connect.join(10000);
            assertFalse(connect.isAlive());
        } finally {
            // Resumes the phone even when an assertion failed; a second CONT to a running process
            // has no effect.
            signal("CONT", phone);
        }
        emu.sync();
        assertSame(list, page());
        Object fm = emu.callStatic("ServiceLocator", "getDataService");
        emu.key(EmulatorHarness.KEY_FIRE); // again, and Cancel once the service is found, before the search reports its end
        Object again = page();
        // serviceUrl is set once the service is found; cancelling then must keep the file page
        // from opening within 5 seconds.
        assertTrue(emu.waitFor(() -> EmulatorHarness.get(again, "serviceUrl") != null, 10000));
        emu.key(EmulatorHarness.KEY_SOFT_RIGHT);
        assertFalse(emu.waitFor(() -> page() == fm, 5000));
    }

    @Test
    public void aDeviceWithoutTheServiceShowsNotFoundAndBackReturnsToTheList() throws Exception {
        startPlainDevice();
        Object list = found();
        assertEquals(2, rows(list));
        // The order of the two devices is not fixed; if the phone is first, down moves to the
        // plain device.
        if (StandIns.PHONE_NAME.equals(title(list, 0))) emu.key(EmulatorHarness.KEY_DOWN);
        emu.key(EmulatorHarness.KEY_FIRE);
        emu.waitUntil("not-found dialog", () -> overlay() != null, 10000);
        shot("no-service");
        assertEquals("The device offers no file transfer.", EmulatorHarness.get(overlay(), "text"));
        Object discovery = page();
        // The first step does not get the ok icon when the device offers no file transfer.
        assertNotSame(emu.getStatic("ListView", "okIcon"), steps(discovery).elementAt(0));
        emu.key(EmulatorHarness.KEY_FIRE); // OK
        assertNull(overlay());
        emu.key(EmulatorHarness.KEY_SOFT_RIGHT); // Back
        assertSame(list, page());
    }

    @Test
    public void aSearchWithNobodyAroundShowsNotFoundAndAnInquiryErrorItsDialog() throws Exception {
        Object list = startOnBluetoothTab(true);
        emu.key(EmulatorHarness.KEY_FIRE);
        // A search finding nothing leaves the list empty and shows a dialog titled Search.
        emu.waitUntil("not-found dialog", () -> "Search".equals(overlayTitle()), 10000);
        assertEquals(0, rows(list));
        emu.key(EmulatorHarness.KEY_FIRE);
        // Calls the end-of-inquiry handler on the event thread with the error code, which must
        // replace the dialog with one titled Error.
        emu.onEventThread(() -> EmulatorHarness.call(list, "onInquiryEnded", 7)); // DiscoveryListener.INQUIRY_ERROR
        assertEquals("Error", overlayTitle());
    }

    @Test
    public void namesMissingAfterTheInquiryAreLookedUp() throws Exception {
        Object list = found();
        // the emulated radio always names a device during the inquiry: forget the name as a radio may not give one
        Object device = EmulatorHarness.call(discoverer(list), "get", 0);
        // The row title is set to the device's string form and the lookup started; the wait proves
        // the lookup put the phone's name back.
        EmulatorHarness.set(device, "friendlyName", null);
        emu.onEventThread(() -> {
            EmulatorHarness.call(list, "setTitle", 0, device.toString());
            return EmulatorHarness.call(list, "startNameLookup");
        });
        emu.waitUntil("name filled in", () -> StandIns.PHONE_NAME.equals(title(list, 0)), 10000);
    }


}
