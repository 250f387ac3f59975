// Fitbit activity tracker through the Fitbit Web API (OAuth2): today's steps, distance, calories
// and floors with the daily goals, and the last weight. Graphs come from the API's time series.

var conn_name = "Fitbit";
var conn_shortname = "FF";
var conn_desc = _("Fitbit activity tracker");
var conn_icon = "flexfitbitconnector";
var conn_additionalFiles = ["IHCommon"];

var FITBIT_API = String(IH.internalParam("fitbit_api") || "https://api.fitbit.com");
var conn_configuration = {
    steps: [
        { type: "oauth2", title: _("Fitbit"),
          oauth2: { client_id: String(IH.internalParam("fitbit_client_id")), client_secret: String(IH.internalParam("fitbit_client_secret")),
                    authorize_uri: String(IH.internalParam("fitbit_authorize_uri") || "https://www.fitbit.com/oauth2/authorize"),
                    token_uri: FITBIT_API + "/oauth2/token", redirect_uri: "http://localhost/fitbit",
                    scope: "activity weight profile", secret_in_body: false } },
        { type: "progress", title: _("Connecting..."), handler: "wizardConnect" },
        { type: "standard", title: _("Fitbit"), fields: [ { type: "infoMessage" } ] }
    ],
    editStep: { fields: [ { type: "list", id: "refresh", name: _("Refresh"), getValues: "refreshValues" }, { type: "wizard" } ] }
};

// device id -> [class, summary field, goal field, graph resource, graph type]
var TRACKERS = {
    steps: ["DevTrackerSteps", "steps", "steps", "activities/steps", "steps"],
    distance: ["DevTrackerDistance", "distance", "distance", "activities/distance", "distance"],
    calories: ["DevTrackerCalories", "caloriesOut", "caloriesOut", "activities/calories", "calories"],
    floors: ["DevTrackerFloors", "floors", "floors", "activities/floors", "floors"],
    weight: ["DevTrackerWeight", null, null, "body/weight", "weight"]
};

function token() {
    return ih_oauthToken(FITBIT_API + "/oauth2/token", ih_param("fitbit_client_id", ""), ih_param("fitbit_client_secret", ""), true);
}

function api(path, tok) {
    var resp = ih_getJson(FITBIT_API + "/1/user/-/" + path, { "Authorization": "Bearer " + (tok || token()) });
    return (resp === null || resp.errors) ? null : resp;
}

function wizardConnect(values) {
    if (!values.access_token) return ih_failure(_("Authorization failed"));
    var profile = api("profile.json", values.access_token);
    if (profile === null || !profile.user) return ih_failure(_("Could not reach Fitbit"));
    var res = ih_oauthFinish(values, "fitbit");
    res.payload.uniqueId = String(profile.user.encodedId);
    res.message = _("Connected as") + " " + profile.user.displayName;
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
    IH.addGroup(ih_setting("pref_systemname", "Fitbit"), "fitbit");
    for (var id in TRACKERS) {
        ih_addDevice(TRACKERS[id][0], _(id), id, "fitbit");
        IH.addDeviceGraphDimension(id, TRACKERS[id][4], false);
    }
    return refreshDevices();
}

function today() {
    var d = new Date();
    return d.getFullYear() + "-" + ("0" + (d.getMonth() + 1)).slice(-2) + "-" + ("0" + d.getDate()).slice(-2);
}

function refreshDevices() {
    var act = api("activities/date/" + today() + ".json");
    if (act === null) return false;
    for (var id in TRACKERS) {
        var t = TRACKERS[id];
        if (t[1] === null) continue;
        var v = (id === "distance") ? totalDistance(act.summary.distances) : act.summary[t[1]];
        if (v !== undefined) IH.setSimpleSensorValue(id, parseFloat(v));
        if (act.goals && act.goals[t[2]] !== undefined) {
            IH.device_setGoalValue(id, parseFloat(act.goals[t[2]]));
            IH.device_setGoalType(id, "daily");
        }
    }
    var w = api("body/log/weight/date/" + today() + "/1m.json");
    if (w !== null && w.weight && w.weight.length > 0) IH.setSimpleSensorValue("weight", parseFloat(w.weight[w.weight.length - 1].weight));
    var goal = api("body/log/weight/goal.json");
    if (goal !== null && goal.goal && goal.goal.weight !== undefined) {
        IH.device_setGoalValue("weight", parseFloat(goal.goal.weight));
        if (goal.goal.startWeight !== undefined) IH.device_setStartWeight("weight", parseFloat(goal.goal.startWeight));
    }
    return true;
}

function totalDistance(list) {
    for (var i = 0; list && i < list.length; i++) if (list[i].activity === "total") return list[i].distance;
    return undefined;
}

function day(ms) {
    var d = new Date(ms);
    return d.getFullYear() + "-" + ("0" + (d.getMonth() + 1)).slice(-2) + "-" + ("0" + d.getDate()).slice(-2);
}

function getGraphableValues(id, type, start, end) {
    var t = TRACKERS[String(id)];
    if (!t) return [];
    var resp = api(t[3] + "/date/" + day(start) + "/" + day(end) + ".json");
    if (resp === null) return [];
    var series = resp[t[3].replace("/", "-")] || [];
    var out = [];
    for (var i = 0; i < series.length; i++) {
        var p0 = series[i].dateTime.split("-");
        out.push([new Date(parseInt(p0[0], 10), parseInt(p0[1], 10) - 1, parseInt(p0[2], 10)).getTime(), parseFloat(series[i].value)]);
    }
    return out;
}

function deleteConnector() {
    return true;
}
