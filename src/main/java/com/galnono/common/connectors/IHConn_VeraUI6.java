/*
 * Connects the app to a home-automation controller through its port 3480 HTTP API, either directly
 * on the LAN or relayed through the account servers. Every box call goes through executeCall,
 * which gets a request from buildRequest: a local URL, or in remote mode a relay URL carrying a
 * session token from getRelaySession. That method logs in again when needed, finds the relay host
 * and caches the token in mmsSession until a relayed call fails or the cache is cleared.
 * getUserData2 loads the device list from preferences or the network, then the data-mine channel
 * list, and sets the status version fields that getLuStatus2 sends with its next poll. The static
 * helpers serve the setup wizard: login, account and locator discovery, session tokens and unit
 * details.
 */
package com.galnono.common.connectors;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.VeraUI6ConfWizardActivity;
import com.galnono.common.conf.VeraUI6PrefsFragment;
import com.galnono.common.connectors.vera.DataMineItems;
import com.galnono.common.connectors.vera.DataMineSerie;
import com.galnono.common.connectors.vera.DataMineValuesResponse;
import com.galnono.common.connectors.vera.DiscoverResponseUI6;
import com.galnono.common.connectors.vera.DiscoveredUnitDetailsUI6;
import com.galnono.common.connectors.vera.LuStatus2Response;
import com.galnono.common.connectors.vera.UserData2Response;
import com.galnono.common.connectors.vera.VeraDevice;
import com.galnono.common.connectors.vera.VeraDeviceState;
import com.galnono.common.connectors.vera.VeraUserAuthUI6;
import com.galnono.common.connectors.vera.VeraUserIdentityUI6;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.IHDevice;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.methods.HttpGet;

/**
 * Vera UI6/UI7 connector. Same local API as UI5 (port 3480 of the box); the remote access goes
 * through the vendor's account servers: login on the auth server (Identity + signature), a
 * session token from the relay server, then every call relayed to the unit's port 3480.
 * Subclasses (U-control, klickH, ZNXT, ctrlable UI6, Nexus Nero) change the checks, the names and
 * the auth/locator servers.
 */
public class IHConn_VeraUI6 extends IHConn_VeraBase {

    private static final String TAG = "IH_Conn_VeraUI6";

    //----- CONNECTOR CONSTANTS
    public static final String CONN_NAME = "Vera UI6/UI7";
    public static final String CONN_SHORTNAME = "V6";
    public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_veraui6_description;
    public static final Class<?> CONN_WIZARD = VeraUI6ConfWizardActivity.class;
    public static int CONN_ICON = AppResources.DrawableRes.system_vera;
    public static int CONN_PREFRESOURCE = AppResources.LayoutIds.prefs_veraui6;
    //-----

    /** The vendor's account servers (OEM 1); subclasses for other OEMs set their own. */
    protected static final String DEFAULT_AUTH_SERVER = "vera-us-oem-autha11.mios.com";
    protected static final String DEFAULT_LOCATOR_URL = "https://vera-us-oem-authd11.mios.com/locator/locator/locator";
    /**
     * OEM id sent as PK_Oem with the login request.
     */
    protected static final String DEFAULT_OEM = "1";
    /** Salt the auth server expects after user name and password in SHA1Password. */
    private static final String PASSWORD_SALT = "oZ7PO1VmHAe4gtPnvoVc";

    /**
     * Unit id on the account, used in the relay path and in mPrefix. An empty value, "unknown" or
     * the not-found text makes isRemoteImpl force local access.
     */
    protected String veraPKDevice;
    /**
     * Field initializers run after the superclass constructor returns and before the constructor
     * body, so each instance reads the app parameters once and falls back to the defaults when
     * they are unset.
     */
    protected String veraAuthServer = serverParam("vera_authserver", DEFAULT_AUTH_SERVER);
    protected String veraLocatorUrl = serverParam("vera_locatorurl", DEFAULT_LOCATOR_URL);
    protected String veraOem = DEFAULT_OEM;
    /**
     * Host that knows the unit's details; it is used only to find the relay host when
     * vera_relayserver was never stored.
     */
    protected String veraDeviceServer;
    protected String veraRelayServer;
    /**
     * Login identity and its signature, sent as MMSAuth/MMSAuthSig headers when asking for a
     * session token. getRelaySession refreshes them and writes them back to preferences once
     * identityValid says they expired.
     */
    protected String veraIdentity;
    protected String veraIdentitySign;
    /** Relay session of the remote access; null until needed, dropped when a call fails. */
    private String mmsSession = null;

