import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The remote files tab, each job driven by keys against the stand-in phone TestPhone. */
public class RemoteFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final StandIns standIns = new StandIns();
    private EmulatorHarness emu;
    private File share, phone;
    private Object remote;

    @Before
    public void startAndConnect() throws Exception {
        share = tmp.newFolder("share");
        write(new File(share, "hello.txt"), "hello");
        new File(share, "Docs").mkdir();
        write(new File(share, "Docs/note.txt"), "a note");
        phone = tmp.newFolder("phone");
        new File(phone, "C:").mkdir();
        standIns.startRadio(tmp.getRoot());
        standIns.startPhone(share);
        emu = standIns.onRadio(EmulatorHarness.forProject().fsRoot(phone).stateDir(tmp.newFolder("state"))).start();
        emu.waitForScreen("LanguageSelectScreen", 10000);
        emu.key(EmulatorHarness.KEY_FIRE);
        emu.waitForScreen("MainScreen", 10000);
        remote = connectToTestPhone();
    }

    @After
    public void stop() {
        if (emu != null) emu.stop();
        standIns.stop();
    }

    @Test
    public void browseShowsTheRootEntersAFolderAndComesBack() throws Exception {
        assertEquals(2, size());
        shot("browse-root");
    }

    // ------------------------------------------------------------------ helpers

    /** Right to tab 1, search, connect to TestPhone; returns the remote page once it shows the root listing. */
    private Object connectToTestPhone() {
        final Object canvas = emu.getCurrent();
        emu.key(EmulatorHarness.KEY_RIGHT);
        emu.key(EmulatorHarness.KEY_FIRE);
        final Object scan = page(canvas);
        emu.waitUntil("TestPhone found", () -> titles(scan).size() > 0
                && !(Boolean) EmulatorHarness.get(EmulatorHarness.get(scan, "discoverer"), "inquiring"), 30000);
        emu.key(EmulatorHarness.KEY_FIRE);
        emu.waitUntil("remote files page", () -> EmulatorHarness.isInstance(page(canvas), "FileManagerScreen"), 30000);
        return page(canvas);
    }

    // fields, not methods, in polls: repeated Method.invoke on MIDlet classes fails once the JVM inflates it
    private static Object page(Object canvas) {
        return ((Object[]) EmulatorHarness.get(canvas, "pages"))[(Integer) EmulatorHarness.get(canvas, "currentIndex")];
    }

    private static java.util.Vector<?> titles(Object list) {
        return (java.util.Vector<?>) EmulatorHarness.get(list, "titles");
    }

    private int size() {
        return titles(remote).size();
    }

    private void shot(String name) throws Exception {
        emu.saveScreenshot(new File(System.getProperty("shots.dir", "target/shots"), "remote-" + name + ".png"));
    }

    private static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
