// Stand-in for the SmartThings REST API that SmartThingsConnector.js talks to (app parameter
// smartthings_api = http://127.0.0.1:<port>/v1): GET /locations, /locations/<id>/rooms, /devices
// (with the capabilities of each device's main component), /devices/<id>/status and /scenes; POST
// /devices/<id>/commands and /scenes/<id>/execute. Every call needs the personal access token as a
// Bearer token. It keeps one location, its rooms, devices with their attribute values, and scenes
// (lists of device commands); a command or a scene changes what the next status read gives.
package standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SmartThingsServer extends StandinHttpServer {

    public static final String LOCATION = "5f1c7a32-0b6e-4d8e-9c1a-3e2f4a6b8c01";

    private final String locationName;
    private final String token;
    private final Map<String, String> rooms = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();  // id -> deviceId, label, roomId
    private final Map<String, Map<String, Map<String, Object>>> states = new LinkedHashMap<>(); // id -> capability -> attribute -> value
    private final Map<String, String> sceneNames = new LinkedHashMap<>();
    private final Map<String, String[]> sceneCommands = new LinkedHashMap<>(); // id -> device, capability, command, ...

    public SmartThingsServer(String locationName, String token) throws IOException {
        this.locationName = locationName;
        this.token = token;
    }

    /** The value of the app parameter smartthings_api. */
    public String url() {
        return "http://" + address() + "/v1";
    }

    public synchronized void addRoom(String id, String name) {
        rooms.put(id, name);
    }

    /** A device (roomId null: in no room) whose main component has these capabilities, at their first values. */
    public synchronized void addDevice(String id, String label, String roomId, String... capabilities) {
        devices.put(id, map("deviceId", id, "name", label, "label", label, "roomId", roomId));
        Map<String, Map<String, Object>> caps = new LinkedHashMap<>();
        for (String c : capabilities)
            caps.put(c, new LinkedHashMap<>());
        states.put(id, caps);
        for (String c : capabilities)
            switch (c) {
                case "switch": set(id, c, "switch", "off"); break;
                case "switchLevel": set(id, c, "level", 0); break;
                case "lock": set(id, c, "lock", "locked"); break;
                case "windowShade": set(id, c, "windowShade", "closed"); break;
                case "windowShadeLevel": set(id, c, "shadeLevel", 0); break;
                case "contactSensor": set(id, c, "contact", "closed"); break;
                case "motionSensor": set(id, c, "motion", "inactive"); break;
                case "waterSensor": set(id, c, "water", "dry"); break;
                case "smokeDetector": set(id, c, "smoke", "clear"); break;
                case "temperatureMeasurement": set(id, c, "temperature", 20.0); break;
                case "relativeHumidityMeasurement": set(id, c, "humidity", 50); break;
                case "powerMeter": set(id, c, "power", 0.0); break;
                case "battery": set(id, c, "battery", 100); break;
            }
    }

    /** A scene running these device commands, three strings each: device, capability, command. */
    public synchronized void addScene(String id, String name, String... commands) {
        sceneNames.put(id, name);
        sceneCommands.put(id, commands);
    }

    /** An attribute changes on the device itself (a door opened, the temperature rose). */
    public synchronized void set(String deviceId, String capability, String attribute, Object value) {
        states.get(deviceId).get(capability).put(attribute, value);
    }

    public synchronized Object value(String deviceId, String capability, String attribute) {
        return states.get(deviceId).get(capability).get(attribute);
    }

    @Override
    protected Reply answer(String method, String path, Map<String, String> query, String body) throws Exception {
        if (!("Bearer " + token).equals(header("Authorization")))
            return status(401, "application/json", "{\"error\":{\"code\":\"UnauthorizedError\",\"message\":\"Unauthorized\"}}");
        String[] p = path.replaceFirst("^/v1/", "").split("/");
        // Query parameters such as locationId or capability are ignored in this stub, so every
        // device and scene is listed, unlike SmartThings, which filters /devices and /scenes by
        // them.
        if (method.equals("GET") && path.equals("/v1/locations"))
            return items(map("locationId", LOCATION, "name", locationName));
        if (method.equals("GET") && p.length == 3 && p[0].equals("locations") && p[1].equals(LOCATION) && p[2].equals("rooms")) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, String> r : rooms.entrySet())
                list.add(map("roomId", r.getKey(), "locationId", LOCATION, "name", r.getValue()));
            return items(list.toArray());
        }
        if (method.equals("GET") && path.equals("/v1/devices")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> d : devices.values()) {
                List<Object> caps = new ArrayList<>();
                for (String c : states.get((String) d.get("deviceId")).keySet())
                    caps.add(map("id", c, "version", 1));
                Map<String, Object> item = new LinkedHashMap<>(d);
                if (item.get("roomId") == null)
                    item.remove("roomId");
                item.put("locationId", LOCATION);
                // Each device has only a main component in this stub, while SmartThings devices
                // can have more; commands for any other component are rejected below with 422.
                item.put("components", new Object[] { map("id", "main", "capabilities", caps) });
                list.add(item);
            }
            return items(list.toArray());
        }
        if (p.length == 3 && p[0].equals("devices") && devices.containsKey(p[1])) {
            if (method.equals("GET") && p[2].equals("status"))
                return json(map("components", map("main", status(p[1]))));
            if (method.equals("POST") && p[2].equals("commands")) {
                List<Object> results = new ArrayList<>();
                for (JsonNode c : JSON.readTree(body).path("commands")) {
                    if (!c.path("component").asText().equals("main")
                            || !command(p[1], c.path("capability").asText(), c.path("command").asText(), c.path("arguments").path(0)))
                        return status(422, "application/json", "{\"error\":{\"code\":\"ConstraintViolationError\",\"message\":\"The request is malformed.\"}}");
                    results.add(map("id", token(8), "status", "ACCEPTED"));
                }
                return json(map("results", results));
            }
        }
        if (method.equals("GET") && path.equals("/v1/scenes")) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, String> s : sceneNames.entrySet())
                list.add(map("sceneId", s.getKey(), "sceneName", s.getValue(), "locationId", LOCATION));
            return items(list.toArray());
        }
        if (method.equals("POST") && p.length == 3 && p[0].equals("scenes") && sceneCommands.containsKey(p[1]) && p[2].equals("execute")) {
            String[] c = sceneCommands.get(p[1]);
            for (int i = 0; i + 2 < c.length; i += 3)
                command(c[i], c[i + 1], c[i + 2], JSON.nullNode());
            return json(map("status", "success"));
        }
        return notFound();
    }

    private static Reply items(Object... items) throws IOException {
        // _links is always empty here, so a list never has a next page, while SmartThings splits
        // long lists into pages linked through _links.next.
        return json(map("items", items, "_links", map()));
    }

    /** capability -> attribute -> { value, unit } */
    private Map<String, Object> status(String id) {
        Map<String, Object> ret = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> c : states.get(id).entrySet()) {
            Map<String, Object> attrs = new LinkedHashMap<>();
            for (Map.Entry<String, Object> a : c.getValue().entrySet()) {
                Map<String, Object> v = map("value", a.getValue());
                String unit = a.getKey().equals("temperature") ? "C" : a.getKey().equals("power") ? "W"
                        : a.getValue() instanceof Integer ? "%" : null;
                if (unit != null)
                    v.put("unit", unit);
                attrs.put(a.getKey(), v);
            }
            ret.put(c.getKey(), attrs);
        }
        return ret;
    }

    /** Runs a command of a capability the device has; false when it has not or the command is unknown. */
    private boolean command(String id, String capability, String command, JsonNode arg) {
        Map<String, Map<String, Object>> caps = states.get(id);
        if (caps == null || !caps.containsKey(capability))
            return false;
        int level = Math.max(0, Math.min(100, arg.asInt()));
        switch (capability + "." + command) {
            case "switch.on": case "switch.off":
                set(id, capability, "switch", command);
                return true;
            case "switchLevel.setLevel":
                set(id, capability, "level", level);
                if (caps.containsKey("switch"))
                    set(id, "switch", "switch", level > 0 ? "on" : "off");
                return true;
            case "lock.lock": case "lock.unlock":
                set(id, capability, "lock", command + "ed");
                return true;
            case "windowShade.open": case "windowShade.close":
                return shade(id, command.equals("open") ? 100 : 0);
            case "windowShadeLevel.setShadeLevel":
                return shade(id, level);
        }
        return false;
    }

    private boolean shade(String id, int level) {
        Map<String, Map<String, Object>> caps = states.get(id);
        if (caps.containsKey("windowShadeLevel"))
            set(id, "windowShadeLevel", "shadeLevel", level);
        if (caps.containsKey("windowShade"))
            set(id, "windowShade", "windowShade", level == 0 ? "closed" : level == 100 ? "open" : "partially open");
        return true;
    }
}
