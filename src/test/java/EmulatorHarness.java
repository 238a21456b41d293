import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs the MIDlet inside MicroEmulator 2.0.4, in this JVM, with no window (java.awt.headless=true).
 *
 * <pre>
 * EmulatorHarness emu = new EmulatorHarness(new File("target/classes"))   // or target/BlueFTP.jar
 *         .jad(new File("target/BlueFTP.jad"))          // optional; jadProperty(k, v) adds/overrides
 *         .fsRoot(tmp.newFolder("phone"))               // each sub-folder = a JSR-75 root (file:///root1/)
 *         .stateDir(tmp.newFolder("state"))             // RMS files (suite-NAME/*.rs); rmsInMemory() instead
 *         .systemProperty("bluecove.stack", "emulator")
 *         .start();
 * emu.key(EmulatorHarness.KEY_DOWN);   // press + release, then waits until the event queue is empty
 * emu.waitUntil("main screen", () -> "MainScreen".equals(emu.currentClassName()), 5000);
 * Object display = emu.callStatic("ServiceLocator", "getDisplay");
 * emu.saveScreenshot(new File("target/shots/x.png"));
 * emu.stop();
 * </pre>
 * One instance at a time per JVM (MicroEmulator is full of statics). stop() then a new start() works.
 */
public class EmulatorHarness implements AutoCloseable {

    // MIDP key codes as MicroEmulator's default/resizable devices send them
    public static final int KEY_SOFT_LEFT = -6, KEY_SOFT_RIGHT = -7, KEY_FIRE = -5,
            KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4, KEY_CLEAR = -8,
            KEY_STAR = 42, KEY_POUND = 35, KEY_NUM0 = 48;

    /**
     * The one started instance. It is set in start and cleared in stop, and the static message
     * listener reads it to route messages.
     */
    private static EmulatorHarness running;

    private final File appClassPath;
    private String midletClass = "MIDLET_Main";
    private File jadFile;
    private final Map<String, String> jadProps = new LinkedHashMap<String, String>();
    private File fsRoot;
    private File stateDir;
    private boolean rmsInMemory;
    private final Map<String, String> sysProps = new LinkedHashMap<String, String>();
    /**
     * Values the properties had before start, null where unset, so stop can clear them instead of
     * setting an empty value.
     */
    private final Map<String, String> savedSysProps = new HashMap<String, String>();
    /**
     * Only used with screenSize; the default device takes its size from its own XML.
     */
    private int screenW = 176, screenH = 220;
    private boolean defaultSkinDevice = true;
    private final List<String> extraArgs = new ArrayList<String>();
    private long startTimeoutMs = 30000;

    private Common common;
    private HarnessContext context;
    private MIDlet midlet;
    private MIDletAccess midletAccess;
    private org.microemu.MIDletContext midletContext;
    private final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
    private LoggerAppender appender;
    /**
     * Incremented on the painting thread and read by tests on another.
     */
    private volatile int paintCount;
    private boolean echoLog = Boolean.getBoolean("harness.echo");

    /**
     * The project's MIDlet as `mvn test` sees it: classes from -Dharness.app (default target/classes), the JAD
     * -Dharness.jad (default target/BlueFTP.jad) if it exists, else the JAD properties the pom writes
     * (MIDlet-Name/Vendor/Version from -Dmidlet.name/-Dmidlet.vendor/-Dmidlet.version, set by surefire).
     */
    public static EmulatorHarness forProject() {
        EmulatorHarness h = new EmulatorHarness(new File(System.getProperty("harness.app", "target/classes")));
        File jad = new File(System.getProperty("harness.jad", "target/BlueFTP.jad"));
        // A built JAD wins. Otherwise these properties name the suite (and so its RMS folder) and
        // point MIDlet-1 at MIDLET_Main, the default midletClass.
        if (jad.isFile()) {
            h.jad(jad);
        } else {
            h.jadProperty("MIDlet-Name", System.getProperty("midlet.name", "BlueFTP"));
            h.jadProperty("MIDlet-Vendor", System.getProperty("midlet.vendor", "Example Studio"));
            h.jadProperty("MIDlet-Version", System.getProperty("midlet.version", "1.0"));
            h.jadProperty("MIDlet-1", "BlueFTP, /icon.png, MIDLET_Main");
            h.jadProperty("MicroEdition-Profile", "MIDP-2.0");
            h.jadProperty("MicroEdition-Configuration", "CLDC-1.1");
        }
        return h;
    }

    /** @param appClassPath a folder of MIDlet classes (javac --release 8 output) or the MIDlet JAR. */
    public EmulatorHarness(File appClassPath) {
        this.appClassPath = appClassPath;
    }

