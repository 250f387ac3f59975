/*
 * Connects the app to a Vera controller over HTTP. It talks either directly to the unit on the LAN
 * at port 3480, or through a forwarding server whose URL path carries the URL-encoded login,
 * password and serial. isRemoteImpl chooses between the two for every request. getUserData2 loads
 * the device list from a SharedPreferences cache or the network, trims each device's states and
 * then loads the data-mine channel list. getLuStatus2 fetches status using the DataVersion and
 * LoadTime held in veraStatus2. On a local failure, both methods call failedLocal and then call
 * themselves again. The forwarding host is refreshed through discoverVera while
 * shouldUpdateFwServer is set, and strict SSL is requested only for hosts ending in ".mios.com".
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
import com.galnono.common.conf.VeraPrefsFragment;
import com.galnono.common.conf.VeraWizardActivity;
import com.galnono.common.connectors.vera.DataMineItems;
import com.galnono.common.connectors.vera.DataMineSerie;
import com.galnono.common.connectors.vera.DataMineValuesResponse;
import com.galnono.common.connectors.vera.DiscoverResponse;
import com.galnono.common.connectors.vera.DiscoveredUnit;
import com.galnono.common.connectors.vera.LuStatus2Response;
import com.galnono.common.connectors.vera.UserData2Response;
import com.galnono.common.connectors.vera.VeraDevice;
import com.galnono.common.connectors.vera.VeraDeviceState;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.IHDevice;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class IHConn_Vera extends IHConn_VeraBase {

    private static final String TAG = "IH_Conn_Vera";

    //----- CONNECTOR CONSTANTS
    public static final String CONN_NAME = "Vera UI5";
	public static final String CONN_SHORTNAME = "VE";
    public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_vera_description;
    public static final Class<?> CONN_WIZARD = VeraWizardActivity.class;
    public static int CONN_ICON = AppResources.DrawableRes.system_vera;
    //-----
	
	private String veraFwServer;
    /**
     * True means the next remote user-data or status request runs discovery first. It turns false
     * only once a ".mios.com" server is accepted for this serial, and the constructor and
     * clearCache set it back to true.
     */
    protected boolean shouldUpdateFwServer = true;
    /**
     * Serial of the unit. It is matched against discovered units, placed in every forwarding URL
     * and built into mPrefix.
     */
    protected String veraSerial;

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

    public IHConn_Vera(IHMain ihm) {
        this(ihm, null);
    }

    /**
     * Reads the serial and forwarding host from the preferences file named by mUniqueId, falling
     * back to a resource default for the host. With serial "123", mPrefix becomes "VE_123_".
     * veraSerial and mPrefix are set before initialLoad(prefs) is called.
     */
    public IHConn_Vera(IHMain ihm, String uniqueId) {
        super(ihm, uniqueId);

        prefFragmentClass = VeraPrefsFragment.class;
        SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
        veraSerial = prefs.getString("vera_serial", "");
        veraFwServer = prefs.getString("vera_fwserver", getIHMain().getContext().getString(AppResources.StringRes.pref_vera_fwserver_default));
        mPrefix = "VE_"+ veraSerial +"_";
        initialLoad(prefs);
        shouldUpdateFwServer = true;
    }

    /**
     * Fills veraDataMine and returns true only when a parsed list was obtained, either from the
     * "vera_datamine" preference or from the lr_dmList request.
     */
    private boolean getDataMineItems(boolean forceReload) {
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        boolean result = false;
        // Cleared first, so any failure path leaves veraDataMine null.
        veraDataMine = null;
        boolean forceSSL = true;

        // The cache is consulted only when neither the argument nor mForceFullDataReload asks for
        // a full reload.
        if (!forceReload && !mForceFullDataReload) {
            SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
            // Retrieve content from prefs (if possible)
            if (prefs.contains("vera_datamine")) {
                String jsonContent = prefs.getString("vera_datamine", "");
                if (!jsonContent.equals("")) {
                    IHUtils.logDebug(TAG, "Decoding DataMine from prefs...");
                    try {
                        veraDataMine = mapper.readValue(jsonContent, DataMineItems.class);
                        result = true;
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "Error getting datamine from preference", e);
                    }
                }
                // An early return happens only on a successful decode. A missing, empty or
                // unparseable cached value falls through to the network request.
                if (result) {
                    return result;
                }
            }
        }

        // Download content from network (if needed)
        if (veraDataMine == null) {
            String url;
            if (isRemoteImpl()) {
                try {
                    // Credentials go in as path segments through URLEncoder, so a login "a b"
                    // becomes "a+b" in the URL.
                    url = "https://" + veraFwServer + "/" + URLEncoder.encode(veraLogin, "UTF-8") + "/" + URLEncoder.encode(veraPass, "UTF-8") + "/" + veraSerial + "/data_request?id=lr_dmList&output_format=json";
                    // Hosts outside ".mios.com" are passed with forceSSL false.
                    forceSSL = veraFwServer.endsWith(".mios.com");
                    // The log line masks the login, password and serial.
                    IHUtils.logDebug(TAG, "Getting UserData https://" + veraFwServer + "/XXXX/XXXX/XXXX/data_request?id=lr_dmList&output_format=json");
                } catch (Exception e) {
                    e.printStackTrace();
                    IHUtils.logWarningWithThrowable(TAG, "Problem building url", e);
                    // Returns false without any request if URL encoding throws.
                    return result;
                }
            } else {
                url = "http://" + veraIp + ":3480/data_request?id=lr_dmList&output_format=json";
            }
            IHUtils.logDebug(TAG, "Getting DataMine from network...");
            IHHttpClient ihHttpclient = new IHHttpClient(20000, false, forceSSL);
            try {
                String strContent = ihHttpclient.executeForResponse(url);
                veraDataMine = mapper.readValue(strContent, DataMineItems.class);
                // A JSON body of "null" parses to null, which keeps result false.
                result = veraDataMine != null;
            } catch (Exception e) {
                e.printStackTrace();
                IHUtils.logErrorWithThrowable(TAG, "Error getting datamine", e);
            } finally {
                ihHttpclient.close();
            }
        }
        return result;
    }

    /* Update fwServer if needed */
    private void updateFwServer() {
        IHUtils.logDebug(TAG, "updateFwServer() : " + shouldUpdateFwServer);
        if (shouldUpdateFwServer) {
            try {
                // discoverVera returns null on any failure. The resulting NullPointerException on
                // resp.units is caught below and logged as a warning.
                DiscoverResponse resp = discoverVera(veraLogin);
                for (DiscoveredUnit unit : resp.units) {
                    if (unit.serialNumber.equals(veraSerial)) {
                        // Only accept located servers that are validated with strict SSL
                        if (unit.active_server != null && unit.active_server.endsWith(".mios.com")) {
                            veraFwServer = unit.active_server;
                            shouldUpdateFwServer = false;
                            IHUtils.logInfo(TAG, "Updated FWD server : " + veraFwServer);
                        } else {
                            IHUtils.logWarning(TAG, "Ignoring located FWD server : " + unit.active_server);
                        }
                    }
                }
            } catch (Exception e) {
                IHUtils.logWarningWithThrowable(TAG, "Problem updating fw server", e);
            }
        }
    }

    // Get Latest userdata (using userdata2 JSON API call)
    @Override
    protected boolean getUserData2(boolean forceReload) throws ConnectorException {
        boolean result = false;
        boolean failOver = false;
        boolean forceSSL = true;
        String jsonContent ="";
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Reset so that a cache miss or a parse failure below triggers the network path.
        veraData2 = null;

        if (!forceReload && !mForceFullDataReload) {
            // Retrieve content from prefs (if possible)
            SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
            jsonContent = prefs.getString("vera_data2", "");
            if (!jsonContent.equals("")) {
                IHUtils.logInfo(TAG, "Getting UserData from prefs...");
                try {
                    // On a parse error veraData2 stays null, which sends control to the download.
                    veraData2 = mapper.readValue(jsonContent, UserData2Response.class);
                } catch (Exception e) {
                    IHUtils.logError(TAG, "Error getting data2 from preference");
                }
            }
        }

        // Download content from network (if needed)
        if (veraData2 == null) {
            String url;
            if (isRemoteImpl()) {
                try {
                    // Refreshes the forwarding host before it is built into the URL.
                    this.updateFwServer();
                    url = "https://" + veraFwServer + "/" + URLEncoder.encode(veraLogin, "UTF-8") + "/" + URLEncoder.encode(veraPass, "UTF-8") + "/" + veraSerial + "/data_request?id=user_data2&output_format=json";
                    forceSSL = veraFwServer.endsWith(".mios.com");
                    IHUtils.logDebug(TAG, "Getting UserData https://" + veraFwServer + "/XXXX/XXXX/XXXX/data_request?id=user_data2&output_format=json");
                } catch (Exception e) {
                    // Any exception while building the remote URL becomes a ConnectorException
                    // with code 1.
                    ConnectorException mce = new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_vera_connect), 1);
                    throw mce;
                }
            } else {
                url = "http://" + veraIp + ":3480/data_request?id=user_data2&output_format=json";
                IHUtils.logDebug(TAG, "Getting UserData " + url);
            }
            IHHttpClient ihHttpclient = new IHHttpClient(60000, false, forceSSL);
            jsonContent = "";
            try {
                jsonContent = ihHttpclient.executeForResponse(url);
                // An empty body is only logged here. Parsing then fails, and the catch block
                // reports it as code 42.
                if (jsonContent.length() <= 0) {
                    IHUtils.logWarning(TAG, "Warning : empty data2 response");
                }
                // Check if content seems ok
                checkJson(jsonContent);

                // Read JsonContent
                veraData2 = mapper.readValue(jsonContent, UserData2Response.class);
                if (veraData2 != null) {
                    // Update devicelist (remove unwanted variables values ...)
                    for (VeraDevice vdevice : veraData2.devices) {
                        List<VeraDeviceState> gardedStates = new ArrayList<VeraDeviceState>();
                        if (vdevice.states != null) {
                            for (VeraDeviceState state : vdevice.states) {
                                // Variables to keep
                                if (state.variable != null && (state.variable.equals("DirectStreamingURL") || state.variable.equals("URL") || state.variable.equals("DeviceId")
                                        || state.variable.equals("BtnNames") || state.variable.equals("Options"))) {
                                    gardedStates.add(state);
                                }
                                // Keep armed states
                                else if (state.value != null && state.value.equals("Armed")) {
                                    gardedStates.add(state);
                                }
                            }
                        }
                        vdevice.states = gardedStates;
                    }
                    // The full-reload request is cleared only after a successful network parse.
                    this.mForceFullDataReload = false;
                    result = true;
                }
            }
            catch (Exception e) {
                // Checks run in order. A ConnectorException is rethrown as is. A local connection
                // with tries left, auto-fallback on and connection mode 0 is marked for failover.
                // Otherwise the response text picks code 41 for rejected credentials, 42 for an
                // empty body, or 40 for anything else.
                failOver = true;
                e.printStackTrace();
                IHUtils.logErrorWithThrowable(TAG, "Error getting data2 - " + jsonContent, e);
                if (e instanceof ConnectorException) {
                    throw (ConnectorException) e;
                } else if (!isRemoteImpl() && (mLocalTry > 0) && this.veraAutoFallback && (mConnectionMode == 0)) {
                    result = false;
                } else if (jsonContent != null && jsonContent.contains("Invalid user/pass")) {
                    throw new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_vera_creds), 41);
                } else if (jsonContent != null && jsonContent.length() <= 0) {
                    throw new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_vera_data), 42);
                } else {
                    throw new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_vera_data), 40);
                }
            } finally {
                ihHttpclient.close();
            }
        }

        // Failover calls failedLocal and then repeats the whole load with the same forceReload.
        // Any non-ConnectorException from the retry is wrapped as code 22.
        if (failOver) {
            this.failedLocal();
            IHUtils.logError(TAG, "Failed local getUserData2. Retrying " + mLocalTry + " times before going to remote mode");
            try {
                result = this.getUserData2(forceReload);
            } catch (Exception e) {
                e.printStackTrace();
                IHUtils.logWarningWithThrowable(TAG, "Problem getting userdata", e);
                if (e instanceof ConnectorException) {
                    throw (ConnectorException) e;
                } else {
                    throw new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_vera_data), 22);
                }
            }
        } else {
            // The data-mine list is loaded only when no failover happened, and its result does not
            // affect the return value.
            getDataMineItems(forceReload);
            if (result) {
                // After a fresh device list, the next getLuStatus2 request is sent with
                // "&DataVersion=1&LoadTime=1".
                this.veraStatus2.DataVersion = 1;
                this.veraStatus2.LoadTime = 1;
            }
        }
        return result;
    }

    /**
     * Accepts every response. Subclasses can override it to reject content by throwing.
     */
    protected boolean checkJson(String jsonContent) throws ConnectorException {
        return true;
    }

    // Get latest Status
    @Override
    protected boolean getLuStatus2() throws ConnectorException {
        String url;
        boolean result = true;
        boolean failOver = false;
        boolean forceSSL = true;
        if (isRemoteImpl()) {
            // Discovery runs before the URL is built, and any exception while building the URL
            // becomes code 5.
            this.updateFwServer();
            try {
                url = "https://" + veraFwServer + "/" + URLEncoder.encode(veraLogin, "UTF-8") + "/" + URLEncoder.encode(veraPass, "UTF-8") + "/" + veraSerial + "/data_request?id=lu_status2&output_format=json&DataVersion=" + this.veraStatus2.DataVersion + "&LoadTime="
                        + this.veraStatus2.LoadTime;
                IHUtils.logDebug(TAG, "Getting LuStatus2 https://" + veraFwServer + "/XXXX/XXXX/XXXX/data_request?id=lu_status2&output_format=json&DataVersion=" + this.veraStatus2.DataVersion + "&LoadTime="
                        + this.veraStatus2.LoadTime);
                forceSSL = veraFwServer.endsWith(".mios.com");
            } catch (Exception e) {
                throw new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_vera_status), 5);
            }
        } else {
            url = "http://" + veraIp + ":3480/data_request?id=lu_status2&output_format=json&DataVersion=" + this.veraStatus2.DataVersion + "&LoadTime="
                    + this.veraStatus2.LoadTime;
            IHUtils.logDebug(TAG, "Getting LuStatus2 UI5 (" + veraShowNoroom + ") " + url);
        }
        IHHttpClient ihHttpclient = new IHHttpClient(30000, false, forceSSL);
        String jsonContent ="";
        try {
            jsonContent = ihHttpclient.executeForResponse(url);
            if (jsonContent.length() <= 0) {
                IHUtils.logWarning(TAG, "Warning : empty LuStatus2 response");
            }
            ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            LuStatus2Response resp = mapper.readValue(jsonContent, LuStatus2Response.class);
            // On a null parse the previous veraStatus2 is kept, so the next request repeats the
            // same DataVersion and LoadTime.
            if (resp == null) {
                IHUtils.logError(TAG, "Error reading LuStatus2 content");
                result = false;
            } else {
                // Stored so that the following request carries the DataVersion and LoadTime of
                // this reply.
                this.veraStatus2 = resp;
            }

        } catch (Exception e) {
            // Same decision order as getUserData2, with codes 81 for rejected credentials, 82 for
            // an empty body and 8 otherwise. Here no branch rethrows a caught ConnectorException
            // unchanged.
            failOver = true;
            IHUtils.logError(TAG, "ERROR jsoncontent : " + jsonContent);
            IHUtils.logErrorWithThrowable(TAG, "ERROR retrieving luStatus2", e);
            if (!isRemoteImpl() && (mLocalTry > 0) && this.veraAutoFallback && (mConnectionMode == 0)) {
                result = false;
            } else if (jsonContent != null && jsonContent.contains("Invalid user/pass")) {
                throw new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_vera_creds), 81);
            } else if (jsonContent != null && jsonContent.length() <= 0) {
                throw new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_vera_status), 82);
            } else {
                throw new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_vera_status), 8);
            }
        } finally {
            ihHttpclient.close();
        }
        // Failover calls failedLocal and then repeats the request. A non-ConnectorException from
        // the retry is wrapped as code 21.
        if (failOver) {
            this.failedLocal();
            IHUtils.logError(TAG, "Failed local getLuStatus2. Retrying " + mLocalTry + " times before going to remote mode");
            try {
                result = this.getLuStatus2();
            } catch (Exception e) {
                IHUtils.logWarningWithThrowable(TAG, "Problem getting lustatus2", e);
                if (e instanceof ConnectorException) {
                    throw (ConnectorException) e;
                } else {
                    throw new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_vera_status), 21);
                }
            }
        }
        return result;
    }

    /**
     * Queries the locator URL, taken from a server parameter with a built-in default, and appends
     * the username as a query only when it is non-null and non-empty. Any exception, including a
     * network or parse error, yields null instead of throwing.
     */
    public static DiscoverResponse discoverVera(String username) {
        IHHttpClient ihHttpclient = new IHHttpClient(7000, false);
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String url = IHConn_VeraUI6.serverParam("vera_ui5locatorurl", "http://sta1.mios.com/locator_json.php");
        try {
            if ((username != null) && (!username.equals("")))
                url = url + "?username=" + URLEncoder.encode(username, "UTF-8");
            HttpResponse response = ihHttpclient.execute(url);
            HttpEntity userEntity = response.getEntity();
            String jsonContent = EntityUtils.toString(userEntity);
            DiscoverResponse jsonFilter = mapper.readValue(jsonContent, DiscoverResponse.class);
            return jsonFilter;
        } catch (Exception e) {
            return null;
        } finally {
            ihHttpclient.close();
        }
    }

    /**
     * Null credentials, host and serial are turned into "" first, so the URL builders never pass
     * null to URLEncoder.encode, which would throw. The checks then run in order. An empty IP
     * forces remote even when the serial is also empty, a missing or not-found serial forces
     * local, and otherwise the base class decides.
     */
    @Override
    protected boolean isRemoteImpl() {
        if (veraFwServer == null) { veraFwServer = ""; };
        if (veraLogin == null) { veraLogin = ""; };
        if (veraPass == null) { veraPass = ""; };
        if (veraSerial == null) { veraSerial = ""; };

        // Vera forced to remote mode if no local IP is set
        if (veraIp.equals("")) {
            return true;
        }

        // Vera forced to local mode if serial undiscovered
        if (veraSerial.equals("") || veraSerial.equals(mIHm.getContext().getString(AppResources.StringRes.pref_vera_discover_notfound))) {
            return false;
        }

        return super.isRemoteImpl();
    }

    /**
     * In local mode the camera's own snapshot request is used. In remote mode a request_image call
     * goes through the forwarding server with the camera's raw id. Returns null if URL encoding
     * fails.
     */
    @Override
    public HttpGet getCameraSnapshotURL(DevCamera cam) {
        HttpGet hg = null;
        if (!isRemoteImpl()) {
            hg = cam.getSnapshotURL();
        }
        else {
            try {
                String url = "https://" + veraFwServer + "/" + URLEncoder.encode(veraLogin, "UTF-8") + "/" + URLEncoder.encode(veraPass, "UTF-8") + "/" + veraSerial + "/data_request?id=request_image&cam=" + cam.getRawId();
                hg = new HttpGet(url);
            }
            catch (Exception e) {
                e.printStackTrace();
                IHUtils.logWarningWithThrowable(TAG, "Problem building cam url", e);
            }
        }
        return hg;
    }

    @Override
    public void clearCache() {
        // Re-arms forwarding-server discovery before the base class clears its state.
        this.shouldUpdateFwServer = true;
        super.clearCache();
    }

    /**
     * Returns null when the device has no data-mine channel, the URL cannot be built, the request
     * or parse fails, or no series comes back. If the first series has no points, the result is an
     * empty list.
     */
    @Override
    public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice device, int period, Date startDate, Date endDate) {
        List<Map.Entry<Long, Double>> result = null;
        boolean forceSSL = true;

        int graphChannelId = getGraphChannelId(device);
        if (graphChannelId == -1) {
            IHUtils.logWarning(TAG, "Could not find DataMine channelid for device " + device.getName());
            return result;
        }

        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Converts milliseconds to whole seconds with integer division, so 90500 ms becomes 90.
        Long stop = endDate.getTime() / 1000;
        Long start = startDate.getTime() / 1000;

        // Download content from network
        String url;
        if (isRemoteImpl()) {
            try {
                url = "https://" + veraFwServer + "/" + URLEncoder.encode(veraLogin, "UTF-8") + "/" + URLEncoder.encode(veraPass, "UTF-8") + "/" + veraSerial + "/data_request?id=lr_dmData&start=" + start + "&stop=" + stop + "&channel1=" + graphChannelId;
                IHUtils.logDebug(TAG, "Getting sensor data https://" + veraFwServer + "/XXXXX/XXXXX/XXXXX//data_request?id=lr_dmData&start=" + start + "&stop=" + stop + "&channel1=" + graphChannelId);
                forceSSL = veraFwServer.endsWith(".mios.com");
            } catch (Exception e) {
                e.printStackTrace();
                IHUtils.logWarningWithThrowable(TAG, "Problem building url", e);
                return result;
            }
        } else {
            url = "http://" + veraIp + ":3480/data_request?id=lr_dmData&start=" + start + "&stop=" + stop + "&channel1=" + graphChannelId;
            IHUtils.logDebug(TAG, "Getting sensor data " + url);
        }

        IHHttpClient ihHttpclient = new IHHttpClient(10000, false, forceSSL);
        try {
            String strContent = ihHttpclient.executeForResponse(url);
            IHUtils.logDebug(TAG, "Graph data : " + strContent);

            DataMineValuesResponse ratResponse = mapper.readValue(strContent, DataMineValuesResponse.class);
            if (ratResponse.series != null && ratResponse.series.size() > 0) {
                // Only the first series is read.
                DataMineSerie serie = ratResponse.series.get(0);
                result = new ArrayList<>();
                for (List vals : serie.data) {
                    // Each point is a [time, value] pair. The time is parsed as a Double and
                    // truncated, so [1234.0, 21.5] becomes the entry (1234, 21.5).
                    Map.Entry<Long, Double> entry = new AbstractMap.SimpleEntry(Long.valueOf(((Double) vals.get(0)).longValue()), vals.get(1));
                    result.add(entry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logErrorWithThrowable(TAG, "Error getting Measures", e);
        } finally {
            ihHttpclient.close();
        }
        return result;
    }

    @Override
    @SneakyThrows
    protected HttpGet genGetRequest(String id) {
        String url = "https://" + veraFwServer + "/" + URLEncoder.encode(veraLogin, "UTF-8") + "/" + URLEncoder.encode(veraPass, "UTF-8") + "/" + veraSerial + "/" + id;
        HttpGet get = new HttpGet(url);
        IHUtils.logDebug(TAG, "Generic Action https://" + veraFwServer + "/XXXX/XXXX/XXXX/" + id);
        return get;
    }

    /**
     * Uses the same ".mios.com" suffix rule that sets forceSSL for the individual requests.
     */
    @Override
    protected boolean isStrictSSL() {
        return veraFwServer.endsWith(".mios.com");
    }

}
