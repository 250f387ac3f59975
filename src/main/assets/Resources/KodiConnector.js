// Kodi / XBMC media center through its JSON-RPC API (http://<host>/jsonrpc).
// One player device per Kodi instance: title, artist, progress, volume; play/pause/stop/next...

var conn_name = "Kodi";
var conn_shortname = "KD";
var conn_desc = _("Kodi / XBMC media center");
var conn_icon = "kodiconnector";
var conn_additionalFiles = ["IHCommon"];

var conn_configuration = {
    steps: [
        { type: "standard", title: _("Kodi"), description: _("Enable remote control via HTTP in Kodi's settings."),
          fields: [
            { type: "text", id: "host", name: _("Address"), placeholder: "192.168.1.20:8080" },
            { type: "text", id: "login", name: _("Login"), placeholder: "kodi" },
            { type: "password", id: "password", name: _("Password"), placeholder: "" }
          ] },
        { type: "progress", title: _("Connecting..."), handler: "wizardConnect" },
        { type: "standard", title: _("Kodi"), fields: [ { type: "infoMessage" } ] }
    ],
    editStep: { fields: [ { type: "list", id: "refresh", name: _("Refresh"), getValues: "refreshValues" }, { type: "wizard" } ] }
};

var PLAYER = "player";
var kodiUrl = null;
var playerId = -1;

function kodiBase(host, login, password) {
    var base = ih_baseUrl(host, 8080);
    if (login) base = base.replace("://", "://" + encodeURIComponent(login) + ":" + encodeURIComponent(password || "") + "@");
    return base + "/jsonrpc";
}

function rpc(method, params, url) {
    var resp = ih_postJson(url || kodiUrl, { jsonrpc: "2.0", id: 1, method: method, params: params || {} }, {}, 10000);
    if (resp === null || resp.error) {
        IH.ih_log("Kodi " + method + " failed" + (resp !== null ? ": " + JSON.stringify(resp.error) : ""));
        return null;
    }
    return resp.result;
}

function wizardConnect(values) {
    if (!values.host) return ih_failure(_("Please enter the address"));
    var url = kodiBase(values.host, values.login, values.password);
    var res = rpc("JSONRPC.Ping", {}, url);
    if (res === null) return ih_failure(_("Could not reach Kodi"));
    return ih_success({ uniqueId: ih_idFromHost(values.host) }, _("Connected to Kodi"));
}

function refreshValues(values) {
    return { values: [ { id: "5 s", name: "5 s" }, { id: "10 s", name: "10 s" }, { id: "30 s", name: "30 s" } ] };
}

function initConnector(id, b) {
    if (id === null) return;
    kodiUrl = kodiBase(ih_setting("host", ""), ih_setting("login", null), ih_setting("password", ""));
}

function getRefreshRate() {
    return ih_refreshRate("5 s");
}

function getDevices(forced) {
    ih_knownDevices = {};
    IH.addGroup(_("Media"), "media");
    ih_addDevice("DevPlayer", ih_setting("pref_systemname", "Kodi"), PLAYER, "media");
    return refreshDevices();
}

function refreshDevices() {
    var app = rpc("Application.GetProperties", { properties: ["volume", "muted"] });
    if (app === null) {
        IH.device_setStatusUnknown(PLAYER, true);
        return false;
    }
    IH.device_setStatusUnknown(PLAYER, false);
    IH.setPlayerVolumeValue(PLAYER, Math.round(app.volume));
    IH.setPlayerMutedValue(PLAYER, app.muted ? "true" : "false");

    var players = rpc("Player.GetActivePlayers", {});
    playerId = (players !== null && players.length > 0) ? players[0].playerid : -1;
    if (playerId < 0) {
        IH.setStatusPlayer(PLAYER, false);
        IH.setinfosPlayer(PLAYER, { title: "", artist: "", thumbnail: null });
        IH.setPlayerProgressValue(PLAYER, 0, 0);
        return true;
    }
    var props = rpc("Player.GetProperties", { playerid: playerId, properties: ["speed", "time", "totaltime"] });
    if (props !== null) {
        IH.setStatusPlayer(PLAYER, props.speed > 0);
        IH.setPlayerProgressValue(PLAYER, toSeconds(props.time), toSeconds(props.totaltime));
    }
    var item = rpc("Player.GetItem", { playerid: playerId, properties: ["title", "artist", "showtitle", "thumbnail"] });
    if (item !== null && item.item) {
        var it = item.item;
        var artist = (it.artist && it.artist.length > 0) ? it.artist.join(", ") : (it.showtitle || "");
        var thumb = it.thumbnail ? kodiUrl.replace(/\/jsonrpc$/, "/image/" + encodeURIComponent(it.thumbnail)) : null;
        IH.setinfosPlayer(PLAYER, { title: it.title || it.label || "", artist: artist, thumbnail: thumb });
    }
    return true;
}

function toSeconds(t) {
    return t ? (t.hours * 3600 + t.minutes * 60 + t.seconds) : 0;
}

function setPlayerAction(id, action) {
    var a = String(action);
    if (a === "Mute") return rpc("Application.SetMute", { mute: "toggle" }) !== null;
    if (playerId < 0) {
        refreshDevices();
        if (playerId < 0) return false;
    }
    if (a === "Play" || a === "Pause") return rpc("Player.PlayPause", { playerid: playerId }) !== null;
    if (a === "Stop") return rpc("Player.Stop", { playerid: playerId }) !== null;
    if (a === "Next") return rpc("Player.GoTo", { playerid: playerId, to: "next" }) !== null;
    if (a === "Previous") return rpc("Player.GoTo", { playerid: playerId, to: "previous" }) !== null;
    return false;
}

function setPlayerVolumeSliderValue(id, value) {
    return rpc("Application.SetVolume", { volume: Math.round(value) }) !== null;
}

function setPlayerProgressSliderValue(id, value) {
    if (playerId < 0) return false;
    var s = Math.round(value);
    return rpc("Player.Seek", { playerid: playerId,
        value: { hours: Math.floor(s / 3600), minutes: Math.floor(s / 60) % 60, seconds: s % 60, milliseconds: 0 } }) !== null;
}

function deleteConnector() {
    return true;
}