    // ------------------------------------------------------------------ configuration (before start)

    public EmulatorHarness midletClass(String className) { this.midletClass = className; return this; }
    /** JAD whose properties the MIDlet sees through getAppProperty (like --propertiesjad). */
    public EmulatorHarness jad(File jad) { this.jadFile = jad; return this; }
    /** Adds/overrides one JAD property (a merged JAD is written to stateDir). */
    public EmulatorHarness jadProperty(String key, String value) { jadProps.put(key, value); return this; }
    /** JSR-75 file system: each non-hidden sub-folder of dir is a root. Without it, the default roots under stateDir/filesystem. */
    public EmulatorHarness fsRoot(File dir) { this.fsRoot = dir; return this; }
    /** MicroEmulator's home (${user.home}/.microemulator equivalent): RMS files, config2.xml. Default: a new temp folder. */
    public EmulatorHarness stateDir(File dir) { this.stateDir = dir; return this; }
    public EmulatorHarness rmsInMemory() { this.rmsInMemory = true; return this; }
    /** Set as a JVM system property just before start (restored at stop). E.g. bluecove.stack=emulator. */
    public EmulatorHarness systemProperty(String key, String value) { sysProps.put(key, value); return this; }
    /**
     * Use MicroEmulator's skinless resizable device with this screen (like run.sh --screen WxH). Note: as in
     * MicroEmulator's own window, only full-screen Canvases get w x h; a non-full-screen Displayable keeps the
     * 176x176 area at (0,22) of the device's XML.
     */
    public EmulatorHarness screenSize(int w, int h) { screenW = w; screenH = h; defaultSkinDevice = false; return this; }
    /** MicroEmulator's default phone device, 176x220 screen (the default; same as run.sh without --screen). */
    public EmulatorHarness defaultSkinDevice() { defaultSkinDevice = true; return this; }
    /** Extra MicroEmulator command-line options (e.g. "--traceClassLoading"). */
    public EmulatorHarness arg(String a) { extraArgs.add(a); return this; }
    public EmulatorHarness startTimeout(long ms) { startTimeoutMs = ms; return this; }
    /** Echo MicroEmulator's log to System.out (also: -Dharness.echo=true). */
    public EmulatorHarness echoLog(boolean b) { echoLog = b; return this; }

    // ------------------------------------------------------------------ life cycle

    /** Starts the emulator and the MIDlet; returns once startApp() has returned (or throws). */
    public synchronized EmulatorHarness start() throws Exception {
        if (running != null) {
            throw new IllegalStateException("another EmulatorHarness is running in this JVM; stop() it first");
        }
        if (!appClassPath.exists()) {
            throw new IllegalArgumentException("no MIDlet classes at " + appClassPath.getAbsolutePath());
        }
        // Set before any MicroEmulator display class is used, so AWT never opens a window.
        System.setProperty("java.awt.headless", "true");
        for (Map.Entry<String, String> e : sysProps.entrySet()) {
            // Saved before overwriting, so stop restores the old value.
            savedSysProps.put(e.getKey(), System.getProperty(e.getKey()));
            System.setProperty(e.getKey(), e.getValue());
        }
        if (stateDir == null) {
            // Kept in the field: a later start of this instance reuses this folder and its RMS
            // data. stop does not delete it.
            stateDir = java.nio.file.Files.createTempDirectory("emu-state").toFile();
        }
        stateDir.mkdirs();
        // Set before the setup that can throw. stop() still clears it after a failed start, since
        // stop only checks running == this.
        running = this;

        appender = new LoggerAppender() {
            public void append(LoggingEvent ev) {
                String lvl = ev.getLevel() == LoggingEvent.ERROR ? "ERROR" : ev.getLevel() == LoggingEvent.WARN ? "WARN"
                        : ev.getLevel() == LoggingEvent.INFO ? "INFO" : "DEBUG";
                String line = lvl + " " + ev.getMessage() + (ev.hasData() ? " " + ev.getFormatedData() : "");
                if (ev.getThrowable() != null) {
                    line += "\n" + stackTrace(ev.getThrowable());
                    // Only throwables at WARN or above go to getErrors; every trace also goes to
                    // the log.
                    if (ev.getLevel() >= LoggingEvent.WARN) errors.add(ev.getThrowable());
                }
                log.add(line);
                if (echoLog && ev.getLevel() != LoggingEvent.DEBUG) System.out.println("[emu] " + line);
            }
        };
        Logger.removeAllAppenders();   // the default StdOutAppender is noisy
        Logger.addAppender(appender);
        // Added once per JVM and forwarding to whichever harness is running, so listeners do not
        // pile up across starts.
        installMessageListenerOnce();

        // MicroEmulator's home folder is a static computed from user.home at class init: point it at stateDir
        setStatic(Config.class, "meHome", stateDir);
        context = new HarnessContext();
        common = new Common(context);
        DeviceEntry device = defaultSkinDevice
                ? new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false)
                : new DeviceEntry("Resizable device", null, "org/microemu/device/resizable/device.xml", false, false);
        // Runs after meHome points at stateDir, so config2.xml is read from and written to
        // stateDir.
        Config.loadConfig(device, context);

