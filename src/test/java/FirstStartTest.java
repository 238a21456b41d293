import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirstStartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private EmulatorHarness emu;

    @After
    public void stop() {
        if (emu != null) emu.stop();
    }

    @Test
    public void firstStartListsLanguagesAndTheChoiceOpensTheMainScreen() throws Exception {
        File phone = tmp.newFolder("phone");
        new File(phone, "C:").mkdir();
        emu = EmulatorHarness.forProject().fsRoot(phone).stateDir(tmp.newFolder("state")).start();
        Object list = emu.waitForScreen("LanguageSelectScreen", 10000);
        assertEquals(2, ((javax.microedition.lcdui.List) list).size());
        emu.key(EmulatorHarness.KEY_FIRE);
        emu.waitForScreen("MainScreen", 10000);
        emu.saveScreenshot(new File("target/shots/first-start.png"));
    }
}
