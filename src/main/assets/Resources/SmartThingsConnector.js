// Samsung SmartThings devices (switches, dimmers, locks, window shades, contact, motion, water and
// smoke sensors, temperature and humidity) and scenes through the SmartThings REST API, with a
// personal access token made on account.smartthings.com/tokens. Rooms are SmartThings rooms.

var conn_name = "SmartThings";
var conn_shortname = "ST";
var conn_desc = _("Samsung SmartThings");
var conn_icon = "smartthingsconnector";
var conn_additionalFiles = ["IHCommon"];

var conn_configuration = {
    steps: [
        { type: "standard", title: _("SmartThings"), description: _("Create a personal access token on account.smartthings.com/tokens, with access to devices, locations and scenes."),
          fields: [ { type: "password", id: "token", name: _("Access token"), placeholder: "" } ] },
        { type: "progress", title: _("Connecting..."), handler: "wizardConnect" },
        { type: "standard", title: _("SmartThings"), fields: [ { type: "infoMessage" } ] }
    ],
    editStep: { fields: [ { type: "list", id: "refresh", name: _("Refresh"), getValues: "refreshValues" }, { type: "wizard" } ] }
};

// Capabilities of a device's main component: the first actuator found makes the device itself,
var ACTUATORS = [ ["windowShade", "DevShutter"], ["lock", "DevLock"], ["switchLevel", "DevDimmer"], ["switch", "DevSwitch"] ];
// each sensor a device of its own: [class, attribute, value that trips it (null: a measure)]
var SENSORS = {
    contactSensor: ["DevDoor", "contact", "open"],
    motionSensor: ["DevMotion", "motion", "active"],
    waterSensor: ["DevFlood", "water", "wet"],
    smokeDetector: ["DevSmoke", "smoke", "detected"],
    temperatureMeasurement: ["DevTemperature", "temperature", null],
    relativeHumidityMeasurement: ["DevHygrometry", "humidity", null]
};

var apiUrl = null;
var token = null;
// SmartThings device id -> { caps: capability ids, ids: its devices here }
var things = {};

function auth(t) {
    return { "Authorization": "Bearer " + t };
}

// The items of a list, all its pages followed, or null
function list(path) {
    var items = [], url = apiUrl + path;
    while (url) {
        var resp = ih_getJson(url, auth(token));
        if (resp === null || !resp.items) return null;
        items = items.concat(resp.items);
        url = (resp._links && resp._links.next) ? resp._links.next.href : null;
    }
    return items;
}

function wizardConnect(values) {
    if (!values.token) return ih_failure(_("Please enter the token"));
    var resp = ih_getJson(ih_param("smartthings_api") + "/locations", auth(values.token));
    if (resp === null || !resp.items) return ih_failure(_("The token was refused"));
    if (resp.items.length === 0) return ih_failure(_("No location on this account"));
    return ih_success({ uniqueId: String(resp.items[0].locationId) }, _("Connected to") + " " + resp.items[0].name);
}

function refreshValues(values) {
    return { values: [ { id: "10 s", name: "10 s" }, { id: "30 s", name: "30 s" }, { id: "60 s", name: "60 s" } ] };
}

function initConnector(id, b) {
    if (id === null) return;
    apiUrl = ih_param("smartthings_api");
    token = ih_setting("token", "");
}

function getRefreshRate() {
    return ih_refreshRate("30 s");
}

function getDevices(forced) {
    ih_knownDevices = {};
    things = {};
    var locations = list("/locations");
    var devs = list("/devices");
    if (locations === null || devs === null) return false;
    for (var i = 0; i < locations.length; i++) {
        IH.addGroup(locations[i].name, "L_" + locations[i].locationId);
        var rooms = list("/locations/" + locations[i].locationId + "/rooms") || [];
        for (var j = 0; j < rooms.length; j++) IH.addGroup(rooms[j].name, "R_" + rooms[j].roomId);
    }
    for (i = 0; i < devs.length; i++) {
        var d = devs[i], name = d.label || d.name, group = d.roomId ? "R_" + d.roomId : "L_" + d.locationId;
        var thing = { caps: {}, ids: [] };
        for (j = 0; j < d.components.length; j++) {
            if (d.components[j].id !== "main") continue;
            for (var k = 0; k < d.components[j].capabilities.length; k++) thing.caps[d.components[j].capabilities[k].id] = true;
        }
        for (var a = 0; a < ACTUATORS.length; a++) {
            if (!thing.caps[ACTUATORS[a][0]]) continue;
            if (ih_addDevice(ACTUATORS[a][1], name, d.deviceId, group)) thing.ids.push(d.deviceId);
            break;
        }
        for (var c in SENSORS) {
            if (!thing.caps[c]) continue;
            var sid = d.deviceId + "_" + SENSORS[c][1];
            if (ih_addDevice(SENSORS[c][0], thing.ids.length === 0 ? name : name + " " + _(SENSORS[c][1]), sid, group)) thing.ids.push(sid);
        }
        if (thing.ids.length > 0) things[d.deviceId] = thing;
    }
    var scenes = list("/scenes") || [];
    for (i = 0; i < scenes.length; i++) ih_addDevice("DevScene", scenes[i].sceneName, "scene_" + scenes[i].sceneId, "L_" + scenes[i].locationId);
    return refreshDevices();
}

