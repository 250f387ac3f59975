// Stand-in for the Fitbit Web API that FlexFitbitConnector.js talks to (app parameters fitbit_api =
// http://127.0.0.1:<port> and fitbit_authorize_uri = <that>/oauth2/authorize): the OAuth2
// authorization (GET /oauth2/authorize answers the user's consent with a redirect carrying a code;
// POST /oauth2/token with the app's client id and secret as HTTP Basic gives tokens for a code or a
// refresh token) and the user's profile, today's activity summary with its goals, the weight log,
// the weight goal and the activity time series (steps, floors, distance, calories). Every API call
// needs a valid Bearer token; each day's activity is kept, today's grows as the user walks (walk()),
// and the time series give each asked day's from it.
package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FitbitServer extends OAuth2Server {

    public static final String USER = "3XYZ7A";

    /** Day (yyyy-MM-dd) -> {steps, floors} walked that day. */
    private final Map<String, int[]> days = new HashMap<>();
    private double weight = 71.4;

    public FitbitServer(String clientId, String clientSecret) throws IOException {
        super(clientId, "fb");
        requireLogin(clientId, clientSecret);
        walk(1200, 3);
    }

    /** The value of the app parameter fitbit_api. */
    public String url() {
        return "http://" + address();
    }

    /** Steps walked (and floors climbed) today since the last read. */
    public synchronized void walk(int moreSteps, int moreFloors) {
        walked(new Date(), moreSteps, moreFloors);
    }

    /** Steps walked (and floors climbed) on that day. */
    public synchronized void walked(Date day, int moreSteps, int moreFloors) {
        int[] d = held(day);
        d[0] += moreSteps;
        d[1] += moreFloors;
        days.put(new SimpleDateFormat("yyyy-MM-dd").format(day), d);
    }

    /** {steps, floors} walked that day. */
    private int[] held(Date day) {
        return days.getOrDefault(new SimpleDateFormat("yyyy-MM-dd").format(day), new int[2]);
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
        if (!bearer())
            return status(401, "application/json", "{\"errors\":[{\"errorType\":\"expired_token\",\"message\":\"Access token expired\"}]}");
        if (!path.startsWith("/1/user/-/"))
            return notFound();
        String p = path.substring(10);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (p.equals("profile.json"))
            return json(map("user", map("encodedId", USER, "displayName", "Ann", "timezone", "Europe/Paris")));
        int[] walked = held(new Date());
        if (p.equals("activities/date/" + today + ".json"))
            return json(map("summary", map("steps", walked[0], "floors", walked[1], "caloriesOut", 1500 + walked[0] / 20,
                            "distances", new Object[] { map("activity", "total", "distance", walked[0] * 0.0008) }),
                    "goals", map("steps", 10000, "floors", 10, "caloriesOut", 2500, "distance", 8.05)));
        if (p.equals("body/log/weight/date/" + today + "/1m.json"))
            return json(map("weight", new Object[] { map("date", today, "weight", weight + 0.6), map("date", today, "weight", weight) }));
        if (p.equals("body/log/weight/goal.json"))
            return json(map("goal", map("weight", 68.0, "startWeight", 74.0)));
        String[] series = p.replace(".json", "").split("/");
        if (series.length == 5 && series[0].equals("activities") && series[2].equals("date")
                && Arrays.asList("steps", "floors", "distance", "calories").contains(series[1]))
            return json(map("activities-" + series[1], series(series[1], series[3], series[4])));
        return notFound();
    }

    /** One value a day from the start day to the end day, from the activity of each day, as strings like the API. */
    private Object series(String resource, String from, String to) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        List<Object> ret = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        for (c.setTime(f.parse(from)); !c.getTime().after(f.parse(to)); c.add(Calendar.DAY_OF_MONTH, 1)) {
            int[] walked = held(c.getTime());
            double value = resource.equals("steps") ? walked[0] : resource.equals("floors") ? walked[1]
                    : resource.equals("distance") ? walked[0] * 0.0008 : 1500 + walked[0] / 20;
            ret.add(map("dateTime", f.format(c.getTime()), "value", resource.equals("distance") ? String.valueOf(value) : String.valueOf((int) value)));
        }
        return ret;
    }

    private Reply token(Map<String, String> form) throws IOException {
        String[] tokens = grant(form);
        if (tokens == null)
            return status(400, "application/json", "{\"errors\":[{\"errorType\":\"invalid_grant\"}],\"success\":false}");
        return json(map("access_token", tokens[0], "refresh_token", tokens[1], "expires_in", 28800,
                "token_type", "Bearer", "user_id", USER));
    }
}
