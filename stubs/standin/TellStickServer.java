// Stand-in for Telldus Live, the cloud in front of a TellStick, as TellStickConnector.js uses it
// (app parameter telldus_api = http://127.0.0.1:<port>): its OAuth 1 steps (/oauth/requestToken,
// /oauth/authorize, /oauth/accessToken, see OAuth1Server) and its JSON API under /json: the user's
// profile, the 433 MHz devices with the methods they support (a lamp, a dimmer and a group of both)
// and their last command, the sensors with their values and the time of their last reading, and the turnOn, turnOff and dim commands,
// which change what the next list reports. Every call must be signed with the app's keys and the
// user's access token.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TellStickServer extends OAuth1Server {

    public static final int ON = 1, OFF = 2, DIM = 16;

    private static final class Device {
        final String name, type;
        final int methods;
        final List<String> members;
        int state = OFF;
        int level = 0;

        Device(String name, String type, int methods, String... members) {
            this.name = name;
            this.type = type;
            this.methods = methods;
            this.members = Arrays.asList(members);
        }
    }

    private final String email;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Map<String, Double>> sensors = new LinkedHashMap<>();
    private final Map<String, String> sensorNames = new LinkedHashMap<>();
    /** Sensor -> the time (s) of its last reading. */
    private final Map<String, Long> readAt = new LinkedHashMap<>();

    public TellStickServer(String publicKey, String privateKey, String email) throws IOException {
        super(publicKey, privateKey, "/oauth/requestToken", "/oauth/authorize", "/oauth/accessToken");
        this.email = email;
        devices.put("101", new Device("Garden lamp", "device", ON | OFF));
        devices.put("102", new Device("Living room lamp", "device", ON | OFF | DIM));
        devices.put("103", new Device("All lamps", "group", ON | OFF, "101", "102"));
        sensor("201", "Outdoor", "temp", 8.5, "humidity", 71.0);
        sensor("202", "Freezer", "temp", -18.0);
    }

    /** The last command a device took: ON, OFF or DIM. */
    public synchronized int state(String id) {
        return devices.get(id).state;
    }

    /** A device switched from elsewhere (a remote control, another app). */
    public synchronized void turn(String id, boolean on) {
        command(id, on ? ON : OFF, 0);
    }

    /** A new value from a sensor ("temp" or "humidity"). */
    public synchronized void reading(String id, String name, double value) {
        sensors.get(id).put(name, value);
        readAt.put(id, System.currentTimeMillis() / 1000);
    }

    @Override
    protected Reply refused(String problem) throws IOException {
        return status(401, "application/json", JSON.writeValueAsString(map("error", "Request not signed: " + problem)));
    }

    @Override
    protected Reply api(String method, String path, Map<String, String> query, String token) throws Exception {
        switch (path) {
            case "/json/user/profile":
                return json(map("firstname", "Ann", "lastname", "Smith", "email", email, "credits", 0, "pushover", 0));
            case "/json/devices/list":
                return json(map("device", list(parse(query.get("supportedMethods")))));
            case "/json/sensors/list":
                return json(map("sensor", sensors("1".equals(query.get("includeValues")))));
            case "/json/device/turnOn":
                return command(query.get("id"), ON, 0);
            case "/json/device/turnOff":
                return command(query.get("id"), OFF, 0);
            case "/json/device/dim":
                int level = parse(query.get("level"));
                if (level < 0 || level > 255)
                    return json(map("error", "Level out of range"));
                return command(query.get("id"), DIM, level);
        }
        return notFound();
    }

    private List<Object> list(int supported) {
        List<Object> ret = new ArrayList<>();
        for (Map.Entry<String, Device> e : devices.entrySet()) {
            Device d = e.getValue();
            // A client that does not know a method is told the nearest one it knows
            int state = (d.state & supported) != 0 ? d.state : d.state == DIM && (supported & ON) != 0 ? ON : 0;
            ret.add(map("id", e.getKey(), "clientDeviceId", e.getKey(), "name", d.name, "state", state,
                    "statevalue", d.state == DIM ? String.valueOf(d.level) : "", "methods", d.methods & supported,
                    "type", d.type, "client", "1", "clientName", "Home", "online", "1", "editable", 1));
        }
        return ret;
    }

    private List<Object> sensors(boolean values) {
        List<Object> ret = new ArrayList<>();
        for (Map.Entry<String, Map<String, Double>> e : sensors.entrySet()) {
            long read = readAt.get(e.getKey());
            Map<String, Object> s = map("id", e.getKey(), "name", sensorNames.get(e.getKey()), "lastUpdated", read,
                    "ignored", 0, "client", "1", "online", "1", "editable", 1, "protocol", "fineoffset");
            if (values) {
                List<Object> data = new ArrayList<>();
                for (Map.Entry<String, Double> v : e.getValue().entrySet())
                    data.add(map("name", v.getKey(), "value", String.valueOf(v.getValue()), "scale", "0", "lastUpdated", read));
                s.put("data", data);
            } else {
                for (String name : e.getValue().keySet())
                    s.put(name, 1);
            }
            ret.add(s);
        }
        return ret;
    }

    private Reply command(String id, int method, int level) {
        Device d = devices.get(id);
        if (d == null)
            return new Reply(200, "application/json", "{\"error\":\"Device not found\"}");
        if ((d.methods & method) == 0)
            return new Reply(200, "application/json", "{\"error\":\"The method is not supported by the device\"}");
        d.state = method;
        d.level = level;
        // A group passes the command on to its devices
        for (String member : d.members)
            command(member, method, level);
        return new Reply(200, "application/json", "{\"status\":\"success\"}");
    }

    private void sensor(String id, String name, Object... values) {
        Map<String, Double> v = new LinkedHashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2)
            v.put((String) values[i], (Double) values[i + 1]);
        sensors.put(id, v);
        sensorNames.put(id, name);
        readAt.put(id, System.currentTimeMillis() / 1000);
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
