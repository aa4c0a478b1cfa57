package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small HTTP helpers: routing, request parsing, JSON replies and API errors. */
final class Http {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private Http() {}

    /** Builds an ordered JSON object from key/value pairs: obj("id", 1, "name", "x"). */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** An error answer: status plus {"error": code, "message": message}. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;
        final Map<String, String> headers = new LinkedHashMap<>();

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        ApiError header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static ApiError error(int status, String code, String message) {
        return new ApiError(status, code, message);
    }

    /** A reply: status, body (serialized as JSON unless it is a String) and content type. */
    record Reply(int status, Object body, String contentType) {
        static Reply json(Object body) { return new Reply(200, body, "application/json; charset=utf-8"); }
        static Reply json(int status, Object body) { return new Reply(status, body, "application/json; charset=utf-8"); }
        static Reply empty() { return new Reply(204, null, null); }
        static Reply html(String page) { return new Reply(200, page, "text/html; charset=utf-8"); }
    }

    /** One incoming request with lazily parsed query, form and JSON body. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final List<String> params = new ArrayList<>();
        final Map<String, String> query;
        private String rawBody;
        private Map<String, String> form;
        private JsonObject json;

        Req(HttpExchange ex) {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase();
            String p = ex.getRequestURI().getRawPath();
            this.path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            this.query = parseUrlEncoded(ex.getRequestURI().getRawQuery());
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        String param(int i) { return params.get(i); }

        String body() {
            if (rawBody == null) {
                try {
                    rawBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw error(400, "invalid_request", "Could not read the request body");
                }
            }
            return rawBody;
        }

        Map<String, String> form() {
            if (form == null) form = parseUrlEncoded(body());
            return form;
        }

        /** The JSON body as an object; an empty body counts as {}. */
        JsonObject json() {
            if (json == null) {
                String b = body().trim();
                if (b.isEmpty()) return json = new JsonObject();
                try {
                    JsonElement e = JsonParser.parseString(b);
                    if (!e.isJsonObject()) throw error(400, "invalid_request", "Expected a JSON object");
                    json = e.getAsJsonObject();
                } catch (com.google.gson.JsonParseException e) {
                    throw error(400, "invalid_request", "Malformed JSON body");
                }
            }
            return json;
        }

        /** First non-null string among the given JSON keys (lets snake_case and camelCase both work). */
        String str(String... keys) {
            for (String k : keys) {
                JsonElement e = json().get(k);
                if (e != null && !e.isJsonNull()) {
                    if (!e.isJsonPrimitive()) throw error(400, "invalid_request", k + " must be a string");
                    return e.getAsString();
                }
            }
            return null;
        }

        boolean has(String... keys) {
            for (String k : keys) if (json().has(k)) return true;
            return false;
        }

        Double queryDouble(String name) {
            String v = query.get(name);
            if (v == null || v.isEmpty()) return null;
            try {
                return Double.parseDouble(v);
            } catch (NumberFormatException e) {
                throw error(400, "invalid_request", name + " must be a number");
            }
        }

        Long queryLong(String name) {
            Double d = queryDouble(name);
            return d == null ? null : d.longValue();
        }
    }

    static Map<String, String> parseUrlEncoded(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Method + path-pattern router; path groups become Req.params. */
    static final class Router {
        private record Route(String method, Pattern pattern, Function<Req, Reply> handler) {}
        private final List<Route> routes = new ArrayList<>();

        Router on(String method, String regex, Function<Req, Reply> handler) {
            routes.add(new Route(method, Pattern.compile(regex), handler));
            return this;
        }

        Reply dispatch(Req req) {
            boolean pathKnown = false;
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(req.path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!r.method.equals(req.method)) continue;
                for (int g = 1; g <= m.groupCount(); g++) req.params.add(m.group(g));
                return r.handler.apply(req);
            }
            if (pathKnown) throw error(405, "method_not_allowed", req.method + " is not allowed on " + req.path);
            throw error(404, "not_found", "No such endpoint: " + req.path);
        }
    }

    static void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] bytes = new byte[0];
        if (reply.body() != null) {
            String text = reply.body() instanceof String s ? s : GSON.toJson(reply.body());
            bytes = text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.contentType());
        }
        ex.sendResponseHeaders(reply.status(), reply.status() == 204 || bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    static void sendError(HttpExchange ex, ApiError e) throws IOException {
        e.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        send(ex, Reply.json(e.status, obj("error", e.code, "message", e.getMessage())));
    }
}
