/*
 * Stand-in for an IP camera (what IHConn_IPCam's settings point at and what the camera screens
 * read: a JPEG snapshot URL and an MJPEG stream URL over HTTP, optionally behind basic auth).
 * A small HTTP server on 127.0.0.1 (port 0 = any free port). It draws its own frames: frame n
 * is a small JPEG filled with one of two colours (even/odd n), and every snapshot or stream frame
 * it sends is the next frame. Without the camera's login it answers 401, as a camera does.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class CameraServer {
    public static final String SNAPSHOT_PATH = "/axis-cgi/jpg/image.cgi";
    public static final String STREAM_PATH = "/axis-cgi/mjpg/video.cgi";
    public static final int WIDTH = 64, HEIGHT = 48;
    /** Colours of even and odd frames. */
    public static final int[] COLOURS = {0xFF2060C0, 0xFFC04020};

    private final String login, password;
    private final AtomicInteger frames = new AtomicInteger();
    private final AtomicInteger snapshots = new AtomicInteger();
    private final AtomicInteger refusals = new AtomicInteger();
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    /** A camera with a login (both null: an open camera). */
    public CameraServer(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public CameraServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(SNAPSHOT_PATH, this::snapshot);
        server.createContext(STREAM_PATH, this::stream);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-camera");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        running = true;
        server.start();
        return this;
    }

    public void stop() {
        running = false;
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Frames sent so far (snapshots and stream frames). */
    public int framesSent() { return frames.get(); }

    /** Snapshots sent so far. */
    public int snapshotsSent() { return snapshots.get(); }

    /** Requests refused for want of the right login. */
    public int refusals() { return refusals.get(); }

    private boolean authorised(HttpExchange ex) throws IOException {
        if (login == null) return true;
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (login + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) return true;
        refusals.incrementAndGet();
        ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"camera\"");
        ex.sendResponseHeaders(401, -1);
        ex.close();
        return false;
    }

    private void snapshot(HttpExchange ex) throws IOException {
        if (!authorised(ex)) return;
        byte[] jpeg = frame(frames.getAndIncrement());
        snapshots.incrementAndGet();
        ex.getResponseHeaders().add("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, jpeg.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(jpeg);
        }
    }

    /** A multipart/x-mixed-replace stream: a frame every 100 ms until the client goes or the server stops. */
    private void stream(HttpExchange ex) throws IOException {
        if (!authorised(ex)) return;
        ex.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace; boundary=ipcamframe");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; running && i < 3000; i++) {
                byte[] jpeg = frame(frames.getAndIncrement());
                out.write(("--ipcamframe\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The client closed the stream, or the server stops.
        }
    }

    /** Frame n: a WIDTH x HEIGHT JPEG in COLOURS[n % 2]. */
    public static byte[] frame(int n) throws IOException {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(COLOURS[n % 2], false));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
