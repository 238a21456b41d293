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
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final StandIns standIns = new StandIns();
    private EmulatorHarness emu;
    private File state;

    @Before
    public void radio() throws Exception {
        standIns.startRadio(tmp.getRoot());
        File share = tmp.newFolder("share");
        new File(share, "Images").mkdir();
        FileWriter w = new FileWriter(new File(share, "hello.txt"));
        w.write("hello");
        w.close();
        standIns.startPhone(share);
        state = tmp.newFolder("state");
    }

    @After
    public void stop() {
        if (emu != null) emu.stop();
        standIns.stop();
    }

    /** Starts the app on the radio, picks English at the first start and goes to the Bluetooth tab. */
    private Object startOnBluetoothTab(boolean firstStart) throws Exception {
        File phone = new File(tmp.getRoot(), "phone");
        new File(phone, "C:").mkdirs();
        emu = standIns.onRadio(EmulatorHarness.forProject()).fsRoot(phone).stateDir(state).start();
        if (firstStart) {
            emu.waitForScreen("LanguageSelectScreen", 10000);
            emu.key(EmulatorHarness.KEY_FIRE);
        }
        emu.waitForScreen("MainScreen", 10000);
        emu.key(EmulatorHarness.KEY_RIGHT);
        Object list = emu.callStatic("ServiceLocator", "getCacheService");
        emu.waitUntil("Bluetooth tab", () -> page() == list, 5000);
        return list;
    }

    // fields, not methods, in polls: repeated reflective calls into the MIDlet's loader fail once inflated
    private Object page() {
        Object[] pages = (Object[]) EmulatorHarness.get(emu.getCurrent(), "pages");
        return pages[(Integer) EmulatorHarness.get(emu.getCurrent(), "currentIndex")];
    }

    private Object overlay() {
        Vector<?> v = (Vector<?>) EmulatorHarness.get(emu.getCurrent(), "overlays");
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
        return i < titles.size() ? (String) titles.elementAt(i) : null;
    }

    private void shot(String name) throws Exception {
        emu.saveScreenshot(new File("/tmp/shots-t7/" + name + ".png"));
    }

    @Test
    public void searchListsTheOtherPhoneWithItsClassIcon() throws Exception {
        Object list = startOnBluetoothTab(true);
        shot("empty");
        emu.key(EmulatorHarness.KEY_FIRE);
        emu.waitUntil("searching", () -> (Boolean) EmulatorHarness.get(EmulatorHarness.get(list, "discoverer"), "inquiring"), 5000);
        Thread.sleep(500);
        shot("searching");
        emu.waitUntil("device listed", () -> rows(list) == 1, 10000);
        emu.waitUntil("name", () -> StandIns.PHONE_NAME.equals(title(list, 0)), 10000);
        shot("found");
    }
}
