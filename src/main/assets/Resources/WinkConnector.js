// Wink hub devices (lights, switches, locks, sensors) through the Wink API, signed in with the
// account's email and password.

var conn_name = "Wink";
var conn_shortname = "WK";
var conn_desc = _("Wink hub");
var conn_icon = "winkconnector";
var conn_additionalFiles = ["IHCommon"];

var conn_configuration = {
    steps: [
        { type: "standard", title: _("Wink"),
          fields: [
            { type: "text", id: "login", name: _("Email"), placeholder: "me@example.org" },
            { type: "password", id: "password", name: _("Password"), placeholder: "" }
          ] },
        { type: "progress", title: _("Connecting..."), handler: "wizardConnect" },
        { type: "standard", title: _("Wink"), fields: [ { type: "infoMessage" } ] }
    ],
    editStep: { fields: [ { type: "list", id: "refresh", name: _("Refresh"), getValues: "refreshValues" }, { type: "wizard" } ] }
};

var devTypes = {};
// The API's route for the devices of each object type
var ROUTES = { light_bulb: "light_bulbs", binary_switch: "binary_switches", lock: "locks", shade: "shades",
               smoke_detector: "smoke_detectors", sensor_pod: "sensor_pods" };

function apiBase() { return ih_param("wink_api", "https://api.wink.com"); }

function login(user, pwd) {
    var tok = ih_postJson(apiBase() + "/oauth2/token", { client_id: ih_param("wink_client_id", ""), client_secret: ih_param("wink_client_secret", ""),
        username: user, password: pwd, grant_type: "password" }, {});
    if (tok === null) return null;
    if (tok.data && tok.data.access_token) tok = tok.data;
    return tok.access_token ? tok : null;
}

function token() {
    var t = ih_setting("access_token", null);
    if (t === null) {
        var tok = login(ih_setting("login", ""), ih_setting("password", ""));
        if (tok === null) return null;
        IH.setSetting_Str("access_token", String(tok.access_token));
        t = String(tok.access_token);
    }
    return t;
}

function devices() {
    var t = token();
    var resp = t === null ? null : ih_getJson(apiBase() + "/users/me/wink_devices", { "Authorization": "Bearer " + t });
    if (resp === null || !resp.data) {
        IH.removeSetting("access_token");
        return null;
    }
    return resp.data;
}

function wizardConnect(values) {
    if (!values.login || !values.password) return ih_failure(_("Please enter your email and password"));
    var tok = login(values.login, values.password);
    if (tok === null) return ih_failure(_("Login refused"));
    return ih_success({ uniqueId: ih_idFromHost(values.login), access_token: String(tok.access_token) }, _("Connected"));
}

function refreshValues(values) {
    return { values: [ { id: "10 s", name: "10 s" }, { id: "30 s", name: "30 s" }, { id: "60 s", name: "60 s" } ] };
}

function initConnector(id, b) {
}

function getRefreshRate() {
    return ih_refreshRate("30 s");
}

function deviceClass(d) {
    var r = d.last_reading || {};
    switch (d.object_type) {
        case "light_bulb": return r.brightness !== undefined ? "DevDimmer" : "DevSwitch";
        case "binary_switch": return "DevSwitch";
        case "lock": return "DevLock";
        case "shade": return "DevShutter";
        case "smoke_detector": return "DevSmoke";
        case "sensor_pod":
            if (r.opened !== undefined) return "DevDoor";
            if (r.motion !== undefined) return "DevMotion";
            if (r.liquid_detected !== undefined) return "DevFlood";
            if (r.temperature !== undefined) return "DevTemperature";
    }
    return null;
}

function getDevices(forced) {
    ih_knownDevices = {};
    devTypes = {};
    var list = devices();
    if (list === null) return false;
    IH.addGroup(ih_setting("pref_systemname", "Wink"), "wink");
    for (var i = 0; i < list.length; i++) {
        var cls = deviceClass(list[i]);
        if (cls === null) continue;
        var id = list[i].object_type + "_" + list[i].object_id;
        devTypes[id] = ROUTES[list[i].object_type] + "/" + list[i].object_id;
        ih_addDevice(cls, list[i].name, id, "wink");
    }
    update(list);
    return true;
}

function refreshDevices() {
    var list = devices();
    if (list === null) return false;
    update(list);
    return true;
}

function update(list) {
    for (var i = 0; i < list.length; i++) {
        var d = list[i], id = d.object_type + "_" + d.object_id, r = d.last_reading || {};
        var cls = ih_knownDevices[id];
        if (!cls) continue;
        IH.device_setStatusUnknown(id, r.connection === false);
        if (cls === "DevSwitch") IH.setSwitchStatus(id, r.powered === true);
        else if (cls === "DevDimmer") {
            IH.setDimmerLevel(id, r.powered ? Math.round(r.brightness * 100) : 0);
            IH.setSwitchStatus(id, r.powered === true);
        }
        else if (cls === "DevLock") IH.setLockStatus(id, r.locked === true);
        else if (cls === "DevShutter") IH.device_setShutterPosition(id, Math.round((r.position || 0) * 100));
        else if (cls === "DevTemperature") IH.setSimpleSensorValue(id, parseFloat(r.temperature));
        else if (cls === "DevDoor") IH.setSecuritySensorTripped(id, r.opened === true);
        else if (cls === "DevMotion") IH.setSecuritySensorTripped(id, r.motion === true);
        else if (cls === "DevFlood") IH.setSecuritySensorTripped(id, r.liquid_detected === true);
        else if (cls === "DevSmoke") IH.setSecuritySensorTripped(id, r.smoke_detected === true);
        if (r.battery !== undefined && r.battery !== null) IH.device_setBatteryLevel(id, Math.round(r.battery * 100));
    }
}

function desired(id, state) {
    var path = devTypes[String(id)];
    var t = token();
    if (!path || t === null) return false;
    var resp = ih_putJson(apiBase() + "/" + path + "/desired_state", { desired_state: state }, { "Authorization": "Bearer " + t });
    return resp !== null && (!resp.errors || resp.errors.length === 0);
}

function setSwitchStatusFromUI(id, on) { return desired(id, { powered: on }); }
function setDimmerValue(id, level) { return desired(id, level <= 0 ? { powered: false } : { powered: true, brightness: Math.min(100, level) / 100 }); }
function setLockStatusFromUI(id, locked) { return desired(id, { locked: locked }); }
function setShutterPosition(id, pos) { return desired(id, { position: Math.min(100, pos) / 100 }); }

function deleteConnector() {
    return true;
}
