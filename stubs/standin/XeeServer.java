// Stand-in for the Xee API v3 (connected cars) that XeeConnector.js talks to (app parameters
// xee_api = url() = http://127.0.0.1:<port>/v3, xee_authorize_uri = <that>/auth/auth and
// xee_token_uri = <that>/auth/access_token):
// the OAuth2 authorization (GET /v3/auth/auth answers the user's consent with a redirect carrying a
// code, an unknown client gets an error; POST /v3/auth/access_token with the app's client id and
// secret as HTTP Basic gives tokens for a code or a refresh token), the user (/v3/users/me), the
// user's cars, each car's status (its location and the last record of each signal) and its signal
// records over a range. Every API call needs a valid Bearer token. Each car keeps every signal
// record with its date; record() adds one, drive() moves the car, adds to its odometer and burns fuel.
package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class XeeServer extends OAuth2Server {

    public static final int USER = 4242;

    /** A car: its description, where it is, and each signal's records (time ms -> value). */
    private static final class Car {
        final Map<String, Object> info;
        double latitude, longitude;
        long located = System.currentTimeMillis();
        final Map<String, TreeMap<Long, Double>> signals = new LinkedHashMap<>();

        Car(Map<String, Object> info) {
            this.info = info;
        }
    }

    private final Map<Integer, Car> cars = new LinkedHashMap<>();

    public XeeServer(String clientId, String clientSecret) throws IOException {
        super(clientId, "xee");
        requireLogin(clientId, clientSecret);
    }

    /** The value of the app parameter xee_api. */
    public String url() {
        return "http://" + address() + "/v3";
    }

    public synchronized void addCar(int id, String name, String make, String model, String plate, double latitude, double longitude) {
        Car c = new Car(map("id", id, "name", name, "make", make, "model", model, "numberPlate", plate));
        c.latitude = latitude;
        c.longitude = longitude;
        cars.put(id, c);
    }

    /** A record of one of the car's signals (Odometer, FuelLevel, BatteryVoltage, LockSts...) at that time (ms). */
    public synchronized void record(int car, String signal, double value, long time) {
        cars.get(car).signals.computeIfAbsent(signal, k -> new TreeMap<>()).put(time, value);
    }

    public void record(int car, String signal, double value) {
        record(car, signal, value, System.currentTimeMillis());
    }

    /** The car drives km to (latitude, longitude): its odometer grows, it burns 6 l/100 km of a 50 l tank. */
    public synchronized void drive(int car, double km, double latitude, double longitude) {
        Car c = cars.get(car);
        long now = System.currentTimeMillis();
        record(car, "Odometer", c.signals.get("Odometer").lastEntry().getValue() + km, now);
        record(car, "FuelLevel", Math.max(0, c.signals.get("FuelLevel").lastEntry().getValue() - km * 0.12), now);
        c.latitude = latitude;
        c.longitude = longitude;
        c.located = now;
    }

    @Override
    protected boolean needsLogin(String path) {
        return path.equals("/v3/auth/access_token");
    }

    @Override
    protected Reply answer(String method, String path, Map<String, String> query, String body) throws Exception {
        if (path.equals("/v3/auth/auth"))
            return authorize(query);
        if (path.equals("/v3/auth/access_token") && method.equals("POST"))
            return token(MyFoxServer.form(body));
        if (!bearer())
            return status(401, "application/json", "[{\"type\":\"AUTHENTICATION_ERROR\",\"message\":\"Token has expired\"}]");
        if (path.equals("/v3/users/me"))
            return json(map("id", USER, "firstName", "Ann", "lastName", "Martin"));
        if (path.equals("/v3/users/me/cars")) {
            List<Object> ret = new ArrayList<>();
            for (Car c : cars.values())
                ret.add(c.info);
            return json(ret);
        }
        String[] p = path.split("/");
        Car car = p.length == 5 && p[2].equals("cars") ? cars.get(Integer.valueOf(p[3])) : null;
        if (car == null)
            return notFound();
        if (p[4].equals("status")) {
            List<Object> last = new ArrayList<>();
            for (Map.Entry<String, TreeMap<Long, Double>> s : car.signals.entrySet())
                last.add(signal(s.getKey(), s.getValue().lastEntry()));
            return json(map("location", map("latitude", car.latitude, "longitude", car.longitude, "date", date(car.located)),
                    "signals", last));
        }
        if (p[4].equals("signals")) {
            long begin = query.containsKey("begin") ? Instant.parse(query.get("begin")).toEpochMilli() : 0;
            long end = query.containsKey("end") ? Instant.parse(query.get("end")).toEpochMilli() : Long.MAX_VALUE;
            List<String> names = query.containsKey("name") ? Arrays.asList(query.get("name").split(",")) : null;
            List<Object> ret = new ArrayList<>();
            for (Map.Entry<String, TreeMap<Long, Double>> s : car.signals.entrySet())
                if (names == null || names.contains(s.getKey()))
                    for (Map.Entry<Long, Double> r : s.getValue().subMap(begin, true, end, true).entrySet())
                        ret.add(signal(s.getKey(), r));
            return json(ret);
        }
        return notFound();
    }

    private static Map<String, Object> signal(String name, Map.Entry<Long, Double> record) {
        return map("name", name, "value", record.getValue(), "date", date(record.getKey()));
    }

    private static String date(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    private Reply token(Map<String, String> form) throws IOException {
        String[] tokens = grant(form);
        if (tokens == null)
            return status(400, "application/json", "{\"error\":\"invalid_grant\"}");
        return json(map("access_token", tokens[0], "refresh_token", tokens[1], "expires_in", 3600, "token_type", "Bearer"));
    }
}
