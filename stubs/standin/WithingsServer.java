// Stand-in for the Withings cloud as WithingsConnector.js uses it: the OAuth 1 steps under
// /account (app parameter withings_oauth = http://127.0.0.1:<port>/account; the authorize page's
// redirect also names the user, see OAuth1Server) and the measure API (withings_api =
// http://127.0.0.1:<port>): action=getmeas gives the user's measure groups (weight, fat ratio,
// heart pulse, each as value and power of ten), newest first, filtered by date, category, type and
// limit. Each weighing on the scale (weigh()) adds a group. Every call must be signed with the
// app's keys and the user's access token; answers carry Withings' status codes.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WithingsServer extends OAuth1Server {

    public static final int WEIGHT = 1, FAT_RATIO = 6, PULSE = 11;

    private final String userid;
    /** Measure groups, oldest first: {date (s), weight (g), fat ratio (1/100 %), pulse (bpm)}. */
    private final List<long[]> groups = new ArrayList<>();

    public WithingsServer(String consumerKey, String consumerSecret, String userid) throws IOException {
        super(consumerKey, consumerSecret, "/account/request_token", "/account/authorize", "/account/access_token");
        this.userid = userid;
    }

    /** The value of the app parameter withings_oauth. */
    public String oauthUrl() {
        return url() + "/account";
    }

    /** The user steps on the scale at this time (s). */
    public synchronized void weigh(long date, double kg, double fatRatio, int pulse) {
        groups.add(new long[] { date, Math.round(kg * 1000), Math.round(fatRatio * 100), pulse });
    }

    @Override
    protected String authorizedParams() {
        return "&userid=" + userid;
    }

    @Override
    protected Reply refused(String problem) throws IOException {
        return json(map("status", 342, "error", "The signature (using Oauth) is invalid: " + problem));
    }

    @Override
    protected Reply api(String method, String path, Map<String, String> query, String token) throws Exception {
        if (!path.equals("/measure"))
            return notFound();
        if (!"getmeas".equals(query.get("action")))
            return json(map("status", 2554, "error", "Unknown action"));
        if (!userid.equals(query.get("userid")))
            return json(map("status", 247, "error", "The userid provided is absent, or incorrect"));
        long start = number(query.get("startdate"), 0), end = number(query.get("enddate"), Long.MAX_VALUE);
        long type = number(query.get("meastype"), 0), limit = number(query.get("limit"), Long.MAX_VALUE);
        List<Object> ret = new ArrayList<>();
        // Only real measures (category 1) are kept: no objectives (category 2)
        if (number(query.get("category"), 1) == 1)
            for (int i = groups.size() - 1; i >= 0 && ret.size() < limit; i--) {
                long[] g = groups.get(i);
                if (g[0] < start || g[0] > end)
                    continue;
                List<Object> measures = new ArrayList<>();
                if (type == 0 || type == WEIGHT)
                    measures.add(map("value", g[1], "type", WEIGHT, "unit", -3));
                if (type == 0 || type == FAT_RATIO)
                    measures.add(map("value", g[2], "type", FAT_RATIO, "unit", -2));
                if (type == 0 || type == PULSE)
                    measures.add(map("value", g[3], "type", PULSE, "unit", 0));
                ret.add(map("grpid", i + 1, "attrib", 0, "date", g[0], "category", 1, "measures", measures));
            }
        return json(map("status", 0, "body", map("updatetime", System.currentTimeMillis() / 1000,
                "timezone", "Europe/Paris", "measuregrps", ret)));
    }

    private static long number(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
