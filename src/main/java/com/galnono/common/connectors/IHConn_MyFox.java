/*
 * Bridges one site of a remote home-automation REST API to the app's device model: it loads the
 * site's device lists, turns listed items into app devices inside a single site group, polls their
 * states on a timer and posts commands. getGroups and getDevices both go through
 * getDevicesFromApi, which fills mfAllDevices from JSON cached in preferences or from a series of
 * GET calls. Every API call appends the access token as a query parameter, and checkRefreshToken
 * renews it once the stored expiry has passed. Unique ids join mPrefix, a per-kind tag and the
 * remote id, so the build and poll code must use matching tags.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.MyFoxConfWizardActivity;
import com.galnono.common.conf.MyFoxPrefsFragment;
import com.galnono.common.connectors.interfaces.IAlarmStateHandler;
import com.galnono.common.connectors.interfaces.ICameraHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;
import com.galnono.common.connectors.interfaces.IPilotWireHandler;
import com.galnono.common.connectors.interfaces.ISceneHandler;
import com.galnono.common.connectors.interfaces.IShutterPositionHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.connectors.myfox.AuthTokens;
import com.galnono.common.connectors.myfox.MyFoxAllDevices;
import com.galnono.common.connectors.myfox.MyFoxCamera;
import com.galnono.common.connectors.myfox.MyFoxCamerasResponse;
import com.galnono.common.connectors.myfox.MyFoxDataCollectionResponse;
import com.galnono.common.connectors.myfox.MyFoxDataRecord;
import com.galnono.common.connectors.myfox.MyFoxDevice;
import com.galnono.common.connectors.myfox.MyFoxElectricGroup;
import com.galnono.common.connectors.myfox.MyFoxElectricGroupsResponse;
import com.galnono.common.connectors.myfox.MyFoxError;
import com.galnono.common.connectors.myfox.MyFoxGate;
import com.galnono.common.connectors.myfox.MyFoxGatesResponse;
import com.galnono.common.connectors.myfox.MyFoxGroup;
import com.galnono.common.connectors.myfox.MyFoxHeater;
import com.galnono.common.connectors.myfox.MyFoxHeatersResponse;
import com.galnono.common.connectors.myfox.MyFoxItem;
import com.galnono.common.connectors.myfox.MyFoxLight;
import com.galnono.common.connectors.myfox.MyFoxLightsResponse;
import com.galnono.common.connectors.myfox.MyFoxOther;
import com.galnono.common.connectors.myfox.MyFoxOthersResponse;
import com.galnono.common.connectors.myfox.MyFoxResponse;
import com.galnono.common.connectors.myfox.MyFoxScenariosResponse;
import com.galnono.common.connectors.myfox.MyFoxScene;
import com.galnono.common.connectors.myfox.MyFoxSecurityResponse;
import com.galnono.common.connectors.myfox.MyFoxShutter;
import com.galnono.common.connectors.myfox.MyFoxShutterGroup;
import com.galnono.common.connectors.myfox.MyFoxShutterGroupsResponse;
import com.galnono.common.connectors.myfox.MyFoxShuttersResponse;
import com.galnono.common.connectors.myfox.MyFoxSite;
import com.galnono.common.connectors.myfox.MyFoxSitesPayload;
import com.galnono.common.connectors.myfox.MyFoxSitesResponse;
import com.galnono.common.connectors.myfox.MyFoxSocket;
import com.galnono.common.connectors.myfox.MyFoxSocketsResponse;
import com.galnono.common.connectors.myfox.MyFoxState;
import com.galnono.common.connectors.myfox.MyFoxStatesResponse;
import com.galnono.common.connectors.myfox.MyFoxTemperatureSensor;
import com.galnono.common.connectors.myfox.MyFoxTemperatureSensorsResponse;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevAlarmState;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevFlood;
import com.galnono.common.devices.DevGasAlert;
import com.galnono.common.devices.DevGenAlert;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevPilotWire;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDeviceActionFeedback;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class IHConn_MyFox extends IHConnector implements IAlarmStateHandler,
                                                        ICameraHandler, IGraphableHandler,
                                                         IMultiSwitchHandler, IPilotWireHandler,
                                                         ISceneHandler, IShutterPositionHandler,
                                                         ISwitchHandler {
	static final String 	TAG = "IH_Conn_MyFox";

	/**
	 * Static descriptors of this connector; getName, getShortName, getWizardClass, getDescription
	 * and getIconBitmap return or resolve them.
	 */
	public static final String       CONN_NAME = "Myfox";
    public static final String       CONN_SHORTNAME = "MF";
	public static final int          CONN_DESCRIPTION =  AppResources.StringRes.pref_myfox_description;
	public static final Class<?>     CONN_WIZARD = MyFoxConfWizardActivity.class;
    public static int     			 CONN_ICON =  AppResources.DrawableRes.system_myfox;
    public static int     			 CONN_PREFRESOURCE =  AppResources.LayoutIds.prefs_myfox;

	/**
	 * App pilot-wire codes mapped to the remote heater state labels. The map is really a
	 * LinkedHashMap, so iteration follows insertion order ("1", "3", "2", "4").
	 * myfoxWireToPilotWire reads it by value and pilotWireToMyfoxWire reads it by key.
	 */
	public static final HashMap<String,String> HEATER_PILOT_STATES	= createHeaterPilotStates();

	/**
	 * Created lazily by startRefresh and bound to the looper of the thread that first calls it; it
	 * stays null until then, which is why stopRefresh checks for null.
	 */
	private Handler 				mRefreshHandler = null;
	/**
	 * In-memory device lists. They stay null until getDevicesFromApi succeeds, and
	 * refreshDevicesStatus dereferences them without a check, so getGroups or getDevices must run
	 * before polling starts.
	 */
	private MyFoxAllDevices         mfAllDevices = null;
	/**
	 * Site read from preferences; its siteId fills every "{siteId}" placeholder and is part of
	 * mPrefix and the group id.
	 */
	private MyFoxSite               mfSite = null;
	private String                  mfAccessToken;
	private String                  mfRefreshToken;
	/**
	 * Expiry as epoch milliseconds, compared with Date.getTime() in checkRefreshToken; a value of
	 * 0 makes the first check refresh the tokens.
	 */
	private long                    mfExpireTime;
	/**
	 * Delay handed to Handler.postDelayed between two polls, so it is used as milliseconds;
	 * readRefreshPref supplies it with "10 seconds" as the default setting.
	 */
	private int                     refreshRate;

    @Override
    public String getName() {
        return CONN_NAME;
    }

    @Override
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    @Override
    public Class<?> getWizardClass() {
        return CONN_WIZARD;
    }

    @Override
    public String getDescription() {
        // Resolves the string resource at call time, so it follows the context's current locale.
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public Bitmap getIconBitmap() {
        // Decodes the drawable on each call, so every caller receives a new Bitmap.
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
    }

	/**
	 * Builds the pilot-wire table in a LinkedHashMap so that the reverse lookup in
	 * myfoxWireToPilotWire scans keys in a fixed order.
	 */
	private static HashMap<String,String> createHeaterPilotStates() {
	    LinkedHashMap<String,String> wireStates = new  LinkedHashMap<String,String>();
	    wireStates.put("1", "on");
	    wireStates.put("3", "off");
	    wireStates.put("2", "eco");
	    wireStates.put("4", "frost");
	    return wireStates;
    }
	
	/**
	 * Passing a null id skips all preference loading below, so tokens, site, refresh rate and
	 * mPrefix are left unset by this class.
	 */
	public IHConn_MyFox(IHMain ihMain) {
        this(ihMain, null);
	}

	public IHConn_MyFox(IHMain ihMain, String connId) {
		super(ihMain, connId);
		// Points the settings screen of this connector at the MyFox preference fragment.
		this.prefFragmentClass = MyFoxPrefsFragment.class;

		// Local connector params
		if (connId != null) {
			// Preferences are stored in a file named after mUniqueId, so each connector instance
			// keeps its own tokens, site and device cache.
			SharedPreferences   sharedPref = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
			mfAccessToken = sharedPref.getString("myfox_accesstoken", "");
			mfRefreshToken = sharedPref.getString("myfox_refreshtoken", "");
            // The expiry may be stored either as a long (written by checkRefreshToken) or as a
            // string. getLong throws ClassCastException on a string value, which is swallowed here
            // so that the string fallback below can run.
            try {
                mfExpireTime = sharedPref.getLong("myfox_expiretime", 0);
            } catch (Exception e) { /* Ignore, we'll try again */ }
            // Zero means the key was missing or held a string. Example: a stored string
            // "1700000000000" makes getLong throw, mfExpireTime stays 0, and Long.valueOf parses
            // it here; a missing key gives "0" and therefore 0.
            if (mfExpireTime == 0) {
                mfExpireTime = Long.valueOf(sharedPref.getString("myfox_expiretime", "0"));
            }
			String jsonStr = sharedPref.getString("myfox_site", "");
            try {
                // If the JSON is empty or malformed the failure is only logged and mfSite stays
                // null.
                mfSite = IHUtils.createJsonMapper().readValue(jsonStr, MyFoxSite.class);
            } catch (Exception e) {
                IHUtils.logWarningWithThrowable(TAG, "Could not deserialize MyFox site", e);
            }
            refreshRate = this.readRefreshPref(sharedPref, "myfox_refresh", "10 seconds");
            setCommonParameters(sharedPref);
			// Prefix shared by every group and device id of this connector. Example: site "abc"
			// gives "MF_abc_", so socket "42" becomes "MF_abc_D_42" and the site group becomes
			// "MF_abc_G_abc".
			mPrefix = "MF_" + mfSite.siteId + "_";
		}
	}
	
	/**
	 * Turns the cached device lists into app devices, each attached to the site group that
	 * getGroups registered. If that group cannot be found, no device is created and the device
	 * count is not updated. Every list is null-checked, because a list whose API status was not
	 * "ok" stays null.
	 */
	@Override
	public void getDevices(boolean reload) throws ConnectorException {
		IHUtils.logInfo(TAG, "Getting devices...");
        IHDevice d;
        // Throws ConnectorException when no list can be obtained, so every block below may assume
        // mfAllDevices is non-null.
        getDevicesFromApi(reload);
        // Must build the same id as getGroups ("G_" plus siteId after the prefix), or no device is
        // added.
        IHGroup theGroup = mIHm.findGroupFromUniqueID(mPrefix + "G_" + mfSite.siteId);
        if (theGroup != null) {
            if (mfAllDevices.sockets != null) {
                for (MyFoxSocket s: mfAllDevices.sockets) {
                    // Sockets use the plain "D_" tag; setSwitchStatus later recognises them
                    // through the MyFoxSocket stored as custom data.
                    d = new DevSwitch(this, mPrefix + "D_" + s.deviceId);
                    ((DevSwitch) d).setToggle(false);
                    d.setSetStatusOnUI(false);
                    addTheNewDevice(d, theGroup, s);
                }
            }
            if (mfAllDevices.heaters != null) {
                for (MyFoxHeater h: mfAllDevices.heaters) {
                    // Heaters are split by modeLabel: "wired" becomes a pilot-wire device and
                    // "boiler" becomes an on/off switch. A null or other label creates no device.
                    // Both kinds use the "D_" tag that refreshDevicesStatus looks up.
                    if (h.modeLabel != null && h.modeLabel.equals("wired")) {
                        d = new DevPilotWire(this, mPrefix + "D_" + h.deviceId);
                        addTheNewDevice(d, theGroup, h);
                    }
                    if (h.modeLabel != null && h.modeLabel.equals("boiler")) {
                        d = new DevSwitch(this, mPrefix + "D_" + h.deviceId);
                        addTheNewDevice(d, theGroup, h);
                    }
                }
            }
            if (mfAllDevices.heatersthermo != null) {
                for (MyFoxHeater h: mfAllDevices.heatersthermo) {
                    // Thermostat heaters become multi-switches with four fixed choices.
                    // setMultiSwitchStatus sends each key as the last URL segment, so choosing
                    // "boost" posts ".../heater/boost". The remote "off" state is renamed
                    // "thermostatoff" during polling to match the key used here.
                    d = new DevMultiSwitch(this, mPrefix + "D_" + h.deviceId);
                    d.setParam("defaultIcon", "wid_heater");
                    LinkedHashMap<String,CustomAction> values = new LinkedHashMap<>();
                    values.put("auto", new CustomAction("auto", "Auto"));
                    values.put("away", new CustomAction("away", "Away"));
                    values.put("boost", new CustomAction("boost", "Boost"));
                    values.put("thermostatoff", new CustomAction("thermostatoff", "Shutdown"));
                    ((DevMultiSwitch) d).setAvailableValues(values);
                    addTheNewDevice(d, theGroup, h);
                }
            }
            if (mfAllDevices.shutters != null) {
                for (MyFoxShutter s: mfAllDevices.shutters) {
                    // Shutters are created as plain open/close devices with dimming, stop and
                    // pulse turned off; setShutterPosition maps any position above 0 to "open".
                    d = new DevShutter(this, mPrefix + "D_" + s.deviceId);
                    ((DevShutter) d).setDimCapable(false);
                    ((DevShutter) d).setStopCapable(false);
                    ((DevShutter) d).setPulseCapable(false);
                    addTheNewDevice(d, theGroup, s);
                }
            }
            if (mfAllDevices.sgroups != null) {
                for (MyFoxShutterGroup s: mfAllDevices.sgroups) {
                    // Shutter groups reuse the "D_" tag with the group id, so a group id equal to
                    // a device id would collide on the same unique id.
                    d = new DevShutter(this, mPrefix + "D_" + s.groupId);
                    ((DevShutter) d).setDimCapable(false);
                    ((DevShutter) d).setStopCapable(false);
                    ((DevShutter) d).setPulseCapable(false);
                    addTheNewDevice(d, theGroup, s);
                }
            }
            if (mfAllDevices.egroups != null) {
                for (MyFoxElectricGroup s: mfAllDevices.egroups) {
                    // Electric groups become switches that setSwitchStatus drives through the
                    // group URL.
                    d = new DevSwitch(this, mPrefix + "D_" + s.groupId);
                    addTheNewDevice(d, theGroup, s);
                }
            }
            if (mfAllDevices.scenes != null) {
                for (MyFoxScene s : mfAllDevices.scenes) {
                    // "onDemand" scenarios become scenes tagged "D_" that launchScene plays.
                    // "scheduled", "onEvent" and "simulation" ones become switches tagged "DS_"
                    // that mirror and toggle the enabled flag. Any other type gets no device.
                    if (s.typeLabel != null && s.typeLabel.equals("onDemand")) {
                        d = new DevScene(this, mPrefix + "D_" + s.scenarioId);
                        addTheNewDevice(d, theGroup, s);
                    }
                    if (s.typeLabel != null && (s.typeLabel.equals("scheduled") || s.typeLabel.equals("onEvent")
                                                    || s.typeLabel.equals("simulation"))) {
                        d = new DevSwitch(this, mPrefix + "DS_" + s.scenarioId);
                        addTheNewDevice(d, theGroup, s);
                    }
                }
            }
            if (mfAllDevices.gates != null) {
                for (MyFoxGate s: mfAllDevices.gates) {
                    // Each gate becomes two scene devices, "DG_<id>_1" and "DG_<id>_2", each with
                    // its own clone, so the listed gate keeps its label for the next run. The index
                    // value "one" or "two" becomes the last path segment in launchScene, so these
                    // two strings must stay in step with that URL.
                    MyFoxGate s1  = s.clone();
                    MyFoxGate s2  = s.clone();
                    // The suffix becomes the system name given by addTheNewDevice; a gate labelled
                    // "Portal" gives "Portal 1" and "Portal 2".
                    s1.label = s1.label + " 1";
                    s1.index = "one";
                    s2.label = s2.label + " 2";
                    s2.index = "two";
                    d = new DevScene(this, mPrefix + "DG_" + s.deviceId + "_1");
                    addTheNewDevice(d, theGroup, s1);
                    d = new DevScene(this, mPrefix + "DG_" + s.deviceId + "_2");
                    addTheNewDevice(d, theGroup, s2);
                }
            }
            if (mfAllDevices.cameras != null) {
                for (MyFoxCamera s: mfAllDevices.cameras) {
                    // The snapshot URL set here is a template, while getCameraSnapshotURL builds
                    // the real request with the site id, raw id and token filled in.
                    d = new DevCamera(this, mPrefix + "D_" + s.deviceId);
                    ((DevCamera) d).setCapabilities(false, false);
                    ((DevCamera) d).setSnapshotURL("/site/siteId/device/camId/camera/preview/take");
                    addTheNewDevice(d, theGroup, s);
                }
            }
            if (mfAllDevices.temperaturesensors != null) {
                for (MyFoxTemperatureSensor s: mfAllDevices.temperaturesensors) {
                    // Temperature sensors use the "DT_" tag; their history is supplied by
                    // getGraphableValues.
                    d = new DevTemperature(this, mPrefix + "DT_" + s.deviceId);
                    ((DevTemperature) d).addGraphDimension(new GraphDimension((DevTemperature) d, 1, 1, true));
                    addTheNewDevice(d, theGroup, s);
                }
            }
            if (mfAllDevices.lightsensors != null) {
                for (MyFoxLight s: mfAllDevices.lightsensors) {
                    // Light sensors use the "DL_" tag and are polled and graphed like the
                    // temperature sensors.
                    d = new DevLuminosity(this, mPrefix + "DL_" + s.deviceId);
                    ((DevLuminosity) d).updateUnitFromBox(13, "/ 6");
                    ((DevLuminosity) d).addGraphDimension(new GraphDimension((DevLuminosity) d, 1, 13, true));
                    addTheNewDevice(d, theGroup, s);
                }
            }
            if (mfAllDevices.othersensors != null) {
                for (MyFoxOther s: mfAllDevices.othersensors) {
                    // The model id picks the sensor class, and any unmatched model falls back to a
                    // generic sensor. When polled, ASecuritySensor instances are set to tripped or
                    // not, while the generic sensor shows the raw state number as text.
                    if (s.modelId.equals("12")) {
                        d = new DevSmoke(this, mPrefix + "DO_" + s.deviceId);
                    } else if (s.modelId.equals("27")) {
                        d = new DevFlood(this, mPrefix + "DO_" + s.deviceId);
                    }  else if (s.modelId.equals("11")) {
                        d = new DevGasAlert(this, mPrefix + "DO_" + s.deviceId);
                    } else if (s.modelId.equals("28")) {
                        d = new DevGenAlert(this, mPrefix + "DO_" + s.deviceId);
                    } else {
                        d = new DevGenericSensor(this, mPrefix + "DO_" + s.deviceId);
                    }
                    addTheNewDevice(d, theGroup, s);
                }
            }
            if (mfAllDevices.statesensors != null) {
                for (MyFoxState s: mfAllDevices.statesensors) {
                    // State sensors become doors tagged "DST_"; polling marks them tripped when
                    // the state label is "opened".
                    d = new DevDoor(this, mPrefix + "DST_" + s.deviceId);
                    ((DevDoor) d).setAckable(false);
                    ((DevDoor) d).setArmable(false);
                    addTheNewDevice(d, theGroup, s);
                }
            }

            // Create Security alarm meta device
            MyFoxDevice secMfDev = new MyFoxDevice();
            // "SEC" is not a remote device id. It only gives the meta device a raw id and a name;
            // the alarm is read from and written to the site-level security endpoint.
            secMfDev.deviceId = "SEC";
            secMfDev.label = mIHm.getContext().getString(AppResources.StringRes.alarm);
            d = new DevAlarmState(this, mPrefix + "D_SEC");
            // The action ids "armed", "partial" and "disarmed" are posted as the last segment of
            // the security URL by setAlarmStateStatus, and polling sets the status from the
            // returned statusLabel.
            LinkedHashMap<String, CustomAction> values = new LinkedHashMap<>();
            CustomAction armedAct = new CustomAction("armed", mIHm.getContext().getString(AppResources.StringRes.alarm_arm));
            armedAct.setIconResource(AppResources.DrawableRes.alarm_full);
            values.put("armed", armedAct);
            CustomAction partialAct = new CustomAction("partial", mIHm.getContext().getString(AppResources.StringRes.alarm_home));
            partialAct.setIconResource(AppResources.DrawableRes.alarm_partial);
            values.put("partial", partialAct);
            CustomAction disarmedAct = new CustomAction("disarmed", mIHm.getContext().getString(AppResources.StringRes.alarm_disarm));
            disarmedAct.setIconResource(AppResources.DrawableRes.alarm_off);
            values.put("disarmed", disarmedAct);
            ((DevAlarmState) d).setAvailableValues(values);
            ((DevAlarmState) d).setPinCodeCapable(false);
            ((DevAlarmState) d).setSortById(false);
            addTheNewDevice(d, theGroup, secMfDev);

            // Update the number of devices at the end
            setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
            mShouldReload = false;
        }
	}
	
	/**
	 * Fills only fields that are still empty, so any name, raw id, group or custom data already
	 * present on the device is kept. The raw id comes from the group, device or scenario id
	 * depending on the source type. The stored source item is what the command methods later cast
	 * to choose a URL.
	 */
	protected void addTheNewDevice(IHDevice newDev, IHGroup newGr, MyFoxItem srcDev) {
        if (newDev != null) {
            newDev.setAntiFlipFlop(true);
            if (newDev.getSystemName().equals("")) {
                newDev.setSystemName(srcDev.label);
            }
            if (newDev.getRawId().equals("")) {
                if (srcDev instanceof MyFoxGroup) {
                    newDev.setRawId(((MyFoxGroup) srcDev).groupId);
                } else if (srcDev instanceof MyFoxDevice) {
                    newDev.setRawId(((MyFoxDevice) srcDev).deviceId);
                } else if (srcDev instanceof MyFoxScene) {
                    newDev.setRawId(((MyFoxScene) srcDev).scenarioId);
                }
            }
            if (newDev.getGroups().size() == 0) {
                newDev.addGroup(newGr);
            }
            if (newDev.getCustomData() == null) {
                newDev.setCustomData(srcDev);
            }
            mIHm.addDevice(newDev);
        }
    }
	
	// *** DATA IMPLEMENT METHODS *******************************************************************************

	private void getDevicesFromApi(boolean reload) throws ConnectorException {
		// Fetches only when nothing is held in memory or a reload is asked. If a reload fails
		// while an older list exists, the exception is logged, the old list is kept and nothing is
		// thrown.
		if (mfAllDevices == null || reload) {
            try {
    			mfAllDevices = getDevicesListAndCache(reload);
            } catch (Exception e) {
                IHUtils.logWarningWithThrowable(TAG, "Error retrieving Myfox devices", e);
            }
			// This is reached only when there has never been a list, so a first load that fails
			// surfaces as a ConnectorException.
			if (mfAllDevices == null) {
				throw new ConnectorException(this, "Myfox : Could not get devices infos");
			}
		}
		mShouldReload = false;
	}
	
	@Override
	public void getGroups(boolean reload) throws ConnectorException {
		IHUtils.logInfo(TAG, "Getting groups...");
		getDevicesFromApi(reload);

        // In MyFox paradigm, SITE = Group
		IHGroup newGroup = new IHGroup(mIHm, mPrefix + "G_" + mfSite.siteId, this);
		newGroup.setName(mfSite.label);
		mIHm.addGroup(newGroup);
	}
	

	/**
	 * Runs on the background task started by mRefreshRunnable. Only a failed token refresh escapes
	 * as an exception. Each category is polled only when its cached list has items, and a failure
	 * inside one category is logged without stopping the others.
	 */
	public void refreshDevicesStatus() throws ConnectorException {

		// Refresh the access token if it has expired
		checkRefreshToken();

		// Catch all states at once for alarm
		IHDevice d;
		MyFoxSecurityResponse sr;
		ObjectMapper jsonMapper = IHUtils.createJsonMapper();
		try {
			// executeMyFoxAPIGet replaces "{siteId}" with the current site id before the call.
			String json = executeMyFoxAPIGet("/site/{siteId}/security");
			sr = jsonMapper.readValue(json, MyFoxSecurityResponse.class);
			if (sr.status.equalsIgnoreCase("ok")) {
                d = mIHm.findDeviceFromUniqueID(mPrefix + "D_SEC");
                if (d != null) {
                    ((DevAlarmState)d).setStatus(sr.payload.statusLabel);
                    IHUtils.logDebug(TAG, "Updated security alarm level to " + sr.payload.statusLabel);
                }
            } else {
				IHUtils.logWarning(TAG, "Could not read myfox security status");
			}
		} catch (Exception ex) {
			IHUtils.logErrorWithThrowable(TAG, "Error getting security status", ex);
		}

		// Catch all states at once for heaters wires
		if (mfAllDevices.heaters != null && mfAllDevices.heaters.size() > 0) {
			MyFoxHeatersResponse hr;
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/device/heater/items");
				hr = jsonMapper.readValue(json, MyFoxHeatersResponse.class);
				if (hr.status.equalsIgnoreCase("ok")) {
                    for (MyFoxHeater mfDev: hr.payload.items) {
                        if (mfDev.modeLabel != null && mfDev.modeLabel.equals("wired")) {
                            if (mfDev.stateLabel != null) {
                                // A wired heater's state label is turned into the app's pilot-wire
                                // code, for example "eco" becomes "2"; a label missing from the
                                // table becomes "".
                                d = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + mfDev.deviceId);
                                ((DevPilotWire) d).setStatus(myfoxWireToPilotWire(mfDev.stateLabel));
                                IHUtils.logDebug(TAG, "Updated heater w " + mfDev.deviceId + " to state " + mfDev.stateLabel);
                            }
                        }
                        if (mfDev.modeLabel != null && mfDev.modeLabel.equals("boiler")) {
                            if (mfDev.stateLabel != null) {
                                d = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + mfDev.deviceId);
                                ((DevSwitch) d).setStatus(mfDev.stateLabel.equals("on"));
                                IHUtils.logDebug(TAG, "Updated heater b " + mfDev.deviceId + " to state " + mfDev.stateLabel);
                            }
                        }
                    }
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox heaters");
				}
			} catch (Exception ex) {
				IHUtils.logErrorWithThrowable(TAG, "Error getting heaters list", ex);
			}
		}

		// Catch all states at once for heaters thermos
		if (mfAllDevices.heatersthermo != null && mfAllDevices.heatersthermo.size() > 0) {
			MyFoxHeatersResponse hrt;
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/device/heater/items/withthermostat");
				hrt = jsonMapper.readValue(json, MyFoxHeatersResponse.class);
				if (hrt.status.equalsIgnoreCase("ok")) {
					for (MyFoxHeater mfDev: hrt.payload.items) {
                        d = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + mfDev.deviceId);
                        String stateVal = mfDev.stateLabel;
                        // The remote "off" state is renamed "thermostatoff" so it matches the
                        // multi-switch key defined in getDevices; every other label is passed
                        // through unchanged.
                        if (mfDev.stateLabel.equals("off")) {
                            stateVal = "thermostatoff";
                        }
                        ((DevMultiSwitch) d).setStatus(stateVal);
                        IHUtils.logDebug(TAG, "Updated heater w2 " + mfDev.deviceId + " to state " + stateVal);
					}
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox thermostats");
				}
			} catch (Exception ex) {
				IHUtils.logErrorWithThrowable(TAG, "Error getting heaters list", ex);
			}
		}

		// Catch all states at once for temp sensors
		if (mfAllDevices.temperaturesensors != null && mfAllDevices.temperaturesensors.size() > 0) {
			MyFoxTemperatureSensorsResponse hr;
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/device/data/temperature/items");
				hr = jsonMapper.readValue(json, MyFoxTemperatureSensorsResponse.class);
				if (hr.status.equalsIgnoreCase("ok")) {
					for (MyFoxTemperatureSensor mfDev: hr.payload.items) {
                        d = mIHm.findDeviceFromUniqueID(mPrefix + "DT_" + mfDev.deviceId);
                        // A null temperature leaves the previous value in place, but the debug
                        // line is still logged.
                        if (mfDev.lastTemperature != null) {
                            ((DevTemperature) d).setValue(mfDev.lastTemperature);
                        }
                        IHUtils.logDebug(TAG, "Updated tempsentos " + mfDev.deviceId + " to temp " + mfDev.lastTemperature);
					}
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox temps");
				}
			} catch (Exception ex) {
				IHUtils.logErrorWithThrowable(TAG, "Error getting temps list", ex);
			}
		}

		// Catch all states at once for light sensors
		if (mfAllDevices.lightsensors != null && mfAllDevices.lightsensors.size() > 0) {
			MyFoxLightsResponse hr;
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/device/data/light/items");
				hr = jsonMapper.readValue(json, MyFoxLightsResponse.class);
				if (hr.status.equalsIgnoreCase("ok")) {
					for (MyFoxLight mfDev: hr.payload.items) {
                        d = mIHm.findDeviceFromUniqueID(mPrefix + "DL_" + mfDev.deviceId);
                        if (mfDev.light != null) {
                            ((DevLuminosity) d).setValue(mfDev.light.doubleValue());
                        }
                        IHUtils.logDebug(TAG, "Updated lightsensor " + mfDev.deviceId + " to light " + mfDev.light);
					}
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox lights");
				}
			} catch (Exception ex) {
				IHUtils.logErrorWithThrowable(TAG, "Error getting lights list", ex);
			}
		}

		// Catch all states at once for other sensors
		if (mfAllDevices.othersensors != null && mfAllDevices.othersensors.size() > 0) {
			MyFoxOthersResponse hr;
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/device/data/other/items");
				hr = jsonMapper.readValue(json, MyFoxOthersResponse.class);
				if (hr.status.equalsIgnoreCase("ok")) {
					for (MyFoxOther mfDev: hr.payload.items) {
                        d = mIHm.findDeviceFromUniqueID(mPrefix + "DO_" + mfDev.deviceId);
                        // An item with no matching device or no state is skipped silently. A state
                        // of 1 means tripped and any other number means not tripped.
                        if (d != null && mfDev.state != null && d instanceof ASecuritySensor) {
                            ((ASecuritySensor) d).setTripped(mfDev.state == 1);
                            IHUtils.logDebug(TAG, "Updated othersensor " + mfDev.deviceId + " to state " + mfDev.state);
                        } else if (d != null && mfDev.state != null && d instanceof DevGenericSensor) {
                            ((DevGenericSensor) d).setValue(mfDev.state.toString());
                            IHUtils.logDebug(TAG, "Updated othersensor " + mfDev.deviceId + " to state " + mfDev.state);
                        }
					}
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox others");
				}
			} catch (Exception ex) {
				IHUtils.logErrorWithThrowable(TAG, "Error getting others list", ex);
			}
		}

		// Catch all states at once for state sensors
		if (mfAllDevices.statesensors != null && mfAllDevices.statesensors.size() > 0) {
			MyFoxStatesResponse hr;
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/device/data/state/items");
				hr = jsonMapper.readValue(json, MyFoxStatesResponse.class);
				if (hr.status.equalsIgnoreCase("ok")) {
					for (MyFoxState mfDev: hr.payload.items) {
						d = mIHm.findDeviceFromUniqueID(mPrefix + "DST_" + mfDev.deviceId);
                        if (mfDev.stateLabel != null) {
                            ((DevDoor)d).setTripped(mfDev.stateLabel.equals("opened"));
                        }
                        IHUtils.logDebug(TAG, "Updated statesensor " + mfDev.deviceId + " to state " + mfDev.stateLabel);
					}
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox states");
				}
			} catch (Exception ex) {
				IHUtils.logErrorWithThrowable(TAG, "Error getting states list", ex);
			}
		}

		// Catch status for scenes
        // then update state for enabled
        if (mfAllDevices.scenes != null && mfAllDevices.scenes.size() > 0) {
            MyFoxScenariosResponse hr;
            try {
                String json = executeMyFoxAPIGet("/site/{siteId}/scenario/items");
                hr = jsonMapper.readValue(json, MyFoxScenariosResponse.class);
                if (hr.status.equalsIgnoreCase("ok")) {
                    for (MyFoxScene mfDev: hr.payload.items) {
                        // Only switch-type scenarios carry a state. "onDemand" scenes are one-shot
                        // and are never updated here.
                        if (mfDev.typeLabel != null && (mfDev.typeLabel.equals("scheduled") || mfDev.typeLabel.equals("onEvent")
                                                         || mfDev.typeLabel.equals("simulation"))) {
                            DevSwitch tmpD = (DevSwitch) mIHm.findDeviceFromUniqueID(mPrefix + "DS_" + mfDev.scenarioId);
                            if (mfDev.enabled != null && tmpD != null) {
                                tmpD.setStatus(mfDev.enabled);
                            }
                            IHUtils.logDebug(TAG, "Updated scenario state " + mfDev.scenarioId + " to state " + mfDev.enabled);
                        }
                    }
                } else {
                    IHUtils.logWarning(TAG, "Could not read myfox scens");
                }
            } catch (Exception ex) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting scenes states list", ex);
            }
        }
	}
	
	// *** Helpers
	
	private static String myfoxWireToPilotWire(String myfWire) {
		Iterator<String> it = HEATER_PILOT_STATES.keySet().iterator();
		String pilotWire = "";
		while (it.hasNext()) {
			pilotWire = it.next();
			if (HEATER_PILOT_STATES.get(pilotWire).equals(myfWire)) {
				break;
			} else {
				pilotWire = "";
			}
		}
		return pilotWire;
	}
	
	/**
	 * Forward lookup from app code to remote label, such as "4" to "frost"; an unknown code
	 * returns "".
	 */
	private static String pilotWireToMyfoxWire(String pilotWire) {
		for (String key: HEATER_PILOT_STATES.keySet()) {
			if (key.equals(pilotWire)) {
				return HEATER_PILOT_STATES.get(key);
			}
		}
		return "";
	}
	
	/**
	 * Masks the first access_token value for logging only. Example: "...?access_token=abc&x=1"
	 * becomes "...?access_token=XXXXX&x=1".
	 */
	private static String stripMyfoxUrl(String url) {
		String strippedUrl = url.replaceFirst("access_token=([^&]+)","access_token=XXXXX");
		return strippedUrl;
	}
	
	/**
	 * Renews the token pair once the current time passes mfExpireTime and stores the new pair and
	 * expiry at once. Every method that calls the API reads mfAccessToken, so this must run before
	 * a batch of calls.
	 */
	private void checkRefreshToken() throws ConnectorException {
		Date curDate = new Date();
		IHUtils.logDebug(TAG, "Checking refresh " + curDate.getTime() + " >? " + mfExpireTime);
		
		// Refresh token
		if (curDate.getTime() > mfExpireTime) {
			IHUtils.logWarning(TAG, "Refreshing token !");
			AuthTokens refreshedTok = null;
			try {
				// getRefreshTokens builds its ConnectorException without a connector, so the
				// connector is attached here before rethrowing, keeping the stopRefresh and
				// reconfigRequired flags.
				refreshedTok = getRefreshTokens(mIHm, mfRefreshToken);
			} catch (ConnectorException ex) {
				ex.setConnector(this);
				throw ex;
			} catch (Exception ex) {
				// Any other failure is wrapped in a generic ConnectorException whose flags are
				// left as they are, so the refresh loop keeps polling after it.
				throw new ConnectorException(this, "Error refreshing tokens");
			}

			IHUtils.logWarning(TAG, "REFRESH TOKEN renewed");

			mfAccessToken = refreshedTok.access_token;
			mfRefreshToken = refreshedTok.refresh_token;
			long newExpireTime = curDate.getTime();
			// expires_in is in seconds and the expiry is in milliseconds. Example: expires_in 3600
			// puts the expiry 3,600,000 ms after the moment of this check.
			newExpireTime += (1000L * refreshedTok.expires_in);
			mfExpireTime = newExpireTime;

			SharedPreferences sharedPref = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("myfox_accesstoken", mfAccessToken);
			editor.putString("myfox_refreshtoken", mfRefreshToken);
			// Written as a long, which is why the constructor tries getLong before the string
			// form.
			editor.putLong("myfox_expiretime", mfExpireTime);
			editor.commit();
		}
	}
	
	//*** STATIC METHODS ---------------------------------------------------------------------------------------

	public static MyFoxSitesPayload discoverMyfox(String jsonCredentials) throws Exception {
		MyFoxSitesPayload mySites = null;
		try {
			AuthTokens tok = getTokenFromStr(jsonCredentials);
			if (tok.access_token != null) {
				mySites = getSitesListStatic(tok.access_token);
				mySites.tokens = tok;
			}
		} catch (Exception ex) {
            IHUtils.logWarningWithThrowable(TAG, "Error discovering Myfox", ex);
            throw ex;
		}
		return mySites;
	}
	

	/**
	 * Instance wrappers that fill "{siteId}" and use the current access token. They do not check
	 * the expiry themselves.
	 */
	private String executeMyFoxAPIPost(String apiUrl) throws Exception {
		return executeMyFoxAPICallImpl(mfAccessToken, apiUrl.replaceAll("\\{siteId\\}", mfSite.siteId), "POST");
	}
	private String executeMyFoxAPIGet(String apiUrl) throws Exception {
		return executeMyFoxAPICallImpl(mfAccessToken, apiUrl.replaceAll("\\{siteId\\}", mfSite.siteId), "GET");
	}

	/**
	 * Builds the full URL from the internal "myfox_api" base plus the path, adding "?" or "&"
	 * depending on whether the path already has a query. Example: "/site/abc/security" ends in
	 * "?access_token=…", while a path with "?dateFrom=…" gets "&access_token=…". The token is
	 * URL-encoded, and the client is closed in the finally block whether or not the call succeeds.
	 */
	private static String executeMyFoxAPICallImpl(String accessToken, String apiUrl, String callType) throws Exception {
		try {
			// Execute request
			IHHttpClient httpClient = new IHHttpClient(20000, false, false);
			try {
				String restUrl = IHMain.getInstance().getInternalParam("myfox_api") + apiUrl;
				restUrl += apiUrl.contains("?") ? "&" : "?";
				restUrl = restUrl + "access_token=" + URLEncoder.encode(accessToken, "UTF-8");
				IHUtils.logDebug(TAG, "Getting API " + stripMyfoxUrl(restUrl));
				// The POST carries no body; every parameter of a command is in the path.
				if (callType.equals("POST")) {
					return httpClient.executePostForResponse(restUrl, (HttpEntity) null);
				} else {
					return httpClient.executeForResponse(restUrl);
				}
			} catch (Exception ex) {
				throw ex;
			} finally {
				httpClient.close();
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Unknown JSON properties are ignored. It returns null when the reply status is not "ok", and
	 * logs and rethrows parse errors.
	 */
	private static MyFoxSitesPayload readSitesStr(String jsonStr) throws IOException {
		MyFoxSitesPayload mySites = null;
		ObjectMapper jsonMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		MyFoxSitesResponse sitesJson;
		try {
			sitesJson = jsonMapper.readValue(jsonStr, MyFoxSitesResponse.class);
			if (sitesJson.status.equalsIgnoreCase("ok")) {
				mySites = sitesJson.payload;
			}
		} catch (Exception ex) {
			IHUtils.logErrorWithThrowable(TAG, "Error reading sites json", ex);
			throw ex;
		}
		return mySites;
	}
	
	@SuppressWarnings("resource")
	private static MyFoxSitesPayload getSitesListStatic(String myfoxToken) throws Exception {
			try {
				String apiResponse = executeMyFoxAPICallImpl(myfoxToken, "/client/site/items", "GET");
				return readSitesStr(apiResponse);
			} catch (Exception ex) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting Devices list", ex);
                throw new Exception("Myfox : Error during myfox devices retrieval 1");
			}
	}

	/**
	 * With reload false it first tries the JSON that savePrefs stored under "mf_alldevices"; an
	 * empty or unreadable cache falls through to the network. The network path checks the token,
	 * then makes 13 GET calls in a fixed order.
	 */
	private MyFoxAllDevices getDevicesListAndCache(boolean reload) throws Exception {
		MyFoxAllDevices sList = null;
		String jsonStr;
        ObjectMapper jsonMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Check if the list exists in cache
		if (!reload) {
			SharedPreferences sharedPref = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
			jsonStr = sharedPref.getString("mf_alldevices", "");
			if (!jsonStr.equals("")) {
				IHUtils.logDebug(TAG, "Getting devices from prefs...");
				try {
					sList = jsonMapper.readValue(jsonStr, MyFoxAllDevices.class);
				} catch (Exception ex) {
                    IHUtils.logWarningWithThrowable(TAG, "Error getting devs from preference", ex);
                    sList = null;
				}
			}
		}

		if (sList == null) {
			// We should check if the token is still valid before
			checkRefreshToken();

			sList = new MyFoxAllDevices();
			MyFoxSocketsResponse sResp;
			// An exception in any call aborts the whole fetch with a generic exception, while a
			// non-"ok" status only leaves that list null for getDevices to skip.
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/device/socket/items");
				sResp = jsonMapper.readValue(json, MyFoxSocketsResponse.class);
				if (sResp.status.equalsIgnoreCase("ok")) {
					sList.sockets = sResp.payload.items;
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox sockets");
				}
			} catch (Exception ex) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting Devices list", ex);
                throw new Exception("Myfox : Error during myfox sockets retrieval 2");
			}

			// Catch all states at once for heaters
			MyFoxHeatersResponse hr;
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/device/heater/items");
				hr = jsonMapper.readValue(json, MyFoxHeatersResponse.class);
				if (hr.status.equalsIgnoreCase("ok")) {
					sList.heaters = hr.payload.items;
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox heaters");
				}
			} catch (Exception ex) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting heaters list", ex);
                throw new Exception("Myfox : Error during myfox heaters retrieval 2");
			}

			// Catch all states at once for heaters thermos
			MyFoxHeatersResponse hrt;
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/device/heater/items/withthermostat");
				hrt = jsonMapper.readValue(json, MyFoxHeatersResponse.class);
				if (hrt.status.equalsIgnoreCase("ok")) {
					sList.heatersthermo = hrt.payload.items;
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox thermostats");
				}
			} catch (Exception ex) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting thermostats list", ex);
                throw new Exception("Myfox : Error during myfox thermostats retrieval 2");

			}

			// Catch all states at once for shutters
			MyFoxShuttersResponse sr;
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/device/shutter/items");
				sr = jsonMapper.readValue(json, MyFoxShuttersResponse.class);
				if (sr.status.equalsIgnoreCase("ok")) {
					sList.shutters = sr.payload.items;
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox shutters");
				}
			} catch (Exception ex) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting shutters list", ex);
                throw new Exception("Myfox : Error during myfox shutters retrieval");
			}

			// Catch all states at once for electric groups
			MyFoxElectricGroupsResponse esr;
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/group/electric/items");
				esr = jsonMapper.readValue(json, MyFoxElectricGroupsResponse.class);
				if (esr.status.equalsIgnoreCase("ok")) {
					sList.egroups = esr.payload.items;
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox electric groups");
				}
			} catch (Exception ex) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting electric groups list", ex);
                throw new Exception("Myfox : Error during myfox electric groups retrieval");
			}

			// Catch all states at once for shutter groups
			MyFoxShutterGroupsResponse ssr;
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/group/shutter/items");
				ssr = jsonMapper.readValue(json, MyFoxShutterGroupsResponse.class);
				if (ssr.status.equalsIgnoreCase("ok")) {
					sList.sgroups = ssr.payload.items;
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox shutter groups");
				}
			} catch (Exception ex) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting shutter groups list", ex);
                throw new Exception("Myfox : Error during myfox shutter groups retrieval");
			}

			// Catch list of scenes
			MyFoxScenariosResponse scenesResp;
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/scenario/items");
				scenesResp = jsonMapper.readValue(json, MyFoxScenariosResponse.class);
				if (scenesResp.status.equalsIgnoreCase("ok")) {
					sList.scenes = scenesResp.payload.items;
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox scenes");
				}
			} catch (Exception ex) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting scenes list", ex);
                throw new Exception("Myfox : Error during myfox scenes retrieval");
			}

			// Catch list of cameras
			MyFoxCamerasResponse camResp;
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/device/camera/items");
				camResp = jsonMapper.readValue(json, MyFoxCamerasResponse.class);
				if (camResp.status.equalsIgnoreCase("ok")) {
					sList.cameras = camResp.payload.items;
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox cameras");
				}
			} catch (Exception ex) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting cameras list", ex);
                throw new Exception("Myfox : Error during myfox cameras retrieval");
			}

			// Catch list of temp sensors
			MyFoxTemperatureSensorsResponse tsr;
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/device/data/temperature/items");
				tsr = jsonMapper.readValue(json, MyFoxTemperatureSensorsResponse.class);
				if (tsr.status.equalsIgnoreCase("ok")) {
					sList.temperaturesensors = tsr.payload.items;
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox temp sensors");
				}
			} catch (Exception ex) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting temp sensors list", ex);
                throw new Exception("Myfox : Error during myfox temp sensors retrieval");
			}

			// Catch list of light sensors
			MyFoxLightsResponse lsr;
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/device/data/light/items");
				lsr = jsonMapper.readValue(json, MyFoxLightsResponse.class);
				if (lsr.status.equalsIgnoreCase("ok")) {
					sList.lightsensors = lsr.payload.items;
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox temp sensors");
				}
			} catch (Exception ex) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting temp sensors list", ex);
                throw new Exception("Myfox : Error during myfox temp sensors retrieval");
			}

			// Catch list of other sensors
			MyFoxOthersResponse osr;
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/device/data/other/items");
				osr = jsonMapper.readValue(json, MyFoxOthersResponse.class);
				if (osr.status.equalsIgnoreCase("ok")) {
					sList.othersensors = osr.payload.items;
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox others sensors");
				}
			} catch (Exception ex) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting other sensors list", ex);
                throw new Exception("Myfox : Error during myfox other sensors retrieval");
			}

			// Catch list of state sensors
			MyFoxStatesResponse stsr;
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/device/data/state/items");
				stsr = jsonMapper.readValue(json, MyFoxStatesResponse.class);
				if (stsr.status.equalsIgnoreCase("ok")) {
					sList.statesensors = stsr.payload.items;
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox state sensors");
				}
			} catch (Exception ex) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting state sensors list", ex);
                throw new Exception("Myfox : Error during myfox state sensors retrieval");
			}

			// Catch GATE
			MyFoxGatesResponse gsr;
			try {
				String json = executeMyFoxAPIGet("/site/{siteId}/device/gate/items");
				gsr = jsonMapper.readValue(json, MyFoxGatesResponse.class);
				if (gsr.status.equalsIgnoreCase("ok")) {
					sList.gates = gsr.payload.items;
				} else {
					IHUtils.logWarning(TAG, "Could not read myfox gate");
				}
			} catch (Exception ex) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting gates", ex);
                throw new Exception("Myfox : Error during myfox gates retrieval");
			}

		}

		// Both paths leave a non-null list here, so the fresh or cached list becomes the in-memory
		// copy used by refreshDevicesStatus.
		if (sList != null) {
			mfAllDevices = sList;
		}
		return sList;

	}
		

	@SuppressWarnings("resource")
	private static AuthTokens getTokenFromStr(String jsonToken) throws Exception {
		AuthTokens tok = null;
		ObjectMapper jsonMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		MyFoxError err = null;
		
		try {
			// Unknown properties are ignored, so a normal token reply usually parses with a null
			// error; a parse failure is treated the same way, as a token response.
			err = jsonMapper.readValue(jsonToken, MyFoxError.class);
		} catch (Exception ex) {
			// Not an error
		}
		
		if (err != null && err.error != null) {
			String errorStr = err.error_description != null ? err.error_description : err.error;
            if (errorStr.toLowerCase().contains("blacklist") || errorStr.toLowerCase().contains("invalid")) {
                ConnectorException cEx = new ConnectorException(null, "Error authenticating to Myfox API : " + errorStr,
                                                52);
                cEx.getConnectorError().stopRefresh = true;
                // Example: "Invalid refresh token" sets both flags, so the refresh task returns
                // false and asks the user to re-authenticate; a "blacklist" message only stops
                // polling.
                if (!errorStr.toLowerCase().contains("blacklist")) {
                    cEx.getConnectorError().reconfigRequired = true;
                }
                throw cEx;
            } else {
                throw new Exception("Error authenticating to Myfox API : " + errorStr);
            }
		}
		
		try {
			tok = jsonMapper.readValue(jsonToken, AuthTokens.class);
		} catch (Exception ex) {
            IHUtils.logErrorWithThrowable(TAG, "Error reading tokens", ex);
            throw new Exception("Error authenticating to Myfox API. Invalid API response.");
		}
		
		if (tok == null || tok.access_token == null) {
			throw new Exception("Error authenticating to Myfox API. No access token.");
		}
		
		IHUtils.logDebug(TAG, "Got Myfox accessToken");
		return tok;
	}

	@SuppressWarnings("resource")
	private static AuthTokens getRefreshTokens(IHMain ihm, String refreshToken) throws Exception {
		if (refreshToken == null || refreshToken.equals("")) {
            ConnectorException ce = new ConnectorException(null, "No valid refresh token available", 53);
            ce.getConnectorError().stopRefresh = true;
            ce.getConnectorError().reconfigRequired = true;
            throw ce;
		}

		IHHttpClient httpClient = new IHHttpClient(10000, false, false);
		String tokenUrl = ihm.getInternalParam("myfox_token_uri");
		IHUtils.logDebug(TAG, "Refreshing tokens " + stripMyfoxUrl(tokenUrl));
		HttpPost request = new HttpPost(tokenUrl);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("grant_type", "refresh_token"));
		nvps.add(new BasicNameValuePair("refresh_token", refreshToken));
        // NO_WRAP keeps the Base64 text on one line, which a header value requires.
        String b64 = Base64.encodeToString((ihm.getInternalParam("myfox_client_id") + ":" + ihm.getInternalParam("myfox_client_secret")).getBytes("UTF-8"), Base64.NO_WRAP);
        request.addHeader("Authorization", "Basic " + b64);
		String jsonToken;
		try {
			request.setEntity(new UrlEncodedFormEntity(nvps));
		} catch (Exception e) {
			IHUtils.logWarningWithThrowable(TAG, "Could not pass post data", e);
			throw new Exception("Error passing authentication parameters");
		}
		try {
			jsonToken = httpClient.executeForResponse(request);
		} catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error during myfox auth", e);
            throw new Exception("Error authenticating to Myfox API. Could not request API.");
		} finally {
			// Closed whether the request succeeded or failed.
			httpClient.close();
		}
		return getTokenFromStr(jsonToken);
	}

    @Override
	public void startRefresh() {
		if (!mRefreshing) {
			if (mRefreshHandler == null) {
				mRefreshHandler = new Handler();
			}
			mRefreshHandler.postDelayed(mRefreshRunnable, 500);
			mRefreshing = true;
		}
	}
	
	@Override
	public void stopRefresh() {
		if (mRefreshHandler != null && mRefreshRunnable != null) {
			mRefreshHandler.removeCallbacks(mRefreshRunnable);
		}
		mRefreshing = false;
	}
	
	/**
	 * Each run starts at most one background refresh. Reposting happens only in onPostExecute, so
	 * the next poll comes refreshRate after the previous one ends rather than at a fixed rate.
	 */
	private Runnable mRefreshRunnable = new Runnable() {
        private IHAsyncTask<Void, Void, Boolean> refreshThread = null;

		public void run() {

            // A post that arrives while a task is still in progress is skipped rather than queued.
            if (refreshThread != null) {
                IHUtils.logWarning(TAG, "Skipped refresh runnable cause already running");
            } else if (!focusCountAllowsRefresh()) {
                IHUtils.logWarning(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                IHConn_MyFox.this.stopRefresh();
            } else {
                refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        mIHm.notifyStartAction();
                    }
                    @Override
                    protected Boolean doInBackground(Void... none) {
                        try {
                            refreshDevicesStatus();
                        } catch (ConnectorException ce) {
                            IHUtils.logErrorWithThrowable(TAG, "Connector error refreshing devices status", ce);
                            // Only errors flagged stopRefresh end polling; the result is false
                            // only when reconfiguration is also required. Other connector and
                            // general errors fall through to true, and polling continues.
                            if (ce.getConnectorError().stopRefresh) {
                                mRefreshing = false;
                                IHUtils.logError(TAG, "Stopping refresh because error");
                                if (ce.getConnectorError().reconfigRequired) {
                                    return false;
                                } else { 
                                    return true;
                                }
                            }
                        } catch(Exception generalException) {
                            IHUtils.logErrorWithThrowable(TAG, "Error refreshing devices status", generalException);
                        }
                        return true;
                    }
                    @Override
                    protected void onPostExecute(Boolean result) {
                        mIHm.notifyEndAction();
                        // Runs only when an activity is showing. Clearing the stored refresh token
                        // makes the next getRefreshTokens fail at once with the no-token error
                        // instead of calling the server again. With no activity nothing is
                        // cleared.
                        if (!result && mIHm.getCurrentIHDevActivity() != null) {
                            // Clear the stored refresh token and ask the user to re-authenticate
                            mfRefreshToken = "";
                            SharedPreferences sharedPref = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("myfox_refreshtoken", "");
                            editor.commit();

                            AlertDialog.Builder builder = new AlertDialog.Builder(mIHm.getCurrentIHDevActivity());
                            builder.setMessage("Lost MyFox authentication : please re-authenticate from the configuration wizard");
                            builder.setCancelable(true);
                            builder.setTitle("Error");
                            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.create().show();
                        }
                        // Reposts only while polling is still on, so a stopRefresh or a stopping
                        // error during the task ends the chain.
                        if (mRefreshing) {
                            mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
                        }
                        // Cleared last so the next run is allowed to start a new task.
                        refreshThread = null;
                    }
                };
                refreshThread.launch();
            }
		}
	};
	
	@Override
	public void	savePrefs() {
		super.savePrefs();
		if (mfAllDevices != null) {
			IHUtils.logDebug(TAG, "Saving json");
			ObjectMapper jsonMapper = IHUtils.createJsonMapper();
			SharedPreferences sharedPref = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			String jsonStr = null;
			try {
				jsonStr = jsonMapper.writeValueAsString(mfAllDevices);
                editor.putString("mf_alldevices", jsonStr);
			} catch (Exception ex) {
                IHUtils.logWarningWithThrowable(TAG, "Could not serialize alldevices json", ex);
			}
			editor.commit();
		}
	}
	
	@Override
	public void clearCache() {
		SharedPreferences sharedPref = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("mf_alldevices");
		editor.commit();
	}

	@Override
	public boolean launchScene(DevScene ds) {
        boolean result = false;
        MyFoxItem dsObj = (MyFoxItem) ds.getCustomData();
		String command = null;
        if (dsObj instanceof MyFoxScene) {
			command = "/site/{siteId}/scenario/" + ds.getRawId() + "/play";
        } else if (dsObj instanceof MyFoxGate) {
			command = "/site/{siteId}/device/" + ds.getRawId() + "/gate/perform/" + ((MyFoxGate) dsObj).index;
		}
        if (command != null) {
            result = performMyfoxHttpPost(command);
        }
		return result;
	}

    /**
     * Runs one command POST in the background: params[0] is the path, and an optional params[1] is
     * the feedback target, told the result on the UI thread. The callers in this class pass null
     * as the second argument, so no feedback is given for them.
     */
    public class MyFoxAsyncHttpPost extends IHAsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            String apiCall = (String) params[0];
            if (params.length > 1) {
                this.callback = (IDeviceActionFeedback) params[1];
            }
            return performMyfoxHttpPost(apiCall);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                callback.deviceActionFeedback(result, null);
            }
        }
    }

	@Override
	public boolean setSwitchStatus(DevSwitch ds, boolean newValue) {
        MyFoxAsyncHttpPost myFoxPost = new MyFoxAsyncHttpPost();
		String command = null;
        MyFoxItem dsObj = (MyFoxItem) ds.getCustomData();
        if (dsObj instanceof MyFoxSocket) {
			command = "/site/{siteId}/device/" + ds.getRawId() + "/socket/" + (newValue ? "on" : "off");
		} else if (dsObj instanceof MyFoxElectricGroup) {
			command = "/site/{siteId}/group/" + ds.getRawId() + "/electric/" + (newValue ? "on" : "off");
        } else if (dsObj instanceof MyFoxScene) {
            command = "/site/{siteId}/scenario/" + ds.getRawId() + "/" + (newValue ? "enable" : "disable");
        } else if (dsObj instanceof MyFoxHeater) {
        	command = "/site/{siteId}/device/" + ds.getRawId() + "/heater/" + (newValue ? "on" : "off");
        }
		boolean reqDone = false;
		if (command != null) {
			reqDone = true;
			myFoxPost.launch(command, null);
		}
		return reqDone;
	}

    @Override
    public boolean setAlarmStateStatus(DevAlarmState das, CustomAction newValue, String pinCode) {
        MyFoxAsyncHttpPost myFoxPost = new MyFoxAsyncHttpPost();
        myFoxPost.launch("/site/{siteId}/security/set/" + newValue.getId(), null);
        return true;
    }

	@Override
	public boolean setMultiSwitchStatus(DevMultiSwitch dms, CustomAction newValue) {
        MyFoxAsyncHttpPost myFoxPost = new MyFoxAsyncHttpPost();
        myFoxPost.launch("/site/{siteId}/device/" + dms.getRawId() + "/heater/" + newValue.getId(), null);
		return true;
	}

	@Override
	public boolean commandPilotWire(DevPilotWire dpw, String newValue) {
		// {{axapiUrl}}/site/{{siteId}}/device/{{heaterId1}}/heater/frost
        MyFoxAsyncHttpPost myFoxPost = new MyFoxAsyncHttpPost();
		// The app code is translated first, so "2" posts ".../heater/eco".
		myFoxPost.launch("/site/{siteId}/device/" + dpw.getRawId() + "/heater/" + pilotWireToMyfoxWire(newValue), null);
		return true;
	}

	@Override
	public HttpGet getCameraSnapshotURL(DevCamera cam) {
		HttpGet newGet = null;
		try {
			String camUrl = mIHm.getInternalParam("myfox_api") + "/site/" + mfSite.siteId + "/device/" + cam.getRawId() + "/camera/preview/take";
			camUrl += "?" + "access_token=" + URLEncoder.encode(mfAccessToken, "UTF-8");
			newGet = new HttpGet(camUrl);
		} catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error building snapshot url", e);
		}
		return newGet;
	}

	@Override
	public String getCameraURL(DevCamera cam) {
		return null;
	}

	@Override
	public boolean getCameraStreamCapability(DevCamera cam) {
		return false;
	}

	@Override
	public boolean getCameraSnapshotCapability(DevCamera cam) {
		return true;
	}

	@Override
	public HashMap<String, String> getCameraSnapshotHeaders(DevCamera cam) {
		return null;
	}

	@Override
	public boolean setShutterPosition(DevShutter shutter, Integer newValue) {
        MyFoxAsyncHttpPost myFoxPost = new MyFoxAsyncHttpPost();
		String command = null;
		MyFoxItem dsObj = (MyFoxItem) shutter.getCustomData();
		if (dsObj instanceof MyFoxShutter) {
			command = "/site/{siteId}/device/" + shutter.getRawId() + "/shutter/" + (newValue > 0 ? "open" : "close");
        } else if (dsObj instanceof MyFoxShutterGroup) {
			command = "/site/{siteId}/group/" + shutter.getRawId() + "/shutter/" + (newValue > 0 ? "open" : "close");
		}
		boolean reqDone = false;
		if (command != null) {
			reqDone = true;
			myFoxPost.launch(command, null);
		}
		return reqDone;
	}

	@Override
	public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice dev, int duration, Date from, Date to) {
		MyFoxDevice mfDev = (MyFoxDevice) dev.getCustomData();
        SimpleDateFormat myfoxSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The 'Z' times are UTC, both those sent and those read back.
        myfoxSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dataType = "";
		List<Map.Entry<Long, Double>> result = null;
		if (mfDev instanceof MyFoxTemperatureSensor) {
			dataType = "temperature";
		} else if (mfDev instanceof MyFoxLight) {
			dataType = "light";
		} else {
			return result;
		}
		ObjectMapper jsonMapper = IHUtils.createJsonMapper();
		try {
			String json = executeMyFoxAPIGet("/site/{siteId}/device/" + mfDev.deviceId + "/data/" + dataType + "?dateFrom="
						+ URLEncoder.encode(myfoxSdf.format(from), "UTF-8") + "&dateTo="
						+ URLEncoder.encode(myfoxSdf.format(to), "UTF-8"));
			MyFoxDataCollectionResponse dr = jsonMapper.readValue(json, MyFoxDataCollectionResponse.class);
            // Created before the loop, so an exception while reading records returns the pairs
            // collected so far, while an exception before this line returns null.
            result = new ArrayList<Map.Entry<Long, Double>>();
            for (MyFoxDataRecord item: dr.payload.items) {
                Long time = 0L;
                Double value = 0.0;
                time = myfoxSdf.parse(item.recordedAt).getTime();
                if (dataType.equals("temperature")) {
                    value = item.celsius;
                } else if (dataType.equals("light")) {
                	// Light readings come from the level field and temperatures from celsius.
                	value = Double.valueOf(item.level.doubleValue());
                }
                Map.Entry<Long, Double> pair = new AbstractMap.SimpleEntry<Long, Double>(time, value);
                result.add(pair);
            }
		} catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Could not get graphe data", e);
		}

		return result;
	}

	/**
	 * Synchronous command POST: it returns true only when the JSON reply has status "ok". Any
	 * network or parse error is logged and gives false. MyFoxAsyncHttpPost calls it from a
	 * background task, and launchScene calls it directly on its own thread.
	 */
	private boolean performMyfoxHttpPost(String url) {
		boolean commandresult = false;
		try {
            ObjectMapper jsonMapper = IHUtils.createJsonMapper();
            String apiResponse = executeMyFoxAPIPost(url);
            MyFoxResponse mfResult = jsonMapper.readValue(apiResponse, MyFoxResponse.class);
			commandresult = mfResult.status.equalsIgnoreCase("ok");
		} catch (Exception e) {
            IHUtils.logWarningWithThrowable(TAG, "Problem sending command " + url, e);
		}
		return commandresult;
	}
}
