package com.veldero.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One URL of the stand-in server. A subclass answers in {@link #serve}; it runs while the server's
 * data are locked, so it may read and change {@link Request#library} freely. Register it with one
 * line in {@link LibraryServer#register}.
 */
public abstract class Endpoint implements HttpHandler {

    LibraryServer server;

    /** One request: the exchange (method, path, headers), the whole body and the data. */
    public static final class Request {
        public final HttpExchange exchange;
        public final byte[] body;
        public final Library library;
        private Map<String, String> form;

        Request(HttpExchange exchange, byte[] body, Library library) {
            this.exchange = exchange;
            this.body = body;
            this.library = library;
        }

        public String path() {
            return exchange.getRequestURI().getPath();
        }

        /** A field of the query string or of a form-urlencoded body ("" when absent). */
        public String param(String name) {
            if (form == null) {
                form = new LinkedHashMap<>();
                decode(exchange.getRequestURI().getRawQuery());
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                    decode(new String(body, StandardCharsets.UTF_8));
            }
            String v = form.get(name);
            return v == null ? "" : v;
        }

        private void decode(String s) {
            if (s == null || s.isEmpty())
                return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    /** The status, type and body sent back. */
    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(Object value) {
            return new Reply(200, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(String type, String text) {
            return new Reply(200, type, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply notFound() {
            return new Reply(404, "text/plain", new byte[0]);
        }
    }

    protected abstract Reply serve(Request request) throws IOException;

    @Override
    public final void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (server) {
                reply = serve(new Request(exchange, body, server.library()));
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", new byte[0]);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            out.write(reply.body);
        } finally {
            exchange.close();
        }
    }
}
