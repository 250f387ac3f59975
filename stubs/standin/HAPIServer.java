package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the installer cloud (HAPI) that the app reaches at "https://" + HAPI_HOSTNAME.
 * An HTTPS server on 127.0.0.1 (its certificate is made by the JDK's keytool at start, for
 * 127.0.0.1 and localhost only) answering the calls of the configuration upload (UploadConfActivityHAPI):
 * /api/installer/isuploadallowed, /api/installer/getcustomers and /api/device/uploadconf, and the
 * downloads a push message asks for (GcmIntentService): /api/device/downloadconf (the configuration
 * the cloud holds for the device) and /api/device/downloadapp (the app package of a version), and
 * the device's own calls (IHMain): /api/device/getinitialconf (the installer's details set for the
 * device) and /api/device/updateinfos (the device's ids, app version and configuration).
 * It keeps the devices it knows (and whether each is an installer's), the installer's details of
 * each device, the infos each device sent, each installer's customers, the configurations
 * uploaded, the configuration pushed to each device and the app packages published; a device it
 * does not know is answered success=false, a file it does not hold 404.
 */
public class HAPIServer {

    /** An uploaded configuration. */
    public static class Upload {
        public final String devId, name, custId, config;

        Upload(String devId, String name, String custId, String config) {
            this.devId = devId;
            this.name = name;
            this.custId = custId;
            this.config = config;
        }
    }

    private final Map<String, Boolean> devices = new HashMap<>();
    private final Map<String, Map<Integer, String>> customers = new HashMap<>();
    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());
    private final Map<String, String> pushedConfs = new HashMap<>();
    private final Map<String, byte[]> apps = new HashMap<>();
    private final Map<String, Map<String, Object>> details = new HashMap<>();
    private final Map<String, Map<String, String>> infos = new HashMap<>();
    private final File keyStoreFile;
    private final SSLContext sslContext;
    private final HttpsServer server;

    public HAPIServer() throws Exception {
        keyStoreFile = File.createTempFile("hapi", ".p12");
        keyStoreFile.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "hapi", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,dns:localhost.localdomain,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
            throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The value for HAPI_HOSTNAME. */
    public String hostname() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Registers a device of the cloud; an installer's device may upload and has customers. */
    public synchronized void addDevice(String devId, boolean installer) {
        devices.put(devId, installer);
        customers.put(devId, new LinkedHashMap<Integer, String>());
    }

    public synchronized void addCustomer(String installerDevId, int id, String name) {
        customers.get(installerDevId).put(id, name);
    }

    /**
     * The installer's details that the device gets (HAPIInitialConf's fields: name, address, phone,
     * email, url, appname, unlockcode, titlecolordark, titlecolorlight), with a PNG as its launcher,
     * title and about icons.
     */
    public synchronized void setInstallerDetails(String devId, byte[] icon, String... fieldsAndValues) {
        Map<String, Object> d = new LinkedHashMap<>();
        for (int i = 0; i + 1 < fieldsAndValues.length; i += 2)
            d.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        for (String name : new String[]{"launcher", "appw", "appd", "aboutw", "aboutd"})
            d.put("icon" + name, Base64.getEncoder().encodeToString(icon));
        details.put(devId, d);
    }

    /** What the device last sent to updateinfos (devId, regId, appVersion, confId, extra), or null. */
    public synchronized Map<String, String> infos(String devId) {
        return infos.get(devId);
    }

    /** The installer pushes a configuration to a device: the device's next downloadconf gets it. */
    public synchronized void pushConf(String devId, String config) {
        pushedConfs.put(devId, config);
    }

    /** An app package the devices may download as this version. */
    public synchronized void publishApp(String version, byte[] apk) {
        apps.put(version, apk);
    }

    public List<Upload> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    /** A socket factory of HTTPS clients that trust this server. */
    public SSLSocketFactory clientSocketFactory() {
        return sslContext.getSocketFactory();
    }

    public void stop() {
        server.stop(0);
        keyStoreFile.delete();
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> params = contentType != null && contentType.startsWith("multipart/form-data")
                ? parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0])
                : parseForm(new String(body, StandardCharsets.UTF_8));
        String devId = params.get("devId");
        String answer;
        int status = 200;
        byte[] file = null;
        synchronized (this) {
            Boolean installer = devId == null ? null : devices.get(devId);
            if (path.equals("/api/installer/isuploadallowed")) {
                answer = installer == null ? error("unknown device")
                        : "{\"success\":true,\"allowed\":" + installer + "}";
            } else if (path.equals("/api/installer/getcustomers")) {
                if (installer == null || !installer) {
                    answer = error("not an installer");
                } else {
                    StringBuilder sb = new StringBuilder("{\"success\":true,\"payload\":[");
                    for (Map.Entry<Integer, String> c : customers.get(devId).entrySet()) {
                        if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                        sb.append("{\"id\":").append(c.getKey()).append(",\"name\":\"").append(c.getValue()).append("\"}");
                    }
                    answer = sb.append("]}").toString();
                }
            } else if (path.equals("/api/device/uploadconf")) {
                String custId = params.get("custId");
                if (installer == null) {
                    answer = error("unknown device");
                } else if (params.get("config") == null || params.get("name") == null) {
                    answer = error("missing config");
                } else if (custId != null && !customers.get(devId).containsKey(Integer.valueOf(custId))) {
                    answer = error("unknown customer");
                } else {
                    uploads.add(new Upload(devId, params.get("name"), custId, params.get("config")));
                    answer = "{\"success\":true}";
                }
            } else if (path.equals("/api/device/getinitialconf")) {
                Map<String, Object> payload = new LinkedHashMap<>(details.getOrDefault(devId, new HashMap<String, Object>()));
                payload.put("installer", installer);
                answer = installer == null ? error("unknown device")
                        : WebStandin.JSON.writeValueAsString(WebStandin.map("success", true, "payload", payload));
            } else if (path.equals("/api/device/updateinfos")) {
                if (installer != null)
                    infos.put(devId, params);
                answer = installer == null ? error("unknown device") : "{\"success\":true}";
            } else if (path.equals("/api/device/downloadconf") || path.equals("/api/device/downloadapp")) {
                String conf = pushedConfs.get(devId);
                file = installer == null ? null : path.endsWith("conf")
                        ? (conf == null ? null : conf.getBytes(StandardCharsets.UTF_8)) : apps.get(params.get("appver"));
                status = file == null ? 404 : 200;
                answer = file == null ? error("no such file") : null;
            } else {
                status = 404;
                answer = error("no such call");
            }
        }
        byte[] out = file != null ? file : answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", file == null ? "application/json" : "application/octet-stream");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String error(String message) {
        return "{\"success\":false,\"error\":\"" + message + "\",\"errcode\":1}";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    /** The parts of a multipart/form-data body by their name (file parts as UTF-8 text). */
    private static Map<String, String> parseMultipart(byte[] body, String boundary) {
        Map<String, String> map = new HashMap<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary.replace("\"", ""))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headersEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            map.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
