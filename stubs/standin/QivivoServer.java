// Stand-in for the Qivivo cloud that QivivoConnector.js talks to (app parameters qivivo_api =
// http://127.0.0.1:<port>/api/v2, qivivo_authorize_uri = <that host>/oauth/authorize and
// qivivo_token_uri = <that host>/oauth/token): the OAuth2 authorization (GET /oauth/authorize
// answers the user's consent with a redirect carrying a code, an unknown client with an error
// redirect; POST /oauth/token with the app's client id and secret in the form gives tokens for a
// code or a refresh token) and the API v2 of a home with a gateway, one thermostat (temperature,
// humidity, presence, and its order: the programme's, or that of a temporary instruction set by POST
// .../temperature/temporary-instruction until its duration ends or DELETE cancels it) and two
// wireless modules with their pilot-wire orders. Every API call needs a valid Bearer token.
package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class QivivoServer extends OAuth2Server {

    public static final String GATEWAY = "a2f5c1d0-gw01", THERMOSTAT = "b7e3d9a4-th01", MODULE1 = "c91b0e6f-wm01", MODULE2 = "c91b0e6f-wm02";

    private final String clientId, clientSecret;

    private double temperature = 19.5, humidity = 48, programme = 19.0;
    private boolean presence = true;
    /** The temporary instruction's temperature and its end (ms), while one holds. */
    private Double instruction;
    private long instructionEnd;
    private final Map<String, String> pilotWire = new LinkedHashMap<>();

    public QivivoServer(String clientId, String clientSecret) throws IOException {
        super(clientId, "qv");
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        pilotWire.put(MODULE1, "comfort");
        pilotWire.put(MODULE2, "eco");
    }

    /** http://127.0.0.1:port, the host of the app parameters (qivivo_api is url() + "/api/v2"). */
    public String url() {
        return "http://" + address();
    }

    public synchronized void setTemperature(double celsius) { temperature = celsius; }
    public synchronized void setPresence(boolean detected) { presence = detected; }
    public synchronized void setPilotWire(String module, String order) { pilotWire.put(module, order); }

    /** The temperature the thermostat heats to now: the temporary instruction's while it holds, else the programme's. */
    public synchronized double order() {
        if (instruction != null && System.currentTimeMillis() >= instructionEnd)
            instruction = null;
        return instruction != null ? instruction : programme;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Reply answer(String method, String path, Map<String, String> query, String body) throws Exception {
        if (path.equals("/oauth/authorize"))
            return authorize(query);
        if (path.equals("/oauth/token") && method.equals("POST"))
            return token(MyFoxServer.form(body));
        if (!bearer())
            return error(401, "invalid_grant", "The access token provided is invalid.");
        String th = "/api/v2/devices/thermostats/" + THERMOSTAT;
        if (method.equals("GET") && path.equals("/api/v2/devices")) {
            Object[] devices = { map("type", "gateway", "uuid", GATEWAY), map("type", "thermostat", "uuid", THERMOSTAT),
                    map("type", "wireless-module", "uuid", MODULE1), map("type", "wireless-module", "uuid", MODULE2) };
            return json(map("devices", devices));
        }
        if (method.equals("GET") && path.equals(th + "/temperature"))
            return json(map("temperature", temperature));
        if (method.equals("GET") && path.equals(th + "/humidity"))
            return json(map("humidity", humidity));
        if (method.equals("GET") && path.equals(th + "/presence"))
            return json(map("presence_detected", presence));
        if (method.equals("GET") && path.equals(th + "/info"))
            return json(map("current_temperature_order", order()));
        if (path.equals(th + "/temperature/temporary-instruction")) {
            if (method.equals("DELETE")) {
                instruction = null;
                return json(map("message", "Temporary instruction cancelled"));
            }
            Map<String, Object> in = JSON.readValue(body, Map.class);
            if (!method.equals("POST") || !(in.get("temperature") instanceof Number) || !(in.get("duration") instanceof Number))
                return error(400, "invalid_request", "temperature and duration are required");
            double t = ((Number) in.get("temperature")).doubleValue();
            int minutes = ((Number) in.get("duration")).intValue();
            if (t < 5 || t > 30 || minutes <= 0)
                return error(400, "invalid_request", "temperature must be within 5-30 and duration positive");
            instruction = t;
            instructionEnd = System.currentTimeMillis() + minutes * 60000L;
            return json(map("message", "Temporary instruction set"));
        }
        for (String module : pilotWire.keySet())
            if (method.equals("GET") && path.equals("/api/v2/devices/wireless-modules/" + module + "/info"))
                return json(map("current_pilot_wire_order", pilotWire.get(module)));
        return error(404, "not_found", "Not found");
    }

    private Reply token(Map<String, String> form) throws IOException {
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret")))
            return error(400, "invalid_client", "The client credentials are invalid");
        String[] tokens = grant(form);
        if (tokens == null)
            return error(400, "invalid_grant", "The authorization code or refresh token is invalid");
        return json(map("access_token", tokens[0], "refresh_token", tokens[1], "expires_in", 3600, "token_type", "bearer"));
    }

    private static Reply error(int status, String error, String description) throws IOException {
        return new Reply(status, "application/json", JSON.writeValueAsString(map("error", error, "error_description", description)));
    }
}
