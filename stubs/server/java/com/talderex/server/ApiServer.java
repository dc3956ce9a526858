/*
 * Stands in for the app's API host and its token URL, on the loopback address: http on port 80
 * and https on port 443, the latter with the CN=localhost key from the keystore that
 * -Dserver.keystore names (password "changeit"). It routes the paths that EventApi and Api call
 * to Store and answers in Feed's JSON. Errors carry an HTTP status of 400 or more and the body
 * {"code":N,"msg":"..."} that ApiError reads.
 */
package com.talderex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class ApiServer implements HttpHandler {

    private static final String TOKEN_PATH = "/service/auth2/token";
    private static final String JSON = "application/json; charset=utf-8";

    private static HttpServer http;
    private static Store store;

    private ApiServer() {
    }

    /** Binds both ports once; later calls do nothing. */
    public static synchronized void start() {
        if (http != null) {
            return;
        }
        if (store == null) {
            store = new Store();
        }
        try {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            HttpsServer secure = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            HttpServer plain = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "api-server");
                t.setDaemon(true);
                return t;
            });
            ApiServer handler = new ApiServer();
            for (HttpServer server : new HttpServer[] {plain, secure}) {
                server.createContext("/", handler);
                server.setExecutor(pool);
                server.start();
            }
            http = plain;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("api server", e);
        }
    }

    /** Reloads the data files: wishes, joins, reminder types and tokens go back to the shipped state. */
    public static synchronized void reset() {
        store = new Store();
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        String path = System.getProperty("server.keystore");
        if (path == null) {
            throw new IllegalStateException("-Dserver.keystore is not set");
        }
        char[] password = "changeit".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(path), password), password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---- plumbing ----

    /** An answer that is not 200 JSON, or an error. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status, code;

        Fail(int status, int code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

    private record Reply(int status, String type, byte[] body) {
        static Reply json(int status, JSONObject o) {
            return new Reply(status, JSON, o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request: method, path segments, query and form parameters, body, link base, bearer token. */
    private static final class Req {
        String method, path, body, base, bearer;
        String[] seg;
        final Map<String, String> params = new HashMap<>();

        String get(String name) {
            return params.get(name);
        }

        int num(String name, int otherwise) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? otherwise : Integer.parseInt(v.trim());
        }

        Double coord(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? null : Double.valueOf(v.trim());
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.seg = r.path.replaceAll("^/+|/+$", "").split("/+");
        r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host == null ? "localhost" : host);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            r.bearer = auth.substring(7).trim();
        }
        decode(ex.getRequestURI().getRawQuery(), r.params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            decode(r.body, r.params);
        }
        Reply reply;
        try {
            synchronized (ApiServer.class) {
                reply = route(r);
            }
        } catch (Fail f) {
            reply = error(r, f.status, f.code, f.getMessage());
        } catch (IllegalArgumentException e) {
            reply = error(r, 400, 999, "bad_request");
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(r, 500, 999, "internal_error");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private static Reply error(Req r, int status, int code, String msg) {
        return Reply.json(status, Feed.obj("code", code, "msg", msg, "request", r.method + " " + r.path));
    }

    private static void decode(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** The text of the Atom entry's <db:attribute name="..."> element, or null. */
    private static String atomAttribute(String body, String name) {
        Matcher m = Pattern.compile("<db:attribute\\s+name=\"" + name + "\"\\s*>([^<]*)</db:attribute>").matcher(body);
        return m.find() ? m.group(1).trim() : null;
    }

    private static void expect(Req r, String method) {
        if (!r.method.equals(method)) {
            throw new Fail(405, 101, "invalid_request_method");
        }
    }

    // ---- users and tokens ----

    /** The user whose valid bearer token came with the request, else null. */
    private static Store.User viewer(Req r) {
        Store.Token t = r.bearer == null ? null : store.accessTokens.get(r.bearer);
        return t == null || t.expired() ? null : store.users.get(t.userId);
    }

    /** A user's own paths need that user's bearer token (any user's when userId is null). */
    private static Store.User owner(Req r, String userId) {
        Store.Token t = r.bearer == null ? null : store.accessTokens.get(r.bearer);
        if (t == null || (userId != null && !userId.equals(String.valueOf(t.userId)))) {
            throw new Fail(401, 103, "invalid_access_token");
        }
        if (t.expired()) {
            throw new Fail(401, 106, "access_token_has_expired");
        }
        return store.users.get(t.userId);
    }

    private static Reply token(Req r) {
        expect(r, "POST");
        String grant = r.get("grant_type");
        long userId;
        String used = null;
        if ("password".equals(grant)) {
            Store.User u = store.signIn(r.get("username"), r.get("password"));
            if (u == null) {
                throw new Fail(400, 120, "username_password_mismatch");
            }
            userId = u.id;
        } else if ("refresh_token".equals(grant)) {
            used = r.get("refresh_token");
            Long id = used == null ? null : store.refreshTokens.get(used);
            if (id == null) {
                throw new Fail(400, 119, "invalid_refresh_token");
            }
            userId = id;
        } else {
            throw new Fail(400, 114, "unsupported_grant_type");
        }
        String[] tokens = store.issue(userId, used);
        return Reply.json(200, Feed.obj("access_token", tokens[0], "douban_user_id", String.valueOf(userId),
                "expires_in", Store.TOKEN_LIFETIME, "refresh_token", tokens[1]));
    }

    // ---- routes ----

    private static Reply route(Req r) {
        if (r.path.equals(TOKEN_PATH)) {
            return token(r);
        }
        String[] p = r.seg;
        switch (p[0]) {
            case "pics":
                if (p.length == 2) {
                    return picture(r, p[1]);
                }
                break;
            case "event":
                if (p.length == 3 && p[1].equals("location")) {
                    expect(r, "GET");
                    return events(r, "热门活动", store.hot(p[2], r.get("type")), 20, viewer(r));
                }
                if (p.length == 2 || p.length == 3 && (p[2].equals("participants") || p[2].equals("wishers"))) {
                    return event(r, p);
                }
                break;
            case "events":
                if (p.length == 1) {
                    expect(r, "GET");
                    List<Store.Event> found = store.search(r.get("location"), r.get("q"), r.get("type"),
                            r.get("day-type"), r.get("district"), r.coord("lat"), r.coord("lng"));
                    return events(r, "活动", found, 10, viewer(r));
                }
                break;
            case "people":
                if (p.length == 2) {
                    expect(r, "GET");
                    Store.User u = store.users.get(Long.valueOf(p[1]));
                    if (u == null) {
                        throw new Fail(404, 1006, "target_not_found");
                    }
                    return Reply.json(200, Feed.user(store, u, r.base));
                }
                if (p.length == 4 && p[2].equals("events")) {
                    return myEvents(r, p[1], p[3]);
                }
                break;
            case "album":
                if (p.length == 3 && p[2].equals("photos")) {
                    expect(r, "GET");
                    List<Store.Photo> photos = store.album(p[1]);
                    return Reply.json(200, Feed.page("相册照片", photos, start(r), r.num("max-results", 10),
                            photo -> Feed.photo(photo, r.base)));
                }
                break;
            case "location":
                return location(r, p);
            default:
                break;
        }
        throw new Fail(404, 107, "invalid_request_uri");
    }

    /** start-index is 1-based; 0 or less means the first page. */
    private static int start(Req r) {
        return Math.max(1, r.num("start-index", 1));
    }

    private static Reply events(Req r, String title, List<Store.Event> list, int pageSize, Store.User viewer) {
        return Reply.json(200, Feed.page(title, list, start(r), r.num("max-results", pageSize),
                e -> Feed.event(store, e, viewer, r.base)));
    }

    /** event/{id}, and joining, leaving, wishing and unwishing through event/{id}/participants|wishers. */
    private static Reply event(Req r, String[] p) {
        Store.Event e = store.events.get(p[1]);
        if (p.length == 2) {
            expect(r, "GET");
        }
        if (e == null) {
            throw new Fail(404, 1006, "target_not_found");
        }
        if (p.length == 2) {
            return Reply.json(200, Feed.event(store, e, viewer(r), r.base));
        }
        Store.User u = owner(r, null);
        boolean join = p[2].equals("participants");
        if (r.method.equals("POST")) {
            if (join) {
                String date = atomAttribute(r.body, "participate_date");
                store.join(u, e, date == null || date.length() < 10 ? null : LocalDate.parse(date.substring(0, 10)));
            } else {
                store.wish(u, e);
            }
            return Reply.json(201, Feed.event(store, e, u, r.base));
        }
        expect(r, "DELETE");
        if (join) {
            u.joins.remove(e.id);
        } else {
            u.wishes.remove(e.id);
        }
        return Reply.json(200, Feed.event(store, e, u, r.base));
    }

    /** people/{id}/events/participate?status=ongoing|expired, .../wish and .../notification. */
    private static Reply myEvents(Req r, String userId, String which) {
        expect(r, "GET");
        Store.User u = owner(r, userId);
        switch (which) {
            case "participate":
                boolean expired = "expired".equals(r.get("status"));
                return events(r, expired ? "过期的活动" : "参加的活动", store.joined(u, expired), 50, u);
            case "wish":
                return events(r, "感兴趣的活动", store.wished(u), 50, u);
            case "notification":
                List<Store.Event> due = store.notifications(u);
                return events(r, "活动提醒", due, Math.max(1, due.size()), u);
            default:
                throw new Fail(404, 107, "invalid_request_uri");
        }
    }

    /** location/cities, location/city?lat&lng, location/{id}/districts, location/app/event_notification. */
    private static Reply location(Req r, String[] p) {
        if (p.length == 3 && p[1].equals("app") && p[2].equals("event_notification")) {
            Store.User u = owner(r, null);
            if (r.method.equals("POST")) {
                String type = atomAttribute(r.body, "notification_type");
                if (type == null || !type.matches("\\d+")) {
                    throw new Fail(400, 1002, "missing_args");
                }
                u.remind = Integer.parseInt(type);
            } else {
                expect(r, "GET");
            }
            return new Reply(200, "text/plain; charset=utf-8", String.valueOf(u.remind).getBytes(StandardCharsets.UTF_8));
        }
        expect(r, "GET");
        if (p.length == 2 && p[1].equals("cities")) {
            return Reply.json(200, Feed.page("城市", store.findCities(r.get("q")), start(r), r.num("max-results", 20),
                    c -> Feed.place(c, r.base)));
        }
        if (p.length == 2 && p[1].equals("city")) {
            Double lat = r.coord("lat"), lng = r.coord("lng");
            if (lat == null || lng == null) {
                throw new Fail(400, 113, "required_parameter_is_missing");
            }
            return Reply.json(200, Feed.place(store.nearest(lat, lng), r.base));
        }
        if (p.length == 3 && p[2].equals("districts")) {
            Store.City c = store.cities.get(p[1]);
            if (c == null) {
                throw new Fail(404, 1006, "target_not_found");
            }
            return Reply.json(200, Feed.page(c.name + "的区域", c.districts, start(r), r.num("max-results", 50),
                    d -> Feed.place(d, r.base)));
        }
        throw new Fail(404, 107, "invalid_request_uri");
    }

    private static Reply picture(Req r, String name) {
        expect(r, "GET");
        byte[] png = null;
        try {
            png = name.matches("[\\w.-]+") ? Store.resource("pics/" + name) : null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (png == null) {
            throw new Fail(404, 1006, "target_not_found");
        }
        return new Reply(200, "image/png", png);
    }
}
