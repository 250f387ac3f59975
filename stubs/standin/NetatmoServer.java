// Stand-in for the Netatmo cloud that IHConn_Netatmo and IHConn_NetatmoTherm talk to: its OAuth2
// token endpoint (POST /oauth2/token, password and refresh_token grants with the app's client id and
// secret; app parameter netatmo_token_uri) and its API (app parameter netatmo_api =
// http://127.0.0.1:<port>/api/): devicelist (a weather station with an outdoor module and a rain
// gauge, or a relay with a thermostat, by app_type), getmeasure (last values, or a series over the
// asked range, a point a scale's step from the values held then), getthermstate and setthermpoint.
// Every API call needs a valid access_token; the measures (with the values they held over time) and
// the thermostat's mode and set point are kept, and a set point or mode sent changes what is read next.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetatmoServer extends StandinHttpServer {

    public static final String STATION = "70:ee:50:00:00:01", OUTDOOR = "02:00:00:00:00:01", RAIN = "05:00:00:00:00:01";
    public static final String RELAY = "70:ee:50:00:00:99", THERM = "04:00:00:00:00:01";

    private final String clientId, clientSecret, login, password;
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private int issued = 0;

    /** Module (the station: "") + "/" + measure type -> the values it held. */
    private final Map<String, History> measures = new HashMap<>();
    /** A series' step (s) at each scale of getmeasure; the finest ("max") is the half hour the station measures at. */
    private static final Map<String, Long> STEPS = new HashMap<>();
    static {
        STEPS.put("max", 1800L);
        STEPS.put("30min", 1800L);
        STEPS.put("3hours", 10800L);
        STEPS.put("1day", 86400L);
    }
    private String mode = "program";
    private long endTime = 0;

    public NetatmoServer(String clientId, String clientSecret, String login, String password) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.login = login;
        this.password = password;
        Object[] first = {"/Temperature", 21.0, "/Humidity", 45.0, "/CO2", 600.0, "/Pressure", 1013.2, "/Noise", 38.0,
                OUTDOOR + "/Temperature", 8.5, OUTDOOR + "/Humidity", 80.0, RAIN + "/Rain", 0.5, RAIN + "/sum_rain", 42.0,
                THERM + "/Temperature", 19.0, THERM + "/Sp_Temperature", 19.5};
        for (int i = 0; i < first.length; i += 2)
            measures.put((String) first[i], new History((Double) first[i + 1]));
    }

    /** The value of the app parameter netatmo_token_uri. */
    public String tokenUri() {
        return "http://" + address() + "/oauth2/token";
    }

    /** The value of the app parameter netatmo_api. */
    public String apiUrl() {
        return "http://" + address() + "/api/";
    }

    public synchronized void setOutdoorTemperature(double t) { measures.get(OUTDOOR + "/Temperature").hold(t); }
    public synchronized String thermMode() { return mode; }
    public synchronized double thermSetPoint() { return measures.get(THERM + "/Sp_Temperature").last(); }
    public synchronized long thermEndTime() { return endTime; }
    /** Makes every access token given so far expire (refresh tokens stay valid). */
    public synchronized void expireAccessTokens() { accessTokens.clear(); }

    @Override
    protected Reply answer(String method, String path, Map<String, String> query, String body) throws Exception {
        if (path.equals("/oauth2/token") && method.equals("POST"))
            return token(MyFoxServer.form(body));
        if (!path.startsWith("/api/"))
            return notFound();
        if (!accessTokens.contains(query.get("access_token")))
            return status(403, "application/json", "{\"error\":{\"code\":2,\"message\":\"Invalid access token\"}}");
        switch (path.substring(5)) {
            case "devicelist":
                return ok(devicelist(query.get("app_type")));
            case "getmeasure":
                return ok(measures(query));
            case "getthermstate":
                if (!RELAY.equals(query.get("device_id")) || !THERM.equals(query.get("module_id")))
                    return notFound();
                return ok(map("setpoint", map("setpoint_mode", mode, "setpoint_temp", thermSetPoint()),
                        "measured", map("temperature", measures.get(THERM + "/Temperature").last(), "setpoint_temp", thermSetPoint(),
                                "time", System.currentTimeMillis() / 1000)));
            case "setthermpoint":
                return setThermPoint(query);
        }
        return notFound();
    }

    private Reply setThermPoint(Map<String, String> q) throws IOException {
        String m = String.valueOf(q.get("setpoint_mode"));
        if (!RELAY.equals(q.get("device_id")) || !THERM.equals(q.get("module_id"))
                || !Arrays.asList("program", "away", "hg", "manual", "off", "max").contains(m))
            return status(400, "application/json", "{\"error\":{\"code\":21,\"message\":\"Invalid params\"}}");
        if (m.equals("manual")) {
            if (q.get("setpoint_temp") == null || q.get("setpoint_endtime") == null)
                return status(400, "application/json", "{\"error\":{\"code\":21,\"message\":\"Missing setpoint\"}}");
            measures.get(THERM + "/Sp_Temperature").hold(Double.parseDouble(q.get("setpoint_temp")));
        }
        endTime = q.get("setpoint_endtime") != null ? Long.parseLong(q.get("setpoint_endtime")) : 0;
        mode = m;
        return json(map("status", "ok", "time_exec", "0.02"));
    }

    private Object devicelist(String appType) {
        if ("app_thermostat".equals(appType))
            return map("devices", new Object[] { map("_id", RELAY, "station_name", "Flat", "module_name", "Relay", "type", "NAPlug",
                            "modules", new String[] { THERM }, "place", map("country", "FR", "timezone", "Europe/Paris")) },
                    "modules", new Object[] { map("_id", THERM, "main_device", RELAY, "module_name", "Thermostat", "type", "NATherm1") });
        return map("devices", new Object[] { map("_id", STATION, "station_name", "Home", "module_name", "Indoor", "type", "NAMain",
                        "modules", new String[] { OUTDOOR, RAIN }, "place", map("country", "FR", "timezone", "Europe/Paris")) },
                "modules", new Object[] { map("_id", OUTDOOR, "main_device", STATION, "module_name", "Outdoor", "type", "NAModule1"),
                        map("_id", RAIN, "main_device", STATION, "module_name", "Rain gauge", "type", "NAModule3") });
    }

    /**
     * Values in the order of the requested types (Temperature,Humidity,CO2,...), null where a module
     * has none: the last ones, or a series of the values held a step apart after date_begin up to date_end.
     */
    private Object measures(Map<String, String> q) {
        long now = System.currentTimeMillis() / 1000;
        if ("last".equals(q.get("date_end")))
            return new Object[] { map("beg_time", now, "step_time", 0, "value", new Object[] { row(q, System.currentTimeMillis()) }) };
        long begin = Long.parseLong(q.get("date_begin")), end = Long.parseLong(q.get("date_end"));
        long step = STEPS.getOrDefault(q.get("scale"), 1800L);
        List<Object> values = new ArrayList<>();
        for (long t = begin + step; t <= end; t += step)
            values.add(row(q, t * 1000));
        return new Object[] { map("beg_time", begin, "step_time", step, "value", values) };
    }

    /** The values held at this time (ms). */
    private List<Double> row(Map<String, String> q, long time) {
        String module = q.get("module_id") == null ? "" : q.get("module_id");
        List<Double> row = new ArrayList<>();
        for (String type : String.valueOf(q.get("type")).split(",")) {
            History h = measures.get(module + "/" + type);
            row.add(h == null ? null : h.at(time));
        }
        return row;
    }

    private Reply token(Map<String, String> form) throws IOException {
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret")))
            return status(400, "application/json", "{\"error\":\"invalid_client\"}");
        String grant = String.valueOf(form.get("grant_type"));
        boolean ok = grant.equals("refresh_token") ? refreshTokens.remove(form.get("refresh_token"))
                : grant.equals("password") && login.equals(form.get("username")) && password.equals(form.get("password"));
        if (!ok)
            return status(400, "application/json", "{\"error\":\"invalid_grant\"}");
        int n = ++issued;
        accessTokens.add("nt-at-" + n);
        refreshTokens.add("nt-rt-" + n);
        return json(map("access_token", "nt-at-" + n, "refresh_token", "nt-rt-" + n, "expire_in", 10800, "expires_in", 10800,
                "scope", new String[] { "read_station", "read_thermostat", "write_thermostat" }));
    }

    private static Reply ok(Object body) throws IOException {
        return json(map("status", "ok", "time_server", System.currentTimeMillis() / 1000, "body", body));
    }
}
