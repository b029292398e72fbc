package app.refuel;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server on a free loopback port for the refuel screens' tests: it answers each endpoint with
 * the body set for it ("null" when none is set) and records the requests it receives.
 */
public class FakeBackend {

    /** One received request: the endpoint's last path segment and the form body. */
    public static class Call {
        public final String endpoint;
        public final String body;

        Call(String endpoint, String body) {
            this.endpoint = endpoint;
            this.body = body;
        }
    }

    /**
     * Copy-on-write, as the server thread appends while tests iterate from their own thread.
     */
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public FakeBackend() throws IOException {
        // Port 0 takes a free port, so several instances never clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Keeps only the last path segment: ".../IndoorStatus" becomes "IndoorStatus". The
            // rest of the path is ignored.
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Decoded so tests can match plain text such as "PIN=1234".
            calls.add(new Call(endpoint, URLDecoder.decode(body, StandardCharsets.UTF_8)));
            // An endpoint with no answer set gets the body "null".
            byte[] answer = answers.getOrDefault(endpoint, "null").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void answer(String endpoint, String body) {
        answers.put(endpoint, body);
    }

    /**
     * Returns the most recent matching call, or null if that endpoint was never called.
     */
    public Call lastCall(String endpoint) {
        Call found = null;
        for (Call call : calls) {
            if (call.endpoint.equals(endpoint)) found = call;
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }
}
