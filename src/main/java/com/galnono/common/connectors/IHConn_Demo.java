/*
 * Simulates a home automation box with no real controller behind it. getGroups registers three
 * fixed groups, and getDevices builds a fixed set of devices of many kinds with preset values,
 * attaching each to one of those groups by id. Every group and device id is built from mPrefix, so
 * the refresh code and the graph generator look up the same objects getDevices registered. A timed
 * loop driven by startRefresh and stopRefresh randomizes device state on a background task every
 * four seconds, and getGraphableValues makes random-walk history for the graphable sensor types.
 * The camera handlers only hand back the URLs stored on each device, and the player commands are
 * all refused.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.DemoConfWizardActivity;
import com.galnono.common.conf.DemoPrefsFragment;
import com.galnono.common.connectors.interfaces.ICameraHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.IPlayerHandler;
import com.galnono.common.devices.DevCO2;
import com.galnono.common.devices.DevCO2Alert;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevMotion;
import com.galnono.common.devices.DevNoise;
import com.galnono.common.devices.DevPilotWire;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.DevPlaylist;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.DevRGBLightDim;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.DevRemoteRocker1;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTeleInfo;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevUV;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import org.apache.http.client.methods.HttpGet;

/**
 * Connector for Demo.
 */
public class IHConn_Demo extends IHConnector implements ICameraHandler, IGraphableHandler, IPlayerHandler {
	// Unique connector name
	public final static String CONN_NAME 		= "Demo";
	// Unique connector short name
	public final static String CONN_SHORTNAME 	= "DE";
	// Connector description
	public final static int CONN_DESCRIPTION 	= R.string.pref_demo_description;
	// Wizard activity, to load when adding the connector from preferences
	public final static Class<?> CONN_WIZARD 		= DemoConfWizardActivity.class;
	// Connector icon
	public static int CONN_ICON = R.drawable.system_demo;
	// Connector preference resource file
	public static int CONN_PREFRESOURCE = R.layout.prefs_demo;
	
