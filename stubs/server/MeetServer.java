// Replacement for the app's server: HTTP front end (Jetty) on 127.0.0.1.
// Also test-only hooks (event: long-poll events no user request causes), marked so below.
package server;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves every path of the app's API from in-memory state. Every API reply is HTTP 200 with the
 * status envelope; failures travel in it as the app's ErrorCode values.
 */
public final class MeetServer {
    static final String COOKIE = "MEETSID";

    // ErrorCode values the server answers with
    static final int NO_SESSION = 2, WRONG_PARAMS = 3, NOT_FOUND = 5, EMPTY_LOGIN_DATA = 7, EMPTY_REG_DATA = 8,
            EMPTY_FB_DATA = 9, WRONG_FB_DATA = 10, SERVICE_NOT_PAID = 50, AUTH_NO_LOGIN = 100, AUTH_PASSWORD_FAIL = 101,
            REG_NO_LOGIN = 120, REG_NO_PASSWORD = 121, REG_NO_NAME = 122, REG_NO_GENDER = 123,
            REG_NAME_WRONG_CHARS = 124, REG_EMPTY_FIELD = 128, REG_LOGIN_EXISTS = 130, REG_LOGIN_FORMAT = 132,
            USER_NOT_FOUND = 200, PROFILE_EMPTY_NAME = 202, PROFILE_NAME_WRONG_CHARS = 203, CANT_SEND_MESSAGE = 250,
            CANT_SEND_WINK = 251, CANT_SEND_COMMENT = 252, CAPTCHA_NEED = 301, UPLOAD_NO_FILE = 302,
            UPLOAD_TOO_BIG_FILE = 303, UPLOAD_TOO_MANY_IMAGES = 304, UPLOAD_IMAGE_DUPLICATE = 306,
            UPLOAD_NOT_IMAGE = 307, UPLOAD_ATTACHED_ERROR = 309, TOO_BIG_FAV_LIST = 401, TOO_BIG_BLACK_LIST = 402,
            UNDER_MAINTENANCE = 150, PAYMENT_UNAVAILABLE = 450, PAYMENT_NO_MONEY = 451, ACTION_NO_PERMISSION = 500;

    interface Api {
        Object call(Req r) throws Exception;
    }

    /** A failure reported in the envelope. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final Obj extra = new Obj();

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A non-envelope reply (image, media file, page). */
    static final class Raw {
        final int status;
        final String type;
        final byte[] data;

        Raw(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }
    }

    /** One request: its params (query, form or multipart fields), JSON body, uploaded file and session. */
    static final class Req {
        final MeetServer server;
        final Store store;
        final String path;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        Map<String, Object> body;
        String fileName, fileMime;
        byte[] file;
        boolean xml;
        String xmlRoot = "response";
        Store.Session session;
        String setCookie;

        Req(MeetServer server, String path) {
            this.server = server;
            this.store = server.store;
            this.path = path;
        }

        String param(String name) {
            String v = params.get(name);
            return v == null ? null : v.trim();
        }

        String param(String name, String def) {
            String v = param(name);
            return v == null || v.isEmpty() ? def : v;
        }

        long longParam(String name, long def) {
            String v = param(name);
            if (v == null || v.isEmpty()) return def;
            try {
                return (long) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                throw new ApiError(WRONG_PARAMS, "Bad number in " + name);
            }
        }

        long longParam(String name) {
            String v = param(name);
            if (v == null || v.isEmpty()) throw new ApiError(WRONG_PARAMS, "Missing " + name);
            return longParam(name, 0);
        }

        int intParam(String name, int def) {
            return (int) longParam(name, def);
        }

        boolean boolParam(String name) {
            return "true".equalsIgnoreCase(param(name));
        }

        Store.User userOrNull() {
            return session == null || session.userId == 0 ? null : store.user(session.userId);
        }

        Store.User user() {
            Store.User u = userOrNull();
            if (u == null) throw new ApiError(NO_SESSION, "Your session has ended, please log in");
            return u;
        }

        /** A page of a list: from `page` (1-based) and `perPage`. */
        <T> List<T> page(List<T> all, int defPerPage) {
            int per = Math.max(1, intParam("perPage", defPerPage));
            int from = (Math.max(1, intParam("page", 1)) - 1) * per;
            return slice(all, from, per);
        }

        static <T> List<T> slice(List<T> all, int from, int count) {
            from = Math.max(0, Math.min(from, all.size()));
            return all.subList(from, Math.max(from, Math.min(all.size(), from + Math.max(0, count))));
        }
    }

