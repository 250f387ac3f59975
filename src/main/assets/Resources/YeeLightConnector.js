// YeeLight Wi-Fi bulbs through their LAN control protocol: one JSON command per line on TCP port
// 55443 ("LAN control" must be enabled in the YeeLight app). Bulbs are found on the network or
// given by address.

var conn_name = "YeeLight";
var conn_shortname = "YL";
var conn_desc = _("YeeLight Wi-Fi bulbs on the local network");
var conn_icon = "yeelightconnector";
var conn_additionalFiles = ["IHCommon"];

var conn_configuration = {
    steps: [
        { type: "standard", title: _("YeeLight"), description: _("Leave empty to search the network."),
          fields: [ { type: "text", id: "hosts", name: _("Bulb addresses (comma separated)"), placeholder: "192.168.1.40, 192.168.1.41" } ] },
        { type: "progress", title: _("Searching bulbs..."), handler: "wizardFind" },
        { type: "standard", title: _("YeeLight"), fields: [ { type: "infoMessage" } ] }
    ],
    editStep: { fields: [ { type: "list", id: "refresh", name: _("Refresh"), getValues: "refreshValues" }, { type: "wizard" } ] }
};

var PORT = 55443;
var bulbs = [];
var cmdId = 1;

function send(host, method, params) {
    var line = JSON.stringify({ id: cmdId++, method: method, params: params });
    var resp = ih_parse(IH.sendOverTCP(host, PORT, line, 3000));
    if (resp === null || resp.error || !resp.result) {
        IH.ih_log("YeeLight " + host + " " + method + " failed");
        return null;
    }
    return resp.result;
}

function props(host) {
    return send(host, "get_prop", ["power", "bright", "rgb", "name"]);
}

function wizardFind(values) {
    var hosts = [];
    if (values.hosts) {
        var parts = String(values.hosts).split(",");
        for (var i = 0; i < parts.length; i++) if (parts[i].trim() !== "") hosts.push(parts[i].trim());
    } else {
        IH.startSSDP(5000, "_miio._udp.");
        var found = ih_parse(IH.getSSDPDevices()) || [];
        for (var j = 0; j < found.length; j++) hosts.push(String(found[j].host).replace(/^.*\//, ""));
    }
    var ok = [];
    for (var k = 0; k < hosts.length; k++) if (props(hosts[k]) !== null) ok.push(hosts[k]);
    if (ok.length === 0) return ih_failure(_("No bulb answered. Is LAN control enabled?"));
    return ih_success({ uniqueId: ih_idFromHost(ok[0]), hosts: ok.join(",") }, _("Bulbs found:") + " " + ok.length);
}

function refreshValues(values) {
    return { values: [ { id: "5 s", name: "5 s" }, { id: "10 s", name: "10 s" }, { id: "30 s", name: "30 s" } ] };
}

function initConnector(id, b) {
    if (id === null) return;
    bulbs = [];
    var parts = ih_setting("hosts", "").split(",");
    for (var i = 0; i < parts.length; i++) if (parts[i].trim() !== "") bulbs.push(parts[i].trim());
}

function getRefreshRate() {
    return ih_refreshRate("10 s");
}

function bulbId(host) {
    return "B_" + ih_idFromHost(host);
}

function hostOf(id) {
    for (var i = 0; i < bulbs.length; i++) if (bulbId(bulbs[i]) === String(id)) return bulbs[i];
    return null;
}

function getDevices(forced) {
    ih_knownDevices = {};
    IH.addGroup(ih_setting("pref_systemname", "YeeLight"), "lights");
    for (var i = 0; i < bulbs.length; i++) {
        var p0 = props(bulbs[i]);
        var name = (p0 !== null && p0[3]) ? p0[3] : "YeeLight " + bulbs[i];
        ih_addDevice("DevRGBLightDim", name, bulbId(bulbs[i]), "lights");
        update(bulbs[i], p0);
    }
    return true;
}

function refreshDevices() {
    for (var i = 0; i < bulbs.length; i++) update(bulbs[i], props(bulbs[i]));
    return true;
}

function update(host, pr) {
    var id = bulbId(host);
    IH.device_setStatusUnknown(id, pr === null);
    if (pr === null) return;
    IH.setSwitchStatus(id, pr[0] === "on");
    IH.setDimmerLevel(id, parseInt(pr[1], 10));
    var rgb = ("000000" + parseInt(pr[2], 10).toString(16)).slice(-6);
    IH.device_setRGBColor(id, rgb);
}

function setSwitchStatusFromUI(id, on) {
    var h = hostOf(id);
    return h !== null && send(h, "set_power", [on ? "on" : "off", "smooth", 300]) !== null;
}

function setDimmerValue(id, level) {
    var h = hostOf(id);
    if (h === null) return false;
    if (level <= 0) return send(h, "set_power", ["off", "smooth", 300]) !== null;
    if (send(h, "set_power", ["on", "smooth", 300]) === null) return false;
    return send(h, "set_bright", [Math.min(100, Math.max(1, Math.round(level))), "smooth", 300]) !== null;
}

function setRGBColor(id, argb) {
    var h = hostOf(id);
    if (h === null) return false;
    var c = String(argb);
    if (send(h, "set_power", ["on", "smooth", 300]) === null) return false;
    return send(h, "set_rgb", [parseInt(c.substring(c.length - 6), 16), "smooth", 300]) !== null;
}

function deleteConnector() {
    return true;
}
