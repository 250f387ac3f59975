// LIFX bulbs through the LIFX HTTP API (cloud), with a personal access token made on
// cloud.lifx.com. Rooms are LIFX groups.

var conn_name = "LIFX";
var conn_shortname = "LI";
var conn_desc = _("LIFX Wi-Fi bulbs");
var conn_icon = "lifxconnector";
var conn_additionalFiles = ["IHCommon"];

var conn_configuration = {
    steps: [
        { type: "standard", title: _("LIFX"), description: _("Create a personal access token on cloud.lifx.com (Settings)."),
          fields: [ { type: "password", id: "token", name: _("Access token"), placeholder: "" } ] },
        { type: "progress", title: _("Connecting..."), handler: "wizardConnect" },
        { type: "standard", title: _("LIFX"), fields: [ { type: "infoMessage" } ] }
    ],
    editStep: { fields: [ { type: "list", id: "refresh", name: _("Refresh"), getValues: "refreshValues" }, { type: "wizard" } ] }
};

var apiUrl = "https://api.lifx.com/v1/";
var token = null;

function auth(t) {
    return { "Authorization": "Bearer " + t };
}

function wizardConnect(values) {
    if (!values.token) return ih_failure(_("Please enter the token"));
    var lights = ih_getJson(ih_param("lifx_api", apiUrl) + "lights/all", auth(values.token));
    if (lights === null || lights.length === undefined) return ih_failure(_("The token was refused"));
    return ih_success({ uniqueId: "lifx-" + String(values.token).substring(0, 8) }, _("Lights found:") + " " + lights.length);
}

function refreshValues(values) {
    return { values: [ { id: "10 s", name: "10 s" }, { id: "30 s", name: "30 s" }, { id: "60 s", name: "60 s" } ] };
}

function initConnector(id, b) {
    if (id === null) return;
    apiUrl = ih_param("lifx_api", apiUrl);
    token = ih_setting("token", "");
}

function getRefreshRate() {
    return ih_refreshRate("30 s");
}

function getDevices(forced) {
    ih_knownDevices = {};
    var lights = ih_getJson(apiUrl + "lights/all", auth(token));
    if (lights === null || lights.length === undefined) return false;
    for (var i = 0; i < lights.length; i++) {
        var l = lights[i];
        var g = l.group ? l.group : { id: "lifx", name: "LIFX" };
        IH.addGroup(g.name, "G_" + g.id);
        var color = l.product && l.product.capabilities && l.product.capabilities.has_color;
        ih_addDevice(color === false ? "DevDimmer" : "DevRGBLightDim", l.label, l.id, "G_" + g.id);
    }
    update(lights);
    return true;
}

function refreshDevices() {
    var lights = ih_getJson(apiUrl + "lights/all", auth(token));
    if (lights === null || lights.length === undefined) return false;
    update(lights);
    return true;
}

function update(lights) {
    for (var i = 0; i < lights.length; i++) {
        var l = lights[i];
        if (!ih_hasDevice(l.id)) continue;
        IH.device_setStatusUnknown(l.id, l.connected === false);
        IH.setSwitchStatus(l.id, l.power === "on");
        IH.setDimmerLevel(l.id, Math.round(l.brightness * 100));
        if (ih_knownDevices[l.id] === "DevRGBLightDim" && l.color) IH.device_setRGBColor(l.id, hsvToHex(l.color.hue, l.color.saturation, 1));
    }
}

function hsvToHex(h, s, v) {
    var c = v * s, x = c * (1 - Math.abs((h / 60) % 2 - 1)), m = v - c, r = 0, g = 0, b = 0;
    if (h < 60) { r = c; g = x; } else if (h < 120) { r = x; g = c; } else if (h < 180) { g = c; b = x; }
    else if (h < 240) { g = x; b = c; } else if (h < 300) { r = x; b = c; } else { r = c; b = x; }
    return [r, g, b].map(function (n) { return ("0" + Math.round((n + m) * 255).toString(16)).slice(-2); }).join("");
}

function setState(id, state) {
    var h = auth(token);
    var resp = ih_putJson(apiUrl + "lights/id:" + encodeURIComponent(id) + "/state", state, h);
    return resp !== null && !resp.error;
}

function setSwitchStatusFromUI(id, on) { return setState(id, { power: on ? "on" : "off" }); }

function setDimmerValue(id, level) {
    if (level <= 0) return setState(id, { power: "off" });
    return setState(id, { power: "on", brightness: Math.min(100, level) / 100 });
}

function setRGBColor(id, argb) {
    var c = String(argb);
    return setState(id, { power: "on", color: "#" + c.substring(c.length - 6) });
}

function deleteConnector() {
    return true;
}
