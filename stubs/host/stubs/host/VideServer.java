/*
 * In-memory HTTP server for the Vide REST API and the attribution endpoints, bound to the loopback
 * address on a cached pool of daemon threads. The handle method sends paths under /vide/v1.0 to
 * route while holding this server's lock, the same lock every public helper takes, and passes all
 * other paths to AttributionServer with the caller's address. route matches method and path by
 * regex, answers the open endpoints first, and needs a valid Basic id:token header for the rest.
 * reset clears all state and reloads the catalogue and news from seed.json, looked up first on the
 * classpath and then under stubs/host.
 */
package stubs.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the Vide server and its SMS gateway, for runs and tests on this machine. It
 * serves the REST API that the app's RestApiService calls (under /vide/v1.0, also the avatar and
 * agreement address), keeps users, options, contacts, news and feedback in memory, and prints each
 * SMS code it would send. The same server also answers as the attribution-server stand-in
 * (AttributionServer, under /cgi-bin). It binds 127.0.0.1 only.
 */
public class VideServer {

    public static final String PREFIX = "/vide/v1.0";
    /** Codes a phone may be sent before the next sign-in; more answer 409. */
    static final int CODE_LIMIT = 3;
    private static final String LOG_TAG = "VideServer";
    private static final String SEED = "stubs/host/seed.json";

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final Gson mGson = new Gson();
    private final SecureRandom mRandom = new SecureRandom();
    private final AttributionServer mAttribution;

    private final Map<Long, Account> mUsers = new LinkedHashMap<>();
    private final Map<Long, Opt> mOptions = new LinkedHashMap<>();
    private final List<JsonObject> mNews = new ArrayList<>();
    private final Map<String, List<String>> mCodes = new HashMap<>();
    private final List<Map<String, String>> mFeedback = new ArrayList<>();
    /** Titles (lower case) that /option/create refuses, as the real server refuses words it does not allow. */
    private final Set<String> mBanned = new HashSet<>();
    /**
     * A single counter numbers users, catalogue options, contact entries and the seq of each Held,
     * so these ids do not repeat between kinds until reset sets it back to 1.
     */
    private long mNextId;

    static final class Opt { long id; String title, type; }

    /** An option held by a user or a contact; sender is set while another user's proposal is new. */
    static final class Held { long option, seq, time; Long sender; }

    static final class Entry { long id; String internalId, phone, first, last; List<Held> options = new ArrayList<>(); }

    static final class Account {
        long id;
        String phone, first, last, device, push, token;
        byte[] picture;
        List<Held> options = new ArrayList<>();
        List<Entry> contacts = new ArrayList<>();
    }

