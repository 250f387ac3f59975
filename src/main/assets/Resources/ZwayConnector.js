// Z-Way (Z-Wave.Me) controller through its Home Automation REST API
// (http://<host>:8083/ZAutomation/api/v1). Rooms are Z-Way locations.

var conn_name = "Z-Way";
var conn_shortname = "ZWY";
var conn_desc = _("Z-Wave controller with Z-Way");
var conn_icon = "zwayconnector";
var conn_additionalFiles = ["IHCommon"];

var conn_configuration = {
    steps: [
        { type: "standard", title: _("Z-Way"),
          fields: [
            { type: "text", id: "host", name: _("Address"), placeholder: "192.168.1.30:8083" },
            { type: "text", id: "login", name: _("Login"), placeholder: "admin" },
            { type: "password", id: "password", name: _("Password"), placeholder: "" }
          ] },
        { type: "progress", title: _("Connecting..."), handler: "wizardConnect" },
        { type: "standard", title: _("Z-Way"), fields: [ { type: "infoMessage" } ] }
    ],
    editStep: { fields: [
        { type: "switch", id: "shownoroom", name: _("Show devices without room") },
        { type: "list", id: "refresh", name: _("Refresh"), getValues: "refreshValues" },
        { type: "wizard" } ] }
};

var zwayUrl = null;

function zwayBase(host, login, password) {
    var base = ih_baseUrl(host, 8083);
    if (login) base = base.replace("://", "://" + encodeURIComponent(login) + ":" + encodeURIComponent(password || "") + "@");
    return base + "/ZAutomation/api/v1/";
}

function wizardConnect(values) {
    if (!values.host) return ih_failure(_("Please enter the address"));
    var resp = ih_getJson(zwayBase(values.host, values.login, values.password) + "devices", null, 15000);
    if (resp !== null && resp.code === 401) return ih_failure(_("Login refused"));
    if (resp === null || !resp.data) return ih_failure(_("Could not reach Z-Way"));
    return ih_success({ uniqueId: ih_idFromHost(values.host), shownoroom: true },
        _("Devices found:") + " " + resp.data.devices.length);
}

function refreshValues(values) {
    return { values: [ { id: "5 s", name: "5 s" }, { id: "10 s", name: "10 s" }, { id: "30 s", name: "30 s" } ] };
}

function initConnector(id, b) {
    if (id === null) return;
    zwayUrl = zwayBase(ih_setting("host", ""), ih_setting("login", null), ih_setting("password", ""));
}

function getRefreshRate() {
    return ih_refreshRate("5 s");
}

// Z-Way device type (and probe) -> device class
function deviceClass(d) {
    var probe = (d.probeType || (d.metrics && d.metrics.probeTitle) || "").toLowerCase();
    switch (d.deviceType) {
        case "switchBinary": return "DevSwitch";
        case "switchMultilevel": return (probe.indexOf("motor") >= 0 || probe.indexOf("blind") >= 0) ? "DevShutter" : "DevDimmer";
        case "switchRGBW": return "DevRGBLight";
        case "doorlock": return "DevLock";
        case "toggleButton": return "DevScene";
        case "thermostat": return "DevThermostat";
        case "sensorBinary":
            if (probe.indexOf("door") >= 0 || probe.indexOf("window") >= 0) return "DevDoor";
            if (probe.indexOf("flood") >= 0 || probe.indexOf("water") >= 0) return "DevFlood";
            if (probe.indexOf("smoke") >= 0) return "DevSmoke";
            return "DevMotion";
        case "sensorMultilevel":
            if (probe.indexOf("temp") >= 0) return "DevTemperature";
            if (probe.indexOf("humid") >= 0) return "DevHygrometry";
            if (probe.indexOf("lum") >= 0) return "DevLuminosity";
            if (probe.indexOf("co2") >= 0) return "DevCO2";
            if (probe.indexOf("pressure") >= 0) return "DevPressure";
            if (probe.indexOf("ultraviolet") >= 0 || probe === "uv") return "DevUV";
            return "DevGenericSensor";
        case "sensorMultiline":
        case "text": return "DevGenericSensor";
    }
    if (probe.indexOf("meterelectric") >= 0 || probe.indexOf("energy") >= 0 || probe.indexOf("watt") >= 0) return "DevElectricity";
    return null;
}

