// Qivivo thermostat and wireless modules through the Qivivo API v2 (OAuth2): the thermostat's
// temperature and order (set point), humidity and presence, and each wireless module's pilot-wire
// order. A set point is sent as a temporary instruction; the "Programme" mode cancels it. The API
// keeps no history: the graphs show the readings this script took since the system was loaded.

var conn_name = "Qivivo";
var conn_shortname = "QV";
var conn_desc = _("Qivivo thermostat");
var conn_icon = "qivivoconnector";
var conn_additionalFiles = ["IHCommon"];

var QIVIVO_API = String(IH.internalParam("qivivo_api") || "https://data.qivivo.com/api/v2");
var QIVIVO_TOKEN = String(IH.internalParam("qivivo_token_uri") || "https://account.qivivo.com/oauth/token");
var conn_configuration = {
    steps: [
        { type: "oauth2", title: _("Qivivo"),
          oauth2: { client_id: String(IH.internalParam("qivivo_client_id")), client_secret: String(IH.internalParam("qivivo_client_secret")),
                    authorize_uri: String(IH.internalParam("qivivo_authorize_uri") || "https://account.qivivo.com/oauth/authorize"),
                    token_uri: QIVIVO_TOKEN, redirect_uri: "http://localhost/qivivo", secret_in_body: true } },
        { type: "progress", title: _("Connecting..."), handler: "wizardConnect" },
        { type: "standard", title: _("Qivivo"), fields: [ { type: "infoMessage" } ] }
    ],
    editStep: { fields: [ { type: "wizard" } ] }
};

// Minutes a temperature set by the user holds before the programme takes over again
var DURATION = 120;
// thermostat id -> end (ms) of the temporary instruction this script sent
var until = {};
// device id -> [time ms, value] readings taken, for the graphs
var readings = {};

function auth(tok) {
    return { "Authorization": "Bearer " + (tok || ih_oauthToken(QIVIVO_TOKEN, ih_param("qivivo_client_id", ""), ih_param("qivivo_client_secret", ""), false)) };
}

function api(path, tok) {
    var resp = ih_getJson(QIVIVO_API + path, auth(tok));
    return (resp === null || resp.error) ? null : resp;
}

function wizardConnect(values) {
    if (!values.access_token) return ih_failure(_("Authorization failed"));
    var resp = api("/devices", values.access_token);
    if (resp === null || !resp.devices) return ih_failure(_("Could not reach Qivivo"));
    var res = ih_oauthFinish(values, "qivivo");
    for (var i = 0; i < resp.devices.length; i++) if (resp.devices[i].type === "thermostat") res.payload.uniqueId = String(resp.devices[i].uuid);
    return res;
}

function initConnector(id, b) {
}

function getRefreshRate() {
    return "300 s";
}

function getDevices(forced) {
    ih_knownDevices = {};
    var resp = api("/devices");
    if (resp === null || !resp.devices) return false;
    IH.addGroup(ih_setting("pref_systemname", "Qivivo"), "qivivo");
    var modules = 0;
    for (var i = 0; i < resp.devices.length; i++) {
        var u = String(resp.devices[i].uuid);
        if (resp.devices[i].type === "thermostat") {
            ih_addDevice("DevThermostat", _("Thermostat"), u, "qivivo");
            IH.device_setThermostatAvailableModeValues(u, { program: { id: "program", name: _("program") }, temporary: { id: "temporary", name: _("temporary") } });
            IH.addDeviceGraphDimension(u, "temp", false);
            ih_addDevice("DevHygrometry", _("Humidity"), u + "_humidity", "qivivo");
            IH.addDeviceGraphDimension(u + "_humidity", "hygro", false);
            ih_addDevice("DevMotion", _("Presence"), u + "_presence", "qivivo");
        } else if (resp.devices[i].type === "wireless-module") {
            ih_addDevice("DevGenericSensor", _("Wireless module") + " " + (++modules), u, "qivivo");
        }
    }
    return refreshDevices();
}

function refreshDevices() {
    var ok = true;
    for (var id in ih_knownDevices) {
        if (ih_knownDevices[id] === "DevThermostat") ok = thermostat(id) && ok;
        if (ih_knownDevices[id] !== "DevGenericSensor") continue;
        var m = api("/devices/wireless-modules/" + id + "/info");
        if (m === null) ok = false;
        else IH.setStringSensorValue(id, _(String(m.current_pilot_wire_order)));
    }
    return ok;
}

function thermostat(id) {
    var path = "/devices/thermostats/" + id;
    var t = api(path + "/temperature"), h = api(path + "/humidity"), p = api(path + "/presence"), info = api(path + "/info");
    if (t === null || h === null || p === null || info === null) return false;
    reading(id, t.temperature);
    reading(id + "_humidity", h.humidity);
    IH.setSecuritySensorTripped(id + "_presence", p.presence_detected === true);
    IH.device_setThermostatSetPoint(id, parseFloat(info.current_temperature_order), 0);
    IH.device_setThermostatMode(id, new Date().getTime() < (until[id] || 0) ? "temporary" : "program");
    return true;
}

// A value shown, and kept for the graphs
function reading(id, v) {
    IH.setSimpleSensorValue(id, parseFloat(v));
    (readings[id] = readings[id] || []).push([new Date().getTime(), parseFloat(v)]);
}

function getGraphableValues(id, type, start, end) {
    var r = readings[String(id)] || [], out = [];
    for (var i = 0; i < r.length; i++) if (r[i][0] >= start && r[i][0] <= end) out.push(r[i]);
    return out;
}

function instruction(id) {
    return QIVIVO_API + "/devices/thermostats/" + id + "/temperature/temporary-instruction";
}

function system_setThermostatSetPoint(id, value, idx) {
    var resp = ih_postJson(instruction(id), { temperature: parseFloat(value), duration: DURATION }, auth());
    if (resp === null || resp.error) return false;
    until[String(id)] = new Date().getTime() + DURATION * 60000;
    IH.device_setThermostatMode(id, "temporary");
    return true;
}

function system_setThermostatMode(id, mode) {
    if (String(mode) === "temporary") return system_setThermostatSetPoint(id, IH.device_getThermostatSetPoint(id, 0), 0);
    var resp = ih_parse(IH.httpDeleteSync(instruction(id), auth(), 20000));
    if (resp === null || resp.error) return false;
    until[String(id)] = 0;
    return thermostat(String(id));
}

function deleteConnector() {
    return true;
}
