/*
 * Builds a phone memory folder holding a long UTF-16LE text, a good and a broken PNG, an MP3 and a
 * 3GP file, starts the app in the emulator once, and opens that folder in the phone tab. Every
 * test then selects a file, presses Fire, drives the viewer with keys or taps, and reads its
 * fields through EmulatorHarness. All tests share one emulator and browser, so each must leave the
 * app on MainScreen with the folder listing, where the next open starts.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The viewers, each opened from the phone tab on files in the phone memory and driven by keys. */
public class ViewersTest {
    /**
     * The folder is removed after the class, so the files live only as long as the emulator run.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Shared by every test; set once in start, and the browser is the file service that lists the
     * phone memory.
     */
    private static EmulatorHarness emu;
    private static File c;
    private static Object browser;

    @BeforeClass
    public static void start() throws Exception {
        // A folder named C: under phone, so with phone as the file-system root the listing shows
        // exactly one root.
        c = new File(tmp.newFolder("phone"), "C:");
        c.mkdir();
        StringBuilder text = new StringBuilder("\uFEFF");
        for (int i = 1; i <= 40; i++) {
            text.append("Line " + i + (i == 2 ? " is longer than the screen is wide, so it scrolls sideways" : "") + "\r\n");
        }
        write("long.txt", text.toString().getBytes("UTF-16LE"));
        BufferedImage red = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) for (int y = 0; y < 40; y++) red.setRGB(x, y, 0xFF0000);
        ImageIO.write(red, "png", new File(c, "red.png"));
        // Text with a .png name, so the image load fails and the open-error dialog appears.
        write("broken.png", "this is no picture".getBytes("UTF-8"));
        write("song.mp3", new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        write("clip.3gp", new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'});

        // The state folder is fresh, so the app starts at language selection, which Fire accepts.
        emu = EmulatorHarness.forProject().fsRoot(c.getParentFile()).stateDir(tmp.newFolder("state")).start();
        emu.waitForScreen("LanguageSelectScreen", 10000);
        emu.key(EmulatorHarness.KEY_FIRE);
        emu.waitForScreen("MainScreen", 10000);
        browser = emu.callStatic("ServiceLocator", "getFileService");
        // Waits until the single root is listed and loading has finished, then Fire opens it.
        emu.waitUntil("roots listed", () -> size() == 1 && !busy(), 5000);
        emu.key(EmulatorHarness.KEY_FIRE);
        // Done once C: shows as many entries as the folder holds, five here.
        emu.waitUntil("C: listed", () -> size() == c.list().length && !busy(), 5000);
    }

    @AfterClass
    public static void stop() {
        if (emu != null) emu.stop();
    }

    @Test
    public void textViewerShowsNumberedLinesScrollsByKeysAndGoesBack() throws Exception {
        Object view = open("long.txt", "FileViewCanvas");
        Object text = EmulatorHarness.get(view, "textBuffer");
        assertEquals("Line 1", EmulatorHarness.call(text, "getLine", 0));
        assertEquals("Line 40", EmulatorHarness.call(text, "getLine", 39));
        // If visibleLines were 10, the last first-line would be 41 - 10 = 31.
        int page = (Integer) EmulatorHarness.get(view, "visibleLines");
        int last = 41 - page;                       // 40 lines and the empty one after the last CRLF
        BufferedImage shot = emu.screenshot();
        // Checks only the colour of the top-left pixel, which the gutter draws.
        assertEquals("line-number gutter", 0xa4eda3, shot.getRGB(1, 1) & 0xFFFFFF);
        emu.saveScreenshot(new File("/tmp/shots-t6/text.png"));

        // One press moves by a line; a repeated press pages, and sync makes the repeat finish
        // before the field is read.
        emu.key(EmulatorHarness.KEY_DOWN);
        assertEquals(1, firstLine(view));
        emu.keyRepeat(EmulatorHarness.KEY_DOWN);
        emu.sync();
        assertEquals(1 + page, firstLine(view));
        emu.key(EmulatorHarness.KEY_UP);
        assertEquals(page, firstLine(view));
        // Both '1' and '3' jump to the top, and both '0' and '#' jump to the last page.
        emu.key('1');
        assertEquals(0, firstLine(view));
        emu.key('0');
        assertEquals(last, firstLine(view));
        emu.key('3');
        assertEquals(0, firstLine(view));
        emu.key('#');
        assertEquals(last, firstLine(view));
        emu.keyRepeat(EmulatorHarness.KEY_UP);
        emu.sync();
        assertEquals(last - page, firstLine(view));
        emu.key('1');

        // One press shifts 10 pixels; holding shifts by at least 50, and holding Left stops at 0
        // instead of going negative.
        emu.key(EmulatorHarness.KEY_RIGHT);
        assertEquals(10, EmulatorHarness.get(view, "scrollX"));
        emu.keyRepeat(EmulatorHarness.KEY_RIGHT);
        emu.sync();
        int wide = (Integer) EmulatorHarness.get(view, "scrollX");
        assertTrue("repeat scrolls half a screen: " + wide, wide > 50);
        emu.key(EmulatorHarness.KEY_LEFT);
        assertEquals(wide - 10, EmulatorHarness.get(view, "scrollX"));
        emu.keyRepeat(EmulatorHarness.KEY_LEFT);
        emu.sync();
        assertEquals(0, EmulatorHarness.get(view, "scrollX"));

        // '5' closes the viewer.
        emu.key('5');
        emu.waitForScreen("MainScreen", 5000);

        // Reopened to check that two taps in the text area also leave it.
        open("long.txt", "FileViewCanvas");
        emu.tap(80, 80);
        emu.tap(80, 80);
        emu.waitForScreen("MainScreen", 5000);
    }

    @Test
    public void imageViewerShowsThePictureAndABrokenOneTheOpenErrorDialog() throws Exception {
        open("red.png", "ImageViewer");
        BufferedImage shot = emu.screenshot();
        emu.saveScreenshot(new File("/tmp/shots-t6/image.png"));
        // A pixel near the middle of the screen must be red, and one at the top must be white.
        assertEquals("the picture in the middle", 0xFF0000, shot.getRGB(88, 110) & 0xFFFFFF);
        assertEquals("full screen, no title bar", 0xFFFFFF, shot.getRGB(88, 2) & 0xFFFFFF);
        emu.key(EmulatorHarness.KEY_FIRE);
        emu.waitForScreen("MainScreen", 5000);

        open("red.png", "ImageViewer");
        emu.tap(170, 214);                          // the accept icon, bottom right
        emu.waitForScreen("MainScreen", 5000);

        select("broken.png");
        emu.key(EmulatorHarness.KEY_FIRE);
        // The error appears as an overlay on the browser's canvas while MainScreen stays current,
        // so no viewer is opened for the broken file.
        Object canvas = EmulatorHarness.call(browser, "getCanvas");
        emu.waitUntil("open-error dialog", () -> (Boolean) EmulatorHarness.call(canvas, "hasOverlay"), 5000);
        Object dialog = EmulatorHarness.call(canvas, "topOverlay");
        emu.saveScreenshot(new File("/tmp/shots-t6/broken.png"));
        assertTrue(EmulatorHarness.get(dialog, "text").toString().startsWith("Cannot open broken.png"));
        assertTrue(EmulatorHarness.isInstance(emu.getCurrent(), "MainScreen"));
        emu.key(EmulatorHarness.KEY_FIRE);
        emu.waitUntil("dialog closed", () -> !(Boolean) EmulatorHarness.call(canvas, "hasOverlay"), 5000);
    }

    @Test
    public void audioPlayerPlaysChangesVolumePausesAndStops() throws Exception {
        Object view = open("song.mp3", "AudioView");
        emu.saveScreenshot(new File("/tmp/shots-t6/audio.png"));
        checkPlayer(view, "volume", "level");
    }

    @Test
    public void videoPlayerPlaysFullScreenChangesVolumePausesAndStops() throws Exception {
        Object view = open("clip.3gp", "VideoPlayerScreen");
        Object video = EmulatorHarness.get(view, "videoControl");
        // Both flags must be set on the video control, which runs the clip full screen.
        assertEquals(true, EmulatorHarness.get(video, "fullScreen"));
        assertEquals(true, EmulatorHarness.get(video, "visible"));
        checkPlayer(view, "volumeControl", "volume");
    }

    /** Up/Down change the volume, Fire pauses and resumes, another key stops and goes back. */
    private void checkPlayer(Object view, String volumeField, String levelField) {
        // The view's volume control and its own level field are named differently in the audio and
        // video viewers, hence the field names as parameters.
        Object player = EmulatorHarness.get(view, "player");
        Object volume = EmulatorHarness.get(view, volumeField);
        // The player must already be started and set to loop without end.
        assertEquals(400, EmulatorHarness.call(player, "getState"));          // STARTED
        assertEquals(-1, EmulatorHarness.get(player, "loopCount"));
        emu.key(EmulatorHarness.KEY_DOWN);
        emu.key(EmulatorHarness.KEY_DOWN);
        // Each key changes the level by 10: two Downs from 100 give 80, one Up gives 90.
        assertEquals(80, EmulatorHarness.call(volume, "getLevel"));
        emu.key(EmulatorHarness.KEY_UP);
        assertEquals(90, EmulatorHarness.call(volume, "getLevel"));
        // The view's copy of the level must follow the control.
        assertEquals(90, EmulatorHarness.get(view, levelField));
        emu.key(EmulatorHarness.KEY_FIRE);
        assertEquals(300, EmulatorHarness.call(player, "getState"));          // PREFETCHED: paused
        emu.key(EmulatorHarness.KEY_FIRE);
        assertEquals(400, EmulatorHarness.call(player, "getState"));
        // Star stops playback and returns; the player must then be closed, not just stopped.
        emu.key(EmulatorHarness.KEY_STAR);
        emu.waitForScreen("MainScreen", 5000);
        assertEquals(0, EmulatorHarness.call(player, "getState"));            // CLOSED
    }

    /**
     * The name must be in the listing: the first loop scans titles for its index, then Down or Up
     * is pressed until the selection reaches it from either side.
     */
    private static void select(String name) {
        int i = 0;
        while (!name.equals(EmulatorHarness.call(browser, "getTitle", i))) i++;
        while ((Integer) EmulatorHarness.call(browser, "getSelectedIndex") < i) emu.key(EmulatorHarness.KEY_DOWN);
        while ((Integer) EmulatorHarness.call(browser, "getSelectedIndex") > i) emu.key(EmulatorHarness.KEY_UP);
    }

    /** Selects the named file in the phone tab, presses Fire and waits for the viewer. */
    private static Object open(String name, String viewer) {
        select(name);
        emu.key(EmulatorHarness.KEY_FIRE);
        return emu.waitForScreen(viewer, 5000);
    }

    /**
     * Reads the viewer's top visible line index.
     */
    private static int firstLine(Object view) { return (Integer) EmulatorHarness.get(view, "firstLine"); }
    /**
     * Item count and busy flag together tell when a listing has finished loading.
     */
    private static int size() { return (Integer) EmulatorHarness.call(browser, "getItemCount"); }
    private static boolean busy() { return (Boolean) EmulatorHarness.call(browser, "isBusy"); }

    /**
     * Writes the file straight into C: before the emulator starts, so the first listing already
     * includes it.
     */
    private static void write(String name, byte[] bytes) throws Exception {
        FileOutputStream o = new FileOutputStream(new File(c, name));
        o.write(bytes);
        o.close();
    }
}
