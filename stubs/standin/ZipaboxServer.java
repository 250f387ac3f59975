// Stand-in for the Zipato cloud API (my.zipato.com/zipato-web/rest/; setting zipabox_url) in front
// of one Zipabox, as IHConn_Zipabox and its wizard call it: user/init (a nonce, opens a session
// cookie), user/login (username + SHA1 of nonce and SHA1 of the password), zipabox/list,
// zipabox/select, the box's rooms/, lights/, meters/, sensors/, scenes/, thermostats/ and
// lastlog/ (last attribute values), PUT lights/<cluster>/attributes/<attribute>/value and
// scenes/<uuid>/run. A call without a logged-in session gets an empty answer, as the service
// gives. It keeps the box's rooms, light clusters with their attribute values and the scenes run;
// a command changes the value that the next lastlog reports.
package standin;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ZipaboxServer extends WebStandin {
    public static final String BASE = "/zipato-web/rest/";
    /** Attribute id of the "state" attribute of the light clusters. */
    public static final int STATE = 11;

    private static final class Light {
        final String name, endpoint;
        final int room;
        String state;
        long timestamp;

        Light(String name, String endpoint, int room) {
            this.name = name;
            this.endpoint = endpoint;
            this.room = room;
        }
    }

    private final String login, password, serial, name;
    private final int port;
    /** Session -> nonce, for sessions not logged in yet. */
    private final Map<String, String> nonces = new HashMap<>();
    /** Logged-in session -> selected box serial ("" before zipabox/select). */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<Integer, String> rooms = new LinkedHashMap<>();
    /** Cluster id -> light. */
    private final Map<String, Light> lights = new LinkedHashMap<>();
    private final Map<String, String> scenes = new LinkedHashMap<>();
    private final List<String> scenesRun = new ArrayList<>();

    public ZipaboxServer(String login, String password, String serial, String name) throws IOException {
        this.login = login;
        this.password = password;
        this.serial = serial;
        this.name = name;
        port = listen(0, false);
    }

    /** Base URL of the API. */
    public String url() {
        return "http://127.0.0.1:" + port + BASE;
    }

    public synchronized void addRoom(int id, String roomName) {
        rooms.put(id, roomName);
    }

    /** An on/off switch (a light cluster with a "state" attribute). */
    public synchronized void addSwitch(String cluster, String lightName, int room, boolean on) {
        lights.put(cluster, new Light(lightName, "EP-" + cluster, room));
        setState(cluster, on);
    }

    public synchronized void addScene(String uuid, String sceneName) {
        scenes.put(uuid, sceneName);
    }

    /** A switch changed on the box itself. */
    public synchronized void setState(String cluster, boolean on) {
        lights.get(cluster).state = String.valueOf(on);
        lights.get(cluster).timestamp = System.currentTimeMillis();
    }

    /** The service dropped every session (expiry): the next call must log in again. */
    public synchronized void forgetSessions() {
        sessions.clear();
    }

    public synchronized boolean isOn(String cluster) {
        return Boolean.parseBoolean(lights.get(cluster).state);
    }

    public synchronized List<String> scenesRun() {
        return new ArrayList<>(scenesRun);
    }

    @Override
    protected Reply answer(Call call) throws Exception {
        if (!call.path.startsWith(BASE))
            return notFound();
        String cmd = call.path.substring(BASE.length());
        String session = call.cookie("JSESSIONID");
        if (cmd.equals("user/init")) {
            String sid = token(32);
            String nonce = token(16);
            nonces.put(sid, nonce);
            call.setCookie("JSESSIONID", sid);
            return json(map("success", true, "nonce", nonce, "jsessionid", sid));
        }
        if (cmd.equals("user/login")) {
            String nonce = nonces.remove(session);
            String expected = nonce == null ? null : DigestUtils.sha1Hex(nonce + DigestUtils.sha1Hex(password));
            if (login.equals(call.query.get("username")) && expected != null && expected.equals(call.query.get("token"))) {
                sessions.put(session, "");
                return json(map("success", true));
            }
            return json(map("success", false, "error", "Bad credentials"));
        }
        if (!sessions.containsKey(session))
            return text("");
        if (cmd.equals("zipabox/list")) {
            List<Object> boxes = new ArrayList<>();
            boxes.add(map("name", name, "serial", serial, "firmwareVersion", "1.3", "online", true));
            return json(boxes);
        }
        if (cmd.equals("zipabox/select")) {
            if (!serial.equals(call.query.get("serial")))
                return json(map("success", false));
            sessions.put(session, serial);
            return json(map("name", name, "serial", serial, "online", true));
        }
        if (!serial.equals(sessions.get(session)))
            return json(map("success", false, "error", "No box selected"));
        if (call.method.equals("PUT") && cmd.startsWith("lights/") && cmd.endsWith("/attributes/" + STATE + "/value")) {
            Light l = lights.get(cmd.split("/")[1]);
            String value = call.body.trim();
            if (l == null || !(value.equals("true") || value.equals("false")))
                return json(map("success", false));
            setState(cmd.split("/")[1], Boolean.parseBoolean(value));
            return json(map("success", true, "transcationId", token(8)));
        }
        if (cmd.startsWith("scenes/") && cmd.endsWith("/run")) {
            String uuid = cmd.split("/")[1];
            if (!scenes.containsKey(uuid))
                return json(map("success", false));
            scenesRun.add(uuid);
            return json(map("success", true));
        }
        switch (cmd) {
            case "rooms/": {
                Map<String, Object> ret = new LinkedHashMap<>();
                for (Map.Entry<Integer, String> r : rooms.entrySet())
                    ret.put(String.valueOf(r.getKey()), map("id", r.getKey(), "name", r.getValue()));
                return json(ret);
            }
            case "lights/": {
                Map<String, Object> ret = new LinkedHashMap<>();
                for (Map.Entry<String, Light> e : lights.entrySet()) {
                    Light l = e.getValue();
                    Map<String, Object> attributes = new LinkedHashMap<>();
                    attributes.put(String.valueOf(STATE), map("id", STATE, "name", "state", "type", "BOOLEAN",
                            "value", l.state, "timestamp", l.timestamp));
                    ret.put(e.getKey(), map("uuid", e.getKey(), "name", l.name, "endpoint", l.endpoint, "uiType", "SWITCH",
                            "iconType", "actuator.switch", "room", l.room, "offline", false, "attributes", attributes));
                }
                return json(ret);
            }
            case "scenes/": {
                Map<String, Object> ret = new LinkedHashMap<>();
                for (Map.Entry<String, String> s : scenes.entrySet())
                    ret.put(s.getKey(), map("uuid", s.getKey(), "name", s.getValue()));
                return json(ret);
            }
            case "meters/":
            case "sensors/":
            case "thermostats/":
                return json(new LinkedHashMap<>());
            case "lastlog/": {
                List<Object> ret = new ArrayList<>();
                for (Map.Entry<String, Light> e : lights.entrySet())
                    ret.add(map("attributeId", STATE, "cluster", e.getKey(), "name", e.getValue().name, "attribute", "state",
                            "value", e.getValue().state, "timestamp", e.getValue().timestamp));
                return json(ret);
            }
            default:
                return notFound();
        }
    }
}
