/*
 * Test helper for the OBB code. It writes small zip files where the store puts OBB files, and it
 * runs a local HTTP server that serves given bytes by path. The server records every Range header,
 * honours open-ended byte ranges, and can stop halfway through one answer until a latch opens.
 * serve makes that server the JVM-wide HTTP proxy, and the proxy properties stay set until stop is
 * called; ranges and stall are static, so tests that use them share their state.
 */
package global.utility;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small OBB zips where the store puts them, and a local server for build.properties' urls. */
public final class ObbFiles {
    /**
     * The package that gives the OBB directory and file names their package part.
     */
    public static final String PACKAGE = "com.my.evolution";
    /** The Range headers the server was sent. */
    public static final List<String> ranges = new ArrayList<String>();
    /** When set, the next answer sends half its bytes, then stalls until this opens. */
    public static volatile CountDownLatch stall;

    public static File obb(String kind) {
        // mkdirs makes sure the directory exists before a test writes the file; its return value
        // is not needed.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + PACKAGE);
        dir.mkdirs();
        // For example, obb("main") gives Android/obb/com.my.evolution/main.1.com.my.evolution.obb
        // on external storage.
        return new File(dir, kind + ".1." + PACKAGE + ".obb");
    }

    /** A zip of name/text pairs. */
    public static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments come in pairs of entry name and text; an odd count fails at i + 1 with an
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        // The zip stream has been closed by now, which writes the zip's closing directory, so
        // these bytes form a complete zip.
        return bytes.toByteArray();
    }

    /**
     * Serves each path's bytes on 127.0.0.1 (honouring "Range: bytes=N-") and makes it the JVM's
     * HTTP proxy, so that the placeholder host in build.properties reaches it; 404 elsewhere.
     */
    public static HttpServer serve(final Map<String, byte[]> files) throws IOException {
        // Each new server starts with an empty record of Range headers.
        ranges.clear();
        // Port 0 takes any free port, which is read back from getAddress for the proxy setting.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            if (range != null) {
                ranges.add(range);
                // Keeps only the digits, so "bytes=100-" gives a start of 100.
                from = Integer.parseInt(range.replaceAll("\\D", ""));
            }
            if (body == null) {
                // -1 tells the HTTP server there is no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The declared length is the number of bytes from the start offset to the end,
                // sent with 206 for a range request and 200 otherwise.
                exchange.sendResponseHeaders(range != null ? 206 : 200, body.length - from);
                CountDownLatch stalled = stall;
                // The latch is taken and cleared in one handler call, so only the next answer
                // stalls and later ones are sent whole.
                stall = null;
                if (stalled != null) {
                    // Half of the remaining bytes: for a 10-byte body from 0 this is 5; from
                    // offset 4 it is 4 + 3 = 7.
                    int half = from + (body.length - from) / 2;
                    exchange.getResponseBody().write(body, from, half - from);
                    // Flushing makes the client receive the first half before the stall starts.
                    exchange.getResponseBody().flush();
                    // The wait runs on its own thread so that the handler returns and the server
                    // can still answer other requests, such as a retry with a Range header.
                    new Thread(() -> {
                        try (OutputStream out = exchange.getResponseBody()) {
                            stalled.await();
                            out.write(body, half, body.length - half);
                        } catch (IOException | InterruptedException e) {
                            // the client has gone
                        }
                        exchange.close();
                    }).start();
                    // The thread closes the exchange when it is done, so the close below must not
                    // run here.
                    return;
                }
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, from, body.length - from);
                }
            }
            exchange.close();
        });
        server.start();
        // Plain HTTP requests to any host now go to this server; the properties are global to the
        // JVM until stop clears them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    public static void stop(HttpServer server) {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
