// Stand-in for a "GalnoNo Standard System" (ISS) box, the REST JSON API that IHConn_ISS talks to:
// GET <base>/system, <base>/rooms, <base>/devices, <base>/devices/<id>/action/<action>[/<param>]
// and <base>/devices/<id>/<key>/histo/<from>/<to>, with <base> = http://127.0.0.1:<port>/api. It
// keeps a list of rooms and of devices with their params; an action changes the params that the
// next /devices reports: a shutter travels to its level at a fixed speed (stop halts it, a pulse
// moves it one step), a player plays the tracks it holds (its position moves while it plays, and
// the next track follows the end of one), and the params the box logs keep their
// history, from which the history call gives points spread over the asked range.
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
        ACTION_PARAMS.put("setFanMode", "curfanmode");
        ACTION_PARAMS.put("setEnergyMode", "curenergymode");
        ACTION_PARAMS.put("setvolume", "volume");
        ACTION_PARAMS.put("setposition", "position");
    }
    /** A shutter's travel, in % of its course a second, and the step of a pulse. */
    private static final double SHUTTER_SPEED = 20;
    private static final int SHUTTER_STEP = 10;
    /** Points of a history answer, spread over the asked range. */
    private static final int HISTO_POINTS = 25;

    private static final class Device {
        String type, name, room;
        final Map<String, String> params = new LinkedHashMap<>();
        /** Logged params (lower-case key): their unit and the values they held. */
        final Map<String, String> units = new HashMap<>();
        final Map<String, History> logs = new HashMap<>();
        /** A shutter's travel. */
        Travel travel;
        /** A player's tracks {title, artist, album, duration}, the one played, and when its position was last moved. */
        final List<String[]> tracks = new ArrayList<>();
        int track;
        long since;

        void set(String key, String value) {
            params.put(key, value);
            if (key.equals("position"))
                since = System.currentTimeMillis();
            if (travel != null && key.equals("level"))
                travel = new Travel(Integer.parseInt(value), SHUTTER_SPEED, 100);
            History log = logs.get(key.toLowerCase());
            if (log != null)
                log.hold(Double.parseDouble(value));
        }

        void play(int index) {
            track = (index + tracks.size()) % tracks.size();
            String[] t = tracks.get(track);
            params.put("title", t[0]);
            params.put("artist", t[1]);
            params.put("album", t[2]);
            params.put("duration", t[3]);
            params.put("position", "0");
            since = System.currentTimeMillis();
        }

        /** A playing player's position moves with the time; at the end of a track the next one plays. */
        void advance() {
            if (tracks.isEmpty() || !"1".equals(params.get("playing")))
                return;
            long now = System.currentTimeMillis();
            int position = Integer.parseInt(params.get("position")) + (int) ((now - since) / 1000);
            since = now - (now - since) % 1000;
            while (position >= Integer.parseInt(params.get("duration"))) {
                position -= Integer.parseInt(params.get("duration"));
                play(track + 1);
            }
            params.put("position", String.valueOf(position));
        }
    }

    private final String systemId;
    private final Map<String, String> rooms = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Integer> sceneLaunches = new HashMap<>();
    private final Map<String, Integer> pulses = new HashMap<>();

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
        if (type.equals("DevShutter"))
            d.travel = new Travel(Integer.parseInt(d.params.get("level")), SHUTTER_SPEED, 100);
        devices.put(id, d);
    }

    /** The box measures this param in this unit and logs its values (a graphable param). */
    public synchronized void logParam(String deviceId, String key, String unit) {
        Device d = devices.get(deviceId);
        d.units.put(key.toLowerCase(), unit);
        d.logs.put(key.toLowerCase(), new History(Double.parseDouble(d.params.get(key))));
    }

    /** A track the player holds; the first one added is the one it plays. */
    public synchronized void addTrack(String playerId, String title, String artist, String album, int seconds) {
        Device d = devices.get(playerId);
        d.tracks.add(new String[]{title, artist, album, String.valueOf(seconds)});
        if (d.tracks.size() == 1)
            d.play(0);
    }

    public synchronized String param(String deviceId, String key) {
        Device d = devices.get(deviceId);
        d.advance();
        if (key.equals("level") && d.travel != null)
            return String.valueOf(d.travel.position());
        return d.params.get(key);
    }

    /** A change made on the box itself (a wall switch, a sensor reading). */
    public synchronized void setParam(String deviceId, String key, String value) {
        devices.get(deviceId).set(key, value);
    }

    public synchronized int sceneLaunches(String sceneId) {
        Integer n = sceneLaunches.get(sceneId);
        return n == null ? 0 : n;
    }

    /** The pulses a pulse switch has given. */
    public synchronized int pulses(String switchId) {
        Integer n = pulses.get(switchId);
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
                for (String key : d.params.keySet()) {
                    String unit = d.units.get(key.toLowerCase());
                    params.add(map("key", key, "value", param(e.getKey(), key), "unit", unit, "graphable", unit != null));
                }
                list.add(map("id", e.getKey(), "type", d.type, "name", d.name, "room", d.room, "params", params));
            }
            return json(map("devices", list));
        }
        if ((parts.length == 4 || parts.length == 5) && parts[0].equals("devices") && parts[2].equals("action"))
            return json(map("success", act(parts[1], parts[3], parts.length == 5 ? parts[4] : null)));
        if (parts.length == 6 && parts[0].equals("devices") && parts[3].equals("histo") && devices.containsKey(parts[1])) {
            History log = devices.get(parts[1]).logs.get(parts[2].toLowerCase());
            long from = Long.parseLong(parts[4]), to = Long.parseLong(parts[5]);
            if (log == null || from >= to)
                return notFound();
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < HISTO_POINTS; i++) {
                long date = from + (to - from) * i / (HISTO_POINTS - 1);
                values.add(map("date", date, "value", log.at(date)));
            }
            return json(map("values", values));
        }
        return notFound();
    }

    private boolean act(String id, String action, String arg) {
        Device d = devices.get(id);
        if (d == null)
            return false;
        d.advance();
        if (action.equals("launchScene") && d.type.equals("DevScene")) {
            sceneLaunches.put(id, sceneLaunches(id) + 1);
            return true;
        }
        if (action.equals("setAck") && d.params.containsKey("tripped")) {
            d.set("tripped", "0");
            return true;
        }
        if (d.travel != null)
            return shutter(d, action, arg);
        if (action.equals("pulse") && d.type.equals("DevSwitch") && "1".equals(d.params.get("pulseable"))) {
            pulses.put(id, pulses(id) + 1);
            return true;
        }
        if (d.type.equals("DevPlayer") && arg == null)
            return player(d, action);
        String key = ACTION_PARAMS.get(action);
        if (key == null || arg == null || !d.params.containsKey(key))
            return false;
        if (key.endsWith("mode") && !offers(d, key.replace("cur", "available") + "s", arg))
            return false;
        if (key.equals("position") && d.params.containsKey("duration"))
            arg = String.valueOf(Math.min(Integer.parseInt(arg), Integer.parseInt(d.params.get("duration"))));
        d.set(key, arg);
        if (action.equals("setLevel") && d.params.containsKey("status"))
            d.set("status", Integer.parseInt(arg) > 0 ? "1" : "0");
        return true;
    }

    /** A thermostat's mode, fan mode or energy mode must be one of those it lists. */
    private static boolean offers(Device d, String list, String mode) {
        if (d.params.get(list) != null)
            for (String m : d.params.get(list).split(","))
                if (m.trim().equals(mode))
                    return true;
        return false;
    }

    private static boolean shutter(Device d, String action, String arg) {
        if (action.equals("setLevel") && arg != null)
            d.travel.go(Integer.parseInt(arg));
        else if (action.equals("stopShutter") && "1".equals(d.params.get("stopable")))
            d.travel.stop();
        else if (action.equals("pulseShutter") && "1".equals(d.params.get("pulseable")) && ("up".equals(arg) || "down".equals(arg)))
            d.travel.go(d.travel.position() + (arg.equals("up") ? SHUTTER_STEP : -SHUTTER_STEP));
        else
            return false;
        return true;
    }

    private static boolean player(Device d, String action) {
        switch (action) {
            case "play":
                d.params.put("playing", "1");
                d.since = System.currentTimeMillis();
                return true;
            case "pause":
                d.params.put("playing", "1".equals(d.params.get("playing")) ? "0" : "1");
                d.since = System.currentTimeMillis();
                return true;
            case "stop":
                d.params.put("playing", "0");
                d.params.put("position", "0");
                return true;
            case "mute":
                d.params.put("mute", "1".equals(d.params.get("mute")) ? "0" : "1");
                return true;
            case "next":
            case "previous":
                if (d.tracks.isEmpty())
                    return false;
                d.play(d.track + (action.equals("next") ? 1 : -1));
                return true;
        }
        return false;
    }
}
