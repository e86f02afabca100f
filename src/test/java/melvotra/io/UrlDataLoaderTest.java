/*
 * Checks that a UrlDataLoader aimed at a local HTTP server's 308 redirect reads the target's body,
 * with line endings normalised and the trailing newline dropped.
 */
package melvotra.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;

class UrlDataLoaderTest {

    @Test
    @Timeout(20)
    void readsTextFollowingRedirects() throws Exception {
        // Port 0 lets the system pick a free port, so the base URL can only be built from the
        // bound address afterwards.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // HttpURLConnection does not follow 308 itself, so the loader's own redirect handling is used.
        server.createContext("/old", ex -> {
            ex.getResponseHeaders().set("Location", base + "/new");
            // A length of -1 sends the redirect with no body.
            ex.sendResponseHeaders(308, -1);
            ex.close();
        });
        server.createContext("/new", ex -> {
            byte[] body = "line one\r\nline two\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The body's CRLF and its final LF must come back as one LF between the two lines.
            assertEquals("line one\nline two", new UrlDataLoader(new URL(base + "/old"), null, null).connectAndRead());
        } finally {
            server.stop(0);
        }
    }
}
