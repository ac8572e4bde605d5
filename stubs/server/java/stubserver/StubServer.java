// Stand-in for the social network's private API and for the remote-configuration server, on 127.0.0.1 only.
// The state lives in memory, seeded from stubs/server/seed.json; every answer is computed from that state.
// Protocol: the "HTTP protocol" section of the team contract. Run by hand: main(port) prints the URLs and each code sent.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer implements HttpHandler {
    private static final Gson GSON = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    // Edges are "from>to"; follows keep their order so that pages are stable.
    private final Set<String> follows = new LinkedHashSet<>(), requests = new HashSet<>(), blocks = new HashSet<>();
    private final Set<String> loggedIn = new HashSet<>(), passed = new HashSet<>();
    private final List<JsonObject> stories = new ArrayList<>(), media = new ArrayList<>();
    private final Map<String, Long> seen = new HashMap<>();
    private final Map<String, List<String>> outbox = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(), config = new LinkedHashMap<>();
    private final int pageSize;
    private HttpServer server;
    private boolean failing, echo;

    private StubServer(JsonObject seed) {
        pageSize = seed.has("page_size") ? seed.get("page_size").getAsInt() : 3;
        seed.getAsJsonObject("config").entrySet().forEach(e -> config.put(e.getKey(), e.getValue().getAsString()));
        seed.getAsJsonArray("users").forEach(u -> users.put(str(u.getAsJsonObject(), "pk"), u.getAsJsonObject()));
        seed.getAsJsonObject("following").entrySet()
                .forEach(e -> e.getValue().getAsJsonArray().forEach(to -> follows.add(e.getKey() + ">" + to.getAsString())));
        seed.getAsJsonArray("stories").forEach(s -> stories.add(s.getAsJsonObject()));
        seed.getAsJsonArray("media").forEach(m -> media.add(m.getAsJsonObject()));
    }

    public static StubServer start(int port) throws IOException {
        File seedFile = new File(System.getProperty("project.basedir"), "stubs/server/seed.json");
        StubServer s;
        try (Reader r = new InputStreamReader(new FileInputStream(seedFile), UTF_8)) {
            s = new StubServer(JsonParser.parseReader(r).getAsJsonObject());
        }
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.server.createContext("/", s);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.echo = true;
        System.out.println("Stub server: " + s.baseUrl());
        System.out.println("Config URL:  " + s.configUrl() + "   (run the app with -Dremote.config.url=" + s.configUrl() + ")");
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }
    public String configUrl() { return baseUrl() + "config"; }
    public void stop() { server.stop(0); }
    public synchronized String lastCode(String username) {
        List<String> l = outbox.get(username);
        return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
    }
    public synchronized void follow(String fromPk, String toPk) { follows.add(fromPk + ">" + toPk); }
    public synchronized void unfollow(String fromPk, String toPk) { follows.remove(fromPk + ">" + toPk); }
    public synchronized boolean isFollowing(String from, String to) { return follows.contains(from + ">" + to); }
    public synchronized boolean isBlocking(String from, String to) { return blocks.contains(from + ">" + to); }
    public synchronized boolean hasSeen(String accountPk, String reelId) { return seen.containsKey(accountPk + ">" + reelId); }
    public synchronized void setConfig(String key, String value) { config.put(key, value); }
    public synchronized void setFailing(boolean failing) { this.failing = failing; }

    /** A failed request: HTTP code plus the {"status":"fail","message":...} body. */
    static class Fail extends RuntimeException {
        final int code;
        final Map<String, Object> body = new LinkedHashMap<>();
        Fail(int code, String message, Object... extra) {
            super(message);
            this.code = code;
            body.put("status", "fail");
            body.put("message", message);
            for (int i = 0; i < extra.length; i += 2) body.put((String) extra[i], extra[i + 1]);
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8), m = ex.getRequestMethod();
        String[] s = ex.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        int code = 200;
        Object out;
        try {
            if (s[0].equals("api")) {
                if (failing) throw new Fail(500, "server_error");
                checkSignature(ex, m, body);
                JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                out = api(m, Arrays.copyOfRange(s, 1, s.length), ex.getRequestHeaders().getFirst("X-Account"), json, q);
            } else if (s[0].equals("config") && s.length == 1) {
                Map<String, String> c = new LinkedHashMap<>(config);
                c.put("endpoint_config", GSON.toJson(Map.of("baseUrl", baseUrl() + "api/", "webLoginUrl", baseUrl() + "login/")));
                out = c;
            } else {
                page(ex, m, s, form(body));
                return;
            }
        } catch (Fail f) {
            code = f.code;
            out = f.body;
        } catch (RuntimeException e) {
            code = 400;
            out = new Fail(400, "bad_request").body;
        }
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(out), null);
    }

    private Object api(String m, String[] s, String acct, JsonObject b, Map<String, String> q) {
        if (is(m, s, "POST", "accounts", "login")) return ok("user", full(login(str(b, "username"), str(b, "password"))));
        if (is(m, s, "GET", "challenge", "*")) return challengeState(s[1]);
        if (is(m, s, "POST", "challenge", "*", "select")) return selectMethod(s[1], str(b, "choice"));
        if (is(m, s, "POST", "challenge", "*", "code"))
            return ok("step_name", "done", "logged_in_user", full(verify(s[1], str(b, "security_code"))));
        if (acct == null || !loggedIn.contains(acct)) throw new Fail(403, "login_required");
        if (is(m, s, "GET", "users", "*", "info")) return ok("user", full(known(s[1])));
        if (is(m, s, "GET", "friendships", "*", "followers")) return userPage(known(s[1]), true, q.get("max_id"));
        if (is(m, s, "GET", "friendships", "*", "following")) return userPage(known(s[1]), false, q.get("max_id"));
        if (is(m, s, "GET", "friendships", "show", "*")) return friendship(acct, known(s[2]));
        if (s.length == 3 && s[0].equals("friendships") && m.equals("POST")) {
            String a = acct + ">" + known(s[2]), back = s[2] + ">" + acct;
            boolean sticky = flag(s[2], "sticky");
            switch (s[1]) {
                case "create":
                    if (!sticky) (flag(s[2], "private") && !follows.contains(a) ? requests : follows).add(a);
                    return ok();
                case "destroy":
                    if (!sticky) { follows.remove(a); requests.remove(a); }
                    return ok();
                case "block":
                    if (!sticky) { blocks.add(a); follows.removeAll(List.of(a, back)); requests.removeAll(List.of(a, back)); }
                    return friendship(acct, s[2]);
                case "unblock":
                    if (!sticky) blocks.remove(a);
                    return friendship(acct, s[2]);
            }
        }
        if (is(m, s, "GET", "feed", "tag", "*")) return ok("story", reel("tag:" + s[2], st -> s[2].equals(str(st, "tag")), null, acct));
        if (is(m, s, "GET", "feed", "location", "*"))
            return ok("story", reel("loc:" + s[2], st -> s[2].equals(str(st, "location")), null, acct));
        if (is(m, s, "GET", "feed", "user", "*", "story")) {
            known(s[2]);
            return ok("reel", reel(s[2], st -> s[2].equals(str(st, "user")), s[2], acct));
        }
        if (is(m, s, "GET", "feed", "user", "*")) {
            known(s[2]);
            List<Object> items = new ArrayList<>();
            media.stream().filter(md -> s[2].equals(str(md, "owner")))
                    .sorted(Comparator.comparingLong((JsonObject md) -> md.get("taken_at").getAsLong()).reversed())
                    .forEach(md -> items.add(map("id", str(md, "id"), "code", str(md, "code"),
                            "image_url", baseUrl() + "pic/" + str(md, "id") + ".png", "taken_at", md.get("taken_at").getAsLong())));
            return ok("items", items);
        }
        if (is(m, s, "POST", "media", "seen")) {
            Set<String> ids = new HashSet<>();
            if (b.has("item_ids")) b.getAsJsonArray("item_ids").forEach(i -> ids.add(i.getAsString()));
            long newest = stories.stream().filter(st -> ids.contains(str(st, "id")))
                    .mapToLong(st -> st.get("taken_at").getAsLong()).max().orElseThrow(() -> new Fail(404, "not_found"));
            seen.merge(acct + ">" + str(b, "reel_id"), newest, Math::max);
            return ok();
        }
        if (is(m, s, "GET", "media", "*", "likers")) {
            JsonObject md = media.stream().filter(x -> s[1].equals(str(x, "id"))).findFirst().orElseThrow(() -> new Fail(404, "not_found"));
            List<Object> likers = new ArrayList<>();
            md.getAsJsonArray("likers").forEach(pk -> likers.add(shortUser(pk.getAsString())));
            return ok("users", likers);
        }
        throw new Fail(404, "not_found");
    }

    private String login(String username, String password) {
        String pk = pkOf(username);
        if (pk == null) throw new Fail(400, "invalid_user");
        JsonObject u = users.get(pk);
        if (password == null || !password.equals(str(u, "password"))) throw new Fail(400, "bad_password");
        if (u.has("challenge") && !passed.contains(username))
            throw new Fail(400, "challenge_required", "challenge_url", baseUrl() + "challenge/web/" + username + "/");
        loggedIn.add(pk);
        return pk;
    }

    private JsonObject challenge(String username) {
        String pk = pkOf(username);
        if (pk == null || !users.get(pk).has("challenge")) throw new Fail(404, "not_found");
        return users.get(pk).getAsJsonObject("challenge");
    }

    private Object challengeState(String username) {
        JsonObject c = challenge(username);
        Map<String, Object> data = new LinkedHashMap<>();
        if (c.has("phone")) data.put("phone_number", mask("phone", str(c, "phone")));
        if (c.has("email")) data.put("email", mask("email", str(c, "email")));
        return ok("step_name", "select_verify_method", "step_data", data);
    }

    private Object selectMethod(String username, String choice) {
        String method = "1".equals(choice) ? "email" : "phone", to = sendCode(username, method);
        Map<String, Object> data = map("contact_point", to);
        if (method.equals("phone")) data.put("phone_number_formatted", to);
        return ok("step_name", "verify_code", "step_data", data);
    }

    /** Makes a new 6-digit code, puts it into the outbox for username and answers the masked contact point. */
    private String sendCode(String username, String method) {
        JsonObject c = challenge(username);
        if (!c.has(method)) throw new Fail(400, "invalid_choice");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(username, code);
        outbox.computeIfAbsent(username, k -> new ArrayList<>()).add(code);
        if (echo) System.out.println("Code sent to " + username + " by " + method + ": " + code);
        return mask(method, str(c, method));
    }

    /** A right code logs the user in (and passes the challenge); answers the user's pk. */
    private String verify(String username, String code) {
        challenge(username);
        if (code == null || !code.equals(codes.get(username))) throw new Fail(400, "invalid_code");
        codes.remove(username);
        passed.add(username);
        String pk = pkOf(username);
        loggedIn.add(pk);
        return pk;
    }

    private static String mask(String method, String v) {
        if (method.equals("email")) return v.charAt(0) + "***" + v.substring(v.indexOf('@'));
        return v.charAt(0) + "*".repeat(Math.max(0, v.length() - 3)) + v.substring(v.length() - 2);
    }

    private Object userPage(String pk, boolean followers, String cursor) {
        List<Object> all = new ArrayList<>();
        for (String e : follows) {
            String[] ft = e.split(">");
            if (ft[followers ? 1 : 0].equals(pk)) all.add(shortUser(ft[followers ? 0 : 1]));
        }
        int from = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor), to = Math.min(all.size(), from + pageSize);
        boolean more = to < all.size();
        return ok("users", all.subList(Math.min(from, to), to), "big_list", more, "next_max_id", more ? String.valueOf(to) : null);
    }

    private Object friendship(String a, String t) {
        return ok("following", follows.contains(a + ">" + t), "followed_by", follows.contains(t + ">" + a),
                "blocking", blocks.contains(a + ">" + t), "outgoing_request", requests.contains(a + ">" + t));
    }

    private Object reel(String id, Predicate<JsonObject> which, String ownerPk, String acct) {
        List<Object> items = new ArrayList<>();
        long latest = 0;
        for (JsonObject st : stories) {
            if (!which.test(st)) continue;
            long t = st.get("taken_at").getAsLong();
            latest = Math.max(latest, t);
            items.add(map("id", str(st, "id"), "user", shortUser(str(st, "user")), "taken_at", t));
        }
        if (items.isEmpty()) return null;
        return map("id", id, "user", ownerPk == null ? null : shortUser(ownerPk), "items", items,
                "seen", seen.getOrDefault(acct + ">" + id, 0L), "latest_reel_media", latest);
    }

    private Map<String, Object> shortUser(String pk) {
        JsonObject u = users.get(pk);
        long latest = stories.stream().filter(st -> pk.equals(str(st, "user"))).mapToLong(st -> st.get("taken_at").getAsLong()).max().orElse(0);
        return map("pk", pk, "username", str(u, "username"), "full_name", str(u, "full_name"),
                "profile_pic_url", baseUrl() + "pic/" + pk + ".png", "latest_reel_media", latest);
    }

    private Map<String, Object> full(String pk) {
        Map<String, Object> u = shortUser(pk);
        u.put("follower_count", follows.stream().filter(e -> e.endsWith(">" + pk)).count());
        u.put("following_count", follows.stream().filter(e -> e.startsWith(pk + ">")).count());
        u.put("media_count", media.stream().filter(md -> pk.equals(str(md, "owner"))).count());
        return u;
    }

    // --- tiny HTML pages for the web view: web login (sets cookie ds_user_id=<pk>), and web challenge
    private void page(HttpExchange ex, String m, String[] s, Map<String, String> f) throws IOException {
        String loginForm = "<form method=\"post\" action=\"submit\"><input name=\"username\" placeholder=\"username\">"
                + "<input name=\"password\" type=\"password\" placeholder=\"password\"><button>Log in</button></form>";
        String codeForm = "<form method=\"post\" action=\"code\"><input name=\"security_code\" placeholder=\"6-digit code\"><button>Confirm</button></form>";
        try {
            if (s.length == 1 && s[0].equals("login") && m.equals("GET")) {
                send(ex, 200, "text/html", "<html><body>" + loginForm + "</body></html>", null);
            } else if (s.length == 2 && s[0].equals("login") && s[1].equals("submit") && m.equals("POST")) {
                try {
                    send(ex, 200, "text/html", "<html><body>Logged in.</body></html>", login(f.get("username"), f.get("password")));
                } catch (Fail e) {
                    if (!e.getMessage().equals("challenge_required")) throw e;
                    ex.getResponseHeaders().set("Location", (String) e.body.get("challenge_url"));
                    send(ex, 302, "text/html", "", null);
                }
            } else if (s.length == 3 && s[0].equals("challenge") && s[1].equals("web") && m.equals("GET")) {
                String to = sendCode(s[2], challenge(s[2]).has("email") ? "email" : "phone");
                send(ex, 200, "text/html", "<html><body>A code was sent to " + to + ".<br>" + codeForm + "</body></html>", null);
            } else if (s.length == 4 && s[0].equals("challenge") && s[3].equals("code") && m.equals("POST")) {
                send(ex, 200, "text/html", "<html><body>Logged in.</body></html>", verify(s[2], f.get("security_code")));
            } else {
                throw new Fail(404, "not_found");
            }
        } catch (Fail e) {
            String retry = e.getMessage().equals("invalid_code") ? codeForm : e.getMessage().equals("not_found") ? "" : loginForm;
            send(ex, e.code, "text/html", "<html><body>" + e.getMessage() + "<br>" + retry + "</body></html>", null);
        }
    }

    private void checkSignature(HttpExchange ex, String m, String body) {
        String cfg = config.get("signing_config");
        JsonElement key = cfg == null || cfg.isEmpty() ? null : JsonParser.parseString(cfg).getAsJsonObject().get("key");
        if (key == null || key.getAsString().isEmpty()) return;
        String raw = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getAsString().getBytes(UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte x : mac.doFinal((m + " " + raw + "\n" + body).getBytes(UTF_8))) hex.append(String.format("%02x", x));
            if (!hex.toString().equals(ex.getRequestHeaders().getFirst("X-Signature"))) throw new Fail(403, "bad_signature");
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text, String cookiePk) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type.contains("charset") ? type : type + "; charset=utf-8");
        if (cookiePk != null) ex.getResponseHeaders().add("Set-Cookie", "ds_user_id=" + cookiePk + "; Path=/");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static boolean is(String m, String[] s, String method, String... pattern) {
        if (!m.equals(method) || s.length != pattern.length) return false;
        for (int i = 0; i < s.length; i++) if (!pattern[i].equals("*") && !pattern[i].equals(s[i])) return false;
        return true;
    }

    private String known(String pk) {
        if (!users.containsKey(pk)) throw new Fail(404, "not_found");
        return pk;
    }

    private String pkOf(String username) {
        return users.values().stream().filter(u -> str(u, "username").equals(username)).map(u -> str(u, "pk")).findFirst().orElse(null);
    }

    private boolean flag(String pk, String name) { return users.get(pk).has(name) && users.get(pk).get(name).getAsBoolean(); }

    private static String str(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null; }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("status", "ok");
        m.putAll(map(kv));
        return m;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String p : s.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), UTF_8), URLDecoder.decode(p.substring(i + 1), UTF_8));
        }
        return m;
    }
}
