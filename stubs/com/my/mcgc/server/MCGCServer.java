// Stand-in for the MCGC game-centre back end (a game's server that can't be had here): a local HTTP
// server on 127.0.0.1 that speaks the client's protocol and keeps players, progress, scores,
// requests, rounds and saves in memory.
package com.my.mcgc.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class MCGCServer {
    static final int SESSION_SECONDS = 30 * 24 * 3600;
    // round_status and req_status as com.my.mcgc.MCGCMatchStatus / MCGCMatchRequestStatus read them
    static final int ROUND_WAITING = 1, ROUND_FIRST_TURN = 2, ROUND_SECOND_TURN = 3, ROUND_FINISHED = 4;
    static final int REQ_SEARCHING = 0, REQ_FOUND = 1, REQ_CONFIRMED = 2, REQ_DECLINED = 3;

    private final String mGameSecret;
    private final JSONArray mAchievements;
    private final JSONArray mRatings;
    private HttpServer mServer;
    private long mNextId = 1001;

    private final Map<Long, JSONObject> mPlayers = new HashMap<>();
    private final Map<String, Long> mTokens = new HashMap<>();
    /** "code/playerId" -> {progress, cnt, stime} */
    private final Map<String, JSONObject> mProgress = new HashMap<>();
    /** rating code -> every score sent: {id, value, stime} */
    private final Map<String, List<JSONObject>> mScores = new HashMap<>();
    private final Map<Long, JSONObject> mRequests = new TreeMap<>();
    private final Map<Long, JSONObject> mRounds = new TreeMap<>();
    /** "playerId/prefix" -> {revision, description, data} */
    private final Map<String, JSONObject> mSaves = new HashMap<>();

    /** Achievements and ratings are JSON arrays in the achievement_artikul_list and rating_artikul_list shapes. */
    public MCGCServer(String gameSecret, String achievements, String ratings) throws JSONException {
        mGameSecret = gameSecret;
        mAchievements = new JSONArray(achievements);
        mRatings = new JSONArray(ratings);
    }

    /** Starts on a free port of 127.0.0.1 and returns the API URL to point the client at. */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/mcgc/api.php";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The progress a player has on the server, or null; lets a caller see what reached the server. */
    public synchronized JSONObject progress(String achievement, long playerId) {
        return mProgress.get(achievement + "/" + playerId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        JSONObject reply;
        try {
            synchronized (this) {
                reply = answer(params);
            }
        } catch (JSONException | RuntimeException ex) {
            reply = error(-4, "wrong request: " + ex);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(Map<String, String> p) throws JSONException {
        String action = p.get("action");
        if (action == null || !sign(p).equals(p.get("hash"))) {
            return error(-2, "wrong hash");
        }
        long now = System.currentTimeMillis() / 1000;
        if (action.equals("achievement_artikul_list")) {
            return ok(mAchievements);
        }
        if (action.equals("rating_artikul_list")) {
            return ok(mRatings);
        }
        Long me = p.containsKey("mcgc_id") ? mTokens.get(p.get("mcgc_token")) : null;
        if (me != null && (me != Long.parseLong(p.get("mcgc_id"))
                || mPlayers.get(me).getLong("expire_date") <= now)) {
            me = null;
        }
        if (action.equals("auth")) {
            return auth(p, me, now);
        }
        if (me == null) {
            return error(-3, "invalid session");
        }
        switch (action) {
            case "user_info": {
                JSONArray list = new JSONArray();
                for (String id : p.get("user_ids").split(",")) {
                    JSONObject player = mPlayers.get(Long.parseLong(id.trim()));
                    if (player != null) list.put(publicPlayer(player));
                }
                return ok(list);
            }
            case "user_change": {
                JSONObject player = mPlayers.get(me);
                for (String key : new String[]{"first_name", "last_name", "nick_name", "email", "locale", "avatar"}) {
                    player.put(key, p.get(key));
                }
                player.put("gender", Integer.parseInt(p.get("gender")));
                player.put("birthday", Long.parseLong(p.get("birthday")));
                return ok(publicPlayer(player));
            }
            case "achievement_list": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < mAchievements.length(); i++) {
                    String code = mAchievements.getJSONObject(i).getString("code");
                    JSONObject userData = new JSONObject();
                    if (mProgress.containsKey(code + "/" + me)) userData.put(String.valueOf(me), mProgress.get(code + "/" + me));
                    list.put(new JSONObject().put("code", code).put("user_data", userData));
                }
                return ok(list);
            }
            case "achievement_set":
                return setProgress(p.get("achievement"), Integer.parseInt(p.get("progress")), me, now);
            case "rating_set": {
                if (find(mRatings, p.get("rating")) == null) return error(-48, "no permission for this rating");
                mScores.computeIfAbsent(p.get("rating"), k -> new ArrayList<>()).add(new JSONObject()
                        .put("id", me).put("value", Long.parseLong(p.get("value"))).put("stime", now));
                return ok(new JSONObject());
            }
            case "rating_user_list":
            case "rating_top_list":
                return ratingList(p, now);
            case "game_request_create": {
                JSONObject req = new JSONObject().put("req_id", mNextId++).put("user_id", me)
                        .put("key", p.get("key")).put("param", Long.parseLong(p.getOrDefault("param", "0")))
                        .put("confirm1", 0).put("confirm2", 0).put("opponent_id", 0)
                        .put("req_status", REQ_SEARCHING).put("round_id", 0).put("req_start_time", now)
                        .put("req_end_time", p.containsKey("timeout") ? now + Long.parseLong(p.get("timeout")) : 0)
                        .put("req_edit_time", now);
                mRequests.put(req.getLong("req_id"), req);
                return ok(req);
            }
            case "game_request_search": {
                JSONArray list = new JSONArray();
                int limit = Integer.parseInt(p.getOrDefault("limit", "100"));
                for (JSONObject req : mRequests.values()) {
                    long param = req.getLong("param");
                    if (list.length() < limit && req.getInt("req_status") == REQ_SEARCHING && req.getLong("user_id") != me
                            && (!p.containsKey("key") || p.get("key").equals(req.getString("key")))
                            && param >= Long.parseLong(p.getOrDefault("param_min", String.valueOf(Long.MIN_VALUE)))
                            && param <= Long.parseLong(p.getOrDefault("param_max", String.valueOf(Long.MAX_VALUE)))) {
                        list.put(req);
                    }
                }
                return ok(list);
            }
            case "game_request_list": {
                JSONArray list = new JSONArray();
                for (JSONObject req : mRequests.values()) {
                    if (req.getLong("user_id") == me || req.getLong("opponent_id") == me) list.put(req);
                }
                return ok(list);
            }
            case "game_request_status":
            case "game_request_confirm":
            case "game_request_cancel":
            case "game_request_delete":
                return request(action, mRequests.get(Long.parseLong(p.get("req_id"))), me, now);
            case "rounds_list": {
                int opened = Integer.parseInt(p.get("opened"));
                JSONArray list = new JSONArray();
                for (JSONObject round : mRounds.values()) {
                    boolean finished = round.getInt("round_status") == ROUND_FINISHED;
                    if (seat(round, me) > 0 && (opened == 0 || (opened == 2) == finished)) list.put(publicRound(round, false));
                }
                return ok(list);
            }
            case "save_commit": {
                String key = me + "/" + p.get("prefix");
                JSONObject save = mSaves.get(key);
                int revision = save == null ? 0 : save.getInt("revision");
                if (Integer.parseInt(p.get("revision")) != revision) {
                    return new JSONObject().put("status", 1).put("error", "save conflict")
                            .put("data", new JSONObject().put("revision", revision).put("description", save == null ? "" : save.getString("description")));
                }
                mSaves.put(key, new JSONObject().put("revision", revision + 1)
                        .put("description", p.get("description")).put("data", p.get("data")));
                return ok(new JSONObject().put("revision", revision + 1));
            }
            case "save_update": {
                JSONObject save = mSaves.get(me + "/" + p.get("prefix"));
                return ok(save != null ? save : new JSONObject().put("revision", 0).put("description", "").put("data", ""));
            }
        }
        if (action.startsWith("round_")) {
            return round(action, p, mRounds.get(Long.parseLong(p.get("round_id"))), me, now);
        }
        return error(-1, "unknown action " + action);
    }

    /** Signs in with a social token, restores a session, or links a social account to the signed-in player. */
    private JSONObject auth(Map<String, String> p, Long me, long now) throws JSONException {
        String social = p.get("social");
        if (social == null) {
            if (me == null) return error(-3, "invalid session");
            return ok(mPlayers.get(me).put("expire_date", now + SESSION_SECONDS));
        }
        String socialId = p.get("social_token");
        if (socialId == null || socialId.isEmpty()) return error(-5, "no social token");
        Long owner = null;
        for (JSONObject player : mPlayers.values()) {
            JSONArray ids = player.getJSONObject("socials").optJSONArray(social);
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (socialId.equals(ids.getString(i))) owner = player.getLong("id");
            }
        }
        JSONObject player;
        if (me != null) {
            if (owner != null && !owner.equals(me)) return error(-5, "social account belongs to another player");
            player = mPlayers.get(me);
        } else if (owner != null) {
            player = mPlayers.get(owner);
        } else {
            long id = mNextId++;
            player = new JSONObject().put("id", id).put("first_name", "").put("last_name", "")
                    .put("nick_name", "player" + id).put("email", "").put("locale", "en").put("gender", 0)
                    .put("birthday", 0).put("avatar", "").put("socials", new JSONObject());
            mPlayers.put(id, player);
        }
        if (owner == null) {
            JSONObject socials = player.getJSONObject("socials");
            socials.put(social, (socials.has(social) ? socials.getJSONArray(social) : new JSONArray()).put(socialId));
        }
        if (me == null) {
            String token = UUID.randomUUID().toString().replace("-", "");
            mTokens.put(token, player.getLong("id"));
            player.put("token", token).put("expire_date", now + SESSION_SECONDS);
        }
        return ok(player);
    }

    private JSONObject setProgress(String code, int progress, long me, long now) throws JSONException {
        JSONObject info = find(mAchievements, code);
        if (info == null) return error(-48, "no permission for this achievement");
        if (progress < 0 || progress > 100) return error(-4, "progress must be 0-100");
        JSONObject state = mProgress.get(code + "/" + me);
        if (state == null) {
            state = new JSONObject().put("progress", 0).put("cnt", 0).put("stime", 0);
            mProgress.put(code + "/" + me, state);
        }
        int old = state.getInt("progress");
        boolean restart = info.optInt("repeatable") == 1 && old == 100;
        if (progress > old || restart) {
            state.put("progress", progress);
            if (progress == 100) state.put("cnt", state.getInt("cnt") + 1).put("stime", now);
        }
        return ok(new JSONObject(state.toString()).put("code", code));
    }

    /** Each player's best score in the period (latest one for a changeable rating), ranked. */
    private JSONObject ratingList(Map<String, String> p, long now) throws JSONException {
        String code = p.get("rating");
        JSONObject info = find(mRatings, code);
        if (info == null) return error(-4, "unknown rating " + code);
        String type = p.get("type");
        long since = type.equals("day") ? now - 86400 : type.equals("week") ? now - 7 * 86400
                : type.equals("month") ? now - 30 * 86400 : Long.MIN_VALUE;
        boolean asc = info.optInt("asc", 1) == 1, change = info.optInt("change") == 1;
        Map<Long, JSONObject> best = new HashMap<>();
        for (JSONObject s : mScores.getOrDefault(code, new ArrayList<>())) {
            JSONObject b = best.get(s.getLong("id"));
            long v = s.getLong("value");
            if (s.getLong("stime") >= since && (b == null || change
                    || (asc ? v < b.getLong("value") : v > b.getLong("value")))) {
                best.put(s.getLong("id"), s);
            }
        }
        List<JSONObject> ranked = new ArrayList<>(best.values());
        ranked.sort((a, b) -> Long.compare(asc ? a.optLong("value") : b.optLong("value"), asc ? b.optLong("value") : a.optLong("value")));
        JSONArray rating = new JSONArray();
        List<String> ids = p.containsKey("user_ids") ? java.util.Arrays.asList(p.get("user_ids").split(",")) : null;
        long first = Long.parseLong(p.getOrDefault("place", "1"));
        int limit = Integer.parseInt(p.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        for (int i = 0; i < ranked.size(); i++) {
            JSONObject s = ranked.get(i);
            boolean wanted = ids != null ? ids.contains(String.valueOf(s.getLong("id")))
                    : i + 1 >= first && rating.length() < limit;
            if (wanted) rating.put(new JSONObject(s.toString()).put("place", i + 1));
        }
        return ok(new JSONObject().put("code", code).put("type", type).put("count", ranked.size()).put("rating", rating));
    }

    private JSONObject request(String action, JSONObject req, long me, long now) throws JSONException {
        if (req == null) return error(-4, "no such request");
        boolean creator = req.getLong("user_id") == me;
        if (action.equals("game_request_delete")) {
            if (!creator) return error(-48, "only the creator may delete a request");
            mRequests.remove(req.getLong("req_id"));
            return ok(new JSONObject());
        }
        if (action.equals("game_request_confirm")) {
            if (creator) {
                req.put("confirm1", 1);
            } else if (req.getInt("req_status") == REQ_SEARCHING) {
                req.put("opponent_id", me).put("confirm2", 1).put("req_status", REQ_FOUND);
            } else if (req.getLong("opponent_id") != me) {
                return error(-48, "the request has another opponent");
            }
            if (req.getInt("confirm1") == 1 && req.getInt("confirm2") == 1 && req.getLong("round_id") == 0) {
                long id = mNextId++;
                mRounds.put(id, new JSONObject().put("id", id).put("player1", req.getLong("user_id"))
                        .put("player2", req.getLong("opponent_id")).put("start_data1", "").put("start_data2", "")
                        .put("player1_ready", 0).put("player2_ready", 0).put("first_turn_player", 0)
                        .put("round_status", ROUND_WAITING).put("finish_status", 0).put("stime", now)
                        .put("atime", now).put("turns", new JSONArray()));
                req.put("round_id", id).put("req_status", REQ_CONFIRMED);
            }
            req.put("req_edit_time", now);
        } else if (action.equals("game_request_cancel")) {
            if (!creator && req.getLong("opponent_id") != me) return error(-48, "not a party to this request");
            req.put("req_status", REQ_DECLINED).put("req_edit_time", now);
        }
        return ok(req);
    }

    private JSONObject round(String action, Map<String, String> p, JSONObject round, long me, long now) throws JSONException {
        if (round == null) return error(-4, "no such round");
        int seat = seat(round, me);
        if (seat == 0) return error(-48, "not a player of this round");
        int status = round.getInt("round_status");
        if (status == ROUND_FINISHED && !action.equals("round_info") && !action.equals("round_turn_history")) {
            return error(-4, "round is finished");
        }
        switch (action) {
            case "round_first_turn":
                round.put("first_turn_player", Integer.parseInt(p.get("first_turn")));
                break;
            case "round_ready":
                round.put("player" + seat + "_ready", 1).put("start_data" + seat, p.getOrDefault("start_data", ""));
                if (round.getInt("player1_ready") == 1 && round.getInt("player2_ready") == 1) {
                    round.put("round_status", round.getInt("first_turn_player") == 2 ? ROUND_SECOND_TURN : ROUND_FIRST_TURN);
                }
                break;
            case "round_turn": {
                if (status != (seat == 1 ? ROUND_FIRST_TURN : ROUND_SECOND_TURN)) return error(-4, "not your turn");
                JSONObject turn = new JSONObject().put("id", mNextId++).put("user_id", me)
                        .put("data", p.getOrDefault("data", "")).put("stime", now);
                round.getJSONArray("turns").put(turn);
                round.put("last_turn", turn).put("round_status", seat == 1 ? ROUND_SECOND_TURN : ROUND_FIRST_TURN);
                break;
            }
            case "round_finish":
                round.put("round_status", ROUND_FINISHED).put("finish_status", Integer.parseInt(p.get("finish_status")));
                break;
            case "round_info":
            case "round_turn_history":
                return ok(publicRound(round, action.equals("round_turn_history")));
            default:
                return error(-1, "unknown action " + action);
        }
        round.put("atime", now);
        return ok(publicRound(round, false));
    }

    private static int seat(JSONObject round, long me) throws JSONException {
        return round.getLong("player1") == me ? 1 : round.getLong("player2") == me ? 2 : 0;
    }

    private static JSONObject publicRound(JSONObject round, boolean withTurns) throws JSONException {
        JSONObject copy = new JSONObject(round.toString());
        if (!withTurns) copy.remove("turns");
        return copy;
    }

    private static JSONObject publicPlayer(JSONObject player) throws JSONException {
        JSONObject copy = new JSONObject(player.toString());
        copy.remove("token");
        copy.remove("expire_date");
        return copy;
    }

    private static JSONObject find(JSONArray list, String code) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("code").equals(code)) return list.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("status", 0).put("data", data);
    }

    private static JSONObject error(int status, String message) {
        try {
            return new JSONObject().put("status", status).put("error", message);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** md5 of every parameter but the hash, sorted by name as key=value, then the game secret. */
    private String sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!e.getKey().equals("hash")) text.append(e.getKey()).append('=').append(e.getValue());
        }
        text.append(mGameSecret);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
