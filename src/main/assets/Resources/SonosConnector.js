// Sonos speakers through their UPnP services on port 1400 (SOAP over HTTP): one player device
// per speaker with title, artist, cover, progress, volume and play/pause/next/previous/mute.

var conn_name = "Sonos";
var conn_shortname = "SO";
var conn_desc = _("Sonos speakers on the local network");
var conn_icon = "sonosconnector";
var conn_additionalFiles = ["IHCommon"];

var conn_configuration = {
    steps: [
        { type: "standard", title: _("Sonos"),
          fields: [ { type: "text", id: "hosts", name: _("Speaker addresses (comma separated)"), placeholder: "192.168.1.50, 192.168.1.51" } ] },
        { type: "progress", title: _("Connecting..."), handler: "wizardConnect" },
        { type: "standard", title: _("Sonos"), fields: [ { type: "infoMessage" } ] }
    ],
    editStep: { fields: [ { type: "list", id: "refresh", name: _("Refresh"), getValues: "refreshValues" }, { type: "wizard" } ] }
};

var AVT = "urn:schemas-upnp-org:service:AVTransport:1";
var RC = "urn:schemas-upnp-org:service:RenderingControl:1";
var speakers = [];

function soap(host, path, service, action, args) {
    var body = '<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"'
        + ' s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:' + action + ' xmlns:u="' + service + '">'
        + args + '</u:' + action + '></s:Body></s:Envelope>';
    var resp = ih_str(IH.httpPostHeadRawSync("http://" + host + ":1400/MediaRenderer/" + path + "/Control", body,
        { "Content-Type": 'text/xml; charset="utf-8"', "SOAPACTION": '"' + service + "#" + action + '"' }, 5000));
    if (resp === null || resp.indexOf("Fault>") >= 0) {
        IH.ih_log("Sonos " + action + " failed on " + host);
        return null;
    }
    return resp;
}

function tag(xml, name) {
    var m = new RegExp("<" + name + "[^>]*>([\\s\\S]*?)</" + name + ">").exec(xml);
    return m ? m[1] : null;
}

function roomName(host) {
    var xml = ih_str(IH.httpGetSync("http://" + host + ":1400/xml/device_description.xml", null, 5000));
    return xml === null ? null : tag(xml, "roomName");
}

function wizardConnect(values) {
    var hosts = String(values.hosts || "").split(",");
    var ok = [];
    for (var i = 0; i < hosts.length; i++) {
        var h = hosts[i].trim();
        if (h !== "" && roomName(h) !== null) ok.push(h);
    }
    if (ok.length === 0) return ih_failure(_("No Sonos speaker answered"));
    return ih_success({ uniqueId: ih_idFromHost(ok[0]), hosts: ok.join(",") }, _("Speakers found:") + " " + ok.length);
}

function refreshValues(values) {
    return { values: [ { id: "5 s", name: "5 s" }, { id: "10 s", name: "10 s" }, { id: "30 s", name: "30 s" } ] };
}

function initConnector(id, b) {
    if (id === null) return;
    speakers = [];
    var parts = ih_setting("hosts", "").split(",");
    for (var i = 0; i < parts.length; i++) if (parts[i].trim() !== "") speakers.push(parts[i].trim());
}

function getRefreshRate() {
    return ih_refreshRate("10 s");
}

function devId(host) { return "S_" + ih_idFromHost(host); }

function hostOf(id) {
    for (var i = 0; i < speakers.length; i++) if (devId(speakers[i]) === String(id)) return speakers[i];
    return null;
}

function getDevices(forced) {
    ih_knownDevices = {};
    IH.addGroup(ih_setting("pref_systemname", "Sonos"), "sonos");
    for (var i = 0; i < speakers.length; i++) {
        ih_addDevice("DevPlayer", roomName(speakers[i]) || speakers[i], devId(speakers[i]), "sonos");
    }
    return refreshDevices();
}

function seconds(t) {
    if (!t || t.indexOf(":") < 0) return 0;
    var p0 = t.split(":");
    return parseInt(p0[0], 10) * 3600 + parseInt(p0[1], 10) * 60 + parseInt(p0[2], 10);
}

function refreshDevices() {
    for (var i = 0; i < speakers.length; i++) {
        var h = speakers[i], id = devId(h);
        var state = soap(h, "AVTransport", AVT, "GetTransportInfo", "<InstanceID>0</InstanceID>");
        IH.device_setStatusUnknown(id, state === null);
        if (state === null) continue;
        IH.setStatusPlayer(id, tag(state, "CurrentTransportState") === "PLAYING");
        var vol = soap(h, "RenderingControl", RC, "GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>");
        if (vol !== null) IH.setPlayerVolumeValue(id, parseInt(tag(vol, "CurrentVolume"), 10));
        var mute = soap(h, "RenderingControl", RC, "GetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel>");
        if (mute !== null) IH.setPlayerMutedValue(id, tag(mute, "CurrentMute") === "1" ? "true" : "false");
        var pos = soap(h, "AVTransport", AVT, "GetPositionInfo", "<InstanceID>0</InstanceID>");
        if (pos !== null) {
            IH.setPlayerProgressValue(id, seconds(tag(pos, "RelTime")), seconds(tag(pos, "TrackDuration")));
            var meta = tag(pos, "TrackMetaData");
            if (meta !== null && meta.indexOf("DIDL") >= 0) {
                meta = ih_str(IH.decodeHtmlEntities(meta));
                var art = tag(meta, "upnp:albumArtURI");
                if (art !== null) art = ih_str(IH.decodeHtmlEntities(art));
                if (art !== null && art.indexOf("/") === 0) art = "http://" + h + ":1400" + art;
                IH.setinfosPlayer(id, { title: tag(meta, "dc:title") || "", artist: tag(meta, "dc:creator") || "", thumbnail: art });
            } else {
                IH.setinfosPlayer(id, { title: "", artist: "", thumbnail: null });
            }
        }
    }
    return true;
}

function setPlayerAction(id, action) {
    var h = hostOf(id);
    if (h === null) return false;
    var a = String(action);
    if (a === "Mute") {
        var mute = soap(h, "RenderingControl", RC, "GetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel>");
        var muted = mute !== null && tag(mute, "CurrentMute") === "1";
        return soap(h, "RenderingControl", RC, "SetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredMute>"
            + (muted ? 0 : 1) + "</DesiredMute>") !== null;
    }
    if (a === "Pause") {
        var state = soap(h, "AVTransport", AVT, "GetTransportInfo", "<InstanceID>0</InstanceID>");
        if (state !== null && tag(state, "CurrentTransportState") !== "PLAYING") a = "Play";
    }
    if (a === "Play") return soap(h, "AVTransport", AVT, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>") !== null;
    if (a === "Pause" || a === "Stop" || a === "Next" || a === "Previous")
        return soap(h, "AVTransport", AVT, a, "<InstanceID>0</InstanceID>") !== null;
    return false;
}

function setPlayerVolumeSliderValue(id, value) {
    var h = hostOf(id);
    return h !== null && soap(h, "RenderingControl", RC, "SetVolume",
        "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>" + Math.round(value) + "</DesiredVolume>") !== null;
}

function setPlayerProgressSliderValue(id, value) {
    var h = hostOf(id);
    if (h === null) return false;
    var s = Math.round(value);
    var t = Math.floor(s / 3600) + ":" + ("0" + Math.floor(s / 60) % 60).slice(-2) + ":" + ("0" + s % 60).slice(-2);
    return soap(h, "AVTransport", AVT, "Seek", "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>" + t + "</Target>") !== null;
}

function deleteConnector() {
    return true;
}
