// HttpStandIn -- stand-in for the two web servers BlueFTP talks to (Java SE, never
// part of the MIDlet): the GetJar ad service (POST http://ad.getjar.com/export/) and
// the vendor's web server (GET http://www.vendor.example/sw/BlueFTP.txt).
// One HTTP server on 127.0.0.1; the emulator's JVM routes both hosts to it with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so requests arrive with the
// absolute URL and are told apart by their path.
// - /export/: answers each request with one text ad in the format AdClient.parseAds
//   reads; <userID> only when the request's userID was empty; the impression id moves
//   on with each request.
// - /sw/BlueFTP.txt: the content of the version file (hex digits, e.g. 0117FF00),
//   read at each request, so a run can change it.
// Each request is logged to stdout.
//
// java -cp <classes> HttpStandIn <port> <version file>
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpStandIn implements HttpHandler {

    private final String versionFile;
    private long impressionId = 1000;

    public HttpStandIn(String versionFile) {
        this.versionFile = versionFile;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new HttpStandIn(args[1]));
        server.start();
        System.out.println("HttpStandIn listening on 127.0.0.1:" + args[0]);
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(readAll(ex.getRequestBody()), "UTF-8");
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.length() > 0 ? " " + body : ""));
        String reply;
        String type = "text/plain";
        if (path.equals("/export/")) {
            long imp = ++impressionId;
            reply = "<mad>"
                    + (field(body, "userID").length() == 0 ? "<userID>4711</userID>" : "")
                    + "<link>http://wap.getjar.com/ad?item=" + imp + "</link>"
                    + "<ads><ad><impID>" + imp + "</impID><bannerURL></bannerURL>"
                    + "<text>Stand-in ad " + imp + ": get more apps at GetJar</text></ad></ads></mad>";
            type = "text/xml; charset=UTF-8";
        } else if (path.equals("/sw/BlueFTP.txt")) {
            reply = new String(Files.readAllBytes(Paths.get(versionFile)), "UTF-8").trim();
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] data = reply.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    // value of a field of a form body (not URL-encoded), "" if missing
    private static String field(String body, String name) {
        for (String pair : body.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) != -1; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }
}
