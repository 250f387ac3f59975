// TellStick (Telldus) 433 MHz devices and sensors through the Telldus Live JSON API, with the
// account authorized by OAuth1 (api.telldus.com).

var conn_name = "TellStick";
var conn_shortname = "TS";
var conn_desc = _("Telldus TellStick through Telldus Live");
var conn_icon = "tellstickconnector";
var conn_additionalFiles = ["IHCommon"];

var API = String(IH.internalParam("telldus_api") || "https://api.telldus.com");
var conn_configuration = {
    steps: [
        { type: "oauth1", title: _("Telldus Live"),
          oauth1: { client_id: String(IH.internalParam("telldus_public_key")), client_secret: String(IH.internalParam("telldus_private_key")),
                    authorize_uri: API + "/oauth/authorize", gettoken_uri: API + "/oauth/requestToken",
                    accesstoken_uri: API + "/oauth/accessToken", redirect_uri: "http://localhost/telldus" } },
        { type: "progress", title: _("Connecting..."), handler: "wizardConnect" },
        { type: "standard", title: _("TellStick"), fields: [ { type: "infoMessage" } ] }
    ],
    editStep: { fields: [ { type: "list", id: "refresh", name: _("Refresh"), getValues: "refreshValues" }, { type: "wizard" } ] }
};

var METHODS = 1 | 2 | 4 | 16; // on, off, bell, dim

function api(path, params, token, secret) {
    return ih_oauth1Get(API + "/json/" + path, params || {},
        String(IH.internalParam("telldus_public_key")), String(IH.internalParam("telldus_private_key")),
        token || ih_setting("oauth_token", ""), secret || ih_setting("oauth_token_secret", ""));
}

function wizardConnect(values) {
    if (!values.oauth_token) return ih_failure(_("Authorization failed"));
    var user = api("user/profile", {}, values.oauth_token, values.oauth_token_secret);
    if (user === null || user.error) return ih_failure(_("Could not reach Telldus Live"));
    return ih_success({ uniqueId: ih_idFromHost(user.email || values.oauth_token) }, _("Connected as") + " " + (user.email || ""));
}

function refreshValues(values) {
    return { values: [ { id: "10 s", name: "10 s" }, { id: "30 s", name: "30 s" }, { id: "60 s", name: "60 s" } ] };
}

function initConnector(id, b) {
}

function getRefreshRate() {
    return ih_refreshRate("30 s");
}

function getDevices(forced) {
    ih_knownDevices = {};
    IH.addGroup(ih_setting("pref_systemname", "TellStick"), "ts");
    var devs = api("devices/list", { supportedMethods: METHODS });
    if (devs === null || !devs.device) return false;
    for (var i = 0; i < devs.device.length; i++) {
        var d = devs.device[i];
        var cls = (d.type === "group") ? "DevScene" : ((d.methods & 16) ? "DevDimmer" : "DevSwitch");
        ih_addDevice(cls, d.name, "D_" + d.id, "ts");
    }
    var sensors = api("sensors/list", { includeValues: 1 });
    if (sensors !== null && sensors.sensor) {
        for (var j = 0; j < sensors.sensor.length; j++) {
            var s = sensors.sensor[j];
            var names = (s.data || []).map(function (x) { return x.name; });
            var scls = (names.indexOf("temp") >= 0 && names.indexOf("humidity") >= 0) ? "DevTempHygro"
                : (names.indexOf("temp") >= 0 ? "DevTemperature" : (names.indexOf("humidity") >= 0 ? "DevHygrometry" : null));
            if (scls !== null && s.name) ih_addDevice(scls, s.name, "S_" + s.id, "ts");
        }
    }
    update(devs, sensors);
    return true;
}

function refreshDevices() {
    var devs = api("devices/list", { supportedMethods: METHODS });
    if (devs === null || !devs.device) return false;
    update(devs, api("sensors/list", { includeValues: 1 }));
    return true;
}

function update(devs, sensors) {
    for (var i = 0; i < devs.device.length; i++) {
        var d = devs.device[i], id = "D_" + d.id;
        var cls = ih_knownDevices[id];
        if (cls === "DevDimmer") IH.setDimmerLevel(id, d.state === 2 ? 0 : (d.state === 16 ? Math.round(parseInt(d.statevalue, 10) * 100 / 255) : 100));
        if (cls === "DevDimmer" || cls === "DevSwitch") IH.setSwitchStatus(id, d.state === 1 || d.state === 16);
    }
    if (sensors === null || !sensors.sensor) return;
    for (var j = 0; j < sensors.sensor.length; j++) {
        var s = sensors.sensor[j], sid = "S_" + s.id, scls = ih_knownDevices[sid];
        if (!scls) continue;
        for (var k = 0; k < (s.data || []).length; k++) {
            var v = parseFloat(s.data[k].value), n = s.data[k].name;
            if (scls === "DevTempHygro") IH.setMultiSensorValue(sid, n === "temp" ? "temp" : "hygro", v);
            else if ((scls === "DevTemperature" && n === "temp") || (scls === "DevHygrometry" && n === "humidity")) IH.setSimpleSensorValue(sid, v);
        }
    }
}

function command(method, id, extra) {
    var params = { id: String(id).replace(/^D_/, "") };
    for (var k in (extra || {})) params[k] = extra[k];
    var resp = api("device/" + method, params);
    return resp !== null && resp.status === "success";
}

function setSwitchStatusFromUI(id, on) { return command(on ? "turnOn" : "turnOff", id); }

function setDimmerValue(id, level) {
    if (level <= 0) return command("turnOff", id);
    return command("dim", id, { level: Math.round(Math.min(100, level) * 255 / 100) });
}

function launchScene(id) { return command("turnOn", id); }

function deleteConnector() {
    return true;
}
