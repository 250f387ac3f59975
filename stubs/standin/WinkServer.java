// Stand-in for the Wink cloud API in front of a Wink hub, as WinkConnector.js uses it (app
// parameter wink_api = http://127.0.0.1:<port>): POST /oauth2/token signs the user in with the
// app's client id and secret and the account's email and password; GET /users/me/wink_devices lists
// the hub's devices (a light bulb, a switch, a lock and a door sensor) with their last readings;
// PUT /<route>/<id>/desired_state (light_bulbs, binary_switches, locks) sets what a device should
// do, which it does at once, so the next reading reports it. Every API call needs a valid Bearer token.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WinkServer extends StandinHttpServer {

    private static final class Device {
        final String type, name;
        final List<String> fields;
        final Map<String, Object> reading = new LinkedHashMap<>();
        final Map<String, Object> desired = new LinkedHashMap<>();

        Device(String type, String name, String... fields) {
            this.type = type;
            this.name = name;
            this.fields = Arrays.asList(fields);
            reading.put("connection", true);
        }
    }

    /** The route of each object type that takes a desired state. */
    private static final Map<String, String> ROUTES = new LinkedHashMap<>();
    static {
        ROUTES.put("light_bulbs", "light_bulb");
        ROUTES.put("binary_switches", "binary_switch");
        ROUTES.put("locks", "lock");
    }

    private final String clientId, clientSecret, email, password;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private int issued = 0;

    public WinkServer(String clientId, String clientSecret, String email, String password) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.email = email;
        this.password = password;
        Device bulb = device("11", new Device("light_bulb", "Porch light", "powered", "brightness"));
        bulb.reading.put("powered", false);
        bulb.reading.put("brightness", 1.0);
        device("12", new Device("binary_switch", "Coffee maker", "powered")).reading.put("powered", false);
        Device lock = device("13", new Device("lock", "Front door lock", "locked"));
        lock.reading.put("locked", true);
        lock.reading.put("battery", 0.8);
        Device door = device("14", new Device("sensor_pod", "Back door"));
        door.reading.put("opened", false);
        door.reading.put("battery", 0.9);
    }

    /** The value of the app parameter wink_api. */
    public String url() {
        return "http://" + address();
    }

    /** A field of a device's last reading. */
    public synchronized Object reading(String id, String field) {
        return devices.get(id).reading.get(field);
    }

    /** The door sensor sees the door opened or closed. */
    public synchronized void setOpened(String id, boolean opened) {
        devices.get(id).reading.put("opened", opened);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Reply answer(String method, String path, Map<String, String> query, String body) throws Exception {
        if (path.equals("/oauth2/token") && method.equals("POST"))
            return token(JSON.readValue(body, Map.class));
        String auth = header("Authorization");
        if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", "")))
            return status(401, "application/json", "{\"data\":{},\"errors\":[\"Invalid access token\"],\"pagination\":{}}");
        if (path.equals("/users/me/wink_devices") && method.equals("GET")) {
            List<Object> list = new ArrayList<>();
            for (String id : devices.keySet())
                list.add(describe(id));
            return json(map("data", list, "errors", new Object[0], "pagination", map("count", list.size())));
        }
        String[] p = path.substring(1).split("/");
        if (p.length == 3 && p[2].equals("desired_state") && method.equals("PUT") && ROUTES.containsKey(p[0])
                && devices.containsKey(p[1]) && devices.get(p[1]).type.equals(ROUTES.get(p[0])))
            return desire(p[1], (Map<String, Object>) JSON.readValue(body, Map.class).get("desired_state"));
        return status(404, "application/json", "{\"data\":{},\"errors\":[\"Not found\"],\"pagination\":{}}");
    }

    private Reply token(Map<String, Object> form) throws IOException {
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))
                || !"password".equals(form.get("grant_type")) || !email.equals(form.get("username"))
                || !password.equals(form.get("password")))
            return status(401, "application/json", "{\"data\":{},\"errors\":[\"Invalid username and/or password\"],\"pagination\":{}}");
        String token = "wk-at-" + (++issued);
        tokens.add(token);
        return json(map("data", map("access_token", token, "refresh_token", "wk-rt-" + issued, "token_type", "bearer"),
                "errors", new Object[0], "pagination", map()));
    }

    /** The device takes the fields it knows of the desired state; any other field is refused. */
    private Reply desire(String id, Map<String, Object> state) throws IOException {
        Device d = devices.get(id);
        if (state == null || !d.fields.containsAll(state.keySet()))
            return status(400, "application/json", "{\"data\":{},\"errors\":[\"Invalid desired state\"],\"pagination\":{}}");
        d.desired.putAll(state);
        d.reading.putAll(state);
        return json(map("data", describe(id), "errors", new Object[0], "pagination", map()));
    }

    private Map<String, Object> describe(String id) {
        Device d = devices.get(id);
        return map("object_type", d.type, "object_id", id, "name", d.name, "desired_state", new LinkedHashMap<>(d.desired),
                "last_reading", new LinkedHashMap<>(d.reading));
    }

    private Device device(String id, Device d) {
        devices.put(id, d);
        return d;
    }
}
