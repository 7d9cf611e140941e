// Stand-in backend for this project's tests and start command (the app's own backend cannot be had
// here). This file: HTTP transport, routing, reply envelope, login cookie, multipart parsing and JSON
// helpers. State lives in memory in Accounts, Records, Diaries and Community.
//
// Every host the client uses (auth, users/statistic/vaccination/report, baby, activity, diary,
// backend incl. :8889 upload and :5200 export, s3 notice, naver profile) is answered on ONE port;
// only the path (and method) selects the handler.
//
// The transport is a small HTTP/1.1 server on a plain ServerSocket rather than
// com.sun.net.httpserver: that server rewrites header names ("Error-Code" goes out as "Error-code"),
// while the client looks up the export error header with a case-sensitive "Error-Code".
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each accepted connection is served on a pooled daemon thread, which reads one request (request
 * line, headers, then a Content-Length or chunked body) and answers it once with Connection:
 * close. Routes are tried in the order added while holding the server's lock: no matching path
 * gives 404, a matching path with another method gives 405. A Raw result is written as is; any
 * other result is wrapped in a result/data/timestamp envelope, and an ApiException becomes a
 * result-false envelope sent with status 200. The token cookie is echoed in Set-Cookie when it is
 * valid or newly issued.
 */
public final class Server {

    // ---------------------------------------------------------------- start / stop

    /** Starts on 127.0.0.1 on a free port. */
    public static Server start() {
        return start(0);
    }