    final Store store = new Store();
    private final Map<String, Api> routes = new HashMap<String, Api>();
    private final Map<String, Integer> hits = new java.util.concurrent.ConcurrentHashMap<String, Integer>();
    private final SecureRandom random = new SecureRandom();
    private Server http;
    private ServerConnector connector;
    volatile boolean stopped;
    volatile boolean underMaintenance;

    private MeetServer() {
        AuthApi.register(this);
        PeopleApi.register(this);
        ChatApi.register(this);
        MoneyApi.register(this);
        FeedApi.register(this);
    }

    void on(String path, Api api) {
        routes.put(path, api);
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static MeetServer start(int port) {
        MeetServer server = new MeetServer();
        QueuedThreadPool pool = new QueuedThreadPool();
        pool.setName("meet-server");
        pool.setDaemon(true);
        server.http = new Server(pool);
        server.connector = new ServerConnector(server.http);
        server.connector.setHost("127.0.0.1");
        server.connector.setPort(port);
        server.http.addConnector(server.connector);
        server.http.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                server.handle(request, response, callback);
                return true;
            }
        });
        try {
            server.http.start();
        } catch (Exception e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
        server.store.base = server.baseUrl();
        return server;
    }

    /** The value for the system property meet4u.baseUrl: scheme, host and port, no trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + connector.getLocalPort();
    }

    /** How many requests reached this path so far. */
    public int hits(String path) {
        Integer n = hits.get(path);
        return n == null ? 0 : n;
    }

    /** What the server noted (reports, confirmations, client errors), oldest first. */
    public List<String> log() {
        synchronized (store) {
            return new java.util.ArrayList<String>(store.log);
        }
    }

    /** Records the user's paid service (by login) as running until the given time; a past time means it ran out. */
    public void setService(String login, String service, long until) {
        synchronized (store) {
            store.byLogin(login).services.put(service, until);
        }
    }

    /** Test-only, in Facebook's place: the access token signs in the user with that login. */
    public void setFacebookAccount(String token, String login) {
        synchronized (store) {
            store.facebookAccounts.put(token, store.byLogin(login).id);
        }
    }

    /** While on, every API call is answered UNDER_MAINTENANCE (files are still served). */
    public void setUnderMaintenance(boolean on) {
        underMaintenance = on;
        synchronized (store) {
            store.notifyAll(); // a held long poll answers serverUnderMaintenance
        }
    }

    /**
     * Test-only: queues a long-poll event that no user request causes (a server popup "dialog", a
     * "popupNotification", ...) for the user with that login. attrs are name, value pairs: "@x" an
     * attribute; "user" (value: a login) the profile of that user as a child.
     */
    public void event(String login, String type, String... attrs) {
        synchronized (store) {
            Store.User u = store.byLogin(login);
            Obj body = new Obj();
            for (int i = 0; i + 1 < attrs.length; i += 2) {
                body.put(attrs[i], "user".equals(attrs[i]) ? Views.profile(store, u, store.byLogin(attrs[i + 1]),
                        Views.Level.LIST, 0) : attrs[i + 1]);
            }
            store.push(u.id, type, body);
        }
    }

    /** Test-only: the long polls of every session there is now answer clientClosed, at once and from then on. */
    public void closeClients() {
        synchronized (store) {
            for (Store.Session ss : store.sessions.values()) ss.clientClosed = true;
            store.notifyAll();
        }
    }

    public void stop() {
        stopped = true;
        synchronized (store) {
            store.notifyAll();
        }
        try {
            http.stop();
        } catch (Exception ignored) {
        }
    }

    /** Serves on the given port (default 8080) until the process ends; Jetty's threads are daemons, so main waits. */
    public static void main(String[] args) throws InterruptedException {
        MeetServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
        server.http.join();
    }

    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static Obj ok() {
        return new Obj().put("@status", "ok").put("code", 0).put("message", "");
    }

    /** Opens a session for the user (0: anonymous) and sets its cookie on the reply. */
    Store.Session newSession(Req r, long userId) {
        Store.Session ss = new Store.Session();
        ss.token = token();
        ss.userId = userId;
        ss.created = Store.now();
        store.sessions.put(ss.token, ss);
        r.session = ss;
        r.setCookie = COOKIE + "=" + ss.token + "; Path=/";
        return ss;
    }

    // ---- request handling

    private void handle(Request request, Response response, Callback callback) throws IOException {
        Object out;
        Req r = new Req(this, request.getHttpURI().getDecodedPath());
        hits.merge(r.path, 1, Integer::sum);
        try {
            HttpFields h = request.getHeaders();
            String accept = h.get("Accept");
            r.xml = accept != null && accept.contains("xml");
            byte[] body = readAll(Content.Source.asInputStream(request));
            form(r.params, request.getHttpURI().getQuery());
            String type = h.get("Content-Type");
            type = type == null ? "" : type.toLowerCase();
            if (type.startsWith("multipart/form-data")) {
                multipart(r, body, h.get("Content-Type"));
            } else if (type.startsWith("application/json")) {
                if (body.length > 0) {
                    Object json = Obj.parse(new String(body, StandardCharsets.UTF_8));
                    if (json instanceof Map) r.body = cast(json);
                }
            } else if (body.length > 0) {
                form(r.params, new String(body, StandardCharsets.UTF_8));
            }
            synchronized (store) {
                String sid = cookie(h.getValuesList("Cookie"));
                r.session = sid == null ? null : store.sessions.get(sid);
                Store.User u = r.userOrNull();
                if (u != null) {
                    u.lastSeen = Store.now();
                    store.expire(u);
                }
                out = route(r);
            }
        } catch (ApiError e) {
            out = error(e);
        } catch (Exception e) {
            out = error(new ApiError(0, "Server error: " + e));
        }
        HttpFields.Mutable rh = response.getHeaders();
        if (r.setCookie != null) rh.add("Set-Cookie", r.setCookie);
        byte[] data;
        int status = HttpStatus.OK_200;
        if (out instanceof Raw) {
            Raw raw = (Raw) out;
            status = raw.status;
            data = raw.data;
            rh.put("Content-Type", raw.type);
        } else if (r.xml) {
            data = Obj.xml(r.xmlRoot, (Obj) out).getBytes(StandardCharsets.UTF_8);
            rh.put("Content-Type", "application/xml; charset=UTF-8");
        } else {
            data = Obj.json(out).getBytes(StandardCharsets.UTF_8);
            rh.put("Content-Type", "application/json; charset=UTF-8");
        }
        response.setStatus(status);
        response.write(true, ByteBuffer.wrap(data), callback);
    }

    private Object route(Req r) throws Exception {
        Api api = routes.get(r.path);
        if (api != null) {
            if (underMaintenance && !"/app/poll".equals(r.path)) return error(new ApiError(UNDER_MAINTENANCE, "The service is under maintenance"));
            try {
                return api.call(r);
            } catch (ApiError e) {
                return error(e);
            }
        }
        Object file = Files.serve(r);
        if (file != null) return file;
        return error(new ApiError(NOT_FOUND, "Unknown request " + r.path));
    }

    private static Obj error(ApiError e) {
        Obj o = new Obj().put("@status", "error").put("code", e.code).put("message", e.getMessage() == null ? "" : e.getMessage());
        o.map.putAll(e.extra.map);
        return o;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    /** The session cookie's value; RFC 2109 attributes ($Version, $Path, $Domain) are skipped. */
    static String cookie(List<String> headers) {
        if (headers == null) return null;
        String found = null;
        for (String header : headers) {
            for (String part : header.split("[;,]")) {
                int eq = part.indexOf('=');
                if (eq < 0) continue;
                String name = part.substring(0, eq).trim();
                String value = part.substring(eq + 1).trim();
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                if (COOKIE.equals(name)) found = value;
            }
        }
        return found;
    }

    static void form(Map<String, String> into, String text) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(k, v);
        }
    }

    /** Fields go to params; the first part with a filename is the uploaded file, whatever its name. */
    static void multipart(Req r, byte[] body, String contentType) {
        String boundary = null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith("boundary=")) {
                boundary = part.substring(9).trim();
                if (boundary.startsWith("\"") && boundary.endsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
            }
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary line
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next - 2; // CRLF before the next boundary
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > end) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            String name = headerParam(head, "name"), filename = headerParam(head, "filename");
            if (filename != null) {
                if (r.file == null) {
                    r.file = content;
                    r.fileName = filename;
                    for (String line : head.split("\r\n")) {
                        if (line.toLowerCase().startsWith("content-type:")) r.fileMime = line.substring(13).trim();
                    }
                }
            } else if (name != null) {
                r.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerParam(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
