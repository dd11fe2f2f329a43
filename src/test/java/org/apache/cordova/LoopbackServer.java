/*
 * Runs an HTTP server on the loopback interface that records every request and replies with canned
 * answers. A single context on "/" handles every path. It copies the method, URI with query,
 * lowercased headers and body into requests, then replies with the registered answer whose prefix
 * is the longest match, or an empty 404. Tests may call respond before or between requests;
 * registration and lookup are synchronized because the handler runs on the server's own thread.
 */
package org.apache.cordova;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** A loopback HTTP server for tests: canned answers by path prefix, and every request it received. */
public final class LoopbackServer implements AutoCloseable {
    /**
     * Header names are lowercased and repeated values joined with commas; path is the raw request
     * URI, query included.
     */
    public static final class Request {
        public String method;
        public String path;
        public final Map<String, String> headers = new HashMap<>();
        public String body;
    }

    private static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;
        final String[] headers;

        Answer(int status, String contentType, byte[] body, String... headers) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.headers = headers;
        }
    }

    /**
     * A copy-on-write list lets the server thread append while the test thread reads without
     * locking.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Answer> answers = new HashMap<>();
    private final HttpServer server;

    public LoopbackServer() throws IOException {
        // Port 0 lets the system choose a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().toString();
            // Lowercasing lets tests look headers up by a fixed name such as "authorization",
            // whatever case the client used.
            exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), String.join(",", v)));
            request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(request);
            Answer answer = answerFor(request.path);
            if (answer.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", answer.contentType);
            }
            // Headers are consumed as name and value pairs; a trailing name without a value is
            // ignored.
            for (int i = 0; i + 1 < answer.headers.length; i += 2) {
                exchange.getResponseHeaders().set(answer.headers[i], answer.headers[i + 1]);
            }
            // A length of -1 tells HttpServer there is no body; otherwise the exact length is
            // announced and the bytes are written below.
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        });
        server.start();
    }

    /**
     * For example, "/api/v2/tickets/42/notes" matches both "/api/v2/tickets/42" and
     * "/api/v2/tickets/42/notes", and the longer key wins.
     */
    private synchronized Answer answerFor(String path) {
        Answer best = null;
        int bestLength = -1;
        for (Map.Entry<String, Answer> e : answers.entrySet()) {
            if (path.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
                best = e.getValue();
                bestLength = e.getKey().length();
            }
        }
        // An unmatched path gets 404 with no Content-Type and no body.
        return best != null ? best : new Answer(404, null, new byte[0]);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Answers requests whose path (with its query) starts with pathPrefix; headers are name, value pairs. */
    public synchronized void respond(String pathPrefix, int status, String contentType, String body, String... headers) {
        respond(pathPrefix, status, contentType, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    public synchronized void respond(String pathPrefix, int status, String contentType, byte[] body, String... headers) {
        // Registering the same prefix again replaces its earlier answer, which lets a test switch
        // a path from 201 to 500.
        answers.put(pathPrefix, new Answer(status, contentType, body, headers));
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
