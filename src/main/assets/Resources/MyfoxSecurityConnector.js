// Myfox alarm (security level of a Myfox site) through the Myfox API v2, signed in with the
// account's login and password (OAuth2 password grant).

var conn_name = "Myfox Security";
var conn_shortname = "MFS";
var conn_desc = _("Myfox alarm system");
var conn_icon = "system_myfoxsec";
var conn_additionalFiles = ["IHCommon"];

var conn_configuration = {
    steps: [
        { type: "standard", title: _("Myfox"),
          fields: [
            { type: "text", id: "login", name: _("Email"), placeholder: "me@example.org" },
            { type: "password", id: "password", name: _("Password"), placeholder: "" }
          ] },
        { type: "progress", title: _("Connecting..."), handler: "wizardConnect" },
        { type: "standard", title: _("Myfox"), fields: [ { type: "infoMessage" } ] }
    ],
    editStep: { fields: [ { type: "list", id: "refresh", name: _("Refresh"), getValues: "refreshValues" }, { type: "wizard" } ] }
};

var ALARM = "alarm";
var LEVELS = ["disarmed", "partial", "armed"];

function apiBase() { return ih_param("myfox_api", "https://api.myfox.me/v2"); }

function clientAuth() {
    return { "Authorization": "Basic " + ih_str(IH.encodeBase64(ih_param("myfox_client_id", "") + ":" + ih_param("myfox_client_secret", ""))) };
}

function tokenRequest(form) {
    var resp = ih_postForm(ih_param("myfox_token_uri", "https://api.myfox.me/oauth2/token"), form, clientAuth());
    return (resp !== null && resp.access_token) ? resp : null;
}

function saveTokens(tok) {
    IH.setSetting_Str("access_token", String(tok.access_token));
    if (tok.refresh_token) IH.setSetting_Str("refresh_token", String(tok.refresh_token));
    IH.setSetting_Str("expires_at", String(new Date().getTime() + (tok.expires_in || 3600) * 1000));
}

function token() {
    var t = ih_setting("access_token", null);
    if (t !== null && new Date().getTime() < parseFloat(ih_setting("expires_at", "0")) - 60000) return t;
    var tok = tokenRequest({ grant_type: "refresh_token", refresh_token: ih_setting("refresh_token", "") });
    if (tok === null) return t;
    saveTokens(tok);
    return String(tok.access_token);
}

function api(path, post) {
    var url = apiBase() + path + (path.indexOf("?") >= 0 ? "&" : "?") + "access_token=" + encodeURIComponent(token());
    var resp = post ? ih_postForm(url, {}, {}) : ih_getJson(url);
    if (resp === null || resp.status !== "OK") return null;
    return resp.payload;
}

function wizardConnect(values) {
    if (!values.login || !values.password) return ih_failure(_("Please enter your email and password"));
    var tok = tokenRequest({ grant_type: "password", username: values.login, password: values.password });
    if (tok === null) return ih_failure(_("Login refused"));
    var sites = ih_getJson(apiBase() + "/client/site/items?access_token=" + encodeURIComponent(tok.access_token));
    if (sites === null || !sites.payload || !sites.payload.items || sites.payload.items.length === 0) return ih_failure(_("No Myfox site found"));
    var site = sites.payload.items[0];
    return ih_success({ uniqueId: String(site.siteId), site_id: String(site.siteId), site_label: String(site.label || ""),
        access_token: String(tok.access_token), refresh_token: String(tok.refresh_token || ""),
        expires_at: String(new Date().getTime() + (tok.expires_in || 3600) * 1000) }, _("Site:") + " " + (site.label || site.siteId));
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
    IH.addGroup(ih_setting("site_label", "Myfox"), "site");
    ih_addDevice("DevAlarmState", _("Alarm"), ALARM, "site");
    var values = {};
    for (var i = 0; i < LEVELS.length; i++) values[LEVELS[i]] = { id: LEVELS[i], name: _(LEVELS[i]) };
    IH.setMultiSwitchAvailableValues(ALARM, values);
    return refreshDevices();
}

function refreshDevices() {
    var sec = api("/site/" + ih_setting("site_id", "") + "/security");
    IH.device_setStatusUnknown(ALARM, sec === null);
    if (sec === null) return false;
    IH.setMultiSwitchValue(ALARM, String(sec.statusLabel));
    return true;
}

function setAlarmStateStatus(id, state, pin) {
    var ok = api("/site/" + ih_setting("site_id", "") + "/security/set/" + state, true) !== null;
    if (ok) IH.setMultiSwitchValue(ALARM, String(state));
    return ok;
}

function setMultiSwitchStatus(id, state) {
    return setAlarmStateStatus(id, state, null);
}

function deleteConnector() {
    return true;
}