    @Override
    public String getName() { return CONN_NAME; }

    @Override
    public String getShortName() { return CONN_SHORTNAME; }

    @Override
    public Class<?> getWizardClass() { return CONN_WIZARD; }

    @Override
    public String getDescription() { return mIHm.getContext().getString(CONN_DESCRIPTION); }

    @Override
    public Bitmap getIconBitmap() {
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
    }

    public IHConn_VeraUI6(IHMain ihm) {
        this(ihm, null);
    }

    public IHConn_VeraUI6(IHMain ihm, String uniqueId) {
        super(ihm, uniqueId);

        prefFragmentClass = VeraUI6PrefsFragment.class;
        SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
        veraPKDevice = prefs.getString("vera_PKDevice", "");
        veraDeviceServer = prefs.getString("vera_deviceserver", "");
        veraRelayServer = prefs.getString("vera_relayserver", "");
        veraIdentity = prefs.getString("vera_identity", "");
        veraIdentitySign = prefs.getString("vera_identitysign", "");
        // Group and device ids get the short name and unit id as prefix, e.g. unit "123" gives
        // "V6_123_", so two configured units keep distinct ids.
        mPrefix = CONN_SHORTNAME + "_" + veraPKDevice + "_";
        initialLoad(prefs);
    }

    //// Requests ////

    /** Local request to the box, or the same call relayed by the remote access. */
    private HttpGet buildRequest(String veraCall) {
        // In remote mode the relayed request is null when no session could be had; executeCall
        // turns that null into an exception.
        if (isRemoteImpl())
            return genGetRequest(veraCall);
        return new HttpGet("http://" + veraIp + ":3480/" + veraCall);
    }

    private String executeCall(String veraCall, int timeout) throws Exception {
        boolean remote = isRemoteImpl();
        HttpGet get = buildRequest(veraCall);
        if (get == null)
            throw new Exception("No remote session for " + mUniqueId);
        // A client is created for each call and closed in the finally block, so no connection is
        // reused between requests.
        IHHttpClient ihHttpclient = new IHHttpClient(timeout, false, remote ? isStrictSSL() : true);
        try {
            return ihHttpclient.executeForResponse(get);
        } catch (Exception e) {
            // A failed relayed call may come from an expired session: get a new one next time
            if (remote)
                mmsSession = null;
            throw e;
        } finally {
            ihHttpclient.close();
        }
    }

    @Override
    protected HttpGet genGetRequest(String veraCall) {
        String session = getRelaySession();
        if (session == null)
            return null;
        // For unit "123" and call "data_request?id=x" the URL ends in
        // /relay/relay/relay/device/123/port_3480/data_request?id=x. The session travels in a
        // header, not in the URL.
        HttpGet get = new HttpGet("https://" + veraRelayServer + "/relay/relay/relay/device/" + veraPKDevice + "/port_3480/" + veraCall);
        get.addHeader("MMSSession", session);
        // The logged URL leaves out the unit path segment.
        IHUtils.logDebug(TAG, "Generic Action https://" + veraRelayServer + "/relay/.../port_3480/" + veraCall);
        return get;
    }

    @Override
    protected boolean isStrictSSL() {
        // Only a relay host in the same domain as the default servers counts. A null or different
        // host gives false, and executeCall passes that value to the HTTP client for relayed
        // calls.
        return veraRelayServer != null && veraRelayServer.endsWith(".mios.com");
    }

