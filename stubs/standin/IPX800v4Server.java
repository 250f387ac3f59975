// Stand-in for a GCE IPX800 V4 (firmware 4.x) as IHConn_IPX800v4 reads and drives it:
// GET /admin/status.xml (mac, version, date/heure, relays led<n>, digital inputs btn<n>, analog
// inputs analog<n>, counters cpt<n>, virtual outputs vout<n> and inputs vin<n>), GET
// /admin/analog.xml (each analog input's conversion AtoV00<n>, a formula of x), and the JSON API
// GET /api/xdevices.json?key=<apikey>&SetR=NN|ClearR=NN|SetVO=NNN|ClearVO=NNN|SetVI=NNN|ClearVI=NNN
// (1-based numbers). The /admin pages need the web login once one is set; the API needs the key.
package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class IPX800v4Server extends StandinHttpServer {

    public static final String MAC = "00:04:A3:2B:11:7F";

    private final String apiKey;
    private final int[] relays = new int[8];
    private final int[] inputs = new int[8];
    private final int[] analog = {14000, 0, 0, 0};
    private final String[] conversions = {"(x * 0.0050354) - 50", "x", "x", "x"};
    private final int[] counters = new int[3];
    private final int[] vout = new int[4];
    private final int[] vin = new int[4];

    public IPX800v4Server(String apiKey) throws IOException {
        this.apiKey = apiKey;
    }

    public synchronized int relay(int n) {
        return relays[n];
    }

    /** A change made on the board itself (its web page, a scenario). */
    public synchronized void setRelay(int n, int value) {
        relays[n] = value;
    }

    public synchronized void setAnalog(int n, int raw) {
        analog[n] = raw;
    }

    public synchronized int virtualOutput(int n) {
        return vout[n];
    }

    @Override
    protected boolean needsLogin(String path) {
        return path.startsWith("/admin/");
    }

    @Override
    protected Reply answer(String method, String path, Map<String, String> query, String body) {
        if (path.equals("/admin/status.xml")) {
            Date now = new Date();
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<response>\n");
            sb.append("<mac>").append(MAC).append("</mac>\n<version>4.01.03</version>\n");
            sb.append("<date>").append(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now)).append("</date>\n");
            sb.append("<heure>").append(new SimpleDateFormat("HH:mm:ss", Locale.US).format(now)).append("</heure>\n");
            list(sb, "led", relays);
            list(sb, "btn", inputs);
            list(sb, "analog", analog);
            list(sb, "cpt", counters);
            list(sb, "vout", vout);
            list(sb, "vin", vin);
            return xml(sb.append("</response>\n").toString());
        }
        if (path.equals("/admin/analog.xml")) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<response>\n");
            for (int i = 0; i < conversions.length; i++)
                sb.append("<AtoV00").append(i).append('>').append(conversions[i]).append("</AtoV00").append(i).append(">\n");
            return xml(sb.append("</response>\n").toString());
        }
        if (path.equals("/api/xdevices.json")) {
            if (!apiKey.isEmpty() && !apiKey.equals(query.get("key")))
                return status(401, "text/plain", "Unauthorized");
            for (Map.Entry<String, String> e : query.entrySet()) {
                String cmd = e.getKey();
                if (cmd.equals("key"))
                    continue;
                int value = cmd.startsWith("Set") ? 1 : cmd.startsWith("Clear") ? 0 : -1;
                if (value < 0)
                    return json200("Error");
                String target = cmd.substring(value == 1 ? 3 : 5);
                int[] table = target.equals("R") ? relays : target.equals("VO") ? vout : target.equals("VI") ? vin : null;
                int n = Integer.parseInt(e.getValue()) - 1;
                if (table == null || n < 0 || n >= table.length)
                    return json200("Error");
                table[n] = value;
            }
            return json200("Success");
        }
        return notFound();
    }

    private static void list(StringBuilder sb, String name, int[] values) {
        for (int i = 0; i < values.length; i++)
            sb.append('<').append(name).append(i).append('>').append(values[i]).append("</").append(name).append(i).append(">\n");
    }

    private static Reply json200(String status) {
        return status(200, "application/json", "{\"product\":\"IPX800_V4\",\"status\":\"" + status + "\"}");
    }
}
