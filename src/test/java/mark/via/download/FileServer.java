/*
 * Download tests share this one-file server: the constructor binds a free port and starts serving,
 * url() reports that port, and stop() ends it. serve() logs every request first, then lets the
 * fault hook answer, and otherwise applies If-Match and a single Range before writing that slice
 * of body.
 */
package mark.via.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local HTTP server (127.0.0.1) for download tests: it serves one body at /file with
 * Accept-Ranges, an ETag, Range (206 with Content-Range) and If-Match (412 on another ETag).
 * A fault hook can answer a request instead (return true when it did); every request is logged as
 * "GET bytes=a-b If-Match".
 */
final class FileServer {
    static final String ETAG = "\"v1\"";

    final List<String> requests = new CopyOnWriteArrayList<>();
    final byte[] body;
    /**
     * Swapped from test threads while handler threads read it, hence volatile; the default hook
     * answers nothing.
     */
    volatile Function<HttpExchange, Boolean> fault = exchange -> false;
    private final HttpServer server;

    FileServer(byte[] body) throws IOException {
        this.body = body;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a slow fault handler does not hold
        // up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/file", this::serve);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
    }

    void stop() {
        server.stop(0);
    }

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // A repeatable, non-constant pattern, so a misplaced range shows up when bytes are
            // compared; for example index 9 gives 279, stored as byte 23.
            data[i] = (byte) (i * 31 + i / 253);
        }
        return data;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
        // Logged before the fault hook runs, so faulted requests appear too; a missing header
        // shows as null.
        requests.add(exchange.getRequestMethod() + " " + range + " " + ifMatch);
        try {
            if (fault.apply(exchange)) {
                return;
            }
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().add("ETag", ETAG);
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            if (ifMatch != null && !ifMatch.equals(ETAG)) {
                // A length of -1 sends the 412 with no body.
                exchange.sendResponseHeaders(412, -1);
                return;
            }
            int from = 0;
            int to = body.length - 1;
            int code = 200;
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
            if (m != null && m.matches()) {
                from = Integer.parseInt(m.group(1));
                // An open end runs to the last byte and an end past it is clamped. With a
                // 2,000,000-byte body, "bytes=100-" gives 100..1999999 and "bytes=0-9999999" gives
                // 0..1999999; a header that fails the pattern gets the whole body with 200.
                to = m.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(2)));
                code = 206;
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            exchange.sendResponseHeaders(code, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, to - from + 1);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }
}