    /**
     * Session on the relay server of the unit. Logs in again when the stored identity has expired
     * and finds the relay server when the wizard could not store it.
     */
    private synchronized String getRelaySession() {
        // The method is synchronized, so concurrent callers wait: one logs in and fetches the
        // token while the others then get the cached one.
        if (mmsSession != null)
            return mmsSession;
        // Re-login happens only when identityValid fails. The new identity is committed to
        // preferences, so a later instance starts from it.
        if (!identityValid()) {
            VeraUserAuthUI6 auth = getUserAuth(veraAuthServer, veraOem, veraLogin, veraPass);
            if (auth == null) {
                IHUtils.logError(TAG, "Could not log in on " + veraAuthServer);
                return null;
            }
            veraIdentity = auth.Identity;
            veraIdentitySign = auth.IdentitySignature;
            SharedPreferences.Editor ed = mIHm.getContext().getSharedPreferences(mUniqueId, 0).edit();
            ed.putString("vera_identity", veraIdentity);
            ed.putString("vera_identitysign", veraIdentitySign);
            ed.commit();
        }
        // The relay host is looked up only when none is stored: first a device-server session,
        // then the unit details, and the found host is saved. Without a device server, or with no
        // relay in the details, the method returns null and mmsSession stays null, so the next
        // call tries again.
        if (veraRelayServer == null || veraRelayServer.equals("")) {
            if (veraDeviceServer == null || veraDeviceServer.equals(""))
                return null;
            String devSession = getMMSSession(veraDeviceServer, veraIdentity, veraIdentitySign);
            DiscoveredUnitDetailsUI6 details = (devSession != null) ? getVeraDetails(veraDeviceServer, veraPKDevice, devSession) : null;
            if (details == null || details.Server_Relay == null)
                return null;
            veraRelayServer = details.Server_Relay;
            mIHm.getContext().getSharedPreferences(mUniqueId, 0).edit().putString("vera_relayserver", veraRelayServer).commit();
        }
        // A null token leaves mmsSession null, so every later call retries the whole chain.
        mmsSession = getMMSSession(veraRelayServer, veraIdentity, veraIdentitySign);
        return mmsSession;
    }

    private boolean identityValid() {
        // A missing or empty identity or signature counts as expired.
        if (veraIdentity == null || veraIdentity.equals("") || veraIdentitySign == null || veraIdentitySign.equals(""))
            return false;
        // The stored identity is decoded through the getIdentity of a throwaway auth object.
        VeraUserAuthUI6 auth = new VeraUserAuthUI6();
        auth.Identity = veraIdentity;
        VeraUserIdentityUI6 id = auth.getIdentity();
        // Expires is compared with the current time in whole seconds. Expires 1000 with the clock
        // at 999,500 ms (999 s) is still valid; at 1,000,000 ms (1000 s) it is expired. No Expires
        // means no expiry.
        return id != null && (id.Expires == null || id.Expires.longValue() > new Date().getTime() / 1000);
    }

    //// Data ////

