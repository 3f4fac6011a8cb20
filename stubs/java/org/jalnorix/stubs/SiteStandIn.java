// Site stand-in (stubs/, see README): a small working replacement of the parts of the JalnoRix site
// that the app calls. Its state lives in memory, seeded from stubs/site-data.json, and every answer
// is computed from that state and the request.
package org.jalnorix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteStandIn {
    public static final Path DIR = Path.of("stubs");
    /** Metres per second for each travel mode of a route. */
    private static final Map<String, Double> SPEED = Map.of("walk", 1.4, "bike", 4.2, "car", 13.9);

    private final HttpServer server;
    private final String baseUrl;
    private final JSONObject data;
    private final Map<String, String> csrfBySession = new HashMap<>();
    /** install_id -> {"provider": token} */
    private final JSONObject tokens = new JSONObject();
    /** install_id -> stored app preferences */
    private final JSONObject prefs = new JSONObject();
    /** user id -> {"position", "navigation", "shares"} */
    private final JSONObject locations = new JSONObject();
    private final List<String> requests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private SiteStandIn(String baseUrl) throws Exception {
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.data = new JSONObject(Files.readString(DIR.resolve("site-data.json")));
        URI uri = URI.create(this.baseUrl);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext("/", this::handle);
    }

    /** Serves on localhost at the port of baseUrl (the app's web_base_url). */
    public static SiteStandIn start(String baseUrl) throws Exception {
        SiteStandIn site = new SiteStandIn(baseUrl);
        site.server.start();
        return site;
    }

    public void stop() {
        server.stop(0);
    }

    /** The session cookie that the site's login page sets for the given user. */
    public String sessionCookieFor(int userId) throws Exception {
        for (String session : data.getJSONObject("sessions").keySet()) {
            if (data.getJSONObject("sessions").getInt(session) == userId) return data.getString("session_cookie") + "=" + session;
        }
        return "";
    }

    /** A copy of the whole state, for whoever runs the site to look at. */
    public synchronized JSONObject state() throws Exception {
        return new JSONObject(new JSONObject().put("messages", data.getJSONArray("messages")).put("calls", data.getJSONArray("calls"))
                .put("tokens", tokens).put("prefs", prefs).put("locations", locations).put("requests", new JSONArray(requests)).toString());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String session = sessionId(ex.getRequestHeaders().getFirst("Cookie"));
            JSONObject sessions = data.getJSONObject("sessions");
            Integer user = sessions.has(session) ? sessions.getInt(session) : null;
            synchronized (this) {
                if (path.equals("/fbp/avatar.php")) {
                    avatar(ex, query.get("u"));
                } else if (path.equals("/fbp/api.php") && ex.getRequestMethod().equals("POST")) {
                    JSONObject req = new JSONObject(body.isBlank() ? "{}" : body);
                    requests.add("api " + req.optString("action"));
                    if (user == null) sendJson(ex, 401, error("login_required"));
                    else api(ex, user, req);
                } else if (path.equals("/fbp/phone.php")) {
                    requests.add("phone.php " + query.getOrDefault("call_id", ""));
                    phonePage(ex, user, session, query.get("call_id"));
                } else if (path.equals("/fbp/phone_api.php") && ex.getRequestMethod().equals("POST")) {
                    Map<String, String> form = parseForm(body);
                    requests.add("phone_api " + form.get("action"));
                    phoneApi(ex, user, session, form);
                } else if (path.equals("/fbp/loc/loc-api.php") && ex.getRequestMethod().equals("POST")) {
                    Map<String, String> form = parseForm(body);
                    requests.add("loc " + (form.getOrDefault("native_stop", "0").equals("1") ? "stop" : "ping"));
                    if (user == null) sendJson(ex, 401, error("login_required"));
                    else location(ex, user, form);
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            try {
                sendJson(ex, 400, error(String.valueOf(e.getMessage())));
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }

    private void api(HttpExchange ex, int user, JSONObject req) throws Exception {
        String installId = req.optString("install_id", "");
        switch (req.optString("action")) {
            case "notification_snapshot":
                sendJson(ex, 200, snapshot(user));
                return;
            case "notification_ack": {
                int marked = markRead(user, req.optInt("last_id", 0), req.optString("kind", ""), req.optString("conversation_key", ""));
                sendJson(ex, 200, new JSONObject().put("ok", true).put("marked", marked));
                return;
            }
            case "register_push": {
                if (installId.isEmpty() || req.optString("token").isEmpty()) break;
                JSONObject own = tokens.optJSONObject(installId);
                if (own == null) tokens.put(installId, own = new JSONObject());
                own.put(req.optString("provider", "fcm"), req.getString("token"));
                sendJson(ex, 200, tokenStatus(installId));
                return;
            }
            case "fcm_status":
                sendJson(ex, 200, tokenStatus(installId));
                return;
            case "get_app_prefs":
                sendJson(ex, 200, new JSONObject().put("ok", true)
                        .put("prefs", prefs.optJSONObject(installId) == null ? new JSONObject() : prefs.getJSONObject(installId))
                        .put("supported", data.getJSONObject("supported")));
                return;
            case "save_app_prefs": {
                JSONObject given = req.optJSONObject("prefs");
                if (installId.isEmpty() || given == null) break;
                prefs.put(installId, given);
                sendJson(ex, 200, new JSONObject().put("ok", true));
                return;
            }
            case "push_quick_reply": {
                JSONObject target = req.optJSONObject("target");
                JSONObject conv = target == null ? null : conversation(target.optString("conversation_key"));
                String reply = req.optString("reply", "").trim();
                if (!"1".equals(ex.getRequestHeaders().getFirst("X-FBP-PUSH-REPLY")) || conv == null || !isMember(conv, user) || reply.isEmpty()) break;
                int id = nextMessageId();
                data.getJSONArray("messages").put(new JSONObject().put("id", id).put("conversation", conv.getString("key"))
                        .put("from", user).put("text", reply).put("read_by", new JSONArray().put(user)));
                markRead(user, id, "", conv.getString("key"));
                sendJson(ex, 200, new JSONObject().put("ok", true).put("message_id", id));
                return;
            }
            default:
        }
        sendJson(ex, 400, error("bad_request"));
    }

    /** Unread messages of the user's conversations: direct messages under "dms", the rest under "channels". */
    private JSONObject snapshot(int user) throws Exception {
        JSONArray dms = new JSONArray();
        JSONArray channels = new JSONArray();
        JSONArray convs = data.getJSONArray("conversations");
        for (int i = 0; i < convs.length(); i++) {
            JSONObject conv = convs.getJSONObject(i);
            if (!isMember(conv, user)) continue;
            List<JSONObject> unread = unreadIn(conv.getString("key"), user);
            if (unread.isEmpty()) continue;
            JSONObject last = unread.get(unread.size() - 1);
            String key = conv.getString("key");
            if (key.startsWith("dm:")) {
                int partner = partnerOf(conv, user);
                dms.put(new JSONObject().put("user_id", partner).put("title", userName(partner))
                        .put("unread", unread.size()).put("body", last.getString("text")));
                continue;
            }
            JSONObject row = new JSONObject().put("key", key).put("title", conv.optString("title", key))
                    .put("unread", unread.size()).put("body", last.getString("text")).put("last_id", last.getInt("id"));
            JSONObject sender = userById(last.optInt("from", 0));
            if (sender != null) {
                row.put("sender_name", sender.getString("name"));
                if (sender.has("avatar")) row.put("sender_avatar_url", baseUrl + sender.getString("avatar"));
            }
            if (conv.has("open_path")) row.put("open_path", conv.getString("open_path"));
            if (conv.optBoolean("reply", false)) row.put("reply_target", new JSONObject().put("conversation_key", key));
            if (conv.has("quick_replies")) row.put("quick_replies", conv.getJSONArray("quick_replies"));
            if (conv.optBoolean("speak", false)) row.put("speak_text", last.getString("text"));
            channels.put(row);
        }
        return new JSONObject().put("ok", true).put("dms", dms).put("channels", channels);
    }

    /**
     * Marks the user's unread messages up to lastId as read: those of one conversation when a key
     * is given, else of the conversations whose key starts with the kind, else all of them.
     */
    private int markRead(int user, int lastId, String kind, String conversationKey) throws Exception {
        int marked = 0;
        JSONArray messages = data.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            String key = m.getString("conversation");
            if (m.getInt("id") > lastId || !isMember(conversation(key), user) || readBy(m, user)) continue;
            if (!conversationKey.isEmpty() ? !key.equals(conversationKey) : !key.startsWith(kind)) continue;
            m.getJSONArray("read_by").put(user);
            marked++;
        }
        return marked;
    }

    private JSONObject tokenStatus(String installId) throws Exception {
        JSONObject own = tokens.optJSONObject(installId);
        return new JSONObject().put("ok", true).put("status", new JSONObject().put("active_tokens", own == null ? 0 : own.length()));
    }

    private void phonePage(HttpExchange ex, Integer user, String session, String callId) throws Exception {
        if (user == null) {
            send(ex, 401, "text/html; charset=utf-8", "<html><body>Влез в профила си.</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String csrf = csrfBySession.computeIfAbsent(session, s -> Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
        String html = "<html><head><script>\nwindow.CC_PHONE_BOOT = {\n  callId: " + parseInt(callId) + ",\n  csrf: '" + csrf
                + "'\n};\n</script></head><body>Обаждане</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void phoneApi(HttpExchange ex, Integer user, String session, Map<String, String> form) throws Exception {
        String expected = user == null ? null : csrfBySession.get(session);
        if (expected == null || !expected.equals(form.get("csrf"))) {
            sendJson(ex, 403, error("bad_csrf"));
            return;
        }
        JSONObject call = callById(parseInt(form.get("call_id")));
        if (call == null || (call.getInt("caller") != user && call.getInt("callee") != user)) {
            sendJson(ex, 404, error("no_such_call"));
            return;
        }
        String action = form.getOrDefault("action", "");
        if (!action.equals("decline_call") && !action.equals("end_call")) {
            sendJson(ex, 400, error("bad_action"));
            return;
        }
        call.put("state", action.equals("decline_call") ? "declined" : "ended");
        sendJson(ex, 200, new JSONObject().put("ok", true).put("call_id", call.getInt("id")).put("state", call.getString("state")));
    }

    /** native_location_ping: stores the position and answers the route to the target; native_stop=1 stops. */
    private void location(HttpExchange ex, int user, Map<String, String> form) throws Exception {
        String key = String.valueOf(user);
        JSONObject own = locations.optJSONObject(key);
        if (own == null) locations.put(key, own = new JSONObject().put("shares", new JSONObject()));
        JSONObject shares = own.getJSONObject("shares");
        List<String> shareIds = new ArrayList<>();
        for (String id : form.getOrDefault("share_ids", "").split(",")) if (!id.isBlank()) shareIds.add(id.trim());
        if ("1".equals(form.get("native_stop"))) {
            boolean all = "1".equals(form.get("stop_all"));
            if (all || !"1".equals(form.get("share_stop"))) own.remove("navigation");
            if (all || "1".equals(form.get("share_stop"))) for (String id : shareIds) shares.put(id, "stopped");
            sendJson(ex, 200, new JSONObject().put("ok", true).put("stopped", true));
            return;
        }
        double lat = Double.parseDouble(form.get("lat"));
        double lon = Double.parseDouble(form.get("lon"));
        own.put("position", new JSONObject().put("lat", lat).put("lon", lon));
        for (String id : shareIds) shares.put(id, "live");
        JSONObject res = new JSONObject().put("ok", true);
        if (form.containsKey("target_lat") && form.containsKey("target_lon")) {
            String mode = SPEED.containsKey(form.get("mode")) ? form.get("mode") : "walk";
            double distance = greatCircle(lat, lon, Double.parseDouble(form.get("target_lat")), Double.parseDouble(form.get("target_lon")));
            own.put("navigation", new JSONObject().put("target_lat", form.get("target_lat")).put("target_lon", form.get("target_lon")).put("mode", mode));
            res.put("route", new JSONObject().put("ok", true).put("distance_m", Math.round(distance))
                    .put("duration_s", Math.round(distance / SPEED.get(mode))).put("provider", "stand-in"));
        }
        sendJson(ex, 200, res);
    }

    private void avatar(HttpExchange ex, String userId) throws Exception {
        JSONObject u = userById(parseInt(userId));
        if (u == null || !u.has("avatar")) {
            send(ex, 404, "text/plain", "no avatar".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "image/png", Files.readAllBytes(DIR.resolve("avatar.png")));
    }

    static double greatCircle(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }

    private List<JSONObject> unreadIn(String key, int user) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray messages = data.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (m.getString("conversation").equals(key) && m.optInt("from") != user && !readBy(m, user)) out.add(m);
        }
        return out;
    }

    private static boolean readBy(JSONObject message, int user) throws Exception {
        JSONArray readers = message.getJSONArray("read_by");
        for (int i = 0; i < readers.length(); i++) if (readers.getInt(i) == user) return true;
        return false;
    }

    private static boolean isMember(JSONObject conv, int user) throws Exception {
        JSONArray members = conv == null ? new JSONArray() : conv.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) if (members.getInt(i) == user) return true;
        return false;
    }

    private static int partnerOf(JSONObject conv, int user) throws Exception {
        JSONArray members = conv.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) if (members.getInt(i) != user) return members.getInt(i);
        return user;
    }

    private JSONObject conversation(String key) throws Exception {
        return find(data.getJSONArray("conversations"), "key", key);
    }

    private JSONObject userById(int id) throws Exception {
        return find(data.getJSONArray("users"), "id", id);
    }

    private JSONObject callById(int id) throws Exception {
        return find(data.getJSONArray("calls"), "id", id);
    }

    private static JSONObject find(JSONArray rows, String field, Object value) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (String.valueOf(value).equals(row.optString(field))) return row;
        }
        return null;
    }

    private String userName(int id) throws Exception {
        JSONObject u = userById(id);
        return u == null ? "" : u.getString("name");
    }

    private int nextMessageId() throws Exception {
        int max = 0;
        JSONArray messages = data.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) max = Math.max(max, messages.getJSONObject(i).getInt("id"));
        return max + 1;
    }

    private String sessionId(String cookieHeader) throws Exception {
        String name = data.getString("session_cookie");
        for (String part : (cookieHeader == null ? "" : cookieHeader).split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) return pair[1].trim();
        }
        return "";
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String part : raw.split("&")) {
            String[] pair = part.split("=", 2);
            if (pair[0].isEmpty()) continue;
            out.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static int parseInt(String value) {
        try { return Integer.parseInt(value == null ? "" : value.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static JSONObject error(String code) throws Exception {
        return new JSONObject().put("ok", false).put("error", code);
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
