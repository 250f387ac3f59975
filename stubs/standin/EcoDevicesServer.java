// Stand-in for a GCE Eco-Devices energy box (the WizzConso box answers the same pages), read by
// IHConn_XEcoDevices and IHConn_WizzConso: GET /status.xml (firmware version, the meters
// meter0..meter3, the counters' day totals c<n>day and totals count<n>), and GET
// /protect/settings/teleinfo1.xml and teleinfo2.xml (the electricity meters' teleinfo labels,
// T1_ADCO, T1_OPTARIF, T1_BASE, T1_IINST, T1_PAPP...; a meter that is not wired reports its ADCO
// as "--"). Read-only: it takes no command. Its meters are its state.
package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class EcoDevicesServer extends StandinHttpServer {

    private final Map<String, String> teleinfo1 = new LinkedHashMap<>();
    private final Map<String, String> status = new LinkedHashMap<>();

    public EcoDevicesServer(String adco) throws IOException {
        teleinfo1.put("ADCO", adco);
        teleinfo1.put("OPTARIF", "BASE");
        teleinfo1.put("ISOUSC", "30");
        teleinfo1.put("BASE", "012345678");
        teleinfo1.put("PTEC", "TH..");
        teleinfo1.put("IINST", "005");
        teleinfo1.put("IMAX", "060");
        teleinfo1.put("PAPP", "01150");
        status.put("version", "1.05.36");
        status.put("meter0", "1150");
        status.put("meter1", "0");
        status.put("meter2", "3");
        status.put("meter3", "0");
        status.put("c0day", "152");
        status.put("c1day", "0");
        status.put("count0", "1523");
        status.put("count1", "0");
    }

    /** The electricity meter draws this power: the teleinfo's PAPP (VA), IINST (A) and meter0 (W). */
    public synchronized void setPower(int watts) {
        teleinfo1.put("PAPP", String.format("%05d", watts));
        teleinfo1.put("IINST", String.format("%03d", Math.round(watts / 230f)));
        status.put("meter0", String.valueOf(watts));
    }

    /** Pulses on counter n (0 or 1): the current flow (meter2/3) and the day and total counts. */
    public synchronized void countPulses(int n, int flow, int pulses) {
        status.put("meter" + (n + 2), String.valueOf(flow));
        status.put("c" + n + "day", String.valueOf(Integer.parseInt(status.get("c" + n + "day")) + pulses));
        status.put("count" + n, String.valueOf(Integer.parseInt(status.get("count" + n)) + pulses));
    }

    @Override
    protected Reply answer(String method, String path, Map<String, String> query, String body) {
        if (path.equals("/status.xml"))
            return xml(doc("", status));
        if (path.equals("/protect/settings/teleinfo1.xml"))
            return xml(doc("T1_", teleinfo1));
        if (path.equals("/protect/settings/teleinfo2.xml")) {
            Map<String, String> none = new LinkedHashMap<>();
            none.put("ADCO", "--");
            return xml(doc("T2_", none));
        }
        return notFound();
    }

    private static String doc(String prefix, Map<String, String> values) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<response>\n");
        for (Map.Entry<String, String> e : values.entrySet())
            sb.append('<').append(prefix).append(e.getKey()).append('>').append(e.getValue())
                    .append("</").append(prefix).append(e.getKey()).append(">\n");
        return sb.append("</response>\n").toString();
    }
}
