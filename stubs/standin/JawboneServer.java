// Stand-in for the Jawbone UP API v1.1 that JawboneConnector.js talks to (app parameters
// jawbone_authorize_uri = http://127.0.0.1:<port>/auth/oauth2/auth, jawbone_token_uri =
// <that>/auth/oauth2/token and jawbone_api = <that>/nudge/api/v.1.1): the OAuth2 authorization
// (GET /auth/oauth2/auth answers the user's consent with a redirect carrying a code, an unknown
// client with an error; POST /auth/oauth2/token with the app's client id and secret in the form
// gives tokens for a code or a refresh token) and, under /users/@me, the user, the goals, the moves,
// the sleeps and the body events, each answered as {"meta": ..., "data": ...}. Every API call needs
// a valid Bearer token. Each day's moves and sleep and each day's weighing are kept; today's moves
// grow as the user walks (walk()); the lists give the items of the days from start_time to end_time
// (all without them), newest first.
package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class JawboneServer extends OAuth2Server {

    public static final String USER = "Ck3lnbRa7Zw";
    private static final String API = "/nudge/api/v.1.1/users/@me";

    private final String clientId, clientSecret;
    /** Day (yyyyMMdd) -> steps walked that day. */
    private final TreeMap<String, Integer> moves = new TreeMap<>();
    /** Day (yyyyMMdd) -> {light, sound, awake} seconds of the night ending that day. */
    private final TreeMap<String, int[]> sleeps = new TreeMap<>();
    /** Day (yyyyMMdd) -> kg weighed that day. */
    private final TreeMap<String, Double> weights = new TreeMap<>();

    public JawboneServer(String clientId, String clientSecret) throws IOException {
        super(clientId, "jb");
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        walk(1200);
        slept(new Date(), 14400, 10800, 1800);
        weigh(new Date(), 71.4);
    }

    /** Where the app parameters point, with the paths above. */
    public String url() {
        return "http://" + address();
    }

    /** Steps walked today since the last read. */
    public synchronized void walk(int moreSteps) {
        walked(new Date(), moreSteps);
    }

    /** Steps walked on that day. */
    public synchronized void walked(Date day, int moreSteps) {
        moves.merge(day(day.getTime()), moreSteps, Integer::sum);
    }

    /** The night ending on that day: seconds of light and sound sleep, and awake. */
    public synchronized void slept(Date day, int light, int sound, int awake) {
        sleeps.put(day(day.getTime()), new int[] { light, sound, awake });
    }

    /** A weighing on that day (the day's last one is kept). */
    public synchronized void weigh(Date day, double kg) {
        weights.put(day(day.getTime()), kg);
    }

    private static String day(long ms) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(ms));
    }

    @Override
    protected synchronized Reply answer(String method, String path, Map<String, String> query, String body) throws Exception {
        if (path.equals("/auth/oauth2/auth"))
            return authorize(query);
        if (path.equals("/auth/oauth2/token") && method.equals("POST"))
            return token(MyFoxServer.form(body));
        if (!bearer())
            return status(401, "application/json", JSON.writeValueAsString(map("meta", map("code", 401,
                    "error_type", "authentication_error", "error_detail", "You must be logged in to perform that action",
                    "message", "Unauthorized"), "data", map())));
        if (path.equals(API))
            return data(map("xid", USER, "first", "Ann", "last", "Lee"));
        if (path.equals(API + "/goals"))
            return data(map("move_steps", 10000, "sleep_total", 28800, "body_weight", 68.0, "body_weight_intent", 0));
        String from = query.containsKey("start_time") ? day(Long.parseLong(query.get("start_time")) * 1000) : "00000000";
        String to = query.containsKey("end_time") ? day(Long.parseLong(query.get("end_time")) * 1000) : "99999999";
        List<Object> items = new ArrayList<>();
        if (path.equals(API + "/moves"))
            for (Map.Entry<String, Integer> m : moves.subMap(from, true, to, true).descendingMap().entrySet()) {
                int steps = m.getValue();
                items.add(map("xid", "mv-" + m.getKey(), "date", Integer.parseInt(m.getKey()), "title", steps + " steps",
                        "details", map("steps", steps, "km", Math.round(steps * 0.8) / 1000.0, "calories", steps / 20.0, "active_time", steps / 2)));
            }
        else if (path.equals(API + "/sleeps"))
            for (Map.Entry<String, int[]> s : sleeps.subMap(from, true, to, true).descendingMap().entrySet()) {
                int[] d = s.getValue();
                items.add(map("xid", "sl-" + s.getKey(), "date", Integer.parseInt(s.getKey()),
                        "details", map("duration", d[0] + d[1] + d[2], "light", d[0], "sound", d[1], "awake", d[2])));
            }
        else if (path.equals(API + "/body_events"))
            for (Map.Entry<String, Double> w : weights.subMap(from, true, to, true).descendingMap().entrySet())
                items.add(map("xid", "be-" + w.getKey(), "date", Integer.parseInt(w.getKey()), "title", "Weight", "weight", w.getValue()));
        else
            return notFound();
        return data(map("items", items, "size", items.size()));
    }

    private static Reply data(Object data) throws IOException {
        return json(map("meta", map("user_xid", USER, "code", 200, "message", "OK", "time", System.currentTimeMillis() / 1000), "data", data));
    }

    private Reply token(Map<String, String> form) throws IOException {
        String[] tokens = clientId.equals(form.get("client_id")) && clientSecret.equals(form.get("client_secret")) ? grant(form) : null;
        if (tokens == null)
            return status(400, "application/json", "{\"error\":\"invalid_grant\"}");
        return json(map("access_token", tokens[0], "refresh_token", tokens[1], "expires_in", 31536000, "token_type", "Bearer"));
    }
}