    /** Starts on 127.0.0.1 on the given port (0 = any free port). */
    public static Server start(int port) {
        try {
            return new Server(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in backend on port " + port, e);
        }
    }

    /** Standalone: {@code java stubs.backend.Server [port]} (default 8080). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Server server = start(port);
        System.out.println("stand-in backend listening on " + server.getBaseUrl());
        Thread.currentThread().join();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    /** Gives a stored account a role (e.g. 30001 admin); roles are otherwise never granted here. */
    public synchronized void grantRole(String email, long roleId) {
        accounts.grantRole(email, roleId);
    }

    // ---------------------------------------------------------------- state

    private final ServerSocket socket;
    private final ExecutorService pool;
    private volatile boolean running = true;
    private final List<Route> routes = new ArrayList<>();
    private double lastTick;
    private long idCounter = (long) (Math.random() * 0xffffffL);

    final Accounts accounts;
    final Records records;
    final Diaries diaries;
    final Community community;

    private Server(int port) throws IOException {
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-backend");
            t.setDaemon(true);
            return t;
        });
        accounts = new Accounts(this);
        records = new Records(this);
        diaries = new Diaries(this);
        community = new Community(this);
        Thread acceptor = new Thread(this::acceptLoop, "stand-in-backend-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Server time in seconds (ms precision), strictly increasing so every change has its own stamp. */
    synchronized double tick() {
        double now = Math.floor(System.currentTimeMillis()) / 1000.0;
        if (now <= lastTick) {
            now = Math.round((lastTick + 0.001) * 1000.0) / 1000.0;
        }
        lastTick = now;
        return now;
    }

    /** Object id: 24 hex digits (time + counter), never mistaken for a 6-digit share code. */
    synchronized String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000L, ++idCounter);
    }

    // ---------------------------------------------------------------- routing

    interface Handler {
        Object handle(Request req) throws ApiException;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    /** Path template with {name} segments; routes are tried in the order they were added. */
    void route(String method, String template, Handler handler) {
        String regex = template.replace(".", "\\.").replaceAll("\\{[^/]+\\}", "([^/]+)");
        routes.add(new Route(method, Pattern.compile(regex), handler));
    }

    /** Application error, sent as HTTP 200 with result false. */
    static final class ApiException extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;
        final String extraCode;

        ApiException(String code, String message) {
            this(code, message, null);
        }

        ApiException(String code, String message, String extraCode) {
            super(message);
            this.code = code;
            this.extraCode = extraCode;
        }
    }

    /** Envelope reply with an explicit data-set timestamp and optional extra top-level fields. */
    static final class Reply {
        final JsonElement data;
        final double timestamp;
        final Map<String, JsonElement> extra = new LinkedHashMap<>();

        Reply(JsonElement data, double timestamp) {
            this.data = data;
            this.timestamp = timestamp;
        }

        Reply with(String key, JsonElement value) {
            extra.put(key, value);
            return this;
        }
    }

    /** A reply sent as is (files, images, bare JSON, error statuses). */
    static final class Raw {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        Raw header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    // ---------------------------------------------------------------- request

    final class Request {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];
        String[] args = new String[0];
        String token;
        /** Token to send back in Set-Cookie (set by sign-up / sign-in, cleared by sign-out). */
        String issueToken;
        private JsonObject json;

        Request(String method, String target) {
            this.method = method;
            int q = target.indexOf('?');
            String rawPath = q < 0 ? target : target.substring(0, q);
            // the client is pointed at one base URL; a full URL in the request line is cut to its path
            if (rawPath.startsWith("http://") || rawPath.startsWith("https://")) {
                int slash = rawPath.indexOf('/', rawPath.indexOf("//") + 2);
                rawPath = slash < 0 ? "/" : rawPath.substring(slash);
            }
            this.path = rawPath;
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(decode(key), decode(value));
                }
            }
        }

        String arg(int i) {
            return args[i];
        }

        /** Body as a JSON object whatever the content type; an empty body is an empty object. */
        JsonObject json() throws ApiException {
            if (json == null) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (text.isEmpty()) {
                    json = new JsonObject();
                } else {
                    try {
                        JsonElement e = JsonParser.parseString(text);
                        if (!e.isJsonObject()) {
                            throw new ApiException("INVALID_PARAMETER", "body is not a JSON object");
                        }
                        json = e.getAsJsonObject();
                    } catch (RuntimeException e) {
                        throw new ApiException("INVALID_PARAMETER", "body is not JSON");
                    }
                }
            }
            return json;
        }

        /** Signed-in user id; INVALID_TOKEN without a valid token cookie. */
        String user() throws ApiException {
            String userId = token == null ? null : accounts.userOfToken(token);
            if (userId == null) {
                throw new ApiException("INVALID_TOKEN", "login required");
            }
            return userId;
        }

        String optUser() {
            return token == null ? null : accounts.userOfToken(token);
        }

        /** Parts of a multipart/form-data body by part name. */
        Map<String, Part> parts() throws ApiException {
            String type = headers.getOrDefault("Content-Type", "");
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!type.toLowerCase().startsWith("multipart/form-data") || !m.find()) {
                throw new ApiException("INVALID_PARAMETER", "multipart/form-data expected");
            }
            return parseMultipart(body, m.group(1));
        }
    }

    static final class Part {
        String name;
        String fileName;
        String contentType;
        byte[] data;
    }

    static Map<String, Part> parseMultipart(byte[] body, String boundary) throws ApiException {
        Map<String, Part> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new ApiException("INVALID_PARAMETER", "multipart boundary not found");
        }
        while (true) {
            pos += delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                break; // closing delimiter
            }
            int headerStart = skipLineEnd(body, pos);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (headerEnd < 0) {
                throw new ApiException("INVALID_PARAMETER", "broken multipart part");
            }
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerEnd + 4);
            if (next < 0) {
                throw new ApiException("INVALID_PARAMETER", "unterminated multipart part");
            }
            Part part = new Part();
            for (String line : new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Disposition")) {
                    part.name = dispositionParam(value, "name");
                    part.fileName = dispositionParam(value, "filename");
                } else if (name.equalsIgnoreCase("Content-Type")) {
                    part.contentType = value;
                }
            }
            int dataStart = headerEnd + 4;
            part.data = java.util.Arrays.copyOfRange(body, dataStart, next);
            if (part.name != null) {
                parts.put(part.name, part);
            }
            pos = next + 2; // at the "--boundary" that follows the CRLF
        }
        return parts;
    }

    private static String dispositionParam(String header, String name) {
        Matcher m = Pattern.compile("(?:^|;)\\s*" + name + "=(\"([^\"]*)\"|[^;]*)").matcher(header);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(1).trim();
    }

    private static int skipLineEnd(byte[] b, int pos) {
        if (pos < b.length && b[pos] == '\r') {
            pos++;
        }
        if (pos < b.length && b[pos] == '\n') {
            pos++;
        }
        return pos;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- transport

    private void acceptLoop() {
        while (running) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            String[] first = requestLine.split(" ");
            if (first.length < 2) {
                write(out, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
                return;
            }
            Request req = new Request(first[0].toUpperCase(), first[1]);
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    req.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(req.headers.get("Expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            req.body = readBody(in, req.headers);
            req.token = cookie(req.headers.get("Cookie"), "token");
            dispatch(req, out);
        } catch (IOException ignored) {
            // client went away
        }
    }

    private static String cookie(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String c : header.split(";")) {
            int eq = c.indexOf('=');
            if (eq > 0 && c.substring(0, eq).trim().equals(name)) {
                String value = c.substring(eq + 1).trim();
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String s = line.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    break;
                }
                int semi = sizeLine.indexOf(';');
                int size = Integer.parseInt((semi < 0 ? sizeLine : sizeLine.substring(0, semi)).trim(), 16);
                if (size == 0) {
                    while ((sizeLine = readLine(in)) != null && !sizeLine.isEmpty()) {
                        // trailers
                    }
                    break;
                }
                body.write(in.readNBytes(size));
                readLine(in);
            }
            return body.toByteArray();
        }
        String length = headers.get("Content-Length");
        if (length == null) {
            return new byte[0];
        }
        return in.readNBytes(Integer.parseInt(length.trim()));
    }

    private void dispatch(Request req, OutputStream out) throws IOException {
        Object result;
        Route found = null;
        String cookieToken;
        synchronized (this) {
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(req.path);
                if (!m.matches()) {
                    continue;
                }
                pathKnown = true;
                if (!route.method.equals(req.method)) {
                    continue;
                }
                found = route;
                req.args = new String[m.groupCount()];
                for (int i = 0; i < m.groupCount(); i++) {
                    req.args[i] = decode(m.group(i + 1));
                }
                break;
            }
            if (found == null) {
                int status = pathKnown ? 405 : 404;
                result = new Raw(status, "application/json",
                        envelopeError("NOT_FOUND", req.method + " " + req.path + " is not served here", null)
                                .toString().getBytes(StandardCharsets.UTF_8));
            } else {
                try {
                    result = found.handler.handle(req);
                } catch (ApiException e) {
                    result = envelopeError(e.code, e.getMessage(), e.extraCode);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    result = envelopeError("APP_FAULT", String.valueOf(e), null);
                }
            }
            // a signed-in caller gets its token cookie back on every reply; sign-up / sign-in issue a new one
            cookieToken = req.issueToken != null ? req.issueToken : (req.optUser() != null ? req.token : null);
        }

        Map<String, String> headers = new LinkedHashMap<>();
        if (cookieToken != null) {
            headers.put("Set-Cookie", "token=" + cookieToken + "; Path=/");
        }
        if (result instanceof Raw) {
            Raw raw = (Raw) result;
            headers.putAll(raw.headers);
            write(out, raw.status, raw.contentType, raw.body, headers);
            return;
        }
        JsonObject envelope;
        if (result instanceof Reply) {
            Reply reply = (Reply) result;
            envelope = envelope(reply.data, reply.timestamp);
            for (Map.Entry<String, JsonElement> e : reply.extra.entrySet()) {
                envelope.add(e.getKey(), e.getValue());
            }
        } else if (result instanceof JsonObject && ((JsonObject) result).has("result")
                && ((JsonObject) result).has("error")) {
            envelope = (JsonObject) result;
        } else {
            envelope = envelope((JsonElement) result, tick());
        }
        write(out, 200, "application/json; charset=utf-8", envelope.toString().getBytes(StandardCharsets.UTF_8), headers);
    }

    private JsonObject envelope(JsonElement data, double timestamp) {
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        o.add("timestamp", seconds(timestamp));
        return o;
    }

    private JsonObject envelopeError(String code, String message, String extraCode) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.addProperty("extra_code", extraCode);
        JsonObject o = new JsonObject();
        o.addProperty("result", false);
        o.add("error", error);
        o.add("timestamp", seconds(tick()));
        return o;
    }

    private static void write(OutputStream out, int status, String contentType, byte[] body,
                              Map<String, String> headers) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        head.append("Content-Type: ").append(contentType).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        for (Map.Entry<String, String> h : headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return "Status";
        }
    }

    // ---------------------------------------------------------------- JSON helpers

    static final Gson GSON = new Gson();

    /** Seconds as a plain decimal with 3 places (no exponent form). */
    static JsonPrimitive seconds(double value) {
        return new JsonPrimitive(BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP));
    }

    static String str(JsonObject o, String... keys) {
        for (String key : keys) {
            JsonElement e = o == null ? null : o.get(key);
            if (e != null && e.isJsonPrimitive()) {
                return e.getAsString();
            }
        }
        return null;
    }

    static double num(JsonObject o, String key, double def) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return def;
        }
        try {
            return e.getAsDouble();
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    static JsonObject objOf(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arrOf(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    static String required(JsonObject o, String key) throws ApiException {
        String v = str(o, key);
        if (v == null || v.isEmpty()) {
            throw new ApiException("INVALID_PARAMETER", key + " is required");
        }
        return v;
    }

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            String k = (String) keyValues[i];
            if (v == null) {
                o.add(k, JsonNull.INSTANCE);
            } else if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else {
                o.addProperty(k, v.toString());
            }
        }
        return o;
    }

    static JsonArray array(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return a;
    }

    static int intQuery(Request req, String key, int def) {
        String v = req.query.get(key);
        if (v == null || v.isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