function getDevices(forced) {
    ih_knownDevices = {};
    var locs = ih_getJson(zwayUrl + "locations");
    var showNoRoom = ih_str(IH.getSetting_Str("shownoroom")) !== "false";
    if (locs !== null && locs.data) {
        for (var i = 0; i < locs.data.length; i++) {
            IH.addGroup(locs.data[i].title, "G_" + locs.data[i].id);
        }
    }
    IH.addGroup(ih_setting("pref_systemname", "Z-Way"), "G_0");
    var resp = ih_getJson(zwayUrl + "devices");
    if (resp === null || !resp.data) return false;
    var devs = resp.data.devices;
    for (var j = 0; j < devs.length; j++) {
        var d = devs[j];
        if (d.permanently_hidden || d.visibility === false) continue;
        var cls = deviceClass(d);
        if (cls === null) continue;
        var loc = d.location ? d.location : 0;
        if (loc === 0 && !showNoRoom) continue;
        ih_addDevice(cls, d.metrics.title, d.id, "G_" + loc);
    }
    updateValues(devs);
    return true;
}

function refreshDevices() {
    var resp = ih_getJson(zwayUrl + "devices");
    if (resp === null || !resp.data) return false;
    updateValues(resp.data.devices);
    return true;
}

function updateValues(devs) {
    for (var j = 0; j < devs.length; j++) {
        var d = devs[j];
        var cls = ih_knownDevices[d.id];
        if (!cls) continue;
        var level = d.metrics.level;
        switch (cls) {
            case "DevSwitch": IH.setSwitchStatus(d.id, level === "on"); break;
            case "DevDimmer":
                IH.setDimmerLevel(d.id, Math.min(100, Math.round(level)));
                IH.setSwitchStatus(d.id, level > 0);
                break;
            case "DevShutter": IH.device_setShutterPosition(d.id, Math.min(100, Math.round(level))); break;
            case "DevLock": IH.setLockStatus(d.id, level === "close"); break;
            case "DevDoor": case "DevFlood": case "DevSmoke": case "DevMotion":
                IH.setSecuritySensorTripped(d.id, level === "on");
                if (d.updateTime && level === "on") IH.setSecuritySensorLastTrip(d.id, d.updateTime);
                break;
            case "DevThermostat": IH.device_setThermostatSetPoint(d.id, parseFloat(level), 0); break;
            case "DevRGBLight":
                IH.setSwitchStatus(d.id, level === "on" || level > 0);
                if (d.metrics.color) IH.device_setRGBColor(d.id, hex2(d.metrics.color.r) + hex2(d.metrics.color.g) + hex2(d.metrics.color.b));
                break;
            case "DevGenericSensor":
                IH.setStringSensorValue(d.id, String(level));
                if (d.metrics.scaleTitle) IH.setSimpleSensorUnit(d.id, d.metrics.scaleTitle);
                break;
            case "DevElectricity": IH.setMultiSensorValue(d.id, "curpower", parseFloat(level)); break;
            case "DevScene": break;
            default:
                IH.setSimpleSensorValue(d.id, parseFloat(level));
                if (d.metrics.scaleTitle) IH.setSimpleSensorUnit(d.id, d.metrics.scaleTitle);
        }
    }
}

function hex2(v) {
    var s = Math.max(0, Math.min(255, Math.round(v))).toString(16);
    return s.length < 2 ? "0" + s : s;
}

function command(id, cmd) {
    var resp = ih_getJson(zwayUrl + "devices/" + encodeURIComponent(id) + "/command/" + cmd);
    return resp !== null && (resp.code === undefined || resp.code === 200);
}

function setSwitchStatusFromUI(id, on) { return command(id, on ? "on" : "off"); }
function setDimmerValue(id, level) { return command(id, "exact?level=" + Math.min(99, Math.round(level))); }
function setShutterPosition(id, pos) { return command(id, "exact?level=" + Math.min(99, Math.round(pos))); }
function setLockStatusFromUI(id, locked) { return command(id, locked ? "close" : "open"); }
function launchScene(id) { return command(id, "on"); }
function system_setThermostatSetPoint(id, value, idx) { return command(id, "exact?level=" + value); }

function setRGBColor(id, argb) {
    var c = String(argb);
    c = c.substring(c.length - 6);
    return command(id, "exact?red=" + parseInt(c.substring(0, 2), 16) + "&green=" + parseInt(c.substring(2, 4), 16)
        + "&blue=" + parseInt(c.substring(4, 6), 16));
}

function deleteConnector() {
    return true;
}
