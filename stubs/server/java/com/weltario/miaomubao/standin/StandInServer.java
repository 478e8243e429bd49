/*
 * STAND-IN for the app's backend server, which can't be had. Not part of the app: it is a test source
 * root (stubs/server/java), started by tests in-process or from one command (README, "Stand-in server").
 *
 * A small HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1, port from the system property
 * miaomubao.server.port (default 8765). It serves the paths the app calls (shared map api.md) by a few
 * general rules over in-memory records (create, list, detail, update, delete, toggles, flags), plus the
 * special cases: login/register/SMS codes (the code sent is printed, then checked), the token in
 * X-Miao-Token (403 only for a missing or bad token), image upload with the files served back, the plant
 * dictionary from seed.json, /supplys/filter, payment (answers unpaid until a test calls markPaid), server
 * time (X-Miao-Timestamp and the sibling "time"), configs and the version check, messages and aggregates.
 * Envelope: a flat JSON object keyed by resource; failures are non-2xx with {"error":"Bad Request (...)"}.
 */
package com.weltario.miaomubao.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class StandInServer {

    static final int PAGE = 20;
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final Set<String> NO_TOKEN = Set.of("/login", "/sms/login/code", "/sms/login", "/weixin/login", "/register",
            "/register/code", "/register/user", "/mobile/activation/resend", "/forgotpassword", "/forgotpassword/code",
            "/forgotpassword/reset");

    /** Fields the app's typed (Gson) readers take as numbers: an empty value leaves them out. */
    static final Set<String> NUMERIC = Set.of("height", "chest_diameter", "ground_diameter", "crown_range", "plantid",
            "quantity", "price", "postcode", "digital", "plant_type_id", "plant_state", "amount", "commission", "area",
            "longitude", "latitude", "type", "sign", "total_seconds", "invoice_type", "payment", "price_terms", "state",
            "privacy", "join", "star", "unread", "expires", "live_state");

    /** Every record, the counters, tokens, SMS codes, per-viewer flags and payment orders. */
    final JsonObject db = new JsonObject();
    final JsonObject seed;
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Route> routes = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    HttpServer http;

    interface Route {
        Object handle(Req r);
    }

    static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static ApiError bad(String message) {
        return new ApiError(400, message);
    }

    /** One request: merged params (query, urlencoded, multipart, JSON body; repeated keys kept) and the caller. */
    class Req {
        final String path;
        final Map<String, List<String>> p = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        String base;
        JsonObject user;

        Req(String path) {
            this.path = path;
        }

        String s(String k) {
            List<String> v = p.get(k);
            return v == null || v.isEmpty() || v.get(0) == null ? "" : v.get(0);
        }

        long n(String k, long dflt) {
            try {
                return Long.parseLong(s(k).trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }

        boolean has(String k) {
            return !s(k).isEmpty();
        }

        List<String> all(String k) {
            List<String> out = new ArrayList<>(p.getOrDefault(k, List.of()));
            out.addAll(p.getOrDefault(k + "[]", List.of()));
            return out;
        }

        JsonObject me() {
            if (user == null) throw new ApiError(403, "token");
            return user;
        }

        String uid() {
            return user == null ? "" : str(user, "userid");
        }
    }

    public StandInServer() throws IOException {
        Path seedFile = Paths.get(System.getProperty("miaomubao.server.seed", "stubs/server/seed.json"));
        seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        for (String t : List.of("users", "news", "info", "banners", "pages", "cards")) {
            for (JsonElement e : arr(seed, t)) insert(t, e.getAsJsonObject().deepCopy());
        }
        routes();
    }

    // ---------------------------------------------------------------- transport

    public StandInServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("miaomubao.server.port", 8765);
        StandInServer server = new StandInServer().start(port);
        System.out.println("[stand-in server] listening on " + server.url()
                + "  (point the app at it: -Dmiaomubao.server.url=" + server.url() + ")");
    }

    void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Object out;
        int status = 200;
        try {
            if (ex.getRequestMethod().equals("GET") && (path.startsWith("/uploads/") || path.startsWith("/download/"))) {
                serveFile(ex, path);
                return;
            }
            Req r = parse(ex, path);
            Route route = routes.get(path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
            if (route == null && path.matches("/users/random/\\d+")) route = routes.get("/users/random");
            if (route == null && path.startsWith("/version/latest/")) route = routes.get("/version/latest");
            if (route == null) throw new ApiError(404, "no such path " + path);
            synchronized (this) {
                String token = ex.getRequestHeaders().getFirst("X-Miao-Token");
                if (token != null && !token.isEmpty() && !NO_TOKEN.contains(path)) {
                    String uid = db.has("tokens") && db.getAsJsonObject("tokens").has(token)
                            ? db.getAsJsonObject("tokens").get(token).getAsString() : null;
                    r.user = uid == null ? null : find("users", "userid", uid);
                    if (r.user == null) throw new ApiError(403, "token");
                }
                out = route.handle(r);
            }
        } catch (ApiError e) {
            status = e.status;
            JsonObject o = new JsonObject();
            o.addProperty("error", status == 403 ? "Forbidden" : "Bad Request (" + e.getMessage() + ")");
            out = o;
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            JsonObject o = new JsonObject();
            o.addProperty("error", "Server Error (" + e + ")");
            out = o;
        }
        if (out instanceof JsonObject && status == 200 && !((JsonObject) out).has("time")) {
            ((JsonObject) out).addProperty("time", now());
        }
        byte[] body = out == null ? new byte[0] : GSON.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("X-Miao-Timestamp", now());
        if (out instanceof JsonObject && ((JsonObject) out).has("token")) {
            ex.getResponseHeaders().set("X-Miao-Token", ((JsonObject) out).get("token").getAsString());
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] data = null;
        if (path.startsWith("/uploads/")) {
            String name = path.substring("/uploads/".length());
            data = files.get(name);
            if (data == null) data = files.get(name.replace("-320.", "."));
        } else {
            Path apk = Paths.get(System.getProperty("miaomubao.server.apk", "target/resources.ap_"));
            if (path.equals("/download/" + str(seed.getAsJsonObject("version"), "apk")) && Files.exists(apk)) {
                data = Files.readAllBytes(apk);
            }
        }
        ex.getResponseHeaders().set("X-Miao-Timestamp", now());
        if (data == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".apk")
                ? "application/vnd.android.package-archive" : "image/" + (path.endsWith(".png") ? "png" : "jpeg"));
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    Req parse(HttpExchange ex, String path) throws IOException {
        Req r = new Req(path);
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "127.0.0.1:" + port());
        form(r, ex.getRequestURI().getRawQuery());
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            multipart(r, body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                    List<String> vals = r.p.computeIfAbsent(e.getKey(), k -> new ArrayList<>());
                    if (e.getValue().isJsonArray() && !e.getKey().matches("media|regional|pays|items")) {
                        for (JsonElement v : e.getValue().getAsJsonArray()) vals.add(text(v));
                    } else {
                        vals.add(text(e.getValue()));
                    }
                }
            } else {
                form(r, text);
            }
        }
        return r;
    }

    static String text(JsonElement v) {
        return v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    static void form(Req r, String query) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            r.p.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    static void multipart(Req r, byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            if (next < 0 || start >= body.length) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = between(head, "name=\"", "\"");
            String filename = between(head, "filename=\"", "\"");
            if (filename != null) {
                r.files.put(filename.isEmpty() ? "file" : filename, value);
            } else if (name != null) {
                r.p.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(value, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    static String between(String s, String from, String to) {
        int a = s.indexOf(from);
        if (a < 0) return null;
        int b = s.indexOf(to, a + from.length());
        return s.substring(a + from.length(), b);
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- store

    static String now() {
        return ISO.format(Instant.now());
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject o, String k) {
        try {
            return Long.parseLong(str(o, k));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static JsonArray arr(JsonObject o, String k) {
        return o.has(k) ? o.getAsJsonArray(k) : new JsonArray();
    }

    JsonObject obj(String k) {
        if (!db.has(k)) db.add(k, new JsonObject());
        return db.getAsJsonObject(k);
    }

    List<JsonObject> rows(String t) {
        if (!db.has(t)) db.add(t, new JsonArray());
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray(t)) out.add(e.getAsJsonObject());
        return out;
    }

    List<JsonObject> rows(String t, Predicate<JsonObject> where) {
        return rows(t).stream().filter(where).collect(Collectors.toList());
    }

    JsonObject find(String t, String field, String value) {
        if (value == null || value.isEmpty()) return null;
        for (JsonObject o : rows(t)) if (str(o, field).equals(value)) return o;
        return null;
    }

    JsonObject insert(String t, JsonObject row) {
        rows(t);
        long id = obj("seq").has(t) ? obj("seq").get(t).getAsLong() + 1 : 1;
        obj("seq").addProperty(t, id);
        if (!row.has("id")) row.addProperty("id", id);
        if (!row.has("create_time")) row.addProperty("create_time", now());
        db.getAsJsonArray(t).add(row);
        return row;
    }

    void remove(String t, JsonObject row) {
        db.getAsJsonArray(t).remove(row);
    }

    String newKey(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    /** A param value as a JSON value: plain integers become numbers, the rest stays text. */
    static JsonPrimitive value(String v) {
        if (v.matches("0|-?[1-9]\\d{0,14}")) return new JsonPrimitive(Long.parseLong(v));
        if (v.matches("-?(0|[1-9]\\d{0,9})\\.\\d{1,8}")) return new JsonPrimitive(Double.parseDouble(v));
        return new JsonPrimitive(v);
    }

    /** Copies the request's params onto a record: "param:field" renames; listed params are skipped. */
    static void merge(Req r, JsonObject row, List<String> renames, Set<String> skip) {
        Map<String, String> ren = new HashMap<>();
        for (String s : renames) ren.put(s.split(":")[0], s.split(":")[1]);
        for (Map.Entry<String, List<String>> e : r.p.entrySet()) {
            String k = e.getKey().replace("[]", "");
            if (skip.contains(k) || (k.equals("id") && !ren.containsKey("id")) || e.getValue().isEmpty()) continue;
            String field = ren.getOrDefault(k, k);
            if (e.getValue().size() > 1 || k.equals("tag")) {
                JsonArray a = new JsonArray();
                for (String v : e.getValue()) a.add(v);
                row.addProperty(field.equals("tag") ? "tags" : field, a.toString());
            } else if (!e.getValue().get(0).isEmpty() || !NUMERIC.contains(field)) {
                row.add(field, value(e.getValue().get(0)));
            }
        }
    }

    // ---------------------------------------------------------------- general rules

    /** create: the params become a record of the caller, with id, key (sid/pid), version and times. */
    JsonObject create(Req r, String t, String... renames) {
        JsonObject row = new JsonObject();
        row.addProperty("state", 1);
        row.addProperty("review", 0);
        merge(r, row, List.of(renames), Set.of("vcode"));
        row.addProperty("version", 1);
        row.addProperty("create_userid", r.uid());
        row.addProperty("create_time", now());
        row.addProperty("update_time", now());
        if (t.equals("supply") || t.equals("purchase") || t.equals("entrust")) row.addProperty("sid", newKey("s"));
        if (t.equals("project")) row.addProperty("pid", newKey("p"));
        plant(row);
        return insert(t, row);
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("message", "OK");
        return o;
    }

    static JsonObject ok(JsonObject row) {
        JsonObject o = ok();
        for (String k : List.of("id", "sid", "pid")) if (row.has(k)) o.add(k, row.get(k));
        return o;
    }

    static JsonObject of(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    /** The record named by a request param: sid/pid by key, gid/tid/vid and id by numeric id. */
    JsonObject target(Req r, String t, String param) {
        String field = param.equals("sid") || param.equals("pid") ? param : "id";
        JsonObject row = find(t, field, r.s(param));
        if (row == null) throw bad(param + "错误");
        return row;
    }

    void own(Req r, JsonObject row) {
        if (!str(row, "create_userid").equals(str(r.me(), "userid"))) throw bad("无权操作");
    }

    JsonObject update(Req r, String t, String key, String... renames) {
        JsonObject row = target(r, t, key);
        own(r, row);
        merge(r, row, List.of(renames), Set.of(key, "version", "vcode"));
        row.addProperty("version", num(row, "version") + 1);
        row.addProperty("update_time", now());
        plant(row);
        return row;
    }

    JsonObject delete(Req r, String t, String key) {
        r.me();
        List<String> keys = r.all(key);
        if (keys.isEmpty()) throw bad(key + "错误");
        for (String k : keys) {
            JsonObject row = find(t, key.equals("sid") || key.equals("pid") ? key : "id", k);
            if (row == null) continue;
            own(r, row);
            remove(t, row);
        }
        return ok();
    }

    /** set: one field of the caller's record named by key, e.g. sticky=1, live_state from the params. */
    JsonObject set(Req r, String t, String key, String field, JsonElement value) {
        JsonObject row = target(r, t, key);
        r.me();
        row.add(field, value);
        row.addProperty("update_time", now());
        return ok();
    }

    /** toggle: a (caller, target) relation row, added once or removed; the counters are counted from them. */
    JsonObject toggle(Req r, String t, boolean on, String... params) {
        JsonObject rel = new JsonObject();
        for (String s : params) {
            String[] pf = s.split(":");
            if (!r.has(pf[0])) throw bad(pf[0] + "错误");
            rel.add(pf.length > 1 ? pf[1] : pf[0], value(r.s(pf[0])));
        }
        rel.addProperty("create_userid", r.uid());
        r.me();
        Predicate<JsonObject> same = row -> rel.entrySet().stream().allMatch(e -> str(row, e.getKey()).equals(text(e.getValue())));
        List<JsonObject> found = rows(t, same);
        if (on && found.isEmpty()) insert(t, rel);
        if (!on) found.forEach(row -> remove(t, row));
        return ok();
    }

    /** Filter: each named param present (not empty, not the "any" value -1) must equal the record's field. */
    static Predicate<JsonObject> match(Req r, String... params) {
        return row -> {
            for (String s : params) {
                String[] pf = s.split(":");
                String v = r.s(pf[0]);
                // plant ids start at 1: plantid 0 (a screen with no plant chosen) is no filter
                if (v.isEmpty() || v.equals("-1") || (pf[0].equals("plantid") && v.equals("0"))) continue;
                if (!str(row, pf.length > 1 ? pf[1] : pf[0]).equals(v)) return false;
            }
            return true;
        };
    }

    static Predicate<JsonObject> like(String key, String... fields) {
        return row -> key.isEmpty() || java.util.Arrays.stream(fields).anyMatch(f -> str(row, f).contains(key));
    }

    Predicate<JsonObject> mine(Req r) {
        String uid = str(r.me(), "userid");
        return row -> str(row, "create_userid").equals(uid);
    }

    enum Paging { CURSOR, NEWER, PAGE, SEQ, ALL }

    /** list: filter, page (id cursor, newer-than, page number, seq) and show each record for the caller. */
    JsonArray list(Req r, String t, Predicate<JsonObject> where, Paging paging) {
        return page(r, rows(t, where), paging).stream().map(o -> view(r, t, o)).collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
    }

    static List<JsonObject> page(Req r, List<JsonObject> all, Paging paging) {
        List<JsonObject> rows = new ArrayList<>(all);
        Comparator<JsonObject> byId = Comparator.comparingLong(o -> num(o, "id"));
        long id = r.n("id", 0);
        switch (paging) {
            case CURSOR:
                rows.sort(byId.reversed());
                if (id > 0) rows.removeIf(o -> num(o, "id") >= id);
                break;
            case NEWER:
                rows.sort(byId);
                rows.removeIf(o -> num(o, "id") <= id);
                break;
            case SEQ:
                rows.sort(Comparator.comparingLong(o -> num(o, "id")));
                long seq = r.n("seq", 0);
                rows.removeIf(o -> num(o, "id") <= seq);
                break;
            case PAGE:
                rows.sort(byId.reversed());
                long p = Math.max(1, r.n("page", 1));
                rows = rows.subList((int) Math.min(rows.size(), (p - 1) * PAGE), rows.size());
                break;
            default:
                rows.sort(byId.reversed());
                return rows;
        }
        return new ArrayList<>(rows.subList(0, Math.min(PAGE, rows.size())));
    }

    // ---------------------------------------------------------------- views (nested users, counters, per-viewer flags)

    JsonObject user(Req r, String userid) {
        JsonObject u = find("users", "userid", userid);
        return u == null ? null : view(r, "users", u);
    }

    int count(String t, Predicate<JsonObject> where) {
        return rows(t, where).size();
    }

    static Predicate<JsonObject> eq(String field, String value) {
        return o -> str(o, field).equals(value);
    }

    JsonObject flags(String t, JsonObject row, String uid) {
        String k = t + ":" + str(row, "id") + ":" + uid;
        if (!obj("flags").has(k)) {
            JsonObject f = new JsonObject();
            f.addProperty("unread", 1);
            f.addProperty("star", 0);
            obj("flags").add(k, f);
        }
        return obj("flags").getAsJsonObject(k);
    }

    JsonObject view(Req r, String t, JsonObject row) {
        JsonObject o = row.deepCopy();
        String me = r.uid();
        o.remove("passwd");
        o.remove("oauth2");
        for (String k : new ArrayList<>(o.keySet())) if (k.startsWith("del_")) o.remove(k);
        if (!t.equals("users")) {
            for (String[] f : new String[][]{{"create_userid", "create_user"}, {"to_userid", "to_user"},
                    {"block_userid", "block_user"}, {"userid", "user"}}) {
                if (o.has(f[0]) && !o.has(f[1]) && user(r, str(o, f[0])) != null) o.add(f[1], user(r, str(o, f[0])));
            }
        }
        String id = str(row, "id");
        if (!o.has("seq")) o.add("seq", row.get("id"));
        switch (t) {
            case "users": {
                String uid = str(row, "userid");
                JsonObject follow = rows("follow", o2 -> str(o2, "create_userid").equals(me) && str(o2, "followed_userid").equals(uid))
                        .stream().findFirst().orElse(null);
                o.addProperty("follow_state", follow == null ? 0 : 1);
                if (follow != null) o.addProperty("remark", str(follow, "remark"));
                o.addProperty("followeds_count", count("follow", eq("create_userid", uid)));
                o.addProperty("beingfolloweds_count", count("follow", eq("followed_userid", uid)));
                o.addProperty("discovers_count", count("discover", eq("create_userid", uid)));
                o.addProperty("supply_count", count("supply", eq("create_userid", uid)));
                o.addProperty("album_count", count("album", eq("create_userid", uid)));
                // shown as the entrusts the user received (BrokerFragment's 收到的委托): others' pushed ones not hidden
                o.addProperty("entrust_count", count("entrust", e -> !str(e, "create_userid").equals(uid) && num(e, "state") == 603
                        && !flags("entrust", e, uid).has("hidden")));
                o.addProperty("accept_entrust_count", count("accept", eq("create_userid", uid)));
                break;
            }
            case "supply": {
                JsonObject fav = rows("favorite", x -> str(x, "sid").equals(str(row, "sid")) && str(x, "create_userid").equals(me))
                        .stream().findFirst().orElse(null);
                o.addProperty("favorite_state", fav == null ? 0 : 1);
                o.addProperty("favorite_id", fav == null ? 0 : num(fav, "id"));
                break;
            }
            case "discover":
                o.addProperty("praise_count", count("discover_praise", eq("discover_id", id)));
                o.addProperty("praise_state", count("discover_praise", x -> str(x, "discover_id").equals(id) && str(x, "create_userid").equals(me)));
                o.addProperty("comment_count", count("discover_comment", eq("discover_id", id)));
                break;
            case "topic": {
                o.addProperty("groupid", num(row, "gid"));
                o.addProperty("count_praise", count("topic_praise", eq("tid", id)));
                o.addProperty("praise_state", count("topic_praise", x -> str(x, "tid").equals(id) && str(x, "create_userid").equals(me)));
                o.addProperty("count_comment", count("topic_comment", eq("tid", id)));
                JsonObject g = find("group", "id", str(row, "gid"));
                if (g != null) o.add("group", view(r, "group", g));
                JsonObject m = member(str(row, "gid"), str(row, "create_userid"));
                if (m != null && o.has("create_user")) {
                    o.getAsJsonObject("create_user").add("member_state", m.get("state"));
                    o.getAsJsonObject("create_user").add("member_type", m.get("type"));
                }
                break;
            }
            case "group": {
                o.addProperty("count_member", count("member", x -> str(x, "gid").equals(id) && (num(x, "state") == 1 || num(x, "state") == 2)));
                o.addProperty("count_topic", count("topic", eq("gid", id)));
                o.addProperty("count_post", count("topic", eq("gid", id)) + count("topic_comment", eq("gid", id)));
                JsonObject m = member(id, me);
                o.addProperty("member_state", m == null ? -1 : num(m, "state"));
                o.addProperty("member_type", m == null ? 0 : num(m, "type"));
                break;
            }
            case "purchase": {
                o.addProperty("quote_count", count("quote", eq("sid", str(row, "sid"))));
                o.addProperty("unread_quote_count", count("quote", x -> str(x, "sid").equals(str(row, "sid")) && num(x, "unread") == 1));
                JsonObject pr = find("project", "pid", str(row, "pid"));
                if (pr != null) {
                    for (String k : List.of("project", "close_time", "deliver_time", "price_terms", "invoice_type", "payment", "province", "city", "district")) {
                        if (!o.has(k) && pr.has(k)) o.add(k, pr.get(k));
                    }
                    o.addProperty("project_item_count", count("purchase", eq("pid", str(pr, "pid"))));
                }
                if (!me.isEmpty() && !str(row, "create_userid").equals(me)) {
                    o.add("unread", flags(t, row, me).get("unread"));
                    o.add("star", flags(t, row, me).get("star"));
                }
                break;
            }
            case "project": {
                String pid = str(row, "pid");
                List<JsonObject> items = rows("purchase", eq("pid", pid));
                o.addProperty("item_count", items.size());
                o.addProperty("plant_names", items.stream().map(x -> str(x, "plant_name")).collect(Collectors.joining(",")));
                o.addProperty("quote_count", count("quote", eq("pid", pid)));
                o.addProperty("quote_user_count", rows("quote", eq("pid", pid)).stream().map(x -> str(x, "create_userid")).distinct().count());
                o.addProperty("unread_quote_count", count("quote", x -> str(x, "pid").equals(pid) && num(x, "unread") == 1));
                break;
            }
            case "quote": {
                o.add("sourceid", row.get("sid"));
                JsonObject pu = find("purchase", "sid", str(row, "sid"));
                if (pu != null) o.add("purchase", view(r, "purchase", pu));
                break;
            }
            case "entrust": {
                String sid = str(row, "sid");
                o.addProperty("accept_count", count("accept", eq("sid", sid)));
                o.addProperty("accept_state", count("accept", x -> str(x, "sid").equals(sid) && str(x, "create_userid").equals(me)));
                if (!me.isEmpty() && !str(row, "create_userid").equals(me)) {
                    o.add("unread", flags(t, row, me).get("unread"));
                    o.add("star", flags(t, row, me).get("star"));
                }
                break;
            }
            case "event":
                o.addProperty("sign_count", count("event_sign", eq("vid", id)));
                o.addProperty("join_count", count("event_join", eq("vid", id)));
                // the viewer's own sign-up, absent when there is none; a paid one (3) reads 11 on the event
                rows("event_sign", x -> str(x, "vid").equals(id) && str(x, "userid").equals(me)).stream().findFirst()
                        .ifPresent(x -> o.addProperty("sign_state", num(x, "state") == 3 ? 11 : num(x, "state")));
                break;
            case "event_sign": {
                JsonObject ev = find("event", "id", str(row, "vid"));
                if (ev != null) o.add("event", view(r, "event", ev));
                break;
            }
            default:
        }
        return o;
    }

    JsonObject member(String gid, String userid) {
        return rows("member", x -> str(x, "gid").equals(gid) && str(x, "userid").equals(userid)).stream().findFirst().orElse(null);
    }

    /** Fills the plant fields of a supply, purchase or entrust from the plant dictionary (seed.json). */
    void plant(JsonObject row) {
        if (!row.has("plantid")) return;
        for (JsonElement e : arr(seed, "plants")) {
            JsonObject pl = e.getAsJsonObject();
            if (str(pl, "plantid").equals(str(row, "plantid"))) {
                for (String k : List.of("name_type", "py", "digital", "unit")) if (!row.has(k) || str(row, k).isEmpty()) row.add(k, pl.get(k));
                row.add("plant_name", pl.get("name"));
                for (JsonElement rel : arr(seed, "relations")) {
                    if (str(rel.getAsJsonObject(), "plantid").equals(str(pl, "plantid"))) {
                        String typeid = str(rel.getAsJsonObject(), "plant_type_id");
                        row.add("plant_type_id", value(typeid));
                        for (JsonElement ty : arr(seed, "plant_types")) {
                            if (str(ty.getAsJsonObject(), "typeid").equals(typeid)) {
                                row.add("plant_type", ty.getAsJsonObject().get("type"));
                                row.add("plant_type_media", ty.getAsJsonObject().get("media"));
                            }
                        }
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- for tests: the only way an order gets paid

    /** Marks a payment order paid (as the payment gateway's notice would): the entrust or event sign, and a pay log. */
    public synchronized void markPaid(String outTradeNo) {
        JsonObject order = obj("orders").getAsJsonObject(outTradeNo);
        if (order == null) throw new IllegalArgumentException("no order " + outTradeNo);
        order.addProperty("paid", 1);
        order.addProperty("pay_time", now());
        JsonObject entrust = find("entrust", "sid", str(order, "order_id"));
        if (entrust != null) entrust.addProperty("state", 200);
        JsonObject sign = find("event_sign", "sid", str(order, "order_id"));
        if (sign != null) {
            sign.addProperty("state", 3);
            sign.addProperty("pay_time", now());
            sign.add("pay_method", order.get("pay_type"));
        }
        JsonObject log = new JsonObject();
        log.addProperty("paytype", 200); // online, a trade (handle 200) of the order's business
        log.add("payment", order.get("amount"));
        log.addProperty("business", "event".equals(str(order, "order_type")) ? "活动报名费" : "委托费");
        log.addProperty("handle", 200);
        log.add("order_id", order.get("order_id"));
        log.add("create_userid", order.get("user_id"));
        insert("pay_log", log);
    }

    /** Pushes a paid entrust to the brokers as the back office does: it reaches 603 (已推送) and they receive it. */
    public synchronized void pushEntrust(String sid) {
        JsonObject e = find("entrust", "sid", sid);
        if (e == null || num(e, "state") != 200) throw new IllegalArgumentException("no paid entrust " + sid);
        e.addProperty("state", 603);
    }

    /** Reviews an event as the back office would: state 1 passes it, 2 refuses it with the review text. */
    public synchronized void reviewEvent(long id, int state, String review) {
        JsonObject e = find("event", "id", String.valueOf(id));
        if (e == null) throw new IllegalArgumentException("no event " + id);
        e.addProperty("state", state);
        e.addProperty("review", review);
    }

    /** Passes a user's certification (kind: id, enterprise, intermediary) as the back office's review would. */
    public synchronized void certify(String phone, String kind) {
        JsonObject u = find("users", "telephone", phone);
        if (u == null) throw new IllegalArgumentException("no user " + phone);
        u.addProperty("cer_" + kind, 1);
        JsonObject c = find("cer_" + kind, "create_userid", str(u, "userid"));
        if (c != null) c.addProperty("state", 1);
        // the name or enterprise certified becomes the user's own, which the profile then shows and locks
        for (String k : List.of("family_name", "enterprise")) if (c != null && c.has(k)) u.add(k, c.get(k));
    }

    /** Passes a group's pending enterprise certification (its upgrade to an organisation) as the back office's review would. */
    public synchronized void certifyGroup(long gid) {
        JsonObject c = find("group_cer", "gid", String.valueOf(gid));
        JsonObject g = find("group", "id", String.valueOf(gid));
        if (c == null || g == null) throw new IllegalArgumentException("no certification for group " + gid);
        c.addProperty("state", 1);
        g.addProperty("cer_enterprise", 1);
    }

    /** The last SMS code sent to a phone number (also printed, as there is no SMS gateway). */
    public synchronized String smsCode(String phone) {
        return str(obj("codes"), phone);
    }

    /** A copy of the records kept in one table (e.g. "issue"), for a test to see what the app stored. */
    public synchronized List<JsonObject> records(String table) {
        return rows(table).stream().map(JsonObject::deepCopy).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- routes

    void routes() {
        Routes.install(this);
    }

    void on(String path, Route route) {
        routes.put(path, route);
    }

    static String plusDays(int days) {
        return ISO.format(Instant.now().plus(days, ChronoUnit.DAYS));
    }
}
