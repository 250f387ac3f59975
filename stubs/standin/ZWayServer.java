// Stand-in for a Z-Way (Z-Wave.Me) controller's Home Automation REST API under
// /ZAutomation/api/v1/, as ZwayConnector.js calls it: GET locations (the rooms), GET devices (the
// virtual devices with their type, probe, room and metrics) and GET devices/<id>/command/<cmd>
// (on, off, open, close, exact?level=N, exact?red=R&green=G&blue=B). It keeps each device's level
// (a colour light's is "on" or "off", as the box reports it) and colour; a command changes what the next device list reports, which says the structure
// changed when a device was added since the time its `since` parameter gives. With a login set, a call
// without it gets Z-Way's 401 answer.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ZWayServer extends StandinHttpServer {

    private static final String API = "/ZAutomation/api/v1/";

    private static final class Device {
        String type, probe, title, scale;
        int location;
        Object level;
        int[] rgb;
        long updateTime;
    }

    private final Map<Integer, String> locations = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    /** When (s) a device was last added. */
    private long structureTime;

    public ZWayServer() throws IOException {
    }

    public synchronized void addLocation(int id, String title) {
        locations.put(id, title);
    }

    /**
     * A virtual device: type as Z-Way names it (switchBinary, switchMultilevel, sensorBinary,
     * sensorMultilevel, doorlock, switchRGBW...), its probe type, title, room (0: none) and level
     * ("on"/"off", "open"/"close" or a number).
     */
    public synchronized void addDevice(String id, String type, String probe, String title, int location, Object level, String scale) {
        Device d = new Device();
        d.type = type;
        d.probe = probe;
        d.title = title;
        d.location = location;
        d.level = level;
        d.scale = scale;
        d.updateTime = System.currentTimeMillis() / 1000;
        if (type.equals("switchRGBW"))
            d.rgb = new int[] { 255, 255, 255 };
        devices.put(id, d);
        structureTime = d.updateTime;
    }

    /** A change seen by the controller (a sensor's reading, a switch used by hand). */
    public synchronized void setLevel(String id, Object level) {
        Device d = devices.get(id);
        d.level = level;
        d.updateTime = System.currentTimeMillis() / 1000;
    }

    public synchronized Object level(String id) {
        return devices.get(id).level;
    }

    @Override
    protected Reply answer(Call call) throws Exception {
        Reply r = super.answer(call);
        // Z-Way answers a missing login in its JSON envelope
        return r.status == 401 ? status(401, "application/json", JSON.writeValueAsString(envelope(401, null, "Not logged in"))) : r;
    }

    @Override
    protected Reply answer(String method, String path, Map<String, String> query, String body) throws Exception {
        if (!path.startsWith(API) || !method.equals("GET"))
            return notFound();
        String[] p = path.substring(API.length()).split("/");
        if (p.length == 1 && p[0].equals("locations")) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<Integer, String> l : locations.entrySet())
                list.add(map("id", l.getKey(), "title", l.getValue(), "user_img", "", "default_img", "", "img_type", ""));
            return json(envelope(200, list, null));
        }
        if (p.length == 1 && p[0].equals("devices")) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Device> e : devices.entrySet())
                list.add(describe(e.getKey(), e.getValue()));
            long since = query.containsKey("since") ? Long.parseLong(query.get("since")) : 0;
            return json(envelope(200, map("structureChanged", structureTime >= since, "updateTime", System.currentTimeMillis() / 1000,
                    "devices", list), null));
        }
        if (p.length == 4 && p[0].equals("devices") && p[2].equals("command")) {
            Device d = devices.get(p[1]);
            if (d == null)
                return status(404, "application/json", JSON.writeValueAsString(envelope(404, null, "Device not found")));
            String error = command(d, p[3], query);
            if (error != null)
                return status(500, "application/json", JSON.writeValueAsString(envelope(500, null, error)));
            d.updateTime = System.currentTimeMillis() / 1000;
            return json(envelope(200, null, null));
        }
        return status(404, "application/json", JSON.writeValueAsString(envelope(404, null, "Not found")));
    }

    /** Applies a command to the device; returns an error message, or null. */
    private static String command(Device d, String cmd, Map<String, String> q) {
        boolean binary = d.type.equals("switchBinary") || d.type.equals("toggleButton") || d.type.equals("switchRGBW");
        boolean multilevel = d.type.equals("switchMultilevel") || d.type.equals("thermostat");
        switch (cmd) {
            case "on":
            case "off":
                if (binary)
                    d.level = d.type.equals("toggleButton") ? "on" : cmd;
                else if (d.type.equals("switchMultilevel"))
                    d.level = cmd.equals("on") ? 99 : 0;
                else
                    return "Command not supported";
                return null;
            case "open":
            case "close":
                if (!d.type.equals("doorlock"))
                    return "Command not supported";
                d.level = cmd;
                return null;
            case "exact":
                if (d.rgb != null && q.containsKey("red")) {
                    d.rgb = new int[] { Integer.parseInt(q.get("red")), Integer.parseInt(q.get("green")), Integer.parseInt(q.get("blue")) };
                    return null;
                }
                if (!multilevel || !q.containsKey("level"))
                    return "Command not supported";
                double level = Double.parseDouble(q.get("level"));
                d.level = d.type.equals("thermostat") ? (Object) level : (Object) (int) Math.max(0, Math.min(99, level));
                return null;
        }
        return "Command not supported";
    }

    private static Map<String, Object> describe(String id, Device d) {
        Map<String, Object> metrics = map("icon", "", "title", d.title, "level", d.level);
        if (d.scale != null)
            metrics.put("scaleTitle", d.scale);
        if (d.probe != null)
            metrics.put("probeTitle", d.probe);
        if (d.rgb != null)
            metrics.put("color", map("r", d.rgb[0], "g", d.rgb[1], "b", d.rgb[2]));
        return map("id", id, "deviceType", d.type, "probeType", d.probe == null ? "" : d.probe, "location", d.location,
                "metrics", metrics, "permanently_hidden", false, "visibility", true, "tags", new ArrayList<>(),
                "updateTime", d.updateTime);
    }

    private static Map<String, Object> envelope(int code, Object data, String error) {
        return map("data", data, "code", code, "message", code == 200 ? "200 OK" : code == 401 ? "401 Unauthorized"
                : code == 404 ? "404 Not Found" : "500 Internal Server Error", "error", error);
    }
}
