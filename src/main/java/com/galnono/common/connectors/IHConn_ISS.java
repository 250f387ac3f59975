/*
 * Connects the app to a server over HTTP with JSON replies, turning its rooms into groups and its
 * devices into typed app devices, keeping their state current and sending commands back. getGroups
 * and getDevices share one definitions snapshot, which getDefinitions loads from the
 * "iss_definitions" preference or else from the "rooms" and "devices" requests. Room groups must
 * exist before getDevices can attach devices to them. A Handler-posted runnable repeatedly calls
 * refreshDevicesStatus, which feeds each fresh device entry to updateDevice. Commands become GET
 * paths under "devices/<id>/action/", and every request goes through sendRequestToISS, which picks
 * the local or remote host.
 */
package com.galnono.common.connectors;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.CustomAction;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.ISSConfWizardActivity;
import com.galnono.common.conf.ISSPrefsFragment;
import com.galnono.common.connectors.interfaces.IAckableAlertHandler;
import com.galnono.common.connectors.interfaces.IArmedHandler;
import com.galnono.common.connectors.interfaces.ICameraHandler;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.ILockHandler;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;
import com.galnono.common.connectors.interfaces.IPlayerHandler;
import com.galnono.common.connectors.interfaces.IPulseHandler;
import com.galnono.common.connectors.interfaces.IRGBLightHandler;
import com.galnono.common.connectors.interfaces.ISceneHandler;
import com.galnono.common.connectors.interfaces.IShutterPositionHandler;
import com.galnono.common.connectors.interfaces.IShutterPulseHandler;
import com.galnono.common.connectors.interfaces.IShutterStopHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.connectors.interfaces.IThermostatEnergyHandler;
import com.galnono.common.connectors.interfaces.IThermostatFanHandler;
import com.galnono.common.connectors.interfaces.IThermostatHandler;
import com.galnono.common.connectors.interfaces.IThermostatModeHandler;
import com.galnono.common.connectors.iss.ActionFeedback;
import com.galnono.common.connectors.iss.Definitions;
import com.galnono.common.connectors.iss.Device;
import com.galnono.common.connectors.iss.DeviceParam;
import com.galnono.common.connectors.iss.Devices;
import com.galnono.common.connectors.iss.Histo;
import com.galnono.common.connectors.iss.PlaylistChoices;
import com.galnono.common.connectors.iss.PlaylistItem;
import com.galnono.common.connectors.iss.Point;
import com.galnono.common.connectors.iss.Room;
import com.galnono.common.connectors.iss.Rooms;
import com.galnono.common.connectors.iss.SystemInfo;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevCO2;
import com.galnono.common.devices.DevCO2Alert;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.DevFlood;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevMotion;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevNoise;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.DevPlaylist;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.DevRGBLightDim;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevUV;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDeviceActionFeedback;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.AppResources;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

/**
 * Each capability method below turns one device call into a single server action name plus an
 * optional string parameter, sent through executeISSAction or executeISSActionSync.
 */
