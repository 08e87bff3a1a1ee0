// A replacement of the app's cloud service, for tests and runs; see the class comment.
package com.pelvador.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A replacement of the app's cloud service, for tests and runs: a small HTTP server on this
 * machine's loopback, written from the calls of ApiRequest2 and CareApi, with an in-memory store
 * of accounts and passwords, tokens, profiles and pictures, friends and friend requests, pairings
 * and paired settings, push tokens, pending push messages and the raw records of wearers' bands.
 *
 * Every call is a POST of a JSON body to its path; the answer is {"api":{"result":n,...}}.
 * Results: 0 ok, 1 bad request, 2 not found (also no pairing or friendship that allows the call)
 * or already requested, 3 already done or taken, 4 more pages follow, 6 no or stale token,
 * 7 unknown user, 13 wrong password.
 * Calls as a user carry its "uid" and "token". Pictures are served by GET picture/[uid].
 *
 * The side of a wearer (accounts, bands, pairings, records) is played through the public methods;
 * takeMessages hands out a user's pending push messages.
 */
public class CareServer {
    private static final int OK = 0, BAD_REQUEST = 1, NOT_FOUND = 2, EXISTS = 3, MORE = 4, NO_TOKEN = 6,
            UNKNOWN_USER = 7, WRONG_PASSWORD = 13;

    private static final class Account {
        final long uid;
        String account;
        String password;
        String quickName;
        String appType;
        String snsId;
        /** user_name, user_gender, alias, intro, region, blog_url, app_lng, time_zone, settings */
        final JSONObject profile = new JSONObject();
        /** qband_model, qband_bt_addr, capability */
        final JSONObject band = new JSONObject();
        byte[] picture;
        int pictureVersion;
        final Set<Long> friends = new HashSet<>();
        final Set<Long> requested = new HashSet<>();
        final Set<String> pushTokens = new HashSet<>();

        Account(long uid) {
            this.uid = uid;
        }
    }

    private static final class Pairing {
        final long seq, carer, wearer, time;
        String settings;

        Pairing(long seq, long carer, long wearer, long time) {
            this.seq = seq;
            this.carer = carer;
            this.wearer = wearer;
            this.time = time;
        }
    }

    private static final class Record {
        final long uid, anchor, seq, updated;
        final int type;
        final byte[] data;

