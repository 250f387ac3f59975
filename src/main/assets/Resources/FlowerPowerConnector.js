// Parrot Flower Power plant sensors through Parrot's plant cloud API, signed in with the user's
// account and the app's client id and secret: each plant (location) with its air temperature,
// light, soil moisture and fertilizer, and graphs from its sensor's samples.

var conn_name = "Flower Power";
var conn_shortname = "FP";
var conn_desc = _("Parrot Flower Power plant sensor");
var conn_icon = "flowerpowerconnector";
var conn_additionalFiles = ["IHCommon"];

var FP_API = String(IH.internalParam("flowerpower_api") || "https://api-flower-power-pot.parrot.com");
var conn_configuration = {
    steps: [
        { type: "standard", title: _("Flower Power"),
          fields: [
            { type: "text", id: "login", name: _("Email"), placeholder: "me@example.org" },
            { type: "password", id: "password", name: _("Password"), placeholder: "" }
          ] },
        { type: "progress", title: _("Connecting..."), handler: "wizardConnect" },
        { type: "standard", title: _("Flower Power"), fields: [ { type: "infoMessage" } ] }
    ],
    editStep: { fields: [ { type: "list", id: "refresh", name: _("Refresh"), getValues: "refreshValues" }, { type: "wizard" } ] }
};

// device id suffix -> [class, gauge in the status, field of the samples, graph type, unit]
var SENSORS = {
    temperature: ["DevTemperature", "air_temperature", "air_temperature_celsius", "temp", null],
    light: ["DevLuminosity", "light", "par_umole_m2s", "luminosity", "mol/m²/d"],
    moisture: ["DevHygrometry", "soil_moisture", "vwc_percent", "hygro", null],
    fertilizer: ["DevGenericSensor", "fertilizer", null, null, "mS/cm"]
};

function token() {
    return ih_oauthToken(FP_API + "/user/v1/authenticate", ih_param("flowerpower_client_id", ""), ih_param("flowerpower_client_secret", ""), false);
}

function api(path, tok) {
    return ih_getJson(FP_API + path, { "Authorization": "Bearer " + (tok || token()) });
}

function wizardConnect(values) {
    if (!values.login || !values.password) return ih_failure(_("Please enter your email and password"));
    var tok = ih_getJson(FP_API + "/user/v1/authenticate?grant_type=password&username=" + encodeURIComponent(values.login)
        + "&password=" + encodeURIComponent(values.password) + "&client_id=" + encodeURIComponent(ih_param("flowerpower_client_id", ""))
        + "&client_secret=" + encodeURIComponent(ih_param("flowerpower_client_secret", "")));
    if (tok === null || !tok.access_token) return ih_failure(_("Login refused"));
    var profile = api("/user/v4/profile", tok.access_token);
    if (profile === null || !profile.user_profile) return ih_failure(_("Could not reach Flower Power"));
    return ih_success({ uniqueId: ih_idFromHost(profile.user_profile.username), access_token: String(tok.access_token),
        refresh_token: String(tok.refresh_token), expires_at: String(new Date().getTime() + tok.expires_in * 1000) },
        _("Connected as") + " " + profile.user_profile.username);
}

function refreshValues(values) {
    return { values: [ { id: "5 minutes", name: "5 min" }, { id: "15 minutes", name: "15 min" }, { id: "60 minutes", name: "60 min" } ] };
}

function initConnector(id, b) {
}

function getRefreshRate() {
    return ih_refreshRate("15 minutes").replace(/ minutes?$/, "") * 60000;
}

function getDevices(forced) {
    ih_knownDevices = {};
    var sync = api("/sensor_data/v3/sync");
    if (sync === null || !sync.locations) return false;
    for (var i = 0; i < sync.locations.length; i++) {
        var loc = sync.locations[i], lid = String(loc.location_identifier);
        IH.addGroup(loc.plant_nickname, lid);
        for (var s in SENSORS) {
            if (!ih_addDevice(SENSORS[s][0], loc.plant_nickname + " " + _(s), lid + "_" + s, lid)) continue;
            if (SENSORS[s][3] !== null) IH.addDeviceGraphDimension(lid + "_" + s, SENSORS[s][3], false);
            if (SENSORS[s][4] !== null) IH.setSimpleSensorUnit(lid + "_" + s, SENSORS[s][4]);
        }
    }
    return refreshDevices();
}

function refreshDevices() {
    var status = api("/sensor_data/v4/garden_locations_status");
    if (status === null || !status.locations) return false;
    for (var i = 0; i < status.locations.length; i++) {
        var loc = status.locations[i], battery = loc.battery ? loc.battery.gauge_values : null;
        for (var s in SENSORS) {
            var id = loc.location_identifier + "_" + s, g = loc[SENSORS[s][1]];
            if (!ih_hasDevice(id) || !g || !g.gauge_values) continue;
            var v = parseFloat(g.gauge_values.current_value);
            if (SENSORS[s][0] === "DevGenericSensor") IH.setStringSensorValue(id, String(Math.round(v * 100) / 100));
            else IH.setSimpleSensorValue(id, v);
            if (battery) IH.device_setBatteryLevel(id, Math.round(battery.current_value));
        }
    }
    return true;
}

function getGraphableValues(id, type, start, end) {
    var p = String(id).match(/^(.*)_([a-z]+)$/), s = p ? SENSORS[p[2]] : null;
    if (!s || s[2] === null) return [];
    var resp = api("/sensor_data/v2/sample/location/" + encodeURIComponent(p[1]) + "?from_datetime_utc="
        + encodeURIComponent(new Date(start).toISOString()) + "&to_datetime_utc=" + encodeURIComponent(new Date(end).toISOString()));
    if (resp === null || !resp.samples) return [];
    // The light's samples are µmol/m²/s; the row's unit is mol/m²/d, at that rate all day
    var out = [], k = p[2] === "light" ? 86400 / 1000000 : 1;
    for (var i = 0; i < resp.samples.length; i++) out.push([Date.parse(resp.samples[i].capture_datetime_utc), parseFloat(resp.samples[i][s[2]]) * k]);
    return out;
}

function deleteConnector() {
    return true;
}