	// Logging tag
	private final static String TAG = "IH_Conn_Demo";
	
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
		// Resolves the string resource through the main object's context on each call, so the text
		// follows the current locale.
		return mIHm.getContext().getString(CONN_DESCRIPTION);
	}
	
	@Override
	public Bitmap getIconBitmap() {
		// Decodes a fresh bitmap from the icon resource on every call; nothing is cached here.
		Resources res = mIHm.getContext().getResources();
		return BitmapFactory.decodeResource(res, CONN_ICON);
	}
	
	@Override
	public Class<?> getWizardClass() {
		return CONN_WIZARD;
	}

	/**
	 * The superclass constructor runs first, so mIHm and mUniqueId are set before the preferences
	 * are read below.
	 */
	public IHConn_Demo(IHMain ihmain, String connectorUniqueId) {
		super(ihmain, connectorUniqueId);
		// Every group and device id that getGroups, getDevices and refreshDevicesStatus build
		// starts with this prefix, so changing it changes every id this connector registers and
		// looks up.
		mPrefix = "DE_MO_";
		prefFragmentClass = DemoPrefsFragment.class;
		
		// The connector's settings live in a private preferences file named after its unique id,
		// and they are applied through the shared setCommonParameters.
		SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		setCommonParameters(prefs);
	}
	
	public IHConn_Demo(IHMain ihmain) {
		// Delegates to the main constructor with a null unique id.
		this(ihmain, null);
	}
	
	/**
	 * Registers every demo device with preset values. Each device is built, named from a string
	 * resource, given a group and values, then added to mIHm. The ids used here are the ones
	 * refreshDevicesStatus looks up later, and the concrete class built for each id is the one it
	 * casts to.
	 */
	@Override
	public void getDevices(boolean refresh) {
		Context context = mIHm.getContext();
		IHUtils.logInfo(TAG, "Getting devices...");
		
		// These ids match the ones created in getGroups, so those groups have to be registered
		// before this method runs for the lookups to find them.
		IHGroup igExt = mIHm.findGroupFromUniqueID(mPrefix + "G_1");
		IHGroup igLiv = mIHm.findGroupFromUniqueID(mPrefix + "G_2");
		IHGroup igRoom = mIHm.findGroupFromUniqueID(mPrefix + "G_3");
		
		/* Switch */
		DevSwitch d1 = new DevSwitch(this, mPrefix + "D_1");
		d1.setSystemName(context.getString(R.string.demo_d_1));
		d1.setStatus(false);
		d1.addGroup(igExt);
		// Only this switch is marked pulseable.
		d1.setPulseable(true);
		mIHm.addDevice(d1);
		
		/* Dimmer */
		DevSwitch d2 = new DevDimmer(this, mPrefix + "D_2");
		d2.setSystemName(context.getString(R.string.demo_d_2));
		d2.setStatus(false);
		d2.addGroup(igExt);
		mIHm.addDevice(d2);
		
		/* Temperature & Hygro sensor in graphable mode */
		DevTempHygro d3 = new DevTempHygro(this, mPrefix + "D_3");
		d3.setSystemName(context.getString(R.string.demo_d_3));
		d3.addGroup(igExt);
		d3.setTempValue(12.6);
		d3.setHygroValue(64.0);
		// Dimension numbers 1 and 4 are the values getGraphableValues receives as i. For this
		// combined sensor they select the temperature curve and the humidity curve.
		d3.addGraphDimension(new GraphDimension(d3, 1, 1, true));
		d3.addGraphDimension(new GraphDimension(d3, 1, 4));
		mIHm.addDevice(d3);
		
		/* Scene */
		DevScene d4 = new DevScene(this, mPrefix + "D_4");
		d4.setSystemName(context.getString(R.string.demo_d_4));
		d4.addGroup(igExt);
		mIHm.addDevice(d4);
		
		/* Scene */
		DevScene d5 = new DevScene(this, mPrefix + "D_5");
		d5.setSystemName(context.getString(R.string.demo_d_5));
		d5.addGroup(igExt);
		mIHm.addDevice(d5);		
		
		/* Camera */
		DevCamera d6 = new DevCamera(this, mPrefix + "D_6");
		d6.setSystemName(context.getString(R.string.demo_d_6));
		d6.setURL("http://webcam.st-malo.com/axis-cgi/mjpg/video.cgi?resolution=352x288");
		d6.setSnapshotURL("http://webcam.st-malo.com/axis-cgi/jpg/image.cgi?resolution=352x288");
		d6.addGroup(igExt);
		mIHm.addDevice(d6);
		
		/* Camera */
		DevCamera d7 = new DevCamera(this, mPrefix + "D_7");
		d7.setSystemName(context.getString(R.string.demo_d_7));
		d7.setURL("http://iris.not.iac.es/axis-cgi/mjpg/video.cgi?resolution=320x240");
		d7.setSnapshotURL("http://iris.not.iac.es/axis-cgi/jpg/image.cgi?resolution=320x240");
		d7.addGroup(igExt);
		mIHm.addDevice(d7);	
		
		/* Motion sensor */
		DevMotion d25 = new DevMotion(this, mPrefix + "D_25");
		d25.setSystemName(context.getString(R.string.demo_d_25));
		// The last trip is a fixed time in epoch milliseconds, unlike the door, smoke and CO2
		// alert devices, which take the current time.
		d25.setLastTrip(1350454370000L);
		d25.addGroup(igExt);
		mIHm.addDevice(d25);		
		
		/* Rain sensor */
		DevRain d26 = new DevRain(this, mPrefix + "D_26");
		d26.setSystemName(context.getString(R.string.demo_d_26));
		d26.addGroup(igExt);
		d26.setInstantRain(16.0);
		d26.addGraphDimension(new GraphDimension(d26, 1, 7));
		mIHm.addDevice(d26);
		
		/* Wind sensor */
		DevWind d27 = new DevWind(this, mPrefix + "D_27");
		d27.setSystemName(context.getString(R.string.demo_d_27));
		d27.addGroup(igExt);
		d27.setValue(2.1);
		d27.setDirection(21.6);
		d27.addGraphDimension(new GraphDimension(d27, 1, 9));
		mIHm.addDevice(d27);
		
		/* Barometric pressure */
		DevPressure d28 = new DevPressure(this, mPrefix + "D_28");
		d28.setSystemName(context.getString(R.string.demo_d_28));
		d28.addGroup(igExt);
		d28.setValue(1018.0);
		d28.addGraphDimension(new GraphDimension(d28, 1, 6));
		mIHm.addDevice(d28);
		
		/* Luminosity sensor */
		DevLuminosity d37 = new DevLuminosity(this, mPrefix + "D_37");
		d37.setSystemName(context.getString(R.string.demo_d_37));
		d37.addGroup(igExt);
		d37.setValue(540.0);
		d37.addGraphDimension(new GraphDimension(d37, 1, 13));
		mIHm.addDevice(d37);
		
		/* UV sensor. */
		DevUV d41 = new DevUV(this, mPrefix + "D_41");
		d41.setSystemName(context.getString(R.string.demo_d_41));
		d41.addGroup(igExt);
		d41.setValue(5.0);
		d41.addGraphDimension(new GraphDimension(d41, 1, 15));
		mIHm.addDevice(d41);
		
		/* Counter sensor */
		DevCounter d42 = new DevCounter(this, mPrefix + "D_42");
		d42.setSystemName(context.getString(R.string.demo_d_42));
		d42.addGroup(igExt);
		d42.setCurrent(300.0);
		d42.setToday(1256.32);
		d42.setTotal("8956,4532");
		d42.setCounterType("2");
		// The default icon is taken from the icon set currently held by the main object.
		d42.setDefaultDeviceIcon(mIHm.mCurIcons.DEV_GAS);
		mIHm.addDevice(d42);
		
		/* GenericSensor */
		DevGenericSensor d45 = new DevGenericSensor(this, mPrefix + "D_45");
		d45.setSystemName(context.getString(R.string.demo_d_45));
		d45.addGroup(igExt);
		d45.setValue("MyValue");
		mIHm.addDevice(d45);
		
		/* Electricity sensor */
		DevElectricity d13 = new DevElectricity(this, mPrefix + "D_13");
		d13.setSystemName(context.getString(R.string.demo_d_13));
		d13.addGroup(igLiv);
		d13.setCurPower(1340.0);
		d13.addGraphDimension(new GraphDimension(d13, 1, 3));
		d13.setConsoTotal(5421.0);
		d13.addGraphDimension(new GraphDimension(d13, 1, 12));
		mIHm.addDevice(d13);		
		
		/* Temperature sensor */
		DevTemperature d8 = new DevTemperature(this, mPrefix + "D_8");
		d8.setSystemName(context.getString(R.string.demo_d_8));
		d8.addGroup(igLiv);
		d8.setValue(21.3);
		d8.addGraphDimension(new GraphDimension(d8, 1, 1));
		mIHm.addDevice(d8);
		
		/* Hygrometry sensor */
		DevHygrometry d9 = new DevHygrometry(this, mPrefix + "D_9");
		d9.setSystemName(context.getString(R.string.demo_d_9));
		d9.addGroup(igLiv);
		d9.setValue(71.0);
		d9.addGraphDimension(new GraphDimension(d9, 1, 4));
		mIHm.addDevice(d9);
		
		/* Switch */
		DevSwitch d10 = new DevSwitch(this, mPrefix + "D_10");
		d10.setSystemName(context.getString(R.string.demo_d_10));
		// This switch gets a default icon parameter, so it shows a different icon from the other
		// plain switches.
		d10.setParam("defaultIcon", "wid2_scene");
		d10.setStatus(false);
		d10.addGroup(igLiv);
		mIHm.addDevice(d10);
		
		/* Dimmer */
		DevSwitch d11 = new DevDimmer(this, mPrefix + "D_11");
		d11.setSystemName(context.getString(R.string.demo_d_11));
		d11.setStatus(false);
		d11.addGroup(igLiv);
		mIHm.addDevice(d11);
		
		/* Switch */
		DevSwitch d12 = new DevSwitch(this, mPrefix + "D_12");
		d12.setSystemName(context.getString(R.string.demo_d_12));
		d12.setStatus(false);
		d12.addGroup(igLiv);
		mIHm.addDevice(d12);
		
		/* Door */
		DevDoor d24 = new DevDoor(this, mPrefix + "D_24");
		d24.setSystemName(context.getString(R.string.demo_d_24));
		// The last trip is stamped with the current time when the device list is built.
		d24.setLastTrip(new Date().getTime());
		d24.addGroup(igLiv);
		mIHm.addDevice(d24);
		
		/* Scene */
		DevScene d14 = new DevScene(this, mPrefix + "D_14");
		d14.setSystemName(context.getString(R.string.demo_d_14));
		d14.addGroup(igLiv);
		mIHm.addDevice(d14);
		
		/* Noise sensor */
		DevNoise d29 = new DevNoise(this, mPrefix + "D_29");
		d29.setSystemName(context.getString(R.string.demo_d_29));
		d29.addGroup(igLiv);
		d29.setValue(35.2);
		d29.addGraphDimension(new GraphDimension(d29, 1, 5));
		mIHm.addDevice(d29);
		
		/* Pilot wire */
		DevPilotWire d30 = new DevPilotWire(this, mPrefix + "D_30");
		d30.setSystemName(context.getString(R.string.demo_d_30));
		d30.addGroup(igLiv);
		d30.setStatus("1");
		mIHm.addDevice(d30);
		
		/* Thermostat */
		DevThermostat d36 = new DevThermostat(this, mPrefix + "D_36");
		d36.setSystemName(context.getString(R.string.demo_d_36));
		// The thermostat can switch modes, energy settings and fan settings, and it has two set
		// points, with index 0 selected. Set points change in steps of 0.5.
		d36.setStep(0.5);
		d36.setModeCapable(true);
		d36.setEnergyCapable(true);
		d36.setFanCapable(true);
		d36.setDualSetPointsCapable(true);
		d36.setCurSetPointIndex(0);
		// Each pair is a key and a display label. The mode, fan and energy values set below use
		// these keys, so a key changed here must also change there.
		d36.addAvailableMode("Off", "Off");
		d36.addAvailableMode("AutoChangeOver", "Auto");
		d36.addAvailableMode("CoolOn", context.getString(R.string.thermo_cool));
		d36.addAvailableMode("HeatOn", context.getString(R.string.thermo_heat));
		d36.addAvailableEnergy("EnergySavingsMode", "Eco");
		d36.addAvailableEnergy("Normal", "Normal");
		d36.addAvailableFan("Auto", "Auto");
		d36.addAvailableFan("ContinuousOn", "On");
		d36.addAvailableFan("PeriodicOn", "Cycle");
		d36.setSetPoint(0, 21.0);
		// Set point 1 is the second set point of the dual pair. It is 19.5 while set point 0 is
		// 21.0.
		d36.setSetPoint(1, (double) 19.5);
		d36.setCurTemp(21.2);
		d36.setMode("AutoChangeOver");
		d36.setFan("ContinuousOn");
		d36.setEnergy("EnergySavingsMode");
		d36.addGroup(igLiv);
		mIHm.addDevice(d36);
		
		/* Lock */
		DevLock d39 = new DevLock(this, mPrefix + "D_39");
		d39.setSystemName(context.getString(R.string.demo_d_39));
		d39.addGroup(igLiv);
		mIHm.addDevice(d39);
		
		/* Teleinfo */
		DevTeleInfo d40 = new DevTeleInfo(this, mPrefix + "D_40");
		d40.setSystemName(context.getString(R.string.demo_d_40));
		d40.addGroup(igLiv);
		// The meter range 0 to 8 bounds the random meter values of 0 to 7 written by
		// refreshDevicesStatus.
		d40.setMeterMin(0);
		d40.setMeterMax(8);
		d40.updateUnitFromBox(12, "Wh");
		d40.setCurPower(1642.0);
		mIHm.addDevice(d40);
		
		/* Humidity & Temperature sensor */
		DevTempHygro d15 = new DevTempHygro(this, mPrefix + "D_15");
		d15.setSystemName(context.getString(R.string.demo_d_15));
		d15.addGroup(igRoom);
		d15.setTempValue(20.2);
		d15.setHygroValue(65.0);
		d15.addGraphDimension(new GraphDimension(d15, 1, 1, true));
		d15.addGraphDimension(new GraphDimension(d15, 1, 4));
		mIHm.addDevice(d15);
		
		/* Humidity & Temperature sensor */
		DevTempHygro d16 = new DevTempHygro(this, mPrefix + "D_16");
		d16.setSystemName(context.getString(R.string.demo_d_16));
		d16.addGroup(igRoom);
		d16.setTempValue(20.8);
		d16.setHygroValue(68.0);
		d16.addGraphDimension(new GraphDimension(d16, 1, 1, true));
		d16.addGraphDimension(new GraphDimension(d16, 1, 4));
		mIHm.addDevice(d16);		
		
		/* Switch */
		DevSwitch d17 = new DevSwitch(this, mPrefix + "D_17");
		d17.setSystemName(context.getString(R.string.demo_d_17));
		d17.setStatus(false);
		d17.addGroup(igRoom);
		mIHm.addDevice(d17);		
		
		/* Dimmer */
		DevSwitch d18 = new DevDimmer(this, mPrefix + "D_18");
		d18.setSystemName(context.getString(R.string.demo_d_18));
		d18.setStatus(false);
		d18.addGroup(igRoom);
		mIHm.addDevice(d18);		
		
		/* Switch */
		DevSwitch d19 = new DevSwitch(this, mPrefix + "D_19");
		d19.setSystemName(context.getString(R.string.demo_d_19));
		d19.setStatus(false);
		d19.addGroup(igRoom);
		mIHm.addDevice(d19);
		
		/* Camera */
		DevCamera d20 = new DevCamera(this, mPrefix + "D_20");
		d20.setSystemName(context.getString(R.string.demo_d_20));
		d20.setURL("http://203.0.113.7:7070/axis-cgi/mjpg/video.cgi?resolution=320x240");
		d20.setSnapshotURL("http://203.0.113.7:7070/axis-cgi/jpg/image.cgi?resolution=320x240");
		d20.addGroup(igRoom);
		mIHm.addDevice(d20);
		
		/* Scene */
		DevScene d21 = new DevScene(this, mPrefix + "D_21");
		d21.setSystemName(context.getString(R.string.demo_d_21));
		d21.addGroup(igRoom);
		mIHm.addDevice(d21);
		
		/* Scene */
		DevScene d22 = new DevScene(this, mPrefix + "D_22");
		d22.setSystemName(context.getString(R.string.demo_d_22));
		d22.addGroup(igRoom);
		mIHm.addDevice(d22);
		
		/* Scene */
		DevScene d23 = new DevScene(this, mPrefix + "D_23");
		d23.setSystemName(context.getString(R.string.demo_d_23));
		d23.addGroup(igRoom);
		mIHm.addDevice(d23);
		
		/* Pilot wire */
		DevPilotWire d31 = new DevPilotWire(this, mPrefix + "D_31");
		d31.setSystemName(context.getString(R.string.demo_d_31));
		d31.addGroup(igRoom);
		d31.setStatus("3");
		mIHm.addDevice(d31);
		
		/* CO2 sensor */
		DevCO2 d32 = new DevCO2(this, mPrefix + "D_32");
		d32.setSystemName(context.getString(R.string.demo_d_32));
		d32.addGroup(igRoom);
		d32.setValue(431.5);
		d32.addGraphDimension(new GraphDimension(d32, 1, 2));
		mIHm.addDevice(d32);
		
		/* Shutter */
		DevShutter d34 = new DevShutter(this, mPrefix + "D_34");
		d34.setSystemName(context.getString(R.string.demo_d_34));
		d34.addGroup(igRoom);
		d34.setPosition(25);
		mIHm.addDevice(d34);
		
		/* Shutter */
		DevShutter d35 = new DevShutter(this, mPrefix + "D_35");
		d35.setSystemName(context.getString(R.string.demo_d_35));
		d35.addGroup(igRoom);
		d35.setPosition(0);
		mIHm.addDevice(d35);
		
		/* Smoke sensor */
		DevSmoke d38 = new DevSmoke(this, mPrefix + "D_38");
		d38.setSystemName(context.getString(R.string.demo_d_38));
		d38.setLastTrip(new Date().getTime());
		d38.addGroup(igRoom);
		mIHm.addDevice(d38);
		
		/* CO2 Alert */
		DevCO2Alert d43 = new DevCO2Alert(this, mPrefix + "D_43");
		d43.setSystemName(context.getString(R.string.demo_d_43));
		d43.setLastTrip(new Date().getTime());
		d43.addGroup(igRoom);
		mIHm.addDevice(d43);
		
		/* RGB Dimmer */
		DevRGBLightDim d44 = new DevRGBLightDim(this, mPrefix + "D_44");
		d44.setSystemName(context.getString(R.string.demo_d_44));
		d44.setStatus(false);
		d44.addGroup(igExt);
		mIHm.addDevice(d44);
		
		/* Generic player */
		DevPlayer d46 = new DevPlayer(this, mPrefix + "D_46");
		d46.setSystemName(context.getString(R.string.demo_d_46));
		d46.addGroup(igLiv);
		d46.setMuted(false);
		d46.setPlayerProgressValue(100.0, 325.0);
		HashMap<String, Object> pitem = new HashMap<String, Object>();
		pitem.put("title", "Song 1");
		pitem.put("artist", "Artist 1");
		// This is the item shown before the first refresh. refreshDevicesStatus replaces it with a
		// different track, status and progress.
		d46.setItem(pitem);
		d46.setPlayerVolumeValue(75.0);
		mIHm.addDevice(d46);
		
		/* Generic playlist */
		DevPlaylist d47 = new DevPlaylist(this, mPrefix + "D_47");
		d47.setSystemName(context.getString(R.string.demo_d_47));
		d47.addGroup(igLiv);
		
		// A LinkedHashMap keeps the songs in insertion order, so SONG1 is listed before SONG2.
		// Each key is the same as its action's id.
		LinkedHashMap<String, CustomAction> pcustomActions = new LinkedHashMap<String, CustomAction>();
		CustomAction pca1 = new CustomAction("SONG1", "Song 1");
		pca1.setSubtitle("Artist 1");
		pca1.setDuration("1:45");
		CustomAction pca2 = new CustomAction("SONG2", "Song 2");
		pca2.setSubtitle("Artist 2");
		pca2.setDuration("3:12");
		pcustomActions.put("SONG1", pca1);
		pcustomActions.put("SONG2", pca2);
		d47.setAvailableValues(pcustomActions);
		mIHm.addDevice(d47);
		
		/* Rocker Remote */
		DevRemoteRocker1 d48 = new DevRemoteRocker1(this, mPrefix + "D_48");
		// This name is a literal, not a resource, so it is not translated like the other device
		// names.
		d48.setSystemName("Rocker Switch");
		d48.addGroup(igLiv);
		d48.setRemoteState(0);
		mIHm.addDevice(d48);		
		
		// Memorize device list size
		setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
		// Records how many devices are now registered under this connector and clears the reload
		// flag once the full list is in place.
		mShouldReload = false;
	}
	
	@Override
	public void getGroups(boolean refresh) {
		// Creates the three groups whose ids getDevices uses to place devices. Their names come
		// from string resources.
		IHUtils.logInfo(TAG, "Getting groups...");
		IHGroup g1res = new IHGroup(mIHm, mPrefix + "G_1", this);
		g1res.setName(mIHm.getContext().getString(R.string.demo_g_ext));
		mIHm.addGroup(g1res);
		
		IHGroup g2res = new IHGroup(mIHm, mPrefix + "G_2", this);
		g2res.setName(mIHm.getContext().getString(R.string.demo_g_living));
		mIHm.addGroup(g2res);
		
		IHGroup g3res = new IHGroup(mIHm, mPrefix + "G_3", this);
		g3res.setName(mIHm.getContext().getString(R.string.demo_g_rooms));
		mIHm.addGroup(g3res);		
	}
	
	/**
	 * Writes new random values into the demo devices. It runs on the refresh task's background
	 * thread. Each device is looked up by the same id used in getDevices and cast to the class
	 * built there, and a device that is not found is skipped. The ranges below are chosen so the
	 * values stay plausible for each sensor type.
	 */
	private void refreshDevicesStatus()
	{
		Random dgen = new Random();
		
		// Random dimmer status, with power usage depending on it
		DevDimmer d2 = (DevDimmer)mIHm.findDeviceFromUniqueID(mPrefix + "D_2");
        // D_2 was built as a DevDimmer even though getDevices holds it in a DevSwitch variable, so
        // this cast holds. Its power reads 50 when it is on and 0 when it is off, so the two stay
        // consistent.
        if (d2 != null) {
			d2.setStatus(dgen.nextBoolean());
			if (d2.getStatus() == true)
				d2.setCurPower(50.0);
			else
				d2.setCurPower(0.0);
        }
        
		// Lock device
		DevLock d39 = (DevLock)mIHm.findDeviceFromUniqueID(mPrefix + "D_39");
		if (d39 != null) {
			d39.setStatus(dgen.nextBoolean());
		}
		
		// Door device
		DevDoor d24 = (DevDoor)mIHm.findDeviceFromUniqueID(mPrefix + "D_24");
		if (d24 != null) {
			d24.setTripped(dgen.nextBoolean());
		}
        
		// Electricity device with extra settings
		DevElectricity d13 = (DevElectricity)mIHm.findDeviceFromUniqueID(mPrefix + "D_13");
        if (d13 != null) {
        	// Current power is drawn from 1000 to 2999. The consumption total only grows, by 0 to
        	// 4 on each refresh.
        	d13.setCurPower((dgen.nextInt(2000) + 1000) * 1.0);
        	d13.setConsoTotal(d13.getConsoTotal() + dgen.nextInt(5));
        }
        
		// Teleinfo
		DevTeleInfo d40 = (DevTeleInfo)mIHm.findDeviceFromUniqueID(mPrefix + "D_40");
        if (d40 != null) {
        	d40.setCurPower((dgen.nextInt(2000) + 1000) * 1.0);
        	// The meter takes a value from 0 to 7, inside the 0 to 8 range set in getDevices. PTEC
        	// flips at random between two tariff codes.
        	d40.setMeter(dgen.nextInt(8));
        	d40.setPTEC(dgen.nextBoolean() ? "HC" : "HP");
        }
        
		// Temperature device
		DevTemperature d8 = (DevTemperature)mIHm.findDeviceFromUniqueID(mPrefix + "D_8");
        if (d8 != null) {
			BigDecimal b8 = new BigDecimal(dgen.nextDouble());
			// Dividing by one at scale 2 with HALF_UP rounds the random fraction to two decimals.
			// For example, 0.4567 becomes 0.46, and 0.996 becomes 1.00.
			b8 = b8.divide(new BigDecimal("1"), 2, BigDecimal.ROUND_HALF_UP);
			// The result falls between 20.00 and 22.00. For example, nextInt giving 1 and a
			// fraction of 0.46 yields 21.46.
			d8.setValue(dgen.nextInt(2) + b8.doubleValue() + 20.0);
        }
        
		// Hygrometers device
		DevHygrometry d9 = (DevHygrometry)mIHm.findDeviceFromUniqueID(mPrefix + "D_9");
        if (d9 != null) {
        	// Humidity takes whole values from 70 to 79.
        	d9.setValue(dgen.nextInt(10) * 1.0 + 70.0);
        }
        
		// Temp/Hygro devices
		DevTempHygro d3 = (DevTempHygro)mIHm.findDeviceFromUniqueID(mPrefix + "D_3");
        if (d3 != null) {
	    	BigDecimal b3 = new BigDecimal(dgen.nextDouble());
	    	b3 = b3.divide(new BigDecimal("1"), 2, BigDecimal.ROUND_HALF_UP);
			// Humidity takes whole values from 60 to 69. Temperature uses the same two-decimal
			// rounding as D_8 and falls between 11.00 and 13.00.
			d3.setHygroValue(dgen.nextInt(10) * 1.0 + 60.0);
			d3.setTempValue(dgen.nextInt(2) + b3.doubleValue() + 11.0);
        }	        
        
		// Motion device
		DevMotion d25 = (DevMotion)mIHm.findDeviceFromUniqueID(mPrefix + "D_25");
        if (d25 != null) {
        	d25.setTripped(dgen.nextBoolean());
        }
        
		// Rain sensor devices
		DevRain d26 = (DevRain)mIHm.findDeviceFromUniqueID(mPrefix + "D_26");
        if (d26 != null) {
        	// Instant rain takes whole values from 0 to 19 and accumulated rain from 0 to 2999.
        	// The two are drawn independently, so the total is not built up from the instant
        	// values.
        	d26.setInstantRain(dgen.nextInt(20) * 1.0);
        	d26.setAccuRain(dgen.nextInt(3000) * 1.0);
        }
        
		// Wind sensor
		DevWind d27 = (DevWind)mIHm.findDeviceFromUniqueID(mPrefix + "D_27");
		if (d27 != null) {
			BigDecimal b27 = new BigDecimal(dgen.nextDouble());
			b27 = b27.divide(new BigDecimal("1"), 2, BigDecimal.ROUND_HALF_UP);
			// Speed falls between 50.00 and 52.00, rounded as for D_8. Direction takes whole
			// degrees from 0 to 358, since nextInt(359) never returns 359.
			d27.setValue(dgen.nextInt(2) + b27.doubleValue() + 50.0);
			d27.setDirection(dgen.nextInt(359) * 1.0);
		}
		
		// Barometric pressure
		DevPressure d28 = (DevPressure)mIHm.findDeviceFromUniqueID(mPrefix + "D_28");
		if (d28 != null) {
			// Pressure takes whole values from 900 to 1099.
			d28.setValue(dgen.nextInt(200) * 1.0 + 900);
		}
		
		// Noise sensor
		DevNoise d29 = (DevNoise)mIHm.findDeviceFromUniqueID(mPrefix + "D_29");
		if (d29 != null) {
			// Noise takes whole values from 50 to 59.
			d29.setValue(dgen.nextInt(10) * 1.0 + 50);
		}
		
		// CO2
		DevCO2 d32 = (DevCO2)mIHm.findDeviceFromUniqueID(mPrefix + "D_32");
		if (d32 != null) {
			// CO2 takes whole values from 300 to 399.
			d32.setValue(dgen.nextInt(100) * 1.0 + 300);
		}
		
		// Luminosity
		DevLuminosity d37 = (DevLuminosity)mIHm.findDeviceFromUniqueID(mPrefix + "D_37");
		if (d37 != null) {
			// Luminosity takes whole values from 500 to 699.
			d37.setValue(dgen.nextInt(200) * 1.0 + 500);
		}
		
		// Smoke
		DevSmoke d38 = (DevSmoke)mIHm.findDeviceFromUniqueID(mPrefix + "D_38");
		if (d38 != null) {
			d38.setTripped(dgen.nextBoolean());
		}
		
		// CO2 Alert
		DevCO2Alert d43 = (DevCO2Alert)mIHm.findDeviceFromUniqueID(mPrefix + "D_43");
		if (d43 != null) {
			d43.setTripped(dgen.nextBoolean());
		}
		
		// RGB Dimmer
		DevRGBLightDim d44 = (DevRGBLightDim)mIHm.findDeviceFromUniqueID(mPrefix + "D_44");
		if (d44 != null) {
			d44.setStatus(dgen.nextBoolean());
			// OR-ing with 0xFF000000 forces the alpha byte to full, so the colour is always opaque
			// while the red, green and blue bytes stay random.
			d44.setColorARGBValue(0xFF000000 | dgen.nextInt());
		}
		
		// Generic sensor
		DevGenericSensor d45 = (DevGenericSensor)mIHm.findDeviceFromUniqueID(mPrefix + "D_45");
		if (d45 != null) {
			// The generic sensor holds a string, so the random number from 0 to 2999 is converted
			// to text.
			d45.setValue(String.valueOf(dgen.nextInt(3000)));
		}
		
		// Generic player
		DevPlayer d46 = (DevPlayer)mIHm.findDeviceFromUniqueID(mPrefix + "D_46");
		if (d46 != null) {
			Map<String, Object> pitem = new HashMap<String, Object>();
			pitem.put("title", "Cantina Band");
			pitem.put("artist", "John Williams");
			pitem.put("thumbnail", "https://upload.wikimedia.org/wikipedia/en/a/a7/Figrin_D%27an_and_the_Modal_Nodes_in_Star_Wars_Episode_IV.jpg");
			// The cast holds because pitem was created as a HashMap just above. Each refresh
			// writes the same track, volume and progress, and sets the player to playing and
			// unmuted.
			d46.setItem((HashMap<String, Object>)pitem);
			d46.setPlayerVolumeValue(75.0);
			d46.setPlayerProgressValue(32.0, 187.0);
			d46.setStatusPlayer(true);
			d46.setMuted(false);
		}
	}
	/* REFRESH FUNCTIONS */
	/* REFRESH HANDLER/RUNNABLE */
	private Handler mRefreshHandler = null;
	/**
	 * Runs one refresh cycle on the handler's thread. refreshThread is non-null only while a task
	 * is in flight, so overlapping runs are skipped instead of stacking up. Each finished task
	 * posts this runnable again, which keeps the loop going until mRefreshing is cleared.
	 */
	private Runnable mRefreshRunnable = new Runnable () {
		// The async task used to launch refresh
		IHAsyncTask<Void, Void, Boolean> refreshThread = null;
		
		@Override
		public void run() {
			// A task is still in flight. This run does nothing, and the running task reschedules
			// the loop itself when it finishes.
			if (refreshThread != null) {
				IHUtils.logWarning(TAG, "Skipped refresh runnable cause already running");
				// Already refreshing, do not lock the next thread
			} else if (!focusCountAllowsRefresh()) {
				// Focus count locks refresh
				IHUtils.logWarning(TAG, "Skipped refresh runnable cause focusCount locks refresh");
				// The loop ends here. stopRefresh removes pending posts and clears mRefreshing, so
				// nothing reposts until startRefresh is called again.
				stopRefresh();
			} else {
				refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
					@Override
					protected void onPreExecute() {
						// The start and end notifications bracket the background work, so the main
						// object is told when a refresh begins and ends.
						mIHm.notifyStartAction();
					}
					
					@Override
					protected Boolean doInBackground(Void... params) {
						// The device updates run on the background thread, not on the thread that
						// posted the runnable.
						refreshDevicesStatus();
						return true;
					}
					
					@Override
					protected void onPostExecute(Boolean dummy) {
						// The task reposts itself only while mRefreshing is still set, so a
						// stopRefresh call made during the task ends the loop after the current
						// cycle. The four-second delay matches the one used in startRefresh.
						mIHm.notifyEndAction();
						
						// If refreshing
						if (mRefreshing) {
							// Then, relaunch another task with the correct interval value
							mRefreshHandler.postDelayed(mRefreshRunnable,
									4 * 1000);
						}
						
						// refreshThread is cleared only after the next run has been posted. That
						// run is delayed, so it finds refreshThread null and starts a new task.
						refreshThread = null;
					}
				};
				
				refreshThread.launch();
			}
		}
	};	

	/**
	 * Starts the loop only if it is not already running, so repeated calls do not post the
	 * runnable twice. The first run comes four seconds after the call.
	 */
	@Override
	public void startRefresh() {
		if (!mRefreshing)
        {
			// The handler is created on first use. Handler() binds to the Looper of the calling
			// thread, so that thread has to have one and is the thread where the runnable runs.
			if (mRefreshHandler == null)
				mRefreshHandler = new Handler();
        	mRefreshHandler.postDelayed(mRefreshRunnable, 4 * 1000);
            mRefreshing = true;
        }
	}
	
	@Override
	public void stopRefresh() {
		// Removing callbacks drops a run that is waiting in the queue. A task already executing
		// finishes, but it does not repost because mRefreshing is false by then.
		if ((mRefreshHandler != null) && (mRefreshRunnable) != null)
			mRefreshHandler.removeCallbacks(mRefreshRunnable);
		mRefreshing = false;
	}
	
	/**
	 * Player commands are refused: this returns false and leaves the player unchanged. The volume
	 * and progress handlers below do the same.
	 */
	@Override
	public boolean setPlayerAction(DevPlayer dcam, String action) {
		return false;
	}
	
	@Override
	public boolean setPlayerVolumeSliderValue(DevPlayer dcam, Double sval) {
		return false;
	}
	
	@Override
	public boolean setPlayerProgressSliderValue(DevPlayer dcam, Double sval) {
		return false;
	}
	
	@Override
	public boolean getCameraStreamCapability(DevCamera dcam) {
		// Streaming counts as available whenever the device has a non-empty stream URL. The
		// cameras built in getDevices all have one.
		return !dcam.getURL().equals("");
	}

	@Override
	public boolean getCameraSnapshotCapability(DevCamera dcam) {
		// Snapshots are available whenever the device returns a snapshot request object at all.
		return dcam.getSnapshotURL() != null;
	}
	
	@Override
	public HashMap<String, String> getCameraSnapshotHeaders(DevCamera dcam) {
		// No extra request headers are sent with snapshots.
		return null;
	}
	
	@Override
	public HttpGet getCameraSnapshotURL(DevCamera dcam) {
		// The device already holds the snapshot request object, and it is returned as is.
		return dcam.getSnapshotURL();
	}
	
	@Override
	public String getCameraURL(DevCamera dcam) {
		return dcam.getURL();
	}

	@Override
	public void clearCache() {
		// No cache to clear in the demo mode
	}

	/**
	 * Makes up a random-walk series for a graphable device between from and to. A device type or
	 * dimension number that does not match a branch gets an empty list. The time step is a 250th
	 * of the span, and the loop includes the end time. For example, from 0 to 1000 ms gives a step
	 * of 4 and points at 0, 4, …, 1000, which is 251 points. If to is before from, the step is 1
	 * and the loop never runs.
	 */
	@Override
	public List<Entry<Long, Double>> getGraphableValues(IHDevice dev, int i, Date from, Date to) {
		List<Entry<Long, Double>> resultlist = new ArrayList<Entry<Long, Double>>();
		// Time step between points, at least 1 ms so the loops always advance
        Long nPoints = Math.max(1L, (to.getTime() - from.getTime()) / 250);
        Random dgen = new Random();

        // Temperature is the only walk with no clamp, so it can drift below zero. It starts from a
        // whole value of 0 to 28. nextInt(1) always returns 0, so each move is a fraction below 1,
        // either up or down.
        if (dev instanceof DevTemperature || (dev instanceof DevTempHygro && i == 1)) {
        	Double cValue = 0.0;
        	cValue += dgen.nextInt(29);
    		for (long ctime = from.getTime(); ctime <= to.getTime(); ctime += nPoints) {
				if (dgen.nextBoolean()) {
					cValue += dgen.nextDouble() + dgen.nextInt(1);
				} else {
					cValue -= dgen.nextDouble() + dgen.nextInt(1);
				}
	    		resultlist.add(new java.util.AbstractMap.SimpleEntry<Long, Double>(ctime, cValue));
    		}
        } else if (dev instanceof DevHygrometry || (dev instanceof DevTempHygro && i == 4)) {
        	Double cValue = 0.0;
        	cValue += 20 + dgen.nextInt(50);
    		for (long ctime = from.getTime(); ctime <= to.getTime(); ctime += nPoints) {
				if (dgen.nextBoolean()) {
					cValue += dgen.nextInt(5);
				} else {
					cValue -= dgen.nextInt(5);
				}
				if (cValue < 0.0)
					cValue = 0.0;
	    		resultlist.add(new java.util.AbstractMap.SimpleEntry<Long, Double>(ctime, cValue));
    		}
        } else if (dev instanceof DevElectricity) {
        	Double cValue = 0.0;
    		cValue += 1200 + dgen.nextInt(100);
    		for (long ctime = from.getTime(); ctime <= to.getTime(); ctime += nPoints) {
				if (dgen.nextBoolean()) {
					cValue += dgen.nextInt(100);
				} else {
					cValue -= dgen.nextInt(100);
				}
				if (cValue < 0.0)
					cValue = 0.0;
	    		resultlist.add(new java.util.AbstractMap.SimpleEntry<Long, Double>(ctime, cValue));
    		}
        } else if (dev instanceof DevRain) {
        	Double cValue = 0.0;
    		cValue += 1.0 + dgen.nextDouble();
    		for (long ctime = from.getTime(); ctime <= to.getTime(); ctime += nPoints) {
				if (dgen.nextBoolean()) {
					cValue += dgen.nextDouble();
				} else {
					cValue -= dgen.nextDouble();
				}
				if (cValue < 0.0)
					cValue = 0.0;
	    		resultlist.add(new java.util.AbstractMap.SimpleEntry<Long, Double>(ctime, cValue));
    		}
        } else if (dev instanceof DevWind) {
        	Double cValue = 0.0;
    		cValue += 1.0 + dgen.nextDouble();
    		for (long ctime = from.getTime(); ctime <= to.getTime(); ctime += nPoints) {
				if (dgen.nextBoolean()) {
					cValue += dgen.nextInt(10) + dgen.nextDouble();
				} else {
					cValue -= dgen.nextInt(10) + dgen.nextDouble();
				}
				if (cValue < 0.0)
					cValue = 0.0;
	    		resultlist.add(new java.util.AbstractMap.SimpleEntry<Long, Double>(ctime, cValue));
    		}
        } else if (dev instanceof DevCO2) {
        	Double cValue = 0.0;
    		cValue += 400 + dgen.nextInt(800) + dgen.nextDouble();
    		for (long ctime = from.getTime(); ctime <= to.getTime(); ctime += nPoints) {
				if (dgen.nextBoolean()) {
					cValue += dgen.nextInt(50) + dgen.nextDouble();
				} else {
					cValue -= dgen.nextInt(50) + dgen.nextDouble();
				}
				if (cValue < 0.0)
					cValue = 0.0;
	    		resultlist.add(new java.util.AbstractMap.SimpleEntry<Long, Double>(ctime, cValue));
    		}
        } else if (dev instanceof DevPressure) {
        	Double cValue = 0.0;
    		cValue += 995 + dgen.nextInt(10) + dgen.nextDouble();
    		for (long ctime = from.getTime(); ctime <= to.getTime(); ctime += nPoints) {
				if (dgen.nextBoolean()) {
					cValue += dgen.nextInt(3) + dgen.nextDouble();
				} else {
					cValue -= dgen.nextInt(3) + dgen.nextDouble();
				}
				if (cValue < 0.0)
					cValue = 0.0;
	    		resultlist.add(new java.util.AbstractMap.SimpleEntry<Long, Double>(ctime, cValue));
    		}
        } else if (dev instanceof DevNoise) {
        	Double cValue = 0.0;
    		cValue += 39 + dgen.nextInt(5) + dgen.nextDouble();
    		for (long ctime = from.getTime(); ctime <= to.getTime(); ctime += nPoints) {
				if (dgen.nextBoolean()) {
					cValue += dgen.nextInt(3) + dgen.nextDouble();
				} else {
					cValue -= dgen.nextInt(3) + dgen.nextDouble();
				}
				if (cValue < 0.0)
					cValue = 0.0;
	    		resultlist.add(new java.util.AbstractMap.SimpleEntry<Long, Double>(ctime, cValue));
    		}
        } else if (dev instanceof DevLuminosity) {
        	Double cValue = 0.0;
    		cValue += 540 + dgen.nextInt(10) + dgen.nextDouble();
    		for (long ctime = from.getTime(); ctime <= to.getTime(); ctime += nPoints) {
				if (dgen.nextBoolean()) {
					cValue += dgen.nextInt(3) + dgen.nextDouble();
				} else {
					cValue -= dgen.nextInt(3) + dgen.nextDouble();
				}
				if (cValue < 0.0)
					cValue = 0.0;
	    		resultlist.add(new java.util.AbstractMap.SimpleEntry<Long, Double>(ctime, cValue));
    		}
        } else if (dev instanceof DevUV) {
        	Double cValue = 0.0;
    		cValue += 7.0 + dgen.nextInt(1);
    		for (long ctime = from.getTime(); ctime <= to.getTime(); ctime += nPoints) {
				if (dgen.nextBoolean()) {
					cValue += dgen.nextInt(2);
				} else {
					cValue -= dgen.nextInt(2);
				}
				if (cValue < 0.0)
					cValue = 0.0;
				if (cValue > 16.0)
					cValue = 16.0;
	    		resultlist.add(new java.util.AbstractMap.SimpleEntry<Long, Double>(ctime, cValue));
    		}
        }
        
        // Any other device, such as a DevTempHygro with an i other than 1 or 4, falls through
        // every branch and gets the empty list.
        return resultlist;
	}
}
