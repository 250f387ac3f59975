/*
 * Connects one Netatmo station to the app and turns its data into a group and graphable
 * measurement series. Subclasses supply the scope, names and the periodic device-status refresh,
 * while this base class handles the REST calls for tokens, the device list and measures. Tokens,
 * their expiry and the device list JSON live in SharedPreferences named by mUniqueId: the
 * constructor reads them, checkRefreshToken renews them, and savePrefs and clearCache write or
 * drop the cached list. getGroups must succeed before measures make sense, since it resolves
 * ntDevice from ntDeviceId; the Handler-driven refresh loop then calls refreshDevicesStatus every
 * refreshRate milliseconds.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.netatmo.AuthTokens;
import com.galnono.common.connectors.netatmo.NetatmoDevice;
import com.galnono.common.connectors.netatmo.NetatmoDevices;
import com.galnono.common.connectors.netatmo.NetatmoDevicesResponse;
import com.galnono.common.connectors.netatmo.NetatmoMeasureResponse;
import com.galnono.common.connectors.netatmo.NetatmoMeasureSerie;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.groups.IHGroup;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public abstract class IHConn_NetatmoBase extends IHConnector implements IGraphableHandler {

    private static final String TAG = "IH_Conn_NetatmoBase";

    /**
     * Raw device ids that getGraphableValues matches to pick the measure type it requests: the
     * MOD_ ones carry a module id in custom data, the DEV_ ones read the station itself.
     */
    static final String DID_MODTEMPHYGRO = "MOD_TH";
    static final String DID_MODTHERMO = "MOD_T";
    static final String DID_MODCO2 = "MOD_C";
    static final String DID_MODRAIN = "MOD_R";
    static final String DID_MODWIND = "MOD_W";
    static final String DID_DEVTEMPHYGRO = "DEV_TH";
    static final String DID_DEVCO2 = "DEV_C";
    static final String DID_DEVPRESSURE = "DEV_P";
    static final String DID_DEVNOISE = "DEV_N";

    /**
     * Created on the first startRefresh, so it binds to the Looper of the thread that first starts
     * refreshing.
     */
    private Handler mRefreshHandler = null;

    protected String  ntAccessToken;
    protected String  ntRefreshToken;
    protected long    ntExpireTime;
    protected String  ntDeviceId;
    /**
     * Holds only JSON fetched from the network in getDevicesListAndCache, never JSON read back
     * from preferences; savePrefs writes it only when set.
     */
    private String  ntDevicesJson = null;
    /**
     * Switches both temperatures and speeds to imperial units, not just temperatures.
     */
    protected boolean ntFahrenheit = false;

    protected NetatmoDevices ntDevices = null;
    protected NetatmoDevice  ntDevice  = null;

    protected int refreshRate;

//############################ IHConnector Abstract Methods Implementations

    @Override
    public void getGroups(boolean force) throws ConnectorException {
        IHUtils.logInfo(TAG, "Getting groups...");

        // A cached ntDevice skips the network entirely unless force is set.
        if (ntDevice == null || force) {
            // Refresh the access token if it has expired.
            checkRefreshToken();

            // Get device info
            try {
                ntDevices = getDevicesListAndCache(ntAccessToken, force);
            } catch (Exception e) {
                e.printStackTrace();
                throw new ConnectorException(this, "Netatmo : Could not get devices infos");
            }

            if (ntDevices == null) {
                throw new ConnectorException(this, "Netatmo : Could not get devices infos");
            }
            // No break, so if several devices share ntDeviceId the last one wins; with no match
            // ntDevice stays null and the check below throws.
            for (NetatmoDevice dev : ntDevices.devices) {
                if (dev._id.equals(ntDeviceId)) {
                    ntDevice = dev;
                }
            }
        }

        if (ntDevice == null) {
            throw new ConnectorException(this, "Netatmo : Could not find device");
        }

        // Create and register the station group
        mShouldReload = false;
        // The group id combines mPrefix, which already holds the device id, with the device id
        // again, e.g. "NM_abc_G_abc".
        IHGroup gr = new IHGroup(mIHm, mPrefix + "G_" + ntDeviceId, this);
        gr.setName(ntDevice.station_name);
        mIHm.addGroup(gr);

    }

