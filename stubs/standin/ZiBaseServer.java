// Stand-in for the ZiBase platform, the vendor's HTTPS servers that IHConn_ZiBase and its wizard
// call (setting zibase_server points the wizard at it), for a box reached through the platform
// (no LAN address): /m/get_iphone.php (login -> "device:token"), /m/get_xml.php (modules, macros),
// /m/get_xml_photo.php (cameras and the box's LAN address), /m/get_xml_sensors.php (X10 states,
// sensor events, variables) and /m/set_iphone.php (module on/off/dim, macro launch). It keeps the
// box's modules with their state, its sensors' last events and the macros launched; a command
// changes the state that the next get_xml_sensors reports.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ZiBaseServer extends WebStandin {
    /** Protocol number of the X10 receiver modules. */
    public static final String X10 = "1";

    private static final class Module {
        final String name, folder;
        boolean on;
        int dim;

        Module(String name, String folder) {
            this.name = name;
            this.folder = folder;
        }
    }

    private static final class Sensor {
        final String name, folder, pro, id;
        String v1, v2;
        long gmt;

        Sensor(String name, String folder, String pro, String id) {
            this.name = name;
            this.folder = folder;
            this.pro = pro;
            this.id = id;
        }
    }

    private final String login, password, device, token;
    private final int port;
    /** X10 address ("A3": house A, unit 3) -> module. */
    private final Map<String, Module> modules = new LinkedHashMap<>();
    private final Map<String, Sensor> sensors = new LinkedHashMap<>();
    private final Map<String, String[]> macros = new LinkedHashMap<>();
    private final List<String> macrosRun = new ArrayList<>();

    /** The platform account login/password, for the box named device. */
    public ZiBaseServer(String login, String password, String device) throws IOException {
        this.login = login;
        this.password = password;
        this.device = device;
        this.token = token(20);
        port = listen(0, true);
    }

    /** "127.0.0.1:port", the platform server name. */
    public String server() {
        return "127.0.0.1:" + port;
    }

    public synchronized void addModule(String address, String name, String folder) {
        modules.put(address, new Module(name, folder));
    }

    /** A temperature/humidity sensor (Oregon protocol "OS") with its radio id. */
    public synchronized void addTemperatureSensor(String id, String name, String folder, double celsius, int humidity) {
        sensors.put("OS" + id, new Sensor(name, folder, "OS", id));
        setTemperature(id, celsius, humidity);
    }

    public synchronized void addMacro(String id, String name, String folder) {
        macros.put(id, new String[]{name, folder});
    }

    /** A module switched on the box itself (remote control, wall switch). */
    public synchronized void setModule(String address, boolean on) {
        modules.get(address).on = on;
    }

    public synchronized boolean isOn(String address) {
        return modules.get(address).on;
    }

    public synchronized void setTemperature(String id, double celsius, int humidity) {
        Sensor s = sensors.get("OS" + id);
        s.v1 = String.valueOf(Math.round(celsius * 10));
        s.v2 = String.valueOf(humidity);
        s.gmt = System.currentTimeMillis() / 1000;
    }

    public synchronized List<String> macrosRun() {
        return new ArrayList<>(macrosRun);
    }

    @Override
    protected Reply answer(Call call) throws Exception {
        Map<String, String> q = call.query;
        if (call.path.equals("/m/get_iphone.php")) {
            // An unknown account gets an empty answer
            return text(login.equals(q.get("login")) && password.equals(q.get("password")) ? device + ":" + token : "");
        }
        if (!device.equals(q.get("device")) || !token.equals(q.get("token")))
            return status(403, "text/plain", "Bad device or token");
        switch (call.path) {
            case "/m/get_xml.php":
                return xml(descriptions());
            case "/m/get_xml_photo.php":
                return xml("<cameras numCamera=\"0\" ip_lan=\"\" ip_wan=\"\" port_lan=\"\" port_wan=\"\"></cameras>");
            case "/m/get_xml_sensors.php":
                return xml(sensorsXml());
            case "/m/set_iphone.php":
                return command(q);
            default:
                return notFound();
        }
    }

    private String descriptions() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><r>");
        for (Map.Entry<String, Module> e : modules.entrySet())
            sb.append("<e p=\"").append(X10).append("\" c=\"").append(e.getKey()).append("\" t=\"receiverXDom\" i=\"logotype_Lampe.png\" f=\"")
                    .append(e.getValue().folder).append("\"><n>").append(e.getValue().name).append("</n></e>");
        for (Sensor s : sensors.values())
            sb.append("<e c=\"").append(s.pro).append(s.id).append("\" t=\"temperature\" i=\"logotype_Temperature.png\" f=\"")
                    .append(s.folder).append("\"><n>").append(s.name).append("</n></e>");
        for (Map.Entry<String, String[]> m : macros.entrySet())
            sb.append("<m id=\"").append(m.getKey()).append("\" icon=\"macro\" f=\"").append(m.getValue()[1]).append("\"><n>")
                    .append(m.getValue()[0]).append("</n></m>");
        return sb.append("</r>").toString();
    }

    private String sensorsXml() {
        // x10tab: for each house A..P, the 16 units' bits as the low then the high byte in hex
        int[] houses = new int[16];
        for (Map.Entry<String, Module> e : modules.entrySet()) {
            if (e.getValue().on) {
                int house = e.getKey().charAt(0) - 'A';
                int unit = Integer.parseInt(e.getKey().substring(1));
                houses[house] |= 1 << (unit - 1);
            }
        }
        StringBuilder x10 = new StringBuilder();
        for (int h : houses)
            x10.append(String.format("%02X%02X", h & 0xff, (h >> 8) & 0xff));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc zb=\"").append(device)
                .append("\"><idx>1</idx><vars><var num=\"0\" val=\"0\"/></vars><evs>");
        for (Sensor s : sensors.values())
            sb.append("<ev type=\"7\" pro=\"").append(s.pro).append("\" id=\"").append(s.id).append("\" v1=\"").append(s.v1)
                    .append("\" v2=\"").append(s.v2).append("\" gmt=\"").append(s.gmt).append("\"/>");
        sb.append("</evs><cals><cal num=\"0\" val=\"0\"/></cals>");
        sb.append("<zwtab>").append(String.format("%064d", 0)).append("</zwtab><zwpre>0</zwpre><zwerr>0</zwerr><zwlowbatt>0</zwlowbatt>");
        sb.append("<x10tab>").append(x10).append("</x10tab></doc>");
        return sb.toString();
    }

    private Reply command(Map<String, String> q) {
        if (!"comfort".equals(q.get("action")))
            return status(400, "text/plain", "Unknown action");
        if ("macro".equals(q.get("actionComfort"))) {
            if (!macros.containsKey(q.get("idMacro")))
                return status(404, "text/plain", "Unknown macro");
            macrosRun.add(q.get("idMacro"));
            return text("OK");
        }
        Module m = modules.get(q.get("idModule"));
        if (!"module".equals(q.get("actionComfort")) || m == null)
            return status(404, "text/plain", "Unknown module");
        // actionModule = value * 65536 + protocol * 256 + order (0 off, 1 on, 2 dim)
        int action = Integer.parseInt(q.get("actionModule"));
        if (((action >> 8) & 0xff) != Integer.parseInt(X10))
            return status(400, "text/plain", "Wrong protocol");
        int order = action & 0xff;
        if (order == 2) {
            m.dim = action >> 16;
            m.on = m.dim > 0;
        } else {
            m.on = order == 1;
        }
        return text("OK");
    }
}
