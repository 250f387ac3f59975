// ZiHome box through its ISS box API, the one the ISS connector speaks: REST JSON under the box's
// address (system, rooms, devices, devices/<id>/action/<action>[/<param>]), with an optional HTTP
// Basic login. Rooms become groups; a device's type names the app's device class, its state is a
// list of params (key, value, unit).

var conn_name = "ZiHome";
var conn_shortname = "ZH";
var conn_desc = _("ZiHome box");
var conn_icon = "system_zodianet";
var conn_additionalFiles = ["IHCommon"];

var conn_configuration = {
    steps: [
        { type: "standard", title: _("ZiHome"),
          fields: [
            { type: "text", id: "host", name: _("Local address"), placeholder: "http://192.168.1.10/api" },
            { type: "text", id: "remotehost", name: _("Remote address"), placeholder: "https://myhome.example.org/api" },
            { type: "text", id: "login", name: _("Login"), placeholder: "admin" },
            { type: "password", id: "password", name: _("Password"), placeholder: "" }
          ] },
        { type: "progress", title: _("Connecting..."), handler: "wizardConnect" },
        { type: "standard", title: _("ZiHome"), fields: [ { type: "infoMessage" } ] }
    ],
    editStep: { fields: [
        { type: "switch", id: "shownoroom", name: _("Show devices without room") },
        { type: "list", id: "refresh", name: _("Refresh"), getValues: "refreshValues" },
        { type: "wizard" } ] }
};

var SIMPLE = { DevTemperature: 1, DevHygrometry: 1, DevLuminosity: 1, DevCO2: 1, DevNoise: 1, DevPressure: 1, DevUV: 1 };
var SECURITY = { DevDoor: 1, DevFlood: 1, DevMotion: 1, DevSmoke: 1, DevCO2Alert: 1 };
// Multi-sensors: box param -> the device's value name
var MULTI = { DevElectricity: { watts: "curpower", consototal: "totalpower" }, DevTempHygro: { temp: "temp", hygro: "hygro" },
    DevRain: { value: "rain", accumulation: "rainacc" }, DevWind: { speed: "wind", direction: "winddirection" } };
var OTHER = { DevSwitch: 1, DevDimmer: 1, DevRGBLight: 1, DevShutter: 1, DevLock: 1, DevMultiSwitch: 1, DevScene: 1,
    DevGenericSensor: 1, DevThermostat: 1, DevPlayer: 1, DevCamera: 1 };

// API base with the login in it (sent only when both login and password are set)
function issBase(host, login, password) {
    var base = ih_baseUrl(host);
    if (login && password) base = base.replace("://", "://" + encodeURIComponent(login) + ":" + encodeURIComponent(password) + "@");
    return base + "/";
}

// The remote address when away from home and one is set, else the local one
function issUrl() {
    var remote = ih_setting("remotehost", null);
    return issBase(IH.isRemote() && remote !== null ? remote : ih_setting("host", ""), ih_setting("login", null), ih_setting("password", null));
}

function wizardConnect(values) {
    if (!values.host) return ih_failure(_("Please enter the address"));
    var sys = ih_getJson(issBase(values.host, values.login, values.password) + "system", null, 15000);
    if (sys === null || !sys.id) return ih_failure(_("Could not reach the ZiHome box"));
    return ih_success({ uniqueId: ih_idFromHost(sys.id), pref_systemname: String(sys.id), shownoroom: true },
        _("Connected to") + " " + sys.id);
}

function refreshValues(values) {
    return { values: [ { id: "5 s", name: "5 s" }, { id: "10 s", name: "10 s" }, { id: "30 s", name: "30 s" } ] };
}

function initConnector(id, b) { }

function getRefreshRate() {
    return ih_refreshRate("5 s");
}

// A device's params by lower-case key (value strings), units under "<key>.unit"
function params(d) {
    var p = {};
    for (var i = 0; d.params && i < d.params.length; i++) {
        var k = String(d.params[i].key).toLowerCase();
        p[k] = d.params[i].value === null ? "" : String(d.params[i].value);
        if (d.params[i].unit) p[k + ".unit"] = String(d.params[i].unit);
    }
    return p;
}

// { "a": { id: "a", name: "a" }, ... } from "a,b,c"
function choices(list) {
    var ret = {};
    var items = list ? list.split(",") : [];
    for (var i = 0; i < items.length; i++) ret[items[i]] = { id: items[i], name: items[i] };
    return ret;
}

function getDevices(forced) {
    ih_knownDevices = {};
    var url = issUrl();
    var rooms = ih_getJson(url + "rooms");
    var resp = ih_getJson(url + "devices");
    if (resp === null || !resp.devices) return false;
    var known = {};
    for (var i = 0; rooms !== null && rooms.rooms && i < rooms.rooms.length; i++) {
        IH.addGroup(rooms.rooms[i].name, "G_" + rooms.rooms[i].id);
        known[rooms.rooms[i].id] = true;
    }
    var showNoRoom = ih_setting("shownoroom", "true") !== "false";
    if (showNoRoom) IH.addGroup(ih_setting("pref_systemname", "ZiHome"), "G_");
    for (var j = 0; j < resp.devices.length; j++) {
        var d = resp.devices[j], id = String(d.id), type = String(d.type);
        if (d.room ? !known[d.room] : !showNoRoom) continue;
        if (!(SIMPLE[type] || SECURITY[type] || MULTI[type] || OTHER[type])) continue;
        if (!ih_addDevice(type, d.name, id, "G_" + (d.room || ""))) continue;
        var p = params(d);
        if (SIMPLE[type] && p["value.unit"]) IH.setSimpleSensorUnit(id, p["value.unit"]);
        if (type === "DevMultiSwitch") IH.setMultiSwitchAvailableValues(id, choices(p.choices));
        if (type === "DevThermostat" && p.availablemodes) IH.device_setThermostatAvailableModeValues(id, choices(p.availablemodes));
    }
    updateValues(resp.devices);
    return true;
}

