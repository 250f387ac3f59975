// Stand-in for a "GalnoNo Standard System" (ISS) box, the REST JSON API that IHConn_ISS talks to:
// GET <base>/system, <base>/rooms, <base>/devices and <base>/devices/<id>/action/<action>[/<param>],
// with <base> = http://127.0.0.1:<port>/api. It keeps a list of rooms and of devices with their
// params; an action changes the params that the next /devices reports.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ISSServer extends StandinHttpServer {

    /** Action -> the device param it sets to the action's argument. */
    private static final Map<String, String> ACTION_PARAMS = new HashMap<>();
    static {
        ACTION_PARAMS.put("setStatus", "status");
        ACTION_PARAMS.put("setLevel", "level");
        ACTION_PARAMS.put("setArmed", "armed");
        ACTION_PARAMS.put("setChoice", "value");
        ACTION_PARAMS.put("setColor", "color");
        ACTION_PARAMS.put("setSetPoint", "cursetpoint");
        ACTION_PARAMS.put("setSetPoint1", "cursetpoint1");
        ACTION_PARAMS.put("setMode", "curmode");
    }

    private static final class Device {
        String type, name, room;
        final Map<String, String> params = new LinkedHashMap<>();
    }

    private final String systemId;
    private final Map<String, String> rooms = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Integer> sceneLaunches = new HashMap<>();

    public ISSServer(String systemId) throws IOException {
        this.systemId = systemId;
    }

    /** The base URL a user types in the wizard. */
    public String baseUrl() {
        return "http://" + address() + "/api";
    }

    public synchronized void addRoom(String id, String name) {
        rooms.put(id, name);
    }

    /** params: key, value, key, value... */
    public synchronized void addDevice(String id, String type, String name, String room, String... params) {
        Device d = new Device();
        d.type = type;
        d.name = name;
        d.room = room;
        for (int i = 0; i + 1 < params.length; i += 2)
            d.params.put(params[i], params[i + 1]);
        devices.put(id, d);
    }

    public synchronized String param(String deviceId, String key) {
        return devices.get(deviceId).params.get(key);
    }

    /** A change made on the box itself (a wall switch, a sensor reading). */
    public synchronized void setParam(String deviceId, String key, String value) {
        devices.get(deviceId).params.put(key, value);
    }

    public synchronized int sceneLaunches(String sceneId) {
        Integer n = sceneLaunches.get(sceneId);
        return n == null ? 0 : n;
    }

    @Override
    protected Reply answer(String method, String path, Map<String, String> query, String body) throws Exception {
        if (!path.startsWith("/api/"))
            return notFound();
        String[] parts = path.substring("/api/".length()).split("/");
        if (parts.length == 1 && parts[0].equals("system"))
            return json(map("id", systemId, "apiversion", 1));
        if (parts.length == 1 && parts[0].equals("rooms")) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, String> r : rooms.entrySet())
                list.add(map("id", r.getKey(), "name", r.getValue()));
            return json(map("rooms", list));
        }
        if (parts.length == 1 && parts[0].equals("devices")) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Device> e : devices.entrySet()) {
                Device d = e.getValue();
                List<Object> params = new ArrayList<>();
                for (Map.Entry<String, String> p : d.params.entrySet())
                    params.add(map("key", p.getKey(), "value", p.getValue()));
                list.add(map("id", e.getKey(), "type", d.type, "name", d.name, "room", d.room, "params", params));
            }
            return json(map("devices", list));
        }
        if ((parts.length == 4 || parts.length == 5) && parts[0].equals("devices") && parts[2].equals("action"))
            return json(map("success", act(parts[1], parts[3], parts.length == 5 ? parts[4] : null)));
        return notFound();
    }

    private boolean act(String id, String action, String arg) {
        Device d = devices.get(id);
        if (d == null)
            return false;
        if (action.equals("launchScene") && d.type.equals("DevScene")) {
            sceneLaunches.put(id, sceneLaunches(id) + 1);
            return true;
        }
        if (action.equals("setAck") && d.params.containsKey("tripped")) {
            d.params.put("tripped", "0");
            return true;
        }
        String key = ACTION_PARAMS.get(action);
        if (key == null || arg == null || !d.params.containsKey(key))
            return false;
        d.params.put(key, arg);
        if (action.equals("setLevel") && d.params.containsKey("status"))
            d.params.put("status", Integer.parseInt(arg) > 0 ? "1" : "0");
        return true;
    }
}
