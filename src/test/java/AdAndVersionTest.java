/*
 * Runs the program in an emulator harness whose HTTP requests go through the http.proxyHost and
 * http.proxyPort system properties to a local port, and checks the ad banner overlay, the link its
 * go key opens, the impression report in the next ad request, the built-in banner after a failed
 * request, the version dialog, and that two overlays pushed at once paint in stack order. Each
 * test calls web first to prepare the folders and the port, then start to launch the program; stop
 * tears down whatever a test created. Overlays are read by reflection from the main screen's
 * overlays vector.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ad banner (from HttpStandIn, or the built-in fallback when the request fails) and the version check.
 */
public class AdAndVersionTest {
    /**
     * Each test gets fresh folders; a second start inside one test reuses the same state folder,
     * so whatever the program saved in its first run is there for the second.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private EmulatorHarness emu;
    private StandIns standIns;
    private File phone, state, versionFile;
    private int port;
    /**
     * Only the stack-order test sets this: a loopback socket that accepts connections and never
     * answers.
     */
    private ServerSocket silent;

    @After
    public void stop() throws Exception {
        // Any of these may be null when the test did not use it or failed before creating it.
        if (emu != null) emu.stop();
        if (standIns != null) standIns.stop();
        if (silent != null) silent.close();
    }

    /** Starts HttpStandIn serving this version; without it (version null) the proxy port is closed. */
    private void web(String version) throws Exception {
        phone = tmp.newFolder("phone");
        new File(phone, "C:").mkdir();
        state = tmp.newFolder("state");
        // With no version, a free port is found by binding port 0 and is closed at once, so
        // requests to it are refused and the program takes its failure path.
        if (version == null) {
            ServerSocket s = new ServerSocket(0);
            port = s.getLocalPort();
            s.close();
            return;
        }
        versionFile = tmp.newFile("BlueFTP.txt");
        Files.write(versionFile.toPath(), version.getBytes("UTF-8"));
        standIns = new StandIns();
        // startHttp serves the version file and returns its port; a test may rewrite the file
        // between two starts to change the reply.
        port = standIns.startHttp(versionFile);
    }

    /** Starts the program (choosing English at the first start); returns the main screen. */
    private Object start() throws Exception {
        emu = EmulatorHarness.forProject().fsRoot(phone).stateDir(state).systemProperty("http.proxyHost", "127.0.0.1")
                .systemProperty("http.proxyPort", Integer.toString(port)).start();
        // The language screen shows only while no language has been saved, so only the first start
        // in a test meets it; fire takes the entry already selected.
        if (emu.currentClassName().equals("LanguageSelectScreen")) {
            emu.key(EmulatorHarness.KEY_FIRE);
        }
        return emu.waitForScreen("MainScreen", 10000);
    }

    private static Vector overlays(Object main) {
        return (Vector) EmulatorHarness.get(main, "overlays");
    }

    /**
     * The string names the wait in the failure message; after up to 10 seconds the overlay is
     * looked up once more and returned.
     */
    private Object waitForOverlay(final Object main, final String className) {
        emu.waitUntil(className, () -> overlay(main, className) != null, 10000);
        return overlay(main, className);
    }

    private static Object overlay(Object main, String className) {
        // toArray gives a snapshot, so the scan does not run over a vector that the program's
        // threads change at the same time.
        for (Object o : overlays(main).toArray()) {
            if (EmulatorHarness.isInstance(o, className)) return o;
        }
        return null;
    }

    private long requests(String prefix) {
        // Counts the logged request lines starting with the given method: POST for ad requests and
        // GET for version checks, as the waits below use them.
        return standIns.output.stream().filter(l -> l.startsWith(prefix)).count();
    }

    @Test
    public void bannerShowsTheAdWithCountdownGoOpensTheLinkAndTheImpressionGoesBackWithTheNextRequest() throws Exception {
        web("0115FF00");
        Object main = start();
        final Object banner = waitForOverlay(main, "AdBanner");
        assertEquals("Stand-in ad 1001: get more apps at GetJar", EmulatorHarness.call(EmulatorHarness.get(banner, "source"), "getText"));
        // The banner's count field goes down while it is shown; dropping below 15 proves the
        // countdown runs.
        emu.waitUntil("countdown", () -> (Integer) EmulatorHarness.get(banner, "count") < 15, 5000);
        emu.saveScreenshot(new File("target/shots/ad-banner.png"));
        emu.key(EmulatorHarness.KEY_FIRE); // go
        // The link names ad 1001 and has an empty impressions parameter, since no ad had been
        // shown before.
        assertEquals("[http://wap.getjar.com/ad?item=1001&clickID=1001&imps=]", emu.getPlatformRequests().toString());
        assertNull(overlay(main, "AdBanner"));
        emu.stop();

        main = start();
        // The server keeps running across the emulator restart, so two POST lines means the first
        // run's request plus the new one.
        emu.waitUntil("second ad request", () -> requests("POST") == 2, 10000);
        String second = standIns.output.stream().filter(l -> l.startsWith("POST")).reduce((a, b) -> b).get();
        // The last POST must carry the user ID from the first reply and report ad 1001 in its
        // impressions field.
        assertTrue(second, second.contains("&userID=4711&") && second.endsWith("&impressions=1001-1"));
        final Object next = waitForOverlay(main, "AdBanner"); // the reply without <userID> parses too
        assertEquals("Stand-in ad 1002: get more apps at GetJar", EmulatorHarness.call(EmulatorHarness.get(next, "source"), "getText"));
        // main is reassigned above, so an effectively final copy is needed for the lambda.
        final Object page = main;
        emu.waitUntil("the banner closes by itself", () -> overlays(page).isEmpty(), 20000);
    }

