/*
 * Connects the app to a home-automation box over its HTTP "/api" endpoints. It loads the box's
 * device, room, scene and user definitions, either from a JSON copy cached in SharedPreferences or
 * fresh from the box. It turns rooms into groups and devices and scenes into app device objects. A
 * Handler timer then polls "refreshStates" and pushes each change into the matching device.
 * getGroups must run before getDevices, because devices with a room look up their group by unique
 * ID and are skipped when it is missing. User actions become POSTs to
 * "devices/<id>/action/<name>", most of them sent from a background task.
 */
package com.galnono.common.connectors;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import android.util.Base64;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.HC2ConfWizardActivity;
import com.galnono.common.conf.HC2PrefsFragment;
import com.galnono.common.connectors.hc2.HC2Definitions;
import com.galnono.common.connectors.hc2.HC2Device;
import com.galnono.common.connectors.hc2.HC2Event;
import com.galnono.common.connectors.hc2.HC2Properties;
import com.galnono.common.connectors.hc2.HC2RefreshStates;
import com.galnono.common.connectors.hc2.HC2Response;
import com.galnono.common.connectors.hc2.HC2Room;
import com.galnono.common.connectors.hc2.HC2Scene;
import com.galnono.common.connectors.hc2.HC2SettingInfo;
import com.galnono.common.connectors.hc2.HC2Status;
import com.galnono.common.connectors.hc2.HC2User;
import com.galnono.common.connectors.interfaces.IArmedHandler;
import com.galnono.common.connectors.interfaces.IArmedWithPinHandler;
import com.galnono.common.connectors.interfaces.ICameraHandler;
import com.galnono.common.connectors.interfaces.ICameraPTZHandler;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;
import com.galnono.common.connectors.interfaces.IRGBLightHandler;
import com.galnono.common.connectors.interfaces.ISceneHandler;
import com.galnono.common.connectors.interfaces.IShutterPositionHandler;
import com.galnono.common.connectors.interfaces.IShutterStopHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.connectors.interfaces.IVirtualHandler;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.DevFlood;
import com.galnono.common.devices.DevGenAlert;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevMotion;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.DevRGBLightDim;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevVirtual;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDeviceActionFeedback;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;

import java.net.SocketTimeoutException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Every device and group created here is given this connector as its owner. The handler interfaces
 * are the action entry points implemented near the end of the class: switch, dimmer, shutter,
 * color, camera, arming, scenes and virtual sliders.
 */