function refreshDevices() {
    var resp = ih_getJson(issUrl() + "devices");
    if (resp === null || !resp.devices) return false;
    updateValues(resp.devices);
    return true;
}

function updateValues(devs) {
    for (var j = 0; j < devs.length; j++) {
        var id = String(devs[j].id), type = ih_knownDevices[id];
        if (!type) continue;
        var p = params(devs[j]);
        if (SIMPLE[type]) {
            IH.setSimpleSensorValue(id, parseFloat(p.value));
        } else if (SECURITY[type]) {
            IH.setSecuritySensorArmed(id, p.armed === "1");
            IH.setSecuritySensorTripped(id, p.tripped === "1");
            if (p.lasttrip) IH.setSecuritySensorLastTrip(id, Math.floor(parseFloat(p.lasttrip) / 1000));
        } else if (MULTI[type]) {
            for (var k in MULTI[type]) if (p[k]) IH.setMultiSensorValue(id, MULTI[type][k], parseFloat(p[k]));
        } else switch (type) {
            case "DevDimmer": IH.setDimmerLevel(id, parseInt(p.level, 10)); // then its status, as a switch's
            case "DevSwitch": IH.setSwitchStatus(id, p.status === "1"); break;
            case "DevRGBLight":
                IH.setSwitchStatus(id, p.status === "1");
                if (p.color) IH.device_setRGBColor(id, p.color);
                break;
            case "DevShutter": IH.device_setShutterPosition(id, parseInt(p.level, 10)); break;
            case "DevLock": IH.setLockStatus(id, p.status === "1"); break;
            case "DevMultiSwitch": IH.setMultiSwitchValue(id, p.value); break;
            case "DevGenericSensor": IH.setStringSensorValue(id, p.value); break;
            case "DevThermostat":
                IH.setSimpleSensorValue(id, parseFloat(p.curtemp));
                IH.device_setThermostatSetPoint(id, parseFloat(p.cursetpoint), 0);
                if (p.cursetpoint1) IH.device_setThermostatSetPoint(id, parseFloat(p.cursetpoint1), 1);
                if (p.curmode) IH.device_setThermostatMode(id, p.curmode);
                break;
            case "DevPlayer":
                IH.setStatusPlayer(id, p.playing === "1");
                IH.setPlayerMutedValue(id, p.mute === "1" ? "true" : "false");
                if (p.volume) IH.setPlayerVolumeValue(id, Math.round(parseFloat(p.volume)));
                if (p.position && p.duration) IH.setPlayerProgressValue(id, Math.round(parseFloat(p.position)), Math.round(parseFloat(p.duration)));
                IH.setinfosPlayer(id, { title: p.title || "", artist: p.artist || "", thumbnail: p.thumbnail || null });
                break;
            case "DevCamera":
                var remote = IH.isRemote();
                IH.setCameraUrls(id, remote ? p.remotejpegurl : p.localjpegurl, remote ? p.remotemjpegurl : p.localmjpegurl, true);
                break;
        }
    }
}

// devices/<id>/action/<action>[/<param>]; the box answers { success: true|false }
function action(id, name, param) {
    var resp = ih_getJson(issUrl() + "devices/" + encodeURIComponent(id) + "/action/" + encodeURIComponent(name)
        + (param === undefined ? "" : "/" + encodeURIComponent(String(param))));
    return resp !== null && resp.success === true;
}

function setSwitchStatusFromUI(id, on) { return action(id, "setStatus", on ? "1" : "0"); }
function setDimmerValue(id, level) { return action(id, "setLevel", Math.round(level)); }
function setShutterPosition(id, pos) { return action(id, "setLevel", Math.round(pos)); }
function setLockStatusFromUI(id, locked) { return action(id, "setStatus", locked ? "1" : "0"); }
function setRGBColor(id, argb) { return action(id, "setColor", argb); }
function setMultiSwitchStatus(id, choice) { return action(id, "setChoice", choice); }
function launchScene(id) { return action(id, "launchScene"); }
function system_setThermostatSetPoint(id, value, idx) { return action(id, idx == 1 ? "setSetPoint1" : "setSetPoint", value); }
function system_setThermostatMode(id, mode) { return action(id, "setMode", mode); }
function setPlayerAction(id, a) { return action(id, String(a).toLowerCase()); }
function setPlayerVolumeSliderValue(id, value) { return action(id, "setvolume", Math.round(value)); }
function setPlayerProgressSliderValue(id, value) { return action(id, "setposition", Math.round(value)); }

function deleteConnector() {
    return true;
}
