// Stand-in for the Nest cloud as NestConnector.js and the Nest client (stubs/com/e/a/) use it: the
// OAuth2 authorize page (GET /login/oauth2, app parameter nest_authorize_uri, answering the user's
// consent with a redirect carrying a code) and token endpoint (POST /oauth2/access_token,
// nest_token_uri, client id and secret in the form), and the Nest API over REST (nest_api =
// http://127.0.0.1:<port>): GET / gives the whole data tree (a home with one thermostat and one
// smoke/CO alarm), PUT or PATCH /devices/thermostats/<id> writes a thermostat's fields under Nest's
// rules (target temperature only in heat or cool mode, 9-32 °C). Every API call needs a valid
// access token, as the auth parameter or a Bearer header.
package standin;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NestServer extends StandinHttpServer {

    public static final String STRUCTURE = "st-home-1", THERMOSTAT = "th-living-1", ALARM = "sm-hall-1";
    private static final List<String> MODES = Arrays.asList("heat", "cool", "heat-cool", "eco", "off");

    private final String clientId, clientSecret;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> tokens = new HashSet<>();
    private int issued = 0;

    private double ambient = 20.5, target = 21.0, ecoLow = 16.5;
    private String hvacMode = "heat";
    private String smoke = "ok", co = "ok";

    public NestServer(String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /** The value of the app parameter nest_api. */
    public String url() {
        return "http://" + address();
    }

    public synchronized String hvacMode() { return hvacMode; }
    public synchronized void setAmbient(double celsius) { ambient = celsius; }
    /** The alarm's smoke state: "ok", "warning" or "emergency". */
    public synchronized void setSmoke(String state) { smoke = state; }

    @Override
    @SuppressWarnings("unchecked")
    protected Reply answer(String method, String path, Map<String, String> query, String body) throws Exception {
        if (path.equals("/login/oauth2"))
            return authorize(query);
        if (path.equals("/oauth2/access_token") && method.equals("POST"))
            return token(MyFoxServer.form(body));
        String auth = header("Authorization");
        String token = query.containsKey("auth") ? query.get("auth") : auth != null ? auth.replaceFirst("^Bearer ", "") : null;
        if (!tokens.contains(token))
            return error(401, "unauthorized", "unauthorized");
        if (path.equals("/") && method.equals("GET"))
            return json(tree(token));
        if (path.equals("/devices/thermostats/" + THERMOSTAT) && (method.equals("PUT") || method.equals("PATCH")))
            return write(JSON.readValue(body, Map.class), body);
        return error(404, "not-found", "Not found");
    }

    private Reply write(Map<String, Object> fields, String body) throws IOException {
        String mode = hvacMode;
        Double celsius = null;
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            // Only hvac_mode and target_temperature_c or _f are writable here. Any other field,
            // such as the target_temperature_high/low pair the real API accepts in heat-cool mode,
            // gets a 400 invalid-value.
            if (f.getKey().equals("hvac_mode") && MODES.contains(String.valueOf(f.getValue())))
                mode = String.valueOf(f.getValue());
            else if (f.getKey().equals("target_temperature_c") && f.getValue() instanceof Number)
                celsius = ((Number) f.getValue()).doubleValue();
            else if (f.getKey().equals("target_temperature_f") && f.getValue() instanceof Number)
                celsius = (((Number) f.getValue()).doubleValue() - 32) * 5 / 9;
            else
                return error(400, "invalid-value", "Invalid value for " + f.getKey());
        }
        if (celsius != null) {
            if (!mode.equals("heat") && !mode.equals("cool"))
                return error(400, "invalid-mode", "Cannot change target temperature while in " + mode + " mode");
            if (celsius < 9 || celsius > 32)
                return error(400, "out-of-range", "Temperature C value is too " + (celsius < 9 ? "low" : "high") + ": " + celsius);
            target = Math.round(celsius * 2) / 2.0;
        }
        hvacMode = mode;
        return new Reply(200, "application/json", body);
    }

    private Map<String, Object> tree(String token) {
        Map<String, Object> th = map("device_id", THERMOSTAT, "name", "Living Room", "name_long", "Living Room Thermostat",
                "structure_id", STRUCTURE, "is_online", true, "temperature_scale", "C", "can_heat", true, "can_cool", true,
                "ambient_temperature_c", ambient, "ambient_temperature_f", fahrenheit(ambient),
                "target_temperature_c", target, "target_temperature_f", fahrenheit(target),
                "eco_temperature_low_c", ecoLow, "eco_temperature_low_f", fahrenheit(ecoLow), "hvac_mode", hvacMode);
        Map<String, Object> alarm = map("device_id", ALARM, "name", "Hallway", "name_long", "Hallway Protect",
                "structure_id", STRUCTURE, "is_online", true, "battery_health", "ok", "smoke_alarm_state", smoke,
                "co_alarm_state", co);
        Map<String, Object> structure = map("structure_id", STRUCTURE, "name", "Home", "away", "home",
                "thermostats", new Object[] { THERMOSTAT }, "smoke_co_alarms", new Object[] { ALARM });
        return map("devices", map("thermostats", map(THERMOSTAT, th), "smoke_co_alarms", map(ALARM, alarm)),
                "structures", map(STRUCTURE, structure), "metadata", map("access_token", token, "client_version", 1));
    }

    private static long fahrenheit(double celsius) {
        return Math.round(celsius * 9 / 5 + 32);
    }

    private Reply authorize(Map<String, String> query) throws IOException {
        String redirect = query.get("redirect_uri");
        String state = query.get("state") != null ? "&state=" + URLEncoder.encode(query.get("state"), "UTF-8") : "";
        if (!clientId.equals(query.get("client_id")))
            return redirect(redirect + "?error=invalid_client" + state);
        // A code is issued at once, with no Nest sign-in or consent page.
        String code = "ns-code-" + (++issued);
        codes.add(code);
        return redirect(redirect + "?code=" + code + state);
    }

    private Reply token(Map<String, String> form) throws IOException {
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret")))
            return status(400, "application/json", "{\"error\":\"oauth2_error\",\"error_description\":\"client secret not found\"}");
        if (!"authorization_code".equals(form.get("grant_type")) || !codes.remove(form.get("code")))
            return status(400, "application/json", "{\"error\":\"oauth2_error\",\"error_description\":\"authorization code not found\"}");
        String token = "c.ns-at-" + (++issued);
        tokens.add(token);
        return json(map("access_token", token, "expires_in", 315360000));
    }

    private static Reply error(int status, String type, String message) throws IOException {
        return new Reply(status, "application/json", JSON.writeValueAsString(map("error", message, "type", type, "message", message)));
    }
}