        Record(long uid, long anchor, int type, byte[] data, long seq, long updated) {
            this.uid = uid;
            this.anchor = anchor;
            this.type = type;
            this.data = data;
            this.seq = seq;
            this.updated = updated;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<Long, Account> accounts = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final List<Pairing> pairings = new ArrayList<>();
    private final List<Record> records = new ArrayList<>();
    private final Map<Long, List<JSONObject>> messages = new HashMap<>();
    private long nextUid = 1001;
    private long nextSeq = 1;

    /** Starts listening on the loopback; port 0 takes any free one. */
    public CareServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** The base URL for the app's server setting. */
    public String getUrl() {
        InetSocketAddress address = http.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdown();
    }

    // ---- the wearer's side

    /** An account that logs in with the e-mail and password; returns its uid. */
    public synchronized long addAccount(String account, String password, String userName) {
        Account a = newAccount();
        a.account = account;
        a.password = password;
        put(a.profile, "user_name", userName);
        return a.uid;
    }

    public synchronized void setBand(long uid, String model, String btAddr, int capability) {
        JSONObject band = accounts.get(uid).band;
        put(band, "qband_model", model);
        put(band, "qband_bt_addr", btAddr);
        put(band, "capability", capability);
    }

    /** The carer starts caring for the wearer. */
    public synchronized void pair(long carerUid, long wearerUid) {
        pairings.add(new Pairing(nextSeq++, carerUid, wearerUid, now()));
    }

    /** A record of the wearer's band, replacing one of the same time and type. */
    public synchronized void putRecord(long uid, long timeAnchor, int type, byte[] data) {
        for (Iterator<Record> it = records.iterator(); it.hasNext(); ) {
            Record r = it.next();
            if (r.uid == uid && r.anchor == timeAnchor && r.type == type) {
                it.remove();
            }
        }
        records.add(new Record(uid, timeAnchor, type, data, nextSeq++, now()));
    }

    /** Takes the push messages waiting for the user, oldest first. */
    public synchronized List<JSONObject> takeMessages(long uid) {
        List<JSONObject> list = messages.remove(uid);
        return list != null ? list : new ArrayList<JSONObject>();
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            if (path.startsWith("picture/") && "GET".equals(exchange.getRequestMethod())) {
                synchronized (this) {
                    Account a = accounts.get(Long.parseLong(path.substring(8)));
                    body = a != null ? a.picture : null;
                }
                type = "image/jpeg";
            } else if ("POST".equals(exchange.getRequestMethod())) {
                JSONObject in = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                JSONObject out;
                synchronized (this) {
                    out = call(path, in, exchange.getRequestHeaders().getFirst("Host"));
                }
                body = out != null ? new JSONObject().put("api", out).toString().getBytes(StandardCharsets.UTF_8) : null;
            } else {
                body = null;
            }
            if (body == null) {
                status = 404;
                type = "text/plain";
                body = ("No " + path).getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            type = "text/plain";
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer of one call, or null for an unknown path. */
    private JSONObject call(String path, JSONObject in, String host) throws JSONException {
        switch (path) {
            case "user/login": {
                Account a = findAccount(in.optString("account"));
                if (a == null) return result(NOT_FOUND);
                if (!in.optString("password").equals(a.password)) return result(WRONG_PASSWORD);
                return login(a, host);
            }
            case "user/create": {
                if (in.optString("account").isEmpty() || in.optString("password").isEmpty()) return result(BAD_REQUEST);
                if (findAccount(in.getString("account")) != null) return result(EXISTS);
                Account a = accounts.get(addAccount(in.getString("account"), in.getString("password"), in.optString("user_name")));
                put(a.profile, "user_gender", in.optString("user_gender", "3"));
                return result(OK).put("uid", a.uid);
            }
            case "user/reset_password": {
                Account a = findAccount(in.optString("account"));
                if (a == null) return result(NOT_FOUND);
                return result(OK);
            }
            case "user/quick_login": {
                String name = in.optString("login_name");
                Account a = null;
                for (Account each : accounts.values()) {
                    if (!name.isEmpty() && name.equals(each.quickName)) a = each;
                }
                if (a == null) {
                    a = newAccount();
                    a.quickName = name;
                    a.account = "guest" + a.uid;
                    a.password = UUID.randomUUID().toString().substring(0, 8);
                    updateProfile(a, in);
                }
                return login(a, host);
            }
            case "user/sns_login": {
                if (in.optString("app_type").isEmpty() || in.optString("user_id").isEmpty()) return result(BAD_REQUEST);
                Account a = findSns(in.getString("app_type"), in.getString("user_id"));
                if (a == null) {
                    a = newAccount();
                    a.appType = in.getString("app_type");
                    a.snsId = in.getString("user_id");
                    updateProfile(a, in);
                }
                return login(a, host);
            }
        }

        Account me = accounts.get(tokens.get(in.optString("token")));
        if (me == null || me.uid != in.optLong("uid", -1)) {
            return isUserCall(path) ? result(NO_TOKEN) : null;
        }
        Account target = accounts.get(in.optLong("target_uid", -1));
        switch (path) {
            case "user/refresh_token":
                return result(OK).put("uid", me.uid).put("token", in.getString("token"));
            case "user/logout":
                tokens.remove(in.getString("token"));
                return result(OK);
            case "user/delete":
                deleteAccount(me);
                return result(OK);
            case "user/bind_app": {
                Account owner = findSns(in.optString("app_type"), in.optString("user_id"));
                if (owner != null && owner != me) return result(EXISTS);
                me.appType = in.optString("app_type");
                me.snsId = in.optString("user_id");
                return result(OK);
            }
            case "user/update_profile": {
                String password = in.optString("password");
                if (password.contains("@")) {
                    Account owner = findAccount(password);
                    if (owner != null && owner != me) return result(EXISTS);
                    me.account = password;
                } else if (!password.isEmpty()) {
                    me.password = password;
                }
                updateProfile(me, in);
                if (in.has("time_zone")) me.profile.put("time_zone", in.getInt("time_zone"));
                if (in.optInt("sharing_permission", -1) != -1) {
                    me.profile.put("settings", new JSONObject().put("sharing_permission", in.getInt("sharing_permission")));
                }
                return result(OK);
            }
            case "user/update_icon":
                me.picture = Base64.getDecoder().decode(in.getString("icon"));
                me.pictureVersion++;
                return result(OK).put("user_icon_url", profile(me, host).getString("user_icon_url"));
            case "user/query_accounts": {
                JSONArray query = in.getJSONArray("data"), data = new JSONArray();
                for (int i = 0; i < query.length(); i++) {
                    JSONObject q = query.getJSONObject(i);
                    Account a = findSns(q.optString("app_type"), q.optString("user_id"));
                    data.put(a != null ? profile(a, host) : result(NOT_FOUND));
                }
                return result(OK).put("data", data);
            }
            case "friend/list": {
                List<Long> friends = new ArrayList<>(new TreeSet<>(me.friends));
                int offset = in.optInt("offset"), end = Math.min(friends.size(), offset + in.optInt("limit", 20));
                JSONArray data = new JSONArray();
                for (int i = offset; i < end; i++) data.put(profile(accounts.get(friends.get(i)), host));
                return result(end < friends.size() ? MORE : OK).put("data", data);
            }
            case "friend/request":
                if (target == null) return result(UNKNOWN_USER);
                if (target == me) return result(BAD_REQUEST);
                if (me.friends.contains(target.uid)) return result(EXISTS);
                if (me.requested.contains(target.uid)) return result(NOT_FOUND);
                if (target.requested.remove(me.uid)) {
                    befriend(me, target);
                } else {
                    me.requested.add(target.uid);
                }
                return result(OK);
            case "friend/accept":
                if (target == null) return result(UNKNOWN_USER);
                if (me.friends.contains(target.uid)) return result(EXISTS);
                if (!target.requested.remove(me.uid)) return result(NOT_FOUND);
                befriend(me, target);
                return result(OK);
            case "friend/remove":
                if (target == null) return result(UNKNOWN_USER);
                me.requested.remove(target.uid);
                target.requested.remove(me.uid);
                if (!me.friends.remove(target.uid)) return result(EXISTS);
                target.friends.remove(me.uid);
                return result(OK);
            case "care/paired_list": {
                long anchor = in.optLong("anchor");
                int limit = in.optInt("limit", 10);
                JSONArray data = new JSONArray();
                long next = 0;
                for (Pairing p : pairings) {
                    if (p.carer != me.uid || p.seq <= anchor) continue;
                    if (data.length() == limit) {
                        next = data.getJSONObject(limit - 1).getLong("pair_id");
                        break;
                    }
                    data.put(pairedEntry(p, host));
                }
                return result(OK).put("next_anchor", next).put("data", data);
            }
            case "care/pair":
                if (target == null) return result(UNKNOWN_USER);
                if (target == me) return result(BAD_REQUEST);
                if (findPairing(me.uid, target.uid) != null) return result(EXISTS);
                pair(me.uid, target.uid);
                return pairedEntry(findPairing(me.uid, target.uid), host);
            case "care/release": {
                Pairing p = target != null ? findPairing(me.uid, target.uid) : null;
                if (p == null) return result(NOT_FOUND);
                pairings.remove(p);
                return result(OK);
            }
            case "care/paired_settings": {
                JSONArray data = in.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    Pairing p = findPairing(me.uid, data.getJSONObject(i).getLong("target_uid"));
                    if (p == null) return result(NOT_FOUND);
                    p.settings = data.getJSONObject(i).getString("paired_settings");
                }
                return result(OK);
            }
            case "care/raw_data": {
                if (target == null) return result(UNKNOWN_USER);
                if (target != me && findPairing(me.uid, target.uid) == null) return result(NOT_FOUND);
                long start = in.optLong("start_anchor"), after = in.optLong("next_anchor");
                int type = in.optInt("type", -1), limit = in.optInt("limit", 20);
                JSONArray data = new JSONArray();
                long next = 0;
                for (Record r : records) {
                    if (r.uid != target.uid || r.updated < start || r.seq <= after || (type != -1 && r.type != type)) continue;
                    if (data.length() == limit) {
                        next = data.getJSONObject(limit - 1).getLong("seq");
                        break;
                    }
                    data.put(new JSONObject().put("target_uid", r.uid).put("time_anchor", r.anchor).put("type", r.type)
                            .put("seq", r.seq).put("file", Base64.getEncoder().encodeToString(r.data)));
                }
                return result(OK).put("svr_time", now()).put("next_anchor", next).put("data", data);
            }
            case "push/token":
                if (in.optString("push_token").isEmpty()) return result(BAD_REQUEST);
                me.pushTokens.add(in.getString("push_token"));
                return result(OK);
            case "message/send": {
                JSONArray to = in.has("target_uid") ? new JSONArray().put(in.get("target_uid")) : in.optJSONArray("to_uids");
                if (to == null || to.length() == 0) return result(BAD_REQUEST);
                JSONObject message = new JSONObject(in.toString()).put("sender_uid", me.uid).put("time", now());
                for (String key : new String[]{"uid", "token", "target_uid", "to_uids"}) message.remove(key);
                for (int i = 0; i < to.length(); i++) {
                    Account a = accounts.get(to.getLong(i));
                    if (a == null) return result(UNKNOWN_USER);
                    if (!me.friends.contains(a.uid) && findPairing(me.uid, a.uid) == null && findPairing(a.uid, me.uid) == null) {
                        return result(NOT_FOUND);
                    }
                }
                for (int i = 0; i < to.length(); i++) {
                    List<JSONObject> list = messages.get(to.getLong(i));
                    if (list == null) messages.put(to.getLong(i), list = new ArrayList<>());
                    list.add(message);
                }
                return result(OK);
            }
        }
        return null;
    }

    private static boolean isUserCall(String path) {
        return path.startsWith("user/") || path.startsWith("friend/") || path.startsWith("care/")
                || path.equals("push/token") || path.equals("message/send");
    }

    private JSONObject login(Account a, String host) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, a.uid);
        JSONObject reply = profile(a, host).put("token", token).put("user_id", String.valueOf(a.uid));
        if (a.quickName != null) {
            reply.put("value1", a.account).put("value2", a.password);
        }
        return reply;
    }

