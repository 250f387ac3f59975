/*
 * Connects the app to a LightManager box over HTTP. It reads the box's config.xml, either from a
 * copy cached in shared preferences or from the box itself. It turns the config's zones into
 * groups and its scenes and actuators into devices. It sends switch, dimmer, shutter and scene
 * commands as control URLs. getGroups must run before getDevices, because zone devices are
 * attached only to groups already registered under the matching id. xmlConfig and strXmlConfig
 * hold the parsed and raw config shared by these methods, savePrefs and clearCache, and a
 * Handler-driven runnable polls in the background, refreshing only the temperature reading.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.LightManagerPrefsFragment;
import com.galnono.common.conf.LightManagerWizardActivity;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.ISceneHandler;
import com.galnono.common.connectors.interfaces.IShutterPositionHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.connectors.lightmanager.LMActuator;
import com.galnono.common.connectors.lightmanager.LMActuators;
import com.galnono.common.connectors.lightmanager.LMRoot;
import com.galnono.common.connectors.lightmanager.LMScene;
import com.galnono.common.connectors.lightmanager.LMScenes;
import com.galnono.common.connectors.lightmanager.LMZone;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDeviceActionFeedback;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.groups.IHGroup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.simpleframework.xml.core.Persister;

public class IHConn_LightManager extends IHConnector implements IDimmerHandler, ISceneHandler, IShutterPositionHandler, ISwitchHandler {
    private static final String TAG = "IH_Conn_LightManager";
    public static final String CONN_NAME = "LightManager";
    public static final String CONN_SHORTNAME = "LM";
    public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_lightmanager_description;
    public static final Class<?> CONN_WIZARD = LightManagerWizardActivity.class;
    public static int CONN_ICON = AppResources.DrawableRes.system_lightmanager;
    public static int CONN_PREFRESOURCE = AppResources.LayoutIds.prefs_lightmanager;

    /**
     * Parsed config, null until getLMConfig succeeds; strXmlConfig keeps the matching raw XML text
     * so savePrefs can store it.
     */
    private LMRoot xmlConfig = null;
    private String strXmlConfig = null;

    private String lmIp;
    private String lmHost;
    private String lmLogin;
    private String lmPass;
    /**
     * When true, getDevices also adds the temperature sensor, all scenes and the actuators outside
     * zones to the default group; when false none of those are created.
     */
    private boolean lmShowNoroom;

    /**
     * Polling delay passed to postDelayed; a value below 500 keeps ticks from being posted, both
     * in startRefresh and when a finished poll reposts itself.
     */
    private int refreshRate;
    private Handler mRefreshHandler = null;
    private Runnable mRefreshRunnable = new Runnable() {
        // Non-null while a poll task is in flight, so a tick arriving meanwhile is skipped instead
        // of starting a second task.
        IHAsyncTask<Void, Void, Boolean> refreshThread = null;

        @Override
        public void run() {
            if (refreshThread != null) {
                IHUtils.logWarning(TAG, "Skipped refresh runnable cause already running");
            } else if (!focusCountAllowsRefresh()) {
                IHUtils.logWarning(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                // Polling is switched off rather than rescheduled, so it stays off until
                // startRefresh is called again.
                stopRefresh();
            } else {
                refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        // Start and end notifications bracket each poll; the end notification in
                        // onPostExecute is sent whether the refresh returned true or false.
                        mIHm.notifyStartAction();
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            // A failure here, including an unparsable temperature string, is logged
                            // and makes this tick return false; the next tick is still posted.
                            refreshDevicesStatus();
                        } catch (Exception e) {
                            IHUtils.logErrorWithThrowable(TAG, "Error refreshing devices status", e);
                            return false;
                        }
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        mIHm.notifyEndAction();

                        // Post timer again
                        if (mRefreshing && refreshRate >= 500) {
                            mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
                        }
                        // Clearing the guard lets the next tick start a new task.
                        refreshThread = null;
                    }
                };
                refreshThread.launch();
            }
        }

    };

    public IHConn_LightManager(IHMain ihm) {
        this(ihm, null);
    }

    /**
     * Settings come from the shared preferences file named by mUniqueId; missing keys fall back to
     * empty strings, and the no-room items default to shown.
     */
    public IHConn_LightManager(IHMain ihm, String connUniqueId) {
        super(ihm, connUniqueId);
        prefFragmentClass = LightManagerPrefsFragment.class;

        // Get preferences
        SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        lmIp = prefs.getString("lightmanager_ip", "");
        lmHost = prefs.getString("lightmanager_host", "");
        lmLogin = prefs.getString("lightmanager_login", "");
        lmPass = prefs.getString("lightmanager_password", "");
        lmShowNoroom = prefs.getBoolean("lightmanager_shownoroom", true);
        setCommonParameters(prefs);
        // Every device, scene and group id starts with this prefix, so ids depend on the
        // configured IP: an actuator with id 5 becomes "LM_" + ip + "_D_5".
        mPrefix = "LM_" + lmIp + "_";

        refreshRate = readRefreshPref(prefs, "lightmanager_refresh", "5 seconds");
    }

    @Override
    @SneakyThrows
    public void getDevices(boolean forceConfigRefresh) {
        // Devices
        if (xmlConfig == null || forceConfigRefresh) {
            getLMConfig(forceConfigRefresh);
        }
        if (xmlConfig != null) {
            // Special case : exclude no room
            if (lmShowNoroom) {
                // Default group : create if not found
                IHGroup defGroup = mIHm.getOrCreateDefaultGroup();

                /* Temperature sensor */
                String tempStr = null;
                try {
                    // The temperature sensor is created only if temp.htm answers; a failed request
                    // is logged and the other devices are still added. The ts parameter is the
                    // current time in ms, which makes each URL distinct.
                    HttpGet tempResponse = new HttpGet(constructURL("temp.htm?ts=" + (new Date()).getTime()));
                    tempStr = this.sendRequestToLightManager(tempResponse);
                } catch (Exception e) {
                    IHUtils.logErrorWithThrowable(TAG, "Error getting LM devices", e);
                }

                if (tempStr != null) {
                    DevTemperature tempDev = new DevTemperature(this, mPrefix + "D_Temp0");
                    tempDev.setSystemName(mIHm.getContext().getString(AppResources.StringRes.lightmanager_temperature));
                    tempDev.setRawId("Temp0");
                    tempDev.addGroup(defGroup);
                    mIHm.addDevice(tempDev);
                }

                /* Scenes - Can be launched only without being in a group */
                LMScenes lscenes = xmlConfig.lightscenes;
                if (lscenes != null && lscenes.scenes != null && lscenes.scenes.size() > 0) {
                    for (LMScene s : lscenes.scenes) {
                        // Scene ids use the S_ marker, e.g. scene id 3 gives prefix + "S_3";
                        // scenes go only to the default group, never to a zone.
                        DevScene ds = new DevScene(this, mPrefix + "S_" + s.getId());
                        ds.setSystemName(s.name);
                        ds.setRawId(s.getId());
                        ds.addGroup(defGroup);
                        mIHm.addDevice(ds);
                    }
                }

                /* Actuators not bound to a zone : non-room */
                if (xmlConfig.actuators != null && xmlConfig.actuators.size() > 0) {
                    // Top-level actuators are the ones not listed inside any zone; getDevice
                    // returns null for types it does not handle, and those are skipped.
                    for (LMActuator a : xmlConfig.actuators) {
                        // Add device
                        IHDevice dev = getDevice(a);
                        if (dev != null) {
                            dev.addGroup(defGroup);
                            mIHm.addDevice(dev);
                        }
                    }
                }
            }

            /* Getting a list of connectors for each zone */
            if (xmlConfig.zones != null && xmlConfig.zones.size() > 0) {
                for (LMZone z : xmlConfig.zones) {
                    // Getting group
                    IHGroup zoneGroup = mIHm.findGroupFromUniqueID(mPrefix + "G_" + z.name);
                    if (zoneGroup == null) {
                        continue;
                    }

                    // Adding devices
                    // Actuators
                    LMActuators actuators = z.actuators;
                    if (actuators != null && actuators.actuators != null && actuators.actuators.size() > 0) {
                        for (LMActuator a : actuators.actuators) {
                            // Add device
                            IHDevice dev = getDevice(a);
                            if (dev != null) {
                                dev.addGroup(zoneGroup);
                                mIHm.addDevice(dev);
                            }
                        }
                    }
                }
            }

        } else {
            throw new ConnectorException(this, "LightManager : Could not get devices infos.");
        }
        // Records how many devices the app now holds for this connector and clears the reload
        // flag; both happen only after the config was available.
        setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
        mShouldReload = false;
    }

    /**
     * Maps an actuator to a device by its type: shutters without dim, stop or pulse capability;
     * dimmers with a step of 100 / 16.0 = 6.25; and switches. A type of zero or below gives null
     * with no log. A positive type not handled here gives null after a warning.
     */
    private IHDevice getDevice(LMActuator a) {
        IHDevice result = null;
        int tID = a.getType();
        if (tID > 0) {
            if (tID == LMActuator.TYPE_SHUTTER) {
                DevShutter ds = new DevShutter(this, mPrefix + "D_" + a.getId());
                ds.setDimCapable(false);
                ds.setStopCapable(false);
                ds.setPulseCapable(false);
                result = ds;
            } else if (tID == LMActuator.TYPE_DIMMER) {
                DevDimmer dd = new DevDimmer(this, mPrefix + "D_" + a.getId());
                dd.setStepValue(100 / 16.0);
                result = dd;
            } else if (tID == LMActuator.TYPE_SWITCH) {
                DevSwitch ds = new DevSwitch(this, mPrefix + "D_" + a.getId());
                result = ds;
            }

            // The actuator itself is stored as custom data; setSwitchStatus, setDimmerValue and
            // setShutterPosition read it back to build their commands.
            if (result != null && a.getId() != null) {
                result.setRawId(a.getId());
                result.setSystemName(a.name);
                result.setCustomData(a);
            } else {
                IHUtils.logWarning(TAG, "Ignoring unimplemented device type '" + a.name);
            }
        }
        return result;
    }

    /**
     * Creates one group per zone, with id prefix + "G_" + zone name; zones with a null name get no
     * group. The default group for items outside zones is not made here but in getDevices, through
     * getOrCreateDefaultGroup.
     */
    @Override
    public void getGroups(boolean forceConfigRefresh) {
        IHUtils.logInfo(TAG, "getGroups " + xmlConfig + " - " + forceConfigRefresh);
        if (xmlConfig == null || forceConfigRefresh) {
            getLMConfig(forceConfigRefresh);
        }
        if (xmlConfig != null) {
            if (xmlConfig.zones != null && xmlConfig.zones.size() > 0) {
                for (LMZone z : xmlConfig.zones) {
                    IHUtils.logInfo(TAG, "getGroups found zone '" + z.name + "'");
                    if (z.name != null) {
                        String groupId = mPrefix + "G_" + z.name;
                        IHGroup g = new IHGroup(mIHm, groupId, this);
                        g.setName(z.name);
                        mIHm.addGroup(g);
                    }
                }
            }
        }

        // The no-room group is treated as a special case for devices and scenes.
    }

    /**
     * Polls only the temperature, and only if getDevices created the D_Temp0 device; a null reply
     * leaves the previous value in place.
     */
    private void refreshDevicesStatus() {
        // Special case : temperature
        String tempStr;
        DevTemperature dv = (DevTemperature) mIHm.findDeviceFromUniqueID(mPrefix + "D_Temp0");
        if (dv != null) {
            HttpGet tempResponse = new HttpGet(constructURL("temp.htm?ts=" + (new Date()).getTime()));
            tempStr = this.sendRequestToLightManager(tempResponse);
            if (tempStr != null) {
                // A body such as "21.5" is parsed to 21.5; a non-numeric body throws
                // NumberFormatException, which reaches the runnable's catch.
                double tmp = Double.parseDouble(tempStr);
                dv.setValue(tmp);
                IHUtils.logDebug(TAG, "updateDevice : temperature 0 set to " + tmp);
            }
        }
    }

    /**
     * Returns false only when the device has no actuator attached; otherwise it returns true once
     * the command task is launched, before the box answers.
     */
    @Override
    public boolean setSwitchStatus(DevSwitch device, boolean status) {
        LMActuator a = (LMActuator) ((IHDevice) device).getCustomData();
        if (a == null) {
            IHUtils.logWarning(TAG, "Error sending command to switch " + device.getName());
            return false;
        }

        String srvAction = null;
        if (status) {
            // The command is looked up on the actuator by prefix; a null result makes
            // sendCommandToBoxSync send nothing.
            srvAction = a.getCommandFromPrefix("cmd=on");
        } else {
            srvAction = a.getCommandFromPrefix("cmd=off");
        }

        return sendCommandToBox(srvAction);
    }

    /**
     * Unlike the other handlers, this one runs synchronously and returns the box's actual result,
     * sending key=<raw id>, e.g. key=3 for scene id 3.
     */
    @Override
    public boolean launchScene(DevScene device) {
        String srvAction = "key=" + device.getRawId();
        return sendCommandToBoxSync(srvAction);
    }


    @Override
    public String getName() {
        return CONN_NAME;
    }

    @Override
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public Bitmap getIconBitmap() {
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
    }

    @Override
    public Class<?> getWizardClass() {
        return CONN_WIZARD;
    }


    private boolean sendCommandToBoxSync(String command) {
        boolean result = false;

        if (command != null) {
            String url = constructURL("control?" + command + "&ts=" + (new Date()).getTime());
            IHUtils.logInfo(TAG, "Action " + url);

            try {
                HttpGet request = new HttpGet(url);
                String response = this.sendRequestToLightManager(request);
                if (response != null && response.contains("OK"))
                    result = true;
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    private boolean sendCommandToBox(String command) {
        return sendCommandToBox(command, null);
    }

    /**
     * Runs sendCommandToBoxSync on a background task and passes its result to the optional
     * callback when the task ends. The command and the callback travel as launch parameters, and
     * the method itself returns true before the request is made.
     */
    private boolean sendCommandToBox(String command, IDeviceActionFeedback callback) {
        // Launch async task
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                String command = (String) params[0];
                this.callback = (IDeviceActionFeedback) params[1];
                return sendCommandToBoxSync(command);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (this.callback != null)
                    this.callback.deviceActionFeedback(success, null);
            }
        }.launch(command, callback);

        return true;
    }

    @SneakyThrows
    private boolean getLMConfig(boolean force) {
        boolean refresh = false;
        // Cleared first so that a failed cache read leaves null and triggers the fetch from the
        // box.
        xmlConfig = null;

        if (!force) {
            SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            strXmlConfig = settings.getString("lightmanager_lmconfig", "");
            if (!strXmlConfig.equals("")) {
                IHUtils.logInfo(TAG, "Getting Config from prefs...");
                try {
                    Persister serializer = new Persister();
                    StringReader sr = new StringReader(strXmlConfig);
                    // The false argument turns off strict parsing in Simple XML, so elements or
                    // attributes that LMRoot does not map are ignored.
                    xmlConfig = serializer.read(LMRoot.class, sr, false);
                } catch (Exception e1) {
                    IHUtils.logErrorWithThrowable(TAG, "Error getting config from preference", e1);
                }
            }
        }

        if (xmlConfig == null) {
            refresh = true;
            String result = null;

            try {
                HttpGet lmrequest = new HttpGet(constructURL("config.xml"));
                result = this.sendRequestToLightManager(lmrequest);

                Persister serializer = new Persister();
                // A null reply makes the StringReader constructor throw NullPointerException,
                // which is caught here and ends in the exception below.
                xmlConfig = serializer.read(LMRoot.class, new StringReader(result), false);
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error getting config from LightManager");
                IHUtils.logError(TAG, e.toString());
            }

            // On success the raw text is kept in strXmlConfig so that savePrefs can cache it.
            if (xmlConfig == null) throw new ConnectorException(this, "Error getting config from LightManager");
            else
                strXmlConfig = result;
        }
        return refresh;
    }

    /**
     * Besides the base settings, stores the raw config so that a later unforced getLMConfig can
     * parse it without contacting the box; commit writes synchronously.
     */
    @Override
    public void savePrefs() {
        super.savePrefs();
        if (xmlConfig != null && strXmlConfig != null) {
            SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("lightmanager_lmconfig", strXmlConfig);
            editor.commit();
        }
    }

    private String sendRequestToLightManager(HttpRequestBase httpRequest) {
        return sendRequestToLightManager(lmLogin, lmPass, httpRequest);
    }

    /**
     * Runs one request on a new client and returns the body as a string, or null for any non-200
     * status or error, so callers test only for null. Credentials are set only when both login and
     * password are non-empty.
     */
    private static String sendRequestToLightManager(String lmlogin, String lmpassword, HttpRequestBase httpRequest) {
        IHHttpClient httpClient = new IHHttpClient(10000, false);
        String result = null;

        if (lmlogin != null && lmpassword != null && !lmlogin.equals("") && !lmpassword.equals("")) {
            httpClient.setCredentials(lmlogin, lmpassword);
        }

        HttpEntity entity;
        GZIPInputStream gzis = null;
        Reader reader = null;
        BufferedReader in = null;
        try {
            HttpResponse response = httpClient.execute(httpRequest);

            StatusLine statusLine = response.getStatusLine();
            int status = statusLine.getStatusCode();
            if (status == HttpStatus.SC_OK) {
                entity = response.getEntity();

                boolean isGZipped = false;
                // A Content-Encoding header listing gzip among its elements switches to manual
                // decompression; otherwise EntityUtils reads the body below with
                // HTTP.DEFAULT_CONTENT_CHARSET.
                Header contentEncoding = entity.getContentEncoding();
                if (contentEncoding != null) {
                    HeaderElement[] codecs = contentEncoding.getElements();
                    for (HeaderElement codec : codecs) {
                        if (codec.getName().equalsIgnoreCase("gzip")) {
                            isGZipped = true;
                        }
                    }
                }

                // A gzip body is decompressed here, line by line, and lines are joined with "\n".
                // For example, "a\r\nb" becomes "a\nb".
                if (isGZipped) {
                    gzis = new GZIPInputStream(entity.getContent());
                    reader = new InputStreamReader(gzis, HTTP.DEFAULT_CONTENT_CHARSET);
                    in = new BufferedReader(reader);
                    StringBuilder strbuilder = new StringBuilder();

                    String readed;
                    while ((readed = in.readLine()) != null) {
                        if (strbuilder.length() > 0) strbuilder.append('\n');
                        strbuilder.append(readed);
                    }
                    result = strbuilder.toString();
                }

                if (result == null) {
                    result = EntityUtils.toString(entity, HTTP.DEFAULT_CONTENT_CHARSET);
                }
            }
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error executing request");
        } finally {
            // The streams are closed outermost first, then the client used for this one request.
            try {
                if (in != null) in.close();
                if (reader != null) reader.close();
                if (gzis != null) gzis.close();

                httpClient.close();
            } catch (Exception e) {
                IHUtils.logErrorWithThrowable(TAG, "issue while closing resources", e);
            }
        }

        return result;
    }


    /**
     * Tests the given connection with an HTTP GET query.
     * @param ipAddress IP address
     * @return Success of request
     */
    public static boolean testConnection(String ipAddress, String lmlogin, String lmpassword) {
        // Builds the URL from the given address directly, not through constructURL, so the remote
        // host setting plays no part; any 200 reply counts as success.
        String rep = null;
        try {
            HttpGet hget = new HttpGet("http://" + ipAddress + "/config.xml");
            rep = sendRequestToLightManager(lmlogin, lmpassword, hget);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (rep != null);
    }

    /**
     * The first tick is posted 500 ms after the call, and later ticks use refreshRate. The Handler
     * is created lazily and binds to the looper of the calling thread. mRefreshing becomes true
     * even when refreshRate is below 500 and no tick is posted.
     */
    @Override
    public void startRefresh() {
        if (!mRefreshing) {
            if (mRefreshHandler == null) mRefreshHandler = new Handler();
            if (refreshRate >= 500) mRefreshHandler.postDelayed(mRefreshRunnable, 500);
            mRefreshing = true;
        }
    }

    /**
     * Removes only pending ticks; a poll already running finishes and, seeing mRefreshing false,
     * does not repost.
     */
    @Override
    public void stopRefresh() {
        if (mRefreshHandler != null && mRefreshRunnable != null) {
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }
        mRefreshing = false;
    }

    /**
     * Drops both in-memory copies of the config and the cached XML in preferences, so the next
     * getGroups or getDevices fetches config.xml from the box.
     */
    @Override
    public void clearCache() {
        xmlConfig = null;
        strXmlConfig = null;

        SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("lightmanager_lmconfig");
        editor.commit();
    }

    @Override
    public boolean setDimmerValue(IDimmableDevice device, int value) {
        LMActuator a = (LMActuator) ((IHDevice) device).getCustomData();
        if (a == null) {
            return false;
        }
        // Maps 0 to "off", 100 to "on" and any other value to a percent, e.g. 40 gives "40%". It
        // then asks the actuator for the command with that name and returns false when none is
        // found.
        String srvAction = a.getCommandFromName("" + (value == 0 ? "off" : (value == 100 ? "on" : (value + "%"))));
        if (srvAction != null) {
            return sendCommandToBox(srvAction);
        } else {
            return false;
        }
    }

    /**
     * Only the end positions map to commands: 0 looks up "down" and 100 "up". Any other position,
     * a null position or a missing actuator leaves the command null, so sendCommandToBoxSync sends
     * nothing. The return value comes from sendCommandToBox and is true in every case.
     */
    @Override
    public boolean setShutterPosition(DevShutter device, Integer position) {
        LMActuator a = (LMActuator) device.getCustomData();
        String srvAction = null;
        if (a != null && position != null) {
            if (position == 0) {
                srvAction = a.getCommandFromName("down");
            } else if (position == 100) {
                srvAction = a.getCommandFromName("up");
            }
        }

        return sendCommandToBox(srvAction);
    }

    private String constructURL(String page) {
        // Real host
        String urlHost = this.lmIp;
        if (this.isRemoteImpl() && lmHost != null && !lmHost.equals("")) {
            urlHost = this.lmHost;
        }

        return "http://" + urlHost + "/" + page;
    }
}
