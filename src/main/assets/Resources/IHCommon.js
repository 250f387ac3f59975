// Helpers shared by the script connectors. Loaded after the connector's own file through
// conn_additionalFiles, so only call these from inside functions.
// Values coming back from IH are Java objects: ih_str turns them into JS strings.

function ih_str(v) {
    return (v === null || v === undefined) ? null : String(v);
}

function ih_parse(text) {
    if (text === null || text === undefined) return null;
    try {
        return JSON.parse(String(text));
    } catch (e) {
        IH.ih_log("JSON error: " + e + " in " + String(text).substring(0, 200));
        return null;
    }
}

// GET returning parsed JSON (null on any error)
function ih_getJson(url, headers, timeoutMs) {
    return ih_parse(IH.httpGetSync(url, headers || null, timeoutMs || 20000));
}

// POST a JSON body, returning parsed JSON
function ih_postJson(url, body, headers, timeoutMs) {
    var h = headers || {};
    h["Content-Type"] = "application/json";
    return ih_parse(IH.httpPostHeadRawSync(url, JSON.stringify(body), h, timeoutMs || 20000));
}

// PUT a JSON body, returning parsed JSON
function ih_putJson(url, body, headers, timeoutMs) {
    var h = headers || {};
    h["Content-Type"] = "application/json";
    return ih_parse(IH.httpPutHeadSync(url, JSON.stringify(body), h, timeoutMs || 20000));
}

// POST a form, returning parsed JSON
function ih_postForm(url, form, headers, timeoutMs) {
    return ih_parse(IH.httpPostHeadSync(url, form, headers || {}, timeoutMs || 20000));
}

// An app parameter (IHMain.getInternalParam: service keys and endpoints), or def
function ih_param(key, def) {
    var v = ih_str(IH.internalParam(key));
    return (v === null || v === "") ? def : v;
}

// A connector setting (string), or def when missing or empty
function ih_setting(key, def) {
    var v = ih_str(IH.getSetting_Str(key));
    return (v === null || v === "") ? def : v;
}

// Base URL from a host setting: "192.168.1.5", "box:8080" or "https://box/" all work
function ih_baseUrl(host, defPort) {
    var h = String(host).replace(/\/+$/, "");
    if (!/^https?:\/\//.test(h)) h = "http://" + h;
    if (defPort && !/^https?:\/\/[^\/]+:\d+/.test(h)) h = h + ":" + defPort;
    return h;
}

// Refresh rate read from the "refresh" setting ("30 s" or milliseconds)
function ih_refreshRate(def) {
    return ih_setting("refresh", def);
}

// Wizard results
function ih_success(payload, message) {
    return { status: "success", message: message || "", payload: payload || {} };
}

function ih_failure(message) {
    return { status: "error", message: message };
}

// Unique id part of a connector id made from a host, e.g. "192.168.1.5:80" -> "192-168-1-5-80"
function ih_idFromHost(host) {
    return String(host).replace(/^https?:\/\//, "").replace(/[^A-Za-z0-9]+/g, "-").replace(/^-|-$/g, "");
}

// Device ids are kept per connector so refreshDevices can tell which exist
var ih_knownDevices = {};

function ih_addDevice(type, name, id, group) {
    if (!ih_knownDevices[id]) {
        var added = ih_str(IH.addDevice(type, name, id, group));
        if (added === null || added === "") return false;
        ih_knownDevices[id] = type;
    }
    return true;
}

function ih_hasDevice(id) {
    return ih_knownDevices[id] !== undefined;
}

// OAuth2: access token from settings, refreshed through tokenUri when it has expired
function ih_oauthToken(tokenUri, clientId, clientSecret, basicAuth) {
    var token = ih_setting("access_token", null);
    var expiresAt = parseFloat(ih_setting("expires_at", "0"));
    var refresh = ih_setting("refresh_token", null);
    if (token !== null && (expiresAt === 0 || new Date().getTime() < expiresAt - 60000)) return token;
    if (refresh === null) return token;
    var form = { grant_type: "refresh_token", refresh_token: refresh };
    var headers = {};
    if (basicAuth) {
        headers["Authorization"] = "Basic " + ih_str(IH.encodeBase64(clientId + ":" + clientSecret));
    } else {
        form.client_id = clientId;
        form.client_secret = clientSecret;
    }
    var resp = ih_postForm(tokenUri, form, headers);
    if (resp === null || !resp.access_token) {
        IH.ih_log("Token refresh failed");
        return token;
    }
    IH.setSetting_Str("access_token", String(resp.access_token));
    if (resp.refresh_token) IH.setSetting_Str("refresh_token", String(resp.refresh_token));
    if (resp.expires_in) IH.setSetting_Str("expires_at", String(new Date().getTime() + resp.expires_in * 1000));
    return String(resp.access_token);
}

// Wizard handler that keeps the token the OAuth step stored and builds the connector id
function ih_oauthFinish(values, idPrefix) {
    if (!values.access_token) return ih_failure(_("Authorization failed"));
    var payload = { uniqueId: idPrefix + "-" + new Date().getTime() };
    if (values.expires_in) payload.expires_at = String(new Date().getTime() + values.expires_in * 1000);
    if (values.uniqueId) payload.uniqueId = values.uniqueId;
    return ih_success(payload, _("Connected"));
}

// OAuth1 (HMAC-SHA1) signed GET returning parsed JSON; params are the query parameters
function ih_rfc3986(s) {
    return encodeURIComponent(String(s)).replace(/[!'()*]/g, function (c) { return "%" + c.charCodeAt(0).toString(16).toUpperCase(); });
}

function ih_oauth1Get(url, params, consumerKey, consumerSecret, token, tokenSecret) {
    var oauth = {
        oauth_consumer_key: consumerKey, oauth_nonce: String(Math.floor(Math.random() * 1e12)),
        oauth_signature_method: "HMAC-SHA1", oauth_timestamp: String(Math.floor(new Date().getTime() / 1000)),
        oauth_token: token, oauth_version: "1.0"
    };
    var all = {}, k;
    for (k in params) all[k] = params[k];
    for (k in oauth) all[k] = oauth[k];
    var keys = [];
    for (k in all) keys.push(k);
    keys.sort();
    var pairs = [];
    for (var i = 0; i < keys.length; i++) pairs.push(ih_rfc3986(keys[i]) + "=" + ih_rfc3986(all[keys[i]]));
    var base = "GET&" + ih_rfc3986(url) + "&" + ih_rfc3986(pairs.join("&"));
    oauth.oauth_signature = ih_str(IH.hmacsha1(base, ih_rfc3986(consumerSecret) + "&" + ih_rfc3986(tokenSecret)));
    var header = [];
    for (k in oauth) header.push(k + '="' + ih_rfc3986(oauth[k]) + '"');
    var query = [];
    for (k in params) query.push(ih_rfc3986(k) + "=" + ih_rfc3986(params[k]));
    return ih_getJson(url + (query.length > 0 ? "?" + query.join("&") : ""), { "Authorization": "OAuth " + header.join(", ") });
}
