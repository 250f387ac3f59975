// Stand-in for a jbmedia Light Manager gateway as IHConn_LightManager reads and drives it:
// GET /config.xml (<lightman> with zones of actuators, actuators outside zones, light scenes; each
// actuator lists its commands as name + control parameters), GET /temp.htm (the gateway's
// temperature sensor, plain text), GET /control?<parameters> (an actuator command, e.g.
// cmd=on&typ=it&id=3, or key=<n> for a light scene) answering "OK". It keeps each actuator's
// last command (on/off/level), the scenes' runs and the temperature.
package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds config.xml afresh on each request: actuators are grouped under their zones in first-seen
 * order, those without a zone come after, and every actuator offers on and off, while dimmers also
 * offer 10% to 90%. /control with a known scene key sets each actuator the scene lists. Any other
 * control call needs both id and cmd, and it answers ERROR for an unknown actuator, a missing cmd,
 * or a dim on a non-dimmer or without lvl.
 */
public class LightManagerServer extends StandinHttpServer {

    private static final class Actuator {
        String name, zone;
        boolean dimmer;
        String state = "off";
    }

    private final Map<String, Actuator> actuators = new LinkedHashMap<>();
    private final Map<String, String> scenes = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> sceneStates = new LinkedHashMap<>();
    private double temperature = 20.5;

    public LightManagerServer() throws IOException {
    }

    /** zone null: an actuator outside any zone. */
    public synchronized void addActuator(String id, String name, String zone, boolean dimmer) {
        Actuator a = new Actuator();
        a.name = name;
        a.zone = zone;
        a.dimmer = dimmer;
        actuators.put(id, a);
    }

    /** A light scene: actuatorId, state, actuatorId, state... */
    public synchronized void addScene(String key, String name, String... states) {
        scenes.put(key, name);
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < states.length; i += 2)
            m.put(states[i], states[i + 1]);
        sceneStates.put(key, m);
    }

    /** "on", "off" or a level such as "50%". */
    public synchronized String actuatorState(String id) {
        return actuators.get(id).state;
    }

    public synchronized void setTemperature(double t) {
        temperature = t;
    }

    @Override
    protected Reply answer(String method, String path, Map<String, String> query, String body) {
        if (path.equals("/config.xml")) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lightman>\n");
            for (String zone : zones()) {
                sb.append("<zone>\n<zonename>").append(zone).append("</zonename>\n<actuators>\n");
                for (Map.Entry<String, Actuator> a : actuators.entrySet())
                    if (zone.equals(a.getValue().zone))
                        actuator(sb, a.getKey(), a.getValue());
                sb.append("</actuators>\n</zone>\n");
            }
            for (Map.Entry<String, Actuator> a : actuators.entrySet())
                if (a.getValue().zone == null)
                    actuator(sb, a.getKey(), a.getValue());
            sb.append("<lightscenes>\n");
            for (Map.Entry<String, String> s : scenes.entrySet())
                sb.append("<scene><name>").append(s.getValue()).append("</name><param>key=").append(s.getKey())
                        .append("</param></scene>\n");
            sb.append("</lightscenes>\n</lightman>\n");
            return xml(sb.toString());
        }
        if (path.equals("/temp.htm"))
            return text(String.valueOf(temperature));
        if (path.equals("/control")) {
            if (query.containsKey("key") && sceneStates.containsKey(query.get("key"))) {
                for (Map.Entry<String, String> e : sceneStates.get(query.get("key")).entrySet())
                    actuators.get(e.getKey()).state = e.getValue();
                return text("OK");
            }
            Actuator a = actuators.get(query.get("id"));
            String cmd = query.get("cmd");
            if (a == null || cmd == null)
                return text("ERROR");
            if (cmd.equals("dim") && a.dimmer && query.containsKey("lvl"))
                a.state = query.get("lvl") + "%";
            else if (cmd.equals("on") || cmd.equals("off"))
                a.state = cmd;
            else
                return text("ERROR");
            return text("OK");
        }
        return notFound();
    }

    private java.util.Set<String> zones() {
        java.util.Set<String> ret = new java.util.LinkedHashSet<>();
        for (Actuator a : actuators.values())
            if (a.zone != null)
                ret.add(a.zone);
        return ret;
    }

    private static void actuator(StringBuilder sb, String id, Actuator a) {
        sb.append("<actuator>\n<name>").append(a.name).append("</name>\n<commandlist>\n");
        command(sb, "on", "cmd=on&amp;typ=it&amp;id=" + id);
        command(sb, "off", "cmd=off&amp;typ=it&amp;id=" + id);
        if (a.dimmer) {
            for (int lvl = 10; lvl < 100; lvl += 10)
                command(sb, lvl + "%", "cmd=dim&amp;typ=it&amp;lvl=" + lvl + "&amp;id=" + id);
        }
        sb.append("</commandlist>\n</actuator>\n");
    }

    private static void command(StringBuilder sb, String name, String param) {
        sb.append("<command><name>").append(name).append("</name><param>").append(param).append("</param></command>\n");
    }
}