        List<String> params = new ArrayList<String>();
        params.add("--rms");
        // "file" writes records under stateDir; "memory" keeps nothing across starts.
        params.add(rmsInMemory ? "memory" : "file");
        if (!defaultSkinDevice) {
            params.add("--resizableDevice");
            params.add(String.valueOf(screenW));
            params.add(String.valueOf(screenH));
        }
        params.add("--appclasspath");
        params.add(appClassPath.getAbsolutePath());
        File jad = effectiveJad();
        if (jad != null) {
            params.add("--propertiesjad");
            params.add(jad.getAbsolutePath());
        }
        params.addAll(extraArgs);
        // The MIDlet class goes last, after all options.
        params.add(midletClass);

        Map<String, String> fsProps = new HashMap<String, String>();
        if (fsRoot != null) {
            fsRoot.mkdirs();
            String p = fsRoot.getAbsolutePath();
            // The root path must end with a separator; one that is already there is not doubled.
            fsProps.put("fsRoot", p.endsWith(File.separator) ? p : p + File.separator);
        } else {
            fsProps.put("fsRoot", new File(stateDir, "filesystem").getAbsolutePath() + File.separator);
        }
        // Registered before initParams, with the root chosen above.
        common.registerImplementation("org.microemu.cldc.file.FileSystem", fsProps, false);

        common.initParams(params, device, J2SEDevice.class);
        // JSR-75: javax.microedition.io.file.FileSystemRegistry caches its implementation in a static at class
        // init, so a second start in this JVM would still list the first start's roots: point it at the new one
        refreshFileSystemRegistry();
        // with --propertiesjad MicroEmulator leaves the suite name null (RMS would go to suite-null/)
        String suite = jadValue("MIDlet-Name");
        if (suite != null) org.microemu.app.launcher.Launcher.setSuiteName(suite);
        if (!defaultSkinDevice) {
            // the resizable device takes its size from Config unless set here
            DeviceDisplay dd = DeviceFactory.getDevice().getDeviceDisplay();
            if (dd instanceof DeviceDisplayImpl) {
                ((DeviceDisplayImpl) dd).setDisplayRectangle(new Rectangle(0, 0, screenW, screenH));
            }
        }

