// Jawbone UP trackers through the UP API v1.1 (OAuth2): today's steps, distance and calories with
// the daily step goal, last night's sleep and the last weight with its goal. Graphs come from the
// moves and body events of the asked range.

var conn_name = "Jawbone";
var conn_shortname = "JB";
var conn_desc = _("Jawbone activity tracker");
var conn_icon = "system_jawbone";
var conn_additionalFiles = ["IHCommon"];

var JAWBONE_API = String(IH.internalParam("jawbone_api") || "https://jawbone.com/nudge/api/v.1.1");
var JAWBONE_TOKEN_URI = String(IH.internalParam("jawbone_token_uri") || "https://jawbone.com/auth/oauth2/token");
var conn_configuration = {
    steps: [
        { type: "oauth2", title: _("Jawbone"),
          oauth2: { client_id: String(IH.internalParam("jawbone_client_id")), client_secret: String(IH.internalParam("jawbone_client_secret")),
                    authorize_uri: String(IH.internalParam("jawbone_authorize_uri") || "https://jawbone.com/auth/oauth2/auth"),
                    token_uri: JAWBONE_TOKEN_URI, redirect_uri: "http://localhost/jawbone",
                    scope: "basic_read move_read sleep_read weight_read", secret_in_body: true } },
        { type: "progress", title: _("Connecting..."), handler: "wizardConnect" },
        { type: "standard", title: _("Jawbone"), fields: [ { type: "infoMessage" } ] }
    ],
    editStep: { fields: [ { type: "list", id: "refresh", name: _("Refresh"), getValues: "refreshValues" }, { type: "wizard" } ] }
};

// device id (also its graph type) -> [class, field of a move's details]
var MOVES = { steps: ["DevTrackerSteps", "steps"], distance: ["DevTrackerDistance", "km"], calories: ["DevTrackerCalories", "calories"] };

function token() {
    return ih_oauthToken(JAWBONE_TOKEN_URI, ih_param("jawbone_client_id", ""), ih_param("jawbone_client_secret", ""), false);
}

// The data of a call under /users/@me, or null
function api(path, tok) {
    var resp = ih_getJson(JAWBONE_API + "/users/@me" + path, { "Authorization": "Bearer " + (tok || token()) });
    return (resp === null || !resp.meta || resp.meta.code !== 200) ? null : resp.data;
}

// The items of moves, sleeps or body_events, newest first (of the days from start to end when given)
function items(kind, start, end) {
    var data = api("/" + kind + (start ? "?start_time=" + Math.floor(start / 1000) + "&end_time=" + Math.floor(end / 1000) : ""));
    return data === null ? null : data.items;
}

function wizardConnect(values) {
    if (!values.access_token) return ih_failure(_("Authorization failed"));
    var me = api("", values.access_token);
    if (me === null) return ih_failure(_("Could not reach Jawbone"));
    var res = ih_oauthFinish(values, "jawbone");
    res.payload.uniqueId = String(me.xid);
    res.message = _("Connected as") + " " + me.first + " " + me.last;
    return res;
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
    IH.addGroup(ih_setting("pref_systemname", "Jawbone"), "jawbone");
    for (var id in MOVES) {
        ih_addDevice(MOVES[id][0], _(id), id, "jawbone");
        IH.addDeviceGraphDimension(id, id, false);
    }
    ih_addDevice("DevGenericSensor", _("sleep"), "sleep", "jawbone");
    IH.setSimpleSensorUnit("sleep", "h");
    ih_addDevice("DevTrackerWeight", _("weight"), "weight", "jawbone");
    IH.addDeviceGraphDimension("weight", "weight", false);
    return refreshDevices();
}

// YYYYMMDD of a time (ms), as the API dates its items
function ymd(ms) {
    var d = new Date(ms);
    return String(d.getFullYear() * 10000 + (d.getMonth() + 1) * 100 + d.getDate());
}

function refreshDevices() {
    var now = new Date().getTime();
    var moves = items("moves", now, now), goals = api("/goals");
    if (moves === null || goals === null) return false;
    var today = (moves.length > 0 && String(moves[0].date) === ymd(now)) ? moves[0].details : { steps: 0, km: 0, calories: 0 };
    for (var id in MOVES) IH.setSimpleSensorValue(id, parseFloat(today[MOVES[id][1]]));
    IH.device_setGoalValue("steps", parseFloat(goals.move_steps));
    IH.device_setGoalType("steps", "daily");
    var sleeps = items("sleeps");
    if (sleeps !== null && sleeps.length > 0) IH.setStringSensorValue("sleep", String(Math.round(sleeps[0].details.duration / 360) / 10));
    var weights = items("body_events");
    if (weights !== null && weights.length > 0) IH.setSimpleSensorValue("weight", parseFloat(weights[0].weight));
    if (goals.body_weight) IH.device_setGoalValue("weight", parseFloat(goals.body_weight));
    return true;
}

function getGraphableValues(id, type, start, end) {
    id = String(id);
    if (id !== "weight" && !MOVES[id]) return [];
    var list = items(id === "weight" ? "body_events" : "moves", start, end);
    var out = [];
    for (var i = (list || []).length - 1; i >= 0; i--) {
        var d = String(list[i].date);
        out.push([new Date(parseInt(d.substr(0, 4), 10), parseInt(d.substr(4, 2), 10) - 1, parseInt(d.substr(6, 2), 10)).getTime(),
                  parseFloat(id === "weight" ? list[i].weight : list[i].details[MOVES[id][1]])]);
    }
    return out;
}

function deleteConnector() {
    return true;
}