@SuppressWarnings("unchecked")
public class IHConn_HC2 extends IHConnector implements IArmedHandler, IArmedWithPinHandler, ICameraHandler,
	ICameraPTZHandler, IDimmerHandler, IGraphableHandler, IMultiSwitchHandler, IRGBLightHandler,
	ISceneHandler, IShutterPositionHandler, IShutterStopHandler, ISwitchHandler, IVirtualHandler {

    public static final String CONN_NAME = "Fibaro HC2/Lite";
    public static final String CONN_SHORTNAME = "HC";
    public static final int CONN_DESCRIPTION = R.string.pref_hc2_description;
    public static final Class<?> CONN_WIZARD = HC2ConfWizardActivity.class;
    public static int		CONN_ICON = R.drawable.system_fibaro;
    public static int		CONN_PREFRESOURCE = R.xml.prefs_hc2;
   	
    static final String TAG = "IH_Conn_HC2";
    static final boolean FAKEDATA = false;
	
    /* Preferences */
    private String hc2Ip;
    /**
     * Used instead of hc2Ip only when isRemoteImpl() is true and the value is non-empty. Like
     * hc2Ip, the constructor always normalizes it to start with "http".
     */
    private String hc2Host;
    private String hc2Serial;
    private String hc2Login;
    private String hc2Password;
    private boolean hc2ShowNoroom;
    private int refreshRate;
    /**
     * Passed as the timeout argument of each IHHttpClient built in sendRequestToHC2Raw.
     */
    private int hc2SocketTimeout = 40000;
	
    /**
     * Stays null until getDefinitions succeeds. getDefinitions clears it before reloading, so a
     * failed load leaves it null and getDevices then throws.
     */
    private HC2Definitions definitions = null; 
    /**
     * JSON form of the definitions; savePrefs persists it under "hc2_definitions" so the next
     * start can skip the box requests.
     */
    private String strDefinitions = null;
    
    /**
     * Created lazily in startRefresh. new Handler() binds to the calling thread's Looper, so
     * startRefresh must first run on a thread that has one.
     */
    private Handler	mRefreshHandler = null;
    /**
     * Cursor sent as "last=" to refreshStates. It is replaced by the box's "last" after each
     * non-empty batch of changes and reset to 1 whenever fresh definitions are fetched.
     */
    private int		lastRefresh = 1;
    /**
     * Id of the box device whose type is "weather"; its changes go to updateWeatherDevice. -1
     * means none was seen, and refreshDevicesStatus only routes ids above 0, so no change matches
     * it.
     */
    private int		weatherDevice = -1; 
    /**
     * Set by a forced getGroups and cleared at the end of the next getDevices. While set, each
     * device built there is filled at once from its definition properties.
     */
    private boolean	udpateRightAfter = false;
	
    /**
     * When true, getDefinitions ignores the cached JSON and fetches from the box. It is cleared
     * only after a successful box fetch.
     */
    private boolean mForceFullDataReload = false;
    
    @Override
    public String getName() { return CONN_NAME; }
    @Override
    public String getShortName() { return CONN_SHORTNAME; }
    @Override
    public String getDescription() { return mIHm.getContext().getString(CONN_DESCRIPTION); }
    @Override
    public Bitmap getIconBitmap() { return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON); }
    @Override
    public Class<?> getWizardClass() { return CONN_WIZARD; }
    
    public IHConn_HC2(IHMain main) { this(main, null); }

    /**
     * Reads this instance's settings from a SharedPreferences file named after mUniqueId, so
     * several connectors of this type keep separate settings.
     */
    public IHConn_HC2(IHMain main, String uid) {
		super(main, uid);
	    prefFragmentClass = HC2PrefsFragment.class;
	    
		SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
	    
		hc2Ip = settings.getString("hc2_ip", "");
		if (!hc2Ip.startsWith("http"))
			hc2Ip = "http://" + hc2Ip;
		hc2Host = settings.getString("hc2_host", "");
		if (!hc2Host.startsWith("http"))
			hc2Host = "http://" + hc2Host;
		hc2Serial = settings.getString("hc2_serial", "");
		hc2Login = settings.getString("hc2_login", "");
		hc2Password = settings.getString("hc2_password", "");
		hc2ShowNoroom = settings.getBoolean("hc2_shownoroom", true);
			
		setCommonParameters(settings);
		// All unique IDs of this connector start with this prefix, followed by "G_" for rooms,
		// "D_" for devices or "S_" for scenes. For example, serial "X1" and device 12 give
		// "HC_X1_D_12".
		mPrefix = "HC_" + hc2Serial + "_";
		// startRefresh passes this value to Handler.postDelayed, so it is used as milliseconds;
		// values below 500 disable polling.
		refreshRate = readRefreshPref(settings, "hc2_refresh", "5 seconds");
    }
    
    /**
     * Definitions are reloaded when missing, when forced, or when mForceFullDataReload is set;
     * without device definitions the method throws. Each enabled device is then mapped to an app
     * device and added to its room's group.
     */
    @SuppressLint("DefaultLocale")
	@Override
    public void getDevices(boolean force) throws ConnectorException {
		if (definitions == null || force || mForceFullDataReload) {
		    getDefinitions(force);
		}

		// A box fetch that returned no device list leaves devices null even when rooms and scenes
		// loaded, and this turns that into a ConnectorException.
		if (definitions == null || definitions.devices == null) {
		    throw new ConnectorException(this, "hc2 : Could not get devices infos.");
		}
		
		if (definitions.devices != null) {
		    for (HC2Device hcd : definitions.devices) {
				if (hcd.enabled) {
				    // A roomID of 0 or less uses the default group, but only when hc2ShowNoroom is
				    // set. Any other room is looked up by prefix + "G_" + roomID, which exists
				    // only if getGroups added it. A null group skips the device.
				    IHGroup group = (hcd.roomID <= 0)
					    ? (hc2ShowNoroom ? mIHm.getOrCreateDefaultGroup() : null)
					    : mIHm.findGroupFromUniqueID(mPrefix + "G_" + String.valueOf(hcd.roomID));
					if (group != null) {
					    IHDevice dev = null;
					    // The chain below classifies devices, and the first matching branch wins.
					    // Here a switch is chosen when the type is binarySwitch or FGWP101, even
					    // if the device has a setValue action, or when the baseType is one of
					    // those without setValue. A baseType binarySwitch with setValue and
					    // another type falls to the next branch and becomes a dimmer. Later
					    // branches test type, baseType or both, as each condition shows.
					    if ((hcd.baseType != null && (hcd.baseType.equalsIgnoreCase("com.fibaro.binarySwitch") || hcd.baseType.equalsIgnoreCase("com.fibaro.FGWP101")) && !hcd.hasAction("setValue"))
						    || (hcd.type != null && (hcd.type.equalsIgnoreCase("com.fibaro.binarySwitch") || hcd.type.equalsIgnoreCase("com.fibaro.FGWP101")))) {
							
					    	/* Binary Switch */
						    dev = new DevSwitch(this, mPrefix + "D_" + String.valueOf(hcd.id));
						    
						} else if (hcd.baseType != null && hcd.baseType.equalsIgnoreCase("com.fibaro.binarySwitch") && hcd.hasAction("setValue")) {

							/* Multilevel Switch */
							dev = new DevDimmer(this, mPrefix + "D_" + String.valueOf(hcd.id));

						} else if ((hcd.baseType != null && hcd.baseType.equalsIgnoreCase("com.fibaro.rollerShutter")) || 
						(hcd.type != null && hcd.type.equalsIgnoreCase("com.fibaro.rollerShutter")) || 
						(hcd.type != null && hcd.type.equalsIgnoreCase("com.fibaro.FGRM222"))) {
						
							/* RollerShutter */
							dev = new DevShutter(this, mPrefix + "D_" + String.valueOf(hcd.id));
							((DevShutter)dev).setDimCapable(hcd.hasAction("setValue"));
							((DevShutter)dev).setStopCapable(hcd.hasAction("stop"));
							((DevShutter)dev).setPulseCapable(false);

						} else if ((hcd.type != null && hcd.type.equalsIgnoreCase("com.fibaro.colorController")) || 
							       (hcd.baseType != null && hcd.baseType.equalsIgnoreCase("com.fibaro.colorController"))) {
							
							/* Color Controller */
							if (hcd.hasAction("setValue")) {
								// A color controller with a setValue action becomes the dimmable
								// RGB variant, otherwise the plain RGB light. Both are given a
								// white channel by the cast to DevRGBLight that follows.
								dev = new DevRGBLightDim(this, mPrefix + "D_" + String.valueOf(hcd.id));
							} else {
								dev = new DevRGBLight(this, mPrefix + "D_" + String.valueOf(hcd.id));
							}
							((DevRGBLight)dev).setHasWhiteChannel(true);
							
						} else if (hcd.baseType != null && hcd.baseType.equalsIgnoreCase("com.fibaro.multilevelSwitch")) { 
							
							/* Multilevel Switch */
							dev = new DevDimmer(this, mPrefix + "D_" + String.valueOf(hcd.id));
							
						} else if (hcd.type != null && hcd.type.equalsIgnoreCase("com.fibaro.temperatureSensor")) {

							/* Temperature Sensor */
						    dev = new DevTemperature(this, mPrefix + "D_" + String.valueOf(hcd.id));
						    // The unit is applied only when it is non-empty. For temperature a
						    // degree sign is prefixed, so "C" becomes "°C".
						    String value = hcd.properties.getValue("unit");
						    if (value != null && !value.equalsIgnoreCase("")) {
								((ADevSensor)dev).updateUnitFromBox(1, "°" + hcd.properties.getValue("unit"));
						    }
						    ((ADevSensor)dev).addGraphDimension(new GraphDimension((ADevSensor)dev, 1, 1));
						    
						} else if (hcd.type != null && hcd.type.equalsIgnoreCase("com.fibaro.humiditySensor")) {
						    
							/* Humidity Sensor */
						    dev = new DevHygrometry(this, mPrefix + "D_" + String.valueOf(hcd.id));
						    // Same empty-unit rule as temperature, but the unit is used exactly as
						    // the box gives it.
						    String value = hcd.properties.getValue("unit"); 
						    if (value != null && !value.equalsIgnoreCase("")) {
								((ADevSensor)dev).updateUnitFromBox(4, hcd.properties.getValue("unit"));
						    }
						    ((ADevSensor)dev).addGraphDimension(new GraphDimension((ADevSensor)dev, 1, 4));
						    
						} else if (hcd.type != null && hcd.type.equalsIgnoreCase("com.fibaro.lightSensor")) {
						    
							/* Light Sensor 'Luminosity' */
						    dev = new DevLuminosity(this, mPrefix + "D_" + String.valueOf(hcd.id));
						    ((ADevSensor)dev).addGraphDimension(new GraphDimension((ADevSensor)dev, 1, 13));
						    
						} else if (hcd.type != null && hcd.type.equalsIgnoreCase("com.fibaro.energyMeter")) {
						    
							/* Electricity Sensor */
						    dev = new DevElectricity(this, mPrefix + "D_" + String.valueOf(hcd.id));
						    ((ADevSensor)dev).addGraphDimension(new GraphDimension((ADevSensor)dev, 1, 3, true));
						    ((ADevSensor)dev).addGraphDimension(new GraphDimension((ADevSensor)dev, 1, 12));

						} else if ((hcd.baseType != null && hcd.baseType.equalsIgnoreCase("com.fibaro.floodSensor")) || (hcd.type != null && hcd.type.equalsIgnoreCase("com.fibaro.floodSensor"))) {
							
							/* Flood Sensor */
						    dev = new DevFlood(this, mPrefix + "D_" + String.valueOf(hcd.id));
	
						} else if (hcd.baseType != null && hcd.baseType.equalsIgnoreCase("com.fibaro.lifeDangerSensor")) {

							/* Generic Alert Sensor */
						    dev = new DevGenAlert(this, mPrefix + "D_" + String.valueOf(hcd.id));
						
						} else if ((hcd.baseType != null && hcd.baseType.equalsIgnoreCase("com.fibaro.motionSensor") || (hcd.type != null && hcd.type.equalsIgnoreCase("com.fibaro.motionSensor")))) {

							/* Motion Sensor */
						    dev = new DevMotion(this, mPrefix + "D_" + String.valueOf(hcd.id));
						    ((DevMotion)dev).setArmableMode(true, definitions.user != null ? definitions.user.useOptionalArmPin : false, true);

						} else if ((hcd.type != null && hcd.type.equalsIgnoreCase("com.fibaro.doorSensor")) || (hcd.type != null && hcd.type.equalsIgnoreCase("com.fibaro.windowSensor"))) {
							
							/* Door Sensor */
						    dev = new DevDoor(this, mPrefix + "D_" + String.valueOf(hcd.id));
						    ((DevDoor)dev).setArmableMode(true, definitions.user != null ? definitions.user.useOptionalArmPin : false, true);

						} else if ((hcd.type != null && hcd.type.equalsIgnoreCase("com.fibaro.multilevelSensor")) || 
									(hcd.baseType != null && hcd.baseType.equalsIgnoreCase("com.fibaro.multilevelSensor"))) {
							
							/* Multilevel Sensor */
						    dev = new DevGenericSensor(this, mPrefix + "D_" + String.valueOf(hcd.id));
						    // Same rule again: an absent or empty unit keeps the sensor's own
						    // default.
						    if (hcd.properties.getValue("unit") != null && !hcd.properties.getValue("unit").equalsIgnoreCase("")) {
								((ADevSensor)dev).updateUnitFromBox(11, hcd.properties.getValue("unit"));
						    }
						    
						} else if (hcd.type != null && hcd.type.equalsIgnoreCase("virtual_device")) {
						    
							/* Virtual Device (VD) */
						    if (hcd.properties != null) {
							// Virtual devices carry a raw "rows" list of maps in their properties.
							// Each row has a "type" and a list of "elements".
							ArrayList<HashMap> rows = (ArrayList<HashMap>)hcd.properties.get("rows");
							if (rows != null && !rows.isEmpty()) {
							    // The device is created only when at least one row exists. A row
							    // without elements adds no element but still advances the row
							    // index.
							    dev = new DevVirtual(this, mPrefix + "D_" + String.valueOf(hcd.id));
							    // rid counts every row and eid restarts at 0 in each row, counting
							    // every element, including those of unrecognized row types.
							    // Positions therefore mirror the box layout: rows [button, button]
							    // and [label] give (0,0), (0,1) and (1,0).
							    int rid = 0;
							    for (HashMap row : rows) {
							    	if (row.get("elements") != null && !((ArrayList<HashMap>)row.get("elements")).isEmpty()) {
										int eid = 0;
										for (HashMap element : (ArrayList<HashMap>)row.get("elements")) {
										    // The row type fixes the element kind: button is 1,
										    // slider 2 and label 3. updateDevice reads slider and
										    // label values by these codes.
										    if (row.get("type") != null && String.valueOf(row.get("type")).equalsIgnoreCase("button")) {
												((DevVirtual)dev).addElement(rid, eid, 1, String.valueOf(element.get("id")), String.valueOf(element.get("name")), String.valueOf(element.get("caption")));
										    } else if (row.get("type") != null && String.valueOf(row.get("type")).equalsIgnoreCase("slider")) {
												((DevVirtual)dev).addElement(rid, eid, 2, String.valueOf(element.get("id")), String.valueOf(element.get("name")), String.valueOf(element.get("caption")));
										    } else if (row.get("type") != null && String.valueOf(row.get("type")).equalsIgnoreCase("label")) {
												((DevVirtual)dev).addElement(rid, eid, 3, String.valueOf(element.get("id")), String.valueOf(element.get("name")), String.valueOf(element.get("caption")));
										    }
										    eid++;
										}
						    		}
								    rid++;
								}
								// The status is marked as known as soon as the elements are built.
								if (dev != null) {
								    ((DevVirtual)dev).setStatusUnknown(false);
								}
							    }
						    }
						} else if ((hcd.baseType != null && hcd.baseType.equalsIgnoreCase("com.fibaro.smokeSensor")) || (hcd.type != null && hcd.type.equalsIgnoreCase("com.fibaro.smokeSensor"))) {

							/* Smoke Sensor */
						    dev = new DevSmoke(this, mPrefix + "D_" + String.valueOf(hcd.id));
						    
						} else if (hcd.type != null && hcd.type.equalsIgnoreCase("weather")) {
						    
							/* Weather Station */
						    weatherDevice = hcd.id;
						    
						    // A weather device is split into three devices that share one raw id
						    // and differ by the suffixes "T", "H" and "W". They are added here
						    // directly and dev stays null, so the common setup block below does
						    // not run for them.
						    DevTemperature dt = new DevTemperature(this, mPrefix + "D_" + String.valueOf(hcd.id) + "T");
						    dt.setSystemName("Meteo");
						    dt.setRawId(String.valueOf(hcd.id));
						    if (!hcd.visible) {
						    	dt.setHiddenFromBox();
						    }
						    dt.addGroup(group);
						    mIHm.addDevice(dt);
						    
						    DevHygrometry dh = new DevHygrometry(this, mPrefix + "D_" + String.valueOf(hcd.id) + "H");
						    dh.setSystemName("Meteo");
						    dh.setRawId(String.valueOf(hcd.id));
						    if (!hcd.visible) {
						    	dh.setHiddenFromBox();
						    }
						    dh.addGroup(group);
						    mIHm.addDevice(dh);

						    DevWind dw = new DevWind(this, mPrefix + "D_" + String.valueOf(hcd.id) + "W");
						    dw.setSystemName("Meteo");
						    dw.setRawId(String.valueOf(hcd.id));
						    if (!hcd.visible) {
						    	dw.setHiddenFromBox();
						    }
						    dw.addGroup(group);
						    mIHm.addDevice(dw);

						    // Seeds the three devices from the definition properties through the
						    // same reader that handles weather refresh changes. This happens on
						    // every getDevices, whatever udpateRightAfter holds.
						    updateWeatherDevice(hcd.properties);
						
						} else if ((hcd.baseType != null && hcd.baseType.equalsIgnoreCase("com.fibaro.camera")) || (hcd.baseType != null && hcd.baseType.equalsIgnoreCase("com.fibaro.ipCamera"))) {
							
							/* IP Camera */
							dev = new DevCamera(this, mPrefix + "D_" + String.valueOf(hcd.id));
						    // Without properties the camera keeps no URLs, capabilities or
						    // credentials.
						    HC2Properties props = hcd.properties;
						    if (props != null) {
						    	if (props.getValue("ip") != null && !props.getValue("ip").equalsIgnoreCase("") && props.getValue("mjpgPath") != null && !props.getValue("mjpgPath").equalsIgnoreCase("")) {
						    		String camera_url = "http://" + props.getValue("ip") + cleanCameraURL(props.getValue("mjpgPath"));
						    		((DevCamera)dev).setURL(extendCameraUrl(camera_url, props));
						    	} else {
						    		((DevCamera)dev).setURL("");
						    	}
						    	
						    	// The snapshot URL is built the same way from jpgPath. When either
						    	// part is missing it is set to "", which
						    	// getCameraSnapshotCapability reads as "no snapshot".
						    	if (props.getValue("ip") != null && !props.getValue("ip").equalsIgnoreCase("") && props.getValue("jpgPath") != null && !props.getValue("jpgPath").equalsIgnoreCase("")) {
						    		String snap_url = "http://" + props.getValue("ip") + cleanCameraURL(props.getValue("jpgPath"));
						    		((DevCamera)dev).setSnapshotURL(extendCameraUrl(snap_url, props));
						    	} else {
						    		((DevCamera)dev).setSnapshotURL("");
						    	}
						    	
						    	// Capabilities are set only when all four move paths are present
						    	// and non-empty; any missing path leaves them as they were.
						    	if (props.getValue("moveDownPath") != null && !props.getValue("moveDownPath").equalsIgnoreCase("") &&
						    		props.getValue("moveLeftPath") != null && !props.getValue("moveLeftPath").equalsIgnoreCase("") &&
						    		props.getValue("moveRightPath") != null && !props.getValue("moveRightPath").equalsIgnoreCase("") &&
						    		props.getValue("moveUpPath") != null && !props.getValue("moveUpPath").equalsIgnoreCase("")) {
						    		((DevCamera)dev).setCapabilities(true, false);
						    	}
						    	// Credentials are set only when a username exists; a missing or
						    	// empty password becomes "".
						    	if (props.getValue("username") != null && !props.getValue("username").equals("")) {
						    		String passwd = (props.getValue("password") != null && !props.getValue("password").equals("")) ? props.getValue("password") : "";
						    		((DevCamera)dev).setAuth(props.getValue("username"), passwd);
						    	}
						    }
	
						} else {

						    // Unrecognized types are only logged; dev stays null and nothing is
						    // added.
						    IHUtils.logWarning(TAG, "Warning : unknown device type : " + hcd.id + " - " + hcd.type);
							
						}
					    
						// Common setup for every branch that produced a single device: name, raw
						// box id, visibility and group.
						if (dev != null) {
	
						    dev.setSystemName(hcd.name);
						    dev.setRawId(String.valueOf(hcd.id));
						    if (!hcd.visible) {
						    	dev.setHiddenFromBox();
						    }
						    dev.addGroup(group);
						    dev.setAntiFlipFlop(true);
		
						    mIHm.addDevice(dev);
						    
						    // Fills the new device from its definition properties with a
						    // last-changed time of 0, so it shows values before the first poll.
						    if (udpateRightAfter) {
						    	updateDevice(hcd.properties, dev, 0);
						    }
		
						    if (!hcd.visible) {
						    	dev.setHiddenFromBox();
						    }
						}
					}
				}
		    }
		}
		// Cleared once per call, so only the getDevices that follows a forced getGroups performs
		// the immediate fill.
		udpateRightAfter = false;
		
		// A scene is kept when it is enabled or visible, and grouped by the same room rule as
		// devices. Scene IDs use "S_", so they never clash with device IDs of the same number.
		if (definitions.scenes != null) {
		    for (HC2Scene hcs : definitions.scenes) {
		    	if (hcs.enabled || hcs.visible) {
		    		IHGroup group = null;

		    		if (hcs.roomID > 0) {
		    			group = mIHm.findGroupFromUniqueID(mPrefix + "G_" + String.valueOf(hcs.roomID));
		    		} else {
		    			if (hc2ShowNoroom) {
		    				group = mIHm.getOrCreateDefaultGroup();
		    			}
		    		}
			    
		    		if (group != null) {
		    			DevScene ds = new DevScene(this, mPrefix + "S_" + String.valueOf(hcs.id));
		    			ds.setSystemName(hcs.name);
		    			ds.setRawId(String.valueOf(hcs.id));
		    			ds.addGroup(group);
		    			mIHm.addDevice(ds);
		    		}
		    	}
		    }
		}			
	    
		// The count covers everything this connector owns, including the three weather devices and
		// the scenes.
		setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
		mShouldReload = false;
    }
    
    private String extendCameraUrl(String url, HC2Properties props) {
    	if (url.contains("self.properties.userName")) {
    		url = url.replace("self.properties.userName", props.getValue("username"));
    	}
    	if (url.contains("self.properties.password")) {
    		url = url.replace("self.properties.password", props.getValue("password"));
    	}
    	return url;
    }

    /**
     * A forced call also arms udpateRightAfter for the next getDevices. One group is added per
     * room, with ID prefix + "G_" + room id; unlike getDevices, no rooms simply means no groups
     * and no exception.
     */
    @Override
    public void getGroups(boolean forced) throws ConnectorException {
		if (forced)
		    udpateRightAfter = true;
	
		IHUtils.logInfo(TAG, "getGroups " + definitions + " - " + forced + " - " + mForceFullDataReload);
		if (definitions == null || forced || mForceFullDataReload) {
		    getDefinitions(forced);
		}

		if (definitions != null && definitions.rooms != null && 
				definitions.rooms != null && !definitions.rooms.isEmpty()) {
		    for (HC2Room hcr : definitions.rooms) {
		    	IHUtils.logInfo(TAG, "getGroups found room '" + hcr.name + "'");
				IHGroup group = new IHGroup(mIHm, mPrefix + "G_" + hcr.id, this);
				group.setName(hcr.name);
				mIHm.addGroup(group);
		    }
		}
    }
    
    /**
     * Returns true only when definitions were freshly fetched from the box; a load from cache
     * returns false. The cached copy is tried only when neither forced nor mForceFullDataReload is
     * set.
     */
    private boolean getDefinitions(boolean forced) throws ConnectorException {
    	ObjectMapper mapper = IHUtils.createJsonMapper();

    	definitions = null;
    	if (!forced && !mForceFullDataReload) {
    		/* Retrieve definitions from saved settings */
    		SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
    		// An empty default means nothing is cached, so the box is queried.
    		strDefinitions = settings.getString("hc2_definitions", ""); 
    		if (!strDefinitions.equals("")) {
    		    IHUtils.logInfo(TAG, "Getting definitions from prefs...");
    		    try {
    		    	definitions = mapper.readValue(strDefinitions, HC2Definitions.class);
    		    } catch (Exception e) {
    		    	// A cached copy that fails to parse is logged and ignored, so the code falls
    		    	// through to a box fetch.
    		    	IHUtils.logError(TAG, "Error getting definitions from preference");
    		    }
    		}
    	}

    	if (definitions == null) {
    		/* Not in settings, fetch them from the box */
    		definitions = getDefinitionsImpl();
    		if (definitions != null) {
	    		// Only a box fetch replaces strDefinitions; after a cache load it already holds
	    		// the string just read.
	    		strDefinitions = definitions.jsonContent;
	    		mForceFullDataReload = false;
	    		lastRefresh = 1;
			    return true;
    		}
    	}

    	return false;
    }
    
    /**
     * Does nothing when the connector has no devices. Otherwise it fetches the changes since
     * lastRefresh and applies each one to the device whose unique ID matches its id.
     */
    private void refreshDevicesStatus() throws Exception {
    	List<IHDevice> devices = mIHm.getDevicesFromConnector(this);
    	if (devices != null && devices.size() > 0) {
    		ObjectMapper mapper = IHUtils.createJsonMapper();

    		IHUtils.logInfo(TAG, "Get last status");
    		try {
	    		// last tells the box which change point to report from: the one its previous reply
	    		// gave. lastRefresh is reset to 1 whenever fresh definitions are loaded.
	    		String response = sendRequestToHC2("refreshStates?last=" + lastRefresh);
	    		if (response != null) {
	    		    /* Convert json to HC2Status */
				    final HC2RefreshStates states = mapper.readValue(response, HC2RefreshStates.class);
				    
				    // An empty change list leaves lastRefresh as it was, so the next poll asks
				    // from the same point.
				    if (states != null && states.changes != null && !states.changes.isEmpty()) {
						for (HC2Status obj : states.changes) {
						    // Changes whose device id is 0 or less are skipped.
						    if (obj.getDeviceId() > 0) {
								if (obj.getDeviceId() == weatherDevice) {
								    updateWeatherDevice(obj);
								} else {
								    // Ids with no matching device, such as scenes or skipped
								    // types, are ignored.
								    IHDevice device = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + obj.getDeviceId());
								    if (device != null) {
									updateDevice(obj, device, states.timestamp);
								    }
								}
						    }
						}
						// Advanced only after the whole batch is applied.
						lastRefresh = states.last;
				    }
	    		} else {
	    			throw new Exception(mIHm.getContext().getString(R.string.error_hc2_data));
	    		}
	    			
    		} catch (Exception e) {
    			IHUtils.logInfoWithThrowable(TAG, "Error getting last status", e);
    			// Every failure, including a null response, is logged with its cause and rethrown
    			// as one generic localized error, which the refresh task logs before it reports
    			// failure.
    			throw new Exception(mIHm.getContext().getString(R.string.error_hc2_data));
    		}
    	}
    }

    /**
     * Reads the "Temperature", "Humidity" and "Wind" keys. Each value is applied only when present
     * and when its suffixed device exists. One parse failure stops the rest: a Temperature of
     * "n/a" throws before Humidity is read.
     */
    public void updateWeatherDevice(HC2Status hcs) {
    	try {
	    	String temperature = hcs.getValue("Temperature");
	    	String humidity = hcs.getValue("Humidity");
	    	String wind = hcs.getValue("Wind");
	    	
			if (temperature != null) {
			    DevTemperature dt = (DevTemperature)mIHm.findDeviceFromUniqueID(mPrefix + "D_" + weatherDevice + "T");
			    if (dt != null) {
			    	dt.setValue(Double.valueOf(temperature));
			    }
			}
	
			if (humidity != null) {
			    DevHygrometry dh = (DevHygrometry)mIHm.findDeviceFromUniqueID(mPrefix + "D_" + weatherDevice + "H");
			    if (dh != null) {
			    	dh.setValue(Double.valueOf(humidity));
			    }
			}
			if (wind != null) {
			    DevWind dw = (DevWind)mIHm.findDeviceFromUniqueID(mPrefix + "D_" + weatherDevice + "W");
			    if (dw != null) {
			    	dw.setValue(Double.valueOf(wind));
			    }
			}
    	} catch (NumberFormatException nfe) {
    		IHUtils.logWarningWithThrowable(TAG, "Could not parse values for weather device", nfe);
    	}
    }
    
    /**
     * Applies one change record to a device. The first matching instanceof branch wins, so RGB
     * lights are handled before dimmers and switches. A NumberFormatException skips the rest of
     * the update, including setLastChanged.
     */
    private void updateDevice(HC2Status hc2s, IHDevice device, long timestamp) {
    	try {
	    	String value;
	    	if (device instanceof DevRGBLight) {
	    		/* RGB / Dim RGB */
	    		value = hc2s.getValue("value");
	    		if (device instanceof DevRGBLightDim) {
	    			if (value != null) {
	    				((DevRGBLightDim)device).setStatus(Integer.parseInt(value) > 0);
	    				((DevRGBLightDim)device).setDimValue(Integer.parseInt(value));
	    				IHUtils.logDebug(TAG, "updateDevice : rgb " + hc2s.getDeviceId() + " set to " + Integer.parseInt(value));
	    			}
	    		} else {
	    			// Boolean.valueOf is true only for "true", ignoring case; any other text, such
	    			// as "1", gives false.
	    			if (value != null) {
	    				((DevRGBLight)device).setStatus(Boolean.valueOf(value));
	    				IHUtils.logDebug(TAG, "updateDevice : rgb " + hc2s.getDeviceId() + " set to " + Boolean.valueOf(value));
	    			}
	    		}
	
	    		// For example "10,20,30,40" gives Color.argb(40, 10, 20, 30).
	    		value = hc2s.getValue("color");
	    		if (value != null) {
	    			String[] components = value.split(",");
	    			/* Color arrives as "r,g,b,x"; the fourth value is used as alpha */
	    			int color = Color.argb(Integer.parseInt(components[3]), Integer.parseInt(components[0]), Integer.parseInt(components[1]), Integer.parseInt(components[2]));
	    			((DevRGBLight)device).setColorARGBValue(color);
	    			IHUtils.logDebug(TAG, "updateDevice : rgb " + hc2s.getDeviceId() + " set to " + color);
	    		}
	    		
	    	} else if (device instanceof DevDimmer) { 
	    		/* Dimmer */
			
	    		value = hc2s.getValue("value");
	    		// Same rule as the dimmable RGB light: "35" turns the dimmer on at level 35, "0"
	    		// turns it off.
	    		if (value != null) {
	    			((DevDimmer)device).setStatus(Integer.parseInt(value) > 0);
	    			((DevDimmer)device).setDimValue(Integer.parseInt(value));
	    			IHUtils.logDebug(TAG, "updateDevice : dimmer " + hc2s.getDeviceId() + " set to " + Integer.parseInt(value));
	    		}
	    		// Power is read separately and may arrive alone in a change record.
	    		value = hc2s.getValue("power");
	    		if (value != null) {
				    ((DevDimmer)device).setCurPower(Double.valueOf(value));
				    IHUtils.logDebug(TAG, "updateDevice : dimmer (power) " + hc2s.getDeviceId() + " set to " + value);
	    		}
	    		
	    	} else if (device instanceof DevSwitch) { 
	    		/* Switch */ 
	    		value = hc2s.getValue("value");
	    		// Same Boolean.valueOf rule as the plain RGB light: only "true" turns the switch
	    		// on.
	    		if (value != null) {
	    			((DevSwitch)device).setStatus(Boolean.valueOf(value));
	    			IHUtils.logDebug(TAG, "updateDevice : switch " + hc2s.getDeviceId() + " set to " + Boolean.valueOf(value));
	    		}
	    		value = hc2s.getValue("power");
	    		if (value != null) {
	    			((DevSwitch)device).setCurPower(Double.valueOf(value));
	    			IHUtils.logDebug(TAG, "updateDevice : switch (power) " + hc2s.getDeviceId() + " set to " + value);
	    		}
			    
	    	} else if (device instanceof DevShutter) {
	    		/* Shutter */
	    		value = hc2s.getValue("value");
	    		if (value != null) {
	    			// A reported 99 is shown as fully open 100, while 98 stays 98.
	    			// setShutterPosition sends 100 as an "open" action.
	    			int edge = Integer.parseInt(value); 
	    			if (edge == 99) { edge = 100; }

	    			((DevShutter)device).setPosition(edge);
			    	IHUtils.logDebug(TAG, "updateDevice : shutter " + hc2s.getDeviceId() + " set to " + edge);
	    		}
	    			
	    	} else if (device instanceof DevTemperature) {
	    		/* Temperature */
	    		value = hc2s.getValue("value");
	    		// Sensor values are parsed as doubles; a non-numeric value ends the update through
	    		// the catch below.
	    		if (value != null) {
	    			((DevTemperature)device).setValue(Double.valueOf(value));
	    			IHUtils.logDebug(TAG, "updateDevice : temperature " + hc2s.getDeviceId() + " set to " + value);
	    		}
	    			
	    	} else if (device instanceof DevHygrometry) {
	    		/* Hygrometry */
	    		value = hc2s.getValue("value");
	    		if (value != null) {
	    			((DevHygrometry)device).setValue(Double.valueOf(value));
	    			IHUtils.logDebug(TAG, "updateDevice : hygrometry " + hc2s.getDeviceId() + " set to " + value);
	    		}
	    			
	    	} else if (device instanceof DevLuminosity) {
	    		/* Luminosity */
	    		value = hc2s.getValue("value");
	    		if (value != null) {
	    			((DevLuminosity)device).setValue(Double.valueOf(value));
	    			IHUtils.logDebug(TAG, "updateDevice : luminosity " + hc2s.getDeviceId() + " set to " + value);
	    		}
	    			
	    	} else if (device instanceof DevElectricity) {
	    		/* Electricity */
	    		value = hc2s.getValue("power");
	    		if (value != null) {
	    			((DevElectricity)device).setCurPower(Double.valueOf(value));
	    			IHUtils.logDebug(TAG, "updateDevice : electricity " + hc2s.getDeviceId() + " set to " + value);
	    		}
	    		value = hc2s.getValue("energy");
	    		if (value != null) {
	    			((DevElectricity)device).setConsoTotal(Double.valueOf(value));
				    IHUtils.logDebug(TAG, "updateDevice : electricity total " + hc2s.getDeviceId() + " set to " + value);
	    		}
	    	} else if (device instanceof DevFlood) {
	    		/* Flood */
	    		value = hc2s.getValue("value"); 
	    		// Security sensors take "value" as tripped and "armed" as armed, both with the
	    		// Boolean.valueOf rule.
	    		if (value != null) {
			    	((DevFlood)device).setTripped(Boolean.valueOf(value));
			    	IHUtils.logDebug(TAG, "updateDevice : flood " + hc2s.getDeviceId() + " set to " + Boolean.valueOf(value));
			    }
	    		value = hc2s.getValue("armed"); 
		    	if (value != null) {
		    		((DevFlood)device).setArmed(Boolean.valueOf(value));
		    		IHUtils.logDebug(TAG, "updateDevice : flood (armed) " + hc2s.getDeviceId() + " set to " + Boolean.valueOf(value));
		    	}
	    			
	    	} else if (device instanceof DevGenAlert) {
	    		/* Generic Alert  */
	    		value = hc2s.getValue("value"); 
	    		if (value != null) {
			    	((DevGenAlert)device).setTripped(Boolean.valueOf(value));
			    	IHUtils.logDebug(TAG, "updateDevice : flood " + hc2s.getDeviceId() + " set to " + Boolean.valueOf(value));
			    }
	    		value = hc2s.getValue("armed"); 
		    	if (value != null) {
		    		((DevGenAlert)device).setArmed(Boolean.valueOf(value));
		    		IHUtils.logDebug(TAG, "updateDevice : flood (armed) " + hc2s.getDeviceId() + " set to " + Boolean.valueOf(value));
		    	}
	    			
	    	} else if (device instanceof DevMotion) {
	    		/* Motion  */
	    		value = hc2s.getValue("value"); 
	    		if (value != null) {
			    	((DevMotion)device).setTripped(Boolean.valueOf(value));
			    	IHUtils.logDebug(TAG, "updateDevice : motion " + hc2s.getDeviceId() + " set to " + Boolean.valueOf(value));
			    }
	    		value = hc2s.getValue("armed"); 
		    	if (value != null) {
		    		((DevMotion)device).setArmed(Boolean.valueOf(value));
		    		IHUtils.logDebug(TAG, "updateDevice : motion (armed) " + hc2s.getDeviceId() + " set to " + Boolean.valueOf(value));
		    	}
	    			
	    	} else if (device instanceof DevDoor) {
	    		/* Door  */
	    		value = hc2s.getValue("value"); 
	    		if (value != null) {
			    	((DevDoor)device).setTripped(Boolean.valueOf(value));
			    	IHUtils.logDebug(TAG, "updateDevice : door " + hc2s.getDeviceId() + " set to " + Boolean.valueOf(value));
			    }
	    		value = hc2s.getValue("armed"); 
		    	if (value != null) {
		    		((DevDoor)device).setArmed(Boolean.valueOf(value));
		    		IHUtils.logDebug(TAG, "updateDevice : door (armed) " + hc2s.getDeviceId() + " set to " + Boolean.valueOf(value));
		    	}
	    			
	    	} else if (device instanceof DevSmoke) {
	    		/* Smoke  */
	    		value = hc2s.getValue("value"); 
	    		if (value != null) {
			    	((DevSmoke)device).setTripped(Boolean.valueOf(value));
			    	IHUtils.logDebug(TAG, "updateDevice : smoke " + hc2s.getDeviceId() + " set to " + Boolean.valueOf(value));
			    }
	    		value = hc2s.getValue("armed"); 
		    	if (value != null) {
		    		((DevSmoke)device).setArmed(Boolean.valueOf(value));
		    		IHUtils.logDebug(TAG, "updateDevice : smoke (armed) " + hc2s.getDeviceId() + " set to " + Boolean.valueOf(value));
		    	}
	    			
	    	} else if (device instanceof DevVirtual) {
	    		/* Virtual Device */
	    		for (DevVirtual.VirtualElement ve : ((DevVirtual)device).getElements()) {
	    			// Each element reads its own key. An element named "slider1" reads
	    			// "ui.slider1.value". Sliders (type 2) are parsed as integers, labels (type 3)
	    			// are stored as text, and buttons are not updated.
	    			value = hc2s.getValue("ui." + ve.getName() + ".value");
	    			if (value != null) {
	    				if (ve.getType() == 2) {
	    					((DevVirtual)device).setDimValue(ve.getName(), Integer.parseInt(value));
	    					IHUtils.logDebug(TAG, "updateDevice : virtual " + hc2s.getDeviceId() + " (slider " + ve.getName() + ") set to " + value);
	    				} else if (ve.getType() == 3) {
	    					((DevVirtual)device).setLabelValue(ve.getName(), value);
	    					IHUtils.logDebug(TAG, "updateDevice : virtual " + hc2s.getDeviceId() + " (label " + ve.getName() + ") set to " + value);
	    				}
	    			}
	    		}
	    			
	    	} else if (device instanceof DevGenericSensor) {
	    		// Generic sensors keep the raw string with no parsing, so they never raise the
	    		// format exception.
	    		value = hc2s.getValue("value");
	    		if (value != null) {
	    			((DevGenericSensor)device).setValue(value);
	    			IHUtils.logDebug(TAG, "updateDevice : generic sensor " + hc2s.getDeviceId() + " set to " + value);
	    		}
	    	}
	    	// The timestamp comes from the refreshStates reply, or is 0 when called from
	    	// getDevices.
	    	device.setLastChanged(timestamp);
    	} catch (NumberFormatException nfe) {
    		IHUtils.logWarningWithThrowable(TAG, "Could not parse value for device " + hc2s.getDeviceId() + " " + device.getClass().getName(), nfe);
    	}
    }

    /**
     * Issues four GETs in order: devices, rooms, scenes and users. A null response only leaves
     * that part unset and logs it, while any parse or other exception aborts the whole load as a
     * ConnectorException.
     */
    private HC2Definitions getDefinitionsImpl() throws ConnectorException {
		HC2Definitions newDefinitions = new HC2Definitions();
		ObjectMapper mapper = IHUtils.createJsonMapper();

		IHUtils.logInfo(TAG, "Getting Definitions...");
		
		try {
		    
			/* Devices */
			String response = sendRequestToHC2("devices");
			if (response != null) {
				/* Convert json to HC2Devices */
				ArrayList<HC2Device> devices = mapper.readValue(response, new TypeReference<ArrayList<HC2Device>>() { });
			    
				if (devices != null) {
				    newDefinitions.devices = devices;
				}
			} else {
			    IHUtils.logDebug(TAG, mIHm.getContext().getString(R.string.error_hc2_data));
			}
			
			/* Rooms */
			response = sendRequestToHC2("rooms");
			if (response != null) {
			    /* Convert json to HC2Rooms */
			    ArrayList<HC2Room> rooms = mapper.readValue(response, new TypeReference<ArrayList<HC2Room>>() {}); 
			    if (rooms != null) {
			    	newDefinitions.rooms = rooms;
			    }
			} else {
			    IHUtils.logDebug(TAG, mIHm.getContext().getString(R.string.error_hc2_data));
			}
			
			/* Scenes */
			response = sendRequestToHC2("scenes");
			if (response != null) {
			    /* Convert json to HC2Scenes */
			    ArrayList<HC2Scene> scenes = mapper.readValue(response, new TypeReference<ArrayList<HC2Scene>>() {});
			    if (scenes != null) {
			    	newDefinitions.scenes = scenes;
			    }
			} else {
			    IHUtils.logDebug(TAG, mIHm.getContext().getString(R.string.error_hc2_data));
			}
	
			/* Users */
			response = sendRequestToHC2("users");
			if (response != null) {
			    /* Convert json to HC2Users */
			    ArrayList<HC2User> users = mapper.readValue(response, new TypeReference<ArrayList<HC2User>>() {});
				// Only the first user whose name equals the configured login is kept; its
				// useOptionalArmPin decides how motion and door sensors are armed.
				for (HC2User usr : users) {
				    if (usr.name != null && usr.name.equals(hc2Login)) {
					newDefinitions.user = usr;
					break;
				    }
				}
			} else {
			    IHUtils.logDebug(TAG, mIHm.getContext().getString(R.string.error_hc2_data));
			}
			
			// The JSON copy is what savePrefs stores and getDefinitions later reads back from the
			// cache.
			newDefinitions.jsonContent = mapper.writeValueAsString(newDefinitions);
	
			return newDefinitions;
	
		} catch (Exception e) {
			e.printStackTrace();
		    IHUtils.logError(TAG, "Error getting definitons");
		    throw new ConnectorException(this, mIHm.getContext().getString(R.string.error_hc2_data));
		}
    }

    /**
     * refreshThread is non-null while a poll runs and blocks overlapping runs. The runnable
     * reschedules itself only after a poll ends, so polls are spaced by refreshRate after
     * completion. With 5000 and a 2000 request, the next poll starts about 7000 after the previous
     * one.
     */
    private Runnable mRefreshRunnable = new Runnable() {
    	IHAsyncTask<Void, Void, Boolean> refreshThread = null;
    	
    	@Override
    	public void run() {
			if (refreshThread != null) {
				IHUtils.logWarning(TAG, "Skipped refresh runnable cause already running");
				return;
			}
			// When focusCountAllowsRefresh() returns false, polling stops entirely; only a new
			// startRefresh call resumes it.
			if (!focusCountAllowsRefresh()) {
				IHUtils.logWarning(TAG, "Skipped refresh runnable cause focusCount locks refresh");
				stopRefresh();
				return;
			}

    		refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
	    		@Override
	    		protected void onPreExecute() {
					// notifyStartAction here is paired with notifyEndAction in onPostExecute,
					// which runs on success and on failure alike.
					mIHm.notifyStartAction();
				}
	    		@Override
			    protected Boolean doInBackground(Void... params) {
			    		try {
			    			refreshDevicesStatus(); 
			    		} catch (Exception e) {
			    			IHUtils.logErrorWithThrowable(TAG, "Error refreshing devices status", e);
			    			// A failed poll is only logged; onPostExecute still reschedules, so
			    			// polling continues.
			    			return false;
			    		}
			    		return true;
			    }
			    @Override
			    protected void onPostExecute(Boolean success) {
					mIHm.notifyEndAction();
					// Rescheduling needs mRefreshing, so a stopRefresh made during a poll ends the
					// loop once that poll finishes.
					if (mRefreshing && refreshRate >= 500) {
						mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);			
					}
					// Cleared last, so the next scheduled run is not rejected as overlapping.
					refreshThread = null;
			    }
    		};
    		refreshThread.launch();
    		
    	}
    };

    /**
     * The first poll is posted 500 after start, whatever refreshRate is. With a rate below 500
     * nothing is posted, yet mRefreshing is still set.
     */
    @Override
    public void startRefresh() {
		if (!mRefreshing) {
		    if (mRefreshHandler == null)
		    	mRefreshHandler = new Handler();
			if (refreshRate >= 500) {
				mRefreshHandler.postDelayed(mRefreshRunnable, 500);
			}
			mRefreshing = true;
		}
    }

    @Override
    public void stopRefresh() {
		// Removes only pending posts; a poll already running completes, and it does not reschedule
		// because mRefreshing is false.
		if (mRefreshHandler != null && mRefreshRunnable != null)
		    mRefreshHandler.removeCallbacks(mRefreshRunnable);
		mRefreshing = false;
    }
    
    @Override
   	public void savePrefs() {
   	    super.savePrefs();
   	    // Nothing is written until definitions have been loaded at least once. commit() writes
   	    // synchronously.
   	    if (definitions != null && strDefinitions != null) {
	   	    SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
	   	    SharedPreferences.Editor editor = settings.edit();
	   	    editor.putString("hc2_definitions", strDefinitions);
	   	    editor.commit();
   	    }
    }
    
   	@Override
	public void clearCache() {
   		// Both the in-memory and the stored copies are dropped, so the next getGroups or
   		// getDevices fetches from the box.
   		definitions = null;
   		strDefinitions = null;
   	    SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
   	    SharedPreferences.Editor editor = settings.edit();
   	    editor.remove("hc2_definitions");
   	    editor.commit();
	}

    /*
     * Actions
     */
	
    @Override 
    public boolean setSwitchStatus(DevSwitch devswitch, boolean status) {
    	// For raw id 12, turning on posts to "devices/12/action/turnOn" with no body. The result
    	// is true at once, because the request runs in the background.
    	String condition = "devices/" + devswitch.getRawId() + "/action/";
    	return sendStatusToBox(status ? condition + "turnOn" : condition + "turnOff", null);
    }
    
    @Override
    public boolean setMultiSwitchStatus(DevMultiSwitch devswitch, CustomAction wantedStatus) {
    	// The wanted action's id is the single argument; id 3 sends {"args":[3]}.
    	String condition = "devices/" + devswitch.getRawId() + "/action/";
    	return sendStatusToBox(condition + "pressButton", "{\"args\":[" + wantedStatus.getId() + "]}");
    }

    @Override
    public boolean launchScene(DevScene scene) {
    	// Runs synchronously on the caller's thread, unlike the other actions. For scene paths
    	// success means only that no exception occurred.
    	return sendStatusToBoxSync("scenes/" + scene.getRawId() + "/action/start", null);
    }
    
    private boolean sendStatusToBox(String condition, String content) {
    	return sendStatusToBox(condition, content, null);
    }

    /**
     * Blocking POST. Paths containing "scenes" or "pressButton" succeed whenever no exception is
     * thrown. Other paths must return a JSON HC2Response whose inner result equals 1. Any
     * exception, including a parse failure, gives false.
     */
    private boolean sendStatusToBoxSync(String condition, String content) {
		ObjectMapper mapper = IHUtils.createJsonMapper();
		Boolean result = false;
		try {
		    IHUtils.logDebug(TAG, "Action " + condition + " - Content " + content);
	
		    String response = sendPostRequestToHC2(condition, content);
	
		    if (condition.contains("scenes") || condition.contains("pressButton")) {
			result = true;
		    } else {
				/* Convert json to HC2Response */
				HC2Response resp = mapper.readValue(response, HC2Response.class);
				if (resp != null && resp.result != null && resp.result.result == 1) {
				    result = true;
				}
			}
		} catch (Exception e1) {
		    IHUtils.logInfoWithThrowable(TAG, "Error running request", e1);
		    result = false;
		}
		
		return result;
    }

    /**
     * Runs sendStatusToBoxSync on a background task and always returns true at once; the real
     * outcome reaches only a non-null callback, in onPostExecute.
     */
    private boolean sendStatusToBox(String condition, String content, IDeviceActionFeedback callback) {
    	IHAsyncTask<Object, Void, Boolean> sendTask = new IHAsyncTask<Object, Void, Boolean>() {
    		@Override
    		protected Boolean doInBackground(Object... params) {
    			String cond = (String)params[0];
    			String cont = (String)params[1];
    			IDeviceActionFeedback callback = (IDeviceActionFeedback)params[2];
    			
    			return sendStatusToBoxSync(cond, cont);
    		}
    		@Override
    		protected void onPostExecute(Boolean result) {
	    		if (callback != null) {
	    			callback.deviceActionFeedback(result, null);
	    		}
    		}
    	};
    	
    	// The task parameters are positional: condition, content, callback.
    	sendTask.launch(condition, content, callback);

    	return true;
    	
	}    

    
    /* 
     * Credentials
     */
    
    public static HC2SettingInfo testConnectionAndGetName(String ip, String login, String password) {
    	HC2SettingInfo result = null;
    	IHHttpClient client = new IHHttpClient(20000, true);
    	client.setCredentials(login, password);
    	ObjectMapper mapper = IHUtils.createJsonMapper();
    	
	try {
	    
	    if (!ip.startsWith("http"))
		ip = "http://" + ip;
	    
	    HttpGet httpget 	= new HttpGet(ip + "/api/devices");
	    HttpResponse response = client.execute(httpget);
	    // The client holds one connection: it is freed before the second request
	    EntityUtils.consumeQuietly(response.getEntity());
	    
	    // Only status 401 counts as an authentication failure; any other status goes on to the
	    // settings request.
	    if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() == 401) {
		    result = new HC2SettingInfo();
		    result.authError = true;
	    } else {
		    HttpGet httpget2 	= new HttpGet(ip + "/api/settings/info");
		    String responseString = client.executeForResponse(httpget2);
		    /* Convert json to HC2SettingInfo */
		    result = mapper.readValue(responseString, HC2SettingInfo.class);
	    }
	} catch (Exception e) {
		e.printStackTrace();
	    IHUtils.logInfoWithThrowable(TAG, "Error trying to connect to HC2", e);
	}
	// Reached on both success and failure, since the exception is caught above.
	client.close();
	return result;
    }

    /*
     * HTTP Commands
     */

    private String sendRequestToHC2(final String request) {

	/* Construct URL */
	String url = constructURL(request);
	IHUtils.logDebug(TAG, "Sending req hc2 " + url);

	HttpGet httpget = null;
	try {
		httpget	= new HttpGet(url);
	} catch (Exception e1) {
	    IHUtils.logInfoWithThrowable(TAG, "Error building request", e1);
	    return null;
	}
	return sendRequestToHC2Raw(httpget); 
    }

    /**
     * Builds a POST. A body and an explicit Basic Authorization header are added only when content
     * is non-null. The header value is "Basic " plus the Base64 of "login:password", with no line
     * wrapping.
     */
    private String sendPostRequestToHC2(final String request, String content) {

    	/* Construct URL */
    	String url = constructURL(request);
    	IHUtils.logDebug(TAG, "Sending req hc2 " + url);

    	HttpPost httppost = null;
    	try {
		httppost = new HttpPost(url);
		if (content != null) {
			httppost.setEntity(new StringEntity(content));
		    	String base64EncodedCredentials = "Basic " + Base64.encodeToString((hc2Login + ":" + hc2Password).getBytes(), Base64.NO_WRAP);
		    	httppost.setHeader("Authorization", base64EncodedCredentials);
		}
	} catch (Exception e1) {
	    IHUtils.logInfoWithThrowable(TAG, "Error building request", e1);
	    return null;
	}
	
	return sendRequestToHC2Raw(httppost);
    }
    
    private String constructURL(String cmd) {
		String url = hc2Ip;
		if (isRemoteImpl() && hc2Host != null && !hc2Host.equals("")) {
		    url = hc2Host;
		}
		url += "/api/" + cmd;
		
		return url;
    }

    /**
     * Uses a new client per request with the stored credentials and closes it on every path.
     * Timeouts and other errors all return null, which callers treat as "no data".
     */
    private String sendRequestToHC2Raw(HttpRequestBase httppost2) {
	String output = null;

	IHHttpClient client = new IHHttpClient(hc2SocketTimeout, true, mIHm.getContext(), mPrefix);
	client.setCredentials(hc2Login, hc2Password);

	try {
	    
	    /* Send data */
	    output = client.executeForResponse(httppost2);
	    
	} catch (ConnectTimeoutException e2) {
	    IHUtils.logInfoWithThrowable(TAG, "Timeout connect sending command 1", e2);
	    if (client != null)  { client.close(); }
	    return output;
	} catch (SocketTimeoutException e4) {
	    IHUtils.logInfoWithThrowable(TAG, "Timeout socket sending command 1", e4);
	    if (client != null)  { client.close(); }
	    return output;
	} catch (Exception e1) {
	    IHUtils.logInfoWithThrowable(TAG, "Could not send command 1", e1);
	}

	if (client != null)  { client.close(); }

	return output;
    }

	@Override
	public boolean setArmed(ASecuritySensor device, boolean status) {
		String condition = "devices/" + device.getRawId() + "/action/";
	    // The state is sent as a JSON boolean, so arming sends {"args":[true]}.
	    return sendStatusToBox(condition + "setArmed", "{\"args\":[" + String.valueOf(status) + "]}");
	}

	/**
	 * The dimension argument is not used. All events between the two dates are fetched, with dates
	 * sent in seconds: a start of 1000000 ms becomes 1000. Only events whose deviceID equals the
	 * raw id are kept, with times converted back to milliseconds. The result is null when there
	 * are no events or on error, and empty when none match.
	 */
	@Override
	public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice device, int dimension, Date dateStart, Date dateEnd) {

	    String url = "panels/event?from=" + (dateStart.getTime() / 1000) + "&to=" + (dateEnd.getTime() / 1000) + "&type=time"; 
	    
		ObjectMapper mapper = IHUtils.createJsonMapper();
	    List<Map.Entry<Long, Double>> tmpList = null;

	    IHUtils.logInfo(TAG, "Getting History... " + url);

	    try {
			String response = sendRequestToHC2(url);
			if (response != null) {
			    /* Convert json to HC2Event[] */
			    ArrayList<HC2Event> events = mapper.readValue(response, new TypeReference<ArrayList<HC2Event>>() {});
			    if (events != null && !events.isEmpty()) {
			    	tmpList = new ArrayList<Map.Entry<Long, Double>>();
					for (HC2Event e : events) {
					    if (e.deviceID == Integer.parseInt(device.getRawId())) {
					    	tmpList.add(new AbstractMap.SimpleEntry<Long, Double>(Long.valueOf(e.timestamp * 1000L), Double.valueOf(e.newValue)));
					    }
					}
			    }
			}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	IHUtils.logInfoWithThrowable(TAG, "Error getting HC2 history", e);
	    }
	    
	    return tmpList;
	}

	@Override
	public boolean setDimmerValue(IDimmableDevice dimdevice, int newvalue) {
		IHDevice concrete = (IHDevice)dimdevice;
		String condition = "devices/" + ((IHDevice)dimdevice).getRawId() + "/action/setValue";
		// Dimmable RGB lights take "setBrightness"; every other dimmer takes "setValue". A value
		// of 40 sends {"args":[40]}.
		if (concrete instanceof DevRGBLightDim) {
			condition = "devices/" + ((IHDevice)dimdevice).getRawId() + "/action/setBrightness";
		}
		
	    return sendStatusToBox(condition, "{\"args\":[" + String.valueOf(newvalue) + "]}");
	}

	@Override
	public boolean setShutterPosition(DevShutter device, Integer position) {
		String condition = "devices/" + device.getRawId() + "/action/";
		
		// 0 and 100 map to the close and open actions; any other position, such as 35, sends
		// setValue with {"args":[35]}.
		if (position == 0) {
		    return sendStatusToBox(condition + "close", null);
		} else if (position == 100) {
		    return sendStatusToBox(condition + "open", null);
		} else {
		    return sendStatusToBox(condition + "setValue", "{\"args\":[" + String.valueOf(position) + "]}");
		}
	}

	@Override
	public boolean stopShutter(DevShutter devshutter) {
		String condition = "devices/" + devshutter.getRawId() + "/action/";
		// Sends the stop action with no body; the request runs in the background and the method
		// returns true at once.
		return sendStatusToBox(condition + "stop", null);
	}

	@Override
	public HttpGet getCameraSnapshotURL(DevCamera camera) {
		// Camera URLs point at the camera's local address, so in remote mode no snapshot, stream
		// URL or capability is offered.
		return !isRemoteImpl() ? camera.getSnapshotURL() : null;
	}
	
	@Override
	public HashMap<String,String> getCameraSnapshotHeaders(DevCamera camera) {
		// No extra headers are supplied for snapshots.
		return null;
	}

	@Override
	public String getCameraURL(DevCamera camera) {
		return !isRemoteImpl() ? camera.getURL() : "";
	}

	@Override
	public boolean getCameraStreamCapability(DevCamera camera) {
		return !isRemoteImpl() && camera.getURL() != null && !camera.getURL().equals("");
	}

	@Override
	public boolean getCameraSnapshotCapability(DevCamera camera) {
		return !isRemoteImpl() && camera.getSnapshotURL() != null && !camera.getSnapshotURL().equals("");
	}

	@Override
	public void movePTZCamera(DevCamera camera, int direction) {
		// Directions 1 to 4 map to left, right, up and down.
		if (camera.isPTZCapable()) {
		    String action = "";
		    switch (direction) {
		    case 1:
		    	action = "moveLeft";
		    	break;
		    case 2:
		    	action = "moveRight";
		    	break;
		    case 3:
		    	action = "moveUp";
		    	break;
		    case 4:
		    	action = "moveDown";
		    	break;
		    }
		    sendStatusToBox("devices/" + camera.getRawId() + "/action/" + action, null);
		} else {
		    IHUtils.logError(TAG, "Camera " + camera.getRawId() + " does not allow PTZ");
		}
	}

	/**
	 * Presets are not supported, so this does nothing.
	 */
	@Override
	public void movePTZPreset(DevCamera camera, int direction) {
		/* Unsupported capability */
	}
	
	/**
	 * Ensures a leading slash: "video.cgi" becomes "/video.cgi", and "/a" is unchanged.
	 */
	protected String cleanCameraURL(String url) {
    	return (!url.startsWith("/")) ? ("/" + url) : url;
    }
	
	@Override
	public boolean setColorValue(DevRGBLight device, int color) {
    	// Sends red, green, blue and alpha, the order updateDevice reads back. 0x80FF0000 sends
    	// {"args":[255,0,0,128]}.
    	String condition = "devices/" + device.getRawId() + "/action/setColor";
    	return sendStatusToBox(condition, "{\"args\":[" + 
    								Color.red(color) + "," + 
    								Color.green(color) +  "," + 
    								Color.blue(color) + "," +
    								Color.alpha(color) +
    								"]}");
	}

	@Override
	public boolean setArmed(ASecuritySensor device, boolean status, String pin) {
	    String condition = "devices/" + device.getRawId() + "/action/";
	    // The PIN follows the state as a quoted string: true and "1234" send
	    // {"args":[true,"1234"]}.
	    return sendStatusToBox(condition + "setArmed", "{\"args\":[" + String.valueOf(status) + ",\"" + pin + "\"]}");
	}

	@Override
	public boolean setVirtualSliderValue(DevVirtual vd, DevVirtual.VirtualElement ve, Integer value) {
	    String condition = "devices/" + vd.getRawId() + "/action/";
	    // The element id is sent quoted and the value unquoted: id "5" and 70 send
	    // {"args":["5",70]}.
	    return sendStatusToBox(condition + "setSlider", "{\"args\":[\"" + ve.getId() + "\"," + value + "]}");
	}
}
