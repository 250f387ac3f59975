/*
 * Connects the app to a home-automation box through its data_request HTTP interface. getGroups
 * turns rooms into groups, and getDevices maps each device-type URN in the cached user data to an
 * app device class, keeping the raw VeraDevice as custom data. Both fetch through the abstract
 * getUserData2 when the cache is empty or a reload is due. A Handler-posted runnable polls
 * getLuStatus2 in a background task, and refreshDevicesStatus hands each status entry to
 * updateDevice. Commands build lu_action query strings that performVeraHttpCall sends, mostly
 * through VeraAsyncHttpCall, either locally to veraIp or remotely through requests the subclass
 * builds.
 */
package com.galnono.common.connectors;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.interfaces.IAlarmStateHandler;
import com.galnono.common.connectors.interfaces.IArmedHandler;
import com.galnono.common.connectors.interfaces.ICameraHandler;
import com.galnono.common.connectors.interfaces.ICameraPTZHandler;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.IKarotzSpeechHandler;
import com.galnono.common.connectors.interfaces.ILockHandler;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;
import com.galnono.common.connectors.interfaces.IPilotWireHandler;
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
import com.galnono.common.connectors.vera.DataMineItem;
import com.galnono.common.connectors.vera.DataMineItems;
import com.galnono.common.connectors.vera.LuStatus2Response;
import com.galnono.common.connectors.vera.UserData2Response;
import com.galnono.common.connectors.vera.VeraDevice;
import com.galnono.common.connectors.vera.VeraRoom;
import com.galnono.common.connectors.vera.VeraScene;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevAlarmState;
import com.galnono.common.devices.DevCO2;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevCombination;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.DevFlood;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.DevKarotz;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevMotion;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevNoise;
import com.galnono.common.devices.DevPilotWire;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.DevRGBLightDim;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevVariables;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDeviceActionFeedback;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.http.client.methods.HttpGet;

/**
 * Subclasses supply the transport: how user data and status are fetched (getUserData2,
 * getLuStatus2) and how remote requests are built (genGetRequest, isStrictSSL). Device mapping,
 * polling, status parsing and local requests are shared here.
 */