    /** What others see of an account, and what its logins answer. */
    private JSONObject profile(Account a, String host) throws JSONException {
        JSONObject p = new JSONObject(a.profile.toString()).put("result", OK).put("uid", a.uid);
        if (a.appType != null) {
            p.put("app_account", new JSONObject().put("app_type", a.appType).put("user_id", a.snsId));
        }
        if (a.picture != null) {
            p.put("user_icon_url", "http://" + host + "/picture/" + a.uid + "?v=" + a.pictureVersion);
        }
        return p;
    }

    private JSONObject pairedEntry(Pairing p, String host) throws JSONException {
        Account w = accounts.get(p.wearer);
        JSONObject e = profile(w, host).put("target_uid", w.uid).put("pair_id", p.seq)
                .put("paired_time", p.time).put("care_time", p.time).put("capability", 0);
        String gender = e.optString("user_gender", "3");
        e.put("gender", gender.equals("0") ? 0 : gender.equals("1") ? 1 : -1);
        if (e.has("user_icon_url")) e.put("thumb_url", e.get("user_icon_url"));
        if (p.settings != null) e.put("paired_settings", p.settings);
        for (Iterator<String> it = w.band.keys(); it.hasNext(); ) {
            String key = it.next();
            e.put(key, w.band.get(key));
        }
        return e;
    }

