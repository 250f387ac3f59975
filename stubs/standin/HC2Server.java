// Stand-in for a Fibaro Home Center 2 (firmware 4.x) and its REST JSON API under /api, as
// IHConn_HC2 uses it: GET settings/info, devices, rooms, scenes, users, refreshStates?last=<n>;
// POST devices/<id>/action/<name> (body {"args":[...]}) and scenes/<id>/action/start. Every call
// needs the box's HTTP Basic login. It keeps rooms, devices with their properties and scenes, and
// the user's PIN; an action changes the properties (a shutter travels to its position at a fixed
// speed until stopped; once the user has a PIN, disarming needs it, and arming too when the user
// asks for it (useOptionalArmPin); a virtual device's slider sets its ui.<name>.value, its buttons
// count their presses), and refreshStates reports the devices changed since <n>.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HC2Server extends StandinHttpServer {

    private static final class Device {
        int id, roomID;
        String name, type, baseType;
        final Map<String, Object> properties = new LinkedHashMap<>();
        final List<String> actions = new ArrayList<>();
        long changed;
        /** A roller shutter's travel. */
        Travel travel;
        final List<String> pressed = new ArrayList<>();
    }

    /** A roller shutter's travel, in % of its course a second. */
    private static final double SHUTTER_SPEED = 20;

    private final String serial;
    private String softVersion = "4.120";
    private final String user;
    private final Map<Integer, String> rooms = new LinkedHashMap<>();
    private final Map<Integer, Device> devices = new LinkedHashMap<>();
    private final Map<Integer, String> scenes = new LinkedHashMap<>();
    private final Map<Integer, Integer> sceneRooms = new LinkedHashMap<>();
    private final Map<Integer, Integer> sceneRuns = new LinkedHashMap<>();
    private long last = 1;
    private long lastAsked;
    private String pin;
    private boolean useOptionalArmPin;

    public HC2Server(String serial, String login, String password) throws IOException {
        this.serial = serial;
        this.user = login;
        requireLogin(login, password);
    }

    public synchronized void setSoftVersion(String version) {
        softVersion = version;
    }

    public synchronized void addRoom(int id, String name) {
        rooms.put(id, name);
    }

    /** properties: name, value, name, value...; actions: the device's action names. */
    public synchronized void addDevice(int id, String name, int roomID, String type, String baseType,
                                       String[] actions, Object... properties) {
        Device d = new Device();
        d.id = id;
        d.name = name;
        d.roomID = roomID;
        d.type = type;
        d.baseType = baseType;
        d.actions.addAll(Arrays.asList(actions));
        for (int i = 0; i + 1 < properties.length; i += 2)
            d.properties.put(String.valueOf(properties[i]), properties[i + 1]);
        d.changed = ++last;
        if (baseType.equals("com.fibaro.rollerShutter") || type.equals("com.fibaro.rollerShutter"))
            d.travel = new Travel(Integer.parseInt(String.valueOf(d.properties.get("value"))), SHUTTER_SPEED, 99);
        devices.put(id, d);
    }

    /** The user's PIN, which disarming needs, and arming too when the user asks for it. */
    public synchronized void setPin(String pin, boolean useOptionalArmPin) {
        this.pin = pin;
        this.useOptionalArmPin = useOptionalArmPin;
    }

    /** The ids of the buttons pressed on a virtual device. */
    public synchronized List<String> buttonsPressed(int deviceId) {
        return new ArrayList<>(devices.get(deviceId).pressed);
    }

    public synchronized void addScene(int id, String name, int roomID) {
        scenes.put(id, name);
        sceneRooms.put(id, roomID);
        sceneRuns.put(id, 0);
    }

    public synchronized Object property(int deviceId, String name) {
        settle();
        return devices.get(deviceId).properties.get(name);
    }

    /** A change made on the box itself (a wall switch, a sensor reading). */
    public synchronized void setProperty(int deviceId, String name, Object value) {
        Device d = devices.get(deviceId);
        d.properties.put(name, value);
        if (d.travel != null && name.equals("value"))
            d.travel = new Travel(Integer.parseInt(String.valueOf(value)), SHUTTER_SPEED, 99);
        d.changed = ++last;
    }

    /** The change point the last refreshStates call asked from. */
    public synchronized long lastAsked() {
        return lastAsked;
    }

    public synchronized int sceneRuns(int sceneId) {
        return sceneRuns.get(sceneId);
    }

    @Override
    protected Reply answer(String method, String path, Map<String, String> query, String body) throws Exception {
        if (!path.startsWith("/api/"))
            return notFound();
        settle();
        String[] p = path.substring("/api/".length()).split("/");
        if (method.equals("GET")) {
            if (path.equals("/api/settings/info"))
                return json(map("serialNumber", serial, "mac", "38:60:77:aa:bb:cc", "softVersion", softVersion));
            if (path.equals("/api/rooms")) {
                List<Object> list = new ArrayList<>();
                for (Map.Entry<Integer, String> r : rooms.entrySet())
                    list.add(map("id", r.getKey(), "name", r.getValue(), "sectionID", 1));
                return json(list);
            }
            if (path.equals("/api/devices")) {
                List<Object> list = new ArrayList<>();
                for (Device d : devices.values()) {
                    Map<String, Object> actions = new LinkedHashMap<>();
                    for (String a : d.actions)
                        actions.put(a, a.equals("setValue") ? 1 : 0);
                    list.add(map("id", d.id, "name", d.name, "roomID", d.roomID, "type", d.type, "baseType", d.baseType,
                            "enabled", true, "visible", true, "properties", d.properties, "actions", actions));
                }
                return json(list);
            }
            if (path.equals("/api/scenes")) {
                List<Object> list = new ArrayList<>();
                for (Map.Entry<Integer, String> s : scenes.entrySet())
                    list.add(map("id", s.getKey(), "name", s.getValue(), "roomID", sceneRooms.get(s.getKey()),
                            "enabled", true, "visible", true));
                return json(list);
            }
            if (path.equals("/api/users"))
                return json(Arrays.asList(map("id", 2, "name", user, "type", "superuser", "useOptionalArmPin", useOptionalArmPin)));
            if (path.equals("/api/refreshStates")) {
                long since = Long.parseLong(query.get("last"));
                lastAsked = since;
                List<Object> changes = new ArrayList<>();
                for (Device d : devices.values()) {
                    if (d.changed > since) {
                        Map<String, Object> change = new LinkedHashMap<>(d.properties);
                        change.put("id", d.id);
                        changes.add(change);
                    }
                }
                return json(map("status", "IDLE", "last", last, "timestamp", System.currentTimeMillis() / 1000,
                        "changes", changes));
            }
        } else if (method.equals("POST") && p.length == 4 && p[2].equals("action")) {
            int id = Integer.parseInt(p[1]);
            if (p[0].equals("scenes") && p[3].equals("start") && scenes.containsKey(id)) {
                sceneRuns.put(id, sceneRuns.get(id) + 1);
                return status(202, null, null);
            }
            Device d = devices.get(id);
            if (p[0].equals("devices") && d != null)
                return json(map("id", id, "jsonrpc", "2.0", "result", map("result", act(d, p[3], body) ? 1 : 0)));
        }
        return notFound();
    }

    private boolean act(Device d, String action, String body) throws IOException {
        if (!d.actions.contains(action))
            return false;
        boolean binary = !d.actions.contains("setValue");
        List<?> args = body.isEmpty() ? new ArrayList<>() : (List<?>) JSON.readValue(body, Map.class).get("args");
        if (d.travel != null && (action.equals("open") || action.equals("close") || action.equals("setValue")))
            d.travel.go(action.equals("open") ? 99 : action.equals("close") ? 0 : Integer.parseInt(String.valueOf(args.get(0))));
        else if (d.travel != null && action.equals("stop"))
            d.travel.stop();
        else if (action.equals("turnOn"))
            d.properties.put("value", binary ? "true" : "99");
        else if (action.equals("turnOff"))
            d.properties.put("value", binary ? "false" : "0");
        else if ((action.equals("setValue") || action.equals("setBrightness")) && !args.isEmpty())
            d.properties.put("value", String.valueOf(args.get(0)));
        else if (action.equals("setColor") && args.size() == 4)
            d.properties.put("color", args.get(0) + "," + args.get(1) + "," + args.get(2) + "," + args.get(3));
        else if (action.equals("setArmed") && !args.isEmpty()) {
            boolean arm = Boolean.TRUE.equals(args.get(0));
            if (pin != null && (!arm || useOptionalArmPin) && (args.size() < 2 || !pin.equals(args.get(1))))
                return false;
            d.properties.put("armed", String.valueOf(arm));
        } else if (action.equals("setSlider") && args.size() == 2 && element(d, "slider", args.get(0)) != null)
            d.properties.put("ui." + element(d, "slider", args.get(0)).get("name") + ".value", String.valueOf(args.get(1)));
        else if (action.equals("pressButton") && args.size() == 1 && element(d, "button", args.get(0)) != null)
            d.pressed.add(String.valueOf(args.get(0)));
        else
            return false;
        d.changed = ++last;
        return true;
    }

    /** The element of a virtual device's rows of this type with this id, else null. */
    private static Map<?, ?> element(Device d, String type, Object id) {
        for (Object row : (List<?>) d.properties.getOrDefault("rows", new ArrayList<>()))
            if (type.equalsIgnoreCase(String.valueOf(((Map<?, ?>) row).get("type"))))
                for (Object e : (List<?>) ((Map<?, ?>) row).get("elements"))
                    if (String.valueOf(((Map<?, ?>) e).get("id")).equals(String.valueOf(id)))
                        return (Map<?, ?>) e;
        return null;
    }

    /** Traveling shutters report the position they have reached. */
    private void settle() {
        for (Device d : devices.values())
            if (d.travel != null && !String.valueOf(d.travel.position()).equals(d.properties.get("value"))) {
                d.properties.put("value", String.valueOf(d.travel.position()));
                d.changed = ++last;
            }
    }
}