public class IHConn_ISS extends IHConnector
        implements IAckableAlertHandler, IArmedHandler, ICameraHandler, IDimmerHandler, IGraphableHandler, ILockHandler,
        IMultiSwitchHandler, IPlayerHandler, IPulseHandler, IRGBLightHandler, ISceneHandler, IShutterPositionHandler,
        IShutterPulseHandler, IShutterStopHandler, ISwitchHandler, IThermostatEnergyHandler, IThermostatFanHandler,
        IThermostatHandler, IThermostatModeHandler {
    /**
     * Returned by getName and getShortName; the description and icon are resource ids that
     * getDescription and getIconBitmap resolve at call time.
     */
    public static final String CONN_NAME = "GalnoNo Standard System";
    public static final String CONN_SHORTNAME = "ISS";
    public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_iss_description;
    public static final Class<?> CONN_WIZARD = ISSConfWizardActivity.class;
    public static int CONN_ICON = AppResources.DrawableRes.system_iss;
    public static int CONN_PREFRESOURCE = AppResources.LayoutIds.prefs_iss;

    private static final String TAG = "IH_Conn_ISS";

    // ISS configuration
    private String issLocalHost;
    /**
     * These fields are assigned only in the preference-reading constructor, so settings edited
     * later take effect only in a new instance.
     */
    private String issRemoteHost;
    private String issLogin;
    private String issPass;
    private String issId;
    /**
     * When true, devices without a room go to the default group; when false they are skipped.
     */
    private boolean issShowNoroom;
    /**
     * Socket timeout handed to each new IHHttpClient in sendRequestToISSRaw; no code here changes
     * it.
     */
    private int issSocketTimeout = 30000;
    /**
     * Read from "pref_autofallback"; it is one of the conditions that must all hold before
     * sendRequestToISS retries a failed local request.
     */
    protected boolean issAutoFallback;
    /**
     * Monitor for getDefinitionsImpl, so two definition fetches do not interleave; only the
     * preference-reading constructor creates it.
     */
    private Object configLock;
    /**
     * Parsed snapshot of rooms and devices; null means not loaded, which makes getDevices and
     * getGroups call getDefinitions.
     */
    private Definitions definitions = null;
    /**
     * JSON text of the snapshot, written to the "iss_definitions" preference by savePrefs and read
     * back by getDefinitions; clearCache nulls it together with definitions.
     */
    private String strDefinitions = null;

    // Refresh management
    private int refreshRate;
    /**
     * Created lazily by startRefresh on the calling thread; the refresh runnable is posted and
     * reposted through it.
     */
    private Handler mRefreshHandler = null;
    /**
     * When true, getDevices reloads and getDefinitions bypasses the stored JSON; getDefinitions
     * clears it after a fetch that returns a device array.
     */
    private boolean mForceFullDataReload = false;
    /**
     * Polls device state. Each run starts one background refresh, and when that refresh finishes
     * it schedules the next run refreshRate milliseconds later. Runs therefore never overlap, and
     * the period counts from the end of the last refresh.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        // Holds the task in flight; non-null means a refresh is still running, and onPostExecute
        // resets it to null.
        IHAsyncTask<Void, Void, Boolean> refreshThread = null;

        @Override
        public void run() {
            // A run posted while the previous task is still working is dropped rather than queued,
            // since the finishing task reposts anyway.
            if (refreshThread != null) {
                IHUtils.logWarning(TAG, "Skipped refresh runnable cause already running");
            } else if (!focusCountAllowsRefresh()) {
                IHUtils.logWarning(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                stopRefresh();
            } else {
                refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        // notifyStartAction here and notifyEndAction in onPostExecute bracket
                        // every refresh, one start paired with one end.
                        mIHm.notifyStartAction();
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            // Any failure, such as a network error or bad JSON thrown by
                            // refreshDevicesStatus, becomes FALSE. onPostExecute ignores the
                            // result, so polling continues after errors.
                            refreshDevicesStatus();
                        } catch (Exception e) {
                            return Boolean.FALSE;
                        }
                        return Boolean.TRUE;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        mIHm.notifyEndAction();
                        // Reposting checks mRefreshing, so a stopRefresh made during the request
                        // ends the loop after this run. With a rate of 5000 the next run starts
                        // 5000 ms after this one ends; a rate under 500 never reposts.
                        if (mRefreshing && refreshRate >= 500) {
                            mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
                        }
                        // Cleared after the next post is queued, so the slot reads as free only
                        // once this refresh has fully ended.
                        refreshThread = null;
                    }
                };
                refreshThread.launch();
            }
        }
    };

    /**
     * Reads no preferences and leaves the configuration fields, configLock and refreshRate at
     * their defaults. testConnection takes its hosts and credentials as arguments rather than from
     * these fields.
     */
    public IHConn_ISS(IHMain mainActivity) {
        super(mainActivity, null);
    }

    /**
     * Loads the connection settings, common parameters and refresh rate from this connector's
     * preferences. It also sets the id prefix on which every group and device unique id here is
     * built.
     */
    public IHConn_ISS(IHMain mainActivity, String uniqueId) {
        super(mainActivity, uniqueId);
        prefFragmentClass = ISSPrefsFragment.class;
        SharedPreferences settings = getSharedPreferences();

        // ISS configuration
        issLocalHost = settings.getString("iss_localhost", "");
        issRemoteHost = settings.getString("iss_remotehost", "");
        issLogin = settings.getString("iss_login", "");
        issPass = settings.getString("iss_password", "");
        issId = settings.getString("iss_id", "");
        // Missing keys fall back to the literals given, so a fresh instance shows room-less
        // devices and allows auto fallback.
        issShowNoroom = settings.getBoolean("iss_shownoroom", true);
        issAutoFallback = settings.getBoolean("pref_autofallback", true);
        setCommonParameters(settings);
        configLock = new Object();

        // Prefix
        mPrefix = "ISS_" + issId + "_";

        // Refresh
        this.refreshRate = readRefreshPref(settings, "iss_refresh", "5 seconds");
    }

    /**
     * Builds app devices from the definitions snapshot. The snapshot is loaded first when it is
     * absent, when forceCache is true, or when a full reload is pending; forceCache true skips the
     * stored JSON and fetches from the server. Each entry's type picks a device class, and its
     * params set capabilities, units and graphs before the device is registered with mIHm. Throws
     * ConnectorException when no device array is available, and clears mShouldReload at the end.
     */
    @Override
    public void getDevices(boolean forceCache) throws ConnectorException {
        // Get infos from the ISS.
        if (this.definitions == null || forceCache || mForceFullDataReload) {
            // forceCache is passed on unchanged, so true here also makes getDefinitions skip the
            // stored JSON.
            getDefinitions(forceCache);
        }
        // Checked after the reload attempt, so a failed fetch with no stored copy ends here rather
        // than producing an empty device list.
        if (this.definitions == null || this.definitions.devices == null) {
            throw new ConnectorException(this, "iss : Could not get devices infos.");
        }

        // Cycle on devices
        for (Device issDev : definitions.devices) {
            // Null entries in the server's array are skipped.
            if (issDev != null) {
                // Get associated room
                IHGroup issDevGroup = null;
                // Room ids map to the unique ids that getGroups gives room groups. When the lookup
                // yields null, the group stays null and the device is not added.
                if (issDev.room != null && !issDev.room.equals("")) {
                    // With issId "home" and room "kitchen", the lookup id is "ISS_home_G_kitchen";
                    // in the same way, device 12 becomes "ISS_home_D_12".
                    issDevGroup = mIHm.findGroupFromUniqueID(mPrefix + "G_" + issDev.room);
                } else if (issShowNoroom) {
                    issDevGroup = mIHm.getOrCreateDefaultGroup();
                }

                if (issDevGroup != null) {
                    IHDevice dev = null;

                    // Device infos found : create a new device
                    if (issDev.type != null) {
                        // Type names match case-insensitively, so "devcamera" also selects
                        // DevCamera. A null or unknown type leaves dev null, and the entry adds
                        // nothing.
                        if (issDev.type.equalsIgnoreCase("DevCamera")) {
                            // Device created from camera infos
                            dev = new DevCamera(this, mPrefix + "D_" + issDev.id);
                            // Handle both local & remote used url
                            String snapshotUrl = issDev.getParamValueByKey("localjpegurl");
                            // The local snapshot URL wins, and only an empty local value falls
                            // back to the remote one; the stream URL below follows the same rule.
                            if (snapshotUrl.equals("")) {
                                snapshotUrl = issDev.getParamValueByKey("remotejpegurl");
                            }
                            String streamUrl = issDev.getParamValueByKey("localmjpegurl");
                            if (streamUrl.equals("")) {
                                streamUrl = issDev.getParamValueByKey("remotemjpegurl");
                            }
                            ((DevCamera) dev).setSnapshotURL(snapshotUrl);
                            ((DevCamera) dev).setURL(streamUrl);
                            // The raw entry is kept on the camera so getCameraURL and
                            // getCameraSnapshotURL can choose the local or remote URL at request
                            // time instead of using the URLs fixed above.
                            dev.setCustomData(issDev);
                        } else if (issDev.type.equalsIgnoreCase("DevCO2")) {
                            // Device created from CO2 infos
                            dev = new DevCO2(this, mPrefix + "D_" + issDev.id);
                            // A missing "value" param passes null, which
                            // setUnitAndGraphIfAvailable ignores.
                            setUnitAndGraphIfAvailable(issDev.getParamByKey("value"), dev, 2);
                        } else if (issDev.type.equalsIgnoreCase("DevDimmer")) {
                            // Device created from Dimmer infos
                            dev = new DevDimmer(this, mPrefix + "D_" + issDev.id);
                            ((DevDimmer) dev).setLinkDimToStatus(false);
                            // The energy param is optional; without it no energy unit or graph is
                            // set.
                            if (issDev.getParamByKey("energy") != null) {
                                setUnitAndGraphIfAvailable(issDev.getParamByKey("energy"), dev, 3);
                            }
                        } else if (issDev.type.equalsIgnoreCase("DevRGBLight")) {
                            // Figure out if this device maps to a DevRGBLightDim
                            if (issDev.getParamValueByKey("dimmable").equalsIgnoreCase("1")) {
                                // Only a "dimmable" value equal to "1" selects the dimmable class;
                                // any other value, including empty, gives the plain one.
                                dev = new DevRGBLightDim(this, mPrefix + "D_" + issDev.id);
                                ((DevRGBLightDim) dev).setLinkDimToStatus(false);
                            } else {
                                dev = new DevRGBLight(this, mPrefix + "D_" + issDev.id);
                            }

                            // Add white channel
                            if (issDev.getParamValueByKey("whitechannel").equalsIgnoreCase("1")) {
                                ((DevRGBLight) dev).setHasWhiteChannel(true);
                            }

                            // As for dimmers, energy is optional here.
                            if (issDev.getParamByKey("energy") != null) {
                                setUnitAndGraphIfAvailable(issDev.getParamByKey("energy"), dev, 3);
                            }
                        } else if (issDev.type.equalsIgnoreCase("DevShutter")) {
                            // Device created from Shutter infos
                            dev = new DevShutter(this, mPrefix + "D_" + issDev.id);
                            ((DevShutter) dev).setStopCapable(issDev.getParamValueByKey("stopable").equalsIgnoreCase("1"));
                            ((DevShutter) dev).setPulseCapable(issDev.getParamValueByKey("pulseable").equalsIgnoreCase("1"));
                        } else if (issDev.type.equalsIgnoreCase("DevDoor")) {
                            // Device created from Door infos
                            dev = new DevDoor(this, mPrefix + "D_" + issDev.id);
                            ((DevDoor) dev).setArmable(issDev.getParamValueByKey("armable").equalsIgnoreCase("1"));
                            ((DevDoor) dev).setAckable(issDev.getParamValueByKey("ackable").equalsIgnoreCase("1"));
                        } else if (issDev.type.equalsIgnoreCase("DevFlood")) {
                            // Like the other alert sensors here, flood sensors become armable or
                            // ackable only when those params equal "1".
                            dev = new DevFlood(this, mPrefix + "D_" + issDev.id);
                            ((DevFlood) dev).setArmable(issDev.getParamValueByKey("armable").equalsIgnoreCase("1"));
                            ((DevFlood) dev).setAckable(issDev.getParamValueByKey("ackable").equalsIgnoreCase("1"));
                        } else if (issDev.type.equalsIgnoreCase("DevMotion")) {
                            // Device created from Motion infos
                            dev = new DevMotion(this, mPrefix + "D_" + issDev.id);
                            ((DevMotion) dev).setArmable(issDev.getParamValueByKey("armable").equalsIgnoreCase("1"));
                            ((DevMotion) dev).setAckable(issDev.getParamValueByKey("ackable").equalsIgnoreCase("1"));
                        } else if (issDev.type.equalsIgnoreCase("DevSmoke")) {
                            // Device created from Smoke infos
                            dev = new DevSmoke(this, mPrefix + "D_" + issDev.id);
                            ((DevSmoke) dev).setArmable(issDev.getParamValueByKey("armable").equalsIgnoreCase("1"));
                            ((DevSmoke) dev).setAckable(issDev.getParamValueByKey("ackable").equalsIgnoreCase("1"));
                        } else if (issDev.type.equalsIgnoreCase("DevCO2Alert")) {
                            // Device created from CO2 Alert infos
                            dev = new DevCO2Alert(this, mPrefix + "D_" + issDev.id);
                            ((DevCO2Alert) dev).setArmable(issDev.getParamValueByKey("armable").equalsIgnoreCase("1"));
                            ((DevCO2Alert) dev).setAckable(issDev.getParamValueByKey("ackable").equalsIgnoreCase("1"));
                        } else if (issDev.type.equalsIgnoreCase("DevElectricity")) {
                            // Device created from electricity infos
                            dev = new DevElectricity(this, mPrefix + "D_" + issDev.id);
                            // Each number given to setUnitAndGraphIfAvailable becomes the graph
                            // dimension. getGraphableValues maps some of these numbers back to
                            // param keys, for example 3 to "Watts" and 12 to "ConsoTotal".
                            setUnitAndGraphIfAvailable(issDev.getParamByKey("Watts"), dev, 3);
                            setUnitAndGraphIfAvailable(issDev.getParamByKey("ConsoTotal"), dev, 12);
                        } else if (issDev.type.equalsIgnoreCase("DevGenericSensor")) {
                            // Device created from generic sensor infos
                            dev = new DevGenericSensor(this, mPrefix + "D_" + issDev.id);
                            // This sensor's value is later stored as a string by updateDevice,
                            // unlike the numeric sensors.
                            setUnitAndGraphIfAvailable(issDev.getParamByKey("value"), dev, 11);
                        } else if (issDev.type.equalsIgnoreCase("DevHygrometry")) {
                            // Device created from hygrometry infos
                            dev = new DevHygrometry(this, mPrefix + "D_" + issDev.id);
                            setUnitAndGraphIfAvailable(issDev.getParamByKey("value"), dev, 4);
                        } else if (issDev.type.equalsIgnoreCase("DevTempHygro")) {
                            // Device created from temp & hygro infos
                            dev = new DevTempHygro(this, mPrefix + "D_" + issDev.id);
                            // For this two-sensor type, getGraphableValues turns dimensions 1 and
                            // 4 into the "temp" and "hygro" keys instead of its usual mapping.
                            setUnitAndGraphIfAvailable(issDev.getParamByKey("temp"), dev, 1);
                            setUnitAndGraphIfAvailable(issDev.getParamByKey("hygro"), dev, 4);
                        } else if (issDev.type.equalsIgnoreCase("DevLock")) {
                            // Device created from Lock infos
                            dev = new DevLock(this, mPrefix + "D_" + issDev.id);
                        } else if (issDev.type.equalsIgnoreCase("DevLuminosity")) {
                            // Device created from luminosity infos
                            dev = new DevLuminosity(this, mPrefix + "D_" + issDev.id);
                            setUnitAndGraphIfAvailable(issDev.getParamByKey("value"), dev, 13);
                        } else if (issDev.type.equalsIgnoreCase("DevMultiSwitch")) {
                            // Device created from multi switch infos
                            dev = new DevMultiSwitch(this, mPrefix + "D_" + issDev.id);
                            // Adding available choices
                            DeviceParam choicesParam = issDev.getParamByKey("choices");
                            // Choices are split on commas and trimmed, so "Off, On" yields the
                            // key "On". A repeated choice keeps its first position and takes
                            // the later value.
                            if (choicesParam != null && choicesParam.value != null && !choicesParam.value.equals("")) {
                                // A LinkedHashMap keeps the choices in the server's order.
                                LinkedHashMap<String, CustomAction> availableChoices = new LinkedHashMap<>();
                                String[] choices = choicesParam.value.split(",");
                                for (String choice : choices) {
                                    // Each choice's id and label are the same trimmed text, so
                                    // setMultiSwitchStatus sends that text back as the "setChoice"
                                    // param.
                                    availableChoices.put(choice.trim(), new CustomAction(choice.trim(), choice.trim()));
                                }
                                ((DevMultiSwitch) dev).setAvailableValues(availableChoices);
                            }
                        } else if (issDev.type.equalsIgnoreCase("DevNoise")) {
                            // Device created from noise infos
                            dev = new DevNoise(this, mPrefix + "D_" + issDev.id);
                            setUnitAndGraphIfAvailable(issDev.getParamByKey("value"), dev, 5);
                        } else if (issDev.type.equalsIgnoreCase("DevPressure")) {
                            // Device created from Pressure infos
                            dev = new DevPressure(this, mPrefix + "D_" + issDev.id);
                            setUnitAndGraphIfAvailable(issDev.getParamByKey("value"), dev, 6);
                        } else if (issDev.type.equalsIgnoreCase("DevRain")) {
                            // Device created from Rain infos
                            dev = new DevRain(this, mPrefix + "D_" + issDev.id);
                            // Instant and accumulated rain get separate dimensions;
                            // getGraphableValues maps 8 back to "Accumulation".
                            setUnitAndGraphIfAvailable(issDev.getParamByKey("value"), dev, 7);
                            setUnitAndGraphIfAvailable(issDev.getParamByKey("Accumulation"), dev, 8);
                        } else if (issDev.type.equalsIgnoreCase("DevScene")) {
                            // Device created from Scene infos
                            dev = new DevScene(this, mPrefix + "S_" + issDev.id);
                        } else if (issDev.type.equalsIgnoreCase("DevPlayer")) {
                            // Players read no params at creation; their state arrives only through
                            // updateDevice.
                            dev = new DevPlayer(this, mPrefix + "D_" + issDev.id);
                        } else if (issDev.type.equalsIgnoreCase("DevPlaylist")) {
                            dev = new DevPlaylist(this, mPrefix + "D_" + issDev.id);
                            // "Choices" holds JSON text that is parsed into playlist items, and
                            // each item becomes a CustomAction keyed by its id, in list order.
                            String strPlaylist = issDev.getParamValueByKey("Choices");
                            ObjectMapper playlistJsonMapper = IHUtils.createJsonMapper();
                            try {
                                // On bad or missing JSON the catch only logs, so the playlist is
                                // still added but has no choices.
                                PlaylistChoices playlistChoices = playlistJsonMapper.readValue(strPlaylist, PlaylistChoices.class);
                                LinkedHashMap<String, CustomAction> availableChoices = new LinkedHashMap<>();
                                for (PlaylistItem item : playlistChoices) {
                                    CustomAction action = new CustomAction(item.id, item.name);
                                    action.setSubtitle(item.subtitle);
                                    action.setDuration(item.duration);
                                    action.setThumbnail(item.icon);
                                    // A repeated item id keeps its first position and takes the
                                    // later item's action.
                                    availableChoices.put(item.id, action);
                                }
                                ((DevPlaylist) dev).setAvailableValues(availableChoices);
                            } catch (Exception e) {
                                IHUtils.logWarningWithThrowable(TAG, "Error reading playlist choices value", e);
                            }
                        } else if (issDev.type.equalsIgnoreCase("DevSwitch")) {
                            // Device created from Switch infos
                            dev = new DevSwitch(this, mPrefix + "D_" + issDev.id);
                            ((DevSwitch) dev).setPulseable(issDev.getParamValueByKey("pulseable").equalsIgnoreCase("1"));
                            // As with the other energy-reporting types, energy is optional. For a
                            // DevSwitch that is not an ADevSensor, setUnitAndGraphIfAvailable sets
                            // only the energy unit.
                            if (issDev.getParamByKey("energy") != null) {
                                setUnitAndGraphIfAvailable(issDev.getParamByKey("energy"), dev, 3);
                            }
                        } else if (issDev.type.equalsIgnoreCase("DevTemperature")) {
                            // Device created from temperature infos
                            dev = new DevTemperature(this, mPrefix + "D_" + issDev.id);
                            setUnitAndGraphIfAvailable(issDev.getParamByKey("value"), dev, 1);
                        } else if (issDev.type.equalsIgnoreCase("DevUV")) {
                            // Device created from UV infos
                            dev = new DevUV(this, mPrefix + "D_" + issDev.id);
                            setUnitAndGraphIfAvailable(issDev.getParamByKey("value"), dev, 15);
                        } else if (issDev.type.equalsIgnoreCase("DevWind")) {
                            // Device created from wind infos
                            dev = new DevWind(this, mPrefix + "D_" + issDev.id);
                            // Only speed gets a unit and a graph; direction is read in
                            // updateDevice but has no dimension here.
                            setUnitAndGraphIfAvailable(issDev.getParamByKey("speed"), dev, 9);
                        } else if (issDev.type.equalsIgnoreCase("DevThermostat")) {
                            // Device created from Thermostat infos
                            dev = new DevThermostat(this, mPrefix + "D_" + issDev.id);
                            // temperature
                            setUnitAndGraphIfAvailable(issDev.getParamByKey("curtemp"), dev, 1);
                            DevThermostat thermostatDev = (DevThermostat) dev;
                            // step
                            DeviceParam param = issDev.getParamByKey("step");
                            // A step that does not parse as a double is logged and left unset, and
                            // the thermostat is still added.
                            if (param != null && param.value != null) {
                                try {
                                    thermostatDev.setStep(Double.valueOf(param.value));
                                } catch (Exception e) {
                                    IHUtils.logWarningWithThrowable(TAG, "Could not set thermostat step : " + param.value, e);
                                }
                            }
                            // Mode support is always on, even when "availablemodes" is empty or
                            // missing.
                            thermostatDev.setModeCapable(true);
                            // we have 1 main setpoint and a potential second one
                            thermostatDev.setCurSetPointIndex(0);
                            // available modes
                            param = issDev.getParamByKey("availablemodes");
                            // Modes are comma-separated and trimmed, with the trimmed text as both
                            // id and label, so "Heat, Off" gives "Heat" and "Off";
                            // setThermostatMode sends that id back.
                            if (param != null && param.value != null && !param.value.equals("")) {
                                for (String mode : param.value.split(",")) {
                                    thermostatDev.addAvailableMode(mode.trim(), mode.trim());
                                }
                            }
                            // available fan modes
                            param = issDev.getParamByKey("availablefanmodes");
                            // Fan support depends only on the param existing, so an empty
                            // "availablefanmodes" still marks the thermostat fan-capable, with no
                            // fan choices. Energy below works the same way.
                            thermostatDev.setFanCapable(param != null);
                            if (param != null && param.value != null && !param.value.equals("")) {
                                for (String mode : param.value.split(",")) {
                                    thermostatDev.addAvailableFan(mode.trim(), mode.trim());
                                }
                            }
                            // available energy modes
                            param = issDev.getParamByKey("availableenergymodes");
                            thermostatDev.setEnergyCapable(param != null);
                            if (param != null && param.value != null && !param.value.equals("")) {
                                for (String mode : param.value.split(",")) {
                                    thermostatDev.addAvailableEnergy(mode.trim(), mode.trim());
                                }
                            }
                            // If we have 2 available setpoints => dual commands
                            thermostatDev.setDualSetPointsCapable(!(issDev.getParamValueByKey("cursetpoint1").equals("")));

                            // Missing bounds default to 0.0 and 100.0, so minVal "" and maxVal
                            // "30" give 0.0 to 30.0. If minVal fails to parse, neither bound is
                            // set; if only maxVal fails, the minimum is already set.
                            try {
                                String minV = issDev.getParamValueByKey("minVal");
                                String maxV = issDev.getParamValueByKey("maxVal");
                                if (minV == null || minV.equals("")) {
                                    minV = "0.0";
                                }
                                if (maxV == null || maxV.equals("")) {
                                    maxV = "100.0";
                                }
                                thermostatDev.setMinVal(Double.parseDouble(minV));
                                thermostatDev.setMaxVal(Double.parseDouble(maxV));
                            } catch (Exception e) {
                                // We won't set default units then.
                                IHUtils.logWarningWithThrowable(TAG, "Not setting unit defaults", e);
                            }
                        }
                    }
                    // Only a created device gets the common settings and registration; its group
                    // was resolved before the type switch.
                    if (dev != null) {
                        // handle default icon override
                        if (issDev.getParamByKey("defaultIcon") != null) {
                            // The default icon override is copied here and again on every refresh
                            // in updateDevice.
                            dev.setParam("defaultIcon", issDev.getParamByKey("defaultIcon").value);
                        }
                        // common device settings
                        dev.setSystemName(issDev.name);
                        // The raw id is the server's id without the prefix; the action and history
                        // paths are built from it.
                        dev.setRawId(issDev.id);
                        dev.addGroup(issDevGroup);
                        dev.setAntiFlipFlop(true);
                        // Add the device.
                        mIHm.addDevice(dev);
                        IHUtils.logDebug(TAG, "Added device " + issDev.id + " (" + issDev.type + ")");
                    }
                }
            }
        }
        // We're done reloading
        mShouldReload = false;
    }

    /**
     * Applies a param's unit and graph flag to a new device. For an ADevSensor, a non-null unit
     * updates the unit for unitDim, and a graphable param adds a graph dimension numbered unitDim.
     * For a DevSwitch only a non-null unit is used, as its energy unit. A null param, or any other
     * device type, changes nothing.
     */
    private void setUnitAndGraphIfAvailable(DeviceParam issDeviceParam, IHDevice targetDevice, int unitDim) {
        if (issDeviceParam != null && targetDevice instanceof ADevSensor) {
            if (issDeviceParam.unit != null) {
                ((ADevSensor) targetDevice).updateUnitFromBox(unitDim, issDeviceParam.unit);
            }
            if (issDeviceParam.graphable) {
                ((ADevSensor) targetDevice).addGraphDimension(new GraphDimension((ADevSensor) targetDevice, 1, unitDim));
            }
        } else if (issDeviceParam != null && targetDevice instanceof DevSwitch && issDeviceParam.unit != null) {
            ((DevSwitch) targetDevice).setEnergyUnit(issDeviceParam.unit);
        }
    }

    /**
     * Creates one group per server room that is not registered yet, so repeated calls add no
     * duplicates. It reloads the definitions only when they are missing or forceCache is true.
     */
    @Override
    public void getGroups(boolean forceCache) {// Get infos from the ISS.
        IHUtils.logInfo(TAG, "getGroups " + definitions + " - " + forceCache);
        if (this.definitions == null || forceCache) {
            getDefinitions(forceCache);
        }
        // A missing or empty room array is not an error here; only getDevices throws, and only
        // when devices are missing.
        if (this.definitions != null && this.definitions.rooms != null && this.definitions.rooms.length > 0) {
            for (Room issRoom : this.definitions.rooms) {
                // This is the same id scheme getDevices uses when it looks up a device's room.
                String roomUniqueId = mPrefix + "G_" + issRoom.id;

                // If a group with this unique ID already exists, don't create it.
                if (mIHm.findGroupFromUniqueID(roomUniqueId) == null) {
                    // Create an GalnoNo group from this ISS room definition.
                    IHUtils.logInfo(TAG, "getGroups found room '" + issRoom.id + "'");
                    // Groups take the room's name at creation; a group that already exists keeps
                    // its old name even if the room was renamed on the server.
                    IHGroup msGroup = new IHGroup(mIHm, roomUniqueId, this);
                    msGroup.setName(issRoom.name);
                    mIHm.addGroup(msGroup);
                }
            }
        }
    }

    /**
     * Polls the "devices" request and applies each entry to the existing device with the matching
     * id. Entries with no such device are ignored, so new server devices appear only after
     * getDevices runs again. A failed request only logs, while a JSON error is thrown to the
     * refresh task as an IOException.
     */
    public void refreshDevicesStatus() throws IOException {
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String strDevicesInfos = sendRequestToISS("devices", false);
        if (strDevicesInfos != null) {
            Devices devices = mapper.readValue(strDevicesInfos, Devices.class);
            if (devices != null && devices.devices != null && devices.devices.length > 0) {
                for (Device iDev : devices.devices) {
                    // Lookups use only the "D_" prefix, so scenes, which are created with "S_",
                    // are never matched here.
                    IHDevice dev = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + iDev.id);
                    if (dev != null) {
                        updateDevice(dev, iDev);
                    }
                }
            }
        } else {
            // On a failed request, devices keep their previous values.
            IHUtils.logError(TAG, mIHm.getContext().getString(AppResources.StringRes.error_iss_data));
        }
    }

    /**
     * Copies live values from a server entry onto one device, choosing the branch by the device's
     * class. The first matching instanceof wins, so branch order matters for a device that matches
     * more than one class. Everything runs in one try, so the first failure stops the remaining
     * updates for this device, including the icon, and is only logged.
     */
    private void updateDevice(IHDevice dev, Device issDev) {
        try {
            if (dev instanceof DevCO2) {
                ((DevCO2) dev).setValue(Double.valueOf(issDev.getParamValueByKey("value")));
            } else if (dev instanceof DevRGBLight) {
                ((DevRGBLight) dev).setStatus(issDev.getParamValueByKey("status").equalsIgnoreCase("1"));
                ((DevRGBLight) dev).setColorARGBValue(Integer.valueOf(Color.parseColor("#" + issDev.getParamValueByKey("color"))));
                // Status and color are set before this point, so a bad level leaves them updated.
                // The color param is hex without "#", so "ff0000" is parsed as "#ff0000";
                // Color.parseColor also takes eight digits with alpha, which is the form
                // setColorValue sends.
                if (dev instanceof DevRGBLightDim) {
                    ((DevRGBLightDim) dev).setDimValue(Integer.valueOf(issDev.getParamValueByKey("level")));
                }
                // Energy sits in its own try so that an unparsable reading is logged without
                // aborting the rest of the update; dimmers and switches repeat this pattern.
                if (issDev.getParamByKey("energy") != null) {
                    try {
                        ((DevRGBLight) dev).setCurPower(Double.parseDouble(issDev.getParamValueByKey("energy")));
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "Could not update energy on device " + dev.getRawId(), e);
                    }
                }
            } else if (dev instanceof DevDimmer) {
                ((DevDimmer) dev).setStatus(issDev.getParamValueByKey("status").equalsIgnoreCase("1"));
                ((DevDimmer) dev).setDimValue(Integer.valueOf(issDev.getParamValueByKey("level")));
                IHUtils.logDebug(TAG, "Device " + issDev.id + " set dim value " + issDev.getParamValueByKey("level"));
                if (issDev.getParamByKey("energy") != null) {
                    try {
                        ((DevDimmer) dev).setCurPower(Double.parseDouble(issDev.getParamValueByKey("energy")));
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "Could not update energy on device " + dev.getRawId(), e);
                    }
                }
            } else if (dev instanceof DevShutter) {
                ((DevShutter) dev).setPosition(Integer.valueOf(issDev.getParamValueByKey("level")));
            } else if (dev instanceof ASecuritySensor) {
                ((ASecuritySensor) dev).setArmed(issDev.getParamValueByKey("armed").equalsIgnoreCase("1"));
                ((ASecuritySensor) dev).setTripped(issDev.getParamValueByKey("tripped").equalsIgnoreCase("1"));
                // lasttrip is optional, but when present it must parse as a long, or the outer
                // catch aborts the update.
                if (issDev.getParamByKey("lasttrip") != null) {
                    ((ASecuritySensor) dev).setLastTrip(Long.valueOf(issDev.getParamValueByKey("lasttrip")));
                }
            } else if (dev instanceof DevElectricity) {
                ((DevElectricity) dev).setCurPower(Double.valueOf(issDev.getParamValueByKey("watts")));
                ((DevElectricity) dev).setConsoTotal(Double.valueOf(issDev.getParamValueByKey("consototal")));
            } else if (dev instanceof DevGenericSensor) {
                ((DevGenericSensor) dev).setValue(issDev.getParamValueByKey("value"));
            } else if (dev instanceof DevHygrometry) {
                ((DevHygrometry) dev).setValue(Double.valueOf(issDev.getParamValueByKey("value")));
            } else if (dev instanceof DevTempHygro) {
                // Each half updates only when its param exists, so a missing humidity still lets
                // the temperature through.
                DeviceParam temp = issDev.getParamByKey("temp");
                DeviceParam humidity = issDev.getParamByKey("hygro");
                if (temp != null) {
                    ((DevTempHygro) dev).setTempValue(Double.valueOf(temp.value));
                }
                if (humidity != null) {
                    ((DevTempHygro) dev).setHygroValue(Double.valueOf(humidity.value));
                }
            } else if (dev instanceof DevLock) {
                ((DevLock) dev).setStatus(issDev.getParamValueByKey("status").equalsIgnoreCase("1"));
            } else if (dev instanceof DevLuminosity) {
                ((DevLuminosity) dev).setValue(Double.valueOf(issDev.getParamValueByKey("value")));
            } else if (dev instanceof DevMultiSwitch) {
                ((DevMultiSwitch) dev).setStatus(issDev.getParamValueByKey("value"));
            } else if (dev instanceof DevNoise) {
                ((DevNoise) dev).setValue(Double.valueOf(issDev.getParamValueByKey("value")));
            } else if (dev instanceof DevPressure) {
                ((DevPressure) dev).setValue(Double.valueOf(issDev.getParamValueByKey("value")));
            } else if (dev instanceof DevRain) {
                ((DevRain) dev).setInstantRain(Double.valueOf(issDev.getParamValueByKey("value")));
                ((DevRain) dev).setAccuRain(Double.valueOf(issDev.getParamValueByKey("accumulation")));
            } else if (dev instanceof DevSwitch) {
                ((DevSwitch) dev).setStatus(issDev.getParamValueByKey("status").equalsIgnoreCase("1"));
                if (issDev.getParamByKey("energy") != null) {
                    try {
                        ((DevSwitch) dev).setCurPower(Double.parseDouble(issDev.getParamValueByKey("energy")));
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "Could not update energy on device " + dev.getRawId(), e);
                    }
                }
            } else if (dev instanceof DevTemperature) {
                ((DevTemperature) dev).setValue(Double.valueOf(issDev.getParamValueByKey("value")));
            } else if (dev instanceof DevUV) {
                ((DevUV) dev).setValue(Double.valueOf(issDev.getParamValueByKey("value")));
            } else if (dev instanceof DevWind) {
                ((DevWind) dev).setValue(Double.valueOf(issDev.getParamValueByKey("speed")));
                ((DevWind) dev).setDirection(Double.valueOf(issDev.getParamValueByKey("direction")));
            } else if (dev instanceof DevThermostat) {
                ((DevThermostat) dev).setCurTemp(Double.valueOf(issDev.getParamValueByKey("curtemp")));
                ((DevThermostat) dev).setSetPoint(0, Double.valueOf(issDev.getParamValueByKey("cursetpoint")), false);
                // The second setpoint, the energy and fan modes and the setpoint index are applied
                // only when non-empty. The current temperature, first setpoint and mode are always
                // set.
                if (!(issDev.getParamValueByKey("cursetpoint1").equals(""))) {
                    ((DevThermostat) dev).setSetPoint(1, Double.valueOf(issDev.getParamValueByKey("cursetpoint1")), false);
                }
                ((DevThermostat) dev).setMode(issDev.getParamValueByKey("curmode"));
                if (!(issDev.getParamValueByKey("curenergymode").equals(""))) {
                    ((DevThermostat) dev).setEnergy(issDev.getParamValueByKey("curenergymode"));
                }
                if (!(issDev.getParamValueByKey("curfanmode").equals(""))) {
                    ((DevThermostat) dev).setFan(issDev.getParamValueByKey("curfanmode"));
                }
                // The index arrives as text and must be an integer, or the whole update stops.
                if (!(issDev.getParamValueByKey("cursetpointindex").equals(""))) {
                    ((DevThermostat) dev).setCurSetPointIndex(Integer.parseInt(issDev.getParamValueByKey("cursetpointindex")));
                }
            } else if (dev instanceof DevPlayer) {
                // Progress needs both position and duration, so position "30" and duration "240"
                // give setPlayerProgressValue(30.0, 240.0).
                if (!(issDev.getParamValueByKey("duration").equals("")) && !(issDev.getParamValueByKey("position").equals(""))) {
                    ((DevPlayer) dev).setPlayerProgressValue(Double.valueOf(issDev.getParamValueByKey("position")), Double.valueOf(issDev.getParamValueByKey("duration")));
                }
                if (!(issDev.getParamValueByKey("volume").equals(""))) {
                    ((DevPlayer) dev).setPlayerVolumeValue(Double.valueOf(issDev.getParamValueByKey("volume")));
                }
                ((DevPlayer) dev).setStatusPlayer(issDev.getParamValueByKey("playing").equals("1"));
                ((DevPlayer) dev).setMuted(issDev.getParamValueByKey("mute").equals("1"));
                // Track metadata is rebuilt on every refresh as a new map of four strings and
                // handed to setItem.
                HashMap<String, Object> item = new HashMap<>();
                item.put("title", issDev.getParamValueByKey("title"));
                item.put("artist", issDev.getParamValueByKey("artist"));
                item.put("album", issDev.getParamValueByKey("album"));
                item.put("thumbnail", issDev.getParamValueByKey("thumbnail"));
                ((DevPlayer) dev).setItem(item);
            }
            // The icon override is reapplied on each refresh, after the type branch.
            if (issDev.getParamByKey("defaultIcon") != null) {
                dev.setParam("defaultIcon", issDev.getParamValueByKey("defaultIcon"));
            }
        } catch (Exception e) {
            // Failures are logged at info level, and the refresh moves on to the next device.
            IHUtils.logInfoWithThrowable(TAG, "Unable to update device " + issDev.id, e);
        }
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

    /**
     * Decodes the drawable resource anew on every call.
     */
    @Override
    public Bitmap getIconBitmap() {
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
    }

    @Override
    public Class<?> getWizardClass() {
        return CONN_WIZARD;
    }

    /**
     * Drops the in-memory definitions and removes the stored JSON, so the next getGroups or
     * getDevices call fetches from the server. commit writes synchronously.
     */
    @Override
    public void clearCache() {
        definitions = null;
        strDefinitions = null;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("iss_definitions");
        editor.commit();
    }

    /**
     * Persists the definitions JSON after the base preferences. It is skipped when either field is
     * null, so a cleared cache is not written back.
     */
    @Override
    public void savePrefs() {
        super.savePrefs();
        if (definitions != null && strDefinitions != null) {
            SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("iss_definitions", strDefinitions);
            editor.commit();
        }
    }

    /**
     * Fills definitions. With forceCache false and no pending reload, it first tries the stored
     * JSON, and on a missing entry or parse error it fetches from the server. Returns true only
     * for a server fetch that produced a device array; a copy read from preferences returns false.
     * Fetched data is kept in memory here and reaches preferences only through savePrefs.
     */
    private boolean getDefinitions(boolean forceCache) {
        ObjectMapper mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Cleared first so that a failure leaves null rather than a stale snapshot, which
        // getDevices relies on to throw.
        definitions = null;
        if (!forceCache && !mForceFullDataReload) {
            // Try to read the definitions from the preferences instead of getting them from the ISS
            SharedPreferences settings = getSharedPreferences();
            // strDefinitions keeps the stored text even when parsing it fails below.
            strDefinitions = settings.getString("iss_definitions", "");
            if (!(strDefinitions.equals(""))) {
                IHUtils.logInfo(TAG, "Getting Definitions from prefs...");
                try {
                    definitions = mapper.readValue(strDefinitions, Definitions.class);
                } catch (Exception e) {
                    IHUtils.logInfoWithThrowable(TAG, "Error getting Definitions from preference", e);
                }
            }
        }
        if (definitions == null) {
            // getDefinitionsImpl always returns an object, even when both requests failed. A
            // result without devices is therefore discarded and mForceFullDataReload stays set,
            // so the next call fetches again.
            definitions = getDefinitionsImpl(forceCache);
            if (definitions != null && definitions.devices != null) {
                // The text kept for persisting is the JSON serialized in getDefinitionsImpl, not a
                // raw server response.
                strDefinitions = definitions.jsonContent;
                mForceFullDataReload = false;
                return true;
            }
            definitions = null;
        }
        return false;
    }

    /**
     * Fetches rooms, then devices, under configLock and assembles them into a new Definitions. A
     * failed request only logs and leaves its array null, so a result can hold rooms without
     * devices. A JSON error stops at that step and returns what was filled so far. The assembled
     * object is serialized into jsonContent for caching.
     */
    private Definitions getDefinitionsImpl(boolean forceCache) {
        Definitions defs = new Definitions();
        ObjectMapper mapper = new ObjectMapper().configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        IHUtils.logInfo(TAG, "Getting ISS definitions...");
        synchronized (configLock) {
            // Get infos from the ISS.
            this.definitions = null;
            try {
                String strRoomsInfos = sendRequestToISS("rooms", false);
                // Get infos from the ISS.
                if (strRoomsInfos != null) {
                    Rooms rooms = mapper.readValue(strRoomsInfos, Rooms.class);
                    if (rooms != null) {
                        defs.rooms = rooms.rooms;
                    }
                } else {
                    IHUtils.logDebug(TAG, mIHm.getContext().getString(AppResources.StringRes.error_iss_data));
                }
                String strDevicesInfos = sendRequestToISS("devices", false);
                if (strDevicesInfos != null) {
                    Devices devices = mapper.readValue(strDevicesInfos, Devices.class);
                    if (devices != null) {
                        defs.devices = devices.devices;
                    }
                } else {
                    IHUtils.logDebug(TAG, mIHm.getContext().getString(AppResources.StringRes.error_iss_data));
                }
                if (defs != null) {
                    defs.jsonContent = mapper.writeValueAsString(defs);
                }
            } catch (Exception e) {
                IHUtils.logInfoWithThrowable(TAG, "Error getting definitions from ISS", e);
            }

            return defs;
        }
    }

    /**
     * Probes a server with the given hosts and credentials by reading "system". It bypasses
     * sendRequestToISS, so there is no local retry. Any failure, including a non-200 reply (which
     * makes readValue fail on null content) or an unparsable body, returns null.
     */
    public SystemInfo testConnection(String localAddress, String remoteAddress, String login, String password) {
        SystemInfo sysInfos = null;
        ObjectMapper mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            // The host is still chosen by constructURL, so in remote mode the remote address is
            // tested when one is given.
            HttpGet get = new HttpGet(constructURL(localAddress, remoteAddress, "system", false));
            String strSystemInfos = sendRequestToISSRaw(login, password, get);
            sysInfos = mapper.readValue(strSystemInfos, SystemInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logInfoWithThrowable(TAG, "Error trying to connect to ISS", e);
        }
        return sysInfos;
    }

    /**
     * Uses the hosts read from this connector's preferences.
     */
    private String constructURL(String methodPath, boolean forceNoFallback) {
        return constructURL(this.issLocalHost, this.issRemoteHost, methodPath, forceNoFallback);
    }

    /**
     * Picks the remote host when running remotely or when forceNoFallback is true, provided a
     * remote host is set, and the local one otherwise. A trailing slash is added if absent, so
     * "myhost" with "devices" gives "myhost/devices", and "myhost/" gives the same.
     */
    private String constructURL(String localHost, String remoteHost, String methodPath, boolean forceNoFallback) {
        if ((isRemoteImpl() || forceNoFallback) && remoteHost != null && !remoteHost.equals("")) {
            localHost = remoteHost;
        }

        if (!localHost.endsWith("/")) {
            localHost += "/";
        }
        return localHost + methodPath;
    }

    /**
     * Sends one GET and returns the body, or null on any failure. A null local result triggers
     * failedLocal and a recursive retry only when the call is not forced, the mode is not remote,
     * local tries remain, mConnectionMode is 0 and auto fallback is on.
     */
    private String sendRequestToISS(String methodPath, boolean forceNoFallback) {
        String strContent = null;
        String urlString = constructURL(methodPath, forceNoFallback);
        IHUtils.logDebug(TAG, "Sending req to iss " + urlString);
        HttpGet get;
        try {
            // An unparsable URL string makes HttpGet throw; that becomes a null result without any
            // request being sent.
            get = new HttpGet(urlString);
        } catch (Exception e) {
            return strContent;
        }

        strContent = sendRequestToISSRaw(this.issLogin, this.issPass, get);
        if (strContent == null && !forceNoFallback && !isRemoteImpl() && mLocalTry > 0 && mConnectionMode == 0 && issAutoFallback) {
            failedLocal();
            IHUtils.logError(TAG, "Failed local iss command. Retrying " + mLocalTry + " times before going to remote mode");
            // Retry until the local tries are exhausted.
            strContent = sendRequestToISS(methodPath, forceNoFallback);
        }
        return strContent;
    }

    /**
     * Executes one request with a fresh client using issSocketTimeout, and closes the client in
     * finally. Only a 200 reply yields a body, decoded as UTF-8; other codes and exceptions are
     * logged and give null.
     */
    private String sendRequestToISSRaw(String login, String password, HttpRequestBase req) {
        String strContent = null;
        IHHttpClient httpClient = new IHHttpClient(issSocketTimeout, false, false, mIHm.getContext(), mPrefix);
        // Preemptive basic auth is set only when both login and password are non-empty; otherwise
        // the request is sent without credentials.
        if (login != null && password != null && !login.equals("") && !password.equals("")) {
            httpClient.setCredentials(login, password);
            httpClient.setPreemtiveBasicAuth(true);
        }
        try {
            HttpResponse response = httpClient.execute(req);
            if (response.getStatusLine().getStatusCode() == 200) {
                strContent = EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                IHUtils.logError(TAG, "Error executing request " + req.getURI().toString() + " + response code " + response.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            IHUtils.logInfoWithThrowable(TAG, "Error executing request", e);
        } finally {
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (Exception e) {
                    IHUtils.logInfoWithThrowable(TAG, "issue while closing resources", e);
                }
            }
        }
        return strContent;
    }

    /**
     * Starts polling once; calls made while already refreshing do nothing. The first run comes 500
     * ms after the call, not after refreshRate. With a rate under 500 no run is posted, yet
     * mRefreshing still turns true.
     */
    @Override
    public void startRefresh() {
        if (!mRefreshing) {
            if (mRefreshHandler == null) {
                // Created on the calling thread, so later posts run on that thread's looper.
                mRefreshHandler = new Handler();
            }
            // Launch the refresh runnable to be run in 0.5sec   (if refresh==0sec, it won't be started again).
            if (refreshRate >= 500) {
                mRefreshHandler.postDelayed(mRefreshRunnable, 500);
            }
            mRefreshing = true;
        }
    }

    /**
     * Removes pending runs and clears mRefreshing. A refresh already in flight still completes,
     * and its onPostExecute then sees the cleared flag and does not repost.
     */
    @Override
    public void stopRefresh() {
        // Stop the refresh handler.
        if (mRefreshHandler != null && mRefreshRunnable != null) {
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }
        mRefreshing = false;
    }

    /**
     * Fire-and-forget variant with no feedback callback.
     */
    private boolean executeISSAction(String deviceId, String action, String param) {
        return executeISSAction(deviceId, action, param, null);
    }

    /**
     * Runs an action synchronously on the calling thread. Returns true only when the server
     * replies and the reply parses to an ActionFeedback whose success is true; a failed request,
     * bad JSON or an encoding error gives false.
     */
    private boolean executeISSActionSync(String deviceId, String action, String param) {
        ObjectMapper mapper = IHUtils.createJsonMapper();
        ActionFeedback feedback;
        Boolean success = Boolean.FALSE;
        try {
            // Each segment is URL-encoded, and a space is sent as "%20". For example, id
            // "12", action "setStatus" and param "1" give "devices/12/action/setStatus/1". A null
            // param omits the last segment.
            String methodPath = "devices/" + URLEncoder.encode(deviceId, "UTF-8").replace("+", "%20") + "/action/" + URLEncoder.encode(action, "UTF-8").replace("+", "%20");
            // URLEncoder turns a literal "+" into "%2B" before the replacement, so only encoded
            // spaces become "%20".
            if (param != null) {
                methodPath += "/" + URLEncoder.encode(param, "UTF-8").replace("+", "%20");
            }
            IHUtils.logDebug(TAG, "Action " + methodPath);
            String strAction = sendRequestToISS(methodPath, false);
            if (strAction != null) {
                feedback = mapper.readValue(strAction, ActionFeedback.class);
                if (feedback != null && feedback.success) {
                    success = Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            success = Boolean.FALSE;
        }
        return success;
    }

    /**
     * Runs executeISSActionSync in the background and reports its result through fb, when fb is
     * non-null, as success with a null second argument. It always returns true at once, so the
     * boolean the capability methods return means only that the action was launched.
     */
    private boolean executeISSAction(String deviceId, String action, String param, IDeviceActionFeedback fb) {
        new IHAsyncTask<Object, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... params) {
                // Arguments arrive positionally from launch in the order deviceId, action, param,
                // fb, and these casts depend on that order.
                String deviceId = (String) params[0];
                String action = (String) params[1];
                String param = (String) params[2];
                callback = (IDeviceActionFeedback) params[3];
                return executeISSActionSync(deviceId, action, param);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (callback != null) {
                    callback.deviceActionFeedback(success, null);
                }
            }
        }.launch(deviceId, action, param, fb);
        return true;
    }

    @Override
    public boolean setSwitchStatus(DevSwitch deviceSwitch, boolean newStatus) {
        // "1" means on and "0" means off; the same encoding is used for locks and arming.
        return executeISSAction(deviceSwitch.getRawId(), "setStatus", newStatus ? "1" : "0");
    }

    @Override
    public boolean setShutterPosition(DevShutter deviceShutter, Integer position) {
        // For example, position 40 sends "setLevel" with "40".
        return executeISSAction(deviceShutter.getRawId(), "setLevel", position.toString());
    }

    @Override
    public boolean launchScene(DevScene scene) {
        // Unlike the other commands, this runs synchronously and returns the server's success
        // flag, blocking the caller until the request ends.
        return executeISSActionSync(scene.getRawId(), "launchScene", null);
    }

    @Override
    public boolean setLockStatusFromUI(DevLock deviceLock, boolean newStatus) {
        return executeISSAction(deviceLock.getRawId(), "setStatus", newStatus ? "1" : "0");
    }

    @Override
    public boolean setDimmerValue(IDimmableDevice deviceDimmer, int newValue) {
        // The cast requires the dimmable argument to also be an IHDevice.
        return executeISSAction(((IHDevice) deviceDimmer).getRawId(), "setLevel", String.valueOf(newValue));
    }

    @Override
    public boolean setMultiSwitchStatus(DevMultiSwitch deviceMultiSwitch, CustomAction action) {
        // The id sent is the trimmed choice text built in getDevices.
        return executeISSAction(deviceMultiSwitch.getRawId(), "setChoice", action.getId());
    }

    @Override
    public boolean setArmed(ASecuritySensor dev, boolean newArmedStatus) {
        return executeISSAction(dev.getRawId(), "setArmed", newArmedStatus ? "1" : "0");
    }

    @Override
    public boolean sendAckAlert(IHDevice dev) {
        // Ack and stop carry no param, so their paths end with the action name.
        return executeISSAction(dev.getRawId(), "setAck", null);
    }

    @Override
    public boolean stopShutter(DevShutter dev) {
        return executeISSAction(dev.getRawId(), "stopShutter", null);
    }

    @Override
    public boolean pulseShutter(DevShutter dev, int upDir) {
        // Only 1 means up; any other value, including 0 or -1, sends "down".
        return executeISSAction(dev.getRawId(), "pulseShutter", upDir == 1 ? "up" : "down");
    }

    @Override
    public boolean setThermostatSetPoint(DevThermostat dev, int index, Double newSetPoint) {
        // Index 1 uses "setSetPoint1", and any other index, including 0, uses "setSetPoint". The
        // value is sent as Double.toString, so 21.5 gives "21.5".
        return executeISSAction(dev.getRawId(), index == 1 ? "setSetPoint1" : "setSetPoint", newSetPoint.toString());
    }

    @Override
    public boolean setThermostatMode(DevThermostat dev, CustomAction mode) {
        // Mode, energy and fan ids are the trimmed names from the comma lists read in getDevices.
        return executeISSAction(dev.getRawId(), "setMode", mode.getId());
    }

    @Override
    public boolean setThermostatEnergyMode(DevThermostat dev, CustomAction energy) {
        return executeISSAction(dev.getRawId(), "setEnergyMode", energy.getId());
    }

    @Override
    public boolean setThermostatFanMode(DevThermostat dev, CustomAction fan) {
        return executeISSAction(dev.getRawId(), "setFanMode", fan.getId());
    }

    /**
     * Builds the snapshot request from the stored device entry at call time: the remote URL in
     * remote mode, the local one otherwise, with no fallback between them. A missing entry, an
     * empty URL or a string that HttpGet rejects gives null.
     */
    @Override
    public HttpGet getCameraSnapshotURL(DevCamera camera) {
        Device issDevice = (Device) camera.getCustomData();
        String urlAsString = "";
        if (issDevice != null) {
            if (isRemoteImpl()) {
                urlAsString = issDevice.getParamValueByKey("remotejpegurl");
            } else {
                urlAsString = issDevice.getParamValueByKey("localjpegurl");
            }
        }
        if (urlAsString != null && !urlAsString.equals("")) {
            try {
                HttpGet get = new HttpGet(urlAsString);
                return get;
            } catch (Exception e) {
                IHUtils.logWarningWithThrowable(TAG, "Error in URL : " + urlAsString, e);
            }
        }
        return null;
    }

    @Override
    public HashMap<String, String> getCameraSnapshotHeaders(DevCamera camera) {
        // No extra headers are sent with snapshot requests.
        return null;
    }

    /**
     * Fetches one dimension's history between start and end as (timestamp, value) pairs. The
     * dimension picks the param key: 3 gives "Watts", 12 "ConsoTotal", 8 "Accumulation", 9 "speed"
     * and any other "value", while a DevTempHygro uses "temp" for 1 and "hygro" for 4. Returns
     * null for a null or non-increasing range, a failed request or bad JSON.
     */
    @Override
    public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice graphableDevice, int dimension, Date start, Date end) {
        List<Map.Entry<Long, Double>> values = null;
        // Get the api key
        String apiKey = "value";
        switch (dimension) {
            case 3:
                apiKey = "Watts";
                break;
            case 12:
                apiKey = "ConsoTotal";
                break;
            case 8:
                apiKey = "Accumulation";
                break;
            case 9:
                apiKey = "speed";
                break;
        }
        // Special edge cases : multi-sensors devices
        if (graphableDevice instanceof DevTempHygro && dimension == 4) {
            apiKey = "hygro";
        }
        if (graphableDevice instanceof DevTempHygro && dimension == 1) {
            apiKey = "temp";
        }

        // Check range validity
        if (start != null && end != null && start.before(end)) {
            // Times are sent as epoch milliseconds from Date.getTime(), and the raw id is inserted
            // unencoded, unlike in action paths. For example, id "12" with dimension 3 gives
            // "devices/12/Watts/histo/<startMillis>/<endMillis>".
            String methodPath = "devices/" + graphableDevice.getRawId() + "/" + apiKey + "/histo/" + start.getTime() + "/" + end.getTime();
            IHUtils.logDebug(TAG, "Getting graph data " + methodPath);
            String strContent = sendRequestToISS(methodPath, false);
            if (strContent != null) {
                ObjectMapper mapper = new ObjectMapper()
                        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                try {
                    Histo histo = mapper.readValue(strContent, Histo.class);
                    if (histo != null && histo.values != null) {
                        // An empty history gives an empty list rather than null.
                        values = new ArrayList<>();
                        for (Point p : histo.values) {
                            values.add(new AbstractMap.SimpleEntry<Long, Double>(p.date, p.value));
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Issue while getting historic data", e);
                }
            }
        }

        return values;
    }

    @Override
    public String getCameraURL(DevCamera camera) {
        // Returns "" when the camera has no stored entry, and otherwise the remote or local stream
        // URL for the current mode.
        Device issDevice = (Device) camera.getCustomData();
        if (issDevice == null) {
            return "";
        }
        return isRemoteImpl() ? issDevice.getParamValueByKey("remotemjpegurl") : issDevice.getParamValueByKey("localmjpegurl");
    }

    @Override
    public boolean getCameraStreamCapability(DevCamera camera) {
        // Stream capability means a non-empty stream URL in the current mode.
        return !getCameraURL(camera).equalsIgnoreCase("");
    }

    @Override
    public boolean getCameraSnapshotCapability(DevCamera camera) {
        // Builds a request only to test it, so a malformed URL counts as no snapshot capability.
        return getCameraSnapshotURL(camera) != null;
    }

    @Override
    public boolean setColorValue(DevRGBLight deviceRGBLight, int newColor) {
        // %08X keeps alpha and all leading zeros, so 0xFFFF0000 gives "ffff0000" and 0x0000FF00
        // gives "0000ff00".
        String hexColor = String.format("%08X", newColor).toLowerCase();
        return executeISSAction(deviceRGBLight.getRawId(), "setColor", hexColor);
    }

    @Override
    public boolean pulse(IHDevice dev) {
        // Only switches can pulse; any other device returns false without a request.
        if (dev instanceof DevSwitch) {
            return executeISSAction(dev.getRawId(), "pulse", null);
        }
        return false;
    }

    @Override
    public boolean setPlayerVolumeSliderValue(DevPlayer dev, Double newValue) {
        if (dev instanceof DevPlayer && newValue != null) {
            // The volume is truncated to an int, so 42.9 sends "42"; a null value sends nothing
            // and returns false.
            return executeISSAction(dev.getRawId(), "setvolume", String.valueOf(newValue.intValue()));
        }
        return false;
    }

    @Override
    public boolean setPlayerProgressSliderValue(DevPlayer dev, Double newValue) {
        if (dev instanceof DevPlayer && newValue != null) {
            // Position is truncated the same way, so 90.5 sends "90".
            return executeISSAction(dev.getRawId(), "setposition", String.valueOf(newValue.intValue()));
        }
        return false;
    }

    @Override
    public boolean setPlayerAction(DevPlayer dev, String action) {
        if (dev instanceof DevPlayer && action != null) {
            // The given action name is lowercased and used directly as the action segment, with no
            // param, so "Play" becomes "play".
            return executeISSAction(dev.getRawId(), action.toLowerCase(), null);
        }
        return false;
    }
}
