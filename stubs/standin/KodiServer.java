// Stand-in for a Kodi (XBMC) media center's JSON-RPC API (POST http://127.0.0.1:<port>/jsonrpc)
// that KodiConnector.js talks to: JSONRPC.Ping, Application.GetProperties/SetVolume/SetMute and
// Player.GetActivePlayers/GetProperties/GetItem/PlayPause/Stop/GoTo/Seek. It keeps a playlist, the
// playing item, its position, the speed, the volume and mute; a call changes what is read next.
package standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Answers JSON-RPC POSTs to /jsonrpc from an in-memory playlist, where player 0 exists only while
 * an item is selected, and the play, volume, playing, title and position methods read and set the
 * same state that the calls change.
 */
public class KodiServer extends StandinHttpServer {

    private final List<String[]> playlist = new ArrayList<>(); // title, artist
    private int current = -1;     // -1: nothing playing (no active player)
    private int speed = 0;
    private int position = 0;     // seconds
    private int volume = 50;
    private boolean muted = false;

    public KodiServer(String... titlesAndArtists) throws IOException {
        for (int i = 0; i + 1 < titlesAndArtists.length; i += 2)
            playlist.add(new String[] { titlesAndArtists[i], titlesAndArtists[i + 1] });
    }

    /** Starts playing the playlist item (as the user does on the media center itself). */
    public synchronized void play(int index) {
        current = index;
        speed = 1;
        position = 0;
    }

    public synchronized int volume() { return volume; }
    public synchronized boolean playing() { return current >= 0 && speed > 0; }
    public synchronized String title() { return current >= 0 ? playlist.get(current)[0] : null; }
    public synchronized int position() { return position; }

    @Override
    protected Reply answer(String method, String path, Map<String, String> query, String body) throws Exception {
        if (!path.equals("/jsonrpc") || !method.equals("POST"))
            return notFound();
        JsonNode req = JSON.readTree(body);
        JsonNode params = req.path("params");
        Object result = call(req.path("method").asText(), params);
        if (result == null)
            return json(map("jsonrpc", "2.0", "id", req.path("id").asInt(), "error", map("code", -32601, "message", "Method not found.")));
        return json(map("jsonrpc", "2.0", "id", req.path("id").asInt(), "result", result));
    }

    private Object call(String m, JsonNode p) {
        boolean player = current >= 0 && p.path("playerid").asInt(-1) == 0;
        switch (m) {
            case "JSONRPC.Ping": return "pong";
            case "Application.GetProperties": return map("volume", volume, "muted", muted);
            case "Application.SetVolume": volume = Math.max(0, Math.min(100, p.path("volume").asInt(volume))); return volume;
            case "Application.SetMute": muted = p.path("mute").isBoolean() ? p.path("mute").asBoolean() : !muted; return muted;
            case "Player.GetActivePlayers":
                return current >= 0 ? new Object[] { map("playerid", 0, "type", "audio") } : new Object[0];
        }
        if (!player)
            return null;
        switch (m) {
            case "Player.GetProperties":
                // The properties parameter is ignored here and totaltime is always 240 seconds,
                // whereas Kodi returns only the properties the request lists.
                return map("speed", speed, "time", time(position), "totaltime", time(240));
            case "Player.GetItem":
                String[] it = playlist.get(current);
                return map("item", map("type", "song", "label", it[0], "title", it[0], "artist", Arrays.asList(it[1]), "thumbnail", ""));
            case "Player.PlayPause": speed = speed > 0 ? 0 : 1; return map("speed", speed);
            case "Player.Stop": current = -1; speed = 0; return "OK";
            case "Player.GoTo":
                String to = p.path("to").asText();
                // A numeric "to" leaves the item unchanged here, whereas Kodi jumps to that
                // playlist position.
                current = Math.floorMod(current + (to.equals("next") ? 1 : to.equals("previous") ? -1 : 0), playlist.size());
                position = 0;
                return "OK";
            case "Player.Seek":
                JsonNode v = p.path("value");
                position = v.path("hours").asInt() * 3600 + v.path("minutes").asInt() * 60 + v.path("seconds").asInt();
                return map("time", time(position), "totaltime", time(240));
        }
        return null;
    }

    private static Map<String, Object> time(int s) {
        return map("hours", s / 3600, "minutes", s / 60 % 60, "seconds", s % 60, "milliseconds", 0);
    }
}