//############################ IHConnector Abstract Methods Declaration

    @Override
    public abstract String getDescription();

    public abstract String getScope();

    @Override
    public abstract String getShortName();

    /**
     * Refreshes the state of the connector's devices.
     */
    protected abstract void refreshDevicesStatus() throws Exception;

//############################ Connector Methods Implementations

    /**
     * Handle Temperature Conversion to fahrenheit if needed.
     */
    protected Double convertTemperature(Double in) {
        if (ntFahrenheit) {
            return IHUtils.celsiusToFahrenheit(in);
        } else {
            return in;
        }
    }

    protected Double convertSpeed(Double in) {
        if (ntFahrenheit) {
            return IHUtils.kmToMiles(in);
        } else {
            return in;
        }
    }

    /**
     * Returns null on an error status, a URL build failure or an empty first series; the type
     * argument only matters for the temperature/humidity and thermostat devices.
     */
    @Override
    public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice dev, int type, Date start, Date end) {
        Map.Entry<Long, Double> entry;
        List<Map.Entry<Long, Double>> ret = null;

        // An empty custom data string means the measure belongs to the station itself, so no
        // module_id is sent.
        String ntModId = (String)dev.getCustomData();
        if (ntModId == null || ntModId.equals("")) {
            ntModId = null;
        }
        String ntType;

        if (dev.getRawId().equals(DID_MODTEMPHYGRO) || dev.getRawId().equals(DID_DEVTEMPHYGRO)) {
            ntType = "";
            // Only types 1 and 4 are mapped here; any other type leaves ntType empty.
            if (type == 1) {
                ntType = "Temperature";
            }
            if (type == 4) {
                ntType = "Humidity";
            }
        } else if (dev.getRawId().equals(DID_DEVCO2) || dev.getRawId().equals(DID_MODCO2)) {
            ntType = "CO2";
        } else if (dev.getRawId().equals(DID_DEVNOISE)) {
            ntType = "Noise";
        } else if (dev.getRawId().equals(DID_DEVPRESSURE)) {
            ntType = "Pressure";
        } else if (dev.getRawId().equals(DID_MODRAIN)) {
            ntType = "Rain";
        } else if (dev.getRawId().equals(DID_MODWIND)) {
            ntType = "WindStrength";
        } else if (dev.getRawId().equals(DID_MODTHERMO)) {
            ntType = "";
            if (type == 1) {
                ntType = "Temperature";
            } else if (type == 20) {
                ntType = "Sp_Temperature";
            }
        } else {
            ntType = "";
        }

        // The range width picks the API scale: up to 49 hours gives "max", up to 360 hours
        // "30min", up to 1488 hours "3hours", else "1day". A 7-day range is 168 hours, above 49
        // and within 360, so it uses "30min".
        long diff = end.getTime() - start.getTime();

        String ntScale = "1day";
        if (diff <= (3600000L * 49)) {
            ntScale = "max";
        } else if (diff <= (3600000L * 360)) {
            ntScale = "30min";
        } else if (diff <= (3600000L * 1488)) {
            ntScale = "3hours";
        }

        IHHttpClient service = null;
        ObjectMapper mapper = IHUtils.createJsonMapper();

        service = new IHHttpClient(15000, false, false);
        String getUrl = null;
        try {
            // The API takes Unix seconds while Date holds milliseconds, hence the division by
            // 1000.
            Long netatmoEnd = end.getTime() / 1000;
            Long netatmoStart = start.getTime() / 1000;
            getUrl = mIHm.getInternalParam("netatmo_api") + "getmeasure?access_token="
                + URLEncoder.encode(ntAccessToken, "UTF-8")
                + "&device_id=" + ntDeviceId
                + "&scale=" + ntScale
                + "&type=" + ntType
                + "&date_end=" + netatmoEnd
                + "&date_begin=" + netatmoStart;
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error building graph data url", e);
            service.close();
            return ret;
        }
        if (ntModId != null && !ntModId.equals("")) {
            getUrl += "&module_id=" + ntModId;
        }
        IHUtils.logDebug(TAG, "Getting measures " + stripNetatmoUrl(getUrl));

        NetatmoMeasureSerie measureSerie = null;
        try {
            NetatmoMeasureResponse measureResponse
                = mapper.readValue(service.executeForResponse(getUrl), NetatmoMeasureResponse.class);

            if (measureResponse.status.equals("ok")) {
                ret = new ArrayList<Map.Entry<Long, Double>>();
                for (NetatmoMeasureSerie measure : measureResponse.body) {
                    // beg_time is in seconds; each value then advances by step_time seconds, so
                    // with beg_time 1000 and step_time 1800 the first point is stamped 2,800,000
                    // ms.
                    Long time = measure.beg_time * 1000L;
                    for (List<Double> valArr : measure.value) {
                        time += measure.step_time * 1000L;
                        // Only the first element of each value array is kept, after unit
                        // conversion for temperatures and wind.
                        if (ntType.equals("Temperature") || ntType.equals("Sp_Temperature")) {
                            entry = new AbstractMap.SimpleEntry<Long, Double>(time, convertTemperature(valArr.get(0)));
                            ret.add(entry);
                        } else if (ntType.equals("WindStrength")) {
                            entry = new AbstractMap.SimpleEntry<Long, Double>(time, convertSpeed(valArr.get(0)));
                            ret.add(entry);
                        } else {
                            entry = new AbstractMap.SimpleEntry<Long, Double>(time, valArr.get(0));
                            ret.add(entry);
                        }
                    }
                }
                // The first series is kept only for the emptiness check below, which throws and is
                // logged when no series was set.
                measureSerie = measureResponse.body.get(0);
            } else {
                measureSerie = null;
                ret = null;
            }
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error getting Measures", e);
        } finally {
            service.close();
        }

        try {
            if (measureSerie.value.size() < 1) {
                ret = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logError(TAG, "Error parsing measures");
        }

        return ret;
    }

    /**
     * Used before every logged URL so the access token never reaches the log; only the first
     * access_token parameter is masked.
     */
    protected static String stripNetatmoUrl(final String url) {
        return url.replaceFirst("access_token=([^&]+)", "access_token=XXXXX");
    }

    /**
     * Requests every weather type at once at the finest scale, the latest sample only.
     */
    protected NetatmoMeasureSerie getLastMeasures(final String moduleId) throws ConnectorException {
        return getLastMeasures(moduleId, "Temperature,Humidity,CO2,Pressure,Noise,Rain,WindStrength,WindAngle", "max");
    }

    /**
     * Returns the first series of the reply, or null when that series has no values; a missing
     * series, a non-ok status or a failed request ends in a ConnectorException instead.
     */
    protected NetatmoMeasureSerie getLastMeasures(final String moduleId, final String types, final String scale)
            throws ConnectorException {

        NetatmoMeasureSerie measureSerie = null;
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        IHHttpClient service = null;

        String getUrl = null;
        try {
            getUrl = mIHm.getInternalParam("netatmo_api") + "getmeasure?access_token="
                + URLEncoder.encode(ntAccessToken, "UTF-8")
                + "&device_id=" + ntDeviceId
                + "&scale=" + scale
                + "&type=" + types
                + "&date_end=last";
        } catch (Exception e) {
            throw new ConnectorException(this, "Error getting Netatmo measures (url encoding)");
        }

        if (moduleId != null && !moduleId.equals("")) {
            getUrl += "&module_id=" + moduleId;
        }
        IHUtils.logDebug(TAG, "Getting last measures " + stripNetatmoUrl(getUrl));

        service = new IHHttpClient(15000, false, false);

        try {
            NetatmoMeasureResponse measureResponse = mapper.readValue(
                    service.executeForResponse(getUrl), NetatmoMeasureResponse.class);
            if (measureResponse != null && measureResponse.status != null) {
                if (measureResponse.status.equals("ok") && measureResponse.body.size() >= 1) {
                    measureSerie = measureResponse.body.get(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logErrorWithThrowable(TAG, "Error getting Measures", e);
            throw new ConnectorException(this, "Error getting Netatmo measures");
        } finally {
            service.close();
        }

        try {
            // When no series was picked, measureSerie is null and this dereference throws, which
            // is reported as the parsing error below.
            if (measureSerie.value.size() < 1) {
                measureSerie = null;
            }
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error parsing measures", e);
            throw new ConnectorException(this, "Error parsing measures");
        }
        return measureSerie;
    }

//############################ Specifics

    /**
     * Refreshes the access token when it has expired and stores the new tokens.
     */
    protected void checkRefreshToken() throws ConnectorException {

        Date now = new Date();
        IHUtils.logDebug(TAG, "Checking refresh " + now.getTime() + " >? " + ntExpireTime);
        // ntExpireTime is an absolute epoch time in milliseconds; its default of 0 from the
        // constructor forces a refresh on first use.
        if (now.getTime() > ntExpireTime) {
            IHUtils.logWarning(TAG, "Refreshing token !");
            AuthTokens tokens = null;

            try {
                // Throws a ConnectorException on failure, leaving the old tokens untouched in
                // memory and in preferences.
                tokens = IHConn_NetatmoBase.getTokens(mIHm, ntRefreshToken);
            } catch (Exception e) {
                IHUtils.logWarningWithThrowable(TAG, "Error refreshing tokens", e);
                throw new ConnectorException(this, "Error refreshing tokens");
            }

            ntAccessToken = tokens.access_token;
            ntRefreshToken = tokens.refresh_token;
            // expire_in is in seconds, so an expire_in of 10800 puts the expiry 10,800,000 ms
            // after now.
            ntExpireTime = now.getTime() + (tokens.expire_in * 1000L);

            Context ctx = mIHm.getContext();
            // Same preference file and keys the constructor reads, so renewed tokens survive a
            // restart.
            SharedPreferences prefs = ctx.getSharedPreferences(mUniqueId, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("netatmo_accesstoken", ntAccessToken);
            editor.putString("netatmo_refreshtoken", ntRefreshToken);
            editor.putLong("netatmo_expiretime", ntExpireTime);
            editor.commit();
        }

    }

    /**
     * Gets the list of devices associated with the given credentials.
     */
    public static NetatmoDevices discoverNetatmo(IHMain ihm, String login, String password, String scope) {

        // Any failure, including bad credentials or a failed device list, yields null because the
        // exception is dropped.
        NetatmoDevices devices = null;
        try {
            AuthTokens tokens = IHConn_NetatmoBase.getTokens(ihm, login, password);

            if (tokens.access_token != null) {
                devices = IHConn_NetatmoBase.getDevicesListStatic(tokens.access_token, scope);
                // Attaches the tokens to the result so the caller can store them with the chosen
                // device.
                devices.tokens = tokens;
            }

        } catch (Exception e) {
        }
        return devices;
    }

    /**
     * Get the list of devices as raw JSON.
     */
    @SneakyThrows
    private static String getDevicesListStr(String accessToken, String scope) {
        String body = null;
        IHHttpClient service = null;

        service = new IHHttpClient(15000, false, false);

        try {
            String devUrl = IHMain.getInstance().getInternalParam("netatmo_api") + "devicelist"
                + "?access_token=" + URLEncoder.encode(accessToken, "UTF-8")
                + "&app_type=" + scope;
            IHUtils.logDebug(TAG, "Getting devices " + stripNetatmoUrl(devUrl));
            body = service.executeForResponse(devUrl);
        } catch (Exception e) {

            throw e;
        } finally {
            service.close();
        }

        return body;
    }

    /**
     * Returns null when the status is not "ok"; parse errors propagate to the caller.
     */
    private static NetatmoDevices readDevicesStr(String devicesJson)
        throws IOException {
        NetatmoDevices devices = null;
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {

            NetatmoDevicesResponse devResponse = mapper.readValue(devicesJson, NetatmoDevicesResponse.class);

            if (devResponse.status.equals("ok")) {
                devices = devResponse.body;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return devices;
    }

    private static NetatmoDevices getDevicesListStatic(String accessToken, String scope)
            throws Exception {

        NetatmoDevices devices = null;
        try {
            devices = readDevicesStr(getDevicesListStr(accessToken, scope));
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logError(TAG, "Error getting Devices list");
            throw new Exception("Netatmo : Error during netatmo devices retrieval 1");
        }

        return devices;

    }

    protected NetatmoDevices getDevicesListAndCache(String accessToken, boolean force)
            throws Exception {

        NetatmoDevices devices = null;
        String settings = "";
        // Unless forced, the cached JSON under "nt_devices" is tried first; an unreadable cache is
        // only logged and falls through to the network.
        if (!force) {
            Context context = mIHm.getContext();
            SharedPreferences sp = context.getSharedPreferences(mUniqueId, 0);
            settings = sp.getString("nt_devices", "");

            if (!settings.equals("")) {
                IHUtils.logDebug(TAG, "Getting devices from prefs...");
                try {
                    devices = readDevicesStr(settings);
                } catch (Exception e) {
                    IHUtils.logWarning(TAG, "Error getting devs from preference");
                }
            }
        }

        if (devices == null) {
            // Not available in preferences.
            try {
                settings = getDevicesListStr(accessToken, getScope());
                devices = readDevicesStr(settings);

                // Marks the fresh JSON so savePrefs persists it; a cache hit leaves ntDevicesJson
                // as it was.
                if (devices != null) {
                    ntDevicesJson = settings;
                }
            } catch (Exception e) {
                e.printStackTrace();
                IHUtils.logError(TAG, "Error getting Devices list");
                throw new Exception("Netatmo : Error during netatmo devices retrieval 2");
            }
        }
        if (devices != null) {
            ntDevices = devices;
        }

        return devices;
    }

    /**
     * Gets new tokens from a refresh token.
     */
    private static AuthTokens getTokens(IHMain ihm, String refreshToken) {
        return getTokens(ihm, null, null, refreshToken);
    }
    private static AuthTokens getTokens(IHMain ihm, String email, String password) {
        return getTokens(ihm, email, password, null);
    }

    @SneakyThrows
    private static AuthTokens getTokens(IHMain ihm, String email, String password, String existingRefreshToken) {
        AuthTokens token = null;
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        IHHttpClient service = null;

        service = new IHHttpClient(15000, false, false);

        String tokenURI = ihm.getInternalParam("netatmo_token_uri");
        IHUtils.logDebug(TAG, "Getting tokens " + stripNetatmoUrl(tokenURI));

        HttpPost httppost = new HttpPost(tokenURI);
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("client_id", ihm.getInternalParam("netatmo_client_id")));
        nameValuePairs.add(new BasicNameValuePair("client_secret", ihm.getInternalParam("netatmo_client_secret")));

        if (email != null && password != null && existingRefreshToken == null) {
            nameValuePairs.add(new BasicNameValuePair("grant_type", "password"));
            nameValuePairs.add(new BasicNameValuePair("username",  email));
            nameValuePairs.add(new BasicNameValuePair("password",  password));
            nameValuePairs.add(new BasicNameValuePair("scope",  "read_station read_thermostat write_thermostat"));
        } else {
            nameValuePairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
            nameValuePairs.add(new BasicNameValuePair("refresh_token",  existingRefreshToken));
        }
        try {
            UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(nameValuePairs);
            httppost.setEntity(postEntity);
        } catch (Exception e) {
            IHUtils.logWarningWithThrowable(TAG, "Could not ass post data", e);
        }

        try {
            token = mapper.readValue(service.executeForResponse(httppost), AuthTokens.class);
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logErrorWithThrowable(TAG, "Error during netatmo auth", e);
            throw new Exception("Error during netatmo auth");
        } finally {
            service.close();
        }

        // A null result from the mapper is also treated as an auth failure, so callers get either
        // tokens or an exception.
        if (token == null) {
            throw new Exception("Error during netatmo auth2");
        }
        IHUtils.logDebug(TAG, "Got Netatmo accessToken");

        return token;
    }

    /**
     * Stopping first lets a new delay take effect, since startRefresh does nothing while already
     * refreshing.
     */
    protected void reStartRefresh(int delay) {
        if (mRefreshing) stopRefresh();
        startRefresh(delay);
    }

    protected void startRefresh(int delay) {
        if (!mRefreshing) {
            if (mRefreshHandler == null) {
                mRefreshHandler = new Handler();
            }
            // Posts only the first run; later runs are re-posted by the task's onPostExecute while
            // mRefreshing stays true.
            mRefreshHandler.postDelayed(mRefreshRunnable, delay);
            mRefreshing = true;
        }
    }

    @Override
    public void startRefresh() {
        this.startRefresh(500);
    }

    @Override
    public void stopRefresh() {
        // Removes only a pending run; a task already executing finishes but does not re-post,
        // because it sees mRefreshing false.
        if (mRefreshHandler != null && mRefreshRunnable != null)
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        mRefreshing = false;
    }

    @Override
    public void savePrefs() {
        super.savePrefs();

        // Writes the device list only when it came from the network in this session.
        if (ntDevices != null && ntDevicesJson != null) {
            IHUtils.logDebug(TAG, "Saving json");
            Context context = mIHm.getContext();
            SharedPreferences sp = context.getSharedPreferences(mUniqueId, 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("nt_devices", ntDevicesJson);
            editor.commit();

        }

    }

    @Override
    public void clearCache() {

        // Clearing ntDevicesJson too keeps a later savePrefs from writing the list back.
        ntDevicesJson = null;
        Context context = mIHm.getContext();
        SharedPreferences sp = context.getSharedPreferences(mUniqueId, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("nt_devices");
        editor.commit();

    }

    public IHConn_NetatmoBase(IHMain engine, String pUniqueId) {
        super(engine, pUniqueId);
        Context context = mIHm.getContext();
        SharedPreferences sp = context.getSharedPreferences(mUniqueId, 0);

        // Missing preferences fall back to empty strings and 0, so a new connector has no device
        // and an already expired token.
        ntDeviceId          = sp.getString("netatmo_deviceid", "");
        ntAccessToken       = sp.getString("netatmo_accesstoken", "");
        ntRefreshToken      = sp.getString("netatmo_refreshtoken", "");
        ntExpireTime        = sp.getLong("netatmo_expiretime", 0);
        ntFahrenheit        = sp.getBoolean("netatmo_fahrenheit", false);

        setCommonParameters(sp);

        // getShortName is called from this constructor, so a subclass override runs before that
        // subclass's own fields are initialised.
        mPrefix = getShortName() + "_" + ntDeviceId + "_";
        // Five minutes between the end of one refresh and the start of the next.
        refreshRate = 300000;
    }

    public IHConn_NetatmoBase(IHMain engine) {
        this(engine, null);
    }

    /**
     * Regularly called to refresh the devices's state.
     */
    private Runnable mRefreshRunnable = new Runnable() {

        // Non-null while a refresh task is in flight; it guards against overlapping refreshes when
        // the runnable is posted again early.
        IHAsyncTask<Void, Void, Boolean> refreshThread = null;

        @Override
        public void run() {
            if (refreshThread != null) {
                IHUtils.logWarning(TAG, "Skipped refresh runnable cause already running");
            } else if (!focusCountAllowsRefresh()) {
                IHUtils.logWarning(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                stopRefresh();
            } else {
                refreshThread = new IHAsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected void onPreExecute() {
                        mIHm.notifyStartAction();
                    }

                    @Override
                    protected Boolean doInBackground(Void... p) {
                        try {
                            refreshDevicesStatus();
                        } catch (Exception e) {
                            // Refresh failures are ignored; the next cycle retries.
                        }
                        // Always reports success, so a failed refresh never breaks the loop.
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean res) {
                        mIHm.notifyEndAction();
                        // The next run is scheduled only after this one ends, so refreshRate is
                        // the gap between runs, not a fixed period.
                        if (mRefreshing) {
                            mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
                        }
                        refreshThread = null;
                    }
                };
                refreshThread.launch();
            }
        }
    };


}