        // startApp() runs synchronously inside initMIDlet: do it on its own thread so a hanging startApp can't hang the test
        final Throwable[] failure = new Throwable[1];
        // Counted down in finally, so a failing startApp releases the wait as well.
        final CountDownLatch started = new CountDownLatch(1);
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    common.initMIDlet(true);
                } catch (Throwable e) {
                    failure[0] = e;
                } finally {
                    started.countDown();
                }
            }
        }, "harness-startApp");
        // Daemon, so a startApp that hangs cannot keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        if (!started.await(startTimeoutMs, TimeUnit.MILLISECONDS)) {
            throw new AssertionError("startApp did not return in " + startTimeoutMs + " ms\n" + threadDump() + logText());
        }
        if (failure[0] != null) {
            throw new AssertionError("MIDlet start failed: " + failure[0] + "\n" + logText(), failure[0]);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        // Null or another class means this MIDlet did not become the current one.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new AssertionError("MIDlet " + midletClass + " did not start (current: " + midlet + ")\n" + logText());
        }
        midletContext = MIDletBridge.getMIDletContext(midlet);
        midletAccess = midletContext == null ? null : midletContext.getMIDletAccess();
        if (midletAccess == null) {
            throw new AssertionError("MIDlet " + midletClass + " destroyed itself during startApp\n" + logText());
        }
        // The first screen has been handled and painted when start returns.
        sync();
        return this;
    }

    /** Destroys the MIDlet, ends its threads/timers and the event thread, and resets MicroEmulator's statics. */
    public synchronized void stop() {
        // Only the running instance tears anything down; a second stop returns at once.
        if (running != this) return;
        try {
            MIDletAccess ma = midletAccess;
            if (ma != null && !isDestroyed()) {
                try {
                    ma.destroyApp(true);
                } catch (Throwable e) {
                    log.add("destroyApp threw " + e);
                }
            }
            try { common.notifyImplementationMIDletDestroyed(); } catch (Throwable e) { log.add("impl destroy: " + e); }
            org.microemu.MIDletContext mc = midletContext;
            if (ma != null && ma.getDisplayAccess() != null) {
                try { ma.getDisplayAccess().clean(); } catch (Throwable e) { log.add("display clean: " + e); }
            }
            // Listed while midlet and its loader are still set; the finally below clears them.
            List<Thread> appThreads = midletThreads();
            if (mc != null) {
                int grace = MIDletThread.graceTerminationPeriod;
                // Shortened to 300 ms for this stop only and restored in finally, even when
                // destroying the context throws.
                MIDletThread.graceTerminationPeriod = 300;
                try {
                    MIDletTimer.contextDestroyed(mc);
                    MIDletThread.contextDestroyed(mc);  // interrupts the MIDlet's threads, stops them after the grace period
                } catch (Throwable e) {
                    log.add("context destroy: " + e);
                } finally {
                    MIDletThread.graceTerminationPeriod = grace;
                }
            }
            killStragglers(appThreads);
            // The next start then finds no BlueCove stack left from this run.
            shutdownBlueCove();
            try {
                InputMethod im = DeviceFactory.getDevice() == null ? null : DeviceFactory.getDevice().getInputMethod();
                if (im != null) im.dispose();
            } catch (Throwable e) { /* ignore */ }
            // the launcher MIDlet MicroEmulator shows after notifyDestroyed has a Display (event thread) too
            try {
                MIDlet cur = MIDletBridge.getCurrentMIDlet();
                if (cur != null && cur != midlet) {
                    MIDletAccess la = MIDletBridge.getMIDletAccess(cur);
                    if (la != null && la.getDisplayAccess() != null) la.getDisplayAccess().clean();
                }
            } catch (Throwable e) { /* ignore */ }
        } catch (Throwable e) {
            log.add("stop: " + e);
        } finally {
            // Statics are reset in finally, so a following start finds no MIDlet, launcher, Common
            // or device from this run, even when a step above threw.
            try { MIDletBridge.clear(); } catch (Throwable e) { /* ignore */ }
            setStatic(MIDletBridge.class, "currentMIDlet", null);
            MIDletBridge.setThreadMIDletContext(null);
            setStatic(Common.class, "launcher", null);
            setStatic(Common.class, "instance", null);
            setStatic(DeviceFactory.class, "device", null);
            for (Map.Entry<String, String> e : savedSysProps.entrySet()) {
                if (e.getValue() == null) System.clearProperty(e.getKey());
                else System.setProperty(e.getKey(), e.getValue());
            }
            savedSysProps.clear();
            if (appender != null) Logger.removeAppender(appender);
            // Cleared last; from here on a new start is accepted.
            running = null;
            midlet = null;
            midletAccess = null;
            midletContext = null;
        }
    }

    public void close() { stop(); }

    // ------------------------------------------------------------------ input

    // after the MIDlet destroyed itself, input is dropped (a key that exits the app is still followed by its release)
    public void keyPress(int keyCode) { DisplayAccess d = liveDisplay(); if (d != null) d.keyPressed(keyCode); }
    public void keyRelease(int keyCode) { DisplayAccess d = liveDisplay(); if (d != null) d.keyReleased(keyCode); }
    public void keyRepeat(int keyCode) { DisplayAccess d = liveDisplay(); if (d != null) d.keyRepeated(keyCode); }

    /** Press and release one key, then wait until the MIDlet has handled both (and repainted). */
    public void key(int keyCode) {
        keyPress(keyCode);
        keyRelease(keyCode);
        sync();
    }

    /** key() for each code in turn. */
    public void keys(int... keyCodes) {
        for (int k : keyCodes) key(k);
    }

    /** Digits/* /# typed as keys: keys("123*#"). */
    public void typeKeys(String digits) {
        // Each char is sent as its code: '1' is 49, '*' is 42 and '#' is 35, matching KEY_STAR and
        // KEY_POUND.
        for (int i = 0; i < digits.length(); i++) key(digits.charAt(i));
    }

    /** Press, n repeats, release (a held key). */
    public void holdKey(int keyCode, int repeats) {
        keyPress(keyCode);
        for (int i = 0; i < repeats; i++) keyRepeat(keyCode);
        keyRelease(keyCode);
        sync();
    }

    public void pointerPress(int x, int y) { DisplayAccess d = liveDisplay(); if (d != null) d.pointerPressed(x, y); }
    public void pointerRelease(int x, int y) { DisplayAccess d = liveDisplay(); if (d != null) d.pointerReleased(x, y); }
    public void pointerDrag(int x, int y) { DisplayAccess d = liveDisplay(); if (d != null) d.pointerDragged(x, y); }

    /** Tap at screen (x,y) (Canvas coordinates, full-screen or not), then sync. */
    public void tap(int x, int y) {
        pointerPress(x, y);
        pointerRelease(x, y);
        sync();
    }

    // ------------------------------------------------------------------ waiting

    /**
     * Waits until every event queued so far (keys, pointer, callSerially, repaint) has been handled by the
     * event thread and pending repaints are painted. Does NOT wait for the MIDlet's own threads: use waitUntil.
     */
    public void sync() {
        sync(10000);
    }

    public void sync(long timeoutMs) {
        if (isDestroyed()) return;   // its event thread is gone
        awaitEventThread(timeoutMs);
        try {
            DisplayAccess d = liveDisplay();
            if (d != null) d.serviceRepaints();
        } catch (Throwable e) { /* no current displayable */ }
        // a second round: repaints triggered by the handled events
        awaitEventThread(timeoutMs);
    }

    /**
     * Queues a marker with callSerially and waits for it. The queue runs in order, so everything
     * queued before the marker has been handled. Returns at once when there is no display.
     */
    private void awaitEventThread(long timeoutMs) {
        final CountDownLatch l = new CountDownLatch(1);
        DisplayAccess d = liveDisplay();
        if (d == null) return;
        d.getDisplay().callSerially(new Runnable() {
            public void run() { l.countDown(); }
        });
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            // Waits in 50 ms steps, so a MIDlet that destroys itself meanwhile ends the wait
            // instead of running into the timeout.
            while (!l.await(50, TimeUnit.MILLISECONDS)) {
                if (isDestroyed()) return;
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("event thread busy for more than " + timeoutMs + " ms\n" + threadDump());
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Polls cond (every 20 ms) until true; AssertionError with what + the log tail after timeoutMs. Exceptions in cond count as false. */
    public void waitUntil(String what, BooleanSupplier cond, long timeoutMs) {
        if (!waitFor(cond, timeoutMs)) {
            throw new AssertionError("timed out after " + timeoutMs + " ms waiting for: " + what
                    + "\ncurrent displayable: " + currentClassName() + "\n" + logTail(40));
        }
        sync();
    }

    /** Polls cond until true or timeout; returns the last result. */
    public boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                if (cond.getAsBoolean()) return true;
            } catch (RuntimeException e) {
                // treat as not yet
            }
            // The deadline is checked after the condition, so cond is tried at least once, even
            // with a timeout of 0.
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as not met.
                return false;
            }
        }
    }

    /** Waits until the current Displayable is an instance of the class with this simple/full name (or a subclass). */
    public Object waitForScreen(final String className, long timeoutMs) {
        waitUntil("screen " + className, new BooleanSupplier() {
            public boolean getAsBoolean() { return isInstance(getCurrent(), className); }
        }, timeoutMs);
        return getCurrent();
    }

    // ------------------------------------------------------------------ inspection

    public MIDlet getMIDlet() { return midlet; }

    /** The loader of the MIDlet's classes (MicroEmulator's MIDletClassLoader). */
    public ClassLoader getMIDletClassLoader() { return midlet.getClass().getClassLoader(); }

    /** A MIDlet class by name, as the MIDlet sees it (statics are the MIDlet's). */
    public Class<?> loadClass(String name) {
        try {
            // Not initialized here, so looking up a class runs none of its static initializers.
            return Class.forName(name, false, getMIDletClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no class " + name + " in the MIDlet's loader");
        }
    }

    public Displayable getCurrent() { return display().getCurrent(); }

    public String currentClassName() {
        Displayable d = null;
        try { d = getCurrent(); } catch (Throwable e) { /* ignore */ }
        return d == null ? null : d.getClass().getName();
    }

    /** The lcdui Display of the MIDlet. */
    public Display getDisplay() { return display().getDisplay(); }

    /** Runs code on the MIDlet's event thread (like Display.callSerially) and waits for its result. */
    public <T> T onEventThread(final java.util.concurrent.Callable<T> code) {
        final Object[] result = new Object[1];
        final Throwable[] fail = new Throwable[1];
        final CountDownLatch l = new CountDownLatch(1);
        getDisplay().callSerially(new Runnable() {
            public void run() {
                try { result[0] = code.call(); } catch (Throwable e) { fail[0] = e; } finally { l.countDown(); }
            }
        });
        try {
            if (!l.await(10, TimeUnit.SECONDS)) throw new AssertionError("event thread busy\n" + threadDump());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (fail[0] != null) throw new AssertionError("on event thread: " + fail[0], fail[0]);
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    /** True once the MIDlet called notifyDestroyed (or was destroyed). */
    public boolean isDestroyed() {
        // Before start and after stop midlet is null, which counts as not destroyed.
        if (midlet == null) return false;
        return MIDletBridge.getCurrentMIDlet() != midlet || MIDletBridge.getMIDletContext(midlet) == null
                || midletAccess == null || midletAccess.getDisplayAccess() == null;
    }

    /** URLs the MIDlet passed to platformRequest, in order. The harness answers false (no exit needed). */
    public List<String> getPlatformRequests() {
        synchronized (platformRequests) {
            // A copy taken under the list's own lock, which iterating a synchronized list needs.
            return new ArrayList<String>(platformRequests);
        }
    }

    /** MicroEmulator's log lines (errors with stack traces, incl. uncaught exceptions in MIDlet threads). */
    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    public String logTail(int lines) {
        List<String> l = getLog();
        StringBuilder sb = new StringBuilder("--- emulator log (last " + lines + ") ---\n");
        // Math.max keeps the start at 0 for a short log: 10 lines with lines = 40 prints all 10.
        for (int i = Math.max(0, l.size() - lines); i < l.size(); i++) sb.append(l.get(i)).append('\n');
        return sb.toString();
    }

    private String logText() { return logTail(200); }

    /** Throwables MicroEmulator logged at WARN/ERROR (e.g. uncaught in event handlers / MIDlet threads). */
    public List<Throwable> getErrors() {
        synchronized (errors) {
            return new ArrayList<Throwable>(errors);
        }
    }

    public File getStateDir() { return stateDir; }

    /** Where this run's RMS files are: stateDir/suite-<MIDlet-Name>/<store>.rs (with rmsInMemory: none). */
    public File getRmsDir() {
        String name = null;
        // Without a name the folder is "suite-null".
        try { name = jadValue("MIDlet-Name"); } catch (IOException e) { /* none */ }
        return new File(stateDir, "suite-" + name);
    }

    /** Number of times the screen image was repainted since start. */
    public int getPaintCount() { return paintCount; }

    // ------------------------------------------------------------------ reflection helpers (MIDlet classes are in another loader)

    /** Value of a field (any visibility, searched up the superclasses). */
    public static Object get(Object target, String field) {
        try {
            return findField(target.getClass(), field).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object target, String field, Object value) {
        try {
            findField(target.getClass(), field).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public Object getStatic(String className, String field) {
        try {
            return findField(loadClass(className), field).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public void setStaticField(String className, String field, Object value) {
        try {
            findField(loadClass(className), field).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method (any visibility) by name, choosing the overload whose parameters accept args (boxed primitives fit). */
    public static Object call(Object target, String method, Object... args) {
        return invoke(target.getClass(), target, method, args);
    }

    public Object callStatic(String className, String method, Object... args) {
        return invoke(loadClass(className), null, method, args);
    }

    /** new className(args) in the MIDlet's loader. */
    public Object newInstance(String className, Object... args) {
        Class<?> c = loadClass(className);
        // The first constructor whose parameters fit is used. getDeclaredConstructors has no fixed
        // order, so with two fitting ones either may be chosen.
        for (Constructor<?> k : c.getDeclaredConstructors()) {
            if (fits(k.getParameterTypes(), args)) {
                try {
                    k.setAccessible(true);
                    return k.newInstance(args);
                } catch (InvocationTargetException e) {
                    throw new AssertionError("constructor threw " + e.getCause(), e.getCause());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no constructor of " + className + " fits " + args.length + " args");
    }

    /** True if o is an instance of a class (or has a superclass) with this simple or full name. */
    public static boolean isInstance(Object o, String className) {
        if (o == null) return false;
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            // A simple name matches a class of that name in any package.
            if (c.getName().equals(className) || c.getSimpleName().equals(className)) return true;
        }
        return false;
    }

    private static Field findField(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // up
            }
        }
        throw new AssertionError("no field " + name + " in " + c.getName());
    }

    private static Object invoke(Class<?> c, Object target, String name, Object[] args) {
        if (args == null) args = new Object[0];
        // Subclasses are searched first, so an override is found before the method it overrides.
        // Among fitting overloads of one class the order is not fixed.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                // A null target matches only static methods, a non-null one only instance methods.
                if (!m.getName().equals(name) || (target == null) != Modifier.isStatic(m.getModifiers())) continue;
                if (!fits(m.getParameterTypes(), args)) continue;
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    // Unwrapped, so the test sees the app's own exception and not
                    // InvocationTargetException.
                    if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                    if (cause instanceof Error) throw (Error) cause;
                    throw new AssertionError(name + " threw " + cause, cause);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name + "(" + args.length + " args) fitting the arguments in " + c.getName());
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        // The arity must match exactly; a varargs parameter is not expanded.
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = box(types[i]);
            // null fits any reference parameter but no primitive one.
            if (args[i] == null) {
                if (types[i].isPrimitive()) return false;
            } else if (!t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == boolean.class) return Boolean.class;
        if (t == long.class) return Long.class;
        if (t == char.class) return Character.class;
        if (t == byte.class) return Byte.class;
        if (t == short.class) return Short.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        return t;
    }

    // ------------------------------------------------------------------ screen

    /** A copy of the whole device screen (the display's backing image, incl. the soft-key bar), ARGB. */
    public BufferedImage screenshot() {
        // Pending events and repaints are handled before the image is read.
        sync();
        MutableImage mi = context.getDisplayComponent().getDisplayImage();
        if (mi == null) {
            // nothing painted yet: paint now
            context.getDisplayComponent().repaintRequest(0, 0, screenWidth(), screenHeight());
            mi = context.getDisplayComponent().getDisplayImage();
        }
        Image img = ((J2SEMutableImage) mi).getImage();
        // A copy, so later paints do not change the returned image.
        BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return copy;
    }

    /** screenshot() written as PNG (parent folders made); returns the file. */
    public File saveScreenshot(File png) throws IOException {
        BufferedImage img = screenshot();
        if (png.getParentFile() != null) png.getParentFile().mkdirs();
        ImageIO.write(img, "png", png);
        return png;
    }

    /** 0xRRGGBB at (x,y) of a fresh screenshot. */
    public int pixel(int x, int y) {
        // The mask drops the alpha byte: 0xFF336699 gives 0x336699.
        return screenshot().getRGB(x, y) & 0xFFFFFF;
    }

    public int screenWidth() { return DeviceFactory.getDevice().getDeviceDisplay().getFullWidth(); }
    public int screenHeight() { return DeviceFactory.getDevice().getDeviceDisplay().getFullHeight(); }

    // ------------------------------------------------------------------ diagnostics

    public static String threadDump() {
        StringBuilder sb = new StringBuilder("--- threads ---\n");
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            sb.append('"').append(e.getKey().getName()).append("\" ").append(e.getKey().getState()).append('\n');
            StackTraceElement[] st = e.getValue();
            // At most 12 frames per thread keeps the dump short.
            for (int i = 0; i < Math.min(st.length, 12); i++) sb.append("    at ").append(st[i]).append('\n');
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ internals

    /** The MIDlet's DisplayAccess, or null once it is being destroyed. */
    private DisplayAccess liveDisplay() {
        if (midlet == null) throw new IllegalStateException("not started");
        // Null once destroyed, so input is dropped; display() throws in that case instead.
        if (isDestroyed()) return null;
        MIDletAccess ma = midletAccess;
        return ma == null ? null : ma.getDisplayAccess();
    }

    private DisplayAccess display() {
        if (midlet == null) throw new IllegalStateException("not started");
        MIDletAccess ma = midletAccess;
        if (ma == null || ma.getDisplayAccess() == null) {
            throw new IllegalStateException("the MIDlet has no Display (destroyed, or startApp never called Display.getDisplay)");
        }
        return ma.getDisplayAccess();
    }

    private File effectiveJad() throws IOException {
        // No JAD and no overrides means no --propertiesjad at all; a JAD alone is used as it is.
        if (jadFile == null && jadProps.isEmpty()) return null;
        if (jadProps.isEmpty()) return jadFile;
        Map<String, String> all = new LinkedHashMap<String, String>();
        if (jadFile != null) {
            for (String line : java.nio.file.Files.readAllLines(jadFile.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
                int i = line.indexOf(':');
                // Split at the first colon, so a value holding colons (a URL) stays whole. Lines
                // without a colon, or starting with one, are skipped.
                if (i > 0) all.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        }
        // Overrides win. A key already in the file keeps its position, since LinkedHashMap keeps
        // insertion order on a re-put.
        all.putAll(jadProps);
        // Written to stateDir and overwritten on each start.
        File out = new File(stateDir, "harness.jad");
        Writer w = new OutputStreamWriter(new FileOutputStream(out), "UTF-8");
        try {
            for (Map.Entry<String, String> e : all.entrySet()) w.write(e.getKey() + ": " + e.getValue() + "\n");
        } finally {
            w.close();
        }
        return out;
    }

    /** Live threads the MIDlet started (MicroEmulator rewrites its Thread/Timer classes to MIDletThread/MIDletTimer). */
    private List<Thread> midletThreads() {
        List<Thread> l = new ArrayList<Thread>();
        ClassLoader ml = midlet == null ? null : midlet.getClass().getClassLoader();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t == Thread.currentThread() || !t.isAlive()) continue;
            // MicroEmulator's MIDletThread, or any thread whose class came from the MIDlet's
            // loader.
            if (t instanceof MIDletThread || (ml != null && t.getClass().getClassLoader() == ml)) l.add(t);
        }
        return l;
    }

    /**
     * MicroEmulator only interrupts the MIDlet's threads when it ends; a thread that ignores interrupts keeps
     * running into the next test. Wait a little, then Thread.stop() what is left (works up to Java 19).
     */
    private void killStragglers(List<Thread> threads) {
        // One shared 300 ms deadline for all threads, not 300 ms each. Math.max keeps the timeout
        // at 1 or more, since join(0) would wait forever.
        long end = System.currentTimeMillis() + 300;
        for (Thread t : threads) {
            try {
                t.join(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        for (Thread t : threads) {
            if (!t.isAlive()) continue;
            log.add("WARN MIDlet thread still running after stop, stopping it: " + t.getName());
            try {
                // Called reflectively. Where Thread.stop fails, the thread is logged and left
                // running.
                Thread.class.getMethod("stop").invoke(t);
                t.join(500);
            } catch (Throwable e) {
                log.add("WARN cannot stop thread " + t.getName() + ": " + e);
            }
        }
    }

    private void refreshFileSystemRegistry() throws Exception {
        ClassLoader cl = EmulatorHarness.class.getClassLoader();
        Class<?> reg = Class.forName("javax.microedition.io.file.FileSystemRegistry", true, cl);
        Class<?> delegate = Class.forName("org.microemu.cldc.file.FileSystemRegistryDelegate", true, cl);
        Object impl = org.microemu.microedition.ImplFactory.getImplementation(reg, delegate);
        // Replaces the implementation cached by the first start with one for this start's file
        // system.
        setStatic(reg, "impl", impl);
    }

    /** A property of the effective JAD (after jadProperty overrides), or null. */
    public String jadValue(String key) throws IOException {
        // An override wins over the JAD file, as in effectiveJad.
        if (jadProps.containsKey(key)) return jadProps.get(key);
        if (jadFile == null) return null;
        for (String line : java.nio.file.Files.readAllLines(jadFile.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
            int i = line.indexOf(':');
            if (i > 0 && line.substring(0, i).trim().equals(key)) return line.substring(i + 1).trim();
        }
        return null;
    }

    private void shutdownBlueCove() {
        try {
            // Loaded without initializing, so this lookup alone does not bring BlueCove up.
            Class<?> c = Class.forName("com.intel.bluetooth.BlueCoveImpl", false, EmulatorHarness.class.getClassLoader());
            // only if BlueCove was used (its class initialised through a stack)
            Method m = c.getMethod("shutdown");
            m.invoke(null);
        } catch (Throwable e) {
            // not on the class path / never used
        }
    }

    private static boolean messageListenerInstalled;

    private static synchronized void installMessageListenerOnce() {
        if (messageListenerInstalled) return;
        messageListenerInstalled = true;
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                EmulatorHarness h = running;
                // With no harness running, messages are dropped.
                if (h == null) return;
                h.log.add("MESSAGE " + title + ": " + text + (t == null ? "" : "\n" + stackTrace(t)));
                if (t != null) h.errors.add(t);
            }
        });
    }

    static void setStatic(Class<?> c, String field, Object value) {
        try {
            // Only fields declared in c itself, unlike findField, which also searches the
            // superclasses.
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException("cannot set " + c.getName() + "." + field + ": " + e, e);
        }
    }

    static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Like org.microemu.app.Headless's context, plus platformRequest recording and a repaint counter. */
    private class HarnessContext implements EmulatorContext {
        private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent() {
            public void repaintRequest(int x, int y, int w, int h) {
                super.repaintRequest(x, y, w, h);
                // Counts every repaint request, including the one screenshot() makes when nothing
                // has been painted yet.
                paintCount++;
            }
        };
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }

        public java.io.InputStream getResourceAsStream(String name) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // Resources are read through the current MIDlet's class, so from its classes folder or
            // JAR. Null before one is current.
            return m == null ? null : m.getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            platformRequests.add(url);
            log.add("INFO platformRequest " + url);
            return false;
        }
    }
}