function refreshDevices() {
    for (var id in things) {
        var resp = ih_getJson(apiUrl + "/devices/" + id + "/status", auth(token));
        update(id, (resp !== null && resp.components) ? resp.components.main || {} : null);
    }
    return true;
}

// An attribute of the main component's status: { value: ..., unit: ... }, or {}
function attr(main, cap, name) {
    return (main[cap] && main[cap][name]) ? main[cap][name] : {};
}

function update(id, main) {
    var thing = things[id], caps = thing.caps, cls = ih_knownDevices[id];
    for (var i = 0; i < thing.ids.length; i++) IH.device_setStatusUnknown(thing.ids[i], main === null);
    if (main === null) return;
    if (cls === "DevSwitch" || cls === "DevDimmer") {
        var on = attr(main, "switch", "switch").value === "on";
        IH.setSwitchStatus(id, on);
        var level = attr(main, "switchLevel", "level").value;
        if (cls === "DevDimmer" && level !== undefined) IH.setDimmerLevel(id, on ? Math.round(level) : 0);
        var power = attr(main, "powerMeter", "power").value;
        if (power !== undefined) IH.setSimpleSensorValue(id, parseFloat(power));
    } else if (cls === "DevLock") {
        IH.setLockStatus(id, attr(main, "lock", "lock").value === "locked");
    } else if (cls === "DevShutter") {
        var pos = caps.windowShadeLevel ? attr(main, "windowShadeLevel", "shadeLevel").value
            : (caps.switchLevel ? attr(main, "switchLevel", "level").value : (attr(main, "windowShade", "windowShade").value === "closed" ? 0 : 100));
        if (pos !== undefined) IH.device_setShutterPosition(id, Math.round(pos));
    }
    for (var c in SENSORS) {
        var sid = id + "_" + SENSORS[c][1];
        if (!caps[c] || !ih_hasDevice(sid)) continue;
        var v = attr(main, c, SENSORS[c][1]);
        if (SENSORS[c][2] !== null) IH.setSecuritySensorTripped(sid, v.value === SENSORS[c][2]);
        else if (v.value !== undefined) {
            IH.setSimpleSensorValue(sid, parseFloat(v.value));
            if (c === "temperatureMeasurement" && v.unit) IH.setSimpleSensorUnit(sid, "°" + v.unit);
        }
    }
    var battery = attr(main, "battery", "battery").value;
    if (battery !== undefined) for (i = 0; i < thing.ids.length; i++) IH.device_setBatteryLevel(thing.ids[i], Math.round(battery));
}

function command(id, capability, cmd, args) {
    var resp = ih_postJson(apiUrl + "/devices/" + id + "/commands",
        { commands: [ { component: "main", capability: capability, command: cmd, arguments: args || [] } ] }, auth(token));
    return resp !== null && resp.results !== undefined;
}

function setSwitchStatusFromUI(id, on) { return command(id, "switch", on ? "on" : "off"); }
function setDimmerValue(id, level) { return level <= 0 ? command(id, "switch", "off") : command(id, "switchLevel", "setLevel", [Math.min(100, level)]); }
function setLockStatusFromUI(id, locked) { return command(id, "lock", locked ? "lock" : "unlock"); }

function setShutterPosition(id, pos) {
    var caps = things[String(id)] ? things[String(id)].caps : {}, p = Math.max(0, Math.min(100, pos));
    if (caps.windowShadeLevel) return command(id, "windowShadeLevel", "setShadeLevel", [p]);
    if (caps.switchLevel) return command(id, "switchLevel", "setLevel", [p]);
    return command(id, "windowShade", p > 0 ? "open" : "close");
}

function launchScene(id) {
    var resp = ih_postJson(apiUrl + "/scenes/" + String(id).replace(/^scene_/, "") + "/execute", {}, auth(token));
    return resp !== null && resp.status === "success";
}

function deleteConnector() {
    return true;
}
