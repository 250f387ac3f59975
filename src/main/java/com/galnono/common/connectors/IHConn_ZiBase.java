package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.galnono.common.AppResources;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.ZiBaseWizardActivity;
import com.galnono.common.conf.ZibasePrefsFragment;
import com.galnono.common.connectors.interfaces.IAckableAlertHandler;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.ISceneHandler;
import com.galnono.common.connectors.interfaces.IShutterPositionHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.connectors.interfaces.IThermostatHandler;
import com.galnono.common.connectors.interfaces.IThermostatModeHandler;
import com.galnono.common.connectors.zibase.ZiBaseDiscovered;
import com.galnono.common.connectors.zibase.ZiCamera;
import com.galnono.common.connectors.zibase.ZiCameras;
import com.galnono.common.connectors.zibase.ZiDevice;
import com.galnono.common.connectors.zibase.ZiDeviceDescription;
import com.galnono.common.connectors.zibase.ZiDeviceValues;
import com.galnono.common.connectors.zibase.ZiMacro;
import com.galnono.common.connectors.zibase.ZiSensors;
import com.galnono.common.connectors.zibase.ZiThermostat;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevCO2Alert;
import com.galnono.common.devices.DevCameraZiBase;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.DevFlood;
import com.galnono.common.devices.DevGasAlert;
import com.galnono.common.devices.DevMotion;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevUV;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.simpleframework.xml.core.Persister;

/**
 * Connector for ZiBase, working either locally or through the remote server.
 * The implemented handler interfaces provide the device handling methods (like state sync etc...)
 * for the devices of this connector.
 */
