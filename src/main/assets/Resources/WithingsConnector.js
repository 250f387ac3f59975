// Withings scales and health devices through the Withings measure API (OAuth1): last weight,
// fat ratio and heart pulse, with their history for graphs.

var conn_name = "Withings";
var conn_shortname = "WT";
var conn_desc = _("Withings scales and health devices");
var conn_icon = "system_withings";
var conn_additionalFiles = ["IHCommon"];

var WBS = String(IH.internalParam("withings_api") || "https://wbsapi.withings.net");
var OAUTH = String(IH.internalParam("withings_oauth") || "https://oauth.withings.com/account");
var conn_configuration = {
    steps: [
        { type: "oauth1", title: _("Withings"),
          oauth1: { client_id: String(IH.internalParam("withings_consumer_key")), client_secret: String(IH.internalParam("withings_consumer_secret")),
                    authorize_uri: OAUTH + "/authorize", gettoken_uri: OAUTH + "/request_token",
                    accesstoken_uri: OAUTH + "/access_token", redirect_uri: "http://localhost/withings" } },
        { type: "progress", title: _("Connecting..."), handler: "wizardConnect" },
        { type: "standard", title: _("Withings"), fields: [ { type: "infoMessage" } ] }
    ],
    editStep: { fields: [ { type: "wizard" } ] }
};

// device id -> [class, measure type]
var MEASURES = { weight: ["DevTrackerWeight", 1], fat: ["DevGenericSensor", 6], pulse: ["DevGenericSensor", 11] };
var UNITS = { weight: "kg", fat: "%", pulse: "bpm" };

function getmeas(params, token, secret, userid) {
    params.action = "getmeas";
    params.userid = userid || ih_setting("userid", "");
    var resp = ih_oauth1Get(WBS + "/measure", params, String(IH.internalParam("withings_consumer_key")),
        String(IH.internalParam("withings_consumer_secret")), token || ih_setting("oauth_token", ""), secret || ih_setting("oauth_token_secret", ""));
    return (resp === null || resp.status !== 0) ? null : resp.body.measuregrps;
}

// [time ms, value] of each measure of the given type, newest first
function values(groups, type) {
    var out = [];
    for (var i = 0; i < groups.length; i++) {
        var m = groups[i].measures;
        for (var j = 0; j < m.length; j++) if (m[j].type === type) out.push([groups[i].date * 1000, m[j].value * Math.pow(10, m[j].unit)]);
    }
    out.sort(function (a, b) { return b[0] - a[0]; });
    return out;
}

function wizardConnect(values) {
    if (!values.oauth_token || !values.userid) return ih_failure(_("Authorization failed"));
    var groups = getmeas({ limit: 1 }, values.oauth_token, values.oauth_token_secret, values.userid);
    if (groups === null) return ih_failure(_("Could not reach Withings"));
    return ih_success({ uniqueId: String(values.userid) }, _("Connected"));
}

function initConnector(id, b) {
}

function getRefreshRate() {
    return "600 s";
}

function getDevices(forced) {
    ih_knownDevices = {};
    IH.addGroup(ih_setting("pref_systemname", "Withings"), "withings");
    for (var id in MEASURES) {
        ih_addDevice(MEASURES[id][0], _(id), id, "withings");
        if (id === "weight") IH.addDeviceGraphDimension(id, "weight", false);
        else IH.setSimpleSensorUnit(id, UNITS[id]);
    }
    return refreshDevices();
}

function refreshDevices() {
    var since = Math.floor(new Date().getTime() / 1000) - 90 * 86400;
    var groups = getmeas({ startdate: since, category: 1 });
    if (groups === null) return false;
    for (var id in MEASURES) {
        var v = values(groups, MEASURES[id][1]);
        if (v.length === 0) continue;
        if (MEASURES[id][0] === "DevGenericSensor") IH.setStringSensorValue(id, String(Math.round(v[0][1] * 10) / 10));
        else IH.setSimpleSensorValue(id, v[0][1]);
        if (id === "weight") IH.device_setStartWeight(id, v[v.length - 1][1]);
    }
    return true;
}

function getGraphableValues(id, type, start, end) {
    if (String(id) !== "weight") return [];
    var groups = getmeas({ startdate: Math.floor(start / 1000), enddate: Math.floor(end / 1000), category: 1, meastype: 1 });
    return groups === null ? [] : values(groups, 1).reverse();
}

function deleteConnector() {
    return true;
}
