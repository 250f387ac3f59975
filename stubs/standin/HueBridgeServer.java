// Stand-in for a Philips Hue bridge (REST JSON API v1 under /api) and for the discovery service
// that lists bridges (GET /api/nupnp), as IHConn_HUE and its wizard use them: POST /api registers
// a user once the link button was pressed; GET /api/<user> gives the full state (lights, scenes);
// PUT /api/<user>/lights/<id>/state and PUT /api/<user>/groups/0/action ({"scene": id}) change the
// lights. An unknown user gets the bridge's "unauthorized user" error, as the real bridge answers.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class HueBridgeServer extends StandinHttpServer {

    private static final class Light {
        String name, type;
        final Map<String, Object> state = new LinkedHashMap<>();
    }

    private static final class Scene {
        String name;
        final Map<String, Map<String, Object>> lightstates = new LinkedHashMap<>();
    }

    private final String bridgeId;
    private final Map<String, Light> lights = new LinkedHashMap<>();
    private final Map<String, Scene> scenes = new LinkedHashMap<>();
    private final Set<String> users = new HashSet<>();
    private boolean linkButtonPressed = false;

    public HueBridgeServer(String bridgeId) throws IOException {
        this.bridgeId = bridgeId;
    }

    /** The discovery URL (the setting INTERNAL_hue_nupnp_uri points the wizard at it). */
    public String discoveryUrl() {
        return "http://" + address() + "/api/nupnp";
    }

    /** type: "Extended color light", "Dimmable light"... */
    public synchronized void addLight(String id, String name, String type, boolean on, int bri) {
        Light l = new Light();
        l.name = name;
        l.type = type;
        l.state.put("on", on);
        l.state.put("bri", bri);
        if (type.contains("color")) {
            l.state.put("hue", 0);
            l.state.put("sat", 0);
            l.state.put("colormode", "hs");
        }
        l.state.put("alert", "none");
        l.state.put("reachable", true);
        lights.put(id, l);
    }

    /** A scene setting the given lights on/off with a brightness: lightId, on, bri, lightId... */
    public synchronized void addScene(String id, String name, Object... lightStates) {
        Scene s = new Scene();
        s.name = name;
        for (int i = 0; i + 2 < lightStates.length; i += 3)
            s.lightstates.put((String) lightStates[i], map("on", lightStates[i + 1], "bri", lightStates[i + 2]));
        scenes.put(id, s);
    }

    public synchronized void pressLinkButton() {
        linkButtonPressed = true;
    }

    /** As after a reset of the bridge: the registered users are gone. */
    public synchronized void forgetUsers() {
        users.clear();
    }

    public synchronized Object lightState(String lightId, String key) {
        return lights.get(lightId).state.get(key);
    }

    /** A change made outside the app (a wall dimmer, another app). */
    public synchronized void setLightState(String lightId, String key, Object value) {
        lights.get(lightId).state.put(key, value);
    }

    @Override
    protected Reply answer(String method, String path, Map<String, String> query, String body) throws Exception {
        if (path.equals("/api/nupnp"))
            return json(Arrays.asList(map("id", bridgeId, "internalipaddress", address())));
        if (path.equals("/api") && method.equals("POST")) {
            if (!linkButtonPressed)
                return json(Arrays.asList(map("error", map("type", 101, "address", "", "description", "link button not pressed"))));
            // The request body is ignored here, whereas a real bridge expects a devicetype in it
            // and answers with an error when it is missing.
            String user = UUID.randomUUID().toString().replace("-", "");
            users.add(user);
            return json(Arrays.asList(map("success", map("username", user))));
        }
        if (!path.startsWith("/api/"))
            return notFound();
        String[] p = path.substring("/api/".length()).split("/");
        if (!users.contains(p[0]))
            return json(Arrays.asList(map("error", map("type", 1, "address", "/" + (p.length > 1 ? p[1] : ""),
                    "description", "unauthorized user"))));
        if (p.length == 1 && method.equals("GET"))
            return json(fullState());
        if (p.length == 4 && method.equals("PUT") && p[1].equals("lights") && p[3].equals("state") && lights.containsKey(p[2]))
            return json(apply(p[2], "/lights/" + p[2] + "/state/", JSON.readValue(body, Map.class)));
        if (p.length == 4 && method.equals("PUT") && p[1].equals("groups") && p[3].equals("action")) {
            Scene s = scenes.get(String.valueOf(JSON.readValue(body, Map.class).get("scene")));
            if (s == null)
                return json(Arrays.asList(map("error", map("type", 7, "address", "/groups/" + p[2] + "/action/scene",
                        "description", "invalid value for parameter, scene"))));
            for (Map.Entry<String, Map<String, Object>> ls : s.lightstates.entrySet())
                lights.get(ls.getKey()).state.putAll(ls.getValue());
            return json(Arrays.asList(map("success", map("address", "/groups/" + p[2] + "/action/scene", "value", "applied"))));
        }
        return json(Arrays.asList(map("error", map("type", 3, "address", path, "description", "resource not available"))));
    }

    private List<Object> apply(String lightId, String address, Map<?, ?> changes) {
        List<Object> ret = new ArrayList<>();
        Light l = lights.get(lightId);
        for (Map.Entry<?, ?> c : changes.entrySet()) {
            String key = String.valueOf(c.getKey());
            // Any value is stored unchecked and whether or not the light is on, whereas a real
            // bridge rejects out-of-range values and answers error 201 to bri, hue or sat changes
            // on a light that is off.
            if (l.state.containsKey(key) && !key.equals("reachable")) {
                l.state.put(key, c.getValue());
                ret.add(map("success", map(address + key, c.getValue())));
            } else {
                ret.add(map("error", map("type", 6, "address", address + key, "description", "parameter, " + key + ", not available")));
            }
        }
        return ret;
    }

    private Map<String, Object> fullState() {
        Map<String, Object> ls = new LinkedHashMap<>();
        for (Map.Entry<String, Light> e : lights.entrySet())
            ls.put(e.getKey(), map("state", e.getValue().state, "type", e.getValue().type, "name", e.getValue().name,
                    "modelid", e.getValue().type.contains("color") ? "LCT007" : "LWB006"));
        Map<String, Object> ss = new LinkedHashMap<>();
        for (Map.Entry<String, Scene> e : scenes.entrySet())
            ss.put(e.getKey(), map("name", e.getValue().name, "lights", new ArrayList<>(e.getValue().lightstates.keySet()),
                    "recycle", false, "locked", false));
        return map("lights", ls, "groups", new LinkedHashMap<>(), "config", map("name", "Philips hue", "bridgeid", bridgeId),
                "schedules", new LinkedHashMap<>(), "scenes", ss);
    }
}
