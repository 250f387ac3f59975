// Stand-in for one YeeLight colour bulb with "LAN control" on: YeeLight's line-based protocol on
// TCP 127.0.0.1:55443, the port YeeLightConnector.js always uses (through
// A_IHConn_Javascript.sendOverTCP). Each line in is a JSON command {"id", "method", "params"};
// each answer is one line {"id", "result"} or {"id", "error"}. It answers get_prop, set_power,
// set_bright and set_rgb, keeping power, brightness, colour and name; as on the bulb, brightness
// and colour are taken only while it is on. Not HTTP, so it has its own small socket server.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class YeeLightServer {
    public static final int PORT = 55443;
    private static final ObjectMapper JSON = new ObjectMapper();

    private final ServerSocket server = new ServerSocket();
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private final String name;
    private boolean on = false;
    private int bright = 100;
    private int rgb = 0xFFFFFF;

    /**
     * A bulb with this name, listening on 127.0.0.1:55443. The port still held (by a bulb just
     * stopped, or by another test run on this machine) is tried again for up to 60 s.
     */
    public YeeLightServer(String name) throws IOException {
        this.name = name;
        server.setReuseAddress(true);
        WebStandin.bound(() -> {
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
            return server;
        });
        Thread accept = new Thread(this::accept, "yeelight-standin");
        accept.setDaemon(true);
        accept.start();
    }

    /** Switched, dimmed or coloured from the YeeLight app. */
    public synchronized void set(boolean on, int bright, int rgb) {
        this.on = on;
        this.bright = bright;
        this.rgb = rgb;
    }

    public synchronized boolean on() { return on; }
    public synchronized int bright() { return bright; }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (clients) {
            for (Socket s : clients)
                try {
                    s.close();
                } catch (IOException e) {
                    // already closed
                }
            clients.clear();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "yeelight-standin-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty())
                    continue;
                out.write((JSON.writeValueAsString(answer(line)) + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            clients.remove(s);
        }
    }

    private synchronized Map<String, Object> answer(String line) {
        Map<String, Object> ret = new LinkedHashMap<>();
        JsonNode req;
        try {
            req = JSON.readTree(line);
        } catch (IOException e) {
            req = null;
        }
        if (req == null || !req.has("id") || !req.path("method").isTextual()) {
            ret.put("id", req != null && req.has("id") ? req.get("id").asInt() : -1);
            ret.put("error", error("invalid command"));
            return ret;
        }
        ret.put("id", req.get("id").asInt());
        JsonNode p = req.path("params");
        Object result;
        switch (req.get("method").asText()) {
            case "get_prop":
                List<String> values = new ArrayList<>();
                for (JsonNode prop : p)
                    values.add(prop(prop.asText()));
                result = values;
                break;
            case "set_power":
                String power = p.path(0).asText();
                if (!power.equals("on") && !power.equals("off"))
                    return withError(ret, "invalid params");
                on = power.equals("on");
                result = ok();
                break;
            case "set_bright":
                if (!on)
                    return withError(ret, "method not supported");
                if (!p.path(0).canConvertToInt() || p.path(0).asInt() < 1 || p.path(0).asInt() > 100)
                    return withError(ret, "invalid params");
                bright = p.path(0).asInt();
                result = ok();
                break;
            case "set_rgb":
                if (!on)
                    return withError(ret, "method not supported");
                if (!p.path(0).canConvertToInt() || p.path(0).asInt() < 0 || p.path(0).asInt() > 0xFFFFFF)
                    return withError(ret, "invalid params");
                rgb = p.path(0).asInt();
                result = ok();
                break;
            default:
                return withError(ret, "method not supported");
        }
        ret.put("result", result);
        return ret;
    }

    private String prop(String key) {
        switch (key) {
            case "power": return on ? "on" : "off";
            case "bright": return String.valueOf(bright);
            case "rgb": return String.valueOf(rgb);
            case "name": return name;
        }
        return "";
    }

    private static List<String> ok() {
        return Collections.singletonList("ok");
    }

    private static Map<String, Object> withError(Map<String, Object> ret, String message) {
        ret.put("error", error(message));
        return ret;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("code", -1);
        e.put("message", message);
        return e;
    }
}
