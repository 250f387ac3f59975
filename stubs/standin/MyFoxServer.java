// Stand-in for the Myfox home-alarm cloud: its OAuth2 authorization server (GET /oauth2/authorize
// answers the user's consent with a redirect carrying a code; POST /oauth2/token and the vendor's
// token proxy /api/v1/oauthproxy2/myfox/token give tokens for a code, a refresh token or a login and
// password, with the app's client id and secret as HTTP Basic) and its API v2 (the app parameter
// myfox_api = http://127.0.0.1:<port>/v2): sites, the alarm level, sockets, shutters, a wired heater,
// scenarios, a gate, temperature (with its readings over time), smoke and door sensors, with the
// commands IHConn_MyFox and MyfoxSecurityConnector.js send. Every API call needs a valid
// access_token; a command changes the state the next read reports.
package standin;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class MyFoxServer extends StandinHttpServer {

    public static final String SITE = "1001";

    private final String clientId, login, password;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private int issued = 0;

    private String alarm = "disarmed";
    private String heater = "eco";
    private final History hallTemperature = new History(19.5);
    private boolean holidaysEnabled = false;
    private String frontDoor = "closed";
    private final Map<String, String> sockets = new LinkedHashMap<>();
    private final Map<String, String> shutters = new LinkedHashMap<>();
    private final List<String> played = new ArrayList<>();

    public MyFoxServer(String clientId, String clientSecret, String login, String password) throws IOException {
        this.clientId = clientId;
        this.login = login;
        this.password = password;
        requireLogin(clientId, clientSecret);
        sockets.put("11", "off");
        shutters.put("31", "closed");
    }

    /** The base URL of the servers (authorization, token proxy): the host a setting points at. */
    public String url() {
        return "http://" + address();
    }

    /** The value of the app parameter myfox_api. */
    public String apiUrl() {
        return url() + "/v2";
    }

    @Override
    protected boolean needsLogin(String path) {
        return path.endsWith("/token");
    }

    public synchronized String alarm() { return alarm; }
    public synchronized void setAlarm(String level) { alarm = level; }
    public synchronized String socket(String id) { return sockets.get(id); }
    public synchronized String shutter(String id) { return shutters.get(id); }
    public synchronized List<String> played() { return new ArrayList<>(played); }
    public synchronized void setHallTemperature(double t) { hallTemperature.hold(t); }
    public synchronized void setFrontDoor(String state) { frontDoor = state; }
    /** Makes every access and refresh token given so far invalid (a revoked authorization). */
    public synchronized void revokeTokens() { accessTokens.clear(); refreshTokens.clear(); }

    @Override
    protected Reply answer(String method, String path, Map<String, String> query, String body) throws Exception {
        if (path.equals("/oauth2/authorize"))
            return authorize(query);
        if (path.equals("/oauth2/token") || path.equals("/api/v1/oauthproxy2/myfox/token"))
            return token(form(body));
        if (!path.startsWith("/v2/"))
            return notFound();
        // Only the access_token query parameter is checked, and a token stays valid until
        // revokeTokens clears it, even though the token reply says it expires in 3600 s; the real
        // service lets an access token lapse after its expires_in.
        if (!accessTokens.contains(query.get("access_token")))
            return status(401, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"The access token provided is invalid.\"}");
        String p = path.substring(3);
        if (p.equals("/client/site/items"))
            return ok(items(map("siteId", SITE, "label", "Home", "brand", "myfox")));
        String site = "/site/" + SITE;
        if (!p.startsWith(site + "/"))
            return notFound();
        p = p.substring(site.length());
        if (method.equals("POST"))
            return command(p);
        switch (p) {
            case "/security": return ok(map("status", levelCode(), "statusLabel", alarm));
            case "/device/socket/items": return ok(items(device("11", "Lamp socket", "Socket")));
            case "/device/shutter/items": return ok(items(device("31", "Bedroom shutter", "Shutter")));
            case "/device/heater/items": {
                Map<String, Object> h = device("21", "Living heater", "Heater");
                h.put("modeLabel", "wired");
                h.put("stateLabel", heater);
                return ok(items(h));
            }
            case "/scenario/items": return ok(items(map("scenarioId", "41", "label", "Evening", "typeLabel", "onDemand"),
                    map("scenarioId", "42", "label", "Holidays", "typeLabel", "scheduled", "enabled", holidaysEnabled)));
            case "/device/data/temperature/items": {
                Map<String, Object> t = device("51", "Hall temperature", "Temperature sensor");
                t.put("lastTemperature", hallTemperature.last());
                return ok(items(t));
            }
            case "/device/51/data/temperature": {
                // The hall sensor's readings, one every 15 minutes from dateFrom to dateTo (UTC times)
                SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                List<Object> records = new ArrayList<>();
                for (long t = utc.parse(query.get("dateFrom")).getTime(); t <= utc.parse(query.get("dateTo")).getTime(); t += 900000)
                    records.add(map("recordedAt", utc.format(new Date(t)), "celsius", hallTemperature.at(t)));
                return ok(items(records.toArray()));
            }
            case "/device/data/other/items": {
                Map<String, Object> o = device("61", "Smoke detector", "Smoke");
                o.put("modelId", "12");
                o.put("state", 0);
                return ok(items(o));
            }
            case "/device/data/state/items": {
                Map<String, Object> s = device("71", "Front door", "Door sensor");
                s.put("stateLabel", frontDoor);
                return ok(items(s));
            }
            case "/device/heater/items/withthermostat":
            case "/group/electric/items":
            case "/group/shutter/items":
            case "/device/camera/items":
            case "/device/data/light/items":
                return ok(items());
            case "/device/gate/items": return ok(items(device("81", "Garden gate", "Gate")));
        }
        return notFound();
    }

    private Reply command(String p) throws IOException {
        String[] s = p.substring(1).split("/");
        if (s.length == 3 && s[0].equals("security") && s[1].equals("set") && s[2].matches("armed|partial|disarmed"))
            alarm = s[2];
        else if (s.length == 4 && s[0].equals("device") && sockets.containsKey(s[1]) && s[2].equals("socket") && s[3].matches("on|off"))
            sockets.put(s[1], s[3]);
        else if (s.length == 4 && s[0].equals("device") && shutters.containsKey(s[1]) && s[2].equals("shutter") && s[3].matches("open|close"))
            shutters.put(s[1], s[3].equals("open") ? "open" : "closed");
        else if (s.length == 4 && s[0].equals("device") && s[1].equals("21") && s[2].equals("heater") && s[3].matches("on|off|eco|frost"))
            heater = s[3];
        else if (s.length == 3 && s[0].equals("scenario") && s[1].equals("41") && s[2].equals("play"))
            played.add(s[1]);
        else if (s.length == 3 && s[0].equals("scenario") && s[1].equals("42") && s[2].matches("enable|disable"))
            holidaysEnabled = s[2].equals("enable");
        else
            return status(400, "application/json", "{\"status\":\"KO\",\"error\":\"Unknown command\"}");
        return ok(map());
    }

    private int levelCode() {
        return alarm.equals("armed") ? 4 : alarm.equals("partial") ? 2 : 1;
    }

    private Reply authorize(Map<String, String> query) throws IOException {
        String redirect = query.get("redirect_uri");
        if (redirect == null)
            return status(400, "text/plain", "redirect_uri missing");
        String state = query.get("state") != null ? "&state=" + URLEncoder.encode(query.get("state"), "UTF-8") : "";
        if (!clientId.equals(query.get("client_id")) || !"code".equals(query.get("response_type")))
            return redirect(redirect + "?error=unauthorized_client" + state);
        // A code is issued at once, with no sign-in or consent page; the real authorization server
        // first has the user log in and agree.
        String code = "mf-code-" + (++issued);
        codes.add(code);
        return redirect(redirect + "?code=" + code + state);
    }

    private Reply token(Map<String, String> form) throws IOException {
        String grant = String.valueOf(form.get("grant_type"));
        boolean ok;
        if (grant.equals("authorization_code"))
            ok = codes.remove(form.get("code"));
        else if (grant.equals("refresh_token"))
            ok = refreshTokens.remove(form.get("refresh_token"));
        else
            ok = grant.equals("password") && login.equals(form.get("username")) && password.equals(form.get("password"));
        if (!ok)
            return status(400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid " + grant + "\"}");
        int n = ++issued;
        accessTokens.add("mf-at-" + n);
        refreshTokens.add("mf-rt-" + n);
        return json(map("access_token", "mf-at-" + n, "refresh_token", "mf-rt-" + n, "expires_in", 3600, "token_type", "Bearer"));
    }

    private static Map<String, Object> device(String id, String label, String model) {
        return map("deviceId", id, "label", label, "modelId", "1", "modelLabel", model);
    }

    private static Map<String, Object> items(Object... items) {
        return map("items", items);
    }

    private static Reply ok(Object payload) throws IOException {
        return json(map("status", "OK", "timestamp", (int) (System.currentTimeMillis() / 1000), "payload", payload));
    }

    /** The parameters of a form-encoded body. */
    static Map<String, String> form(String body) throws IOException {
        Map<String, String> ret = new LinkedHashMap<>();
        for (String part : body.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                ret.put(java.net.URLDecoder.decode(part.substring(0, eq), "UTF-8"), java.net.URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return ret;
    }
}
