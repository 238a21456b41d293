// ObexPhone -- stand-in for the other phone (Java SE, never part of the MIDlet).
// It joins BlueCove's emulated radio as a second, discoverable device and offers
// OBEX File Transfer (service 0x1106) over a folder of this machine, the way a
// real phone shares its files: folder listing, SETPATH, GET, PUT and DELETE.
//
// java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost
//      -Dbluecove.emu.rmiRegistryPort=18090 -Dbluecove.deviceAddress=0B1000000001
//      -cp bluecove-2.1.0.jar:bluecove-emu-2.1.0.jar:<classes> ObexPhone <folder>
// Its name comes from the registry's emulator properties: 0B1000000001.deviceName=Name
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

public class ObexPhone extends ServerRequestHandler {

    static final String URL = "btgoep://localhost:0000110600001000800000805F9B34FB;name=OBEX File Transfer";

    private final File root;
    private File current;

    ObexPhone(File root) {
        this.root = root;
        this.current = root;
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : ".").getCanonicalFile();
        if (!root.isDirectory())
            throw new IOException("not a folder: " + root);
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        SessionNotifier notifier = (SessionNotifier) Connector.open(URL);
        System.out.println("ObexPhone " + local.getBluetoothAddress() + " sharing " + root);
        while (true)
            notifier.acceptAndOpen(new ObexPhone(root)); // one handler, one current folder per session
    }

    /**
     * Every CONNECT gets OK here, whatever Target header it carries or lacks, and the reply
     * headers stay empty. Under the OBEX File Transfer profile, a real phone answers a CONNECT
     * aimed at the folder-browsing target with Who and Connection ID headers.
     */
    public int onConnect(HeaderSet request, HeaderSet reply) {
        return ResponseCodes.OBEX_HTTP_OK;
    }

    public int onSetPath(HeaderSet request, HeaderSet reply, boolean backup, boolean create) {
        try {
            String name = (String) request.getHeader(HeaderSet.NAME);
            File dir = current;
            if (backup) {
                if (dir.equals(root))
                    return ResponseCodes.OBEX_HTTP_NOT_FOUND;
                dir = dir.getParentFile();
            } else if (name == null || name.length() == 0) {
                dir = root;
            }
            if (name != null && name.length() > 0) {
                File child = child(dir, name);
                if (child == null)
                    return ResponseCodes.OBEX_HTTP_FORBIDDEN;
                if (!child.exists() && !(create && child.mkdir()))
                    return ResponseCodes.OBEX_HTTP_NOT_FOUND;
                if (!child.isDirectory())
                    return ResponseCodes.OBEX_HTTP_NOT_FOUND;
                dir = child;
            }
            current = dir;
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (IOException e) {
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }

    public int onGet(Operation op) {
        try {
            HeaderSet request = op.getReceivedHeaders();
            String type = (String) request.getHeader(HeaderSet.TYPE);
            String name = (String) request.getHeader(HeaderSet.NAME);
            byte[] data;
            if ("x-obex/folder-listing".equals(type)) {
                File dir = name == null || name.length() == 0 ? current : child(current, name);
                if (dir == null || !dir.isDirectory())
                    return ResponseCodes.OBEX_HTTP_NOT_FOUND;
                data = listing(dir).getBytes("UTF-8");
            } else {
                File file = name == null ? null : child(current, name);
                if (file == null || !file.isFile())
                    return ResponseCodes.OBEX_HTTP_NOT_FOUND;
                data = new byte[(int) file.length()];
                InputStream in = new FileInputStream(file);
                try {
                    int done = 0, n;
                    while (done < data.length && (n = in.read(data, done, data.length - done)) > 0)
                        done += n;
                } finally {
                    in.close();
                }
            }
            HeaderSet reply = createHeaderSet();
            reply.setHeader(HeaderSet.LENGTH, new Long(data.length));
            op.sendHeaders(reply);
            OutputStream out = op.openOutputStream();
            out.write(data);
            out.close();
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (IOException e) {
            try { // after answering an ABORT, BlueCove would send the unsent body on close as the reply to the next request
                java.lang.reflect.Field closed = op.getClass().getSuperclass().getDeclaredField("isClosed");
                closed.setAccessible(true);
                closed.setBoolean(op, true);
            } catch (Exception x) {
            }
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }

    public int onPut(Operation op) {
        try {
            String name = (String) op.getReceivedHeaders().getHeader(HeaderSet.NAME);
            File file = name == null ? null : child(current, name);
            if (file == null || file.isDirectory())
                return ResponseCodes.OBEX_HTTP_FORBIDDEN;
            InputStream in = op.openInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0)
                    out.write(buf, 0, n);
            } finally {
                out.close();
                in.close();
            }
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (IOException e) {
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }

    public int onDelete(HeaderSet request, HeaderSet reply) {
        try {
            String name = (String) request.getHeader(HeaderSet.NAME);
            File file = name == null ? null : child(current, name);
            if (file == null || !file.exists())
                return ResponseCodes.OBEX_HTTP_NOT_FOUND;
            String[] inside = file.list();
            if (inside != null && inside.length > 0)
                return ResponseCodes.OBEX_HTTP_PRECON_FAILED; // a non-empty folder stays
            return file.delete() ? ResponseCodes.OBEX_HTTP_OK : ResponseCodes.OBEX_HTTP_UNAUTHORIZED;
        } catch (IOException e) {
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }

    /** The entry called name right inside dir, or null if the name would leave dir. */
    private static File child(File dir, String name) {
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.equals(".") || name.equals(".."))
            return null;
        return new File(dir, name);
    }

    /** The x-obex/folder-listing document of dir: folders first, then files. */
    private static String listing(File dir) {
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\"?>\n"
                + "<!DOCTYPE folder-listing SYSTEM \"obex-folder-listing.dtd\">\n"
                + "<folder-listing version=\"1.0\">\n");
        File[] entries = dir.listFiles();
        if (entries == null)
            entries = new File[0];
        java.util.Arrays.sort(entries);
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < entries.length; i++) {
                File f = entries[i];
                if (f.isHidden() || f.isDirectory() != (pass == 0))
                    continue;
                xml.append(pass == 0 ? "<folder" : "<file").append(" name=\"").append(escape(f.getName())).append('"');
                if (pass == 1)
                    xml.append(" size=\"").append(f.length()).append('"');
                xml.append(" modified=\"").append(time.format(new Date(f.lastModified()))).append('"');
                xml.append(" user-perm=\"").append(f.canRead() ? "R" : "").append(f.canWrite() ? "WD" : "").append("\"/>\n");
            }
        }
        return xml.append("</folder-listing>\n").toString();
    }

    private static String escape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
