import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-ins of stubs/ as separate processes for a test: BlueCove's emulator registry,
 * the other phone (ObexPhone) and the HTTP stand-in; stop() ends them all.
 */
public class StandIns {

    public static final String PHONE_ADDRESS = "0B1000000001";
    public static final String PHONE_NAME = "TestPhone";

    private final List<Process> processes = new ArrayList<Process>();
    /** Every line the stand-ins printed so far (HttpStandIn logs each request). */
    public final List<String> output = java.util.Collections.synchronizedList(new ArrayList<String>());
    /**
     * Chosen once per instance; startRadio and onRadio both use this port.
     */
    public final int btPort = freePort();

    /** The harness's system properties that put the app on this registry's radio. */
    public EmulatorHarness onRadio(EmulatorHarness emu) {
        return emu.systemProperty("bluecove.stack", "emulator")
                .systemProperty("bluecove.emu.rmiRegistryHost", "localhost")
                .systemProperty("bluecove.emu.rmiRegistryPort", Integer.toString(btPort));
    }

    /** BlueCove's emulator registry with 2 s inquiries; the phone, if started, is named PHONE_NAME. */
    public void startRadio(File dir) throws Exception {
        File props = new File(dir, "emu.properties");
        FileWriter w = new FileWriter(props);
        // Naming the address lets inquiries report PHONE_NAME for it.
        w.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n"
                + PHONE_ADDRESS + ".deviceName=" + PHONE_NAME + "\n" + PHONE_ADDRESS + ".deviceClass=0x10020C\n");
        w.close();
        start("Bluetooth registry", null, "-Dbluecove.emulator.properties=" + props.getAbsolutePath(),
                "com.intel.bluetooth.emu.EmuServer", "--port", Integer.toString(btPort));
        // The registry is started without a ready line, so readiness is tested by connecting to
        // its port.
        waitForPort(btPort);
    }

    /** The other phone, sharing the folder over OBEX File Transfer. */
    public void startPhone(File share) throws Exception {
        // Waits for a line starting with "ObexPhone" before returning.
        start("ObexPhone", "ObexPhone", "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                "-Dbluecove.emu.rmiRegistryPort=" + btPort, "-Dbluecove.deviceAddress=" + PHONE_ADDRESS,
                "ObexPhone", share.getAbsolutePath());
    }

    /** The ad service and vendor web server stand-in; returns its port (for -Dhttp.proxyPort). */
    public int startHttp(File versionFile) throws Exception {
        int port = freePort();
        start("HttpStandIn", "HttpStandIn", "HttpStandIn", Integer.toString(port), versionFile.getAbsolutePath());
        return port;
    }

    public void stop() {
        // All processes are signalled first, so they shut down in parallel during the waits below.
        for (Process p : processes) {
            p.destroy();
        }
        for (Process p : processes) {
            try {
                // Waits up to 5 s for each process; an interrupt kills it forcibly.
                p.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                p.destroyForcibly();
            }
        }
        processes.clear();
    }

    /** Starts java with this JVM's class path; waits for a line starting with readyLine when given. */
    private void start(final String name, final String readyLine, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        // The same java binary and class path as this JVM, so the child finds the stubs' classes.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets one reader drain both. A pipe nobody reads can block the
        // child once it fills.
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        processes.add(p);
        final CountDownLatch ready = new CountDownLatch(1);
        Thread reader = new Thread(name + " output") {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    for (String line; (line = in.readLine()) != null;) {
                        output.add(line);
                        // With -Dharness.echo=true, each line is also printed, prefixed by the
                        // process name.
                        if (Boolean.getBoolean("harness.echo")) {
                            System.out.println("[" + name + "] " + line);
                        }
                        if (readyLine != null && line.startsWith(readyLine)) {
                            ready.countDown();
                        }
                    }
                } catch (IOException e) {
                    // process ended
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        // A ready line that never arrives fails the test after 20 s.
        if (readyLine != null && !ready.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError(name + " did not start");
        }
    }

    private static void waitForPort(int port) throws Exception {
        // 200 tries 100 ms apart allow about 20 s.
        for (int i = 0; i < 200; i++) {
            try {
                new java.net.Socket("127.0.0.1", port).close();
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("nothing listens on port " + port);
    }

    private static int freePort() {
        try {
            ServerSocket s = new ServerSocket(0);
            int port = s.getLocalPort();
            s.close();
            return port;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
