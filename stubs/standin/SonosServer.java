// Stand-in for one Sonos speaker on 127.0.0.1:1400, the port SonosConnector.js always uses: its
// description (/xml/device_description.xml, with the room name) and the SOAP services
// /MediaRenderer/AVTransport/Control (GetTransportInfo, GetPositionInfo, Play, Pause, Stop, Next,
// Previous, Seek) and /MediaRenderer/RenderingControl/Control (GetVolume, SetVolume, GetMute,
// SetMute). It keeps a queue of tracks with their durations, the current one, the transport state,
// the position (which moves while playing; the next track follows the end of one, the end of the
// queue stops), the volume and mute; an action the speaker can't take gets a UPnP fault.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SonosServer extends WebStandin {
    public static final int PORT = 1400;

    private final String room;
    private final List<String[]> queue = new ArrayList<>(); // title, artist, duration (seconds)
    private int track = 0;
    private String state = "STOPPED";
    private int position = 0;       // seconds
    private long since;             // when the position was last moved
    private int volume = 20;
    private boolean muted = false;

    /** A speaker of this room with a queue of tracks: title, artist, seconds, title, artist, seconds... */
    public SonosServer(String room, String... tracks) throws IOException {
        this.room = room;
        for (int i = 0; i + 2 < tracks.length; i += 3)
            queue.add(new String[] { tracks[i], tracks[i + 1], tracks[i + 2] });
        listen(PORT, false);
    }

    /** Play pressed on the speaker itself (or in another app). */
    public synchronized void play() {
        state = "PLAYING";
        since = System.currentTimeMillis();
    }

    public synchronized String state() { return state; }

    private int duration() {
        return Integer.parseInt(queue.get(track)[2]);
    }

    /** While playing, the position moves with the time; the next track follows, and the end of the queue stops. */
    private void advance() {
        if (!state.equals("PLAYING") || queue.isEmpty())
            return;
        long now = System.currentTimeMillis();
        position += (int) ((now - since) / 1000);
        since = now - (now - since) % 1000;
        while (state.equals("PLAYING") && position >= duration()) {
            position -= duration();
            if (track + 1 < queue.size()) {
                track++;
            } else {
                state = "STOPPED";
                position = 0;
            }
        }
    }

    @Override
    protected Reply answer(Call call) throws Exception {
        if (call.path.equals("/xml/device_description.xml") && call.method.equals("GET"))
            return xml("<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:ZonePlayer:1</deviceType><friendlyName>127.0.0.1 - Sonos</friendlyName>"
                    + "<manufacturer>Sonos, Inc.</manufacturer><modelName>Sonos</modelName><roomName>" + escape(room)
                    + "</roomName><UDN>uuid:RINCON_000E58000001400</UDN></device></root>");
        if (!call.method.equals("POST") || !call.path.startsWith("/MediaRenderer/") || !call.path.endsWith("/Control"))
            return notFound();
        String soapAction = String.valueOf(call.header("SOAPACTION")).replace("\"", "");
        String action = soapAction.substring(soapAction.indexOf('#') + 1);
        String service = call.path.substring("/MediaRenderer/".length(), call.path.length() - "/Control".length());
        String out = service.equals("AVTransport") ? transport(action, call.body)
                : service.equals("RenderingControl") ? rendering(action, call.body) : null;
        if (out == null)
            return fault(401);
        if (out.startsWith("fault:"))
            return fault(Integer.parseInt(out.substring(6)));
        return xml(envelope("<u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:" + service + ":1\">"
                + out + "</u:" + action + "Response>"));
    }

    /** AVTransport: the reply's arguments, "fault:<code>", or null for an unknown action. */
    private String transport(String action, String body) {
        advance();
        switch (action) {
            case "GetTransportInfo":
                return "<CurrentTransportState>" + state + "</CurrentTransportState>"
                        + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case "GetPositionInfo":
                if (queue.isEmpty())
                    return "<Track>0</Track><TrackDuration>0:00:00</TrackDuration><TrackMetaData></TrackMetaData>"
                            + "<TrackURI></TrackURI><RelTime>0:00:00</RelTime>";
                String[] t = queue.get(track);
                String didl = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
                        + " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"-1\" parentID=\"-1\" restricted=\"true\">"
                        + "<upnp:class>object.item.audioItem.musicTrack</upnp:class><dc:title>" + escape(t[0]) + "</dc:title>"
                        + "<dc:creator>" + escape(t[1]) + "</dc:creator></item></DIDL-Lite>";
                return "<Track>" + (track + 1) + "</Track><TrackDuration>" + time(duration()) + "</TrackDuration>"
                        + "<TrackMetaData>" + escape(didl) + "</TrackMetaData><TrackURI>x-file-cifs://nas/music/" + (track + 1)
                        + ".mp3</TrackURI><RelTime>" + time(position) + "</RelTime>";
            case "Play":
                if (queue.isEmpty())
                    return "fault:701";
                state = "PLAYING";
                since = System.currentTimeMillis();
                return "";
            case "Pause":
                if (!state.equals("PLAYING"))
                    return "fault:701";
                state = "PAUSED_PLAYBACK";
                return "";
            case "Stop":
                state = "STOPPED";
                position = 0;
                return "";
            case "Next":
            case "Previous":
                int to = track + (action.equals("Next") ? 1 : -1);
                if (to < 0 || to >= queue.size())
                    return "fault:711";
                track = to;
                position = 0;
                since = System.currentTimeMillis();
                return "";
            case "Seek":
                // Only REL_TIME is accepted here; Sonos also seeks to a queue track with Unit
                // TRACK_NR, which this stub answers with fault 710.
                Matcher m = Pattern.compile("(\\d+):(\\d\\d):(\\d\\d)").matcher(String.valueOf(arg(body, "Target")));
                if (!"REL_TIME".equals(arg(body, "Unit")) || !m.matches())
                    return "fault:710";
                int s = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3));
                if (s > duration())
                    return "fault:711";
                position = s;
                since = System.currentTimeMillis();
                return "";
        }
        return null;
    }

    /** RenderingControl, as transport does. */
    private String rendering(String action, String body) {
        switch (action) {
            // InstanceID and Channel are ignored, so one volume answers every channel, while Sonos
            // keeps separate Master, LF and RF values.
            case "GetVolume":
                return "<CurrentVolume>" + volume + "</CurrentVolume>";
            case "SetVolume":
                String v = arg(body, "DesiredVolume");
                if (v == null || !v.matches("\\d+"))
                    return "fault:402";
                volume = Math.min(100, Integer.parseInt(v));
                return "";
            case "GetMute":
                return "<CurrentMute>" + (muted ? 1 : 0) + "</CurrentMute>";
            case "SetMute":
                String mute = arg(body, "DesiredMute");
                if (mute == null)
                    return "fault:402";
                muted = mute.equals("1") || mute.equals("true");
                return "";
        }
        return null;
    }

    private static String arg(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + content + "</s:Body></s:Envelope>";
    }

    private static Reply fault(int code) {
        return status(500, "text/xml", envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
                + "</errorCode></UPnPError></detail></s:Fault>"));
    }

    private static String time(int s) {
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
