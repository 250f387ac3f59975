// Stand-in for a GCE IPX800 V3 board (firmware 3.05.x) as IHConn_IPX800 reads and drives it:
// GET /status.xml (outputs led<n>, inputs btn<n> "up"/"dn", analog inputs analog<n> with their
// sensor type anselect<n>, counters count<n>, the board's day/time0 and version);
// GET /preset.htm?set<n+1>=0|1 sets output n; GET /leds.cgi?led=<n> toggles output n, and
// led=<100+n> presses input n. The outputs, inputs, analog values and counters are its state.
package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class IPX800Server extends StandinHttpServer {

    private final int[] leds = new int[8];
    private final boolean[] btnDown = new boolean[8];
    private final int[] inputPresses = new int[8];
    private final int[] analog = new int[4];
    private final int[] anselect = {2, 0, 0, 0};
    private final int[] counts = new int[2];

    public IPX800Server() throws IOException {
        analog[0] = 220; // LM335 on analog 0: 220 * 0.323 - 50 = 21.06 °C
    }

    public synchronized int output(int n) {
        return leds[n];
    }

    /** A change made on the board itself (its web page, an input's link). */
    public synchronized void setOutput(int n, int value) {
        leds[n] = value;
    }

    public synchronized int inputPresses(int n) {
        return inputPresses[n];
    }

    public synchronized void setAnalog(int n, int raw) {
        analog[n] = raw;
    }

    @Override
    protected Reply answer(String method, String path, Map<String, String> query, String body) {
        if (path.equals("/status.xml")) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<response>\n");
            for (int i = 0; i < leds.length; i++)
                sb.append("<led").append(i).append('>').append(leds[i]).append("</led").append(i).append(">\n");
            for (int i = 0; i < btnDown.length; i++)
                sb.append("<btn").append(i).append('>').append(btnDown[i] ? "dn" : "up").append("</btn").append(i).append(">\n");
            for (int i = 0; i < analog.length; i++) {
                sb.append("<analog").append(i).append('>').append(analog[i]).append("</analog").append(i).append(">\n");
                sb.append("<anselect").append(i).append('>').append(anselect[i]).append("</anselect").append(i).append(">\n");
            }
            for (int i = 0; i < counts.length; i++)
                sb.append("<count").append(i).append('>').append(counts[i]).append("</count").append(i).append(">\n");
            Date now = new Date();
            sb.append("<day>").append(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now)).append("</day>\n");
            sb.append("<time0>").append(new SimpleDateFormat("HH:mm:ss", Locale.US).format(now)).append("</time0>\n");
            sb.append("<version>3.05.46</version>\n</response>\n");
            return xml(sb.toString());
        }
        if (path.equals("/preset.htm")) {
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (!e.getKey().startsWith("set"))
                    return notFound();
                int n = Integer.parseInt(e.getKey().substring(3)) - 1;
                if (n < 0 || n >= leds.length)
                    return notFound();
                leds[n] = e.getValue().equals("1") ? 1 : 0;
            }
            return status(200, "text/html", "<html><body>OK</body></html>");
        }
        if (path.equals("/leds.cgi") && query.containsKey("led")) {
            int n = Integer.parseInt(query.get("led"));
            if (n >= 100 && n - 100 < inputPresses.length)
                inputPresses[n - 100]++;
            else if (n >= 0 && n < leds.length)
                leds[n] = 1 - leds[n];
            else
                return notFound();
            return status(200, "text/html", "<html><body>OK</body></html>");
        }
        return notFound();
    }
}