    private VideServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, LOG_TAG);
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mAttribution = new AttributionServer(attributionUrl());
        reset();
    }

    /** Starts the server on the port (0: any free loopback port). */
    public static VideServer start(int port) throws IOException {
        VideServer server = new VideServer(port);
        server.mServer.start();
        System.out.println(LOG_TAG + ": " + server.url() + " (attribution " + server.attributionUrl() + ")");
        return server;
    }

    public static void main(String[] args) throws Exception {
        VideServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("vide.base_url=" + server.url());
        System.out.println("talmedex.base_url=" + server.attributionUrl());
        Thread.currentThread().join();
    }

    public int port() { return mServer.getAddress().getPort(); }

    /** The base URL of the API (and of the avatar and agreement), with the /vide/v1.0 prefix. */
    public String url() {
        return "http://127.0.0.1:" + port() + PREFIX;
    }

    /** The attribution server's base, the part before /cgi-bin. */
    public String attributionUrl() {
        return "http://127.0.0.1:" + port();
    }

    public AttributionServer attribution() { return mAttribution; }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Back to the state after start: no users, codes or feedback; catalogue and news from seed.json. */
    public synchronized void reset() {
        mUsers.clear();
        mOptions.clear();
        mNews.clear();
        mCodes.clear();
        mFeedback.clear();
        mBanned.clear();
        mNextId = 1;
        mAttribution.reset();
        JsonObject seed = readSeed();
        if (seed == null) return;
        for (JsonElement e : seed.getAsJsonArray("options")) {
            addOption(e.getAsJsonObject().get("title").getAsString(), e.getAsJsonObject().get("type").getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("news")) {
            mNews.add(e.getAsJsonObject());
        }
    }

    private JsonObject readSeed() {
        try (InputStream in = VideServer.class.getClassLoader().getResourceAsStream(SEED)) {
            if (in != null) return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException ignored) {
        }
        File file = new File("stubs/host/" + SEED);
        if (!file.exists()) return null;
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers for runs and tests ----

    /** A registered user as if signed in from the device; returns its id ({@link #token} gives the token). */
    public synchronized long addUser(String phone, String deviceId, String firstName, String lastName) {
        Account a = new Account();
        a.id = mNextId++;
        a.phone = phone;
        a.device = deviceId;
        a.first = firstName;
        a.last = lastName;
        a.token = UUID.randomUUID().toString().replace("-", "");
        mUsers.put(a.id, a);
        return a.id;
    }

    public synchronized String token(long userId) { return mUsers.get(userId).token; }

    public synchronized Long userId(String phone) {
        Account a = byPhone(phone);
        return a == null ? null : a.id;
    }

    /** A catalogue option (an existing one of that title and type is reused); returns its id. */
    public synchronized long addOption(String title, String type) {
        for (Opt o : mOptions.values()) {
            if (o.title.equalsIgnoreCase(title) && o.type.equals(type)) return o.id;
        }
        Opt o = new Opt();
        o.id = mNextId++;
        o.title = title;
        o.type = type;
        mOptions.put(o.id, o);
        return o.id;
    }

    /** A word that /option/create will refuse with 403 until the next reset. */
    public synchronized void ban(String word) { mBanned.add(word.toLowerCase()); }

    /** Gives the user the option as its own, or, with a sender, as that user's new proposal. */
    public synchronized void giveOption(long userId, long optionId, Long senderId) {
        mUsers.get(userId).options.add(held(optionId, senderId));
    }

    /** Puts a phone into the user's phone book as the server keeps it (as a sync would). */
    public synchronized long addContact(long userId, String phone, String firstName, String lastName) {
        Entry e = entry(mUsers.get(userId), phone, true);
        e.first = firstName;
        e.last = lastName;
        return e.id;
    }

    /** Titles of the user's own options; with pending, of the ones others proposed and still new. */
    public synchronized List<String> options(long userId, boolean pending) {
        return titles(mUsers.get(userId).options, pending);
    }

    /** Titles of the options the user has put on the contact of that phone (null: no such contact). */
    public synchronized List<String> contactOptions(long userId, String phone) {
        Entry e = entry(mUsers.get(userId), phone, false);
        return e == null ? null : titles(e.options, false);
    }

    /** Phones in the user's phone book as the server keeps it. */
    public synchronized List<String> contacts(long userId) {
        List<String> phones = new ArrayList<>();
        for (Entry e : mUsers.get(userId).contacts) phones.add(e.phone);
        return phones;
    }

    public synchronized String pushId(long userId) { return mUsers.get(userId).push; }

    public synchronized byte[] picture(long userId) { return mUsers.get(userId).picture; }

    /** The user's picture as if uploaded from the user's device. */
    public synchronized void setPicture(long userId, byte[] picture) { mUsers.get(userId).picture = picture; }

    /** The last code sent to the phone since its last sign-in, or null. */
    public synchronized String lastCode(String phone) {
        List<String> codes = mCodes.get(phone);
        return codes == null || codes.isEmpty() ? null : codes.get(codes.size() - 1);
    }

    /** Feedback received, each with its fields dest, theme and body. */
    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(mFeedback);
    }

    /** Adds a news item (date in seconds); returns its id. */
    public synchronized int addNews(String title, String descr, String text, long date) {
        int id = 1;
        for (JsonObject n : mNews) id = Math.max(id, n.get("identifier").getAsInt() + 1);
        JsonObject n = new JsonObject();
        n.addProperty("identifier", id);
        n.addProperty("title", title);
        n.addProperty("descr", descr);
        n.addProperty("text", text);
        n.addProperty("created_date", date);
        mNews.add(n);
        return id;
    }

    // ---- HTTP ----

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply status(int status) { return new Reply(status, null, null); }

        static Reply text(int status, String type, String body) {
            return new Reply(status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("error", message);
            return text(status, "application/json", o.toString());
        }
    }

    static final class Req {
        final String method, path, body;
        final HttpExchange exchange;
        final Map<String, String> params = new HashMap<>();

        Req(HttpExchange ex, String path) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod();
            this.path = path;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            InputStream in = ex.getRequestBody();
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            parse(ex.getRequestURI().getRawQuery(), params);
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(body, params);
        }

        String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

        String param(String name) { return params.get(name); }

        long num(String name, long def) {
            String v = params.get(name);
            if (v == null || v.isEmpty()) return def;
            return Long.parseLong(v.trim());
        }

        static void parse(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                into.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            // Route work runs under the server's lock, so requests and test helpers see one
            // consistent state; the attribution branch relies on the lock of AttributionServer
            // instead.
            if (path.startsWith(PREFIX + "/")) {
                Req req = new Req(ex, path.substring(PREFIX.length()));
                synchronized (this) {
                    reply = route(req);
                }
            } else {
                reply = mAttribution.handle(new Req(ex, path), ex.getRemoteAddress().getAddress().getHostAddress());
            }
        } catch (NumberFormatException e) {
            reply = Reply.error(400, "bad number: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, String.valueOf(e));
        }
        try {
            if (reply.body == null) {
                ex.sendResponseHeaders(reply.status, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", reply.type);
                ex.sendResponseHeaders(reply.status, reply.body.length);
                ex.getResponseBody().write(reply.body);
            }
        } finally {
            ex.close();
        }
    }

    private static Matcher at(Req r, String method, String regex) {
        Matcher m = Pattern.compile(regex).matcher(r.path);
        return r.method.equals(method) && m.matches() ? m : null;
    }

    private Reply route(Req r) {
        Matcher m;
        // open to anyone: sign-in, the agreement, avatars, news by id and feedback
        if (at(r, "GET", "/user/check") != null) return check(r);
        if (at(r, "POST", "/user/signin") != null || at(r, "POST", "/smscode/resend") != null) return sendCode(r);
        if (at(r, "POST", "/user/signin/confirm") != null) return confirm(r);
        if (at(r, "GET", "/agreement") != null) {
            return Reply.text(200, "text/html", "<html><body><h3>Vide user agreement</h3><p>Vide shows your skills"
                    + " and discounts to the people in your phone book and theirs to you. Use it kindly.</p></body></html>");
        }
        if ((m = at(r, "GET", "/user/(\\d+)/picture")) != null) {
            Account a = mUsers.get(Long.parseLong(m.group(1)));
            return a == null || a.picture == null ? Reply.status(404) : new Reply(200, "image/jpeg", a.picture);
        }
        if ((m = at(r, "GET", "/news/(\\d+)")) != null) {
            long id = Long.parseLong(m.group(1));
            return mNews.stream().filter(n -> n.get("identifier").getAsLong() == id).findFirst().map(this::json).orElse(Reply.status(404));
        }
        if (at(r, "POST", "/feedback") != null) {
            Map<String, String> f = new LinkedHashMap<>();
            for (String k : new String[] {"dest", "theme", "body"}) f.put(k, r.param(k));
            mFeedback.add(f);
            return Reply.status(200);
        }

        Account me = auth(r);
        if (me == null) return Reply.error(401, "unauthorized");
        if (at(r, "GET", "/user/current") != null) return json(userJson(me, me));
        if (at(r, "POST", "/user/current") != null) {
            if (r.param("first_name") != null) me.first = r.param("first_name");
            if (r.param("last_name") != null) me.last = r.param("last_name");
            return json(userJson(me, me));
        }
        if (at(r, "POST", "/user/current/picture") != null) {
            try {
                me.picture = Base64.getMimeDecoder().decode(r.param("picture"));
            } catch (RuntimeException e) {
                return Reply.error(400, "picture expected as base64");
            }
            return Reply.status(200);
        }
        if (at(r, "GET", "/user/current/feed") != null) return feed(me, r);
        if (at(r, "POST", "/user/current/contacts") != null) return syncContacts(me, r);
        if ((m = at(r, "POST", "/user/current/contact(?:/(\\d+))?")) != null) {
            Entry e;
            if (m.group(1) == null) {
                if (r.param("phone") == null) return Reply.error(400, "phone required");
                e = entry(me, r.param("phone"), true);
            } else {
                e = byId(me.contacts, Long.parseLong(m.group(1)));
                if (e == null) return Reply.status(404);
                if (r.param("phone") != null) e.phone = r.param("phone");
            }
            e.first = r.param("first_name");
            e.last = r.param("last_name");
            if (r.param("internal_id") != null) e.internalId = r.param("internal_id");
            return json(contactJson(e, me));
        }
        if ((m = at(r, "POST", "/user/current/option/(\\d+)/(confirm|decline)")) != null) {
            Held h = find(me.options, Long.parseLong(m.group(1)));
            if (h == null || h.sender == null) return Reply.error(404, "no new option " + m.group(1));
            if (m.group(2).equals("confirm")) {
                h.sender = null;
                h.time = System.currentTimeMillis();
            } else {
                me.options.remove(h);
            }
            return json(userJson(me, me));
        }
        if ((m = at(r, "POST", "/user/(current|\\d+)/(options|option/delete)")) != null) {
            Account target = m.group(1).equals("current") ? me : mUsers.get(Long.parseLong(m.group(1)));
            if (target == null) return Reply.status(404);
            Opt o = mOptions.get(r.num("option", -1));
            if (o == null) return Reply.error(404, "no option " + r.param("option"));
            Held h = find(target.options, o.id);
            if (m.group(2).equals("options")) {
                if (target == me && h != null && h.sender != null) {
                    h.sender = null; // taking a proposed option oneself confirms it
                } else if (h != null) {
                    return Reply.status(304);
                } else {
                    target.options.add(held(o.id, target == me ? null : me.id));
                }
            } else {
                // others' own options are theirs: only one's own proposals can be taken back
                if (h == null || (target != me && !Long.valueOf(me.id).equals(h.sender))) return Reply.status(404);
                target.options.remove(h);
            }
            return json(userJson(target, me));
        }
        if (at(r, "GET", "/user/option") != null) return catalogue(me, r);
        if (at(r, "POST", "/option/create") != null) {
            String title = r.param("title") == null ? "" : r.param("title").trim();
            String type = r.param("type");
            if (title.isEmpty() || mBanned.contains(title.toLowerCase()) || !("SKILL".equals(type) || "DISCOUNT".equals(type))) {
                return Reply.error(403, "an option needs a title and the type SKILL or DISCOUNT");
            }
            JsonArray list = new JsonArray();
            list.add(optionJson(mOptions.get(addOption(title, type)), null));
            return json(list);
        }
        if (at(r, "GET", "/options/new") != null) {
            JsonArray list = new JsonArray();
            for (Held h : me.options) {
                if (h.sender != null) list.add(optionJson(mOptions.get(h.option), h.sender));
            }
            return json(list);
        }
        if (at(r, "GET", "/user/news") != null) {
            long from = r.num("from", -1);
            List<JsonObject> news = new ArrayList<>();
            for (JsonObject n : mNews) {
                if (n.get("created_date").getAsLong() > from) news.add(n);
            }
            if (news.isEmpty()) return Reply.status(404);
            news.sort((a, b) -> Long.compare(b.get("created_date").getAsLong(), a.get("created_date").getAsLong()));
            return json(mGson.toJsonTree(news));
        }
        if ((m = at(r, "GET", "/user/(\\d+)")) != null) {
            Account a = mUsers.get(Long.parseLong(m.group(1)));
            return a == null ? Reply.status(404) : json(userJson(a, me));
        }
        if ((m = at(r, "GET", "/contact/(\\d+)")) != null) {
            Entry e = byId(me.contacts, Long.parseLong(m.group(1)));
            return e == null ? Reply.status(404) : json(contactJson(e, me));
        }
        if ((m = at(r, "POST", "/contact/(\\d+)/(options|option/delete)")) != null) {
            Entry e = byId(me.contacts, Long.parseLong(m.group(1)));
            Opt o = mOptions.get(r.num("option", -1));
            if (e == null || o == null) return Reply.status(404);
            Held h = find(e.options, o.id);
            if (m.group(2).equals("options")) {
                if (h != null) return Reply.status(304);
                e.options.add(held(o.id, null));
            } else {
                if (h == null) return Reply.status(404);
                e.options.remove(h);
            }
            return json(contactJson(e, me));
        }
        return Reply.error(404, "no such endpoint: " + r.method + " " + r.path);
    }

    private Reply json(JsonElement body) { return Reply.text(200, "application/json", body.toString()); }

    // ---- sign-in ----

    private Reply check(Req r) {
        Account a = byPhone(r.param("phone"));
        if (a == null) return Reply.status(404);
        String device = r.header("X-Device-Id");
        return Reply.status(device != null && device.equals(a.device) ? 200 : 204);
    }

    private Reply sendCode(Req r) {
        String phone = r.param("phone");
        if (phone == null || phone.isEmpty()) return Reply.error(400, "phone required");
        List<String> codes = mCodes.computeIfAbsent(phone, k -> new ArrayList<>());
        // Codes pile up per phone until confirm removes them, so with CODE_LIMIT 3 a fourth signin
        // or resend before confirming answers 409.
        if (codes.size() >= CODE_LIMIT) return Reply.error(409, "too many attempts");
        // No SMS is sent: the code is zero-padded to four digits (42 becomes "0042"), printed on
        // standard output and returned in the reply body.
        String code = String.format("%04d", mRandom.nextInt(10000));
        codes.add(code);
        System.out.println(LOG_TAG + ": SMS to " + phone + ": " + code);
        JsonObject sms = new JsonObject();
        sms.addProperty("code", code);
        return json(sms);
    }

    private Reply confirm(Req r) {
        String phone = r.param("phone");
        String code = lastCode(phone);
        // Only the most recent code is accepted; an older code still in the list gives 400.
        if (code == null || !code.equals(r.param("code"))) return Reply.error(400, "wrong code");
        mCodes.remove(phone);
        Account a = byPhone(phone);
        // Confirming a phone without an account creates one, and each confirm issues a new token,
        // so the previous token stops working.
        if (a == null) a = mUsers.get(addUser(phone, null, null, null));
        a.device = r.header("X-Device-Id");
        a.token = UUID.randomUUID().toString().replace("-", "");
        JsonObject current = new JsonObject();
        current.add("user", userJson(a, a));
        current.addProperty("access_token", a.token);
        return json(current);
    }

    /** The user of a valid "Basic base64(id:token)" header, or null. */
    private Account auth(Req r) {
        String header = r.header("Authorization");
        if (header == null || !header.startsWith("Basic ")) return null;
        try {
            String[] idToken = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            Account a = mUsers.get(Long.parseLong(idToken[0]));
            if (a == null || idToken.length < 2 || !idToken[1].equals(a.token)) return null;
            if (r.header("X-Push-Id") != null) a.push = r.header("X-Push-Id");
            return a;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- contacts ----

    private Reply syncContacts(Account me, Req r) {
        JsonElement body = new JsonParser().parse(r.body);
        if (!body.isJsonArray()) return Reply.error(400, "a JSON array of profiles expected");
        List<Entry> old = me.contacts;
        // The stored list is replaced before the hash is compared, so a 304 reply still saves the
        // newly sent contacts. Entries whose phone was already known keep their old id.
        me.contacts = new ArrayList<>();
        for (JsonElement el : body.getAsJsonArray()) {
            JsonObject p = el.getAsJsonObject();
            String phone = str(p, "phone");
            // Profiles without a phone, with the user's own phone, or repeating a phone already
            // taken in this request are skipped.
            if (phone == null || phone.equals(me.phone) || entry(me, phone, false) != null) continue;
            Entry e = old.stream().filter(o -> o.phone.equals(phone)).findFirst().orElse(null);
            if (e == null) {
                e = new Entry();
                e.id = mNextId++;
                e.phone = phone;
            }
            e.internalId = str(p, "internal_id");
            e.first = str(p, "first_name");
            e.last = str(p, "last_name");
            me.contacts.add(e);
        }
        JsonArray users = new JsonArray();
        JsonArray contacts = new JsonArray();
        for (Entry e : me.contacts) {
            Account u = byPhone(e.phone);
            if (u != null) {
                JsonObject j = userJson(u, me);
                j.addProperty("internal_id", e.internalId);
                users.add(j);
            } else {
                contacts.add(contactJson(e, me));
            }
        }
        // The hash is SHA-1 over the users array followed by the contacts array; a client that
        // sends it back in the hash header gets 304 while neither part changes.
        String hash = sha1(users.toString() + contacts.toString());
        if (hash.equals(r.header("hash"))) return Reply.status(304);
        JsonObject list = new JsonObject();
        list.addProperty("hash", hash);
        list.add("users", users);
        list.add("contacts", contacts);
        return json(list);
    }

    /** Direct friends (users in my phone book) map to themselves, friends of friends to the friend linking them. */
    private Map<Account, List<Account>> friends(Account me) {
        Map<Account, List<Account>> links = new LinkedHashMap<>();
        for (Entry e : me.contacts) {
            Account f = byPhone(e.phone);
            if (f != null && f != me) links.put(f, new ArrayList<>(Collections.singletonList(f)));
        }
        // Iterates a copy of the direct friends, so friends of friends added below are not walked
        // in turn. A direct friend's list contains itself and is skipped, while a user reached
        // through two friends lists both of them.
        for (Account f : new ArrayList<>(links.keySet())) {
            for (Entry e : f.contacts) {
                Account g = byPhone(e.phone);
                if (g == null || g == me || (links.containsKey(g) && links.get(g).contains(g))) continue;
                links.computeIfAbsent(g, k -> new ArrayList<>()).add(f);
            }
        }
        return links;
    }

    // ---- options and feed ----

    private Reply catalogue(Account me, Req r) {
        String q = r.param("q") == null ? null : r.param("q").toLowerCase();
        String type = r.param("type");
        List<Opt> found = new ArrayList<>();
        for (Opt o : mOptions.values()) {
            if ((type == null || type.isEmpty() || type.equals(o.type)) && (q == null || o.title.toLowerCase().contains(q))) {
                found.add(o);
            }
        }
        found.sort((a, b) -> {
            int prefix = q == null ? 0 : Boolean.compare(!a.title.toLowerCase().startsWith(q), !b.title.toLowerCase().startsWith(q));
            return prefix != 0 ? prefix : a.title.compareToIgnoreCase(b.title);
        });
        JsonArray objects = new JsonArray();
        if (r.num("relations", 0) == 1) {
            Map<Account, List<Account>> links = friends(me);
            for (Opt o : found) {
                JsonArray who = new JsonArray();
                Set<String> listed = new HashSet<>();
                for (Account f : links.keySet()) {
                    Held h = find(f.options, o.id);
                    if (h == null || h.sender != null) continue;
                    // A contact's own option lists the contact; a friend's friend's lists each contact who knows him.
                    int sub = links.get(f).contains(f) ? 0 : 1;
                    for (Account via : links.get(f)) {
                        if (!listed.add(via.id + ":" + sub)) continue;
                        JsonObject friend = userBrief(via, me);
                        friend.addProperty("is_sub_friend", sub);
                        who.add(friend);
                    }
                }
                if (who.size() == 0) continue;
                JsonObject j = optionJson(o, null);
                j.add("friends", who);
                objects.add(j);
            }
        } else {
            for (Opt o : found) objects.add(optionJson(o, null));
        }
        JsonArray page = page(objects, r);
        if (r.num("positioning", 0) == 1) {
            for (int i = 0; i < page.size(); i++) page.get(i).getAsJsonObject().addProperty("pos", r.num("offset", 0) + i);
        }
        JsonObject list = new JsonObject();
        list.addProperty("total", objects.size());
        list.add("objects", page);
        return json(list);
    }

    private Reply feed(Account me, Req r) {
        String q = r.param("q") == null ? null : r.param("q").toLowerCase();
        String type = r.param("type");
        List<JsonObject> items = new ArrayList<>();
        Map<Account, List<Account>> links = friends(me);
        // Adds the user with a self-link, so the user's own confirmed options also appear in the
        // feed.
        links.put(me, Collections.singletonList(me));
        for (Map.Entry<Account, List<Account>> link : links.entrySet()) {
            Account u = link.getKey();
            for (Held h : u.options) {
                Opt o = mOptions.get(h.option);
                if (h.sender != null || (type != null && !type.isEmpty() && !type.equals(o.type))) continue;
                // The item is shown as the contact's (user), through whom the holder (friend_id) is known.
                for (Account via : link.getValue()) {
                    // The search text is the option title plus the linking contact's names, not
                    // the holder's, so q matches on the person shown as user.
                    String text = (o.title + " " + Objects.toString(via.first, "") + " " + Objects.toString(via.last, "")).toLowerCase();
                    if (q != null && !text.contains(q)) continue;
                    JsonObject item = new JsonObject();
                    item.addProperty("identifier", h.seq);
                    item.addProperty("created_date", h.time / 1000);
                    item.addProperty("friend_id", u.id);
                    item.add("option", optionJson(o, null));
                    item.add("user", userBrief(via, me));
                    items.add(item);
                }
            }
        }
        // Newest first by created_date in seconds; items from the same second are ordered by seq,
        // highest first.
        items.sort((a, b) -> {
            int c = Long.compare(b.get("created_date").getAsLong(), a.get("created_date").getAsLong());
            return c != 0 ? c : Long.compare(b.get("identifier").getAsLong(), a.get("identifier").getAsLong());
        });
        JsonObject response = new JsonObject();
        response.addProperty("total", items.size());
        response.add("feeds", page(mGson.toJsonTree(items).getAsJsonArray(), r));
        return json(response);
    }

    private static JsonArray page(JsonArray all, Req r) {
        long offset = Math.max(0, r.num("offset", 0));
        long limit = r.num("limit", 0);
        JsonArray page = new JsonArray();
        // A limit of zero or less means no limit; offset 2 with limit 3 over ten items gives items
        // 2, 3 and 4.
        for (long i = offset; i < all.size() && (limit <= 0 || i < offset + limit); i++) page.add(all.get((int) i));
        return page;
    }

    // ---- JSON of the models ----

    private JsonObject optionJson(Opt o, Long sender) {
        JsonObject j = new JsonObject();
        j.addProperty("identifier", o.id);
        j.addProperty("title", o.title);
        j.addProperty("type", o.type);
        if (sender != null) j.addProperty("sender_id", sender);
        return j;
    }

    /** A user as the viewer sees it: names from the viewer's phone book where it has them. */
    private JsonObject userBrief(Account u, Account viewer) {
        // For any viewer other than the user, names from the viewer's phone book entry are shown
        // instead of the user's own names, but only when that entry has a first or last name.
        Entry e = viewer == u ? null : entry(viewer, u.phone, false);
        boolean named = e != null && (e.first != null || e.last != null);
        JsonObject j = new JsonObject();
        j.addProperty("identifier", u.id);
        j.addProperty("first_name", named ? e.first : u.first);
        j.addProperty("last_name", named ? e.last : u.last);
        j.addProperty("phone", u.phone);
        return j;
    }

    /** With the options the viewer may see: the user's own ones, and new ones only to their owner or proposer. */
    private JsonObject userJson(Account u, Account viewer) {
        JsonObject j = userBrief(u, viewer);
        JsonArray options = new JsonArray();
        for (Held h : u.options) {
            // A pending option shows only to its owner or to the user who proposed it; the Long
            // sender is unboxed here to compare with the viewer's id.
            if (h.sender == null || viewer == u || h.sender == viewer.id) options.add(optionJson(mOptions.get(h.option), h.sender));
        }
        j.add("options", options);
        return j;
    }

    /** A contact's options carry the owner of the phone book, who put them there, as sender. */
    private JsonObject contactJson(Entry e, Account owner) {
        JsonObject j = new JsonObject();
        j.addProperty("identifier", e.id);
        j.addProperty("internal_id", e.internalId);
        j.addProperty("first_name", e.first);
        j.addProperty("last_name", e.last);
        j.addProperty("phone", e.phone);
        JsonArray options = new JsonArray();
        for (Held h : e.options) options.add(optionJson(mOptions.get(h.option), owner.id));
        j.add("options", options);
        return j;
    }

    // ---- state lookups ----

    private Account byPhone(String phone) {
        // Returns the first user whose phone equals the argument exactly; no normalisation is
        // done, so differently formatted numbers do not match.
        return mUsers.values().stream().filter(a -> a.phone.equals(phone)).findFirst().orElse(null);
    }

    private Entry entry(Account a, String phone, boolean create) {
        Entry e = a.contacts.stream().filter(c -> c.phone.equals(phone)).findFirst().orElse(null);
        if (e != null || !create) return e;
        e = new Entry();
        e.id = mNextId++;
        e.phone = phone;
        a.contacts.add(e);
        return e;
    }

    private static Entry byId(List<Entry> entries, long id) {
        return entries.stream().filter(e -> e.id == id).findFirst().orElse(null);
    }

    private static Held find(List<Held> list, long optionId) {
        return list.stream().filter(h -> h.option == optionId).findFirst().orElse(null);
    }

    private Held held(long optionId, Long sender) {
        Held h = new Held();
        h.option = optionId;
        h.sender = sender;
        h.seq = mNextId++;
        h.time = System.currentTimeMillis();
        return h;
    }

    private List<String> titles(List<Held> list, boolean pending) {
        List<String> titles = new ArrayList<>();
        for (Held h : list) {
            if ((h.sender != null) == pending) titles.add(mOptions.get(h.option).title);
        }
        return titles;
    }

    private static String str(JsonObject o, String name) {
        return o.get(name) == null || o.get(name).isJsonNull() ? null : o.get(name).getAsString();
    }

    private static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