abstract public class IHConn_VeraBase extends IHConnector implements  IRGBLightHandler,
        IDimmerHandler,
        IShutterPositionHandler, 
        IShutterPulseHandler,
        IShutterStopHandler,
        ISwitchHandler,
        IThermostatHandler,
        IThermostatEnergyHandler,
        IThermostatFanHandler,
        IThermostatModeHandler,
        IKarotzSpeechHandler,
        ICameraHandler,
        IGraphableHandler,
        IPilotWireHandler,
        ILockHandler,
        IAlarmStateHandler,
        IArmedHandler,
        IMultiSwitchHandler,
        ISceneHandler,
        ICameraPTZHandler,
        IPulseHandler,
        IPlayerHandler {

    /**
     * Log tag used by every IHUtils log call in this class.
     */
    private static final String TAG = "IH_Conn_VeraBase";

    protected String veraIp;
    protected String veraLogin;
    protected String veraPass;
    /**
     * When true, devices and scenes with no room go to the default group; when false they are
     * skipped.
     */
    protected boolean veraShowNoroom;
    /**
     * When true, refreshDevicesStatus asks for a full reload once the status reports a newer
     * user-data version than the cached one.
     */
    protected boolean veraAutoRefresh;
    /**
     * Allows a failed local command to be retried after failedLocal(); performVeraHttpCall holds
     * the full condition.
     */
    protected boolean veraAutoFallback; 
    /**
     * Handed to Handler.postDelayed, so it is in milliseconds. Values under 500 turn automatic
     * polling off in both startRefresh and the poll task.
     */
    protected int refreshRate;

    /**
     * Cached description of rooms, devices and scenes. getDevices and getGroups reuse it until a
     * reload is requested, and savePrefs stores it as JSON.
     */
    protected UserData2Response veraData2 = null;
    /**
     * Latest status poll result. refreshDevicesStatus reads it after getLuStatus2 reports success.
     */
    protected LuStatus2Response veraStatus2 = null; 
    /**
     * Graph channel list. getGraphChannelId searches it, and savePrefs persists it, writing an
     * empty string when it is null.
     */
    protected DataMineItems veraDataMine = null;
    /**
     * Created lazily by startRefresh. The no-argument Handler binds to the looper of the thread
     * that calls startRefresh, so poll callbacks are posted there.
     */
    protected Handler mRefreshHandler = null;
    /**
     * Set when the status shows newer user data. It makes getDevices and getGroups refetch even
     * when getValue is false.
     */
    protected boolean mForceFullDataReload = false;
    
    /**
     * Lets sensors add graph dimensions. getDevices sets it in a scan before any device is built,
     * so every sensor in the same pass sees the same value.
     */
    protected boolean isDataMineInstalled = false;
    
    /**
     * Thermostat step taken from preferences. A value of 0 or less makes the thermostat setup in
     * getDevices use 1.0.
     */
    protected double veraThermostep = 0d;
        
    /**
     * uId goes straight to IHConnector; the one-argument constructor below passes null.
     */
    public IHConn_VeraBase(IHMain iHm, String uId) {
        super(iHm, uId);
    }

    public IHConn_VeraBase(IHMain iHm) {
        this(iHm, null);
    }

    /**
     * Reads connection and polling settings from the connector's preferences. The refresh loop,
     * the thermostat setup and local requests all read the fields it sets, so it has to run before
     * them.
     */
    protected void initialLoad(SharedPreferences sPrefs) {
        veraIp = sPrefs.getString("vera_ip", "");
        veraLogin = sPrefs.getString("vera_login","");
        veraPass = sPrefs.getString("vera_password","");
        veraShowNoroom = sPrefs.getBoolean("vera_shownoroom",defaultShowNoRoom());
        veraAutoRefresh = sPrefs.getBoolean("vera_autorefresh", false);
        veraAutoFallback = sPrefs.getBoolean("pref_autofallback", false);
        
        // The step is stored as a string preference and parsed here. "0.5" gives 0.5, while text
        // that is not a number leaves the field at 0.
        String vthermost = sPrefs.getString("vera_thermostep", "0");
        try {
            veraThermostep = Double.parseDouble(vthermost);
        }
        catch(Exception ex) {
            // Nothing to do. 0 is a good default.
        }
        
        setCommonParameters(sPrefs);
               
        // "5 seconds" is the fallback preference value. The result becomes refreshRate, which
        // startRefresh and the poll task compare against 500.
        refreshRate = readRefreshPref(sPrefs,"vera_refresh","5 seconds");
        
        // A placeholder status with DataVersion and LoadTime set to 1 keeps veraStatus2 non-null
        // before the first poll.
        veraStatus2 = new LuStatus2Response();
        veraStatus2.DataVersion = 1;
        veraStatus2.LoadTime = 1; 
    }

    @SuppressLint("DefaultLocale")
	@Override
    public void getDevices(boolean getValue) throws ConnectorException {
        if(getValue) {
            resetLocalFails();
        }
        // Retrieve JSON data
        if(veraData2 == null || getValue || mForceFullDataReload) {
            // getUserData2 is expected to fill veraData2; the null check below catches a fetch
            // that left it empty.
            getUserData2(getValue);
        }
        if(veraData2 == null) {
            throw new ConnectorException(this, "Could not get devices infos");
        }
        
        // Some user data carries the temperature unit only under weatherSettings. Copying it up
        // lets every temperature and thermostat below take its unit from one field.
        if(veraData2.TemperatureFormat == null && veraData2.weatherSettings != null && veraData2.weatherSettings.tempFormat != null) {
            veraData2.TemperatureFormat = veraData2.weatherSettings.tempFormat;
        }
        
        // This scan runs before the main loop so isDataMineInstalled is already known when sensors
        // decide on graph dimensions. A disabled graph device does not count, and the first
        // enabled one ends the scan.
        if(veraData2.devices != null) {
            for(VeraDevice devRemote : veraData2.devices) {
                if(devRemote.device_type != null && devRemote.disabled != 1 && devRemote.device_type.equalsIgnoreCase("urn:schemas-cd-jackson-com:device:DataMine:1")) {
                    isDataMineInstalled = true;
                    break;
                }
            }
        }

        // Parse JSON
        for (VeraDevice dev : veraData2.devices) {
            IHUtils.logDebug(TAG, "getDevices found device '" + dev.name + "' of type '" + dev.device_type + "'");
            // curDev stays null for unknown types and for types fully handled inside their own
            // branch. The addTheNewDevice call at the end of the loop then does nothing.
            IHDevice curDev = null;
            IHGroup grp = null;
            // An empty room and room "0" both mean no room. Real rooms map to the group id that
            // getGroups creates: room 7 looks up <prefix>G_7.
            if (dev.room != null && !dev.room.equals("") && !dev.room.equals("0")) {
                grp = mIHm.findGroupFromUniqueID(mPrefix+ "G_" + dev.room);
            } else if(veraShowNoroom) {
                // Add all devices without a room to the default group
                grp = mIHm.getOrCreateDefaultGroup();
            }
            // A device is dropped when its group is not found, or when it has no room and
            // veraShowNoroom is off.
            if (grp != null) {
                // Disabled devices (disabled == 1) and devices without a type are skipped.
                if (dev.disabled != 1 && dev.device_type != null) {
                    // Switches
                    if (dev.device_type.equals("urn:schemas-upnp-org:device:BinaryLight:1") ||
                            dev.device_type.equals("urn:schemas-upnp-org:device:VSwitch:1") ||
                            dev.device_type.equals("urn:geektaco-info:device:Relay:1") ||
                            dev.device_type.equals("urn:schemas-futzle-com:device:WeMoControllee:1") ||
                            dev.device_type.equals("urn:schemas-micasaverde-com:device:Siren:1") ||
                            dev.device_type.equals("urn:schemas-rts-services-com:device:DayTime:1") ||
                            dev.device_type.equals("urn:schemas-micasaverde-com:device:Relay:1") ||
                            dev.device_type.equals("urn:fowler-cc:device:BinarySprinkler:1")
                            ) {
                        // Device ids follow <prefix>D_<box id>. refreshDevicesStatus rebuilds the
                        // same string to find the device, so the two formats must stay in step.
                        curDev = new DevSwitch(this, mPrefix + "D_" + String.valueOf(dev.id));
                    } else if (dev.device_type.equals("urn:schemas-rts-services-com:device:ProgramLogicEG:1")) {
                        // This switch type reflects its Armed variable; updateDevice and
                        // setSwitchStatus both treat it separately from plain switches.
                        curDev = new DevSwitch(this, mPrefix + "D_" + String.valueOf(dev.id));
                    } else if (dev.device_type.equals("urn:schemas-upnp-org:device:DimmableLight:1") ||
                            dev.device_type.equals("urn:geektaco-info:device:Dimmer:1") ||
                            dev.device_type.equals("urn:schemas-dcineco-com:device:DimmableLightW:1") ||
                            dev.device_type.equals("urn:schemas-micasaverde-com:device:PhilipsHueLuxLamp:1")) {
                        curDev = new DevDimmer(this, mPrefix + "D_" + String.valueOf(dev.id));
                    } else if (dev.device_type.equals("urn:schemas-upnp-org:device:DimmableRGBLight:1") ||
                            dev.device_type.equals("urn:schemas-upnp-org:device:DimmableRGBLight:2") ||
                            dev.device_type.equals("urn:schemas-dcineco-com:device:DimmableLightRGBW:1") ||
                            dev.device_type.equals("urn:schemas-dcineco-com:device:DimmableLightC:1")) {
                        // These types get both color and dimming. updateDevice chooses how to
                        // parse the color from the exact type string kept in custom data.
                        curDev = new DevRGBLightDim(this, mPrefix + "D_" + String.valueOf(dev.id));
                    }
                    else if (dev.device_type.equals("urn:schemas-micasaverde-com:device:PhilipsHueLamp:1")) {
                        // This lamp type reads its color from LampHexValue and takes color
                        // commands as hue and saturation.
                        curDev = new DevRGBLightDim(this, mPrefix + "D_" + String.valueOf(dev.id));
                    }
                    else if (dev.device_type.equals("urn:schemas-garrettwp-com:device:WOLPlusPing:1")) {
                        curDev = new DevSwitch(this, mPrefix + "D_" + String.valueOf(dev.id));
                    }
                    else if (dev.device_type.equals("urn:schemas-futzle-com:device:CombinationSwitch:1")) {
                        // Combination devices get Status and Label in updateDevice and are
                        // triggered through pulse.
                        curDev = new DevCombination(this, mPrefix + "D_" + String.valueOf(dev.id));
                    }
                    else if (dev.device_type.equals("urn:schemas-upnp-org:device:IPhoneLocator:1")) {
                        // Presence device shown as a switch. Its state comes from the Present
                        // variable, and commands use SetPresent.
                        curDev = new DevSwitch(this, mPrefix + "D_" + String.valueOf(dev.id));
                    }
                    else if (dev.device_type.equals("urn:schemas-micasaverde-com:device:DoorLock:1")) {
                        // Lock state is read from the Status variable of the DoorLock1 service
                        // only.
                        curDev = new DevLock(this, mPrefix + "D_" + String.valueOf(dev.id));
                    }
                    else if (dev.device_type.startsWith("urn:schemas-jlutsky-com:device:MySelector")) {
                        // Matched by prefix, so any version of this type qualifies. The Options
                        // variable lists the selectable values.
                        curDev = new DevMultiSwitch(this, mPrefix + "D_" + String.valueOf(dev.id));
                        String options = dev.getDeviceState("Options", null);
                        if(options != null) {
                            // Each comma-separated option becomes both id and label, in the given
                            // order: "Home,Away" gives actions Home and Away. Without Options no
                            // values are set here.
                            String[] vals = options.split(",");
                            LinkedHashMap<String, CustomAction> actions = new LinkedHashMap<String, CustomAction>();
                            for(String vStr : vals) {
                                actions.put(vStr, new CustomAction(vStr, vStr));
                            }
                            ((DevMultiSwitch)curDev).setAvailableValues(actions);
                        }
                    }
                    // Shutters
                    else if (dev.device_type.equals("urn:schemas-micasaverde-com:device:WindowCovering:1") ||
                             dev.device_type.equals("urn:schemas-micasaverde-com:device:WindowCoveringipx:1")) {
                        // Shutters can be positioned, stopped and pulsed. The ipx variant uses its
                        // own service id in stopShutter and pulseShutter.
                        DevShutter sh = new DevShutter(this, mPrefix + "D_" + String.valueOf(dev.id));
                        sh.setStopCapable(true);
                        sh.setDimCapable(true);
                        sh.setPulseCapable(true);
                        curDev = sh;
                    }
                    // Sensors
                    else if (dev.device_type.equals("urn:schemas-micasaverde-com:device:TemperatureSensor:1") ||
                            dev.device_type.equals("urn:schemas-micasaverde-com:device:VOTS:1")) {
                        // Temperature-only types. updateDevice reads their CurrentTemperature.
                        curDev = new DevTemperature(this, mPrefix + "D_" + String.valueOf(dev.id));
                        // The unit becomes ° followed by the upper-cased format letter, so "c"
                        // gives °C.
                        if(veraData2.TemperatureFormat != null) {
                            ((DevTemperature)curDev).updateUnitFromBox(1, "°"+veraData2.TemperatureFormat.toUpperCase());
                        }  
                        // The graph dimension is added only when the scan above found a graph
                        // device. getGraphChannelId later resolves its channel by raw id and
                        // variable name.
                        if(isDataMineInstalled) ((DevTemperature)curDev).addGraphDimension(new GraphDimension((DevTemperature)curDev, 1, 1));
                    }
                    // Cameras
                    else if (dev.device_type.equals("urn:schemas-upnp-org:device:DigitalSecurityCamera:1")) {
                        curDev = new DevCamera(this, mPrefix + "D_" + String.valueOf(dev.id));
                        String streamUrl = dev.getDeviceState("DirectStreamingURL", "");
                        if(!streamUrl.equals("")) {
                            ((DevCamera)curDev).setURL("http://" + dev.ip + cleanCameraURL(streamUrl));
                        } else {
                            ((DevCamera)curDev).setURL("");
                        }
                        ((DevCamera)curDev).setCapabilities(true, false);
                        ((DevCamera)curDev).setSnapshotURL("http://" + dev.ip + cleanCameraURL(dev.getDeviceState("URL", "")));
                        // Credentials are attached only when a username is set; a missing password
                        // becomes an empty string.
                        if(dev.username != null && !dev.username.equals("")) {
                            String pwd = (dev.password != null && !dev.password.equals("")) ? dev.password : "";
                            ((DevCamera)curDev).setAuth(dev.username, pwd);
                        }
                    } else if (dev.device_type.equals("urn:schemas-upnp-org:device:DigitalSecurityCamera:2")) {
                        // This camera type differs from the one above in its capability flags and
                        // in leaving the stream URL untouched when no stream path exists.
                        curDev = new DevCamera(this, mPrefix + "D_" + String.valueOf(dev.id));
                        String streamUrl = dev.getDeviceState("DirectStreamingURL", "");
                        if(!streamUrl.equals("")) {
                            ((DevCamera)curDev).setURL("http://" + dev.ip + cleanCameraURL(streamUrl));
                        }
                        ((DevCamera)curDev).setCapabilities(true, true);
                        ((DevCamera)curDev).setSnapshotURL("http://" + dev.ip + cleanCameraURL(dev.getDeviceState("URL", "")));
                        if(dev.username != null && !dev.username.equals("")) {
                            String pwd = (dev.password != null && !dev.password.equals("")) ? dev.password : "";
                            ((DevCamera)curDev).setAuth(dev.username, pwd);
                        }
                    } else if (dev.device_type.equals("urn:schemas-micasaverde-com:device:HumiditySensor:1") ||
                            dev.device_type.equals("urn:schemas-watou-com:device:NestHumidistat:1")) {
                        curDev = new DevHygrometry(this, mPrefix + "D_" + String.valueOf(dev.id));
                        // Luminosity, rain, noise, CO2, pressure and wind sensors follow the same
                        // rule as temperature: a graph dimension only when a graph device was
                        // found.
                        if(isDataMineInstalled) ((DevHygrometry)curDev).addGraphDimension(new GraphDimension((DevHygrometry)curDev, 1, 4));
                    } else if (dev.device_type.equals("urn:schemas-micasaverde-com:device:LightSensor:1")) {
                        curDev = new DevLuminosity(this, mPrefix + "D_" + String.valueOf(dev.id));
                        if(isDataMineInstalled) ((DevLuminosity)curDev).addGraphDimension(new GraphDimension((DevLuminosity)curDev, 1, 13));
                    } else if (dev.device_type.equals("urn:schemas-micasaverde-com:device:RainSensor:1")) {
                        curDev = new DevRain(this, mPrefix + "D_" + String.valueOf(dev.id));
                        if(isDataMineInstalled) ((DevRain)curDev).addGraphDimension(new GraphDimension((DevRain)curDev, 1, 7));

                    } else if (dev.device_type.equals("urn:schemas-micasaverde-com:device:MotionSensor:1") ||
                            dev.device_type.equals("urn:schemas-dcineco-com:device:VMotion:1")) {
                        // Security sensors are marked armable so setArmed can send SetArmed to
                        // them, and updateDevice reads Armed back.
                        curDev = new DevMotion(this, mPrefix + "D_" + String.valueOf(dev.id));
                        ((ASecuritySensor)curDev).setArmable(true);
                    } else if (dev.device_type.equals("urn:schemas-micasaverde-com:device:DoorSensor:1") ||
                            dev.device_type.equals("urn:schemas-demo-ted-striker:device:PingSensor:1")) {
                        curDev = new DevDoor(this, mPrefix + "D_" + String.valueOf(dev.id));
                        ((ASecuritySensor)curDev).setArmable(true);
                    } else if (dev.device_type.equals("urn:schemas-micasaverde-com:device:SmokeSensor:1")) {
                        curDev = new DevSmoke(this, mPrefix + "D_" + String.valueOf(dev.id));
                        ((ASecuritySensor)curDev).setArmable(true);
                    }
                    // Multi switches
                    else if (dev.device_type.startsWith("urn:schemas-dcineco-com:device:MSwitch")) {
                        // Each MSwitch device is exposed as 8 separate switches
                        ObjectMapper mapper2 = new ObjectMapper();
                        mapper2.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        String[] names = null;
                        try {
                            // BtnNames is parsed as a JSON string array. Any failure, a missing
                            // variable included, leaves names null, and numeric labels are used
                            // instead.
                            names = mapper2.readValue(dev.getDeviceState("BtnNames"), String[].class);
                        } catch (Exception e) {
                            IHUtils.logWarningWithThrowable(TAG, "Could not read multiswitch names", e);
                            names = null;
                        }
                        // Ids run from D_<id>_0 to D_<id>_7, matching the Status1..Status8
                        // variables that updateDevice reads.
                        for(int i=0; i<8; i++) {
                            DevSwitch newDS = new DevSwitch(this, mPrefix + "D_" + String.valueOf(dev.id) + "_" + i);
                            // Label example: with names ["Hall","Porch"], switch 1 is "<name>
                            // Porch" and switch 5 falls back to "<name> 5".
                            newDS.setSystemName(dev.name + " " + ((names != null && names.length > i) ? names[i] : String.valueOf(i)));
                            // Each switch gets its own copy of the raw device so extra_id can
                            // differ. setSwitchStatus turns extra_id i into the SetStatus<i+1>
                            // action.
                            VeraDevice vd2 = (VeraDevice)dev.clone();
                            vd2.extra_id = i;
                            addTheNewDevice(newDS, grp, false, vd2);
                        }
                        // Null, so the shared addTheNewDevice call below adds nothing for the box
                        // itself.
                        curDev = null;
                    }
                    else if (dev.device_type.equals("urn:schemas-futzle-com:device:CurrentCostEnviRAppliance:1") ||
                            dev.device_type.equals("urn:schemas-micasaverde-com:device:PowerMeter:1") ||
                            dev.device_type.equals("urn:schemas-psykokwak-com:device:TEdf:1") ||
                            dev.device_type.equals("urn:schemas-cd-jackson-com:device:NorthQWatts:1") || 
                            dev.device_type.equals("urn:schemas-futzle-com:device:PowerArithmetic:1") ||
                            dev.device_type.equals("urn:schemas-brutgrink-com:device:dutchSmartMeter:1") ||
                            dev.device_type.equals("urn:schemas-youless-nl:device:YouLess:1") ||
                            dev.device_type.equals("urn:schemas-woodsby-com:device:TED5000:1")) { 
                        // All these meter types are read through Watts and KWH in updateDevice.
                        curDev = new DevElectricity(this, mPrefix + "D_" + String.valueOf(dev.id));
                        if(isDataMineInstalled) ((DevElectricity)curDev).addGraphDimension(new GraphDimension((DevElectricity)curDev, 1, 3));
                    }
                    else if (dev.device_type.equals("urn:antor-fr:device:Karotz:1")) {
                        // Speech device; karotzSay sends its text.
                        curDev = new DevKarotz(this, mPrefix + "D_" + String.valueOf(dev.id));
                    }
                    // Counters
                    else if (dev.device_type.equals("urn:schemas-rboer-com:device:SmartMeterGAS:1")) {
                        // Units are set for the flow and total values that updateDevice fills from
                        // Flow and GasMeter. The device also gets the gas icon as its default.
                        curDev = new DevCounter(this, mPrefix + "D_" + String.valueOf(dev.id));
                        ((DevCounter)curDev).updateUnitFromBox(16, "l/h");
                        ((DevCounter)curDev).updateUnitFromBox(18, "m3");
                        ((DevCounter)curDev).setDefaultDeviceIcon(mIHm.mCurIcons.DEV_GAS);
                    }
                    else if (dev.device_type.equals("urn:akbooer-com:device:NetatmoNoise:1")) {
                        curDev = new DevNoise(this, mPrefix + "D_" + String.valueOf(dev.id));
                        if(isDataMineInstalled) ((DevNoise)curDev).addGraphDimension(new GraphDimension((DevNoise)curDev, 1, 5));
                    } else if (dev.device_type.equals("urn:akbooer-com:device:NetatmoPressure:1")) {
                        curDev = new DevPressure(this, mPrefix + "D_" + String.valueOf(dev.id));
                        if(isDataMineInstalled) ((DevPressure)curDev).addGraphDimension(new GraphDimension((DevPressure)curDev, 1, 6));
                    } else if (dev.device_type.equals("urn:akbooer-com:device:NetatmoCO2:1")) {
                        curDev = new DevCO2(this, mPrefix + "D_" + String.valueOf(dev.id));
                        if(isDataMineInstalled) ((DevCO2)curDev).addGraphDimension(new GraphDimension((DevCO2)curDev, 1, 2));
                    } else if (dev.device_type.equals("urn:antor-fr:device:PilotWire:1")) {
                        // Its state passes through the pilot-wire translation maps in both
                        // directions.
                        curDev = new DevPilotWire(this, mPrefix + "D_" + String.valueOf(dev.id));
                    } else if (dev.device_type.equals("urn:schemas-micasaverde-com:device:BarometerSensor:1")) {
                        // This pressure type gets hPa as its unit; the other pressure type keeps
                        // its default.
                        curDev = new DevPressure(this, mPrefix + "D_" + String.valueOf(dev.id));
                        ((DevPressure)curDev).updateUnitFromBox(6, "hPa");
                        if(isDataMineInstalled) ((DevPressure)curDev).addGraphDimension(new GraphDimension((DevPressure)curDev, 1, 6));
                    } else if (dev.device_type.equals("urn:schemas-upnp-org:device:VContainer:1")) {
                        // Variable containers are filled in updateDevice, either by keys the
                        // device already knows or by scanning Variable1 to Variable5.
                        curDev = new DevVariables(this, mPrefix + "D_" + String.valueOf(dev.id));
                    } else if (dev.device_type.equals("urn:schemas-micasaverde-com:device:WindSensor:1") ||
                            dev.device_type.equals("urn:schemas-upnp-org:device:EZAnemoSensor:1") || 
                            dev.device_type.equals("urn:demo-micasaverde-com:device:weather:1")
                            ) {
                        // Three wind-like types share one device class. updateDevice tries several
                        // speed and direction variable names in turn.
                        curDev = new DevWind(this, mPrefix + "D_" + String.valueOf(dev.id));                        
                        if(isDataMineInstalled) ((DevWind)curDev).addGraphDimension(new GraphDimension((DevWind)curDev, 1, 9));
                    } else if (dev.device_type.equals("urn:antor-fr:device:HVAC_ZoneThermostat:1")) {
                        // Mode names such as CoolOn and HeatOn are the strings updateDevice
                        // compares against ModeStatus and that setThermostatMode sends. For this
                        // type the CoolOn mode is labelled Bypass and fans are off.
                        curDev = new DevThermostat(this, mPrefix + "D_" + String.valueOf(dev.id));
                        DevThermostat dt = (DevThermostat)curDev;
                        if(veraData2.TemperatureFormat != null) {
                            dt.updateUnitFromBox(1, "°"+veraData2.TemperatureFormat.toUpperCase());
                        }
                        // The setpoint range follows the unit: 50 to 90 when isFahrenheit() is
                        // true, otherwise 10 to 35.
                        dt.setMinVal(veraData2.isFahrenheit() ? 50.d : 10.d);
                        dt.setMaxVal(veraData2.isFahrenheit() ? 90.d : 35.d);
                        // A step from preferences of 0 or less falls back to 1.0, while 0.5 would
                        // allow half-degree steps.
                        dt.setStep(veraThermostep > 0 ? veraThermostep : 1.d);
                        dt.setModeCapable(true);
                        dt.setEnergyCapable(true);
                        dt.setFanCapable(false);
                        // With two setpoints, index 0 is written through the heat service and
                        // index 1 through the cool service by setThermostatSetPoint. updateDevice
                        // moves the current index between them.
                        dt.setDualSetPointsCapable(true);
                        dt.setCurSetPointIndex(0);
                        dt.addAvailableMode("Off", "Off");
                        dt.addAvailableMode("AutoChangeOver", "Auto");
                        dt.addAvailableMode("CoolOn", "Bypass");
                        dt.addAvailableMode("HeatOn", "Heat");
                        dt.addAvailableEnergy("EnergySavingsMode", "Eco");
                        dt.addAvailableEnergy("Normal", "Normal");
                    }  else if (dev.device_type.equals("urn:schemas-upnp-org:device:HVAC_ZoneThermostat:1") || 
                            dev.device_type.equals("urn:schemas-hugheaves-com:device:HVAC_ZoneThermostat:1") ||
                            dev.device_type.equals("urn:otgw-tclcode-com:device:HVAC_ZoneThermostat:1")
                            ) {
                        // These thermostat types also offer fan modes. updateDevice reads the fan
                        // mode back only for the upnp-org type.
                        curDev = new DevThermostat(this, mPrefix + "D_" + String.valueOf(dev.id));
                        DevThermostat dt = (DevThermostat)curDev;
                        if(veraData2.TemperatureFormat != null) {
                            dt.updateUnitFromBox(1, "°"+veraData2.TemperatureFormat.toUpperCase());
                        }  
                        dt.setMinVal(veraData2.isFahrenheit() ? 50.d : 10.d);
                        dt.setMaxVal(veraData2.isFahrenheit() ? 90.d : 35.d);
                        dt.setStep(veraThermostep > 0 ? veraThermostep : 1.d);
                        dt.setModeCapable(true);
                        dt.setEnergyCapable(true);
                        dt.setFanCapable(true);
                        dt.setDualSetPointsCapable(true);
                        dt.setCurSetPointIndex(0);
                        dt.addAvailableMode("Off", "Off");
                        dt.addAvailableMode("AutoChangeOver", "Auto");
                        dt.addAvailableMode("CoolOn", "Cool");
                        dt.addAvailableMode("HeatOn", "Heat");
                        dt.addAvailableEnergy("EnergySavingsMode", "Eco");
                        dt.addAvailableEnergy("Normal", "Normal");
                        dt.addAvailableFan("Auto", "Auto");
                        dt.addAvailableFan("ContinuousOn", "On");
                        dt.addAvailableFan("PeriodicOn", "Cycle");
                    } else if (dev.device_type.equals("urn:schemas-watou-com:device:HVAC_ZoneThermostat:1")) {
                        // This thermostat type has fan modes but no energy modes.
                        curDev = new DevThermostat(this, mPrefix + "D_" + String.valueOf(dev.id));
                        DevThermostat dt = (DevThermostat)curDev;
                        if(veraData2.TemperatureFormat != null) {
                            // Unlike the other thermostats, this type lower-cases the unit letter.
                            dt.updateUnitFromBox(1, "°"+veraData2.TemperatureFormat.toLowerCase());
                        }
                        dt.setMinVal(veraData2.isFahrenheit() ? 50.d : 10.d);
                        dt.setMaxVal(veraData2.isFahrenheit() ? 90.d : 35.d);
                        dt.setStep(veraThermostep > 0 ? veraThermostep : 1.d);
                        dt.setModeCapable(true);
                        dt.setEnergyCapable(false);
                        dt.setFanCapable(true);
                        dt.setDualSetPointsCapable(true);
                        dt.setCurSetPointIndex(0);
                        dt.addAvailableMode("Off", "Off");
                        dt.addAvailableMode("AutoChangeOver", "Auto");
                        dt.addAvailableMode("CoolOn", "Cool");
                        dt.addAvailableMode("HeatOn", "Heat");
                        dt.addAvailableFan("Auto", "Auto");
                        dt.addAvailableFan("ContinuousOn", "On");
                    } else if (dev.device_type.equals("urn:icy.nl:device:HVAC_ZoneThermostat:1")) {
                        curDev = new DevThermostat(this, mPrefix + "D_" + String.valueOf(dev.id));
                        DevThermostat dt = (DevThermostat)curDev;
                        if(veraData2.TemperatureFormat != null) {
                            dt.updateUnitFromBox(1, "°"+veraData2.TemperatureFormat.toUpperCase());
                        }
                        dt.setMinVal(veraData2.isFahrenheit() ? 50.d : 10.d);
                        dt.setMaxVal(veraData2.isFahrenheit() ? 90.d : 35.d);
                        dt.setStep(veraThermostep > 0 ? veraThermostep : 1.d);
                        dt.setModeCapable(true);
                        dt.setEnergyCapable(false);
                        dt.setFanCapable(false);
                        dt.setDualSetPointsCapable(false);
                        dt.setCurSetPointIndex(0);

                        // This type has a single setpoint and four modes with their own labels;
                        // energy and fan are off.
                        dt.addAvailableMode("EconomyHeatOn", "Comfort");
                        dt.addAvailableMode("Off", "Bespaar");
                        dt.addAvailableMode("BuildingProtection", "Lang-weg");
                        dt.addAvailableMode("HeatOn", "Vast");
                    } else if (dev.device_type.equals("urn:schemas-upnp-org:device:Heater:1")) {
                        // A heater is shown as a single-setpoint thermostat with Off and On modes.
                        // Mode capability is not set here.
                        curDev = new DevThermostat(this, mPrefix + "D_" + String.valueOf(dev.id));
                        DevThermostat dt = (DevThermostat)curDev;
                        if(veraData2.TemperatureFormat != null) {
                            dt.updateUnitFromBox(1, "°"+veraData2.TemperatureFormat.toLowerCase());
                        }
                        dt.setMinVal(veraData2.isFahrenheit() ? 50.d : 10.d);
                        dt.setMaxVal(veraData2.isFahrenheit() ? 90.d : 35.d);
                        dt.setStep(veraThermostep > 0 ? veraThermostep : 1.d);
                        dt.setEnergyCapable(false);
                        dt.setFanCapable(false);
                        dt.setDualSetPointsCapable(false);
                        dt.setCurSetPointIndex(0);
                        dt.addAvailableMode("Off", "Off");
                        dt.addAvailableMode("HeatOn", "On");
                    } 
                    // Other actuator
                    else if(dev.device_type.equals("urn:schemas-watou-com:device:NestStructure:1")) {
                        // Let's create a MultiSwitch for this
                        curDev = new DevMultiSwitch(this, mPrefix + "D_" + String.valueOf(dev.id));
                        // The keys Unoccupied and Occupied are the OccupancyState values that
                        // updateDevice sets as status.
                        LinkedHashMap<String, CustomAction> actions = new LinkedHashMap<String, CustomAction>();
                        actions.put("Unoccupied", new CustomAction("Unoccupied", "Away"));
                        actions.put("Occupied", new CustomAction("Occupied", "Home"));
                        ((DevMultiSwitch)curDev).setAvailableValues(actions);
                    } else if(dev.device_type.equals("urn:schemas-empuk-net:device:SimpleAlarm:1")) {
                        // Let's create an AlarmState for this
                        curDev = new DevAlarmState(this, mPrefix + "D_" + String.valueOf(dev.id));
                        // Action ids are the action names that setAlarmStateStatus sends. Labels
                        // and icons come from app resources.
                        LinkedHashMap<String, CustomAction> actions = new LinkedHashMap<String, CustomAction>();
                        actions.put("ArmAway", new CustomAction("ArmAway", mIHm.getContext().getString(AppResources.StringRes.alarm_away), AppResources.DrawableRes.alarm_full));
                        actions.put("DelayArmAway", new CustomAction("DelayArmAway", mIHm.getContext().getString(AppResources.StringRes.alarm_away_delay), AppResources.DrawableRes.alarm_full));
                        actions.put("ArmHome", new CustomAction("ArmHome", mIHm.getContext().getString(AppResources.StringRes.alarm_home), AppResources.DrawableRes.alarm_partial));
                        actions.put("Disarm", new CustomAction("Disarm", mIHm.getContext().getString(AppResources.StringRes.alarm_disarm), AppResources.DrawableRes.alarm_off));
                        ((DevAlarmState)curDev).setAvailableValues(actions);
                    } else if (dev.device_type.equals("urn:schemas-micasaverde-com:device:AlarmPartition:2") ||
                            dev.device_type.equals("urn:schemas-micasaverde-com:device:VistaAlarmPartition:2") ||
                            dev.device_type.equals("urn:schemas-futzle-com:device:CaddxNX584Partition:2") ||
                            dev.device_type.equals("urn:schemas-micasaverde-com:device:ElkAlarmPartition:1") ) {
                        // Partition types take a numeric PIN, which setAlarmStateStatus passes as
                        // PINCode.
                        curDev = new DevAlarmState(this, mPrefix + "D_" + String.valueOf(dev.id));
                        ((DevAlarmState)curDev).setPinCodeCapable(true);
                        ((DevAlarmState)curDev).setNumericOnlyPINCode(true);
                        // Keys match the DetailedArmMode values, which updateDevice sets as the
                        // status unchanged.
                        LinkedHashMap<String, CustomAction> actions = new LinkedHashMap<String, CustomAction>();
                        actions.put("Armed", new CustomAction("Armed", mIHm.getContext().getString(AppResources.StringRes.alarm_arm), AppResources.DrawableRes.alarm_full));
                        actions.put("Disarmed", new CustomAction("Disarmed", mIHm.getContext().getString(AppResources.StringRes.alarm_disarm), AppResources.DrawableRes.alarm_off));
                        actions.put("Stay", new CustomAction("Stay", mIHm.getContext().getString(AppResources.StringRes.alarm_stay), AppResources.DrawableRes.alarm_partial));
                        actions.put("Force", new CustomAction("Force", mIHm.getContext().getString(AppResources.StringRes.alarm_force), AppResources.DrawableRes.alarm_full));
                        actions.put("ExitDelay", new CustomAction("ExitDelay", mIHm.getContext().getString(AppResources.StringRes.alarm_away_delay), AppResources.DrawableRes.alarm_full));
                        actions.put("Ready", new CustomAction("Ready", mIHm.getContext().getString(AppResources.StringRes.alarm_ready), AppResources.DrawableRes.alarm_off));
                        ((DevAlarmState)curDev).setAvailableValues(actions);
                    }
                    // Combos
                    else if (dev.device_type.equals("urn:schemas-micasaverde-com:device:TempLeakSensor:1")) {
                        // Special case here: we create a flood sensor and a temperature sensor
                        IHDevice curTemp = new DevTemperature(this, mPrefix + "D_" + String.valueOf(dev.id)+"_temp");
                        // The companion temperature device gets the id D_<id>_temp and is
                        // registered here directly. The DevFlood branch of updateDevice feeds it
                        // from CurrentTemperature.
                        if(veraData2.TemperatureFormat != null) {
                            ((DevTemperature)curTemp).updateUnitFromBox(1, "°"+veraData2.TemperatureFormat.toUpperCase());
                        }     
                        if(isDataMineInstalled) ((DevTemperature)curTemp).addGraphDimension(new GraphDimension((DevTemperature)curTemp, 1, 1));
                        curTemp.setSystemName(dev.name);
                        curTemp.setRawId(String.valueOf(dev.id));
                        curTemp.addGroup(grp);
                        curTemp.setCustomData(dev);
                        mIHm.addDevice(curTemp);
                        // The flood sensor keeps the plain id and is registered through
                        // addTheNewDevice below.
                        curDev = new DevFlood(this, mPrefix + "D_" + String.valueOf(dev.id));
                        ((ASecuritySensor)curDev).setArmable(true);
                    }
                    // Lights / Colors
                    else if (dev.device_type.equals("urn:schemas-upnp-org:device:RGBController:1")) {
                        // RGB controllers carry a white channel. Their color travels as an
                        // eight-hex-digit string handled in updateDevice and setColorValue.
                        curDev = new DevRGBLight(this, mPrefix + "D_" + String.valueOf(dev.id));
                        ((DevRGBLight)curDev).setHasWhiteChannel(true);
                    }  
                    else if (dev.device_type.equals("urn:schemas-micasaverde-com:device:FloodSensor:1")) {
                        // Plain flood sensors are armable like the combined one, but have no
                        // companion temperature device.
                        curDev = new DevFlood(this, mPrefix + "D_" + String.valueOf(dev.id));
                        ((ASecuritySensor)curDev).setArmable(true);
                    }                    
                    else if (dev.device_type.equals("urn:geektaco-info:device:fancontroller:1")) {
                        // Speeds 0 to 3 are both the Speed values read back and the values
                        // SetFanSpeed sends.
                        curDev = new DevMultiSwitch(this, mPrefix + "D_" + String.valueOf(dev.id));
                    	LinkedHashMap<String, CustomAction> customAct = new LinkedHashMap<String, CustomAction>();
                    	customAct.put("0",new CustomAction("0","Off"));
                    	customAct.put("1",new CustomAction("1","Low")); 
                    	customAct.put("2",new CustomAction("2","Medium"));
                    	customAct.put("3",new CustomAction("3","High"));
                    	((DevMultiSwitch)curDev).setAvailableValues(customAct);
                    }
                    else if (dev.device_type.equals("urn:schemas-garrettwp-com:device:ISYFanLinc:1")) {
                        // This fan type uses load levels as speed ids. updateDevice rounds the
                        // reported level onto these four keys.
                        curDev = new DevMultiSwitch(this, mPrefix + "D_" + String.valueOf(dev.id));
                        LinkedHashMap<String, CustomAction> customAct = new LinkedHashMap<String, CustomAction>();
                        customAct.put("0",new CustomAction("0","Off"));
                        customAct.put("30",new CustomAction("30","Low")); 
                        customAct.put("60",new CustomAction("60","Medium"));
                        customAct.put("100",new CustomAction("100","High"));
                        ((DevMultiSwitch)curDev).setAvailableValues(customAct);
                    }
                    else if (dev.device_type.equals("urn:schemas-micasaverde-com:device:Sonos:1")) {
                        curDev = new DevPlayer(this, mPrefix + "D_" + String.valueOf(dev.id));
                    }
                    else {
                        // Unknown types leave curDev null and are only logged.
                        IHUtils.logWarning(TAG, "Ignoring unimplemented device type '" + dev.device_type + "'");
                    }
                    // Fills name, raw id, group and custom data only where the branch did not
                    // already set them.
                    addTheNewDevice(curDev, grp, false, dev);
                }
            }
        }
        // Scenes
        if (veraData2.scenes != null) {
            // Scene rooms are numbers; 0 or below means no room.
            for (VeraScene scn : veraData2.scenes) {
                IHGroup grp = null;
                if (scn.room <= 0) {
                    if(veraShowNoroom) grp = mIHm.getOrCreateDefaultGroup();
                } else {
                    // Room 3 looks up <prefix>G_3, the same form used for devices.
                    grp = mIHm.findGroupFromUniqueID(mPrefix + "G_" + String.valueOf(scn.room));
                }
                if (grp != null) {
                    // Scene ids use the S_ prefix, so they cannot collide with D_ device ids.
                    DevScene ihdev = new DevScene(this, mPrefix + "S_" + String.valueOf(scn.id));
                    ihdev.setSystemName(scn.name);
                    ihdev.setRawId(String.valueOf(scn.id));
                    ihdev.addGroup(grp);
                    // Timestamp is in seconds and setLastChanged takes milliseconds: 1234 becomes
                    // 1234000.
                    ihdev.setLastChanged(scn.Timestamp*1000L);
                    mIHm.addDevice(ihdev);
                }
            }
        }
        // Counts every device of this connector after the pass, including split switches and
        // companion temperature devices.
        setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
        
        // Clears the reload request that refreshDevicesStatus can raise through setShouldReload.
        mShouldReload = false;
    }

    /**
     * Registers one device and fills only fields that are still empty, so a branch's own name, id
     * or group wins. A null device is ignored, which is how unknown types and split boxes fall
     * through. saveInGrp hides the device from the box listing; both calls in getDevices pass
     * false.
     */
    protected void addTheNewDevice(IHDevice curDevice, IHGroup curGroup, boolean saveInGrp, VeraDevice dev) {
        if(curDevice != null) {
            if(curDevice.getSystemName().equals("")) curDevice.setSystemName(dev.name);
            if(curDevice.getRawId().equals("")) curDevice.setRawId(String.valueOf(dev.id));
            if(curDevice.getGroups().size() == 0) curDevice.addGroup(curGroup);
            if(curDevice.getCustomData() == null) curDevice.setCustomData(dev);
            if(saveInGrp) curDevice.setHiddenFromBox();
            mIHm.addDevice(curDevice);
        }
    }

    /**
     * Creates one group per room with id <prefix>G_<room id>. getDevices looks devices up by these
     * ids, so groups must exist before devices are loaded. When no user data can be fetched it
     * adds nothing and does not throw.
     */
    @Override
    public void getGroups(boolean getValue) throws ConnectorException {
        if(getValue) {
            resetLocalFails();
        }
        IHUtils.logInfo(TAG, "getGroups " + veraData2 + " - " + getValue + " - " + mForceFullDataReload);
        // Retrieve JSON data
        if(veraData2 == null || getValue || mForceFullDataReload) {
            getUserData2(getValue);
        }

        // Parse JSON
        if(veraData2 != null) {
            for (int i = 0; i < veraData2.rooms.size(); i++) {
                VeraRoom cr = veraData2.rooms.get(i);
                IHUtils.logInfo(TAG, "getGroups found room '" + cr.name + "'");
                IHGroup ihgrp = new IHGroup(mIHm, mPrefix + "G_" + String.valueOf(cr.id), this);
                ihgrp.setName(cr.name);
                mIHm.addGroup(ihgrp);
            }
        }
    }
    
    /**
     * Persists the cached user data and graph list as JSON under vera_data2 and vera_datamine,
     * alongside the base preferences. Nothing is written when both are null. A serialization error
     * is logged, and that key keeps its earlier stored value.
     */
    @Override
    public void savePrefs() {
        super.savePrefs();
        if (veraData2 != null || veraDataMine != null) {
            // Create ObjectMapper instance
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            // Uses the per-connector preference file named by mUniqueId, the same file clearCache
            // edits.
            SharedPreferences sPrefs = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
            SharedPreferences.Editor prefe = sPrefs.edit();
            if (veraData2 != null) {
                try {
                    prefe.putString("vera_data2", objectMapper.writeValueAsString(this.veraData2));
                } catch (Exception e) {
                    IHUtils.logErrorWithThrowable(TAG, "Could not save data2", e);
                }
            }
            if (veraDataMine != null) {
                try {
                    prefe.putString("vera_datamine", objectMapper.writeValueAsString(this.veraDataMine));
                } catch (Exception ex) {
                    IHUtils.logErrorWithThrowable(TAG, "Could not save datamine json", ex);
                }
            } else {
                // Writes an empty string when there is no graph list now, replacing a graph cache
                // left from an earlier session.
                prefe.putString("vera_datamine", "");
            }
            // commit writes synchronously, so savePrefs returns only after the file is saved.
            prefe.commit();
        }
    }

    /**
     * Starts polling once; repeated calls while mRefreshing is set do nothing. The first poll runs
     * 500 ms after the call, and each later one runs refreshRate ms after the previous poll ends.
     * With refreshRate under 500 no poll is posted, but mRefreshing is still set.
     */
    @Override
    public void startRefresh() {
        if (!mRefreshing) {
            if (mRefreshHandler == null) {
                mRefreshHandler = new Handler();
            }
            if (refreshRate >= 500) {
                mRefreshHandler.postDelayed(mRefreshRunnable, 500);
            }
            mRefreshing = true;
        }
    }

    /**
     * Removes pending poll callbacks and clears mRefreshing. A poll that is already running still
     * finishes, but its onPostExecute does not repost because mRefreshing is false.
     */
    @Override
    public void stopRefresh() {
        if (mRefreshHandler != null && mRefreshRunnable != null) {
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }
        mRefreshing = false;
    }

    /**
     * Poll step posted on mRefreshHandler. It starts at most one background status refresh at a
     * time, and the task reposts this runnable when it ends.
     */
    protected Runnable mRefreshRunnable = new Runnable() {
        // Non-null while a poll task is running and cleared in onPostExecute, so a callback that
        // fires during a slow poll is skipped.
        IHAsyncTask<Void, Void, Boolean> refreshThread = null;

        @Override
        public void run() {

            if (refreshThread == null) {
            	// When focus counting forbids refreshing, polling stops completely and needs a new
            	// startRefresh call.
            	if(focusCountAllowsRefresh()) {
	                refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
	                    @Override
	                    protected void onPreExecute() {
	                        // notifyStartAction here and notifyEndAction in onPostExecute bracket
	                        // each poll for the app.
	                        mIHm.notifyStartAction();
	                    }
	
	                    @Override
	                    protected Boolean doInBackground(Void... params) {
	                        try {
	                            // Any exception is logged and the task returns false.
	                            // onPostExecute ignores the result, so polling continues after a
	                            // failure.
	                            refreshDevicesStatus();
	                        } catch (Exception e) {
	                            IHUtils.logErrorWithThrowable(TAG, "Error refreshing devices statuses", e);
	                            return false;
	                        }
	                        return true;
	                    }
	
	                    @Override
	                    protected void onPostExecute(Boolean result) {
	                        mIHm.notifyEndAction();
	                        // Reposting only after a poll ends means the interval runs from one
	                        // poll's end to the next start, and polls never overlap.
	                        if (mRefreshing && refreshRate >= 500) {
							    mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
							}
	                        refreshThread = null;
	                    }
	                };
	                refreshThread.launch();
            	} else {
            		IHUtils.logWarning(TAG, "Skipped refresh runnable cause focusCount locks refresh");
            		stopRefresh();
            	}
            } else {
                IHUtils.logWarning(TAG, "Skipped refresh runnable cause already running");
            }
        }
    };

    /**
     * Fetches the latest status and pushes each reported device into its app device. Only devices
     * listed in the status are touched. It also checks whether the user data changed since it was
     * loaded and, with auto-refresh on, asks for a full reload.
     */
    public void refreshDevicesStatus() throws ConnectorException {
        // Retrieve JSON data
        if(getLuStatus2()) {
            if (veraStatus2.devices != null) {
                // Parse JSON
                for (int i = 0; i < veraStatus2.devices.size(); i++) {
                    VeraDevice dev = veraStatus2.devices.get(i);
                    // Same id format as getDevices: status for box device 12 looks up
                    // <prefix>D_12.
                    IHDevice ihDevice = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + dev.id);
                    if (ihDevice == null) {
                        // A multi-switch box device is only registered as its sub-switches; the
                        // first one carries the box type and updates all eight.
                        ihDevice = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + dev.id + "_0");
                    }
                    if (ihDevice != null) {
                        updateDevice(dev, ihDevice);
                    }
                }
            }
            
            // For example, a UserData_DataVersion of 42 against a cached DataVersion of 40 marks
            // the connector for reload. The next getDevices or getGroups then refetches the user
            // data.
            if(veraData2 != null && (veraStatus2.UserData_DataVersion > veraData2.DataVersion) && veraAutoRefresh) {
            	 IHUtils.logWarning(TAG, "UserData2 reload is necessary ! "+veraStatus2.UserData_DataVersion+" > " + veraData2.DataVersion);
            	 setShouldReload(true); 
            	 mForceFullDataReload = true;  
            }
        }
    }
    
    /**
     * Copies state variables from one status entry into its app device. The branch is chosen by
     * the device's class and, inside some branches, by the raw type kept as custom data; only the
     * first matching instanceof test runs. Missing variables leave the device unchanged, and most
     * numbers that fail to parse are logged and skipped. Battery level and last-update time are
     * applied for every device afterwards.
     */
    private void updateDevice(VeraDevice dev, IHDevice ihDevice) {

        if (ihDevice instanceof DevRGBLightDim) {
            // Status
            VeraDevice vd = (VeraDevice)ihDevice.getCustomData();
            String status = dev.getDeviceState("Status");
            if (status != null) {
                ((DevSwitch) ihDevice).setStatus(status.equals("1"));
            }
            if(vd.device_type.equals("urn:schemas-micasaverde-com:device:PhilipsHueLamp:1")) {
                status = dev.getDeviceState("LampHexValue");
                // Only a seven-character #RRGGBB string is accepted, for example "#FF8800".
                if(status != null && status.length() == 7) {
                    ((DevRGBLightDim) ihDevice).setColorARGBValue(Color.parseColor(status));
                }
            } else if(vd.device_type.startsWith("urn:schemas-upnp-org:device:DimmableRGBLight:")) {
                status = dev.getDeviceState("CurrentColor");
                if (status != null) {
                    try {
                        // CurrentColor is parsed by position: fields 2, 3 and 4 carry red, green
                        // and blue after an '='. "0=0,1=0,2=255,3=128,4=0" gives #FFFF8000, an
                        // opaque orange.
                        String[] spl = status.split(",");
                        String r1 = spl[2].split("=")[1];
                        String g1 = spl[3].split("=")[1];
                        String b1 = spl[4].split("=")[1];
                        String retVal = String.format("#FF%02X%02X%02X",
                                Integer.parseInt(r1),
                                Integer.parseInt(g1),
                                Integer.parseInt(b1));
                        int color = Color.parseColor(retVal);
                        ((DevRGBLightDim) ihDevice).setColorARGBValue(color);
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "Could not set color for device " + dev.id, e);
                    }
                }
            } else if(vd.device_type.equals("urn:schemas-dcineco-com:device:DimmableLightC:1") ||
                      vd.device_type.equals("urn:schemas-dcineco-com:device:DimmableLightRGBW:1")) {   
                status = dev.getDeviceState("Mode");
                // Mode 0 is white mode, so the light shows white whatever its hue.
                if(status != null && status.equals("0")) {
                    ((DevRGBLightDim) ihDevice).setColorARGBValue(Color.WHITE);
                } else {
                    status = dev.getDeviceState("Hue");
                    if(status != null) {
                        // Hue arrives in 0 to 255 and is decoded as the inverse of setColorValue.
                        // For 170: floor(170*360/255) = 240, then 360-240+240 = 360, wrapped to 0,
                        // which is red.
                        Double d1 = Double.valueOf(Math.floor(Integer.parseInt(status)*360d/255d));
                        Double hue2 = 360d-d1;
                        hue2 = 240d + hue2;
                        if(hue2 >= 360d) {
                            hue2 = hue2-360d;
                        }
                        int color = Color.HSVToColor(new float[]{hue2.intValue(),1f,1f});
                        ((DevRGBLightDim) ihDevice).setColorARGBValue(color);
                    }
                }
            }

            // Dimming
            String level = dev.getDeviceState("LoadLevelStatus");
            // LoadLevelStatus is the dim level logged as a percentage. A non-numeric value is
            // logged and leaves the old level.
            if (level != null) {
                try {
                    int dim = Integer.parseInt(level);
                    ((DevRGBLightDim) ihDevice).setDimValue(dim);
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                }
            }
            IHUtils.logDebug(TAG, "updateDevice : rgblightdim " + dev.id + " set to " + status + " / "+level+ " %");
        }
        else if (ihDevice instanceof DevRGBLight) {
            // Status
            String status = dev.getDeviceState("Status");
            if (status != null) {
                ((DevSwitch) ihDevice).setStatus(status.equals("1"));
            }

            String color = dev.getDeviceState("Color");
            // An eight-digit value is RRGGBB followed by alpha, the layout setColorValue sends. It
            // is rotated to AARRGGBB for parseColor, so "112233ff" becomes #ff112233.
            if (color != null && color.length() == 8) {
                Integer ci = Color.parseColor("#"+new String(color).substring(6, 8)+new String(color).substring(0, 6));
                ((DevRGBLight) ihDevice).setColorARGBValue(ci);
            }
            else if (color != null && color.length() == 6) {
                // A six-digit value has no alpha and parses as an opaque color.
                Integer ci = Color.parseColor("#"+color);
                ((DevRGBLight) ihDevice).setColorARGBValue(ci);
            }
        }
        else if (ihDevice instanceof DevDimmer) {
            // Status
            String status = dev.getDeviceState("Status");
            if (status != null) {
                ((DevDimmer) ihDevice).setStatus(status.equals("1"));
            }
            // Dimming
            String level = dev.getDeviceState("LoadLevelStatus");
            if (level != null) {
                try {
                    int dim = Integer.parseInt(level);
                    ((DevDimmer) ihDevice).setDimValue(dim);
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                }
            }
            IHUtils.logDebug(TAG, "updateDevice : dimmer " + dev.id + " set to " + status + " / "+level+ " %");
            // Energy
            String energy = dev.getDeviceState("Watts");
            // Watts gives the current power draw. A bad number is logged without the exception.
            if (energy != null) {
                try {
                    Double eng = Double.parseDouble(energy);
                    ((DevDimmer) ihDevice).setCurPower(eng);
                    IHUtils.logDebug(TAG, "updateDevice : dimmer " + dev.id + " energy " + eng);
                } catch(Exception ex) {
                    IHUtils.logWarning(TAG, "Error reading double value for device " + dev.id);
                }
            }
        }
        else if (ihDevice instanceof DevCounter) {
            // Value
            VeraDevice vd = (VeraDevice)ihDevice.getCustomData();   
            // Only the gas-meter type is handled; other counters get no value here.
            if(vd.device_type.equals("urn:schemas-rboer-com:device:SmartMeterGAS:1")) {
                // Flow is parsed as a number, while GasMeter is passed on as a string. A missing
                // Flow makes parseDouble throw, which skips both.
                String value = dev.getDeviceState("Flow");
                try {
                    Double eng2 = Double.parseDouble(value);
                    ((DevCounter) ihDevice).setCurrent(eng2);
                    IHUtils.logDebug(TAG, "updateDevice : counter gas " + dev.id + " set to " + eng2);
                    String val = dev.getDeviceState("GasMeter");
                    ((DevCounter) ihDevice).setTotal(val);
                    IHUtils.logDebug(TAG, "updateDevice : counter gas total " + dev.id + " set to " + val);
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                }
            } 
        }
        else if(ihDevice instanceof DevCombination) {
            // Status 1 means on and any other integer means off; Label is read separately even
            // when Status fails.
            String value = dev.getDeviceState("Status");
            if (value != null) {
                try {
                    int val = Integer.parseInt(value);

                    ((DevCombination) ihDevice).setStatus(val == 1);
                    IHUtils.logDebug(TAG, "updateDevice : combination " + dev.id + " set to " + val);
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                }
            }
            String lbl = dev.getDeviceState("Label");
            if (lbl != null) {
                ((DevCombination) ihDevice).setLabel(lbl);
                IHUtils.logDebug(TAG, "updateDevice : combination " + dev.id + " label = " + lbl);
            }
        }
        else if(ihDevice instanceof DevSwitch) {
            VeraDevice vd = (VeraDevice)ihDevice.getCustomData();
            // Status<n> goes to switch D_<id>_<n-1>, so Status3 updates D_<id>_2. A variable or
            // switch that is missing is skipped.
            if(vd.device_type.startsWith("urn:schemas-dcineco-com:device:MSwitch")) {
                for (int i=0; i<8; i++) {
                    String value = dev.getDeviceState("Status"+String.valueOf(i+1));
                    if (value != null) {
                        IHDevice curDS = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + dev.id + "_" + String.valueOf(i));
                        if (curDS != null) {
                            try {
                                int val = Integer.parseInt(value);
                                ((DevSwitch) curDS).setStatus(val == 1);
                                IHUtils.logDebug(TAG, "updateDevice : switch " + dev.id + "_"+i+" set to " + val);
                            } catch (Exception e) {
                                IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id + "_"+i, e);
                            }
                        }
                    }
                }
            } else if(vd.device_type.equals("urn:schemas-rts-services-com:device:ProgramLogicEG:1")) {
                // This type shows its Armed variable as the switch state instead of Status.
                String value = dev.getDeviceState("Armed");
                if (value != null) {
                    try {
                        int val = Integer.parseInt(value);
                        ((DevSwitch) ihDevice).setStatus(val == 1);
                        IHUtils.logDebug(TAG, "updateDevice : switch " + dev.id + " set to " + val);
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                    }
                }
            } else if(vd.device_type.equals("urn:schemas-upnp-org:device:IPhoneLocator:1")) {
                String value = dev.getDeviceState("Present");
                if (value != null) {
                    try {
                        int val = Integer.parseInt(value);
                        ((DevSwitch) ihDevice).setStatus(val == 1);
                        IHUtils.logDebug(TAG, "updateDevice : switch " + dev.id + " set to " + val);
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                    }
                }
            } else {
                // Status
                String value = dev.getDeviceState("Status");
                if (value != null) {
                    try {
                        int val = Integer.parseInt(value);
                        // This relay type reports its status inverted, so 1 shows as off and 0 as
                        // on. setSwitchStatus inverts the same way when sending.
                        if (vd.device_type.equals("urn:schemas-micasaverde-com:device:Relay:1")) {
                            val = (val == 1) ? 0 : 1;
                        }
                        ((DevSwitch) ihDevice).setStatus(val == 1);
                        IHUtils.logDebug(TAG, "updateDevice : switch " + dev.id + " set to " + val);
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                    }
                }
                // Energy
                String energy = dev.getDeviceState("Watts");
                if (energy != null) {
                    try {
                        Double eng = Double.parseDouble(energy);
                        ((DevSwitch) ihDevice).setCurPower(eng);
                        IHUtils.logDebug(TAG, "updateDevice : switch " + dev.id + " energy " + eng);
                    } catch(Exception ex) {
                        IHUtils.logWarning(TAG, "Error reading double value for device " + dev.id);
                    }
                }
            }
        }
        else if (ihDevice instanceof DevTemperature) {
            // Temperature
            String temp = dev.getDeviceState("CurrentTemperature"); 
            if (temp != null) {
                try {
                    Double tmp = Double.parseDouble(temp);
                    ((DevTemperature) ihDevice).setValue(tmp);
                    IHUtils.logDebug(TAG, "updateDevice : temperature " + dev.id + " set to " + tmp);
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                }
            }
        }
        else if(ihDevice instanceof DevHygrometry) {
            String value = dev.getDeviceState("CurrentLevel");
            if (value != null) {
                try {
                    Double eng2 = Double.parseDouble(value);
                    ((DevHygrometry) ihDevice).setValue(eng2);
                    IHUtils.logDebug(TAG, "updateDevice : hygro " + dev.id + " set to " + eng2);
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                }
            } 
        }
        else if (ihDevice instanceof DevLuminosity) {
            String value = dev.getDeviceState("CurrentLevel");
            if (value != null) {
                try {
                    Double eng2 = Double.parseDouble(value);
                    ((DevLuminosity) ihDevice).setValue(eng2);
                    IHUtils.logDebug(TAG, "updateDevice : lum " + dev.id + " set to " + eng2);
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                }
            }
        }
        else if (ihDevice instanceof DevNoise) {
            String value = dev.getDeviceState("CurrentLevel");
            if (value != null) {
                try {
                    Double eng2 = Double.parseDouble(value);
                    ((DevNoise) ihDevice).setValue(eng2);
                    IHUtils.logDebug(TAG, "updateDevice : noise " + dev.id + " set to " + eng2);
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                }
            }
        }
        else if (ihDevice instanceof DevCO2) {
            String value = dev.getDeviceState("CurrentLevel");
            if (value != null) {
                try {
                    Double eng2 = Double.parseDouble(value);
                    ((DevCO2) ihDevice).setValue(eng2);
                    IHUtils.logDebug(TAG, "updateDevice : co2 " + dev.id + " set to " + eng2);
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                }
            }
        }
        else if (ihDevice instanceof DevPressure) {
            // CurrentPressure wins, and CurrentLevel is read only when it is absent. This is the
            // same order getGraphChannelId uses.
            String value = dev.getDeviceState("CurrentPressure");
            if (value != null) {
                try {
                    Double eng2 = Double.parseDouble(value);
                    ((DevPressure) ihDevice).setValue(eng2);
                    IHUtils.logDebug(TAG, "updateDevice : pressure " + dev.id + " set to " + eng2);
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                } 
            } else {
                value = dev.getDeviceState("CurrentLevel");
                if (value != null) {
                    try {
                        Double eng2 = Double.parseDouble(value);
                        ((DevPressure) ihDevice).setValue(eng2);
                        IHUtils.logDebug(TAG, "updateDevice : pressure " + dev.id + " set to " + eng2);
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                    } 
                }
            }
        }
        else if (ihDevice instanceof DevRain) {
            // CurrentTRain feeds the accumulated total and CurrentRain the instant rate; each is
            // read on its own.
            String value = dev.getDeviceState("CurrentTRain");
            if (value != null) {
                try {
                    Double eng2 = Double.parseDouble(value);
                    ((DevRain) ihDevice).setAccuRain(eng2);
                    IHUtils.logDebug(TAG, "updateDevice : rain total " + dev.id + " set to " + eng2);
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                } 
            }
            String value2 = dev.getDeviceState("CurrentRain");
            if (value2 != null) {
                try {
                    Double eng3 = Double.parseDouble(value2);
                    ((DevRain) ihDevice).setInstantRain(eng3);
                    IHUtils.logDebug(TAG, "updateDevice : rain current " + dev.id + " set to " + eng3);
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                } 
            }
        }
        else if (ihDevice instanceof DevWind) {
            // Speed comes from the first variable present among WindSpeed, AvgSpeed and SpeedAv.
            if(dev.getDeviceState("WindSpeed") != null) {
                String tmp2 = dev.getDeviceState("WindSpeed");
                try {
                    double gh = Double.parseDouble(tmp2);
                    ((DevWind) ihDevice).setValue(gh);
                    IHUtils.logDebug(TAG, "updateDevice : wind " + dev.id + " speed set to " + gh);
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                }
            } else if(dev.getDeviceState("AvgSpeed") != null) {
                String tmp2 = dev.getDeviceState("AvgSpeed");
                try {
                    double gh = Double.parseDouble(tmp2);
                    ((DevWind) ihDevice).setValue(gh);
                    IHUtils.logDebug(TAG, "updateDevice : wind " + dev.id + " avgspeed set to " + gh);
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                }
            } else if(dev.getDeviceState("SpeedAv") != null) {
                String tmp2 = dev.getDeviceState("SpeedAv");
                try {
                    double gh = Double.parseDouble(tmp2);
                    ((DevWind) ihDevice).setValue(gh);
                    IHUtils.logDebug(TAG, "updateDevice : wind " + dev.id + " avgspeed2 set to " + gh);
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                }
            }
            // Direction comes from Direction, or else WindDegrees. A numeric value is stored as
            // degrees, and anything else, such as a compass label, is stored as text.
            if(dev.getDeviceState("Direction") != null) {
                String tmp2 = dev.getDeviceState("Direction");
                try {
                    double gh = Double.parseDouble(tmp2);
                    ((DevWind) ihDevice).setDirection(gh);
                }
                catch(Exception ex) {
                    ((DevWind) ihDevice).setDirectionStr(tmp2);
                }
                IHUtils.logDebug(TAG, "updateDevice : wind " + dev.id + " direction set to " + tmp2);
            } else if(dev.getDeviceState("WindDegrees") != null) {
                String tmp2 = dev.getDeviceState("WindDegrees");
                try {
                    double gh = Double.parseDouble(tmp2);
                    ((DevWind) ihDevice).setDirection(gh);
                }
                catch(Exception ex) {
                    ((DevWind) ihDevice).setDirectionStr(tmp2);
                }
                IHUtils.logDebug(TAG, "updateDevice : wind " + dev.id + " direction set to " + tmp2);
            }
        }
        else if (ihDevice instanceof DevElectricity) {
            // Energy
            String energy = dev.getDeviceState("Watts");
            if (energy != null) {
                try {
                    Double eng = Double.parseDouble(energy);
                    ((DevElectricity) ihDevice).setCurPower(eng);
                    IHUtils.logDebug(TAG, "updateDevice : electricity " + dev.id + " set to " + eng);
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                }
            }
            // KWH feeds the running total, separately from the instant Watts.
            energy = dev.getDeviceState("KWH");
            if (energy != null) {
                try {
                    Double eng2 = Double.parseDouble(energy);
                    ((DevElectricity) ihDevice).setConsoTotal(eng2);
                    IHUtils.logDebug(TAG, "updateDevice : electricityTotal " + dev.id + " set to " + eng2);
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                }
            }
        }
        else if (ihDevice instanceof DevShutter) {
            // Position
            String pos = dev.getDeviceState("LoadLevelStatus", null);
            // LoadLevelStatus is the shutter position, on the same scale setShutterPosition sends
            // as its target.
            if (pos != null) {
                try {
                    int val = Integer.parseInt(pos);
                    ((DevShutter) ihDevice).setPosition(val);
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                }
            }
            IHUtils.logDebug(TAG, "updateDevice : shutter " + dev.id + " set load to " + pos + " %");
        }
        else if (ihDevice instanceof DevLock) {
            // Lock status
            String status = dev.getDeviceState("Status", null, "urn:micasaverde-com:serviceId:DoorLock1");
            // Status is read from the DoorLock1 service only; "1" sets the lock status true.
            if (status != null) {
                ((DevLock) ihDevice).setStatus(status.equals("1"));
            }
            IHUtils.logDebug(TAG, "updateDevice : lock " + dev.id + " set to " + status);
        }
        else if (ihDevice instanceof DevDoor) {
            // Tripped
            String status = dev.getDeviceState("Tripped");
            if (status != null) {
                ((DevDoor) ihDevice).setTripped(status.equals("1"));
            }
            // LastTrip is in seconds and becomes milliseconds, so 1234 gives 1234000. A parse
            // failure only prints a stack trace.
            String status2 = dev.getDeviceState("Armed", null);
            if (status2 != null) {
                ((DevDoor) ihDevice).setArmed(status2.equals("1"));
            }
            String status3 = dev.getDeviceState("LastTrip", null);
            if (status3 != null) {
                try {
                    ((DevDoor) ihDevice).setLastTrip(Long.parseLong(status3)*1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if (ihDevice instanceof DevMotion) {
            // Tripped
            String status = dev.getDeviceState("Tripped");
            if (status != null) {
                ((DevMotion) ihDevice).setTripped(status.equals("1"));
            }
            String status2 = dev.getDeviceState("Armed", null);
            if (status2 != null) {
                ((DevMotion) ihDevice).setArmed(status2.equals("1"));
            }
            String status3 = dev.getDeviceState("LastTrip", null);
            if (status3 != null) {
                try {
                    ((DevMotion) ihDevice).setLastTrip(Long.parseLong(status3)*1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if (ihDevice instanceof DevSmoke) {
            // Tripped
            String status = dev.getDeviceState("Tripped");
            if (status != null) {
                ((DevSmoke) ihDevice).setTripped(status.equals("1"));
            }
            String status2 = dev.getDeviceState("Armed", null);
            if (status2 != null) {
                ((DevSmoke) ihDevice).setArmed(status2.equals("1"));
            }
            String status3 = dev.getDeviceState("LastTrip", null);
            if (status3 != null) {
                try {
                    ((DevSmoke) ihDevice).setLastTrip(Long.parseLong(status3)*1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if(ihDevice instanceof DevVariables) {
            // Known keys are refreshed one by one from the VContainer1 service. A device with no
            // keys yet discovers Variable1 to Variable5, taking each one only when both its name
            // and its value are present.
            DevVariables dvp = (DevVariables)ihDevice;
            // Variables
            if(dvp.getIdKeys().size() > 0) {
                for(String key : dvp.getIdKeys()) {
                    String var = dev.getDeviceState(key, null, "urn:upnp-org:serviceId:VContainer1");
                    if (var != null) {
                        dvp.setValueForId(key, var);
                    }
                }
            } else {
                for(int i=1; i<=5; i++) {
                    // Variable   
                    String varname = dev.getDeviceState("VariableName"+i);
                    String varval = dev.getDeviceState("Variable"+i);
                    if(varname != null && varval != null) {
                        dvp.setNameForId("Variable"+i, varname);
                        dvp.setValueForId("Variable"+i, varval);
                    }
                }
            }
        }
        else if(ihDevice instanceof DevPilotWire) {
            // A missing Status defaults to "3", which translateFromAntorPilotWire maps to "1".
            String status = dev.getDeviceState("Status", "3");
            ((DevPilotWire) ihDevice).setStatus(translateFromAntorPilotWire(status));
        }
        else if(ihDevice instanceof DevAlarmState) {
            VeraDevice vd = (VeraDevice)ihDevice.getCustomData();
            if(vd != null && vd.device_type.equals("urn:schemas-empuk-net:device:SimpleAlarm:1")) {
                String val = dev.getDeviceState("Status", "");
                if(!val.equals("")) {
                    String finalVal = "";
                    // Status 0, 25 and 50 map to Disarm, ArmHome and ArmAway. Any other non-empty
                    // value sets an empty status.
                    if(val.equals("0")) finalVal = "Disarm";
                    else if(val.equals("25")) finalVal = "ArmHome";
                    else if(val.equals("50")) finalVal = "ArmAway";
                    ((DevAlarmState) ihDevice).setStatus(finalVal);
                    IHUtils.logDebug(TAG, "updateDevice : SimpleAlarm " + dev.id + " set to " + val);
                }
            }
            else if (vd != null && (vd.device_type.equals("urn:schemas-micasaverde-com:device:AlarmPartition:2") ||
                            vd.device_type.equals("urn:schemas-micasaverde-com:device:VistaAlarmPartition:2") ||
                            vd.device_type.equals("urn:schemas-futzle-com:device:CaddxNX584Partition:2") ||
                            vd.device_type.equals("urn:schemas-micasaverde-com:device:ElkAlarmPartition:1")
            )) {
                // The partition's DetailedArmMode is used unchanged as the status key, matching
                // the action ids set up in getDevices.
                String val = dev.getDeviceState("DetailedArmMode", "");
                if(!val.equals("")) {
                    ((DevAlarmState) ihDevice).setStatus(val);
                    IHUtils.logDebug(TAG, "updateDevice : AlarmPartition2 " + dev.id + " set to " + val);
                }
            }
        }
        else if(ihDevice instanceof DevMultiSwitch) {
            VeraDevice vd = (VeraDevice)ihDevice.getCustomData();
            if(vd != null && vd.device_type.equals("urn:schemas-watou-com:device:NestStructure:1")) {
                // Occupancy is set unchanged and matches the Unoccupied and Occupied keys.
                String val = dev.getDeviceState("OccupancyState", "");
                if(!val.equals("")) {
                    ((DevMultiSwitch) ihDevice).setStatus(val);
                    IHUtils.logDebug(TAG, "updateDevice : NestStructure occupancy " + dev.id + " set to " + val);
                }
            } else if(vd != null && vd.device_type.startsWith("urn:schemas-jlutsky-com:device:MySelector")) {
                // Selection is one of the Options values that getDevices used as keys.
                String val = dev.getDeviceState("Selection", "");
                if(!val.equals("")) {
                    ((DevMultiSwitch) ihDevice).setStatus(val);
                    IHUtils.logDebug(TAG, "updateDevice : MySelector " + dev.id + " set to " + val);
                }
            } else if(vd != null && vd.device_type.equals("urn:geektaco-info:device:fancontroller:1")) {
                // Speed 0 to 3 matches the fan controller keys.
                String val = dev.getDeviceState("Speed", "");
                if(!val.equals("")) {
                    ((DevMultiSwitch) ihDevice).setStatus(val);
                    IHUtils.logDebug(TAG, "updateDevice : Insteon Fan " + dev.id + " set to " + val);
                }
            }  else if(vd != null && vd.device_type.equals("urn:schemas-garrettwp-com:device:ISYFanLinc:1")) {
                String val = dev.getDeviceState("LoadLevelStatus", "");
                // An empty or non-numeric level throws NumberFormatException and is only logged.
                try {
                    int fanSpeed = Integer.parseInt(val);
                    String finalVal = null;
                    // Reported levels snap onto the four keys. 0 and 100 are kept, 50 to 99
                    // becomes 60, and other values below 50 become 30, so 75 shows Medium and 20
                    // shows Low.
                    if(fanSpeed == 0)
                        finalVal = "0";
                    else if(fanSpeed == 100)
                        finalVal = "100";
                    else if(fanSpeed >= 50)
                        finalVal = "60";
                    else if(fanSpeed < 50)
                        finalVal = "30";

                    if(finalVal != null) {
                        ((DevMultiSwitch) ihDevice).setStatus(finalVal);
                        IHUtils.logDebug(TAG, "updateDevice : ISY Fan " + dev.id + " set to " + finalVal);
                    }
                } catch (NumberFormatException e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
                }
            }
        }
        else if(ihDevice instanceof DevThermostat) {
            // vd is the user-data entry stored by addTheNewDevice, and its type drives the
            // type-specific sections below.
            VeraDevice vd = (VeraDevice)ihDevice.getCustomData();
            DevThermostat curTherm = (DevThermostat)ihDevice;
            // Mode
            String val = dev.getDeviceState("ModeStatus", "");
            // ModeStatus is passed on unchanged; its strings match the mode ids added in
            // getDevices.
            if(!val.equals("")) {
                curTherm.setMode(val);
            }
            // Target temperatures
            String tartemp = dev.getDeviceState("CurrentSetpoint", null, "urn:upnp-org:serviceId:TemperatureSetpoint1_Heat");
            // The heat setpoint service is tried first and the generic setpoint service second;
            // either one fills index 0.
            if(tartemp == null) tartemp = dev.getDeviceState("CurrentSetpoint", null, "urn:upnp-org:serviceId:TemperatureSetpoint1");
            if(tartemp != null) { 
                try {
                    curTherm.setSetPoint(0, Double.parseDouble(tartemp));
                } catch(Exception ex) {
                    IHUtils.logWarning(TAG, "Error reading value for device " + dev.id + " - " + ex.getMessage());
                }
            }
            // Current temperature
            String curtemp = dev.getDeviceState("CurrentTemperature");
            if(curtemp != null) { 
                try {
                    curTherm.setCurTemp(Double.parseDouble(curtemp));
                } catch(Exception ex) {
                    IHUtils.logWarning(TAG, "Error reading value for device " + dev.id + " - " + ex.getMessage());
                }
            }
            // Only these dual-setpoint types read the cool setpoint into index 1.
            if(vd.device_type.equals("urn:antor-fr:device:HVAC_ZoneThermostat:1") ||
            	vd.device_type.equals("urn:schemas-upnp-org:device:HVAC_ZoneThermostat:1") ||
            	vd.device_type.equals("urn:schemas-watou-com:device:HVAC_ZoneThermostat:1") ||
            	vd.device_type.equals("urn:schemas-hugheaves-com:device:HVAC_ZoneThermostat:1")) {
                String tartemp2 = dev.getDeviceState("CurrentSetpoint", null, "urn:upnp-org:serviceId:TemperatureSetpoint1_Cool");
                if(tartemp2 != null) {
                    try {
                        curTherm.setSetPoint(1, Double.parseDouble(tartemp2));
                    } catch(Exception ex) {
                        IHUtils.logWarningWithThrowable(TAG, "Error setting setpoint for device " + dev.id, ex);
                    }
                }
            }
            // Fan mode
            if(vd.device_type.equals("urn:schemas-upnp-org:device:HVAC_ZoneThermostat:1")) {
                // Fan mode is read only for the upnp-org thermostat type.
                String valfan = dev.getDeviceState("Mode", "", "urn:upnp-org:serviceId:HVAC_FanOperatingMode1");
                if (!valfan.equals("")) {
                    curTherm.setFan(valfan);
                }
            }
            // Energy
            if(vd.device_type.equals("urn:antor-fr:device:HVAC_ZoneThermostat:1") ||
            		vd.device_type.equals("urn:schemas-upnp-org:device:HVAC_ZoneThermostat:1")) {
                // The energy mode picks the shown setpoint. EnergySavingsMode switches to index 1
                // when a second setpoint exists, and any other mode returns to index 0.
                String valenergy = dev.getDeviceState("EnergyModeStatus", "");
                if(!valenergy.equals("")) {
                    curTherm.setEnergy(valenergy);
                    if(valenergy.equals("EnergySavingsMode") && curTherm.isDualSetPointsCapable() && curTherm.getSetPoint(1) != null) {
                        curTherm.setCurSetPointIndex(1);
                    } else {
                        curTherm.setCurSetPointIndex(0);
                    }
                }
            }
            //  On Schemas HVAC Thermostat, dual setpoints seem to be dependent of current mode
            if(vd.device_type.equals("urn:schemas-hugheaves-com:device:HVAC_ZoneThermostat:1") ||
                    vd.device_type.equals("urn:schemas-upnp-org:device:HVAC_ZoneThermostat:1") ||
                            vd.device_type.equals("urn:schemas-watou-com:device:HVAC_ZoneThermostat:1")) {
                // For these types the mode picks the shown setpoint: CoolOn shows index 1, HeatOn
                // and AutoChangeOver show index 0, and other modes keep the index. This runs after
                // the energy section, so for the upnp-org type the mode choice overrides the
                // energy choice.
                String curMode = dev.getDeviceState("ModeStatus", "");
                if(curMode != null) {
                    if(curTherm.isDualSetPointsCapable() && curTherm.getSetPoint(1) != null) {
                        if(curMode.equals("CoolOn")) {
                            curTherm.setCurSetPointIndex(1);
                        } else if(curMode.equals("HeatOn") || curMode.equals("AutoChangeOver")) {
                            curTherm.setCurSetPointIndex(0);
                        }
                    }
                }
            }
        } else if(ihDevice instanceof DevFlood) {
            // Tripped
            String alarmed = dev.getDeviceState("Tripped");
            if(alarmed != null) {
                ((DevFlood)ihDevice).setTripped(alarmed.equals("1"));
            }
            String status2 = dev.getDeviceState("Armed", null);
            if (status2 != null) {
                ((DevFlood) ihDevice).setArmed(status2.equals("1"));
            }
            String status3 = dev.getDeviceState("LastTrip", null);
            if (status3 != null) {
                try {
                    ((DevFlood) ihDevice).setLastTrip(Long.parseLong(status3) * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Temperature
            String temp = dev.getDeviceState("CurrentTemperature");
            if(temp != null) {
                // The companion device of a combined leak sensor receives the temperature, and its
                // last-update time is set from this same entry.
                DevTemperature curTemp = (DevTemperature)mIHm.findDeviceFromUniqueID(mPrefix + "D_" + dev.id+"_temp");
                if(curTemp != null) {
                    try {
                        double tmp = Double.parseDouble(temp);
                        curTemp.setValue(tmp);
                        IHUtils.logDebug(TAG, "updateDevice : temperature " + dev.id + " set to " + tmp);
                    } catch (Exception e) {
                        IHUtils.logWarning(TAG, "Error reading value for device " + dev.id + " - " + e.getMessage());
                    }
                    updateLastUpdateValue(curTemp, dev);
                }
            }
        } else if(ihDevice instanceof DevPlayer) {
            VeraDevice vd = (VeraDevice)ihDevice.getCustomData();
            // Only the media-player type built in getDevices is handled.
            if(vd.device_type.equals("urn:schemas-micasaverde-com:device:Sonos:1") ) {
                DevPlayer dd = (DevPlayer)ihDevice;
                boolean playing = false;
                Double position = null;
                Double duration = null;
                if (dev.getDeviceState("TransportState") != null) {
                    String status = dev.getDeviceState("TransportState");
                    // TRANSITIONING counts as playing, the same as PLAYING.
                    if (status != null && (status.equals("PLAYING") || status.equals("TRANSITIONING"))) {
                        playing = true;
                    }
                    dd.setStatusPlayer(playing);
                }
                if (dev.getDeviceState("Volume") != null) {
                    // A volume that fails to parse is logged and set as 0.
                    int volume = 0;
                    try {
                        volume = Integer.parseInt(dev.getDeviceState("Volume"));
                    } catch(Exception ex) {
                        IHUtils.logWarning(TAG, "Error reading volume");
                    }
                    dd.setPlayerVolumeValue((double)volume);
                }
                if (dev.getDeviceState("Mute") != null) {
                    String mute = dev.getDeviceState("Mute");
                    dd.setMuted(mute != null && mute.equals("1"));
                }
                String title = dev.getDeviceState("CurrentTitle");
                String art = dev.getDeviceState("CurrentAlbumArt");
                String album = dev.getDeviceState("CurrentAlbum");
                String artist = dev.getDeviceState("CurrentArtist");
                // Track info is set when at least one field is present; missing fields are stored
                // as null.
                if(title != null || art != null || album != null || artist != null) {
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("thumbnail", art);
                    item.put("artist", artist);
                    item.put("album", album);
                    item.put("title", title);
                    dd.setItem(item);
                }
                if(dev.getDeviceState("CurrentTrackDuration") != null) {
                    String dur = dev.getDeviceState("CurrentTrackDuration");
                    // H:MM:SS strings are turned into seconds: "01:02:03" gives 3 + 120 + 3600 =
                    // 3723. Any other shape leaves duration null.
                    String[] arr = dur.split(":");
                    if(arr.length == 3) {
                        double seconds1 = Double.parseDouble(arr[2]);
                        double minutes1 = 60d*Double.parseDouble(arr[1]);
                        double hours1 = 3600d*Double.parseDouble(arr[0]);
                        duration = (seconds1+minutes1+hours1);
                    }
                }
                // Position uses the same parsing, so "00:01:30" gives 90.
                if(dev.getDeviceState("RelativeTimePosition") != null) {
                    String pos = dev.getDeviceState("RelativeTimePosition");
                    String[] arr = pos.split(":");
                    if(arr.length == 3) {
                        double seconds1 = Double.parseDouble(arr[2]);
                        double minutes1 = 60d*Double.parseDouble(arr[1]);
                        double hours1 = 3600d*Double.parseDouble(arr[0]);
                        position = (seconds1+minutes1+hours1);
                    }
                }
                // Progress is set when either value is known, so one of the two may be null.
                if(duration != null || position != null) {
                    dd.setPlayerProgressValue(position, duration);
                }
            }
        }

        // Battery level update
        String battery = dev.getDeviceState("BatteryLevel");
        if (battery != null) {
            try {
                Integer bat = Integer.parseInt(battery);
                // Negative battery levels are ignored.
                if(bat >= 0) {
                    ihDevice.setBatteryLevel(bat);
                }
            } catch (Exception e) {
                IHUtils.logWarningWithThrowable(TAG, "Error reading value for device " + dev.id, e);
            }
        }
        // Runs last for every device type, after its own branch.
        updateLastUpdateValue(ihDevice, dev);
    }

    /**
     * Sets the device's last-changed time from LastUpdate, or from BatteryDate when LastUpdate is
     * missing or "0". Both are in seconds and are multiplied by 1000, so 1234 becomes 1234000.
     * When both are 0 or missing the time is left as it was.
     */
    private void updateLastUpdateValue(IHDevice ihDev, VeraDevice dev) {
        // Last watchdog / update value
        String lastUpdate = dev.getDeviceState("LastUpdate", "0");
        if(lastUpdate.equals("0")) {
            lastUpdate = dev.getDeviceState("BatteryDate", "0");
        }
        if(!lastUpdate.equals("0")) {
            try {
                long luLong = Long.parseLong(lastUpdate);
                luLong = luLong * 1000;
                ihDev.setLastChanged(luLong);
            }
            catch (Exception ex) {
                IHUtils.logWarning(TAG, "Error setting lastchanged : " + ex.getMessage());
            }
        }
    }

    /**
     * Sends SetLoadLevelTarget on the Dimming1 service in the background and returns true at once,
     * before the request finishes.
     */
    @Override
    public boolean setDimmerValue(IDimmableDevice dev, int val) {
        String id = ((IHDevice) dev).getRawId();
        VeraDevice ihDevice = (VeraDevice)((IHDevice) dev).getCustomData();
        new VeraAsyncHttpCall().launch("data_request?id=lu_action&" 
                + "DeviceNum=" + id 
                + "&serviceId=urn:upnp-org:serviceId:Dimming1" 
                + "&action=SetLoadLevelTarget" 
                + "&newLoadlevelTarget=" + val);
        return true;
    }

    /**
     * Builds one lu_action call from a default service, action and argument name that each type
     * check can override. The checks are independent, and a later match replaces values set by an
     * earlier one. Returns true once the background call has been launched.
     */
    @Override
    public boolean setSwitchStatus(DevSwitch ihDevice, boolean status) {
        VeraAsyncHttpCall call = new VeraAsyncHttpCall();
        int valueS = status ? 1 : 0;
        String serviceId = "urn:upnp-org:serviceId:SwitchPower1";
        String action = "SetTarget";
        String newArg = "newTargetValue";
        VeraDevice vd = (VeraDevice)ihDevice.getCustomData();
        // The virtual switch type keeps SetTarget but uses its own service.
        if(vd.device_type.equals("urn:schemas-upnp-org:device:VSwitch:1")) {
            serviceId = "urn:upnp-org:serviceId:VSwitch1";
        }
        // This type is driven through its armed state, using SetArmed with newArmedValue.
        if(vd.device_type.equals("urn:schemas-rts-services-com:device:ProgramLogicEG:1")) {
            serviceId = "urn:rts-services-com:serviceId:ProgramLogicEG";
            action = "SetArmed";
            newArg = "newArmedValue";
        }
        // A split-box switch targets its own channel: extra_id 2 sends SetStatus3 with newStatus3.
        if(vd.device_type.startsWith("urn:schemas-dcineco-com:device:MSwitch")) {
            serviceId = "urn:dcineco-com:serviceId:MSwitch1";
            action = "SetStatus" + String.valueOf(vd.extra_id+1);
            newArg = "newStatus" + String.valueOf(vd.extra_id+1);
        }
        if(vd.device_type.equals("urn:schemas-rts-services-com:device:DayTime:1")) {
            serviceId = "urn:rts-services-com:serviceId:DayTime";
        }
        // The inverted relay gets 0 to turn on and 1 to turn off, mirroring updateDevice.
        if(vd.device_type.equals("urn:schemas-micasaverde-com:device:Relay:1")) {
            if(valueS == 1) valueS = 0;
            else if(valueS == 0) valueS = 1;
        }
        // The presence type sends SetPresent with newPresentStatus, the counterpart of the Present
        // variable read back.
        if(vd.device_type.equals("urn:schemas-upnp-org:device:IPhoneLocator:1")) {
            serviceId = "urn:upnp-org:serviceId:IPhoneLocator1";
            action = "SetPresent";
            newArg = "newPresentStatus";
        }
        // Example: switching raw id 12 on sends
        // data_request?id=lu_action&DeviceNum=12&serviceId=urn:upnp-org:serviceId:SwitchPower1&action=SetTarget&newTargetValue=1.
        String cmd = "data_request?id=lu_action&" 
                + "DeviceNum=" + ihDevice.getRawId() 
                + "&serviceId=" + serviceId    
                + "&action=" + action
                + "&" + newArg + "=" + valueS;
        call.launch(cmd);
        return true;
    }

    /**
     * Runs the scene through the gateway service synchronously on the calling thread and returns
     * whether the request went through.
     */
    @Override
    public boolean launchScene(DevScene ihDevice) {
        return performVeraHttpCall("data_request?id=lu_action&serviceId=urn:micasaverde-com:serviceId:HomeAutomationGateway1&action=RunScene&SceneNum=" + ihDevice.getRawId());
    }

    /**
     * Streams are offered only in local mode; remote mode returns an empty URL.
     */
    @Override
    public String getCameraURL(DevCamera cam) {
        String url = isRemoteImpl() ? "" : cam.getURL();
        return url;
    }

    /**
     * True only in local mode with a non-empty stream URL, so a camera whose DirectStreamingURL
     * was empty reports no stream.
     */
    @Override
    public boolean getCameraStreamCapability(DevCamera cam) {
    	boolean supported = !isRemoteImpl() && !cam.getURL().equals("");
        return supported;
    }
    
    /**
     * Snapshots are reported as supported in both local and remote mode.
     */
    @Override
    public boolean getCameraSnapshotCapability(DevCamera cam) {
    	boolean supported = true;
        if(isRemoteImpl()) {
        }
        return supported;
    }
    
    /**
     * No extra headers are supplied for snapshot requests.
     */
    @Override
    public HashMap<String, String> getCameraSnapshotHeaders(DevCamera cam) {
        return null;
    }

    /**
     * Encodes the text as UTF-8 for the query and replaces + with %20, so "hi there" becomes
     * hi%20there. An encoding error is logged and nothing is sent.
     */
    @Override
    public void karotzSay(DevKarotz dev, String text) {
        VeraAsyncHttpCall call = new VeraAsyncHttpCall();
        String action;
        try {
            String msg = URLEncoder.encode(text, "UTF-8");
            msg = msg.replace("+", "%20");
            action = "data_request?id=lu_action&" 
                    + "DeviceNum=" + dev.getRawId() 
                    + "&serviceId=urn:antor-fr:serviceId:Karotz1" 
                    + "&action=TTS" 
                    + "&SayText=" + msg;
        } catch (Exception e) {
            IHUtils.logWarningWithThrowable(TAG, "Problem karotz url", e);
            e.printStackTrace();
            return;
        }
        call.launch(action);
    }

    /**
     * Removes the two JSON caches that savePrefs writes. The copies held in memory stay until the
     * next reload.
     */
    @Override
    public void clearCache() {
        SharedPreferences sPrefs = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
        SharedPreferences.Editor prefe = sPrefs.edit();
        prefe.remove("vera_data2");
        prefe.remove("vera_datamine");
        prefe.commit();
    }

    /**
     * Directions 1 to 4 map to left, right, up and down, and any other value sends an empty
     * action. The current time in milliseconds is appended as rand, so no two requests share a
     * URL.
     */
    @Override
    public void movePTZCamera(DevCamera cam, int direction){
        VeraAsyncHttpCall call = new VeraAsyncHttpCall();
        String action = "";
        Long ts = new Date().getTime();
        switch(direction) {
            case 1: action = "MoveLeft"; break;
            case 2: action = "MoveRight"; break;
            case 3: action = "MoveUp"; break;
            case 4: action = "MoveDown"; break;
        }
        call.launch("data_request?id=lu_action&serviceId=urn:micasaverde-com:serviceId:PanTiltZoom1&action="+action+"&DeviceNum="+cam.getRawId()+"&rand="+ts);         
    }

    /**
     * presetId counts from 0 while presetNumber counts from 1, so preset 0 sends presetNumber=1.
     */
    @Override
    public void movePTZPreset(DevCamera cam, int presetId){
        VeraAsyncHttpCall call = new VeraAsyncHttpCall();
        Long ts = new Date().getTime();
        Integer preset = presetId + 1;
        call.launch("data_request?id=lu_action&serviceId=urn:micasaverde-com:serviceId:PanTiltZoom1&action=GoToPreset&DeviceNum="+cam.getRawId()+"&presetNumber="+preset+"&rand="+ts);
    }

    /**
     * Maps the box's pilot-wire value to the app's: 3→1, 0→3, 1→4, 2→2, and anything else →1.
     */
    private String translateFromAntorPilotWire(String value) {
        return value.equals("3") ? "1" : value.equals("0") ? "3" : value.equals("1") ? "4" : value.equals("2") ? "2" : "1";
    }

    /**
     * Inverse mapping for commands: 1→3, 3→0, 4→1, 2→2, and anything else →3. Together the two
     * maps round-trip the app values 1, 2, 3 and 4.
     */
    private String translateToAntorPilotWire(String value) {
        return value.equals("1") ? "3" : value.equals("3") ? "0" : value.equals("4") ? "1" : value.equals("2") ? "2" : "3";
    }

    /**
     * Translates arg with translateToAntorPilotWire, sends SetTarget in the background and returns
     * true at once.
     */
    @Override
    public boolean commandPilotWire(DevPilotWire dev, String arg){
        VeraAsyncHttpCall call = new VeraAsyncHttpCall();
        Long ts = new Date().getTime();
        call.launch("data_request?id=lu_action&serviceId=urn:antor-fr:serviceId:PilotWire1&action=SetTarget&DeviceNum="+dev.getRawId()+"&newTargetValue="+translateToAntorPilotWire(arg)+"&rand="+ts);
        return true;
    }

    /**
     * Background task that runs one performVeraHttpCall. The first launch argument is the command
     * string, and an optional second one is an IDeviceActionFeedback told the result on
     * completion. Every launch in this class passes only the command.
     */
    public class VeraAsyncHttpCall extends IHAsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            String command = (String)params[0];
            if(params.length > 1) {
                // Stored before the request so onPostExecute can report to it.
                callback = (IDeviceActionFeedback)params[1];
            }
            return performVeraHttpCall(command);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // Without a callback the result is dropped.
            if(callback != null) {
                callback.deviceActionFeedback(result, null);
            }
        }
    }

    /**
     * Finds a sensor's graph channel by the state variable it graphs. Returns -1 when the device
     * class has no graph or no channel matches. Wind tries AvgSpeed before WindSpeed, and pressure
     * tries CurrentPressure before CurrentLevel.
     */
    protected int getGraphChannelId(IHDevice dev) {
        int graphChannelId = -1;
        if(dev instanceof DevTemperature) {
            graphChannelId = getGraphChannelId(dev.getRawId(), "CurrentTemperature");            
        } else if(dev instanceof DevHygrometry) {
            graphChannelId = getGraphChannelId(dev.getRawId(), "CurrentLevel"); 
        } else if(dev instanceof DevElectricity) {
            graphChannelId = getGraphChannelId(dev.getRawId(), "Watts"); 
        } else if(dev instanceof DevRain) {
            graphChannelId = getGraphChannelId(dev.getRawId(), "CurrentRain"); 
        } else if(dev instanceof DevWind) {
            graphChannelId = getGraphChannelId(dev.getRawId(), "AvgSpeed");
            if(graphChannelId == -1) {
                graphChannelId = getGraphChannelId(dev.getRawId(), "WindSpeed"); 
            }
        } else if(dev instanceof DevPressure) {
            graphChannelId = getGraphChannelId(dev.getRawId(), "CurrentPressure"); 
            if(graphChannelId == -1) {
                graphChannelId = getGraphChannelId(dev.getRawId(), "CurrentLevel"); 
            }
        } else if(dev instanceof DevLuminosity) {
            graphChannelId = getGraphChannelId(dev.getRawId(), "CurrentLevel"); 
        }
        return graphChannelId;
    }
    
    /**
     * Linear search for the first item whose Device, as a string, equals the raw id and whose
     * Variable equals varName. Returns that item's Id, or -1 when the list is null or nothing
     * matches.
     */
    private int getGraphChannelId(String id, String varName) {
        if(veraDataMine != null) {
            Iterator<DataMineItem> iterator = veraDataMine.iterator();
            while(iterator.hasNext()) {
                DataMineItem dmi = iterator.next();
                if(String.valueOf(dmi.Device).equals(id) && dmi.Variable.equals(varName)) {
                    return dmi.Id;
                }
            }
        }
        return -1;
    }
    
    /**
     * Uses the dimming service, so the position shares the load-level scale read back from
     * LoadLevelStatus. Returns true once launched.
     */
    @Override
    public boolean setShutterPosition(DevShutter dev, Integer position) {
        String dimurl = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:upnp-org:serviceId:Dimming1&action=SetLoadLevelTarget&newLoadlevelTarget="+position;
        new VeraAsyncHttpCall().launch(dimurl);
        return true;
    }
    
    /**
     * The ipx shutter type uses its own service id. Every other shutter, including one without
     * custom data, uses WindowCovering1.
     */
    @Override
    public boolean stopShutter(DevShutter dev) {
        VeraDevice vd = (VeraDevice)dev.getCustomData();
        String sturl = "";
        if(vd != null && vd.device_type.equals("urn:schemas-micasaverde-com:device:WindowCoveringipx:1")) {
            sturl = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:upnp-org:serviceId:WindowCoveringipx1&action=Stop";
        } else {
            sturl = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:upnp-org:serviceId:WindowCovering1&action=Stop";
        }
        new VeraAsyncHttpCall().launch(sturl);
        return true;
    }
    
    /**
     * arg 1 sends Up and 2 sends Down; other values send an empty action. The service follows the
     * same ipx rule as stopShutter.
     */
    @Override
    public boolean pulseShutter(DevShutter dev, int arg) {
        String pulseArg = "";
        switch(arg) {
            case 1: pulseArg = "Up"; break;
            case 2: pulseArg = "Down"; break;
        }     
        VeraDevice vd = (VeraDevice)dev.getCustomData();
        String sturl = ""; 
        if(vd != null && vd.device_type.equals("urn:schemas-micasaverde-com:device:WindowCoveringipx:1")) {
            sturl = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:upnp-org:serviceId:WindowCoveringipx1&action=" + pulseArg;
        } else {
            sturl = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId=urn:upnp-org:serviceId:WindowCovering1&action=" + pulseArg;
        }
        new VeraAsyncHttpCall().launch(sturl);
        return true;
    }
    
    /**
     * The setpoint is sent as Double.toString, so pointValue 1 with 24.5 sends
     * NewCurrentSetpoint=24.5 to TemperatureSetpoint1_Cool. A matching altid overrides the service
     * whatever pointValue is.
     */
    @Override
    public boolean setThermostatSetPoint(DevThermostat dev, int pointValue, Double newValue) {
        // 0 = Heat, 1 = Cool
        String serv = (pointValue == 0) ? "urn:upnp-org:serviceId:TemperatureSetpoint1_Heat" : "urn:upnp-org:serviceId:TemperatureSetpoint1_Cool";
        // Nest thermostats use the generic setpoint service
        VeraDevice vd = (VeraDevice)dev.getCustomData();
        if(vd.altid != null && vd.altid.startsWith("nest_thermostat")) {
            serv = "urn:upnp-org:serviceId:TemperatureSetpoint1";
        }
        String purl = "data_request?id=lu_action&DeviceNum=" + dev.getRawId() + "&serviceId="+serv+"&action=SetCurrentSetpoint&NewCurrentSetpoint="+newValue;
        new VeraAsyncHttpCall().launch(purl);      
        return true;
    }
    
    /**
     * Sends the mode's id, one of the strings added in getDevices, as NewModeTarget.
     */
    @Override
    public boolean setThermostatMode(DevThermostat ihThermostat, CustomAction mode) {
        String murl = "data_request?id=lu_action&DeviceNum=" + ihThermostat.getRawId() + "&serviceId=urn:upnp-org:serviceId:HVAC_UserOperatingMode1&action=SetModeTarget&NewModeTarget="+mode.getId();
        new VeraAsyncHttpCall().launch(murl);
        return true;
    }
    
    /**
     * Sends the energy id, EnergySavingsMode or Normal, for the types that offer energy modes.
     */
    @Override
    public boolean setThermostatEnergyMode(DevThermostat ihThermostat, CustomAction energyMode) {
        String eurl = "data_request?id=lu_action&DeviceNum=" + ihThermostat.getRawId() + "&serviceId=urn:upnp-org:serviceId:HVAC_UserOperatingMode1&action=SetEnergyModeTarget&NewEnergyModeTarget="+energyMode.getId();
        new VeraAsyncHttpCall().launch(eurl);
        return true;
    }
    
    /**
     * Sends the fan id, for example ContinuousOn, on the fan operating mode service.
     */
    @Override
    public boolean setThermostatFanMode(DevThermostat ihThermostat, CustomAction fanMode) {
        String furl = "data_request?id=lu_action&DeviceNum=" + ihThermostat.getRawId() + "&serviceId=urn:upnp-org:serviceId:HVAC_FanOperatingMode1&action=SetMode&NewMode="+fanMode.getId();
        new VeraAsyncHttpCall().launch(furl);
        return true;
    }
    
    /**
     * true sends newTargetValue=1 and false sends 0, matching the Status value read back in
     * updateDevice.
     */
    @Override
    public boolean setLockStatusFromUI(DevLock dev, boolean status) {
        VeraAsyncHttpCall call = new VeraAsyncHttpCall();
        int valueS = status ? 1 : 0;
        call.launch("data_request?id=lu_action&DeviceNum=" + dev.getRawId()
                    +"&serviceId=urn:micasaverde-com:serviceId:DoorLock1"
                    +"&action=SetTarget"
                    +"&newTargetValue=" + valueS);
        return true;
    }
    
    /**
     * Only combination devices are triggered. The method returns false in every case, including
     * after sending.
     */
    @Override
    public boolean pulse(IHDevice dev) {
        if(dev instanceof DevCombination) {
            new VeraAsyncHttpCall().launch("data_request?id=lu_action&DeviceNum=" + dev.getRawId()
                    + "&serviceId=urn:futzle-com:serviceId:CombinationSwitch1"
                    + "&action=Trigger");         
        }
        return false;
    }
    
    /**
     * Sends 1 or 0 through the SecuritySensor1 service; the Armed variable read in updateDevice
     * shows the outcome.
     */
    @Override
    public boolean setArmed(ASecuritySensor dev, boolean arg) {
        VeraAsyncHttpCall call = new VeraAsyncHttpCall();
        int valueS = arg ? 1 : 0;
        call.launch("data_request?id=lu_action&DeviceNum=" + dev.getRawId()
                    +"&serviceId=urn:micasaverde-com:serviceId:SecuritySensor1"
                    +"&action=SetArmed"
                    +"&newArmedValue=" + valueS);
        return true;
    }
    
    /**
     * Picks the service and action from the raw type and sends the id from dev.getStatus().
     * Returns true only when a request was launched, and false for unhandled types or a null
     * status.
     */
    @Override
    public boolean setMultiSwitchStatus(DevMultiSwitch dev, CustomAction aId) {
        VeraDevice vd = (VeraDevice)dev.getCustomData();
        if(vd != null && vd.device_type.equals("urn:schemas-watou-com:device:NestStructure:1")) {
            if(dev.getStatus() != null) {
                new VeraAsyncHttpCall().launch("data_request?id=lu_action&DeviceNum=" + dev.getRawId()
                            + "&serviceId=urn:upnp-org:serviceId:HouseStatus1"
                            + "&action=SetOccupancyState&NewOccupancyState="+dev.getStatus().getId());         
                return true;
            }
        } else if(vd != null && vd.device_type.equals("urn:geektaco-info:device:fancontroller:1")) {
            if(dev.getStatus() != null) {
                new VeraAsyncHttpCall().launch("data_request?id=lu_action&DeviceNum=" + dev.getRawId()
                        + "&serviceId=urn:geektaco-info:serviceId:FanLinc1"
                        + "&action=SetFanSpeed&newTargetValue="+dev.getStatus().getId());         
                return true;
            }
        } else if(vd != null && vd.device_type.equals("urn:schemas-garrettwp-com:device:ISYFanLinc:1")) {
            if(dev.getStatus() != null) {
                new VeraAsyncHttpCall().launch("data_request?id=lu_action&DeviceNum=" + dev.getRawId()
                            + "&serviceId=urn:upnp-org:serviceId:Dimming1"
                            + "&action=SetLoadLevelTarget"
                            + "&newLoadlevelTarget="+dev.getStatus().getId());         
                return true;
            }
        } else if(vd != null && vd.device_type.equals("urn:micasaverde-com:device:HomeAutomationGateway1")) {
            if(dev.getStatus() != null) {
                // The gateway's house mode is set without a DeviceNum.
                new VeraAsyncHttpCall().launch("data_request?id=lu_action&serviceId=urn:micasaverde-com:serviceId:HomeAutomationGateway1"
                            + "&action=SetHouseMode&Mode="+dev.getStatus().getId());         
                return true;
            }
        } else if(vd != null && vd.device_type.startsWith("urn:schemas-jlutsky-com:device:MySelector")) {
            if(dev.getStatus() != null) {
                new VeraAsyncHttpCall().launch("data_request?id=lu_action&serviceId=urn:jlutsky-com:serviceId:MySelector1"
                        + "&DeviceNum=" + dev.getRawId()
                        + "&action=SetSelection"
                        + "&NewSelection="+dev.getStatus().getId());         
                return true;
            }
        } 
        return false;
    }
    
    /**
     * Encodes an ARGB int for one of four light families and launches it. Other types send nothing
     * but still return true.
     */
    @Override
    public boolean setColorValue(DevRGBLight dev, int val) {
        String URLstring = null;
        VeraDevice vd = (VeraDevice)dev.getCustomData();
        if(vd.device_type.equals("urn:schemas-upnp-org:device:RGBController:1")) {
            // The RGB controller format is RRGGBB followed by alpha, in lower case: 0xFF112233
            // becomes "112233ff", which updateDevice rotates back.
            String color = String.format("%06X", val & 0x00FFFFFF).toLowerCase()+String.format("%02X", (val & 0xFF000000) >>> 24).toLowerCase();
        
            URLstring = "data_request?id=lu_action&DeviceNum=" + dev.getRawId()
                    +"&serviceId=urn:upnp-org:serviceId:RGBController1"
                    +"&action=SetColorTarget"
                    +"&newColorTargetValue=" + color;
        }
        else if(vd.device_type.equals("urn:schemas-micasaverde-com:device:PhilipsHueLamp:1")) {
            float[] hsv = new float[3];
            Color.colorToHSV(val, hsv);
            // Hue scales 0 to 360 onto 0 to 65535, and saturation 0 to 1 onto 0 to 255. Hue 180 at
            // full saturation gives Hue=32767 and Saturation=255.
            int hue = (int)((hsv[0]*65535f)/360f);
            int sat = (int)((hsv[1]*255f));
            URLstring = "data_request?id=lu_action&DeviceNum=" + dev.getRawId()
                        + "&serviceId=urn:micasaverde-com:serviceId:PhilipsHue1"
                        + "&action=SetHueAndSaturation"
                        + "&Hue="+String.valueOf(hue)
                        + "&Saturation="+String.valueOf(sat);
        }
        else if(vd.device_type.equals("urn:schemas-upnp-org:device:DimmableRGBLight:1") ||
                vd.device_type.equals("urn:schemas-upnp-org:device:DimmableRGBLight:2")) {
            // Sent as decimal r,g,b without alpha, so 0xFFFF8000 becomes "255,128,0".
            String rgb = ((val & 0x00FF0000) >> 16) + "," + ((val & 0x0000FF00) >> 8) + "," + (val & 0x000000FF);
            URLstring = "data_request?id=lu_action&DeviceNum=" + dev.getRawId()
                    +"&serviceId=urn:micasaverde-com:serviceId:Color1"
                    +"&action=SetColorRGB"
                    +"&newColorRGBTarget=" + rgb;
        }  
        else if(vd.device_type.equals("urn:schemas-dcineco-com:device:DimmableLightC:1") ||
                vd.device_type.equals("urn:schemas-dcineco-com:device:DimmableLightRGBW:1")) {
            float[] hsv = new float[3];
            Color.colorToHSV(val, hsv);
            int hue = (int)hsv[0];
            int sat = (int)(hsv[1]*100f);
            // Hue is shifted by 240, wrapped into 0 to 359, reversed and scaled to 0 to 255. Red
            // (hue 0) gives realHue 120 and (360-120)*255/360 = 170, the inverse of the decoding
            // in updateDevice.
            int hue2 = hue-240;
            int realHue = hue2 < 0 ? hue2 + 360 : hue2;
            int mi2hue = (int)Math.floor((360-realHue)*255/360);
            // A saturation of 25% or less switches the lamp to white mode instead of setting a
            // hue.
            if(sat <= 25) {
                URLstring = "data_request?id=lu_action&DeviceNum=" + dev.getRawId()
                        +"&serviceId=urn:dcineco-com:serviceId:MiLightRGBW1"
                        +"&action=SetWhiteMode";
            } else {
                URLstring = "data_request?id=lu_action&DeviceNum=" + dev.getRawId()
                        +"&serviceId=urn:dcineco-com:serviceId:MiLightRGBW1"
                        +"&action=SetHue"
                        +"&newHue=" + mi2hue;
            }


        }
        
        VeraAsyncHttpCall call = new VeraAsyncHttpCall();
        // A null URLstring means the type was not recognised, and no task is launched.
        if(URLstring != null) {
            call.launch(URLstring);
        }
        return true;
    }
    
    /**
     * Unlike most commands, this one runs synchronously on the calling thread. It returns true
     * once a request for a known type was attempted, whatever the HTTP result. It returns false
     * for a null device or any other type.
     */
    @Override
    public boolean setAlarmStateStatus(DevAlarmState dev, CustomAction newAlarmState, String pinCode) {
        if(dev == null) {
            return false;
        }
        VeraDevice vd = (VeraDevice)dev.getCustomData();
        if(vd != null && vd.device_type.equals("urn:schemas-empuk-net:device:SimpleAlarm:1")) {
            // The action id is used directly as the lu_action action, for example ArmAway.
            performVeraHttpCall("data_request?id=lu_action&DeviceNum=" + dev.getRawId()
                    + "&serviceId=urn:upnp-empuk-net:serviceId:SimpleAlarm1"
                    + "&action="+newAlarmState.getId());         
            return true;
        }
        else if (vd != null && (vd.device_type.equals("urn:schemas-micasaverde-com:device:AlarmPartition:2") ||
                vd.device_type.equals("urn:schemas-micasaverde-com:device:VistaAlarmPartition:2") ||
                vd.device_type.equals("urn:schemas-futzle-com:device:CaddxNX584Partition:2") ||
                vd.device_type.equals("urn:schemas-micasaverde-com:device:ElkAlarmPartition:1")
                )) {
            // The PIN is appended as typed; partition devices were set up to ask for a numeric
            // one.
            performVeraHttpCall("data_request?id=lu_action&DeviceNum=" + dev.getRawId()
                    + "&serviceId=urn:micasaverde-com:serviceId:AlarmPartition2"
                    + "&action=RequestArmMode"
                    + "&State="+newAlarmState.getId()
                    + "&PINCode="+pinCode);
            // For this partition type, a second call follows one second later on the same thread.
            if(vd.device_type.equals("urn:schemas-micasaverde-com:device:VistaAlarmPartition:2")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                performVeraHttpCall("data_request?id=lu_action&DeviceNum=" + dev.getRawId()
                        + "&serviceId=urn:micasaverde-com:serviceId:VistaAlarmPanel1"
                        + "&action=StorePinCode"
                        + "&PINCode=0000");
            }
            return true;
        }
        return false;
    }

    protected String cleanCameraURL(String url) {
        return (!url.startsWith("/")) ? "/" + url : url;
    }
    
    private boolean performVeraHttpCall(String veraCall){
        boolean result;
        String veraRequest = "";
        HttpGet httpGet;
        boolean strictSSL = false;

        if (isRemoteImpl()) {
            try {
                httpGet = genGetRequest(veraCall);
                strictSSL = isStrictSSL();
            } catch (Exception e) {
                IHUtils.logWarningWithThrowable(TAG, "Problem building url", e);
                return Boolean.FALSE;
            }
        } else {
            veraRequest = "http://" + veraIp + ":3480" + "/" + veraCall;
            httpGet = new HttpGet(veraRequest);
        
            IHUtils.logDebug(TAG,"Generic Action " +httpGet.getURI().toString());
            strictSSL = true;
        }

        boolean doFallback = false;

        // The timeout value and flags go to IHHttpClient as given, and the client is closed in
        // finally on every path.
        IHHttpClient httpClient = new IHHttpClient(15000, false, strictSSL);
        try {
            // The response is not inspected; result depends only on whether execute throws.
            httpClient.execute(httpGet);
            result = true;
        } catch (Exception e) {
            IHUtils.logWarningWithThrowable(TAG, "Problem sending command " + veraCall, e);
            // Retry with fallback only in local auto mode while local tries remain
            if(!isRemoteImpl() && (mLocalTry > 0) && veraAutoFallback && (mConnectionMode == 0)) {
                doFallback = true;
            } else {
                // Outside the fallback case a failure returns false at once, and finally still
                // closes the client.
                return Boolean.FALSE;
            }
            result = false;
        } finally {
            httpClient.close();
        }
        
        if(doFallback) {
            // failedLocal runs before the retry. The recursion ends as soon as the fallback
            // condition no longer holds, for example when mLocalTry is 0 or remote mode is active.
            failedLocal();
            IHUtils.logError(TAG, "Failed local Vera command. Retrying "+mLocalTry+" times before going to remote mode");
            try {
                result = performVeraHttpCall(veraCall);
            } catch (Exception e) {
                IHUtils.logWarningWithThrowable(TAG, "Problem sending command2", e);
                result = Boolean.FALSE;
            }
        }
        return result;
    }

    /**
     * Default for the vera_shownoroom preference; subclasses can override it.
     */
    protected boolean defaultShowNoRoom() {
        return false;
    }
    
    /**
     * Fetches the latest status into veraStatus2 and returns whether it may be read. On false,
     * refreshDevicesStatus does nothing.
     */
    abstract protected boolean getLuStatus2() throws ConnectorException;
    
    /**
     * Builds the remote-mode request for a data_request path. If it throws, performVeraHttpCall
     * returns false.
     */
    abstract protected HttpGet genGetRequest(String veraCall);
    
    /**
     * SSL strictness for remote mode, handed to IHHttpClient.
     */
    abstract protected boolean isStrictSSL();

    /**
     * Loads veraData2. getDevices and getGroups call it with their getValue flag whenever the
     * cache is empty or a reload is due.
     */
    abstract protected boolean getUserData2(boolean getValue) throws ConnectorException;
    
    /**
     * The slider value is truncated to an integer, so 42.7 sends DesiredVolume=42. The service id
     * is already percent-encoded.
     */
    @Override
    public boolean setPlayerVolumeSliderValue(DevPlayer dev, Double newVal) {
        new VeraAsyncHttpCall().launch("data_request?id=lu_action&" 
                + "DeviceNum=" + dev.getRawId()
                + "&serviceId=urn%3Aupnp-org%3AserviceId%3ARenderingControl"
                + "&action=SetVolume"
                + "&DesiredVolume="+newVal.intValue());
        return true;
    }

    /**
     * Converts seconds to HH:MM:SS for a Seek. For 3723.0: 3 seconds, (3720/60)%60 = 2 minutes and
     * (3720-120)/3600 = 1 hour, giving 01:02:03. A null value sends nothing and returns false.
     */
    @Override
    public boolean setPlayerProgressSliderValue(DevPlayer dev, Double newVal) {
        boolean gotChange=false;
        if(newVal != null) {
            int secs1 = newVal.intValue();
            int seconds = secs1 % 60;
            int minutes = (secs1-seconds)/60 % 60;
            int hours = ((secs1-seconds)-(minutes*60))/3600;
            String timeFormat = String.format("%02d:%02d:%02d", hours, minutes, seconds);   
            new VeraAsyncHttpCall().launch("data_request?id=lu_action&"
                    + "DeviceNum=" + dev.getRawId()
                    + "&serviceId=urn:upnp-org:serviceId:AVTransport"
                    + "&action=Seek"
                    + "&InstanceID=0&Unit=REL_TIME&Target="+timeFormat);
            gotChange = true;
        }
        return gotChange;
    }
    
    /**
     * Next and Previous map to SkipDown and SkipUp, and Mute maps to SetMute on the rendering
     * service. Any other action name is sent unchanged on MediaNavigation1.
     */
    @Override
    public boolean setPlayerAction(DevPlayer dev, String action) {
        VeraAsyncHttpCall call = new VeraAsyncHttpCall();
        String service = "urn:micasaverde-com:serviceId:MediaNavigation1";
        String actualAction = action;
        if(action.equals("Next")) {
            actualAction = "SkipDown";
        } else if(action.equals("Previous")) {
            actualAction = "SkipUp";
        } else if(action.equals("Mute")) {
            actualAction = "SetMute";
            service = "urn%3Aupnp-org%3AserviceId%3ARenderingControl";
        } 
        call.launch("data_request?id=lu_action&"
                    + "DeviceNum=" + dev.getRawId()
                    + "&serviceId="+service
                    + "&action="+actualAction);
        return true;
    }
}
