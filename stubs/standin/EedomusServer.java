// Stand-in for eedomus: the box's HTTP API that IHConn_eedomus calls at eedomus_ip, and the
// eedomus cloud in front of it (m.eedomus.com; setting eedomus_url) that the wizard calls, which
// answer the same calls: /log_post.php (login: user_login and the md5 of the password; opens a
// session cookie), /json_panel_list.php (controllers, rooms, peripherals),
// /json/controller_select.php (the box's serial and LAN address), /json_last_values.php (last
// values) and /output_exec.php (a command). Without a session a call answers "not connected",
// as the service does. It keeps the peripherals and their values; a command changes the value
// the next json_last_values reports.
package standin;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EedomusServer extends WebStandin {
    private static final int CONTROLLER = 1;

    private static final class Periph {
        final String name;
        final int room, moduleId;
        final String subType, unit;
        String value, changed;

        Periph(String name, int room, int moduleId, String subType, String unit) {
            this.name = name;
            this.room = room;
            this.moduleId = moduleId;
            this.subType = subType;
            this.unit = unit;
        }
    }

    private final String login, password, serial;
    private final int port;
    private final Map<Integer, String> rooms = new LinkedHashMap<>();
    private final Map<Integer, Periph> periphs = new LinkedHashMap<>();
    private final Set<String> sessions = new HashSet<>();

    public EedomusServer(String login, String password, String serial) throws IOException {
        this.login = login;
        this.password = password;
        this.serial = serial;
        port = listen(0, false);
        rooms.put(1, "Invisible");
    }

    /** The box's LAN address, "127.0.0.1:port". */
    public String address() {
        return "127.0.0.1:" + port;
    }

    /** The cloud's base URL. */
    public String url() {
        return "http://" + address() + "/";
    }

    public synchronized void addRoom(int id, String name) {
        rooms.put(id, name);
    }

    /** An on/off actuator (module 3, binary): value "0" or "100". */
    public synchronized void addSwitch(int id, String name, int room, boolean on) {
        periphs.put(id, new Periph(name, room, 3, "binary", ""));
        setValue(id, on ? "100" : "0");
    }

    /** A temperature sensor (module 2). */
    public synchronized void addTemperature(int id, String name, int room, String celsius) {
        periphs.put(id, new Periph(name, room, 2, "", "°C"));
        setValue(id, celsius);
    }

    /** A value changed on the box itself. */
    public synchronized void setValue(int id, String value) {
        Periph p = periphs.get(id);
        p.value = value;
        p.changed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The box restarted: every session is gone, the next call must log in again. */
    public synchronized void forgetSessions() {
        sessions.clear();
    }

    public synchronized String value(int id) {
        return periphs.get(id).value;
    }

    @Override
    protected Reply answer(Call call) throws Exception {
        if (call.path.equals("/log_post.php")) {
            if (login.equals(call.query.get("user_login")) && DigestUtils.md5Hex(password).equals(call.query.get("of"))) {
                String session = token(26);
                sessions.add(session);
                call.setCookie("PHPSESSID", session);
                return json(map("success", "true"));
            }
            return json(map("success", "false", "error", "Bad login or password"));
        }
        if (!sessions.contains(call.cookie("PHPSESSID")))
            return json(map("success", "0", "is_connected", 0));
        switch (call.path) {
            case "/json_panel_list.php":
                return panelList();
            case "/json/controller_select.php":
                if (!String.valueOf(CONTROLLER).equals(call.query.get("controller_id")))
                    return json(map("success", "0"));
                return json(map("name", "eedomus box", "controller_id", CONTROLLER, "local_ip", address(), "serial", serial,
                        "mac", "00:11:22:33:44:55"));
            case "/json_last_values.php":
                return lastValues(call.query.get("cm_list"));
            case "/output_exec.php":
                return exec(call.query);
            default:
                return notFound();
        }
    }

    private Reply panelList() throws IOException {
        List<Object> roomList = new ArrayList<>();
        for (Map.Entry<Integer, String> r : rooms.entrySet())
            roomList.add(Arrays.asList(r.getKey(), r.getValue()));
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, Periph> e : periphs.entrySet()) {
            Periph p = e.getValue();
            List<Object> values = new ArrayList<>();
            if (p.moduleId == 3) {
                values.add(Arrays.asList("0", "Off", "", 1));
                values.add(Arrays.asList("100", "On", "", 1));
            }
            list.add(map("controller_id", CONTROLLER, "controller_module_id", e.getKey(), "parent_controller_module_id", 0,
                    "type", "", "module_id", p.moduleId, "custom_name", p.name, "room_id", p.room, "value_type", "",
                    "value_unit", p.unit, "last_value", p.value, "last_value_change", p.changed, "module_name", p.name,
                    "action", p.moduleId == 3 ? 1 : 0, "hidden", 0, "utilisation_id", 0, "sub_type", p.subType, "active", 1,
                    "value_list", values, "macro_list", new ArrayList<>()));
        }
        List<Object> controllers = new ArrayList<>();
        controllers.add(Arrays.asList(CONTROLLER, "eedomus box"));
        return json(map("is_connected", 1, "user_login", login, "controllers", controllers, "rooms", roomList, "periphs", list));
    }

    private Reply lastValues(String cmList) throws IOException {
        List<Object> ret = new ArrayList<>();
        if (cmList != null)
            for (String id : cmList.split(",")) {
                Periph p = periphs.get(Integer.parseInt(id.trim()));
                if (p != null)
                    ret.add(Arrays.asList(Integer.parseInt(id.trim()), p.value, p.changed));
            }
        return json(ret);
    }

    private Reply exec(Map<String, String> q) throws IOException {
        Periph p = periphs.get(Integer.parseInt(q.get("controller_module_id")));
        if (p == null || p.moduleId == 2)
            return json(map("success", "0", "error", "Not an actuator"));
        String value = q.get("last_action");
        if (p.moduleId == 3 && !value.equals("0") && !value.equals("100"))
            return json(map("success", "0", "error", "Bad value"));
        setValue(Integer.parseInt(q.get("controller_module_id")), value);
        return json(map("success", "1"));
    }
}
