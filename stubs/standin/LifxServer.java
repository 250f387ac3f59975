// Stand-in for the LIFX HTTP API (v1) that LifxConnector.js calls with a personal access token
// (Authorization: Bearer): GET /v1/lights/all lists the lights with their group, power,
// brightness, colour and product capabilities; PUT /v1/lights/id:<id>/state sets power,
// brightness and a "#rrggbb" colour. It keeps each light's state; a wrong token gets LIFX's 401.
// The setting INTERNAL_lifx_api points the script at url().
package standin;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LifxServer extends StandinHttpServer {

    private static final class Light {
        String label, groupId, groupName;
        boolean color;
        String power = "off";
        double brightness = 1, hue = 0, saturation = 0;
    }

    private final String token;
    private final Map<String, Light> lights = new LinkedHashMap<>();

    /** The service of the account whose personal access token is token. */
    public LifxServer(String token) throws IOException {
        this.token = token;
    }

    /** The API base the setting INTERNAL_lifx_api takes. */
    public String url() {
        return "http://" + address() + "/v1/";
    }

    public synchronized void addLight(String id, String label, String groupId, String groupName, boolean color) {
        Light l = new Light();
        l.label = label;
        l.groupId = groupId;
        l.groupName = groupName;
        l.color = color;
        lights.put(id, l);
    }

    /** A change made outside the app (the LIFX app, a wall switch). */
    public synchronized void setPower(String id, boolean on) {
        lights.get(id).power = on ? "on" : "off";
    }

    public synchronized String power(String id) {
        return lights.get(id).power;
    }

    public synchronized double brightness(String id) {
        return lights.get(id).brightness;
    }

    @Override
    protected Reply answer(String method, String path, Map<String, String> query, String body) throws Exception {
        if (!("Bearer " + token).equals(header("Authorization")))
            return status(401, "application/json", JSON.writeValueAsString(map("error", "Invalid token")));
        if (path.equals("/v1/lights/all") && method.equals("GET")) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Light> e : lights.entrySet())
                list.add(describe(e.getKey(), e.getValue()));
            return json(list);
        }
        if (path.startsWith("/v1/lights/id:") && path.endsWith("/state") && method.equals("PUT")) {
            String id = path.substring("/v1/lights/id:".length(), path.length() - "/state".length());
            Light l = lights.get(id);
            if (l == null)
                return status(404, "application/json", JSON.writeValueAsString(map("error", "Could not find id:" + id + ".")));
            apply(l, JSON.readValue(body, Map.class));
            return status(207, "application/json", JSON.writeValueAsString(map("results",
                    new Object[] { map("id", id, "label", l.label, "status", "ok") })));
        }
        return status(404, "application/json", JSON.writeValueAsString(map("error", "Not found")));
    }

    private static void apply(Light l, Map<?, ?> state) {
        if (state.get("power") != null)
            l.power = String.valueOf(state.get("power"));
        if (state.get("brightness") instanceof Number)
            l.brightness = Math.max(0, Math.min(1, ((Number) state.get("brightness")).doubleValue()));
        String c = state.get("color") == null ? "" : String.valueOf(state.get("color"));
        if (l.color && c.matches("#[0-9a-fA-F]{6}")) {
            int rgb = Integer.parseInt(c.substring(1), 16);
            float[] hsb = Color.RGBtoHSB(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, null);
            l.hue = hsb[0] * 360.0;
            l.saturation = hsb[1];
        }
    }

    private static Map<String, Object> describe(String id, Light l) {
        return map("id", id, "uuid", id, "label", l.label, "connected", true, "power", l.power,
                "color", map("hue", l.hue, "saturation", l.saturation, "kelvin", 3500), "brightness", l.brightness,
                "group", map("id", l.groupId, "name", l.groupName),
                "product", map("name", l.color ? "LIFX Color" : "LIFX White", "capabilities", map("has_color", l.color)));
    }
}