    @Test
    public void aSecondRequestOnTheSameClientShowsTheNewAd() throws Exception {
        web("0115FF00");
        Object main = start();
        waitForOverlay(main, "AdBanner");
        // A fetch called directly on the main screen's ad client must push a new banner on top,
        // carrying the next ad.
        EmulatorHarness.call(EmulatorHarness.get(main, "adClient"), "fetchAd", main);
        Object top = overlays(main).lastElement();
        assertTrue(EmulatorHarness.isInstance(top, "AdBanner"));
        assertEquals("Stand-in ad 1002: get more apps at GetJar", EmulatorHarness.call(EmulatorHarness.get(top, "source"), "getText"));
    }

    @Test
    public void whenTheAdRequestFailsTheBuiltInBannerShowsAfterFourSeconds() throws Exception {
        web(null);
        Object main = start();
        // Timed from when the main screen is up; more than 3.5 seconds must pass before the
        // built-in banner appears.
        long shown = System.currentTimeMillis();
        Object banner = waitForOverlay(main, "AdBanner");
        assertTrue(System.currentTimeMillis() - shown > 3500);
        assertEquals("GetJar", EmulatorHarness.call(EmulatorHarness.get(banner, "source"), "getText"));
        // The built-in banner's image field is filled after the banner is shown, so it is waited
        // for before pressing fire.
        emu.waitUntil("gj.png loaded", () -> EmulatorHarness.get(banner, "image") != null, 5000);
        emu.key(EmulatorHarness.KEY_FIRE);
        assertEquals("[http://wap.getjar.com/]", emu.getPlatformRequests().toString());
    }

    @Test
    public void aNewerVersionShowsTheVersionDialogTheSameVersionNothing() throws Exception {
        // With this served version the program opens the version dialog.
        web("0117FF00");
        Object main = start();
        Object dialog = waitForOverlay(main, "ScrollableList");
        assertEquals("New version", EmulatorHarness.get(dialog, "title"));
        assertEquals("Version 1.17 is available.", EmulatorHarness.get(dialog, "text"));
        emu.stop();

        // The second start gets the value the ad tests serve, with which no version dialog may
        // open.
        Files.write(versionFile.toPath(), "0115FF00".getBytes("UTF-8"));
        main = start();
        emu.waitUntil("second version request", () -> requests("GET") == 2, 10000);
        waitForOverlay(main, "AdBanner");
        // Gives a late dialog a short chance to appear before asserting that none did.
        Thread.sleep(300);
        assertNull(overlay(main, "ScrollableList"));
    }

    /** The banner and the version dialog may arrive at the same moment: each must paint whole, in stack order. */
    @Test
    public void twoDialogsArrivingTogetherPaintInTheirStackOrder() throws Exception {
        web(null);
        silent = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        // Requests to this socket never get a reply, so the program pushes no overlays of its own
        // into the race.
        port = silent.getLocalPort(); // accepts and never answers: no banner, no version dialog of its own
        final Object main = start();
        // Ten rounds raise the chance that the two pushes interleave.
        for (int round = 0; round < 10; round++) {
            final Object[] dialogs = {
                emu.newInstance("ScrollableList", main, "New version", "Version 1.17 is available.", 85, 60, 1, 3),
                emu.newInstance("ScrollableList", main, "Advertisement", "Stand-in ad", 92, 50, 8, 1)};
            // Both threads wait on the latch, so the two pushOverlay calls start together and
            // race.
            final CountDownLatch go = new CountDownLatch(1);
            Thread[] threads = new Thread[2];
            for (int i = 0; i < 2; i++) {
                final Object d = dialogs[i];
                threads[i] = new Thread(() -> {
                    try {
                        go.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    EmulatorHarness.call(main, "pushOverlay", d);
                });
                threads[i].start();
            }
            go.countDown();
            threads[0].join();
            threads[1].join();
            // painted is what the racing pushes left on screen; repaintAll(true) then redraws the
            // whole stack, and every pixel must match that redraw.
            BufferedImage painted = emu.screenshot();
            EmulatorHarness.call(main, "repaintAll", true); // what the stack looks like
            BufferedImage expected = emu.screenshot();
            for (int y = 0; y < painted.getHeight(); y++) {
                for (int x = 0; x < painted.getWidth(); x++) {
                    assertEquals("round " + round + " at " + x + "," + y, expected.getRGB(x, y), painted.getRGB(x, y));
                }
            }
            // Both dialogs are popped so the next round starts from the same stack.
            EmulatorHarness.call(main, "popOverlay", dialogs[0]);
            EmulatorHarness.call(main, "popOverlay", dialogs[1]);
        }
    }
}