public class IHConn_ZiBase extends IHConnector implements IAckableAlertHandler, IDimmerHandler,
        IGraphableHandler, ISceneHandler, IShutterPositionHandler, ISwitchHandler,
        IThermostatHandler, IThermostatModeHandler {

    // Connector basic informations
    public static final String CONN_NAME = "ZiBase";
    public static final String CONN_SHORTNAME = "ZB";
    public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_zibase_description;
    public static final Class<?> CONN_WIZARD = ZiBaseWizardActivity.class;
    public static int CONN_ICON = AppResources.DrawableRes.system_zodianet;
    public static int CONN_PREFRESOURCE = AppResources.LayoutIds.prefs_zibase;

    private static final String TAG = "IH_Conn_Zibase";
    /**
     * Number of remote refresh cycles run at the configured rate before the refresh loop drops to
     * a fixed 30000 ms delay; the constructor and startRefresh reset remoteRefreshCounter to this
     * value.
     */
    private static final int remoteRefreshCounterMax = 20;

    /**
     * Remote server host and hub device id, both used in every remote URL; ziDevice also becomes
     * part of mPrefix, so every unique id this connector builds changes if the device id changes.
     */
    public String ziServer;
    public String ziDevice;
    private String ziLogin;
    private String ziPassword;
    /**
     * Token paired with ziDevice for remote calls; getDeviceAndToken fetches both from ziLogin and
     * ziPassword when either is empty, and saveSettings stores them.
     */
    private String ziToken;
    /**
     * Local hub address; an empty value makes isRemoteImpl return true, so every request then goes
     * to ziServer.
     */
    private String ziIp;
    private String ziLocalPort;
    /**
     * When true, descriptor entries and macros with no directory go into the default group; when
     * false they are skipped entirely.
     */
    private boolean ziShowNoroom;
    /**
     * Delay between refresh cycles as passed to postDelayed, in milliseconds; any value under 500
     * keeps the refresh loop from starting or continuing.
     */
    private int refreshRate;
    /**
     * Parsed hub descriptions; a null ziDevDesc makes getDevices and getGroups fetch the
     * descriptor again.
     */
    public ZiDeviceDescription ziDevDesc = null;
    private ZiSensors ziSensors = null;
    public ZiCameras ziCameras = null;
    /**
     * Raw XML of the last network fetch for each description, kept only so savePrefs can store it;
     * objects read back from preferences leave these null.
     */
    private String ziDevDescXml = null;
    private String ziSensorsXml = null;
    private String ziCamerasXml = null;

    /**
     * Security sensors updated during the current refresh cycle; refreshDevicesStatus uses it to
     * decide which motion and door sensors to reset to untripped.
     */
    private List<IHDevice> modifiedAck = null;

    public IHConn_ZiBase(IHMain ihm) {
        this(ihm, null);
    }

    /**
     * Loads login, device, token, IP, server, port and the no-room flag from the preferences file
     * named by mUniqueId; missing keys give empty strings, port "80", the server default from
     * resources and showing unsorted devices.
     */
    public IHConn_ZiBase(IHMain ihm, String prefix) {
        super(ihm, prefix);
        prefFragmentClass = ZibasePrefsFragment.class;
        remoteRefreshCounter = remoteRefreshCounterMax;

        modifiedAck = new ArrayList<>();

        SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        ziLogin = prefs.getString("zibase_login", "");
        ziPassword = prefs.getString("zibase_password", "");
        ziDevice = prefs.getString("zibase_device", "");
        ziToken = prefs.getString("zibase_token", "");
        ziIp = prefs.getString("zibase_ip", "");
        ziServer = prefs.getString("zibase_server", getIHMain().getContext().getString(AppResources.StringRes.pref_zibase_server_default));
        ziLocalPort = prefs.getString("zibase_localport", "80");
        ziShowNoroom = prefs.getBoolean("zibase_shownoroom", true);
        setCommonParameters(prefs);
        // Replaces the prefix set by super, so ids look like ZB_<device>_D_<devid>; every lookup
        // in this class relies on this exact form.
        mPrefix = "ZB_" + ziDevice + "_";

        reinitRefreshRate(prefs);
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
    public Bitmap getIconBitmap() {
        // Decodes a new Bitmap from the drawable resource on every call.
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
    }
    
    @Override
    public Class<?> getWizardClass() {
        return CONN_WIZARD;
    }
    
    @Override
    public String getDescription() { return mIHm.getContext().getString(CONN_DESCRIPTION); }

    /**
     * Reads "zibase_refresh" (default "5 seconds") through readRefreshPref; passing null opens the
     * preferences file here, which is how startRefresh discards the 30000 ms slowdown.
     */
    private void reinitRefreshRate(SharedPreferences prefs) {
        if (prefs == null) {
            prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        }
        refreshRate = readRefreshPref(prefs, "zibase_refresh", "5 seconds");
    }

    /**
     * Builds app devices from the descriptor's devices, macros and thermostats plus the cameras,
     * and registers each with mIHm. A forced call resets local failures and refetches everything;
     * otherwise a descriptor already in memory is reused. If no descriptor is available nothing is
     * added and mShouldReload is left unchanged.
     */
    @Override
    public void getDevices(boolean forceRefresh) throws ConnectorException {
        if (forceRefresh) { resetLocalFails(); }
        // getDevicesDescriptor throws ConnectorException on a network failure, so nothing below
        // runs in that case.
        if (ziDevDesc == null || forceRefresh) { getDevicesDescriptor(forceRefresh); }

        if (ziDevDesc != null) {

            // Device handling
            if (ziDevDesc.zidevices != null) {
                for (ZiDevice zd : ziDevDesc.zidevices) {
                    IHGroup g = null;
                    // Entries with a directory join the group getGroups registered for it; if that
                    // group is not found, g stays null and the entry is skipped.
                    if (zd.directory != null && !zd.directory.equals("")) {
                        g = mIHm.findGroupFromUniqueID(mPrefix + "G_" + zd.directory);
                    } else if (ziShowNoroom) {
                        g = mIHm.getOrCreateDefaultGroup();
                    }

                    // Names starting with an underscore are never turned into devices, whatever
                    // their type.
                    if (g != null && !zd.name.startsWith("_")) {
                        if (zd.type.equals("receiverXDom")) {
                            // Ids use D_ plus devid, or DZ_ when the protocol is "6";
                            // updateDeviceStatus rebuilds the same D_ or DZ_ form from the bit
                            // tables, so the two must stay in step.
                            String uid = "D_";
                            if (zd.protocol != null && zd.protocol.equals("6")) {
                                uid = "DZ_";
                            }

                            // Shutter images give a DevShutter; an m2 of the dimmer module type
                            // marks it dim capable, which is what lets setShutterPosition send
                            // partial positions.
                            if (zd.image.equals("logotype_VoletsRoulants.png") ||
                                    zd.image.equals("logotype_Stores.png")) { // Shutters
                                DevShutter ds = new DevShutter(this, mPrefix + uid + zd.devid);
                                if (zd.m2 != null && zd.m2.equals("Chacon_dim")) {
                                    ds.setDimCapable(true);
                                } else {
                                    ds.setDimCapable(false);
                                }
                                // Shutters get no stop or pulse actions; anti flip flop is set on
                                // every switch-like device created from the descriptor.
                                ds.setStopCapable(false);
                                ds.setPulseCapable(false);
                                ds.setSystemName(zd.name);
                                ds.setRawId(String.valueOf(zd.devid));
                                ds.setCustomData(zd);
                                ds.addGroup(g);
                                ds.setAntiFlipFlop(true);
                                mIHm.addDevice(ds);

                            } else if (zd.m2 != null && zd.m2.equals("Chacon_dim")) { // Chacon DIMMER
                                DevDimmer dev = new DevDimmer(this, mPrefix + uid + zd.devid);
                                dev.setSystemName(zd.name);
                                dev.setRawId(String.valueOf(zd.devid));
                                dev.setCustomData(zd);
                                dev.addGroup(g);
                                dev.setAntiFlipFlop(true);
                                mIHm.addDevice(dev);

                            } else { // Light switches
                                DevSwitch dev = new DevSwitch(this, mPrefix + uid + zd.devid);
                                dev.setSystemName(zd.name);
                                dev.setRawId(String.valueOf(zd.devid));
                                dev.setCustomData(zd);
                                dev.addGroup(g);
                                dev.setAntiFlipFlop(true);
                                mIHm.addDevice(dev);
                            }

                        } else if (zd.type.equals("COMMANDE2")) {
                            // Command entries have no devid, so both the id and the raw id come
                            // from the absolute hash of the name; renaming such an entry gives a
                            // new device. refreshDevicesStatus drives these switches from c1 and
                            // c2 variable events, not from the bit tables.
                            DevSwitch dev = new DevSwitch(this, mPrefix + "D_"
                                    + String.valueOf(Math.abs(zd.name.hashCode())));
                            dev.setSystemName(zd.name);
                            dev.setRawId(String.valueOf(Math.abs(zd.name.hashCode())));
                            dev.setCustomData(zd);
                            dev.addGroup(g);
                            dev.setAntiFlipFlop(true);
                            mIHm.addDevice(dev);
                        } else if (zd.type.equals("transmitter")) {

                            ASecuritySensor ass;

                            // The sensor class is chosen by substring of the image name, tested in
                            // this order; any image that matches none of them becomes a DevDoor.
                            if (zd.image.contains("Presence")) {
                                ass = new DevMotion(this, mPrefix + "D_" + zd.devid);
                            } else if (zd.image.contains("Fumee")) {
                                ass = new DevSmoke(this, mPrefix + "D_" + zd.devid);
                            } else if (zd.image.contains("Eau")) {
                                ass = new DevFlood(this, mPrefix + "D_" + zd.devid);
                            } else if (zd.image.contains("Gaz")) {
                                ass = new DevGasAlert(this, mPrefix + "D_" + zd.devid);
                            } else if (zd.image.contains("CO2")) {
                                ass = new DevCO2Alert(this, mPrefix + "D_" + zd.devid);
                            } else {
                                ass = new DevDoor(this, mPrefix + "D_" + zd.devid);
                            }

                            // Every transmitter is armed and ackable, so sendAckAlert can be used
                            // on it; its ZiDevice is kept as custom data.
                            ass.setArmed(true);
                            ass.setAckable(true);
                            ass.setCustomData(zd);
                            ass.setSystemName(zd.name);
                            ass.setRawId(String.valueOf(zd.devid));
                            ass.addGroup(g);

                            mIHm.addDevice(ass);

                        } else if (zd.type.equals("temperature")) {

                            DevTempHygro dth = new DevTempHygro(this, mPrefix + "D_" + zd.devid);
                            dth.setSystemName(zd.name);
                            dth.setRawId(String.valueOf(zd.devid));
                            dth.addGroup(g);
                            // Temperature/humidity devices get three graph dimensions and, unlike
                            // the switch-like devices, no custom data, so code that reads
                            // getCustomData cannot assume a ZiDevice for them.
                            dth.addGraphDimension(new GraphDimension(dth, 1, 1, true));
                            dth.addGraphDimension(new GraphDimension(dth, 1, 4));
                            dth.addGraphDimension(new GraphDimension(dth, 2, 10));
                            mIHm.addDevice(dth);

                        } else if (zd.type.equals("power")) {

                            DevElectricity de = new DevElectricity(this, mPrefix + "D_" + zd.devid);
                            de.setSystemName(zd.name);
                            de.setRawId(String.valueOf(zd.devid));
                            de.addGroup(g);
                            de.addGraphDimension(new GraphDimension(de, 1, 3, true));
                            de.addGraphDimension(new GraphDimension(de, 2, 3));
                            mIHm.addDevice(de);

                        } else if (zd.type.equals("rain")) {

                            DevRain dr = new DevRain(this, mPrefix + "D_" + zd.devid);
                            dr.setSystemName(zd.name);
                            dr.setRawId(String.valueOf(zd.devid));
                            dr.addGroup(g);
                            dr.addGraphDimension(new GraphDimension(dr, 1, 8, true));
                            dr.addGraphDimension(new GraphDimension(dr, 2, 8));
                            mIHm.addDevice(dr);

                        } else if (zd.type.equals("light")) {

                            DevUV uv = new DevUV(this, mPrefix + "D_" + zd.devid);
                            uv.setSystemName(zd.name);
                            uv.setRawId(String.valueOf(zd.devid));
                            uv.addGroup(g);
                            uv.addGraphDimension(new GraphDimension(uv, 1, 15, true));
                            uv.addGraphDimension(new GraphDimension(uv, 2, 15));
                            // UV and wind set a unit label through updateUnitFromBox with the same
                            // index as their graph dimensions.
                            uv.updateUnitFromBox(15, " UV");
                            mIHm.addDevice(uv);

                        } else if (zd.type.equals("wind")) {

                            DevWind dw = new DevWind(this, mPrefix + "D_" + zd.devid);
                            dw.setSystemName(zd.name);
                            dw.setRawId(String.valueOf(zd.devid));
                            dw.addGroup(g);
                            dw.updateUnitFromBox(9, "m/s");
                            dw.addGraphDimension(new GraphDimension(dw, 1, 9, true));
                            dw.addGraphDimension(new GraphDimension(dw, 2, 9));
                            mIHm.addDevice(dw);

                        } else {
                            IHUtils.logWarning(TAG, "Ignoring unimplemented device type '" + zd.type + "'");
                        }
                    }
                }
            }

            // Macro handling
            if (ziDevDesc.zimacros != null) {
                for (ZiMacro zm : ziDevDesc.zimacros) {
                    IHGroup g = null;
                    if (zm.directory != null && !zm.directory.equals("")) {
                        g = mIHm.findGroupFromUniqueID(mPrefix + "G_" + zm.directory);
                    } else if (ziShowNoroom) {
                        g = mIHm.getOrCreateDefaultGroup();
                    }

                    // Macros become DevScene devices whose raw id is the macro id, which
                    // launchScene sends as idMacro or in the local "LM" command; they follow the
                    // same group and underscore rules as devices.
                    if (g != null && !zm.name.startsWith("_")) {
                        DevScene ds = new DevScene(this, mPrefix + "D_" + zm.id);
                        ds.setSystemName(zm.name);
                        ds.setRawId(String.valueOf(zm.id));
                        ds.addGroup(g);
                        mIHm.addDevice(ds);
                    }
                }
            }

            // Thermostat handling
            if (ziDevDesc.zithermos != null) {

                // Every thermostat goes into the default group whatever its directory, so the
                // group is looked up once before the loop.
                IHGroup g = mIHm.getOrCreateDefaultGroup();

                for (ZiThermostat zsh : ziDevDesc.zithermos) {

                    if (g != null) {
                        // The id uses the raw hashCode of the name, sign included, unlike the
                        // command devices; the name itself is the raw id.
                        DevThermostat thermo = new DevThermostat(this, mPrefix + "T_" + String.valueOf(zsh.getName().hashCode()));
                        thermo.setStep(0.5);
                        thermo.setSystemName(zsh.getName());
                        thermo.setRawId(zsh.getName());
                        // Dual set points map to index 0 and 1, matching getSetPoint1Var and
                        // getSetPoint2Var in setThermostatSetPoint and refreshDevicesStatus.
                        thermo.setModeCapable(true);
                        thermo.setFanCapable(false);
                        thermo.setEnergyCapable(false);
                        thermo.setDualSetPointsCapable(true);

                        // Adding the modes
                        thermo.addAvailableMode("0", "Auto");
                        // Mode ids are the numbers written to the mode variable: setThermostatMode
                        // parses the chosen id as an integer, and refreshDevicesStatus passes the
                        // variable's string straight to setMode, so ids stay plain decimal
                        // strings.
                        thermo.addAvailableMode("5", "Arrêt");
                        thermo.addAvailableMode("6", "Hors gel");
                        thermo.addAvailableMode("16", "Jour");
                        thermo.addAvailableMode("32", "Jour tmp");
                        thermo.addAvailableMode("48", "Nuit");
                        thermo.addAvailableMode("64", "Nuit tmp");

                        // And associated ZiBase info
                        thermo.setCustomData(zsh);
                        thermo.setAntiFlipFlop(true);
                        thermo.addGroup(g);
                        mIHm.addDevice(thermo);
                    }
                }
            }

            // Camera handling
            if (ziCameras != null && ziCameras.cameras != null) {
                for (ZiCamera zc : ziCameras.cameras) {
                    // Cameras without a directory are looked up under "NoGroup", and the change is
                    // written back into the ZiCamera; a camera is added only when its group is
                    // registered.
                    if (zc.directory == null || zc.directory.equals("")) {
                        zc.directory = "NoGroup";
                    }
                    IHGroup group = mIHm.findGroupFromUniqueID(mPrefix + "G_" + zc.directory);

                    if (group != null) {
                        DevCameraZiBase cam = new DevCameraZiBase(this, mPrefix + "C_" + zc.num);
                        cam.setSystemName("Camera " + zc.num);
                        cam.setRawId(zc.num);
                        cam.setCamIds(zc.cameraId, zc.cameraId2);
                        try {
                            // A camip that does not parse as a long leaves the camera IP unset;
                            // the exception is swallowed.
                            cam.setCamIP(Long.parseLong(zc.camip));
                        } catch (Exception e) {}
                        cam.addGroup(group);
                        mIHm.addDevice(cam);
                    }
                }
            }

            // Counts every device of this connector held by mIHm, not only those added in this
            // call.
            setLastNbDevices(mIHm.getDevicesFromConnector(this).size());

            mShouldReload = false;
        }
    }

    /**
     * Creates one IHGroup per distinct non-empty directory found in devices and macros, skipping
     * ids already registered, so repeated calls add no duplicates. Cameras and thermostats are not
     * consulted, so a "NoGroup" group exists only if a device or macro uses that directory name.
     */
    @Override
    public void getGroups(boolean forceRefresh) throws ConnectorException {
        if (forceRefresh) { resetLocalFails(); }
        if (ziDevDesc == null || forceRefresh) { getDevicesDescriptor(forceRefresh); }

        if (ziDevDesc != null) {
            if (ziDevDesc.zidevices != null) {
                for (ZiDevice zd : ziDevDesc.zidevices) {
                    if (zd.directory != null && !zd.directory.equals("")) {
                        IHGroup ig = mIHm.findGroupFromUniqueID(mPrefix + "G_" + zd.directory);
                        if (ig == null) {
                            ig = new IHGroup(mIHm, mPrefix + "G_" + zd.directory, this);
                            ig.setName(zd.directory);
                            mIHm.addGroup(ig);
                        }
                    }
                }
            }

            if (ziDevDesc.zimacros != null) {
                for (ZiMacro zm : ziDevDesc.zimacros) {
                    if (zm.directory != null && !zm.directory.equals("")) {
                        IHGroup ig = mIHm.findGroupFromUniqueID(mPrefix + "G_" + zm.directory);
                        if (ig == null) {
                            ig = new IHGroup(mIHm, mPrefix + "G_" + zm.directory, this);
                            ig.setName(zm.directory);
                            mIHm.addGroup(ig);
                        }
                    }
                }
            }
        }
    }

    /**
     * Refresh "state changes" thread using Handlers and Postdelay.
     * Inside, we call the method that refreshes the states of the ZiBase devices.
     */
    private Handler mRefreshHandler = null;
    /**
     * Runnable posted on mRefreshHandler; each run starts at most one background refresh, and the
     * task reposts this runnable when it ends, which forms the loop. stopRefresh only removes
     * pending posts, so a refresh already running still finishes, then sees mRefreshing false and
     * does not repost.
     */
    private Runnable mRefreshRunnable = new Runnable() {

        // Non-null while a refresh task is in flight; onPostExecute clears it, which is what lets
        // the next posted run start a new task.
        IHAsyncTask<Void, Void, Boolean> refreshThread = null;

        @Override
        public void run() {

            if (refreshThread != null) {
                IHUtils.logWarning(TAG, "Skipped refresh runnable cause already running");
                return;
            }

            // When focusCountAllowsRefresh is false the whole loop is stopped, not just this
            // cycle; startRefresh is needed to resume it.
            if (!focusCountAllowsRefresh()) {
                IHUtils.logWarning(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                stopRefresh();
                return;
            }

            refreshThread = new IHAsyncTask<Void, Void, Boolean>() {

                @Override
                protected void onPreExecute(){
                    mIHm.notifyStartAction();
                }

                @Override
                protected Boolean doInBackground(Void... params) {

                    try {
                        refreshDevicesStatus();
                    } catch (Exception e) {
                        e.printStackTrace();
                        IHUtils.logErrorWithThrowable(TAG, "Error refreshing status", e);
                        return false;
                    }

                    return true;
                }

                /**
                 * When returning, we reinject the refresh thread into the postDelay,
                 * allowing for cyclic code.
                 */
                @Override
                protected void onPostExecute(Boolean result){
                    // We notify that the refresh is finished
                    mIHm.notifyEndAction();

                    // Returning here ends the loop: a stopRefresh during the request, or a rate
                    // below 500, means nothing is reposted.
                    if (!mRefreshing || refreshRate < 500) {
                        refreshThread = null;
                        return;
                    }

                    // With the counter at 20, the twentieth remote cycle brings it to 0 and from
                    // then on each cycle waits 30000 ms, until startRefresh reloads the rate and
                    // resets the counter. Local cycles never decrement it.
                    if (isRemoteImpl()) {
                        remoteRefreshCounter--;

                        // Slowing down remote refresh
                        if (remoteRefreshCounter <= 0) {
                            IHUtils.logInfo(TAG, "Slowing down remote refresh to 30secs");
                            refreshRate = 30000;
                        }
                    }
                    mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
                    refreshThread = null;
                }
            };

            refreshThread.launch();
        }
    };

    /**
     * Counts down remote cycles; set to remoteRefreshCounterMax by the constructor and by
     * startRefresh.
     */
    private int remoteRefreshCounter;

    /**
     * Does nothing if already refreshing. The Handler is created on the first call, so it binds to
     * the Looper of whichever thread makes that call.
     */
    @Override
    public void startRefresh() {
        if (mRefreshing) { return; }

        // Refresh callback
        if (mRefreshHandler == null) {
            mRefreshHandler = new Handler();
        }
        reinitRefreshRate(null);

        // With a rate below 500 the loop never starts and mRefreshing stays false, so a later call
        // can try again.
        if (refreshRate < 500) { return; }
        // The first cycle runs after a fixed 500 ms, later cycles after refreshRate.
        mRefreshHandler.postDelayed(mRefreshRunnable, 500L);

        remoteRefreshCounter = remoteRefreshCounterMax;
        mRefreshing = true;
    }

    /**
     * Cancels pending posts of the runnable; a task already running completes its request, then
     * onPostExecute sees mRefreshing false and does not repost.
     */
    @Override
    public void stopRefresh() { // Stops the refresh thread and cancels future threads
        if (mRefreshHandler != null && mRefreshRunnable != null) {
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }
        mRefreshing = false;
    }


    /**
     * Refresh method for the states of all devices.
     * Fetches the zibase sensors and updates accordingly.
     */
    public void refreshDevicesStatus() throws Exception {

        // Always forces a network fetch; if it returns false (empty response) nothing is updated.
        // Network errors propagate as exceptions to the refresh task, which logs them.
        if (!getSensors(true)) { return; }
        // Cleared before the bit tables and events, so only this cycle's updates count when
        // sensors are reset below.
        modifiedAck.clear();

        // X10 state
        if (ziSensors.x10tab != null) {
            // Each table is read as 16 groups of 4 hex characters, one per house code, so it must
            // hold at least 64 characters; a shorter string throws and aborts the rest of the
            // refresh.
            for (int i = 0; i <= 15; i++) {
                String dat = ziSensors.x10tab.substring(i * 4, i * 4 + 2);
                String dat2 = ziSensors.x10tab.substring(i * 4 + 2, i * 4 + 4);
                // The two bytes are swapped before parsing: "0180" gives dat "01" and dat2 "80",
                // parsed as "8001" = 32769, so bits 0 and 15 are set, meaning units 1 and 16 are
                // on.
                Integer combined = Integer.parseInt(dat2 + dat, 16);
                for (int j = 0; j <= 15; j++) {
                    // Bit j gives unit j+1 of house i+1; updateDeviceStatus maps house 1 to "A"
                    // through the placeholder at index 0. Each call is guarded, so one bad device
                    // does not stop the rest of the table.
                    int status = (combined >> j) & 1;
                    try {
                        updateDeviceStatus("X10", i + 1, j + 1, status == 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        IHUtils.logWarning(TAG, "Could not updatex10 " + (i + 1) + " - " + (j + 1));
                    }
                }
            }
        }

        // Zwave state
        if (ziSensors.zwtab != null) {
            for (int i = 0; i <= 15; i++) {
                String dat = ziSensors.zwtab.substring(i * 4, i * 4 + 2);
                String dat2 = ziSensors.zwtab.substring(i * 4 + 2, i * 4 + 4);
                Integer combined = Integer.parseInt(dat2 + dat, 16);
                for (int j = 0; j <= 15; j++) {
                    int status = (combined >> j) & 1;
                    try {
                        updateDeviceStatus("ZWAVE", i + 1, j + 1, status == 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        IHUtils.logWarning(TAG, "Could not updateZW " + (i + 1) + " - " + (j + 1));
                    }
                }
            }
        }

        // We browse all variables updates
        IHDevice d;
        String prot;
        // Events are matched to devices by id: "PZ" and Z-Wave on/off events convert the numeric
        // id to a house/unit code, other events append the raw protocol and id, so protocol "X"
        // with id "7" looks up ...D_X7.
        for (ZiDeviceValues zdv : ziSensors.evs) {
            prot = zdv.getPro();
            String uid;
            if (prot.equals("PZ")) {
                uid = mPrefix + "D_PZ" + x10IdToHouseUnit(zdv.id);
            } else if (prot.equals("ZW_ON") || prot.equals("ZW_OFF")) {
                uid = mPrefix + "D_Z" + x10IdToHouseUnit(zdv.id);
            } else {
                uid = mPrefix + "D_" + prot + zdv.id;
            }
            d = mIHm.findDeviceFromUniqueID(uid);

            if (d != null) {
                IHUtils.logDebug(TAG, "ZiSensor upd " + prot + zdv.id + " - " + zdv.value1 + " - " + d.getName());
                try {
                    updateDeviceValues(d, zdv);
                } catch (Exception e) {
                    e.printStackTrace();
                    IHUtils.logWarning(TAG, "Could not updateSensor");
                }
            } else {
                IHUtils.logWarning(TAG, "ZiSensor upd failed. not found : " + prot + zdv.id);
            }

            // Command based scenarios
            String variableID = prot + zdv.id;
            for (IHDevice sw : mIHm.getDevices()) {
                if (sw.getConnector() != this) {
                    continue;
                }

                if (sw instanceof DevSwitch) {
                    ZiDevice tmpzd2 = (ZiDevice) sw.getCustomData();

                    // The cast relies on switch devices of this connector carrying a ZiDevice as
                    // custom data, as getDevices sets it.
                    if (tmpzd2.type.equals("COMMANDE2")) {
                        long vardate = 0;
                        long devdate = 0;
                        try {
                            // Event gmt is in seconds and becomes milliseconds; if it does not
                            // parse, vardate stays 0 and the event cannot change the switch.
                            vardate = Long.parseLong(zdv.gmt) * 1000;
                            if (sw.getLastChanged() != null) {
                                devdate = sw.getLastChanged().getTime();
                            }
                        } catch (Exception e) {
                            IHUtils.logWarningWithThrowable(TAG, "error checking last change date", e);
                        }

                        // Only events newer than the switch's last change apply, so reading the
                        // same sensor list again does not flip a switch back. Example: an event at
                        // 1000 s gives 1000000 ms; a switch changed at 999000 ms is updated, one
                        // changed at 1000000 ms is not.
                        if (vardate > devdate) {
                            if (variableID.equals(tmpzd2.c1)) {
                                ((DevSwitch) sw).setStatus(true);
                                sw.setLastChanged(vardate);
                                IHUtils.logDebug(TAG, "ZiCommande upd " + tmpzd2.name + " - " + variableID + " TRUE");
                            } else if (variableID.equals(tmpzd2.c2)) {
                                ((DevSwitch) sw).setStatus(false);
                                sw.setLastChanged(vardate);
                                IHUtils.logDebug(TAG, "ZiCommande upd " + tmpzd2.name + " - " + variableID + " FALSE");
                            }
                        }
                    }
                }
            }
        }

        // Resetting motion and door sensors that were not tripped during this refresh
        for (IHDevice dev : mIHm.getDevices()) {
            // Motion and door sensors of this connector that got no update this cycle are reported
            // untripped with lastTrip 0; smoke sensors are not reset here and keep their state.
            if (dev.getConnector() != this) {
                continue;
            }
            if (dev instanceof DevMotion) {
                if (!modifiedAck.contains(dev)) {
                    DevMotion dm = (DevMotion) dev;
                    dm.setStatusUnknown(false);
                    dm.setTripped(false);
                    dm.setLastTrip(0L);
                }
            } else if (dev instanceof DevDoor) {
                DevDoor dd = (DevDoor) dev;
                if (!modifiedAck.contains(dev)) {
                    dd.setStatusUnknown(false);
                    dd.setTripped(false);
                    dd.setLastTrip(0L);
                }
            }
        }

        // Update thermostat states
        modifiedAck.clear();
        // Thermostat variables hold tenths: a raw "215" becomes 21.5. Each read has its own try,
        // so a missing variable skips only that value, and results outside the open range -1000 to
        // 1000 are ignored.
        for (IHDevice dev : mIHm.getDevices()) {
            if (dev.getConnector() == this) {
                if (dev instanceof DevThermostat) {
                    ZiThermostat zt = (ZiThermostat) dev.getCustomData();
                    DevThermostat dt = (DevThermostat) dev;

                    // Loading current temperature
                    try {
                        String varz = ziSensors.getVariableValue(zt.getCurTempVar());
                        Double tval = Double.parseDouble(varz) / 10.0;
                        if (tval > -1000.0 && tval < 1000.0) {
                            dt.setCurTemp(tval);
                        }
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "Could not read thermostat curtemp", e);
                    }

                    // Loading both setpoints
                    try {
                        String varz = ziSensors.getVariableValue(zt.getSetPoint1Var());
                        Double tval = Double.parseDouble(varz) / 10.0;
                        if (tval > -1000.0 && tval < 1000.0) {
                            dt.setSetPoint(0, tval);
                        }
                        varz = ziSensors.getVariableValue(zt.getSetPoint2Var());
                        tval = Double.parseDouble(varz) / 10.0;
                        if (tval > -1000.0 && tval < 1000.0) {
                            dt.setSetPoint(1, tval);
                        }
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "Could not read thermostat setpoints", e);
                    }

                    // Loading current mode
                    try {
                        String varz = ziSensors.getVariableValue(zt.getModeVar().intValue());
                        dt.setMode(varz);
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "Could not read thermostat mode", e);
                    }

                    // Loading current setpoint
                    try {
                        String varz = ziSensors.getVariableValue(zt.getInternalVar());
                        Double tmd = Double.parseDouble(varz);
                        // The active set point index is 1 only when the internal variable is
                        // non-zero and equals the raw second set point: internal 180 with set
                        // point 2 at 180 gives 1, internal 0 or 200 gives 0. The comparison uses
                        // raw tenths, not the divided values.
                        if (tmd.equals(0.0) || !tmd.equals(Double.parseDouble(ziSensors.getVariableValue(zt.getSetPoint2Var())))) {
                            dt.setCurSetPointIndex(0);
                        } else {
                            dt.setCurSetPointIndex(1);
                        }
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "Could not read thermostat cusetpointidx", e);
                    }
                }
            }
        }

    }

    /**
     * Converts a numeric event id to a house letter and 1-based unit: id 20 gives 20 >> 4 = 1, so
     * "B", and (20 & 15) + 1 = 5, so "B5". A non-numeric id returns an empty string, so the lookup
     * uses only the prefix part; ids of 256 or more, or negative ids, index outside the array and
     * throw.
     */
    private String x10IdToHouseUnit(String unit) {
        String[] house = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P"};
        String res = "";

        int id;
        try {
            id = Integer.parseInt(unit);
        } catch (Exception e) {
            return res;
        }

        res = house[id >> 4] + String.valueOf((id & 15) + 1);

        return res;
    }

    /**
     * Applies one sensor event to a device according to its class; parse errors propagate to
     * refreshDevicesStatus, which logs them and goes on. Temperature value1 is in tenths (215
     * gives 21.5) and value2 is humidity as is.
     */
    private void updateDeviceValues(IHDevice dev, ZiDeviceValues zdv) {

        if (dev instanceof DevTempHygro) {
            double temp = Double.parseDouble(zdv.value1) / 10.0;
            double hygro = Double.parseDouble(zdv.value2);
            ((DevTempHygro) dev).setTempValue(temp);
            ((DevTempHygro) dev).setHygroValue(hygro);
            IHUtils.logDebug(TAG, "updateDevValue - TempHygro - " + dev.getName() + " - " + temp + " / " + hygro);
        } else if (dev instanceof DevElectricity) {
            double tense;
            double consa;
            // value1 divided by 10 is the total; value2 is multiplied by 10 for "PZ" events and by
            // 100 for others, so "12" gives a current power of 120 or 1200.
            if (zdv.getPro().equals("PZ")) {
                tense = Double.parseDouble(zdv.value1) / 10.0;
                consa = Double.parseDouble(zdv.value2) * 10.0;
            } else {
                tense = Double.parseDouble(zdv.value1) / 10.0;
                consa = Double.parseDouble(zdv.value2) * 100.0;
            }

            ((DevElectricity) dev).setConsoTotal(tense);
            ((DevElectricity) dev).setCurPower(consa);
            IHUtils.logDebug(TAG, "updateDevValue - Electricity - " + dev.getName() + " - " + tense + " / " + consa);
        } else if (dev instanceof DevRain) {
            Double rsense = Double.parseDouble(zdv.value1);
            Double rinst = Double.parseDouble(zdv.value2);
            ((DevRain) dev).setAccuRain(rsense);
            ((DevRain) dev).setInstantRain(rinst);
            IHUtils.logDebug(TAG, "updateDevValue - Rain - " + dev.getName() + " - " + rsense + " / " + rinst);
        } else if (dev instanceof DevUV) {
            Double val = Double.parseDouble(zdv.value1);
            ((DevUV) dev).setValue(val);
            IHUtils.logDebug(TAG, "updateDevValue - UV - " + dev.getName() + " - " + val);
        } else if (dev instanceof DevWind) {
            Double val1 = Double.parseDouble(zdv.value1);
            Double val2 = Double.parseDouble(zdv.value2);
            // Wind direction is value2 times 3 (30 gives 90) and speed is value1 divided by 10 (45
            // gives 4.5).
            if (val2 != null) {
                val2 = val2 * 3.0;
            }
            ((DevWind) dev).setValue(val1 / 10.0);
            ((DevWind) dev).setDirection(val2);
            IHUtils.logDebug(TAG, "updateDevValue - Wind - " + dev.getName() + " - " + val1 + " / " + val2);
        } else if (dev instanceof DevMotion) {
            // Motion, door and smoke events trip the sensor unless the protocol is an OFF event;
            // lastTrip takes the event gmt in milliseconds, and the device goes into modifiedAck
            // so the reset pass leaves it tripped.
            if (!zdv.getPro().equals("X10_OFF") && !zdv.getPro().equals("ZW_OFF")) {
                DevMotion ds = (DevMotion) dev;
                ds.setStatusUnknown(false);
                ds.setTripped(true);
                ds.setLastTrip(Long.parseLong(zdv.gmt) * 1000L);

                modifiedAck.add(dev);
                IHUtils.logDebug(TAG, "updateDevValue - Motion - " + dev.getName());
            }
        } else if (dev instanceof DevDoor) {
            if (!zdv.getPro().equals("X10_OFF") && !zdv.getPro().equals("ZW_OFF")) {
                DevDoor ds = (DevDoor) dev;
                ds.setStatusUnknown(false);
                ds.setTripped(true);
                ds.setLastTrip(Long.parseLong(zdv.gmt) * 1000L);

                modifiedAck.add(dev);
                IHUtils.logDebug(TAG, "updateDevValue - Door - " + dev.getName());
            }
        } else if (dev instanceof DevSmoke) {
            if (!zdv.getPro().equals("X10_OFF") && !zdv.getPro().equals("ZW_OFF")) {
                DevSmoke ds = (DevSmoke) dev;
                ds.setStatusUnknown(false);
                ds.setTripped(true);
                ds.setLastTrip(Long.parseLong(zdv.gmt) * 1000L);

                modifiedAck.add(dev);
                IHUtils.logDebug(TAG, "updateDevValue - Smoke - " + dev.getName());
            }
        }

        try {
            // Every matched device gets its last-change time from the event, whatever its class; a
            // gmt that does not parse is ignored.
            dev.setLastChanged(Long.parseLong(zdv.gmt) * 1000);
        } catch (Exception e) {}
    }

    /**
     * Updates the on/off state of the X10 or Z-Wave device found at the given house and unit indexes.
     */
    private void updateDeviceStatus(String prot, int i, int j, boolean tripped) {

        // Index 0 is a placeholder because the bit tables pass 1-based house numbers: i = 1 and j
        // = 3 build D_A3, or DZ_A3 for the Z-Wave table.
        String[] house = {"XX", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P"};
        String uid = "D_";

        if (prot.equals("X10")) {
            uid = "D_";
        } else if (prot.equals("ZWAVE")) {
            uid = "DZ_";
        }

        IHDevice dev = mIHm.findDeviceFromUniqueID(mPrefix + uid + house[i] + j);

        if (dev != null) {
            if (dev instanceof DevSwitch || dev instanceof DevDimmer) {
                ((DevSwitch) dev).setStatus(tripped);
                IHUtils.logDebug(TAG, "updateDeviceStatus : switch " + dev.getName() + " set to " + tripped);
            } else if (dev instanceof DevShutter) {
                // Inverted shutters flip the bit first, so a set bit is handled as off and a clear
                // bit as on.
                if (((DevShutter) dev).isInverted()) {
                    if (!tripped) {
                        tripped = true;
                    } else {
                        tripped = false;
                    }
                }

                IHUtils.logDebug(TAG, "updateDeviceStatus : shutter " + dev.getName() + " set to " + tripped);

                DevShutter ds = (DevShutter) dev;
                // Dim-capable shutters keep a partial position: at 40, an on bit leaves 40 and
                // only an off bit sets 0; a null or 0 position with an on bit becomes 100. Other
                // shutters are always set to 100 or 0.
                if (ds.isDimCapable()) {
                    if (tripped && (ds.getPosition() == null || ds.getPosition() == 0)) {
                        ds.setPosition(100);
                    } else if (!tripped && (ds.getPosition() == null || ds.getPosition() > 0)) {
                        ds.setPosition(0);
                    }
                } else {
                    ds.setPosition(tripped ? 100 : 0);
                }
            } else if (dev instanceof ASecuritySensor) {
                ((ASecuritySensor) dev).setTripped(tripped);
                dev.setStatusUnknown(false);
                // Security sensors join modifiedAck even when their bit is off, so the reset pass
                // skips them; their tripped flag already follows the bit.
                modifiedAck.add(dev);
                IHUtils.logDebug(TAG, "updateDeviceStatus : detector " + dev.getName() + " tripped to " + tripped);
            }
        }
    }

    /**
     * Stores only the device and token, with a synchronous commit; getDeviceAndToken calls it
     * after receiving a new pair.
     */
    public void saveSettings() {
        SharedPreferences.Editor ed = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE).edit();
        ed.putString("zibase_device", ziDevice);
        ed.putString("zibase_token", ziToken);
        ed.commit();
    }

    /**
     * Returns true only after a network fetch that parsed; a read from preferences leaves it
     * false. refreshDevicesStatus passes true, so each refresh goes to the network.
     */
    private boolean getSensors(boolean forceRefresh) throws Exception {
        boolean res = false;
        // Makes sure a device and token exist before the remote URL is built; a login error
        // propagates as ConnectorException.
        getDeviceAndToken(false);
        ziSensors = null;

        if (!forceRefresh) {
            SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            String prefSensor = prefs.getString("zibase_sensors", "");
            if (!prefSensor.equals("")) {
                IHUtils.logDebug(TAG, "Getting Sensors from prefs...");
                try {
                    StringReader sr = new StringReader(prefSensor);
                    org.simpleframework.xml.Serializer serializer = new Persister();
                    ziSensors = serializer.read(ZiSensors.class, sr, false);
                } catch (Exception e) {
                    IHUtils.logError(TAG, "Error getting sensors from preference");
                }
            }
        }

        if (ziSensors == null) {
            boolean errored = false;
            String content = "";

            // 10 s client; the time parameter carries the current Unix seconds, so each request
            // URL differs from the last. Remote mode uses the server and token, local mode the hub
            // IP and port.
            IHHttpClient httpClient = new IHHttpClient(10000, false, false);
            long curdate = (new Date()).getTime() / 1000;
            String url;
            if (isRemoteImpl()) {
                url = "https://" + ziServer + "/m/get_xml_sensors.php?device=" + ziDevice + "&token=" + ziToken + "&time=" + curdate;
            } else {
                url = "http://" + ziIp + ":" + ziLocalPort + "/sensors.xml?time=" + curdate;
            }
            IHUtils.logDebug(TAG, "Getting Sensors from " + stripZiBaseUrl(url));
            try {
                content = httpClient.executeForResponse(url);
                // Drops anything before the XML declaration; with no declaration indexOf gives -1,
                // substring throws, and the catch handles it as a failed fetch.
                content = content.substring(content.indexOf("<?xml"));

                if (!content.equals("")) {
                    StringReader sr = new StringReader(content);
                    org.simpleframework.xml.Serializer serializer = new Persister();
                    ziSensors = serializer.read(ZiSensors.class, sr, false);
                    ziSensorsXml = content;
                    res = true;
                }
            } catch (Exception e) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting sensors", e);
                // In local mode with retries left and connection mode 0 the failure is marked for
                // a retry; otherwise it becomes an exception carrying the response text.
                if (!isRemoteImpl() && mLocalTry > 0 && mConnectionMode == 0) {
                    errored = true;
                } else {
                    throw new Exception("ZiBase : error getting sensors values " + content);
                }
            } finally {
                httpClient.close();
            }

            // The retry recurses with the same flag; recursion ends only when a fetch succeeds or
            // the local-retry condition no longer holds, and any failure then is rethrown as a
            // generic exception.
            if (errored) {
                failedLocal();
                IHUtils.logError(TAG, "Failed local getSensors. Retrying " + mLocalTry + " times before going to remote mode");
                try {
                    res = getSensors(forceRefresh);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new Exception("ZiBase : error getting sensors values");
                }
            }
        }

        return res;
    }

    /**
     * Masks the first token, device and password values for logging: "device=ab12&token=cd34"
     * becomes "device=XXXXX&token=XXXXX". The token and device patterns stop at the first non-word
     * character; the password pattern stops at "&".
     */
    private static String stripZiBaseUrl(String s) {
        return s.replaceFirst("token=([\\w\\d]+)", "token=XXXXX").replaceFirst("device=([\\w\\d]+)", "device=XXXXX")
                .replaceFirst("password=([^&]*)", "password=XXXXX");
    }


    /**
     * Loads camera descriptions from preferences unless forced, otherwise from the remote server
     * even in local mode. Returns true only after a network fetch; errors become
     * ConnectorException, which also aborts getDevicesDescriptor.
     */
    public boolean getCameras(boolean forceRefresh) throws ConnectorException {
        boolean res = false;
        getDeviceAndToken(false);
        ziCameras = null;

        if (!forceRefresh) {
            SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            String prefCameras = prefs.getString("zibase_cameras","");
            if (!prefCameras.equals("")) {
                IHUtils.logDebug(TAG, "Getting Cameras from prefs...");
                try {
                    StringReader sr = new StringReader(prefCameras);
                    org.simpleframework.xml.Serializer serializer = new Persister();
                    ziCameras = serializer.read(ZiCameras.class, sr, false);
                } catch (Exception e) {
                    IHUtils.logError(TAG, "Error getting cameras from preference");
                }
            }
        }

        if (ziCameras == null) {
            String content;

            IHHttpClient httpClient = new IHHttpClient(10000, false, false);
            long curdate = (new Date()).getTime() / 1000;
            String url = "https://" + ziServer + "/m/get_xml_photo.php?device=" + ziDevice + "&token=" + ziToken + "&time=" + curdate;
            IHUtils.logDebug(TAG, "Getting Cameras from " + stripZiBaseUrl(url));
            try {
                content = httpClient.executeForResponse(url);
                if (!content.equals("")) {
                    StringReader sr = new StringReader(content);
                    org.simpleframework.xml.Serializer serializer = new Persister();
                    ziCameras = serializer.read(ZiCameras.class, sr, false);
                    ziCamerasXml = content;
                    res = true;
                }

            } catch (Exception e) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting cam desc", e);
                e.printStackTrace();
                throw new ConnectorException(this, "Error getting Camera description");
            } finally {
                httpClient.close();
            }
        }
        return res;
    }

    /**
     * Fetching the device descriptor, and then the camera details
     */
    private boolean getDevicesDescriptor(boolean forceRefresh) throws ConnectorException {
        // A forced call also forces a new login through getDeviceAndToken, so a refresh renews the
        // token; the descriptor always comes from the remote server.
        boolean res = false;
        getDeviceAndToken(forceRefresh);
        ziDevDesc = null;

        if (!forceRefresh) {
            SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            String prefDevDesc = prefs.getString("zibase_devdesc", "");
            if (!prefDevDesc.equals("")) {
                IHUtils.logDebug(TAG, "Getting DevDesc from prefs...");
                try {
                    StringReader sr = new StringReader(prefDevDesc);
                    org.simpleframework.xml.Serializer serializer = new Persister();
                    ziDevDesc = serializer.read(ZiDeviceDescription.class, sr, false);
                } catch (Exception e) {
                    IHUtils.logError(TAG, "Error getting devdesc from preference");
                }
            }
        }

        if (ziDevDesc == null) {
            String content;

            IHHttpClient httpClient = new IHHttpClient(10000, false, false);
            long curdate = (new Date()).getTime()/1000;
            String url = "https://" + ziServer + "/m/get_xml.php?device=" + ziDevice + "&token=" + ziToken + "&time=" + curdate;
            IHUtils.logDebug(TAG, "Getting Devices " + stripZiBaseUrl(url));
            try {
                content = httpClient.executeForResponse(url);
                if (!content.equals("")) {
                    StringReader sr = new StringReader(content);
                    org.simpleframework.xml.Serializer serializer = new Persister();
                    ziDevDesc = serializer.read(ZiDeviceDescription.class, sr, false);
                    ziDevDescXml = content;
                    res = true;
                }
            } catch (Exception e) {
                IHUtils.logErrorWithThrowable(TAG, "Error gerring device descriptors", e);
                e.printStackTrace();
                throw new ConnectorException(this, "Could not access zibase device descriptors");
            } finally {
                httpClient.close();
            }
        }

        // Cameras are loaded after the descriptor on every path, including when the descriptor
        // came from preferences, so getDevices sees both.
        getCameras(forceRefresh);
        return res;
    }

    /**
     * Returns true only when a device and token were already present and no refresh was forced;
     * after a login attempt it returns false even if new values were stored. Request errors throw
     * ConnectorException.
     */
    private boolean getDeviceAndToken(boolean forceRefresh) throws ConnectorException {
        boolean res = false;

        if (ziToken == null || ziToken.equals("") || ziDevice == null || ziDevice.equals("") || forceRefresh) {
            HttpResponse response;
            String content = "";

            IHHttpClient httpClient = new IHHttpClient(6000, false, false);
            try {
                String url = "https://" + ziServer + "/m/get_iphone.php?login=" + URLEncoder.encode(ziLogin, "UTF-8") + "&password=" + URLEncoder.encode(ziPassword, "UTF-8");
                response = httpClient.execute(url);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    content = EntityUtils.toString(response.getEntity());
                }
            } catch (Exception e) {
                IHUtils.logErrorWithThrowable(TAG, "Error translating device/token", e);
                throw  new ConnectorException(this, "Error getting device/token");
            } finally {
                httpClient.close();
            }

            if (!content.equals("")) {
                // Expects exactly "device:token"; any other shape, or a non-200 status, leaves the
                // previous values as they were without raising an error.
                String[] tks = content.split(":");
                if (tks.length == 2) {
                    ziDevice = tks[0];
                    ziToken = tks[1];
                    saveSettings();
                    IHUtils.logDebug(TAG, "Found device");
                }
            }
        } else {
            res = true;
        }
        return res;
    }

    /**
     * Simple method to test the provided credentials are enough to access the ZiBase
     * @return the discovered device and token, or null if none was found
     */
    public static ZiBaseDiscovered testConnectionAndGetName2(String login, String password, String platform) {
        // Static credential check that needs no connector instance: performs the same login
        // exchange against the given platform host and returns null on a request error, a non-200
        // status or a reply that is not exactly two colon-separated parts.
        HttpResponse response;
        ZiBaseDiscovered res = null;
        String content = null;

        IHHttpClient httpClient = new IHHttpClient(6000, false, false);
        try {
            String url = "https://" + platform + "/m/get_iphone.php?login=" + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
            IHUtils.logDebug(TAG, "Getting DeviceToken url " + stripZiBaseUrl(url));
            response = httpClient.execute(url);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                content = EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error devtoken in discovery");
            e.printStackTrace();
            return res;
        } finally {
            httpClient.close();
        }

        if (content != null && !content.equals("")) {
            String[] tks = content.split(":");
            if (tks.length == 2) {
                String device = tks[0];
                String token = tks[1];
                IHUtils.logInfo(TAG, "Found device " + device);
                res = new ZiBaseDiscovered();
                res.device = device;
                res.token = token;
                res.platform = platform;
            }
        }

        return res;
    }

    /**
     * Reads the LAN address reported in the camera XML from the remote server. Returns null on any
     * error, including a missing ipLan, which makes new String throw; an empty string when the
     * reply is empty or non-200; the address otherwise.
     */
    public static String tryGetLocalIp(ZiBaseDiscovered disc) {
        HttpResponse response;
        String localIp = "";
        Long curdate;
        String content = "";
        IHHttpClient httpClient;
        ZiCameras zicams = null;

        httpClient = new IHHttpClient(6000, false, false);
        curdate = (new Date()).getTime()/1000;
        try {
            String url = "https://" + disc.platform + "/m/get_xml_photo.php?device=" + URLEncoder.encode(disc.device, "UTF-8") + "&token=" + URLEncoder.encode(disc.token, "UTF-8") + "&time=" + curdate;
            IHUtils.logInfo(TAG, "Getting Cameras url " + stripZiBaseUrl(url));
            response = httpClient.execute(url);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                content = EntityUtils.toString(response.getEntity());
            }

            if (!content.equals("")) {
                StringReader sr = new StringReader(content);
                org.simpleframework.xml.Serializer serializer = new Persister();
                zicams = serializer.read(ZiCameras.class, sr, false);
                localIp = new String(zicams.ipLan);
            }
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error getting cam2");
            return null;
        } finally {
            httpClient.close();
        }
        if (!localIp.equals("")) {
            IHUtils.logDebug(TAG, "Found LanIP " + localIp);
        }
        return localIp;
    }

    /**
     * Stores each raw XML only when it was fetched over the network in this session and its parsed
     * object is still set; descriptions read back from preferences leave the stored copy
     * unchanged. Each block commits on its own.
     */
    @Override
    public void savePrefs() {
        super.savePrefs();
        SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        if (ziDevDesc != null && ziDevDescXml != null) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("zibase_devdesc", ziDevDescXml);
            ed.commit();
        }
        if (ziSensors != null && ziSensorsXml != null) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("zibase_sensors", ziSensorsXml);
            ed.commit();
        }
        if (ziCameras != null && ziCamerasXml != null) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("zibase_cameras", ziCamerasXml);
            ed.commit();
        }
    }

    /**
     * Sends the level on a background task and returns true at once, before the hub answers, so
     * the return value does not reflect the request outcome.
     */
    @Override
    public boolean setDimmerValue(IDimmableDevice dev, int newValue) {
        new IHAsyncTask<Object, Void, Boolean>() {

            protected Boolean doInBackground(Object...params) {
                IHHttpClient httpClient = new IHHttpClient(5000, false, false);
                boolean needs_local_retry = false;

                DevSwitch sw = (DevSwitch) params[0];
                Integer newval = (Integer) params[1];
                ZiDevice zd2 = (ZiDevice) sw.getCustomData();

                String url;

                if (isRemoteImpl()) {
                    // The remote action packs level, protocol and a command code into one int:
                    // level 50 with protocol "6" gives 50*65536 + 6*256 + 2 = 3278338. An
                    // unparsable protocol leaves the protocol part at 0.
                    int action = (newval * 256 * 256) + 2;
                    try {
                        action += (Integer.parseInt(zd2.protocol) * 256);
                    } catch (Exception e) {}
                    url = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice + "&token=" + ziToken + "&action=comfort&actionComfort=module&actionType=receiverXDom&idModule=" + sw.getRawId() + "&actionModule=" + action;
                } else {
                    String argument = "";
                    try {
                        String protocol = zd2.protocol;
                        // The local command is URL-encoded text such as "DIM A3 P6 50", sent as
                        // cmd with the current Unix seconds as time.
                        argument = URLEncoder.encode("DIM " + sw.getRawId() + " P" + protocol + " " + newval, "UTF-8");
                    } catch (Exception e) {
                    }

                    long curdate = (new Date()).getTime() / 1000;
                    url = "http://" + ziIp + ":" + ziLocalPort + "/cgi-bin/domo.cgi?cmd=" + argument + "&time=" + curdate;
                }

                IHUtils.logDebug(TAG, "ActionDim " + stripZiBaseUrl(url));
                try {
                    httpClient.execute(url);
                } catch (Exception e) {
                    // An empty HTTP reply surfaces as ClientProtocolException caused by
                    // ProtocolException and is counted as success.
                    if (e instanceof ClientProtocolException && e.getCause() instanceof ProtocolException) {
                        IHUtils.logDebug(TAG, "Ignored empty http response");
                    } else if (!isRemoteImpl() && mLocalTry > 0 && mConnectionMode == 0) {
                        needs_local_retry = true;
                    } else {
                        return false;
                    }
                } finally {
                    httpClient.close();
                }

                // A local failure retries the whole request by recursion after failedLocal;
                // isRemoteImpl is evaluated again on each pass, so a later pass may build the
                // remote URL.
                if (needs_local_retry) {
                    failedLocal();
                    IHUtils.logDebug(TAG, "Failed local setDimmerValue. Retrying " + mLocalTry + " times");
                    return doInBackground(params);
                }

                return true;
            }
        }.launch(dev, newValue);

        return true;
    }

    /**
     * Asynchronous implementation to set switch status for ZiBase either with local impl or remote.
     */
    @Override
    public boolean setSwitchStatus(DevSwitch dev, boolean newState) {
        // Command devices (type COMMANDE2) go through a telecommand branch that is remote only;
        // every other switch uses the module branch, built like setDimmerValue. The method returns
        // true without waiting for either request.
        ZiDevice zd2;

        zd2 = (ZiDevice) dev.getCustomData();
        if (!zd2.type.equals("COMMANDE2")) {

            new IHAsyncTask<Object, Void, Boolean>() {

                protected Boolean doInBackground(Object... params) {
                    IHHttpClient httpClient = new IHHttpClient(5000, false, false);
                    boolean needs_local_retry = false;

                    DevSwitch sw = (DevSwitch) params[0];
                    Boolean newstate = (Boolean) params[1];
                    String url;

                    ZiDevice zd2 = (ZiDevice) sw.getCustomData();

                    // The low part is 1 for on and 0 for off, with the protocol times 256 added:
                    // on with protocol "6" gives 1 + 1536 = 1537. The local form is "ON <rawId>
                    // P<protocol>" or "OFF ...".
                    if (isRemoteImpl()) {
                        int action = (newstate ? 1 : 0);
                        try {
                            action += (Integer.parseInt(zd2.protocol) * 256);
                        } catch (Exception e) {}
                        url = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice + "&token=" + ziToken + "&action=comfort&actionType=receiverXDom&actionComfort=module&idModule=" + sw.getRawId() + "&actionModule=" + String.valueOf(action);
                    } else {
                        String argument = "";
                        try {
                            String prot = zd2.protocol;
                            argument = URLEncoder.encode((newstate ? "ON" : "OFF") + " " + sw.getRawId() + " P" + prot, "UTF-8");
                        } catch (Exception e) {}

                        long curdate = (new Date()).getTime()/1000;
                        url = "http://" + ziIp + ":" + ziLocalPort + "/cgi-bin/domo.cgi?cmd=" + argument + "&time=" + curdate;
                    }

                    IHUtils.logDebug(TAG, "ActionSwitch " + stripZiBaseUrl(url));
                    try {
                        httpClient.execute(url);
                    } catch (Exception e) {
                        if (e instanceof ClientProtocolException && e.getCause() instanceof ProtocolException) {
                            IHUtils.logDebug(TAG, "Ignored empty http response");
                        } else {
                            e.printStackTrace();
                            if (!isRemoteImpl() && mLocalTry > 0 && mConnectionMode == 0) {
                                needs_local_retry = true;
                            } else {
                                return false;
                            }
                        }
                    } finally {
                        httpClient.close();
                    }

                    if (needs_local_retry) {
                        failedLocal();
                        IHUtils.logDebug(TAG, "Failed local setSwitchStatus. Retrying " + mLocalTry + " times");
                        return doInBackground(params);
                    }

                    return true;
                }
            }.launch(dev, newState);

        } else if (zd2.type.equals("COMMANDE2")) {

            new IHAsyncTask<Object, Void, Boolean>() {

                protected Boolean doInBackground(Object... params) {
                    IHHttpClient httpClient = new IHHttpClient(5000, false, false);

                    DevSwitch sw = (DevSwitch) params[0];
                    Boolean newstate = (Boolean) params[1];
                    String url;

                    ZiDevice zd2 = (ZiDevice)  sw.getCustomData();
                    // c1 and c2 hold the module ids triggered for on and off, the same ids
                    // refreshDevicesStatus matches incoming events against.
                    String modul = newstate ? zd2.c1 : zd2.c2;

                    url = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice + "&token=" + ziToken + "&action=comfort&actionType=telecommand&actionComfort=module&idModule="+ modul;

                    IHUtils.logDebug(TAG, "ActionSwitch (Telec) " + stripZiBaseUrl(url));
                    try {
                        httpClient.execute(url);
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "Could not execute command", e);
                        return false;
                    } finally {
                        httpClient.close();
                    }

                    return true;
                }
            }.launch(dev, newState);

        }
        return true;
    }

    /**
     * Always goes to the remote server with the sensor's raw id as the alert id, returns true
     * immediately and never retries.
     */
    @Override
    public boolean sendAckAlert(IHDevice idev) {

        new IHAsyncTask<Object, Void, Boolean>() {

            protected Boolean doInBackground(Object... params) {
                IHHttpClient httpClient = new IHHttpClient(5000, false, false);
                IHDevice tmpdev = (IHDevice) params[0];
                String url;

                url = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice + "&token=" + ziToken + "&action=alert&idAlert=" + tmpdev.getRawId();

                IHUtils.logDebug(TAG, "AckAlert " + stripZiBaseUrl(url));
                try {
                    httpClient.execute(url);
                } catch (Exception e) {
                    return false;
                } finally {
                    httpClient.close();
                }
                return true;
            }
        }.launch(idev);

        return true;
    }

    /**
     * Unlike the other commands this runs the request on the calling thread and returns its real
     * outcome, so the caller blocks until the hub or server answers.
     */
    @Override
    public boolean launchScene(DevScene scene) {
        String url;
        boolean needs_local_retry = false;
        IHHttpClient httpClient = new IHHttpClient(7000, false, false);

        if (isRemoteImpl()) {
            url = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice + "&token=" + ziToken + "&action=comfort&actionComfort=macro&idMacro=" + scene.getRawId();
        } else {
            String curcmd = "";
            try {
                // Local macro command "LM <id>", URL-encoded, with the current Unix seconds as
                // time.
                curcmd = URLEncoder.encode("LM " + scene.getRawId(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            long curdate = (new Date()).getTime()/1000;
            url = "http://" + ziIp + ":" + ziLocalPort + "/cgi-bin/domo.cgi?cmd=" + curcmd + "&time=" + curdate;
        }
        IHUtils.logDebug(TAG, "ActionScene " + stripZiBaseUrl(url));
        try {
            httpClient.execute(url);
        } catch (Exception e) {
            if (e instanceof ClientProtocolException && e.getCause() instanceof ProtocolException) {
                IHUtils.logDebug(TAG, "Ignored empty http response");
            } else {
                e.printStackTrace();
                if (!isRemoteImpl() && mLocalTry > 0 && mConnectionMode == 0) {
                    needs_local_retry = true;
                } else {
                    return false;
                }
            }
        } finally {
            httpClient.close();
        }
        // Same local retry rule as the other commands, recursing on launchScene itself.
        if (needs_local_retry) {
            failedLocal();
            IHUtils.logDebug(TAG, "Failed local launchScene. Retrying " + mLocalTry + " times");
            return launchScene(scene);
        }
        return true;
    }

    /**
     * Generates a URL suitable for fetching the camera pic.
     * @param cam the camera to fetch the url from
     * @param time the time in specified format
     * @return String a full fetchable URL
     */
    public String getCameraPhotoURL(DevCameraZiBase cam, String time) {
        // Builds the download URL from ziServer, the device id, both camera ids and the given
        // photo time; no request is made here.
        return "http://" + ziServer + "/zodianet/zhandler/cameraGet.php?" + "device="+ziDevice+"&camid="+cam.getCamId1()+"&camid2="+cam.getCamId2()+"&time="+time+"&download=1";
    }

    /**
     * Delete a camera photo.
     */
    public void deleteCameraPhoto(DevCameraZiBase cam, String time) {
        // The URL, with the current Unix seconds as time, is built on the caller's thread and
        // handed to the task as its parameter; the outcome is not reported back.
        long curdate = (new Date()).getTime()/1000;
        String url = "https://" + ziServer + "/m/set_iphone.php?device="+ziDevice+"&token="+ziToken+"&action=photo&actionPhoto=delete&timePhoto="+time+"&cameraId="+cam.getCamId1()+"&cameraId2="+cam.getCamId2()+"&time="+curdate;

        new IHAsyncTask<String, Void, Boolean>() {

            protected Boolean doInBackground(String... params) {
                IHHttpClient httpClient = new IHHttpClient(5000, false, false);
                String url = params[0];

                IHUtils.logDebug(TAG, "DeletePhoto " + stripZiBaseUrl(url));
                try {
                    httpClient.execute(url);
                } catch (Exception e) {
                    return false;
                } finally {
                    httpClient.close();
                }
                return true;
            }
        }.launch(url);
    }
    
    /**
     * Triggers a camera shot, which returns the Unix time of the photo,
     * then polls the server (up to 15 times, once a second) until the photo is ready.
     * @param cam The camera to take the pic with
     * @return The ready response given by the server, or null on failure or timeout
     */
    public String takeCameraPhoto(DevCameraZiBase cam) {
        // Blocks the caller: one capture request, then up to 15 readiness polls with a 1 s pause
        // after each "0" reply.
        IHHttpClient httpClient = new IHHttpClient(5000, false, false);
        String timeUnix;
        String url = "https://" + ziServer + "/m/set_iphone.php?action=photo&actionPhoto=capture&cameraId="+cam.getCamId1()+"&cameraId2="+cam.getCamId2()+"&token="+ziToken+"&device="+ziDevice;
        IHUtils.logDebug(TAG, "TakePhoto " + stripZiBaseUrl(url));
        try {
            timeUnix = httpClient.executeForResponse(url);
            // The capture reply must be an integer Unix time; otherwise parseInt throws and null
            // is returned.
            Integer.parseInt(timeUnix);
        } catch (Exception ex) {
            httpClient.close();
            return null;
        }
        IHUtils.logInfo(TAG, "Photo timeUnix = " + timeUnix);
        
        url = "https://" + ziServer + "/m/set_iphone.php?action=photo&actionPhoto=ready&timeUnix="+timeUnix+"&cameraId="+cam.getCamId1()+"&cameraId2="+cam.getCamId2()+"&token="+ziToken+"&device="+ziDevice;
        String isReady = "0";
        // Polling stops at the first reply other than "0", which must also parse as an integer; a
        // non-integer reply or a request error returns null. If all 15 replies are "0" the loop
        // ends after about 15 s and null is returned.
        for (int i = 0; i < 15; i++) {
            try {
                isReady = httpClient.executeForResponse(url);
                if (isReady.equals("0")) {
                    try { Thread.sleep(1000); } catch (Exception e) {}
                    continue;
                } else {
                    Integer.parseInt(isReady);
                    break;
                }
            } catch (Exception ex) {
                httpClient.close();
                return null;
            }
        }
        httpClient.close();
        if (isReady.equals("0")) {
            isReady = null;
        }
        return isReady;
    }

    /**
     * An empty local IP forces remote mode whatever the base class decides; every request in this
     * class checks this before choosing its URL.
     */
    @Override
    protected boolean isRemoteImpl() {
        if (ziIp.equals("")) {
            return true;
        }
        return super.isRemoteImpl();
    }

    /**
     * Forgets the cached XML and the device/token pair; with ziToken null the next
     * getDeviceAndToken logs in again. The parsed ziDevDesc, ziSensors and ziCameras stay in
     * memory, and the stored "zibase_device" key is kept.
     */
    @Override
    public void clearCache() {
        ziDevDescXml = null;
        ziSensorsXml = null;
        ziCamerasXml = null;
        ziDevice = null;
        ziToken = null;

        SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.remove("zibase_devdesc");
        ed.remove("zibase_sensors");
        ed.remove("zibase_cameras");
        ed.remove("zibase_token");
        ed.commit();
    }

    /**
     * Downloads the CSV export and keeps rows whose first field equals the device's raw id.
     * Returns null if the download fails, otherwise a possibly empty list of (milliseconds, value)
     * pairs; the request runs on the calling thread.
     */
    @Override
    public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice fordev, int sensorType, Date fromDate, Date endDate) {
        List<Map.Entry<Long, Double>> result = null;

        IHHttpClient httpClient = new IHHttpClient(6000, false, false);
        String url = "https://" + ziServer + "/m/temperature_csv.php?device=" + ziDevice + "&token=" + ziToken;
        IHUtils.logDebug(TAG, "GetStats " + stripZiBaseUrl(url));
        BufferedReader csvFile;
        try {
            HttpResponse response = httpClient.execute(url);
            String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
            csvFile = new BufferedReader(new StringReader(ret));
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            httpClient.close();
        }

        IHUtils.logDebug(TAG, "Looking for graph data for id " + fordev.getRawId());

        result = new ArrayList<>();

        String datLine;
        while (true) {
            try {
                datLine = csvFile.readLine();
                if (datLine == null) {
                    break;
                }

                // Rows are read from the start of the file through the two-day section; reaching
                // the monthly section header ends the scan.
                if (datLine.contains("Data registered during the two last days")) {
                    continue;
                }

                if (datLine.contains("Data registered during the current month")) {
                    break;
                }

                String[] datFields = datLine.split(";");
                if (datFields.length < 5) {
                    continue;
                }

                // Each field is wrapped in one character on both sides, stripped by substring; a
                // field shorter than 2 characters throws and only that row is skipped.
                String idField = datFields[0].substring(1, datFields[0].length() - 1);
                if (idField.equals(fordev.getRawId())) {

                    // Field 2 is Unix seconds turned into ms ("1000" gives 1000000). Field 3 is
                    // the default value; sensorType 4 and 7 take field 4, 3 takes field 4 times
                    // 1000, and 8 keeps field 3.
                    Long timeVal = Long.parseLong(datFields[2].substring(1, datFields[2].length() - 1)) * 1000;
                    Double value = Double.parseDouble(datFields[3].substring(1, datFields[3].length() - 1));

                    if (sensorType == 4) {
                        value = Double.parseDouble(datFields[4].substring(1, datFields[4].length() - 1));
                    } else if (sensorType == 3) {
                        value = Double.parseDouble(datFields[4].substring(1, datFields[4].length() - 1)) * 1000;
                    } else if (sensorType == 7) {
                        value = Double.parseDouble(datFields[4].substring(1, datFields[4].length() - 1));
                    } else if (sensorType == 8) {
                        value = Double.parseDouble(datFields[3].substring(1, datFields[3].length() - 1));
                    }

                    result.add(new AbstractMap.SimpleEntry(timeVal, value));
                }
            } catch (Exception e) { e.printStackTrace(); }
        }

        return result;
    }

    /**
     * Inverted shutters mirror the position first, so 30 becomes 70. Dim-capable shutters get a
     * DIM command for positions strictly between 0 and 100; everything else is plain on/off, where
     * 0 is off and any other value is on. Returns true before the request runs.
     */
    @Override
    public boolean setShutterPosition(DevShutter dev, Integer newPos) {
        new IHAsyncTask<Object, Void, Boolean>() {

            protected Boolean doInBackground(Object... params) {
                IHHttpClient httpClient = new IHHttpClient(5000, false, false);
                boolean needs_local_retry = false;

                DevShutter sw = (DevShutter) params[0];
                Integer newval = (Integer) params[1];
                ZiDevice zd2 = (ZiDevice) sw.getCustomData();
                String url;

                if (sw.isInverted()) {
                    newval = 100 - newval;
                }
                
                if (sw.isDimCapable() && newval > 0 && newval < 100) {
                    if (isRemoteImpl()) {
                        int action = (newval * 256 * 256) + 2;
                        try {
                            action += (Integer.parseInt(zd2.protocol) * 256);
                        } catch (Exception e) {}
                        url = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice + "&token=" + ziToken + "&action=comfort&actionComfort=module&actionType=receiverXDom&idModule=" + sw.getRawId() + "&actionModule=" + action;
                    } else {
                        String argument = "";
                        try {
                            String protocol = zd2.protocol;
                            argument = URLEncoder.encode("DIM " + sw.getRawId() + " P" + protocol + " " + newval, "UTF-8");
                        } catch (Exception e) {
                        }

                        long curdate = (new Date()).getTime() / 1000;
                        url = "http://" + ziIp + ":" + ziLocalPort + "/cgi-bin/domo.cgi?cmd=" + argument + "&time=" + curdate;
                    }
                    IHUtils.logDebug(TAG, "ActionShutterDim " + stripZiBaseUrl(url));
                } else {
                    if (isRemoteImpl()) {
                        int action = (newval == 0 ? 0 : 1);
                        try {
                            action += (Integer.parseInt(zd2.protocol) * 256);
                        } catch (Exception e) {}
                        url = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice + "&token=" + ziToken + "&action=comfort&actionType=receiverXDom&actionComfort=module&idModule=" + sw.getRawId() + "&actionModule=" + String.valueOf(action);
                    } else {
                        String argument = "";
                        try {
                            String prot = zd2.protocol;
                            argument = URLEncoder.encode((newval == 0 ? "OFF" : "ON") + " " + sw.getRawId() + " P" + prot, "UTF-8");
                        } catch (Exception e) {}

                        long curdate = (new Date()).getTime()/1000;
                        url = "http://" + ziIp + ":" + ziLocalPort + "/cgi-bin/domo.cgi?cmd=" + argument + "&time=" + curdate;
                    }
                    IHUtils.logDebug(TAG, "ActionShutter " + stripZiBaseUrl(url));
                }
                
                try {
                    httpClient.execute(url);
                } catch (Exception e) {
                    if (e instanceof ClientProtocolException && e.getCause() instanceof ProtocolException) {
                        IHUtils.logDebug(TAG, "Ignored empty http response");
                    } else {
                        e.printStackTrace();
                        if (!isRemoteImpl() && mLocalTry > 0 && mConnectionMode == 0) {
                            needs_local_retry = true;
                        } else {
                            return false;
                        }
                    }
                } finally {
                    httpClient.close();
                }

                if (needs_local_retry) {
                    failedLocal();
                    IHUtils.logDebug(TAG, "Failed local setShutterPos. Retrying " + mLocalTry + " times");
                    return doInBackground(params);
                }
                return true;
            }
        }.launch(dev, newPos);

        return true;
    }

    /**
     * Only indexes 0 and 1 are accepted; the value is sent in tenths, so 21.5 becomes 215. The
     * write happens in the background and the method returns false in every case.
     */
    @Override
    public boolean setThermostatSetPoint(DevThermostat dev, int setPointId, Double value) {
        ZiThermostat zt = (ZiThermostat) dev.getCustomData();

        Integer iref = null;

        if (setPointId == 0) {
            iref = zt.getSetPoint1Var();
        } else if (setPointId == 1) {
            iref = zt.getSetPoint2Var();
        } else {
            return false;
        }
        int setPointTenths = (int) Math.round(value * 10.0);

        // Write to zibase
        thermoSetAndLaunch(zt, iref, setPointTenths);
        return false;
    }

    /**
     * Sends the action id as the mode value; an id that is not an integer is logged and 0 is sent
     * instead. Returns false in every case.
     */
    @Override
    public boolean setThermostatMode(DevThermostat dev, CustomAction action) {
        ZiThermostat zt = (ZiThermostat) dev.getCustomData();
        Integer param2 = 0;
        try {
            param2 = Integer.parseInt(action.getId());
        } catch (Exception e) {
            IHUtils.logError(TAG, "Problem reading mode Id");
        }

        // Write to zibase
        thermoSetAndLaunch(zt, zt.getModeVar(), param2);
        return false;
    }

    /**
     * Two remote requests in order: write the value to thermostat variable iref, then run the
     * thermostat's scene macro; if the first throws, the second is not sent. The arguments go
     * through launch, so the task reads them from params.
     */
    private void thermoSetAndLaunch(ZiThermostat zt, Integer iref, Integer newVal) {
        new IHAsyncTask<Object, Void, Boolean>() {

            protected Boolean doInBackground(Object... params) {
                IHHttpClient httpClient = new IHHttpClient(5000, false, false);
                String url;

                ZiThermostat zth = (ZiThermostat) params[0];
                Integer iref = (Integer) params[1];
                Integer newVal = (Integer) params[2];

                try {
                    url = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice + "&token=" + ziToken + "&action=thermostat&type_thermostat=" + zth.getThermostatType() + "&val_thermostat=" + newVal + "&id_thermostat=" + iref;

                    String url2 = "https://" + ziServer + "/m/set_iphone.php?device=" + ziDevice + "&token=" + ziToken + "&action=comfort&actionComfort=macro&idMacro=" + zth.getSceneId();

                    IHUtils.logDebug(TAG, "ActionThermostat1 " + stripZiBaseUrl(url));
                    httpClient.execute(url);
                    IHUtils.logDebug(TAG, "ActionThermostat2 " + stripZiBaseUrl(url2));
                    httpClient.execute(url2);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    httpClient.close();
                }
                return true;
            }
        }.launch(zt, iref, newVal);
    }
}
