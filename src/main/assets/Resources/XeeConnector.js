// Xee connected cars through the Xee API v3 (OAuth2): each car is a group with its position, odometer,
// fuel level, battery voltage and lock state (a text: the API only reads it), read from the car's
// status. Graphs come from the car's signals over the asked range.

var conn_name = "Xee";
var conn_shortname = "XEE";
var conn_desc = _("Xee connected car");
var conn_icon = "xeeconnector";
var conn_additionalFiles = ["IHCommon"];

var XEE_API = String(IH.internalParam("xee_api") || "https://cloud.xee.com/v3");
var XEE_TOKEN = String(IH.internalParam("xee_token_uri") || "https://cloud.xee.com/v3/auth/access_token");
var conn_configuration = {
    steps: [
        { type: "oauth2", title: _("Xee"),
          oauth2: { client_id: String(IH.internalParam("xee_client_id")), client_secret: String(IH.internalParam("xee_client_secret")),
                    authorize_uri: String(IH.internalParam("xee_authorize_uri") || "https://cloud.xee.com/v3/auth/auth"),
                    token_uri: XEE_TOKEN, redirect_uri: "http://localhost/xee", secret_in_body: false } },
        { type: "progress", title: _("Connecting..."), handler: "wizardConnect" },
        { type: "standard", title: _("Xee"), fields: [ { type: "infoMessage" } ] }
    ],
    editStep: { fields: [ { type: "wizard" } ] }
};

// device id suffix -> [class, signal name, unit, graph type]
var SIGNALS = {
    odometer: ["DevGenericSensor", "Odometer", "km", "distance"],
    fuel: ["DevTank", "FuelLevel", "%", ""],
    battery: ["DevGenericSensor", "BatteryVoltage", "V", ""],
    lock: ["DevGenericSensor", "LockSts", null, null]
};
var cars = [];

function token() {
    return ih_oauthToken(XEE_TOKEN, ih_param("xee_client_id", ""), ih_param("xee_client_secret", ""), true);
}

function api(path, tok) {
    return ih_getJson(XEE_API + path, { "Authorization": "Bearer " + (tok || token()) });
}

function wizardConnect(values) {
    if (!values.access_token) return ih_failure(_("Authorization failed"));
    var me = api("/users/me", values.access_token);
    if (me === null || me.id === undefined) return ih_failure(_("Could not reach Xee"));
    var res = ih_oauthFinish(values, "xee");
    res.payload.uniqueId = String(me.id);
    res.message = _("Connected as") + " " + me.firstName + " " + me.lastName;
    return res;
}

function initConnector(id, b) {
}

function getRefreshRate() {
    return "60 s";
}

function getDevices(forced) {
    ih_knownDevices = {};
    var list = api("/users/me/cars");
    if (list === null || !(list instanceof Array)) return false;
    cars = [];
    for (var i = 0; i < list.length; i++) {
        var c = String(list[i].id), name = list[i].name || (list[i].make + " " + list[i].model);
        cars.push(c);
        IH.addGroup(name, "C_" + c);
        ih_addDevice("DevGenericSensor", name + " " + _("position"), c + "_position", "C_" + c);
        for (var k in SIGNALS) {
            if (!ih_addDevice(SIGNALS[k][0], name + " " + _(k), c + "_" + k, "C_" + c) || SIGNALS[k][2] === null) continue;
            IH.setSimpleSensorUnit(c + "_" + k, SIGNALS[k][2]);
            IH.addDeviceGraphDimension(c + "_" + k, SIGNALS[k][3], false);
        }
    }
    return refreshDevices();
}

function refreshDevices() {
    var tok = token();
    for (var i = 0; i < cars.length; i++) {
        var st = api("/cars/" + cars[i] + "/status", tok);
        if (st === null || !st.signals) return false;
        if (st.location) IH.setStringSensorValue(cars[i] + "_position", st.location.latitude.toFixed(5) + ", " + st.location.longitude.toFixed(5));
        for (var j = 0; j < st.signals.length; j++) {
            var s = st.signals[j];
            for (var k in SIGNALS) {
                if (SIGNALS[k][1] !== s.name) continue;
                var id = cars[i] + "_" + k;
                if (k === "lock") IH.setStringSensorValue(id, _(s.value == 1 ? "locked" : "unlocked"));
                else if (SIGNALS[k][0] === "DevTank") IH.setSimpleSensorValue(id, parseFloat(s.value));
                else IH.setStringSensorValue(id, String(s.value));
            }
        }
    }
    return true;
}

function getGraphableValues(id, type, start, end) {
    var at = String(id).lastIndexOf("_"), s = SIGNALS[String(id).substring(at + 1)];
    if (!s || s[2] === null) return [];
    var list = api("/cars/" + String(id).substring(0, at) + "/signals?begin=" + new Date(start).toISOString()
        + "&end=" + new Date(end).toISOString() + "&name=" + s[1]);
    if (list === null || !(list instanceof Array)) return [];
    var out = [];
    for (var i = 0; i < list.length; i++) out.push([Date.parse(list[i].date), parseFloat(list[i].value)]);
    return out;
}

function deleteConnector() {
    return true;
}
