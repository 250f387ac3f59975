// Stand-in for Parrot's Flower Power plant cloud as FlowerPowerConnector.js uses it (app parameter
// flowerpower_api = http://127.0.0.1:<port>): /user/v1/authenticate signs the user in with the app's
// client id and secret and the account's login and password (grant_type password, in the query) or
// renews the tokens with a refresh token (grant_type refresh_token, in the query or a form POST);
// GET /user/v4/profile; GET /sensor_data/v3/sync lists the plants (locations) with their sensors;
// GET /sensor_data/v4/garden_locations_status gives each plant's gauges from its sensor's last sample
// (light: the PAR of the samples of the 24 hours up to it, each held until the next, as mol/m²/d);
// GET /sensor_data/v2/sample/location/<id>?from_datetime_utc=&to_datetime_utc= gives the samples held
// in that range. A sample captured (sample()) is reported from then on. Every API call needs a valid
// Bearer token.
package standin;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FlowerPowerServer extends StandinHttpServer {

    public static final String FICUS = "Fk3Lq8Zc1436172847013", BASIL = "Bs7Wm2Xa1436172912775";
    private static final long HOUR = 3600000L;

    private static final class Plant {
        final String nickname, serial;
        final double fertilizer, battery;
        /** Capture time (ms) -> {air temperature °C, PAR µmol/m²/s, soil moisture %}. */
        final TreeMap<Long, double[]> samples = new TreeMap<>();

        Plant(String nickname, String serial, double fertilizer, double battery) {
            this.nickname = nickname;
            this.serial = serial;
            this.fertilizer = fertilizer;
            this.battery = battery;
        }
    }

    private final String clientId, clientSecret, login, password;
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, Plant> plants = new LinkedHashMap<>();
    private int issued = 0;

    public FlowerPowerServer(String clientId, String clientSecret, String login, String password) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.login = login;
        this.password = password;
        plants.put(FICUS, new Plant("Ficus", "9003B7E7A8B2", 1.2, 80));
        plants.put(BASIL, new Plant("Basil", "9003B7E7A8C4", 0.4, 55));
        long now = System.currentTimeMillis();
        for (int h = 3; h >= 1; h--) {
            sample(FICUS, now - h * HOUR, 24 - h, 150 * (5 - h), 27 + h);
            sample(BASIL, now - h * HOUR, 21 - h, 100, 40 + h);
        }
    }

    /** The value of the app parameter flowerpower_api. */
    public String url() {
        return "http://" + address();
    }

    /** The plant's sensor captures a sample at that time (ms). */
    public synchronized void sample(String location, long time, double celsius, double par, double moisture) {
        plants.get(location).samples.put(time / 1000 * 1000, new double[] { celsius, par, moisture });
    }

    @Override
    protected Reply answer(String method, String path, Map<String, String> query, String body) throws Exception {
        if (path.equals("/user/v1/authenticate"))
            return authenticate(method.equals("POST") ? MyFoxServer.form(body) : query);
        String auth = header("Authorization");
        if (auth == null || !accessTokens.contains(auth.replaceFirst("^Bearer ", "")))
            return status(401, "application/json", "{\"error\":\"invalid_token\"}");
        if (!method.equals("GET"))
            return notFound();
        List<Object> list = new ArrayList<>();
        if (path.equals("/user/v4/profile"))
            return json(map("user_profile", map("username", login, "email", login)));
        if (path.equals("/sensor_data/v3/sync")) {
            for (Map.Entry<String, Plant> e : plants.entrySet())
                list.add(map("location_identifier", e.getKey(), "plant_nickname", e.getValue().nickname, "sensor_serial", e.getValue().serial));
            return json(map("locations", list));
        }
        if (path.equals("/sensor_data/v4/garden_locations_status")) {
            for (Map.Entry<String, Plant> e : plants.entrySet())
                list.add(status(e.getKey(), e.getValue()));
            return json(map("locations", list));
        }
        String prefix = "/sensor_data/v2/sample/location/";
        Plant p = path.startsWith(prefix) ? plants.get(path.substring(prefix.length())) : null;
        if (p == null)
            return notFound();
        long from = Instant.parse(query.get("from_datetime_utc")).toEpochMilli(), to = Instant.parse(query.get("to_datetime_utc")).toEpochMilli();
        for (Map.Entry<Long, double[]> s : p.samples.subMap(from, true, to, true).entrySet())
            list.add(map("capture_datetime_utc", Instant.ofEpochMilli(s.getKey()).truncatedTo(ChronoUnit.SECONDS).toString(),
                    "air_temperature_celsius", s.getValue()[0], "par_umole_m2s", s.getValue()[1], "vwc_percent", s.getValue()[2]));
        return json(map("location_identifier", path.substring(prefix.length()), "samples", list));
    }

    private Reply authenticate(Map<String, String> p) throws IOException {
        String grant = String.valueOf(p.get("grant_type"));
        boolean ok = clientId.equals(p.get("client_id")) && clientSecret.equals(p.get("client_secret"))
                && (grant.equals("password") ? login.equals(p.get("username")) && password.equals(p.get("password"))
                        : grant.equals("refresh_token") && refreshTokens.remove(p.get("refresh_token")));
        if (!ok)
            return status(401, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid credentials\"}");
        int n = ++issued;
        accessTokens.add("fp-at-" + n);
        refreshTokens.add("fp-rt-" + n);
        return json(map("access_token", "fp-at-" + n, "refresh_token", "fp-rt-" + n, "expires_in", 2592000, "token_type", "bearer"));
    }

    /** The plant's gauges: the last sample's values, the light of the 24 hours up to it, fertilizer and battery. */
    private static Map<String, Object> status(String location, Plant p) {
        double[] last = p.samples.lastEntry().getValue();
        double mol = 0;
        for (Map.Entry<Long, double[]> s : p.samples.tailMap(p.samples.lastKey() - 24 * HOUR).entrySet()) {
            Long next = p.samples.higherKey(s.getKey());
            if (next != null)
                mol += s.getValue()[1] * (next - s.getKey()) / 1000 / 1e6;
        }
        return map("location_identifier", location, "air_temperature", gauge(last[0], 10, 32), "light", gauge(mol, 2, 12),
                "soil_moisture", gauge(last[2], 15, 50), "fertilizer", gauge(p.fertilizer, 0.5, 2.5), "battery", gauge(p.battery, 10, 100));
    }

    private static Map<String, Object> gauge(double value, double min, double max) {
        return map("gauge_values", map("current_value", value, "min_threshold", min, "max_threshold", max));
    }
}
