import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PhoneFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private EmulatorHarness emu;
    private File phone, c;
    private Object browser;

    @Before
    public void start() throws Exception {
        phone = tmp.newFolder("phone");
        c = new File(phone, "C:");
        new File(c, "Docs/Sub").mkdirs();
        new File(c, "Music").mkdir();
        write(new File(c, "note.txt"), "hello");
        write(new File(c, "Docs/a.txt"), "aaa");
        write(new File(c, "Docs/Sub/b.txt"), "bbb");
        write(new File(c, "data.xyz"), "raw");
        emu = EmulatorHarness.forProject().fsRoot(phone).stateDir(tmp.newFolder("state")).start();
        emu.waitForScreen("LanguageSelectScreen", 10000);
        emu.key(EmulatorHarness.KEY_FIRE);
        emu.waitForScreen("MainScreen", 10000);
        browser = emu.callStatic("ServiceLocator", "getFileService");
        emu.waitUntil("roots listed", () -> size() == 1 && !ready(), 5000);
    }

    @After
    public void stop() {
        if (emu != null) emu.stop();
    }

    static void write(File f, String s) throws Exception {
        FileOutputStream o = new FileOutputStream(f);
        o.write(s.getBytes("UTF-8"));
        o.close();
    }

    int size() { return (Integer) EmulatorHarness.call(browser, "updateSize"); }
    boolean ready() { return (Boolean) EmulatorHarness.call(browser, "isReady"); }
    String title(int i) { return (String) EmulatorHarness.call(browser, "getTitle", i); }
    String path() { return EmulatorHarness.call(EmulatorHarness.call(browser, "getModel"), "getPath").toString(); }

    void shot(String name) throws Exception { emu.sync(); emu.saveScreenshot(new File("/tmp/shots-t5/" + name + ".png")); }

    @Test
    public void explore() throws Exception {
        shot("roots");
        Thread.sleep(1500);
        shot("roots2");
        System.out.println("shown=" + EmulatorHarness.call(browser, "isShown") + " sel=" + EmulatorHarness.call(browser, "isSelected") + " paints=" + emu.getPaintCount());
        emu.key(EmulatorHarness.KEY_FIRE);
        emu.waitUntil("C: listed", () -> size() == 4 && !ready(), 5000);
        shot("c");
        assertEquals("file:///C:/", path());
    }
}
