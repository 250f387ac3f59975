// Stand-in for the Koubachi plant-care cloud API v2 that IHConn_Koubachi talks to (the app
// parameter koubachi_api = http://127.0.0.1:<port>/v2/): GET user?email=&password= (login, gives the
// user's credentials), plants, user/smart_devices and plants/<id>/readings with user_credentials=,
// and PUT plants/<id>/tasks (a care action). It keeps the plants with their pending advices and the
// sensor readings; a care action clears the advice it answers and changes the readings.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves /v2/ requests that carry any app_key from the plants in insertion order. GET user checks
 * the email and password and gives the fixed credentials token, and every other call must carry
 * that token as user_credentials. Plant lists, sensor devices and readings are built from each
 * Plant's fields: temperature is sent in kelvin, and each series ends at the current value after
 * rising one unit per hour. A PUT of a care action records it and clears the matching pending
 * flag, and water.performed also sets moisture to 80.
 */
public class KoubachiServer extends StandinHttpServer {

    public static final int USER_ID = 42;
    private static final String CREDS = "creds-" + USER_ID;

    private static final class Plant {
        String name, location, sensorMac;
        boolean waterPending, mistPending, fertilizerPending;
        double moisture = 30.0, temperature = 21.5, light = 800.0;
        final List<String> tasks = new ArrayList<>();
    }

    private final String email, password;
    private final Map<Integer, Plant> plants = new LinkedHashMap<>();

    public KoubachiServer(String email, String password) throws IOException {
        this.email = email;
        this.password = password;
    }

    /** The value of the app parameter koubachi_api. */
    public String apiUrl() {
        return "http://" + address() + "/v2/";
    }

    /** A plant; a non-null sensorMac has a sensor attached to it. */
    public synchronized void addPlant(int id, String name, String location, String sensorMac, boolean waterPending) {
        Plant p = new Plant();
        p.name = name;
        p.location = location;
        p.sensorMac = sensorMac;
        p.waterPending = waterPending;
        plants.put(id, p);
    }

    public synchronized void setMoisture(int plantId, double value) {
        plants.get(plantId).moisture = value;
    }

    /** Care actions done on the plant, in order. */
    public synchronized List<String> tasks(int plantId) {
        return new ArrayList<>(plants.get(plantId).tasks);
    }

    @Override
    protected Reply answer(String method, String path, Map<String, String> query, String body) throws Exception {
        if (!path.startsWith("/v2/") || query.get("app_key") == null)
            return notFound();
        String p = path.substring(4);
        if (p.equals("user") && method.equals("GET")) {
            if (!email.equals(query.get("email")) || !password.equals(query.get("password")))
                return status(401, "application/json", "{\"error\":\"invalid email or password\"}");
            return json(map("user", map("id", USER_ID, "first_name", "Ann", "single_access_token", CREDS)));
        }
        if (!CREDS.equals(query.get("user_credentials")))
            return status(401, "application/json", "{\"error\":\"invalid credentials\"}");
        if (p.equals("plants") && method.equals("GET")) {
            List<Object> ret = new ArrayList<>();
            for (Map.Entry<Integer, Plant> e : plants.entrySet()) {
                Plant pl = e.getValue();
                ret.add(map("plant", map("id", e.getKey(), "name", pl.name, "location", pl.location, "note", "",
                        "vdm_water_pending", pl.waterPending, "vdm_water_instruction", pl.waterPending ? "Water now" : "",
                        "vdm_mist_pending", pl.mistPending, "vdm_mist_instruction", "",
                        "vdm_fertilizer_pending", pl.fertilizerPending, "vdm_fertilizer_instruction", "",
                        "vdm_temperature_pending", false, "vdm_light_pending", false,
                        "vdm_calibration_start_pending", false)));
            }
            return json(ret);
        }
        if (p.equals("user/smart_devices") && method.equals("GET")) {
            List<Object> ret = new ArrayList<>();
            for (Map.Entry<Integer, Plant> e : plants.entrySet()) {
                Plant pl = e.getValue();
                if (pl.sensorMac == null)
                    continue;
                List<Object> linked = new ArrayList<>();
                linked.add(map("id", e.getKey()));
                ret.add(map("device", map("mac_address", pl.sensorMac,
                        "recent_soilmoisture_reading_value", pl.moisture + "%",
                        "recent_temperature_reading_value", pl.temperature + "°C",
                        "recent_light_reading_value", pl.light + " lx",
                        "last_transmission", "2024-05-01T10:00:00+02:00", "next_transmission", "2024-05-01T11:00:00+02:00",
                        "associated_since", "2024-01-15T09:30:00+01:00", "plants", linked)));
            }
            return json(ret);
        }
        String[] parts = p.split("/");
        if (parts.length == 3 && parts[0].equals("plants")) {
            Plant pl = plants.get(Integer.valueOf(parts[1]));
            if (pl == null)
                return notFound();
            if (parts[2].equals("tasks") && method.equals("PUT"))
                return task(pl, body);
            if (parts[2].equals("readings") && method.equals("GET"))
                return json(map("sensors", new Object[] {
                        sensor(7, pl.temperature + 273.15), sensor(12, pl.moisture), sensor(8, pl.light) }));
        }
        return notFound();
    }

    private Reply task(Plant pl, String body) throws Exception {
        String action = JSON.readTree(body).path("care_action").path("action_type").asText("");
        if (!action.matches("(water|mist|fertilize|put_into_light|put_into_shade|heat_plant|cool_plant)\\.(performed|skipped)"))
            return status(422, "application/json", "{\"error\":\"unknown action_type\"}");
        pl.tasks.add(action);
        if (action.equals("water.performed")) {
            pl.waterPending = false;
            pl.moisture = 80.0;
        } else if (action.startsWith("mist.")) {
            pl.mistPending = false;
        } else if (action.startsWith("fertilize.")) {
            pl.fertilizerPending = false;
        }
        return json(map("care_action", map("action_type", action)));
    }

    /** Readings of one sensor type over the last three hours: [time ms, value] pairs. */
    private static Map<String, Object> sensor(int type, double last) {
        long now = System.currentTimeMillis();
        List<Object> data = new ArrayList<>();
        for (int h = 2; h >= 0; h--)
            data.add(new Object[] { now - h * 3600000L, last - h });
        return map("sensor", map("sensor_type_id", type, "data", data));
    }
}