    /** Takes user_name, user_gender (not "3"), alias, intro and region where given. */
    private static void updateProfile(Account a, JSONObject in) throws JSONException {
        for (String key : new String[]{"user_name", "alias", "intro", "region"}) {
            if (!in.optString(key).isEmpty()) a.profile.put(key, in.getString(key));
        }
        String gender = in.optString("user_gender", "3");
        if (!gender.equals("3") || !a.profile.has("user_gender")) a.profile.put("user_gender", gender);
    }

    private void deleteAccount(Account me) {
        accounts.remove(me.uid);
        tokens.values().removeIf(uid -> uid == me.uid);
        pairings.removeIf(p -> p.carer == me.uid || p.wearer == me.uid);
        records.removeIf(r -> r.uid == me.uid);
        messages.remove(me.uid);
        for (Account a : accounts.values()) {
            a.friends.remove(me.uid);
            a.requested.remove(me.uid);
        }
    }

    private static void befriend(Account a, Account b) {
        a.friends.add(b.uid);
        b.friends.add(a.uid);
    }

    private Account newAccount() {
        Account a = new Account(nextUid++);
        accounts.put(a.uid, a);
        return a;
    }

    private Account findAccount(String account) {
        for (Account a : accounts.values()) {
            if (a.account != null && a.account.equalsIgnoreCase(account)) return a;
        }
        return null;
    }

    private Account findSns(String appType, String snsId) {
        for (Account a : accounts.values()) {
            if (appType.equals(a.appType) && snsId.equals(a.snsId)) return a;
        }
        return null;
    }

    private Pairing findPairing(long carer, long wearer) {
        for (Pairing p : pairings) {
            if (p.carer == carer && p.wearer == wearer) return p;
        }
        return null;
    }

    private static JSONObject result(int code) throws JSONException {
        return new JSONObject().put("result", code);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
