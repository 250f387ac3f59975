// Stand-in for the Fitbit Web API that FlexFitbitConnector.js talks to (app parameters fitbit_api =
// http://127.0.0.1:<port> and fitbit_authorize_uri = <that>/oauth2/authorize): the OAuth2
// authorization (GET /oauth2/authorize answers the user's consent with a redirect carrying a code;
// POST /oauth2/token with the app's client id and secret as HTTP Basic gives tokens for a code or a
// refresh token) and the user's profile, today's activity summary with its goals, the weight log,
// the weight goal and the activity time series. Every API call needs a valid Bearer token; the
// day's activity is kept and grows as the user walks (walk()).
package standin;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FitbitServer extends StandinHttpServer {

    public static final String USER = "3XYZ7A";

    private final String clientId;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private int issued = 0;
    private int steps = 1200, floors = 3;
    private double weight = 71.4;

    public FitbitServer(String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        requireLogin(clientId, clientSecret);
    }

    /** The value of the app parameter fitbit_api. */
    public String url() {
        return "http://" + address();
    }

    /** Steps walked (and floors climbed) since the last read. */
    public synchronized void walk(int moreSteps, int moreFloors) {
        steps += moreSteps;
        floors += moreFloors;
    }

    /** Makes every access token given so far expire (refresh tokens stay valid). */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    @Override
    protected boolean needsLogin(String path) {
        return path.equals("/oauth2/token");
    }

    @Override
    protected Reply answer(String method, String path, Map<String, String> query, String body) throws Exception {
        if (path.equals("/oauth2/authorize"))
            return authorize(query);
        if (path.equals("/oauth2/token") && method.equals("POST"))
            return token(MyFoxServer.form(body));
        String auth = header("Authorization");
        if (auth == null || !accessTokens.contains(auth.replaceFirst("^Bearer ", "")))
            return status(401, "application/json", "{\"errors\":[{\"errorType\":\"expired_token\",\"message\":\"Access token expired\"}]}");
        if (!path.startsWith("/1/user/-/"))
            return notFound();
        String p = path.substring(10);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (p.equals("profile.json"))
            return json(map("user", map("encodedId", USER, "displayName", "Ann", "timezone", "Europe/Paris")));
        if (p.equals("activities/date/" + today + ".json"))
            return json(map("summary", map("steps", steps, "floors", floors, "caloriesOut", 1500 + steps / 20,
                            "distances", new Object[] { map("activity", "total", "distance", steps * 0.0008) }),
                    "goals", map("steps", 10000, "floors", 10, "caloriesOut", 2500, "distance", 8.05)));
        if (p.equals("body/log/weight/date/" + today + "/1m.json"))
            return json(map("weight", new Object[] { map("date", today, "weight", weight + 0.6), map("date", today, "weight", weight) }));
        if (p.equals("body/log/weight/goal.json"))
            return json(map("goal", map("weight", 68.0, "startWeight", 74.0)));
        if (p.startsWith("activities/steps/date/"))
            return json(map("activities-steps", series(p.substring(22).replace(".json", "").split("/"))));
        return notFound();
    }

    /** One value a day from the start day to the end day (at most a week), steps as strings like the API. */
    private Object series(String[] days) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        long end = f.parse(days[1]).getTime();
        List<Object> ret = new ArrayList<>();
        for (long d = f.parse(days[0]).getTime(), i = 0; d <= end && i < 7; d += 86400000L, i++)
            ret.add(map("dateTime", f.format(new Date(d)), "value", String.valueOf(5000 + 1000 * i)));
        return ret;
    }

    private Reply authorize(Map<String, String> query) throws IOException {
        String redirect = query.get("redirect_uri");
        String state = query.get("state") != null ? "&state=" + URLEncoder.encode(query.get("state"), "UTF-8") : "";
        if (!clientId.equals(query.get("client_id")) || !"code".equals(query.get("response_type")))
            return redirect(redirect + "?error=invalid_client" + state);
        String code = "fb-code-" + (++issued);
        codes.add(code);
        return redirect(redirect + "?code=" + code + state);
    }

    private Reply token(Map<String, String> form) throws IOException {
        String grant = String.valueOf(form.get("grant_type"));
        boolean ok = grant.equals("authorization_code") ? codes.remove(form.get("code"))
                : grant.equals("refresh_token") && refreshTokens.remove(form.get("refresh_token"));
        if (!ok)
            return status(400, "application/json", "{\"errors\":[{\"errorType\":\"invalid_grant\"}],\"success\":false}");
        int n = ++issued;
        accessTokens.add("fb-at-" + n);
        refreshTokens.add("fb-rt-" + n);
        return json(map("access_token", "fb-at-" + n, "refresh_token", "fb-rt-" + n, "expires_in", 28800,
                "token_type", "Bearer", "user_id", USER));
    }
}
