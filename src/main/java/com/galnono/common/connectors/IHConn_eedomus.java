/*
 * Connects the app to an eedomus home-automation box, either on the local network or through the
 * cloud service. A panel-list JSON describing rooms, peripherals and macros is loaded from a
 * SharedPreferences cache or from the box. getGroups turns rooms into groups, and getDevices turns
 * peripherals into typed devices placed in those groups, so getGroups must run first: a peripheral
 * whose room group is not found is skipped. A Handler-driven loop then polls the last values of
 * all devices in one request and updates them. Commands go out as background HTTP requests, and
 * the client logs in again whenever a response shows the session is not connected.
 */
package com.galnono.common.connectors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.EedomusPrefsFragment;
import com.galnono.common.conf.EedomusWizard;
import com.galnono.common.connectors.eedomus.EedomusChart;
import com.galnono.common.connectors.eedomus.EedomusController;
import com.galnono.common.connectors.eedomus.EedomusData;
import com.galnono.common.connectors.eedomus.EedomusDiscovered;
import com.galnono.common.connectors.eedomus.EedomusLastValue;
import com.galnono.common.connectors.eedomus.EedomusLastValues;
import com.galnono.common.connectors.eedomus.EedomusMacro;
import com.galnono.common.connectors.eedomus.EedomusPeriph;
import com.galnono.common.connectors.eedomus.EedomusResponse;
import com.galnono.common.connectors.eedomus.EedomusRoom;
import com.galnono.common.connectors.eedomus.EedomusSerie;
import com.galnono.common.connectors.eedomus.EedomusValueList;
import com.galnono.common.connectors.eedomus.PanelListResponse;
import com.galnono.common.connectors.interfaces.ICameraHandler;
import com.galnono.common.connectors.interfaces.ICustomActionHandler;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.IKarotzSpeechHandler;
import com.galnono.common.connectors.interfaces.ILockHandler;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;
import com.galnono.common.connectors.interfaces.ISceneHandler;
import com.galnono.common.connectors.interfaces.IShutterPositionHandler;
import com.galnono.common.connectors.interfaces.IShutterStopHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.connectors.interfaces.IThermostatHandler;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.DevFlood;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.DevKarotz;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevMotion;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevUV;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDeviceActionFeedback;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Every device this connector creates receives this instance, so commands from those devices come
 * back through the handler methods below. The state shared between methods is the cached panel
 * list, the thermostat child mapping and the refresh handler.
 */
