// Nest thermostats and smoke/CO alarms through the Nest API (OAuth2). The device list is read
// once over REST; live values then come from the Nest client's subscription (firebaseCallback).
// Commands are REST writes.

var conn_name = "Nest";
var conn_shortname = "NS";
var conn_desc = _("Nest thermostats and smoke alarms");
var conn_icon = "nestconnector";
var conn_additionalFiles = ["IHCommon"];

var NEST_API = String(IH.internalParam("nest_api") || "https://developer-api.nest.com");
var conn_configuration = {
    steps: [
        { type: "oauth2", title: _("Nest"),
          oauth2: { client_id: String(IH.internalParam("nest_client_id")), client_secret: String(IH.internalParam("nest_client_secret")),
                    authorize_uri: String(IH.internalParam("nest_authorize_uri") || "https://home.nest.com/login/oauth2"),
                    token_uri: String(IH.internalParam("nest_token_uri") || "https://api.home.nest.com/oauth2/access_token"),
                    redirect_uri: "http://localhost/nest", secret_in_body: true } },
        { type: "progress", title: _("Connecting..."), handler: "wizardConnect" },
        { type: "standard", title: _("Nest"), fields: [ { type: "infoMessage" } ] }
    ],
    editStep: { fields: [ { type: "wizard" } ] }
};

var MODES = ["heat", "cool", "heat-cool", "eco", "off"];
var scales = {};

function rest(path, tok) {
    return ih_getJson(NEST_API + path + "?auth=" + encodeURIComponent(tok || ih_setting("access_token", "")), { "Accept": "application/json" });
}

function write(path, body) {
    var resp = ih_putJson(NEST_API + path + "?auth=" + encodeURIComponent(ih_setting("access_token", "")), body, {});
    if (resp === null || resp.error) {
        IH.ih_log("Nest write failed: " + (resp !== null ? resp.message : "no answer"));
        return false;
    }
    return true;
}

function wizardConnect(values) {
    if (!values.access_token) return ih_failure(_("Authorization failed"));
    var data = rest("/", values.access_token);
    if (data === null || !data.structures) return ih_failure(_("Could not reach Nest"));
    var res = ih_oauthFinish(values, "nest");
    for (var s in data.structures) { res.payload.uniqueId = s; break; }
    return res;
}

function initConnector(id, b) {
}

// Values come from the client's subscription: no polling
function getRefreshRate() {
    return 0;
}

function getDevices(forced) {
    ih_knownDevices = {};
    var data = rest("/");
    if (data === null) return false;
    var structures = data.structures || {};
    for (var s in structures) IH.addGroup(structures[s].name, "G_" + s);
    var devs = data.devices || {};
    var th = devs.thermostats || {}, sm = devs.smoke_co_alarms || {};
    for (var t in th) {
        ih_addDevice("DevThermostat", th[t].name_long || th[t].name, t, "G_" + th[t].structure_id);
        var modes = {};
        for (var i = 0; i < MODES.length; i++) modes[MODES[i]] = { id: MODES[i], name: _(MODES[i]) };
        IH.device_setThermostatAvailableModeValues(t, modes);
    }
    for (var a in sm) {
        ih_addDevice("DevSmoke", (sm[a].name_long || sm[a].name) + " " + _("smoke"), a + "_smoke", "G_" + sm[a].structure_id);
        ih_addDevice("DevCO2Alert", (sm[a].name_long || sm[a].name) + " " + _("CO"), a + "_co", "G_" + sm[a].structure_id);
    }
    update(data);
    IH.firebaseStartAndSubscribe(ih_setting("access_token", ""), "");
    return true;
}

function refreshDevices() {
    return true;
}

// The whole Nest data tree, each time it changes
function firebaseCallback(json) {
    var data = ih_parse(json);
    if (data === null) return false;
    update(data.devices ? data : { devices: data });
    return true;
}

function update(data) {
    var devs = data.devices || {};
    var th = devs.thermostats || {}, sm = devs.smoke_co_alarms || {};
    for (var t in th) {
        if (!ih_hasDevice(t)) continue;
        var d = th[t];
        var c = d.temperature_scale !== "F";
        scales[t] = c ? "C" : "F";
        IH.device_setStatusUnknown(t, d.is_online === false);
        IH.setSimpleSensorValue(t, parseFloat(c ? d.ambient_temperature_c : d.ambient_temperature_f));
        IH.setSimpleSensorUnit(t, c ? "°C" : "°F");
        var target = (d.hvac_mode === "eco") ? (c ? d.eco_temperature_low_c : d.eco_temperature_low_f) : (c ? d.target_temperature_c : d.target_temperature_f);
        if (target !== undefined) IH.device_setThermostatSetPoint(t, parseFloat(target), 0);
        IH.device_setThermostatMode(t, String(d.hvac_mode));
    }
    for (var a in sm) {
        if (!ih_hasDevice(a + "_smoke")) continue;
        IH.setSecuritySensorTripped(a + "_smoke", sm[a].smoke_alarm_state !== "ok");
        IH.setSecuritySensorTripped(a + "_co", sm[a].co_alarm_state !== "ok");
        IH.device_setStatusUnknown(a + "_smoke", sm[a].is_online === false);
        IH.device_setStatusUnknown(a + "_co", sm[a].is_online === false);
    }
}

function system_setThermostatSetPoint(id, value, idx) {
    var unit = scales[String(id)];
    var body = {};
    body[unit === "F" ? "target_temperature_f" : "target_temperature_c"] = unit === "F" ? Math.round(value) : Math.round(value * 2) / 2;
    return write("/devices/thermostats/" + id, body);
}

function system_setThermostatMode(id, mode) {
    return write("/devices/thermostats/" + id, { hvac_mode: String(mode) });
}

function deleteConnector() {
    IH.firebaseStopClient();
    return true;
}