    // Get Latest userdata (using userdata2 JSON API call)
    @Override
    public boolean getUserData2(boolean forceReload) throws ConnectorException {
        boolean result = false;
        boolean failOver = false;
        String jsonContent = "";
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Cleared first, so a failed cache read below falls through to the network download.
        veraData2 = null;

        // The cached copy is used only when neither the caller nor the connector asks for a full
        // reload.
        if (!forceReload && !mForceFullDataReload) {
            // Retrieve content from prefs (if possible)
            SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
            jsonContent = prefs.getString("vera_data2", "");
            if (!jsonContent.equals("")) {
                IHUtils.logInfo(TAG, "Getting UserData from prefs...");
                try {
                    veraData2 = mapper.readValue(jsonContent, UserData2Response.class);
                    result = true;
                } catch (Exception e) {
                    IHUtils.logError(TAG, "Error getting data2 from preference");
                }
            }
        }

        // Download content from network (if needed)
        if (veraData2 == null) {
            jsonContent = "";
            try {
                // If executeCall throws, jsonContent stays "", which sends the error handling
                // below to the connect-error code 42.
                jsonContent = executeCall("data_request?id=user_data2&output_format=json", 60000);
                if (jsonContent.length() <= 0) {
                    IHUtils.logWarning(TAG, "Warning : empty data2 response");
                }
                // Check if content seems ok
                checkJson(jsonContent);

                veraData2 = mapper.readValue(jsonContent, UserData2Response.class);
                if (veraData2 != null) {
                    // Update devicelist (remove unwanted variables values ...)
                    for (VeraDevice vdevice : veraData2.devices) {
                        List<VeraDeviceState> gardedStates = new ArrayList<VeraDeviceState>();
                        if (vdevice.states != null) {
                            for (VeraDeviceState state : vdevice.states) {
                                if (state.variable != null && (state.variable.equals("DirectStreamingURL") || state.variable.equals("URL") || state.variable.equals("DeviceId")
                                        || state.variable.equals("BtnNames") || state.variable.equals("Options"))) {
                                    gardedStates.add(state);
                                } else if (state.value != null && state.value.equals("Armed")) {
                                    gardedStates.add(state);
                                }
                            }
                        }
                        vdevice.states = gardedStates;
                    }
                    // A successful download clears the full-reload flag, so later calls may read
                    // from preferences again.
                    this.mForceFullDataReload = false;
                    result = true;
                }
            } catch (Exception e) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting data2", e);
                if (e instanceof ConnectorException) {
                    throw (ConnectorException) e;
                } else if (!isRemoteImpl() && (mLocalTry > 0) && this.veraAutoFallback && (mConnectionMode == 0)) {
                    failOver = true;
                } else if (jsonContent != null && jsonContent.contains("Invalid user/pass")) {
                    throw new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_vera_creds), 41);
                } else if (jsonContent != null && jsonContent.length() <= 0) {
                    throw new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_vera_connect), 42);
                } else {
                    throw new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_vera_data), 40);
                }
            }
        }

        // The retry calls failedLocal, which lowers mLocalTry (3 by default), so after three local
        // failures the base isRemoteImpl turns remote. When the unit id forces local access,
        // mLocalTry reaching 0 fails the failover check, an error is thrown and the recursion
        // ends.
        if (failOver) {
            this.failedLocal();
            IHUtils.logError(TAG, "Failed local getUserData2. Retrying " + mLocalTry + " times before going to remote mode");
            return this.getUserData2(forceReload);
        }

        // The data-mine list is loaded when the caller forces it or none is loaded yet.
        // DataVersion and LoadTime are then set to 1 and sent with the next lu_status2 request.
        if (result && (forceReload || veraDataMine == null)) {
            getDataMineItems(forceReload);
            this.veraStatus2.DataVersion = 1;
            this.veraStatus2.LoadTime = 1;
        }
        return result;
    }

    /** Accepts the user data of this kind of box; subclasses check their own markers. */
    protected boolean checkJson(String jsonContent) throws ConnectorException {
        return true;
    }

    private boolean getDataMineItems(boolean forceReload) {
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        veraDataMine = null;

        // Same cache rule as getUserData2; a bad cached copy is logged and the list is downloaded
        // instead.
        if (!forceReload && !mForceFullDataReload) {
            SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
            String jsonContent = prefs.getString("vera_datamine", "");
            if (!jsonContent.equals("")) {
                try {
                    veraDataMine = mapper.readValue(jsonContent, DataMineItems.class);
                    return true;
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error getting datamine from preference", e);
                }
            }
        }
        try {
            // Any failure, in the call or the parse, is only logged; the method then returns false
            // with veraDataMine null.
            veraDataMine = mapper.readValue(executeCall("data_request?id=lr_dmList&output_format=json", 20000), DataMineItems.class);
        } catch (Exception e) {
            // DataMine is an optional plugin of the box
            IHUtils.logWarningWithThrowable(TAG, "Error getting datamine", e);
        }
        return veraDataMine != null;
    }

    // Get latest Status
    @Override
    protected boolean getLuStatus2() throws ConnectorException {
        boolean result = true;
        boolean failOver = false;
        String jsonContent = "";
        try {
            // The DataVersion and LoadTime of the previous answer are sent back; after
            // getUserData2 both are 1. Each parsed answer replaces veraStatus2 and so sets the
            // values for the following poll.
            jsonContent = executeCall("data_request?id=lu_status2&output_format=json&DataVersion=" + this.veraStatus2.DataVersion
                    + "&LoadTime=" + this.veraStatus2.LoadTime, 30000);
            if (jsonContent.length() <= 0) {
                IHUtils.logWarning(TAG, "Warning : empty LuStatus2 response");
            }
            ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            LuStatus2Response resp = mapper.readValue(jsonContent, LuStatus2Response.class);
            if (resp == null) {
                IHUtils.logError(TAG, "Error reading LuStatus2 content");
                result = false;
            } else {
                this.veraStatus2 = resp;
            }
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "ERROR retrieving luStatus2", e);
            // Same failover as getUserData2, but a network error here gives code 8, since there is
            // no empty-content branch.
            if (!isRemoteImpl() && (mLocalTry > 0) && this.veraAutoFallback && (mConnectionMode == 0)) {
                failOver = true;
            } else if (jsonContent != null && jsonContent.contains("Invalid user/pass")) {
                throw new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_vera_creds), 81);
            } else {
                throw new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_vera_status), 8);
            }
        }
        if (failOver) {
            this.failedLocal();
            IHUtils.logError(TAG, "Failed local getLuStatus2. Retrying " + mLocalTry + " times before going to remote mode");
            // Recursive retry: each level lowers mLocalTry, so there are at most as many retries
            // as local tries remain before remote mode or an exception.
            result = this.getLuStatus2();
        }
        return result;
    }

    @Override
    protected boolean isRemoteImpl() {
        // Forced to remote mode if no local IP is set
        if (veraIp == null || veraIp.equals("")) {
            return true;
        }
        // Forced to local mode if the unit was not found on the account
        if (veraPKDevice == null || veraPKDevice.equals("") || veraPKDevice.equals("unknown")
                || veraPKDevice.equals(mIHm.getContext().getString(AppResources.StringRes.pref_vera_discover_notfound))) {
            return false;
        }
        // In every other case the base class decides from the connection mode, the remaining local
        // tries and the Wi-Fi SSID.
        return super.isRemoteImpl();
    }

    @Override
    public HttpGet getCameraSnapshotURL(DevCamera cam) {
        // Remote snapshots go through the relay's request_image call and are null when no session
        // can be had.
        if (!isRemoteImpl())
            return cam.getSnapshotURL();
        return genGetRequest("data_request?id=request_image&cam=" + cam.getRawId());
    }

    @Override
    public void clearCache() {
        // Dropping the session makes getRelaySession fetch a new token on the next remote call.
        mmsSession = null;
        super.clearCache();
    }

    @Override
    public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice device, int period, Date startDate, Date endDate) {
        List<Map.Entry<Long, Double>> result = null;
        int graphChannelId = getGraphChannelId(device);
        // -1 means the device has no data-mine channel; the method returns null without making a
        // request.
        if (graphChannelId == -1) {
            IHUtils.logWarning(TAG, "Could not find DataMine channelid for device " + device.getName());
            return result;
        }
        // Dates become epoch seconds by integer division: 90,500 ms gives 90.
        long stop = endDate.getTime() / 1000;
        long start = startDate.getTime() / 1000;
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            String strContent = executeCall("data_request?id=lr_dmData&start=" + start + "&stop=" + stop + "&channel1=" + graphChannelId, 10000);
            DataMineValuesResponse ratResponse = mapper.readValue(strContent, DataMineValuesResponse.class);
            // Only the first series is read. Each point is a two-element list of numbers,
            // timestamp then value. The list is created before the loop, so a failure partway
            // returns the points read so far; a failed request returns null.
            if (ratResponse.series != null && ratResponse.series.size() > 0) {
                DataMineSerie serie = ratResponse.series.get(0);
                result = new ArrayList<>();
                for (List vals : serie.data) {
                    Map.Entry<Long, Double> entry = new AbstractMap.SimpleEntry(Long.valueOf(((Number) vals.get(0)).longValue()),
                            Double.valueOf(((Number) vals.get(1)).doubleValue()));
                    result.add(entry);
                }
            }
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error getting Measures", e);
        }
        return result;
    }

    //// Account servers (wizard) ////

    /** The account server to use: the app parameter (a setting can point it elsewhere), else the default. */
    protected static String serverParam(String key, String def) {
        IHMain main = IHMain.getInstance();
        // getInstance may return null before the app's main object exists. In that case, or when
        // the parameter is empty, the default is used.
        String v = (main != null) ? main.getInternalParam(key) : null;
        return (v != null && !v.equals("")) ? v : def;
    }

    private static String httpGet(String url, String[][] headers, int timeout) {
        // The client flag is set only for hosts in the default servers' domain, matching what
        // isStrictSSL does for the relay.
        IHHttpClient ihHttpclient = new IHHttpClient(timeout, false, url.contains(".mios.com"));
        try {
            HttpGet get = new HttpGet(url);
            // Headers are name/value pairs; a pair with a null value is skipped, so callers can
            // pass optional values.
            if (headers != null)
                for (String[] h : headers)
                    if (h[1] != null)
                        get.addHeader(h[0], h[1]);
            return ihHttpclient.executeForResponse(get);
        } catch (Exception e) {
            // The query string is cut from the logged URL, so a login's password hash does not
            // reach the log. Any failure returns null.
            IHUtils.logWarningWithThrowable(TAG, "Request failed " + url.replaceAll("\\?.*", ""), e);
            return null;
        } finally {
            ihHttpclient.close();
        }
    }

    private static <T> T readJson(String json, Class<T> cls) {
        // Null, empty or whitespace-only answers give null, as does any parse error, so callers
        // need only a null check.
        if (json == null || json.trim().equals(""))
            return null;
        try {
            return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(json, cls);
        } catch (Exception e) {
            IHUtils.logWarningWithThrowable(TAG, "Unexpected answer", e);
            return null;
        }
    }

    /** Logs in on the account server; null when the login or password is refused. */
    public static VeraUserAuthUI6 getUserAuth(String login, String pwd) {
        // The public overload uses the configured auth server and the default OEM; subclasses pass
        // their own.
        return getUserAuth(serverParam("vera_authserver", DEFAULT_AUTH_SERVER), DEFAULT_OEM, login, pwd);
    }

    protected static VeraUserAuthUI6 getUserAuth(String authServer, String oem, String login, String pwd) {
        // With no login, no request is made.
        if (login == null || login.equals(""))
            return null;
        try {
            // The password is hashed with SHA-1 over login + password + salt, with a null password
            // counting as empty. The login is URL-encoded into the path.
            String url = "https://" + authServer + "/autha/auth/username/" + URLEncoder.encode(login, "UTF-8")
                    + "?SHA1Password=" + DigestUtils.sha1Hex(login + (pwd != null ? pwd : "") + PASSWORD_SALT) + "&PK_Oem=" + oem;
            VeraUserAuthUI6 auth = readJson(httpGet(url, null, 15000), VeraUserAuthUI6.class);
            // An answer lacking Identity or IdentitySignature counts as a failed login.
            if (auth == null || auth.Identity == null || auth.IdentitySignature == null)
                return null;
            return auth;
        } catch (Exception e) {
            IHUtils.logWarningWithThrowable(TAG, "Login failed", e);
            return null;
        }
    }

    /** The units of the logged-in account. */
    public static DiscoverResponseUI6 discoverVeraRemote(VeraUserAuthUI6 auth) {
        if (auth == null)
            return null;
        // The account id comes from the decoded identity. Without it, or without the account
        // server, no request is made.
        VeraUserIdentityUI6 identity = auth.getIdentity();
        if (identity == null || identity.PK_Account == null || auth.Server_Account == null)
            return null;
        String url = "https://" + auth.Server_Account + "/account/account/account/" + identity.PK_Account + "/devices";
        return readJson(httpGet(url, new String[][]{{"MMSAuth", auth.Identity}, {"MMSAuthSig", auth.IdentitySignature}}, 15000),
                DiscoverResponseUI6.class);
    }

    /** The units the locator sees on this network (or of the given user name). */
    public static DiscoverResponseUI6 discoverVera(String username) {
        // Without a user name the locator is asked with no query; a failed encoding returns null.
        String url = serverParam("vera_locatorurl", DEFAULT_LOCATOR_URL);
        try {
            if (username != null && !username.equals(""))
                url += "?username=" + URLEncoder.encode(username, "UTF-8");
        } catch (Exception e) {
            return null;
        }
        return readJson(httpGet(url, null, 7000), DiscoverResponseUI6.class);
    }

    /** A session token on the given server for the logged-in identity; null on failure. */
    public static String getMMSSession(String server, String identity, String identitySignature) {
        // A null or empty server, or a null identity part, gives null without a request.
        if (server == null || server.equals("") || identity == null || identitySignature == null)
            return null;
        String token = httpGet("https://" + server + "/info/session/token",
                new String[][]{{"MMSAuth", identity}, {"MMSAuthSig", identitySignature}}, 15000);
        // Whitespace around the token is trimmed before the token is used as a header value.
        return (token != null) ? token.trim() : null;
    }

    /** Internal IP and relay server of a unit, as its device server knows them. */
    public static DiscoveredUnitDetailsUI6 getVeraDetails(String server, String pkDevice, String session) {
        // The session expected here is one from the device server, not from the relay.
        if (server == null || pkDevice == null || session == null)
            return null;
        return readJson(httpGet("https://" + server + "/device/device/device/" + pkDevice,
                new String[][]{{"MMSSession", session}}, 15000), DiscoveredUnitDetailsUI6.class);
    }
}