public class IHConn_eedomus extends IHConnector
        implements ISwitchHandler, IDimmerHandler, IMultiSwitchHandler,
            ICameraHandler, ILockHandler, IGraphableHandler, IShutterPositionHandler, ICustomActionHandler,
            IKarotzSpeechHandler, IThermostatHandler, ISceneHandler, IShutterStopHandler {
	static final String TAG = "IH_Conn_eedomus";
    public static final String CONN_NAME = "eedomus";
    public static final String CONN_SHORTNAME = "EE";

	public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_eedomus_description;
	public static final Class<?> CONN_WIZARD = EedomusWizard.class;
    public static int CONN_ICON =AppResources.DrawableRes.system_eedomus;
    public static int CONN_PREFRESOURCE =AppResources.LayoutIds.prefs_eedomus;

	/**
	 * Appended as a query parameter to every URL that constructURL builds, and to the URLs built
	 * in testConnectionAndGetName.
	 */
	private static final String IH_MODE = "mode=galnono";

	private String eedomusLogin;
	private String eedomusPass;
	/**
	 * When empty, constructURL falls back to the cloud address even in local mode.
	 */
	private String eedomusIp;
	private String eedomusSerial;
    /**
     * When true, peripherals with room_id <= 0 go into the default group; when false they are
     * skipped.
     */
    private boolean eedomusShowNoroom;
    /**
     * Room id 1 is skipped in getGroups unless this is true, and its peripherals are then skipped
     * in getDevices because their group cannot be found.
     */
    private boolean eedomusShowInvisibleroom;

	/**
	 * Timeout in milliseconds for the HTTP clients created per request by the instance methods;
	 * the static path uses its own fixed 20000.
	 */
	private int zpSocketTimeout=20000;
	
	/**
	 * panelList is the parsed form and strPanelList the raw JSON that savePrefs writes back;
	 * clearCache resets both.
	 */
	private PanelListResponse panelList = null;
	private String strPanelList = null;
	
	/**
	 * Created lazily in startRefresh. A no-argument Handler binds to the Looper of the thread that
	 * creates it, so refresh runs are posted to that thread.
	 */
	private Handler mRefreshHandler = null;
	/**
	 * Delay in milliseconds between polls, used by postDelayed. Values below 500 stop the loop
	 * from being scheduled at all.
	 */
	private int refreshRate;
	
	/**
	 * While true, getGroups and getDevices refetch the panel list and getPanelList ignores the
	 * preference cache. It is cleared only after a successful network fetch.
	 */
	private boolean mForceFullDataReload = false;

	/**
	 * Keys are controller_module_id values of temperature peripherals whose parent is a
	 * thermostat. They get no device of their own, but they are polled with the other devices and
	 * their readings feed the thermostat's current temperature.
	 */
	private HashMap<Integer, DevThermostat> tempThermoMapping = new HashMap<Integer, DevThermostat>();
	
    /**
     * Reads every setting from the SharedPreferences file named after this connector's unique id,
     * so several eedomus connectors each keep separate credentials and caches.
     */
    @SuppressWarnings("deprecation")
	public IHConn_eedomus(IHMain mainContext, String param) {
        super(mainContext, param);
        prefFragmentClass = EedomusPrefsFragment.class;
        
        // Get preferences
		SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		eedomusLogin = settings.getString("eedomus_login", "");
		eedomusPass = settings.getString("eedomus_password", "");
		eedomusIp = settings.getString("eedomus_ip", "");
		eedomusSerial = settings.getString("eedomus_serial", "");
        eedomusShowNoroom = settings.getBoolean("eedomus_shownoroom",true);
        eedomusShowInvisibleroom =settings.getBoolean("eedomus_showinvisibleroom", false);

        setCommonParameters(settings);
        // Every unique id this connector builds starts with this prefix. For example, serial "123"
        // gives "EE_123_", device 456 becomes "EE_123_D_456" and room 7 becomes "EE_123_G_7".
        mPrefix = CONN_SHORTNAME + "_" + eedomusSerial + "_";

        // The result is used directly as a millisecond delay; the string is only the default
        // handed to readRefreshPref.
        refreshRate =readRefreshPref(settings,"eedomus_refresh","5 seconds");
    }

    /**
     * Same as the main constructor with a null parameter string.
     */
    public IHConn_eedomus(IHMain mainContext) {
        this(mainContext, null);
    }

    /**
     * Builds one device per active peripheral of the panel list and registers it with the main
     * object. A peripheral's type is chosen from module_id, sub_type, type, utilisation_id and the
     * size of value_list. The peripheral is kept as custom data so that later polls and commands
     * can read its type, module and value list. Its room group must already exist from getGroups.
     */
    @SuppressLint("DefaultLocale")
	@Override
	public void getDevices(boolean forceReload) throws ConnectorException {
        // Get panellist if needed
        if (panelList == null || forceReload || mForceFullDataReload) {
            getPanelList(forceReload);
        }

        // Parse response
		if (panelList == null || panelList.periphs == null) {
			throw new ConnectorException(this, "eedomus : Could not get devices infos.");
		}

        // Sort by controller_module_id so parents should usually be before children
        LinkedList<EedomusPeriph> sortedPeriphs = new LinkedList<EedomusPeriph>();
        for (EedomusPeriph periph: panelList.periphs) {
            sortedPeriphs.add(periph);
        }
        Collections.sort(sortedPeriphs, new Comparator<EedomusPeriph>() {
            @Override
            public int compare(EedomusPeriph ep1, EedomusPeriph ep2) {
                if (ep1.controller_module_id == ep2.controller_module_id)
                    return 0;
                return ep1.controller_module_id < ep2.controller_module_id ? -1 : 1;
            }
        });

		for (EedomusPeriph p : sortedPeriphs) {
            // A peripheral with room_id <= 0 uses the default group, or none if no-room display is
            // off. Any other peripheral needs the group "G_<room_id>" created by getGroups.
            // Peripherals without a group, or with active == 0, are skipped entirely.
            IHGroup g = p.room_id <= 0 ? (eedomusShowNoroom ? mIHm.getOrCreateDefaultGroup() : null)
                    : mIHm.findGroupFromUniqueID(mPrefix + "G_" + String.valueOf(p.room_id));
			if (g != null && p.active != 0) {
				// This periph is in the list !
                IHDevice parentDevice = null;
                // The parent is only used to detect thermostat children below; lookups with an id
                // of 0 or less are never made.
                if (p.parent_controller_module_id > 0) {
                    // This periph has a parent
                    parentDevice = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + p.parent_controller_module_id);
                }

				// Create device
                IHDevice d = null;
				// The branches are tested in order and the first match wins, so order decides
				// overlapping cases. Module 58 with utilisation 1 and exactly two values becomes a
				// switch, with more than two values a dimmer, and with other utilisations it falls
				// to the multi-switch branch. Module 59 with utilisation 22 becomes a hygrometer
				// before the generic-sensor branch can catch it.
				if(
                    (p.module_id == 3 && p.sub_type.equalsIgnoreCase("binary")) ||
                    (p.module_id == 58 && (p.utilisation_id == 1 || p.utilisation_id == 2) && p.value_list.size() == 2) ||
                    (p.module_id == 30 && p.sub_type.equalsIgnoreCase("binary")) ||
                    (p.module_id == 55 && p.sub_type.equalsIgnoreCase("binary"))
					){
					// ON/OFF Switches
					d = new DevSwitch(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
				} else if (p.module_id == 53 && p.sub_type.equalsIgnoreCase("binary")) {
                    // ON/OFF Lock
                    d = new DevLock(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                } else if ((p.module_id == 3 && p.sub_type.equalsIgnoreCase("analog"))  ||
                        (p.module_id == 58 && p.utilisation_id == 1 && p.value_list.size() > 2)) {
                    // Dimmers
                    d = new DevDimmer(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                } else if (p.value_list != null && p.value_list.size() >= 1 &&
                     (p.module_id == 41 || p.module_id == 11 || p.module_id == 48 || p.module_id == 82 || p.module_id == 58
                             || p.module_id == 33 || p.module_id == 68 || p.module_id == 67 || p.module_id == 95)) {
					// The available values come from value_list entries: index 0 is the value sent
					// to the box, index 1 is its label, and index 3 is a flag. The LinkedHashMap
					// keeps the box's order, and a repeated key replaces the earlier entry.
					d = new DevMultiSwitch(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                    // Defined 'available' values
                    LinkedHashMap<String, CustomAction> availables = new LinkedHashMap<String, CustomAction>();
                    for (EedomusValueList vl: p.value_list) {
                        // equals(1) compares with an Integer, so the entry is kept only when the
                        // parsed flag is the Integer 1; a Double 1.0 does not match.
                        if (vl.get(3).equals(1)) {
                            availables.put((String) vl.get(0), new CustomAction((String) vl.get(0), (String) vl.get(1)));
                        }
                    }

                    ((DevMultiSwitch) d).setAvailableValues(availables);
                } else if (
                        (p.module_id == 45) ||
                        (p.module_id == 15 && p.type.equalsIgnoreCase("humidity")) ||
                        (p.module_id == 59 && p.utilisation_id == 22) ||
                        (p.module_id == 51 && p.utilisation_id == 22) ||
                        (p.module_id == 79 && p.utilisation_id == 22)
                        ) {
                    // Humidity
                    d = new DevHygrometry(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                    ((DevHygrometry) d).addGraphDimension(new GraphDimension((DevHygrometry) d, 1, 4));
                    // The unit is only overridden when the box supplies a non-empty one, which
                    // leaves the device's default unit otherwise.
                    if (!p.value_unit.equals("")) ((DevHygrometry) d).updateUnitFromBox(4, p.value_unit);
                } else if (p.module_id == 2 ||
                        (p.module_id == 15 && p.type.equalsIgnoreCase("temperature")) ||
                        (p.module_id == 59 && p.utilisation_id == 7) ||
                        (p.module_id == 51 && p.utilisation_id == 7) ||
                        (p.module_id == 79 && p.utilisation_id == 7) ||
                        (p.module_id == 15 && p.type != null && p.type.equals("dewpoint"))) {
                    // Temperature Sensor

                    if (parentDevice != null && parentDevice instanceof DevThermostat) {
                        // Temperature device is child of thermostat : just save it for now
                        tempThermoMapping.put(p.controller_module_id, (DevThermostat) parentDevice);
                    } else {
                        // Replaces custom_name with a localized label before the name is read
                        // further down.
                        if (p.type != null && p.type.equals("dewpoint")) p.custom_name = mIHm.getContext().getString(AppResources.StringRes.dewpoint);

                        d = new DevTemperature(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                        ((DevTemperature) d).addGraphDimension(new GraphDimension((DevTemperature) d, 1, 1));
                        if (!p.value_unit.equals(""))
                            ((DevTemperature) d).updateUnitFromBox(1, p.value_unit);
                    }
				} else if (p.module_id == 15 && p.type.equalsIgnoreCase("pressure")) {
					// Barometer
					d = new DevPressure(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                    ((DevPressure) d).addGraphDimension(new GraphDimension((DevPressure) d, 1, 6));
                    if (!p.value_unit.equals("")) ((DevPressure) d).updateUnitFromBox(6, p.value_unit);
                } else if (p.module_id == 15 && p.type.equalsIgnoreCase("windspeed")) {
					// Wind meter
					d = new DevWind(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                    ((DevWind) d).addGraphDimension(new GraphDimension((DevWind) d, 1, 9));
                    if (!p.value_unit.equals("")) ((DevWind) d).updateUnitFromBox(9, p.value_unit);
                } else if (p.module_id == 15 && p.type.equalsIgnoreCase("uv")) {
                    // UV sensor
                    d = new DevUV(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                    ((DevUV) d).addGraphDimension(new GraphDimension((DevUV) d, 1, 15));
                    if (!p.value_unit.equals("")) ((DevUV) d).updateUnitFromBox(15, p.value_unit);
                } else if (p.module_id == 36) {
                    d = new DevLuminosity(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                    ((DevLuminosity) d).addGraphDimension(new GraphDimension((DevLuminosity) d, 1, 13));
                    if (!p.value_unit.equals("")) ((DevLuminosity) d).updateUnitFromBox(13, p.value_unit);
				} else if (p.module_id == 25 || p.module_id == 52 || p.module_id == 37 || p.module_id == 44) {
					// Power sensor
					d = new DevElectricity(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                    ((DevElectricity) d).addGraphDimension(new GraphDimension((DevElectricity) d, 1, 3));
					if (!p.value_unit.equals("")) ((DevElectricity) d).updateUnitFromBox(3, p.value_unit);
				} else if (p.module_id == 1 ||
                        ((p.module_id == 59 || p.module_id == 51 || p.module_id == 79) && (p.utilisation_id == 10 || p.utilisation_id == 11 || p.utilisation_id == 12))) {
					// Door, motion, smoke and flood devices are armed on creation; their tripped
					// state comes from polls, where 100 means tripped.
					d = new DevDoor(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                    ((DevDoor) d).setArmed(true);
				} else if (p.module_id == 17 ||
                (p.module_id == 59 && p.utilisation_id == 37) ||
                (p.module_id == 51 && p.utilisation_id == 37)) {
					d = new DevMotion(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                    ((DevMotion) d).setArmed(true);
				} else if ((p.module_id == 51) || (p.module_id == 49) ||
                           (p.module_id == 11 && (p.action == 0 || p.value_list == null)) ||
                           (p.module_id == 59) ||
                           (p.module_id == 62) || (p.module_id == 96) || (p.module_id == 97) || (p.module_id == 15 && p.type != null && p.type.equals("visibility"))) {
                    // Generic sensor
                    if (p.type != null && p.type.equals("visibility")) p.custom_name = mIHm.getContext().getString(AppResources.StringRes.visibility);

                    d = new DevGenericSensor(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                    ((DevGenericSensor) d).addGraphDimension(new GraphDimension((DevGenericSensor) d, 1, 11));
                    if (!p.value_unit.equals("")) ((DevGenericSensor) d).updateUnitFromBox(11, p.value_unit);
				} else if ((p.module_id == 15 && p.type.equalsIgnoreCase("precip"))) {
					// Rain
					d = new DevRain(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                    ((DevRain) d).addGraphDimension(new GraphDimension((DevRain) d, 1, 7));
					if (!p.value_unit.equals("")) ((DevRain) d).updateUnitFromBox(7,p.value_unit);
                } else if (p.module_id == 42) {
					// Shutter
					d = new DevShutter(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                    ((DevShutter) d).setDimCapable(true);
                    ((DevShutter) d).setPulseCapable(false);
                    ((DevShutter) d).setStopCapable(false);
                    // Check if STOP is available
                    for (EedomusValueList vl:p.value_list) {
                        String key = (String) vl.get(0);
                        int val;
                        // JSON numbers may parse as Integer or Double, so both are accepted.
                        if (vl.get(3) instanceof Integer) {
                            val = (Integer) vl.get(3);
                        } else {
                            try {
                                // Any other flag type, including null, throws here and counts as
                                // 0, so that entry never enables stop.
                                val = ((Double) vl.get(3)).intValue();
                            } catch (Exception e) {
                                IHUtils.logWarningWithThrowable(TAG, "Could not read shutter position", e);
                                val = 0; // If we don't have the value, just put something
                            }
                        }
                        if (key != null && key.equals("240") && val == 1) ((DevShutter) d).setStopCapable(true);
                    }
				} else if (p.module_id == 7) {
					// The snapshot URL is built from the last value and its date; see
					// getCamSnapUrl.
					d = new DevCamera(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
					((DevCamera) d).setSnapshotURL(getCamSnapUrl(p));
				} else if (p.module_id == 47) {
                    // Karotz
                    d = new DevKarotz(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                    ((DevKarotz) d).setCanSayFreeText(false);
                    // Free text is disabled, so karotzSay can only send these predefined labels
                    // and maps each one back to its index 0 code. Entries with a null or empty
                    // label are not offered.
                    for (EedomusValueList vl : p.value_list) {
                        String txtVal = (String) vl.get(1);
                        if (txtVal != null && !txtVal.equals("")) {
                            ((DevKarotz) d).addPredefinedText(txtVal);
                        }
                    }
                } else if (p.module_id == 32) {
                    // Smoke sensor
                    d = new DevSmoke(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                    ((DevSmoke) d).setArmed(true);
                } else if (p.module_id == 65) {
                    // Scenes are registered inside handleScene, one per value, so d stays null and
                    // the common setup below is skipped.
                    handleScene(p, g);
                } else if (p.module_id == 43) {
                    // Thermostat
                    d = new DevThermostat(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                    ((DevThermostat) d).setEnergyCapable(false);
                    ((DevThermostat) d).setModeCapable(false);
                    ((DevThermostat) d).setFanCapable(false);
                    ((DevThermostat) d).setDualSetPointsCapable(false);
                    ((DevThermostat) d).setStep(1.0);
                } else if (p.module_id == 29) {
                    // Water sensor
                    d = new DevFlood(this, mPrefix + "D_" + String.valueOf(p.controller_module_id));
                    ((DevFlood) d).setArmed(true);
                }  else {
                    // Unknown types are logged and skipped; nothing is registered for them.
                    IHUtils.logWarning(TAG, "Ignoring unimplemented device type '" + p.module_name + "' (" + p.module_id + ")");
                }
				// setCustomData keeps the raw peripheral, which updateDevice, sendStatusToBoxSync,
				// karotzSay and setThermostatSetPoint read back by casting to EedomusPeriph. The
				// raw id is the controller_module_id used in every request.
				if (d != null) {
					d.setSystemName(p.getName());
					d.setRawId(String.valueOf(p.controller_module_id));
					if (p.hidden == 1) d.setHiddenFromBox();
					d.setCustomData(p);
					d.addGroup(g);
                    d.setAntiFlipFlop(true);

                    // Macros
                    if (p.macro_list != null && p.macro_list.size() > 0) {
                        for (EedomusMacro macro: p.macro_list) {
                            // The name is lower-cased first, so "[X]" is excluded as well as
                            // "[x]".
                            if (macro.getName().toLowerCase().indexOf("[x]") != -1) continue; // Exclude macros containing "[x]"
                            // The macro id becomes the action id, which launchCustomAction sends
                            // as macro_id.
                            d.addCustomAction(new CustomAction(String.valueOf(macro.getId()), macro.getName()));
                        }
                    }

					mIHm.addDevice(d);
				}
			}
		}

        // Counts every device the main object holds for this connector, including scenes.
        setLastNbDevices(mIHm.getDevicesFromConnector(this).size());

        mShouldReload = false;
    }

    /**
     * Creates one scene device per value_list entry except value "0". The unique id appends the
     * value directly to the module id: module 512 with value "2" gives prefix + "S_5122". All
     * scenes of the peripheral share its raw id, and launchScene sends the stored value as
     * last_action.
     */
    private void handleScene(EedomusPeriph p, IHGroup group) {
        if (p.value_list != null && p.value_list.size() > 0) {
            for (EedomusValueList vl: p.value_list) {
                if (((String) vl.get(0)).equalsIgnoreCase("0")) continue;
                DevScene d = new DevScene(this, mPrefix + "S_" + String.valueOf(p.controller_module_id) + ((String) vl.get(0)));
                d.setSystemName(p.getName() + " - " + (String) vl.get(1));
                d.setRawId(String.valueOf(p.controller_module_id));
                d.setSceneParam((String) vl.get(0));
                if (p.hidden == 1) d.setHiddenFromBox();
                d.setCustomData(p);
                d.addGroup(group);
                mIHm.addDevice(d);
            }
        }
    }

    /**
     * Returns an empty string for any module other than 7, so a mistaken call on another type
     * yields an empty URL rather than a wrong one.
     */
    private String getCamSnapUrl(EedomusPeriph p) {
        if (p.module_id != 7) {
            IHUtils.logError(TAG, "Trying to get cam url on a non-cam device");
            return "";
        }
        return getCamSnapUrl(String.valueOf(p.controller_module_id), p.last_value_change, p.last_value);
    }

    private String getCamSnapUrl(EedomusLastValue lv) {
        return getCamSnapUrl(String.valueOf(lv.getDeviceId()), lv.getLastDateChange(), lv.getLastValue());
    }

    /**
     * Expects the date as "YYYY-MM-DD hh:mm:ss"; anything shorter than 19 characters gives an
     * empty URL. The date part without dashes is used twice, once as a folder and once as the file
     * prefix. The time from index 11 loses its colons, so "hh:mm:ss" becomes "hhmmss". The last
     * value has dots turned into dashes, so "1.5" becomes "1-5".
     */
    private String getCamSnapUrl(String deviceId, String lastValueChangeDate, String lastValue) {
        if (lastValueChangeDate.length() < 19) return "";
        String baseUrl = "https://camera.eedomus.com/secure/" + deviceId + "/";
        baseUrl = baseUrl + lastValueChangeDate.substring(0,10).replace("-", "") + "/";
        baseUrl = baseUrl + lastValueChangeDate.substring(0,10).replace("-","") + "_";
        baseUrl = baseUrl + lastValueChangeDate.substring(11).replace(":","") + "_";
        baseUrl = baseUrl + lastValue.replace(".","-") + ".jpg";
        return baseUrl;
    }

    /**
     * Creates one group per room with an id above 0, with a unique id built the way getDevices
     * looks groups up. Room 1 is skipped unless invisible rooms are shown.
     */
    @Override
	public void getGroups(boolean forceReload) throws ConnectorException {
        IHUtils.logInfo(TAG, "getGroups " + panelList + " - " + forceReload + " - " + mForceFullDataReload);

        // Get panellist if needed
        if (panelList == null || forceReload || mForceFullDataReload) {
            getPanelList(forceReload);
        }

        // Parse response
        if (panelList != null && panelList.rooms != null) {
            for (int i = 0; i < panelList.rooms.size(); i++) {
                EedomusRoom r = panelList.rooms.get(i);
                IHUtils.logInfo(TAG, "getGroups found room '" + r.getName() + "'");


                if (r.getId() == 1 && !eedomusShowInvisibleroom) continue;
                if (r.getId() > 0) {
                    IHGroup group = new IHGroup(mIHm, mPrefix + "G_" + String.valueOf(r.getId()), this);
                    group.setName(r.getName());
                    mIHm.addGroup(group);
                }
            }
        }
    }

    /**
     * Tries the preference cache first unless a reload is forced, and falls back to the network
     * when the cache is empty or cannot be parsed. It returns true only when the list came from
     * the network. A network failure throws from getPanelListImpl and leaves panelList null.
     */
    private boolean getPanelList(boolean forceReload) throws ConnectorException {
        ObjectMapper mapper = IHUtils.createJsonMapper();
        // Cleared first so that a failed load leaves no stale list behind, which lets callers test
        // panelList for null.
        panelList = null;
        if (!forceReload && !mForceFullDataReload) {
            // Load values from prefs
            SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            strPanelList = settings.getString("eedomus_panellist", "");

            if (!strPanelList.equals("")) {
                // Parse response
                IHUtils.logInfo(TAG, "Getting PanelList from prefs...");
                try {
                    panelList = mapper.readValue(strPanelList, PanelListResponse.class);
                } catch (Exception e) {
                    IHUtils.logError(TAG, "Error getting PanelList from preference");
                }
            }
        }

        if (panelList == null) {
            panelList = getPanelListImpl();
            if (panelList != null) {
                // Keeps the fresh raw JSON so the next savePrefs writes it to the cache. When the
                // list comes from the cache, strPanelList already holds that string.
                strPanelList = panelList.jsonContent;
                mForceFullDataReload = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Polls every device of this connector with a single json_last_values request and applies each
     * returned value to its device, or to the owning thermostat for child temperature ids. Ids are
     * joined with commas: raw ids 10 and 11 plus thermostat child 12 give "10,11,12". Scenes share
     * their peripheral's raw id, so an id can appear more than once in the list.
     */
    private void refreshDevicesStatus() throws Exception {
		List<IHDevice> devicesList = mIHm.getDevicesFromConnector(this);
		if (devicesList != null && devicesList.size() > 0) {
            ObjectMapper mapper = IHUtils.createJsonMapper();

            String packetArray = "";
            for (IHDevice d:devicesList) {
                packetArray = packetArray + d.getRawId() + ",";
            }

            // Get temp devices !
            for (Integer id: tempThermoMapping.keySet()) {
                packetArray = packetArray + id + ",";
            }

            // Drops the trailing comma. The string is never empty here because the device list has
            // at least one entry.
            packetArray = packetArray.substring(0, packetArray.length()-1);
            IHUtils.logInfo(TAG, "GetStatus json_last_values.php?cm_list=" + packetArray);
            String strLast = null;
            try {
				strLast = sendRequestToEedomus("json_last_values.php?cm_list=" + packetArray, false);

                if (strLast == null) {
                    // Error reading values
                    throw new Exception(mIHm.getContext().getString(AppResources.StringRes.error_eedomus_data));
                }

				// Parse response
				EedomusLastValues lastValuesParsed = mapper.readValue(strLast, EedomusLastValues.class);

				// Returned ids of 0 or less are ignored.
				if (lastValuesParsed != null && lastValuesParsed.size() > 0) {
					for (EedomusLastValue lv: lastValuesParsed) {
                        if(lv.getDeviceId() <= 0) continue;

						// Only "D_" ids are looked up, so values for scene ids are not applied to
						// any device.
						IHDevice d = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + lv.getDeviceId());

						if(d != null){
							updateDevice(lv, d);
						} else {
                            if (tempThermoMapping.containsKey(lv.getDeviceId())) {
                                // Temp device to be updated !
                                DevThermostat dt1 = tempThermoMapping.get(lv.getDeviceId());
                                updateThermoDevice(lv, dt1);
                            } else {
                                IHUtils.logWarning(TAG, "Could not find device for " + lv.getDeviceId());
                            }
                        }
					}
				}
			} catch (Exception e) {
                // Every failure, including a null response, is rethrown as a plain Exception with
                // the localized data-error message; the refresh task logs it and reports false.
                IHUtils.logInfo(TAG, "Error getting last status", e);
                throw new Exception(mIHm.getContext().getString(AppResources.StringRes.error_eedomus_data));
			}
		}
	}

    /**
     * The value is parsed as a double and stored as the thermostat's current temperature. A
     * non-numeric value is logged and the thermostat is left unchanged.
     */
    private void updateThermoDevice(EedomusLastValue eedomusLastValue, DevThermostat d2) {
        try {
            String value = eedomusLastValue.getLastValue();

            if (value != null) {
                Double eValue = Double.parseDouble(value);
                d2.setCurTemp(eValue.doubleValue());
                IHUtils.logDebug(TAG, "updateDevice : thermotemp " + value);
            }
        } catch (NumberFormatException e) {
            IHUtils.logWarningWithThrowable(TAG, "Could not parse value for device2 " + eedomusLastValue.getDeviceId() + " " + d2.getClass().getName(), e);
        }
    }

    /**
     * The value is applied according to the device's runtime type, and the first matching
     * instanceof branch wins. A NumberFormatException from any branch skips the rest, including
     * the last-changed date. A null value skips the type-specific part but still records the date.
     */
    private void updateDevice(EedomusLastValue eedomusLastValue, IHDevice d) {
        try {
            String value = eedomusLastValue.getLastValue();

            if (value != null) {
                // Dimmers need an integer: "45" sets level 45 and status on, "0" sets status off,
                // and "45.5" throws and is logged.
                if (d instanceof DevDimmer) {
                    Integer eValue = Integer.parseInt(value);
                    ((DevDimmer) d).setDimValue(eValue);
                    ((DevDimmer) d).setStatus(eValue > 0);
                    IHUtils.logDebug(TAG, "updateDevice : dimmer " +  eedomusLastValue.getDeviceId() + " set to " + value);
                } else if (d instanceof DevSwitch) {
                    // Only the exact string "100" means on, so "99" or "100.0" both give off.
                    if (value.equals("100")) {
                        ((DevSwitch) d).setStatus(true);
                    } else {
                        ((DevSwitch) d).setStatus(false);
                    }
                    IHUtils.logDebug(TAG, "updateDevice : switch " +  eedomusLastValue.getDeviceId() + " set to " + value);
                } else if (d instanceof DevLock) {
                    ((DevLock) d).setStatus(value.equals("100"));
                    IHUtils.logDebug(TAG, "updateDevice : lock " +  eedomusLastValue.getDeviceId() + " set to " + value);
                } else if (d instanceof DevHygrometry) {
                    Double eValue = Double.parseDouble(value);
                    ((DevHygrometry) d).setValue(eValue.doubleValue());
                    IHUtils.logDebug(TAG, "updateDevice : hygrometry " + eedomusLastValue.getDeviceId() + " set to " + eValue.doubleValue());
                } else if (d instanceof DevTemperature) {
                    Double eValue = Double.parseDouble(value);
                    ((DevTemperature) d).setValue(eValue.doubleValue());
                    IHUtils.logDebug(TAG, "updateDevice : temperature " + eedomusLastValue.getDeviceId() + " set to " + eValue.doubleValue());
                } else if (d instanceof DevPressure) {
                    Double eValue = Double.parseDouble(value);
                    ((DevPressure) d).setValue(eValue.doubleValue());
                    IHUtils.logDebug(TAG, "updateDevice : pressure " + eedomusLastValue.getDeviceId() + " set to " + eValue.doubleValue());
                } else if (d instanceof DevWind) {
                    Double eValue = Double.parseDouble(value);
                    ((DevWind) d).setValue(eValue.doubleValue());
                    IHUtils.logDebug(TAG, "updateDevice : windspeed " + eedomusLastValue.getDeviceId() + " set to " + eValue.doubleValue());
                } else if (d instanceof DevLuminosity) {
                    Double eValue = Double.parseDouble(value);
                    ((DevLuminosity) d).setValue(eValue.doubleValue());
                    IHUtils.logDebug(TAG, "updateDevice : luminosity " + eedomusLastValue.getDeviceId() + " set to " + eValue.doubleValue());
                } else if (d instanceof DevUV) {
                    Double eValue = Double.parseDouble(value);
                    ((DevUV) d).setValue(eValue.doubleValue());
                    IHUtils.logDebug(TAG, "updateDevice : uv " + eedomusLastValue.getDeviceId() + " set to " + eValue.doubleValue());
                } else if (d instanceof DevElectricity) {
                    Double eValue = Double.parseDouble(value);
                    ((DevElectricity) d).setCurPower(eValue.doubleValue());
                    IHUtils.logDebug(TAG, "updateDevice : electricity " + eedomusLastValue.getDeviceId() + " set to " + eValue.doubleValue());
                } else if (d instanceof DevMultiSwitch) {
                    ((DevMultiSwitch) d).setStatus(value);
                    IHUtils.logDebug(TAG, "updateDevice : multiswitch " + eedomusLastValue.getDeviceId() + " set to " + value);
                } else if (d instanceof DevGenericSensor) {
                    // A generic sensor with a value_list treats the value as a key and shows the
                    // label at index 1, matched case-insensitively. If no key matches, the
                    // displayed value is left as it was.
                    @SuppressWarnings("unchecked")
                    List<EedomusValueList> possibleValues = (List<EedomusValueList>) ((EedomusPeriph) d.getCustomData()).value_list;

                    if (possibleValues != null) {
                        // Handle discrete value
                        for (EedomusValueList vl: possibleValues) {
                            if (((String) vl.get(0)).equalsIgnoreCase(value)) {
                                ((DevGenericSensor) d).setValue((String) vl.get(1));
                                IHUtils.logDebug(TAG, "updateDevice : genericsensor " + eedomusLastValue.getDeviceId() + " set to " + ((String) vl.get(1)));
                                break;
                            }
                        }
                    } else {
                        // Handle non-discrete value
                        if (value.contains(".")) {
                            // Round so it is readable
                            try {
                                Double eValue = Double.parseDouble(value);
                                value = String.format("%.02f", eValue);
                            } catch (NumberFormatException e) {
                               // Invalid number !
                            }
                        }
                        ((DevGenericSensor) d).setValue(value);
                    }

                } else if (d instanceof DevRain) {
                    Double eValue = Double.parseDouble(value);
                    ((DevRain) d).setInstantRain(eValue.doubleValue());
                    IHUtils.logDebug(TAG, "updateDevice : rain " + eedomusLastValue.getDeviceId() + " set to " + eValue.doubleValue());
                } else if (d instanceof DevShutter) {
                    // Shutter positions must be integers; a decimal value throws and is logged.
                    int eValue = Integer.parseInt(value);
                    ((DevShutter) d).setPosition(eValue);
                    IHUtils.logDebug(TAG, "updateDevice : shutter " + eedomusLastValue.getDeviceId() + " set to " + eValue);
                } else if (d instanceof DevCamera) {
                    String snapUrl = getCamSnapUrl(eedomusLastValue);
                    ((DevCamera) d).setSnapshotURL(snapUrl);
                    IHUtils.logDebug(TAG, "updateDevice : cam snapurl " + snapUrl);
                } else if (d instanceof DevDoor) {
                    // Tripped only when the value is exactly 100. The last trip time is taken from
                    // the change date when it parses.
                    int eValue = Integer.parseInt(value);
                    ((DevDoor) d).setTripped(eValue == 100);
                    Date lastDate = eedomusLastValue.getLastDateChangeObj();
                    if (lastDate != null) ((DevDoor) d).setLastTrip(lastDate.getTime());
                    IHUtils.logDebug(TAG, "updateDevice : opened " + value);
                } else if (d instanceof DevMotion) {
                    int eValue = Integer.parseInt(value);
                    ((DevMotion) d).setTripped(eValue == 100);
                    Date lastDate = eedomusLastValue.getLastDateChangeObj();
                    if (lastDate != null) ((DevMotion) d).setLastTrip(lastDate.getTime());
                    IHUtils.logDebug(TAG, "updateDevice : movement " + value);
                } else if (d instanceof DevSmoke) {
                    int eValue = Integer.parseInt(value);
                    ((DevSmoke) d).setTripped(eValue == 100);
                    Date lastDate = eedomusLastValue.getLastDateChangeObj();
                    if (lastDate != null) ((DevSmoke) d).setLastTrip(lastDate.getTime());
                    IHUtils.logDebug(TAG, "updateDevice : smoke " + value);
                } else if (d instanceof DevThermostat) {
                    // Parsing has its own try here, so a bad set point is logged and the
                    // last-changed date is still recorded.
                    Double eValue = null;
                    try {
                        eValue = Double.parseDouble(value);
                        ((DevThermostat) d).setSetPoint(eValue);
                        IHUtils.logDebug(TAG, "updateDevice : thermo1 " + value);
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "Error getting thermostat value", e);
                    }
                } else if (d instanceof DevFlood) {
                    int eValue = Integer.parseInt(value);
                    ((DevFlood) d).setTripped(eValue == 100);
                    Date lastDate = eedomusLastValue.getLastDateChangeObj();
                    if (lastDate != null) ((DevFlood) d).setLastTrip(lastDate.getTime());
                    IHUtils.logDebug(TAG, "updateDevice : flood " + value);
                }
            }

            // Set date !
            Date lastDate = eedomusLastValue.getLastDateChangeObj();
            if (lastDate != null) d.setLastChanged(lastDate.getTime());
        } catch (NumberFormatException e) {
            IHUtils.logWarningWithThrowable(TAG, "Could not parse value for device " + eedomusLastValue.getDeviceId() + " " + d.getClass().getName(), e);
        }
    }

    /**
     * Fetches and parses the panel list from the box and attaches the raw JSON to the result for
     * caching. A null response, a request error or a parse error all become a ConnectorException
     * with the localized data-error message.
     */
    private PanelListResponse getPanelListImpl() throws ConnectorException {
        ObjectMapper mapper = IHUtils.createJsonMapper();
        PanelListResponse rvalue = null;

        IHUtils.logInfo(TAG, "Getting PanelList...");
        try {
            String jsonPanelList = sendRequestToEedomus("json_panel_list.php?mobile=1", false);

            if (jsonPanelList == null) {
                // Error reading values
                throw new Exception(mIHm.getContext().getString(AppResources.StringRes.error_eedomus_data));
            }

            // Parse response
            rvalue = mapper.readValue(jsonPanelList, PanelListResponse.class);
            if (rvalue != null) rvalue.jsonContent = jsonPanelList;
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logError(TAG, "Error getting panel list");
            throw new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_eedomus_data));
        }
        return rvalue;
    }

    /**
     * One poll per run, performed in a background task. The refreshThread field blocks a new run
     * while one is in flight. After each run the next one is posted only if refresh is still on
     * and the rate is at least 500 ms.
     */
    private Runnable mRefreshRunnable = new Runnable() {

        // temp params
		private IHAsyncTask<Void, Void, Boolean> refreshThread = null;

   		@Override
   		public void run() {
			if (refreshThread != null) {
				IHUtils.logWarning(TAG, "Skipped refresh runnable cause already running");
			} else {
                // When the focus count blocks refresh, stopRefresh cancels any pending post and
                // clears mRefreshing, so polling stays off until startRefresh is called again.
                if (!focusCountAllowsRefresh()) {
                    IHUtils.logWarning(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                    stopRefresh();
                } else {
                    refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected void onPreExecute() {
                            // notifyStartAction is paired with notifyEndAction in onPostExecute,
                            // which also runs when the poll fails.
                            mIHm.notifyStartAction();
                        }

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            try {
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
                            // Checking mRefreshing here makes stopRefresh during an in-flight poll
                            // end the loop once that poll finishes.
                            if (mRefreshing) {
                                if (refreshRate >= 500)
                                    mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
                            }
                            // Clearing the guard lets the next posted run start its own task.
                            refreshThread = null;
                        }
                    };

                    refreshThread.launch();
                }
            }
		}
	};

    /**
     * The first poll is posted after 500 ms rather than after the refresh rate. mRefreshing
     * becomes true even when the rate is below 500, in which case nothing is posted and no polling
     * happens. A second call while refreshing does nothing.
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
     * Only pending posts are removed; a poll already running completes but does not reschedule
     * because mRefreshing is now false.
     */
    @Override
    public void stopRefresh() {
        if (mRefreshHandler != null && mRefreshRunnable != null) {
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }
        mRefreshing = false;
    }

    /**
     * Persists the raw panel list after the common preferences, but only once a list has been
     * loaded. commit writes synchronously.
     */
    @Override
	public void savePrefs() {
        super.savePrefs();
        if (panelList != null && strPanelList != null) {
            SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putString("eedomus_panellist", strPanelList);

            editor.commit();
        }
    }

    /**
     * Clears both the in-memory and the stored panel list, so the next getGroups or getDevices
     * fetches from the box.
     */
    @Override
    public void clearCache() {
        panelList = null;
        strPanelList = null;

        SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.remove("eedomus_panellist");

        editor.commit();
    }

    /**
     * The box takes 100 for on and 0 for off, matching how updateDevice reads switch states.
     */
    @Override
	public boolean setSwitchStatus(DevSwitch device, boolean switchStatus) {
        return sendStatusToBox(device, switchStatus ? 100 : 0);
	}

    /**
     * Uses the same 100/0 convention as switches; polls treat only "100" as locked.
     */
    @Override
    public boolean setLockStatusFromUI(DevLock lock, boolean status) {
        return sendStatusToBox(lock, status ? 100 : 0);
    }

    /**
     * The CustomAction id is the index 0 key of the chosen value_list entry.
     */
    @Override
    public boolean setMultiSwitchStatus(DevMultiSwitch device, CustomAction availValue) {
        return sendStatusToBox(device, availValue.getId());
    }

    /**
     * Unlike the other commands, this one waits for the request, so its result reflects the box's
     * reply.
     */
    @Override
    public boolean launchScene(DevScene scene) {
        return sendStatusToBoxSync(scene, scene.getSceneParam());
    }

    /**
     * Both overloads end in the asynchronous variant with no callback, so they return true
     * whatever the box answers.
     */
    private boolean sendStatusToBox(IHDevice device, int status) {
        return sendStatusToBox(device, String.valueOf(status));
    }

    private boolean sendStatusToBox(IHDevice device, String status) {
        return sendStatusToBox(device, status, null);
    }

    /**
     * Sends the status as last_action to output_exec, URL-encoded so that "a b" becomes "a+b",
     * along with the peripheral's type and module_id from its stored custom data. The result is
     * true only when the response's success field equals "1", compared case-insensitively. Any
     * exception, including a missing response, gives false.
     */
    private boolean sendStatusToBoxSync(IHDevice device, String status) {
        // Performs request synchronously; return true if action was successful.
        boolean rvalue = true;
        ObjectMapper mapper = IHUtils.createJsonMapper();
        EedomusPeriph p = (EedomusPeriph) device.getCustomData();

        try {
            String encStatus = URLEncoder.encode(status, "UTF-8");
            String actionUrl = "output_exec.php?mobile=1&controller_module_id=" + device.getRawId() + "&last_action=" + encStatus + "&type=" + p.type + "&module_id=" + p.module_id;
            IHUtils.logDebug(TAG, "Action " + actionUrl);

            EedomusResponse e = mapper.readValue(sendRequestToEedomus(actionUrl, false), EedomusResponse.class);
            if (e == null || e.success == null || !e.success.equalsIgnoreCase("1")) {
                rvalue = false;
            }
        } catch (Exception e) {
            IHUtils.logInfo(TAG, "Error running request", e);
            rvalue = false;
        }

        return rvalue;
    }

    /**
     * Device, status and callback travel to doInBackground through launch. The callback is copied
     * into a field of the task so that onPostExecute, on completion, can report the real result.
     * The method itself returns true at once.
     */
    private boolean sendStatusToBox(final IHDevice device, final String status, IDeviceActionFeedback callback) {
        // Performs request in an async task with a callback to know when it's finished
        IHAsyncTask<Object, Void, Boolean> refreshThread = new IHAsyncTask<Object, Void, Boolean>() {
            IDeviceActionFeedback callback = null;

            @Override
            protected Boolean doInBackground(Object... params) {
                boolean rvalue = true;

                IHDevice device = (IHDevice) params[0];
                String status = (String) params[1];
                callback = (IDeviceActionFeedback) params[2];

                // Performs request synchronously
                rvalue = IHConn_eedomus.this.sendStatusToBoxSync(device, status);

                return rvalue;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (callback != null)
                    callback.deviceActionFeedback(success, null);
            }
        };

        refreshThread.launch(device, status, callback);

        return true; // Returns true but action is still performed in the background.
    }

    @Override
	public String getName() { return CONN_NAME; }

    @Override
    public String getShortName() { return CONN_SHORTNAME; }

    /**
     * The description is read from a string resource rather than held as text.
     */
    @Override
    public String getDescription() { return mIHm.getContext().getString(CONN_DESCRIPTION); }

    @Override
    public Bitmap getIconBitmap() {
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
    }

    @Override
    public Class<?> getWizardClass() { return CONN_WIZARD; }

    /**
     * Static, so it works without a configured connector. Each request logs in afresh with the
     * given credentials. After the panel list is fetched, controllers are queried in order until
     * one reports a non-empty serial. If none does, the last parsed reply is returned, and null is
     * returned when the panel list has no controllers or any step throws.
     */
    public static EedomusDiscovered testConnectionAndGetName(String eedomusLogin, String eedomusPass) {
    	EedomusDiscovered rvalue = null;
        ObjectMapper mapper = IHUtils.createJsonMapper();

        try {
            String jsonPanelList = sendRequestToEedomusRawStatic(cloudUrl() + "log_post.php?" + IH_MODE, eedomusLogin, eedomusPass, new HttpGet(cloudUrl() + "json_panel_list.php?mobile=1&" + IH_MODE));

            PanelListResponse localPanelList = null;
            localPanelList = mapper.readValue(jsonPanelList, PanelListResponse.class);

            if (localPanelList != null)
                for (EedomusController ec: localPanelList.controllers) {
                    rvalue = mapper.readValue(sendRequestToEedomusRawStatic(cloudUrl() + "log_post.php?" + IH_MODE, eedomusLogin, eedomusPass, new HttpGet(cloudUrl() + "json/controller_select.php?controller_id=" + ec.getId() + "&" + IH_MODE)), EedomusDiscovered.class);

                    if (rvalue.serial != null && !rvalue.serial.equals("")) {
                        break;
                    }
                }
            else {
                IHUtils.logError(TAG, "Error trying to connect to eedomus. Empty panellist.");
                rvalue = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logInfo(TAG, "Error trying to connect to eedomus", e);
        }

        return rvalue;
    }

	/*
	 * General tools
	 */
	@SuppressWarnings({ "unused", "deprecation" })
	private String sendRequestToEedomus(String urlTail, boolean forceRemote) {

        // Builds the full URL, sends it as a GET and returns the body, or null on failure. In
        // local mode, with local tries left and connection mode 0, a failure calls failedLocal and
        // calls this method again. The URL is rebuilt on each retry because constructURL consults
        // isRemoteImpl.
        String url = constructURL(urlTail, forceRemote);

        IHUtils.logDebug(TAG, "Sending req eedomus " + url);
		HttpGet request = null;
		
		try {
			request = new HttpGet(url);
		} catch (Exception e) {
			// Invalid URL !
            IHUtils.logInfo(TAG, "Error building request", e);
			return null;
		}
		
		String rvalue = sendRequestToEedomusRaw(request, forceRemote);

        if (rvalue == null && !forceRemote && !isRemoteImpl() && mLocalTry > 0 && mConnectionMode == 0) {
            failedLocal();
            IHUtils.logError(TAG, "Failed local eedomus command. Retrying " + mLocalTry + " times before going to remote mode");
            rvalue = sendRequestToEedomus(urlTail, forceRemote);
        }
        return rvalue;
	}

	/**
	 * The login URL is built with the same forceRemote flag, so login goes to the same host, local
	 * or cloud, as the request it precedes.
	 */
	private String sendRequestToEedomusRaw(HttpRequestBase request, boolean forceRemote) {
		return sendRequestToEedomusRaw(constructURL("log_post.php", forceRemote), eedomusLogin, eedomusPass, request);
	}

    /**
     * Posts the login form: user_login, save=0, the MD5 hex of the password as "of", and
     * connexion=mobile. It returns true only when the JSON reply has success "true"; any failure
     * is logged and returns false. The same client is reused for the retried request.
     */
    private boolean login(String url, IHHttpClient localClient, String login, String password) {
        ObjectMapper mapper = IHUtils.createJsonMapper();

        IHUtils.logWarning(TAG, "Logging in to " + url);
        HttpPost httpPost = new HttpPost(url);

        // Build login request
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("user_login", login));
        nameValuePairs.add(new BasicNameValuePair("save", "0"));
        nameValuePairs.add(new BasicNameValuePair("of",
                IHUtils.md5Hex(password)));
        nameValuePairs.add(new BasicNameValuePair("connexion", "mobile"));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            String rvalueStr0 = localClient.executeForResponse(httpPost);

            EedomusResponse e0 = mapper.readValue(rvalueStr0, EedomusResponse.class);
            if (e0 != null && e0.success != null
                    && e0.success.equalsIgnoreCase("true")) {
                // Successfully logged in

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logInfo(TAG, "Error executing login request", e);
            // do nothing
        }

        IHUtils.logWarning(TAG, "Error logging in");
        return false;
    }

    /**
     * Sends the request first without logging in. Connect or socket timeouts return null at once
     * without trying to log in, while other errors fall through to a login attempt. A reply
     * showing a disconnected session also triggers a login, after which the request is sent one
     * more time. The client is closed before every return.
     */
    private String sendRequestToEedomusRaw(String url, String login, String password, HttpRequestBase request) {

        IHHttpClient localClient = new IHHttpClient(zpSocketTimeout, true, mIHm.getContext(), mPrefix);

        String rvalueStr1 = null;
        String rvalue = null;
        try {
            rvalueStr1 = localClient.executeForResponse(request);
        } catch (ConnectTimeoutException cte) {
            IHUtils.logInfo(TAG, "Timeout connect sending command 1", cte);
            if (localClient != null) localClient.close();
            return null;
        } catch (SocketTimeoutException ste) {
            IHUtils.logInfo(TAG, "Timeout socket sending command 1", ste);
            if (localClient != null) localClient.close();
            return null;
        } catch (Exception e) {
            IHUtils.logInfo(TAG, "Could not send command 1", e);
            // do nothing
        }

        // Any of these three markers in the body means the session is not logged in, so the body
        // is discarded and a login is attempted.
        if (rvalueStr1 != null && (rvalueStr1.contains(", \"disconnected\", 0, 0, 0]]") || rvalueStr1.contains("\"is_connected\":0") || rvalueStr1.contains("\"is_connected\": 0"))) {// disconnected

            IHUtils.logDebug(TAG, "We are not connected. Login required...");
        } else {
            rvalue = rvalueStr1;
        }

        if (rvalue == null) {
            // We could not send our request we have to login
            try {
                IHUtils.logDebug(TAG, "Trying to login... " + url);
                if (login(url, localClient, login, password)) {
                    rvalue = localClient.executeForResponse(request);
                }
            } catch (Exception e) {
                IHUtils.logInfo(TAG, "Error retrying request", e);
                // do nothing
            }
        }

        if (localClient != null) localClient.close();
        return rvalue;
    }

    /**
     * Always logs in first and then sends the request with the same client, using a fixed 20000 ms
     * timeout. It returns null when login fails or anything throws; the client is closed in
     * finally.
     */
    private static String sendRequestToEedomusRawStatic(String url, String login, String password, HttpRequestBase request) {
        ObjectMapper mapper = IHUtils.createJsonMapper();
        IHHttpClient localClient = new IHHttpClient(20000, true);

        HttpPost httpPost = new HttpPost(url);

        // Build login request
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("user_login", login));
        nameValuePairs.add(new BasicNameValuePair("save", "0"));
        nameValuePairs.add(new BasicNameValuePair("of", IHUtils.md5Hex(
                password)));
        nameValuePairs.add(new BasicNameValuePair("connexion", "mobile"));

        String rvalue = null;
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            String rvalueStr0 = localClient.executeForResponse(httpPost);

            EedomusResponse e = mapper.readValue(rvalueStr0, EedomusResponse.class);
            if (e != null && e.success != null
                    && e.success.equalsIgnoreCase("true")) {
                // do the real request
                rvalue = localClient.executeForResponse(request);
            } else {
                IHUtils.logWarning(TAG, "Error logging in");
                // do nothing
            }

        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logInfo(TAG, "Error executing request", e);
        } finally {
            if (localClient != null) {
                localClient.close();
            }
        }
        return rvalue;
    }

    /** The eedomus cloud; a setting (eedomus_url) can point it at another server. */
    private static String cloudUrl() {
        // Tails are appended to the result directly, so an override must end with "/". The default
        // is used when no main instance exists yet or the parameter is unset.
        String url = (IHMain.getInstance() != null) ? IHMain.getInstance().getInternalParam("eedomus_url") : null;
        return (url != null) ? url : "https://m.eedomus.com/";
    }

    /**
     * The cloud base is chosen when forced, in remote mode, or when no IP is set; otherwise plain
     * HTTP to the local IP is used. IH_MODE is then added with "&" or "?":
     * "json_last_values.php?cm_list=1,2" gets "&" + IH_MODE, while "log_post.php" gets "?" +
     * IH_MODE.
     */
    private String constructURL(String urlTail, boolean forceRemote) {
        String url = null;

        if (forceRemote || isRemoteImpl() || eedomusIp == null || eedomusIp.equals("")) {
            url = cloudUrl();
        } else {
            url = "http://" + eedomusIp + "/";
        }

        url = url + urlTail;

        if (url.indexOf("?") != -1) {
            url = url + "&" + IH_MODE;
        } else {
            url = url + "?" + IH_MODE;
        }

        return url;
    }

    /*
     * Interface handling
     */

    // IShutterPositionHandler

    @Override
    public boolean setShutterPosition(DevShutter device,
            Integer status) {
        // The Integer is unboxed into the int overload, which sends asynchronously and returns
        // true at once.
        return sendStatusToBox(device, status);
    }

    // IGraphableHandler

    @Override
    public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice device,
            int dimensionId, Date fromDate, Date endDate) {
        // Dates are sent at day granularity as yyyy-MM-dd in the US locale, and the request always
        // goes through the cloud. The _dc timestamp makes each URL differ. Only the first series
        // is returned, as (x, y) pairs; a missing series, a failed request or a parse error gives
        // null.
        ObjectMapper mapper = IHUtils.createJsonMapper();
        String strStart, strEnd;
        strStart = strEnd = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            strStart = format.format(fromDate);
            strEnd = format.format(endDate);
        } catch (Exception e) {
            IHUtils.logInfo(TAG, "Could not format graph dates", e);
        }
        if (strStart == null || strEnd == null) return null;

        String url = "chart/chart_data.php?controller_module_id=" + device.getRawId() + "&chart_draw_line=1&start_date=" + strStart + "&end_date=" + strEnd + "&chart_format=all&serie_type=line&_dc=" + System.currentTimeMillis();
        IHUtils.logDebug(TAG, "Getting graph data " + url);

        String rawDatas = null;
        EedomusChart ec = null;
        try {
            rawDatas = sendRequestToEedomus(url, true);
            IHUtils.logDebug(TAG, "Got Graph data response : " + rawDatas.substring(0, Math.min(70, rawDatas.length())));
            ec = mapper.readValue(rawDatas, EedomusChart.class);

            if (ec != null && ec.series != null && ec.series.size() >= 1) {
                EedomusSerie s = ec.series.get(0);
                if (s != null && s.data != null) {
                    // No problem
                    List<Map.Entry<Long, Double>> rvalue = new ArrayList<>();
                    for (EedomusData ed: s.data) {
                        rvalue.add(new AbstractMap.SimpleEntry<>(ed.getX(), ed.getY()));
                    }
                    return rvalue;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            IHUtils.logInfo(TAG, "Error parsing EedomusChart data", e);
        }
        return null;
    }

    // ICameraHandler

    @Override
    public boolean getCameraStreamCapability(DevCamera camera) {
        // Only snapshots are offered; streaming is reported as unavailable.
        return false;
    }

    @Override
    public boolean getCameraSnapshotCapability(DevCamera camera) {
        // Snapshots count as available once a URL has been set at creation or by a poll.
        return camera.getSnapshotURL() != null;
    }

    /**
     * Fetches the camera's latest value through the cloud just before the image is requested, so
     * the URL points at the newest picture. Among the returned entries, the last one whose id
     * matches the camera is used. Without a match or after an error, the URL stored by the last
     * poll is returned.
     */
    @Override
    public HttpGet getCameraSnapshotURL(DevCamera camera) {
        // Change url at call so we are for sure to get the right image ! Hopefully !

        String rvalue = null;

        ObjectMapper mapper = IHUtils.createJsonMapper();
        try {
            String url = "json_last_values.php?cm_list=" + camera.getRawId();
            String rawDatas = sendRequestToEedomus(url, true);

            if (rawDatas != null) {
                EedomusLastValues lastValuesParsed = mapper.readValue(rawDatas, EedomusLastValues.class);
                if (lastValuesParsed != null && lastValuesParsed.size() > 0) {
                    for (EedomusLastValue ld : lastValuesParsed) {
                        rvalue = String.valueOf(ld.getDeviceId()).equals(camera.getRawId()) ? getCamSnapUrl(String.valueOf(ld.getDeviceId()), ld.getLastDateChange(), ld.getLastValue()) : rvalue;
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
            IHUtils.logError(TAG, "Error getting camera image URL");
        }

        if (rvalue == null) {
            // If there is any error we try to return the provided url

            return camera.getSnapshotURL();
        } else {
            return new HttpGet(rvalue);
        }
    }

    @Override
    public HashMap<String, String> getCameraSnapshotHeaders(
            DevCamera device) {
        // No extra headers are needed for snapshot requests.
        return null;
    }

    // IKarotzSpeechHandler

    @Override
    public void karotzSay(final DevKarotz device, String text) {
        // Maps the spoken text back to its index 0 code by exact label match; when labels repeat,
        // the last one wins. Codes that are not integers are skipped, and when nothing matches no
        // request is sent. The result is only computed in the background, with success meaning
        // "true", and is not reported back.
        Integer action = null;

        for (EedomusValueList vl: ((EedomusPeriph) device.getCustomData()).value_list) {
            if (text.equals((String) vl.get(1))) {
                try {
                    action = Integer.parseInt((String) vl.get(0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (action == null) return;

        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                ObjectMapper mapper = IHUtils.createJsonMapper();

                Boolean rvalue = false;
                IHDevice device = (IHDevice) params[0];
                Integer action = (Integer) params[1];

                EedomusPeriph p = (EedomusPeriph) device.getCustomData();

                try {
                    String actionUrl = "output_exec.php?mobile=1&controller_module_id=" + device.getRawId() + "&last_action=" + action + "&type=" + p.type + "&module_id=" + p.module_id;

                    IHUtils.logDebug(TAG, "ActionKarotz " + actionUrl);
                    EedomusResponse e = mapper.readValue(sendRequestToEedomus(actionUrl, false), EedomusResponse.class);
                    rvalue = (e != null && e.success != null && e.success.equalsIgnoreCase("true"));
                } catch (Exception e) {
                    rvalue = false;
                }
                return rvalue;
            }
        }.launch(device, action);
    }

    // ICameraHandler

    @Override
    public String getCameraURL(DevCamera d) {
        // The stream URL is whatever the camera device holds; this connector adds nothing.
        return d.getURL();
    }

    // IDimmerHandler

    @Override
    public boolean setDimmerValue(IDimmableDevice device, int dimLevel) {
        // Dimmable devices of this connector are also IHDevice instances; the level is sent
        // asynchronously as its decimal string.
        return sendStatusToBox((IHDevice) device ,dimLevel);
    }

    // IThermostatHandler

    @Override
    public boolean setThermostatSetPoint(DevThermostat device, int dualMode, Double setPoint) {
        // Only module 43 in single set-point mode sends anything. The set point is rounded to a
        // whole number, so 20.5 is sent as 21 and 20.4 as 20. True is returned whether or not a
        // request was sent, and the background result, with success "true", is not reported.
        if (((EedomusPeriph) device.getCustomData()).module_id == 43 && dualMode == 0) {
            new IHAsyncTask<Object, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... params) {
                    ObjectMapper mapper = IHUtils.createJsonMapper();

                    Boolean rvalue = false;
                    IHDevice device = (IHDevice) params[0];
                    String action = (String) params[1];

                    EedomusPeriph p = (EedomusPeriph) device.getCustomData();

                    try {
                        String actionUrl = "output_exec.php?mobile=1&controller_module_id=" + device.getRawId() + "&last_action=" + action + "&type=" + p.type + "&module_id=" + p.module_id;

                        IHUtils.logDebug(TAG, "ActionThermo " + actionUrl);
                        EedomusResponse e = mapper.readValue(sendRequestToEedomus(actionUrl, false), EedomusResponse.class);
                        rvalue = (e != null && e.success != null && e.success.equalsIgnoreCase("true"));
                    } catch (Exception e) {
                        rvalue = false;
                    }
                    return rvalue;
                }
            }.launch(device, String.valueOf(Math.round(setPoint)));
        }
        return true;
    }

    // ICustomActionHandler

    @Override
    public boolean launchCustomAction(IHDevice device, CustomAction action) {
        // Sends the action id as macro_id to macro_exec in the background and returns true at
        // once; the computed success, where "1" counts, is not passed back.
        new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                ObjectMapper mapper = IHUtils.createJsonMapper();

                Boolean rvalue = false;
                IHDevice device = (IHDevice) params[0];
                CustomAction action = (CustomAction) params[1];

                try {
                    String actionUrl = "macro_exec.php?mobile=1&controller_module_id=" + device.getRawId() + "&macro_id=" + action.getId();

                    IHUtils.logDebug(TAG, "ActionMacro " + actionUrl);
                    EedomusResponse e = mapper.readValue(sendRequestToEedomus(actionUrl, false), EedomusResponse.class);
                    rvalue = (e != null && e.success != null && e.success.equalsIgnoreCase("1"));
                } catch (Exception e) {
                    rvalue = false;
                }
                return rvalue;
            }
        }.launch(device, action);
        return true;
    }

    @Override
    public boolean stopShutter(DevShutter device) {
        // 240 is the value whose flag in value_list enabled stop support when the shutter was
        // created.
        return sendStatusToBox(device, 240);
    }
}
