/*
 * Connects the app to a home-automation box through its REST API, both through the cloud service
 * and directly on the local network. getGroups and getDevices turn a definitions snapshot into
 * groups and devices. The snapshot comes from preferences or from the box through
 * getDefinitionsImpl, and each device keeps ZpLinks (cluster id, attribute id, attribute name) as
 * custom data. A Handler-driven runnable polls "lastlog/" and routes each value to devices whose
 * links name its cluster. The set and launch handlers find the right link and send the value
 * asynchronously. Every request goes through sendRequestToZipaboxRaw, which logs in again once
 * when a response is empty. getGroups must run before getDevices, because devices look their room
 * group up by id.
 */
package com.galnono.common.connectors;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.ZipaboxConfWizardActivity;
import com.galnono.common.conf.ZipaboxPrefsFragment;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.ILockHandler;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;
import com.galnono.common.connectors.interfaces.IRGBLightHandler;
import com.galnono.common.connectors.interfaces.ISceneHandler;
import com.galnono.common.connectors.interfaces.IShutterPositionHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.connectors.interfaces.IThermostatHandler;
import com.galnono.common.connectors.interfaces.IThermostatModeHandler;
import com.galnono.common.connectors.zipabox.AttributeDefinitionRest;
import com.galnono.common.connectors.zipabox.AttributeRest;
import com.galnono.common.connectors.zipabox.CameraRest;
import com.galnono.common.connectors.zipabox.ClusterEndpointRest;
import com.galnono.common.connectors.zipabox.RoomRest;
import com.galnono.common.connectors.zipabox.SceneRest;
import com.galnono.common.connectors.zipabox.ThermostatConfig;
import com.galnono.common.connectors.zipabox.ThermostatEndpointRest;
import com.galnono.common.connectors.zipabox.ThermostatPreset;
import com.galnono.common.connectors.zipabox.ThermostatRest;
import com.galnono.common.connectors.zipabox.UserSessionRest;
import com.galnono.common.connectors.zipabox.Zipabox;
import com.galnono.common.connectors.zipabox.ZpDefinitions;
import com.galnono.common.connectors.zipabox.ZpLastValue;
import com.galnono.common.connectors.zipabox.ZpLink;
import com.galnono.common.connectors.zipabox.ZpLinks;
import com.galnono.common.connectors.zipabox.ZpResponse;
import com.galnono.common.devices.ADevSensor;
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
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.DevRGBLightDim;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSiren;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDeviceActionFeedback;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

/**
 * Zipabox connector.
 */
public class IHConn_Zipabox extends IHConnector implements IDimmerHandler, IGraphableHandler, ILockHandler, IMultiSwitchHandler, IRGBLightHandler, ISceneHandler, IShutterPositionHandler, ISwitchHandler, IThermostatHandler, IThermostatModeHandler  {

	static final boolean FAKEDATA = true;
	static final String TAG = "IH_Conn_Zipabox";
	public static final String CONN_NAME = "Zipabox";
	public static final String CONN_SHORTNAME = "ZP";
	/**
	 * String resource id; getDescription resolves it through the context.
	 */
	public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_zipabox_description;
	public static final Class<?> CONN_WIZARD = ZipaboxConfWizardActivity.class;
	/**
	 * Drawable resource id that getIconBitmap decodes on each call.
	 */
	public static int CONN_ICON = AppResources.DrawableRes.system_zipabox;
	public static int CONN_PREFRESOURCE = AppResources.LayoutIds.prefs_zipabox;
	
	/**
	 * Maps graph attribute type ids to attribute names, and getGraphableValues uses it to pick a
	 * device link by name suffix.
	 */
	private static final Map<Integer, String> attributes = createAttributes();

	/**
	 * JSON text of the current definitions, taken from preferences or from a fetch; savePrefs
	 * writes it back under "zipabox_definitions" and clearCache nulls it.
	 */
	private String strZpDefinitions;

	// User data
	private String zipaboxLogin;
	/**
	 * Kept as typed; login and testConnectionAndGetBoxes only ever send it SHA-1 hashed together
	 * with a server nonce.
	 */
	private String zipaboxPass;
	private String zipaboxIp;
	/**
	 * Part of the unique-id prefix, and login checks that the box selected by this serial echoes
	 * the same serial.
	 */
	private String zipaboxSerial;
	/**
	 * When true, devices with no room (room <= 0), and all scenes and cameras, go into the default
	 * group; when false, all of them are skipped.
	 */
	private boolean zipaboxShowNoroom;
	/**
	 * A value below 500 turns periodic refresh off, because both startRefresh and the refresh
	 * task's onPostExecute test for >= 500.
	 */
	private int refreshRate;		// in milliseconds

	// Internal references and data
	private int zpSocketTimeout = 30000;
	/**
	 * Null means not loaded; getDevices and getGroups both load it on demand when it is null.
	 */
	private ZpDefinitions zpDefinitions = null;
	/**
	 * Created lazily in startRefresh, so it binds to the looper of the thread that first starts
	 * the refresh.
	 */
	private Handler mRefreshHandler = null;
	/**
	 * When true, getDefinitions ignores the preference cache; it is cleared only after a
	 * successful network fetch.
	 */
	private boolean mForceFullDataReload = false;


	/**
	 * Same as the two-argument form with a null unique id, which the base class receives
	 * unchanged.
	 */
	public IHConn_Zipabox(IHMain im) {
		this(im, null);
	}

	/**
	 * Settings come from a SharedPreferences file named after mUniqueId, so each connector
	 * instance has its own login, box serial and cache.
	 */
	public IHConn_Zipabox(IHMain im, String uniqueID) {
		super(im, uniqueID);

		prefFragmentClass =  ZipaboxPrefsFragment.class;

		// Load preferences
		SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
		zipaboxLogin = settings.getString("zipabox_login", "");
		zipaboxPass = settings.getString("zipabox_password", "");
		// An empty IP makes getBaseURL fall back to the cloud URL.
		zipaboxIp = settings.getString("zipabox_ip", "");
		zipaboxSerial = settings.getString("zipabox_serial", "");
		zipaboxShowNoroom = settings.getBoolean("zipabox_shownoroom", true);
		this.setCommonParameters(settings);	// Set common parameters

		// Prefix is based on the zipabox serial
		this.mPrefix = "ZP_" + zipaboxSerial + "_";

		// get refresh rate
		refreshRate = readRefreshPref(settings, "zipabox_refresh", "5 seconds");
	}
	
	/**
	 * Builds devices from the definitions in the order scenes, lights, sensors, meters, cameras,
	 * thermostats. Unique ids follow prefix + "D_" + endpoint; with serial "42", endpoint "e1"
	 * becomes "ZP_42_D_e1". Group lookup uses ids made by getGroups, so an endpoint whose room
	 * group is missing is silently skipped. The COLOR and HSLIDER branches read and replace
	 * devices that are already registered, so the order of entries in the lights map changes how
	 * RGB lights are assembled.
	 */
	@SuppressWarnings("unused")
	@Override
	public void getDevices(boolean forceReload) throws ConnectorException {
		
		// Re-get devices definitions if necessary (new sensor paired, etc.)
		if (zpDefinitions == null || forceReload || mForceFullDataReload) {
			// getDefinitions can leave zpDefinitions null when both the cache and the fetch fail,
			// hence the check that follows.
			getDefinitions(forceReload);
		}
		if (zpDefinitions == null) 
			throw new ConnectorException(this, "Zipabox : Could not get devices infos.");

		// Reused across every section; each branch sets it again before use.
		IHDevice d = null;
		IHGroup hg;

		// List scenes
		if (zipaboxShowNoroom) {
			hg = mIHm.getOrCreateDefaultGroup();
			if (zpDefinitions.scenes != null) {
				for (String sceneId : zpDefinitions.scenes.keySet()) {
					SceneRest scn = zpDefinitions.scenes.get(sceneId);
					if (scn != null) {
						// Scene ids use "S_", so with serial "42" scene "7" becomes "ZP_42_S_7";
						// launchScene later reads the raw id back.
						d = new DevScene(this, mPrefix + "S_" + sceneId);
						d.setSystemName(scn.name);
						d.setRawId(sceneId);
						d.addGroup(hg);
						this.mIHm.addDevice(d);
					}
				}
			}
		}

		// List switchs/dimmers/shutters/locks
		if (zpDefinitions.lights != null) {
			for (String dataId : zpDefinitions.lights.keySet()) {
				ClusterEndpointRest dinfos = zpDefinitions.lights.get(dataId);
				if (dinfos != null) {
					// A null offline flag counts as online, so only an explicit true skips the
					// endpoint.
					if (dinfos.offline != null && dinfos.offline)
						continue;
					
					// Check room/group
					hg = null;
					// A positive room maps to group prefix + "G_" + room as created by getGroups;
					// room 0 or less falls to the default group only when showing unroomed devices
					// is on.
					if (dinfos.room > 0) {
						hg = mIHm.findGroupFromUniqueID(mPrefix + "G_" + String.valueOf(dinfos.room));
					} else if (zipaboxShowNoroom) {
						hg = mIHm.getOrCreateDefaultGroup();
					}
					if (hg == null) continue;

					// Check type
					d = null;
					AttributeRest rgbElement = null, valueElement = null;
					// Only SWITCH endpoints with an "actuator..." or "virtual.http" icon become
					// switches, and anti-flip-flop is enabled on them; the "state" attribute may
					// be absent, leaving the device with no link.
					if (dinfos.uiType.equalsIgnoreCase("SWITCH") && (dinfos.iconType.startsWith("actuator")  || dinfos.iconType.equalsIgnoreCase("virtual.http"))) {
						d = new DevSwitch(this, mPrefix + "D_" + dinfos.endpoint);
						((DevSwitch)d).setAntiFlipFlop(true);
						valueElement = dinfos.getAttributeByName("state");
					} else if (dinfos.uiType.equalsIgnoreCase("SWITCH") && dinfos.iconType.equalsIgnoreCase("sensor.door")) {
						d = new DevLock(this, mPrefix + "D_" + dinfos.endpoint);
						valueElement = dinfos.getAttributeByName("state");
					} else if (dinfos.uiType.equalsIgnoreCase("COLOR")) {
						// A device with this endpoint id may already exist from an earlier HSLIDER
						// entry. If it is dimmable it is removed, and its links are reused so the
						// new RGB device keeps the intensity link.
						d = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + dinfos.endpoint);
						ZpLinks links;
						if (d == null || !(d instanceof IDimmableDevice)) {
							d = null;
							links = new ZpLinks();
						} else {
							mIHm.delDevice(d);
							links = (ZpLinks) d.getCustomData();
						}
						// From here d is built fresh. The old dimmer, if any, is already removed,
						// and its links carry over through the links variable.
						d = null;
						rgbElement = dinfos.getAttributeByName("red");
						valueElement = null;
						AttributeRest gE = dinfos.getAttributeByName("green");
						AttributeRest bE = dinfos.getAttributeByName("blue");
						// All three colour attributes are needed; otherwise no device is made for
						// this entry.
						if (rgbElement != null && gE != null && bE != null) {
							d = new DevRGBLightDim(this, mPrefix + "D_" + dinfos.endpoint);
							((DevRGBLightDim)d).setLinkDimToStatus(false);
							// Link R, G, B attributes
							links.add(new ZpLink(dinfos.id, rgbElement.id, rgbElement.definition != null ? rgbElement.definition.name : rgbElement.name));
							links.add(new ZpLink(dinfos.id, gE.id, gE.definition != null ? gE.definition.name : gE.name));
							links.add(new ZpLink(dinfos.id, bE.id, bE.definition != null ? bE.definition.name : bE.name));
							// Custom data is set here, so the null check before adding the device
							// keeps these links instead of the empty set made there.
							d.setCustomData(links);
						}
					} else if (dinfos.uiType.equalsIgnoreCase("HSLIDER")) {
						// Shade and shutter icons give an inverted, dimmable shutter without pulse
						// or stop support, driven by the "value" attribute.
						if (dinfos.iconType.equalsIgnoreCase("actuator.shade") || dinfos.iconType.equalsIgnoreCase("actuator.shutters")) {
							d = new DevShutter(this, mPrefix + "D_" + dinfos.endpoint);
							valueElement = dinfos.getAttributeByName("value");
							((DevShutter)d).setInverted(true);
							((DevShutter)d).setDimCapable(true);
							((DevShutter)d).setPulseCapable(false);
							((DevShutter)d).setStopCapable(false);
						} else if (dinfos.iconType.equalsIgnoreCase("actuator.siren")) {
							// Sirens keep a "value" link, but updateDevice and
							// setMultiSwitchStatus work through a link named "SIREN STATUS".
							d = new DevSiren(this, mPrefix + "D_" + dinfos.endpoint);
							valueElement = dinfos.getAttributeByName("value");
						} else if (!dinfos.iconType.equalsIgnoreCase("actuator.radiator") && dinfos.iconType.startsWith("actuator") || dinfos.iconType.equalsIgnoreCase("virtual.http")) {
							valueElement = dinfos.getAttributeByName("value");
							// If a dimmable device already exists for this endpoint, for example
							// the RGB light built from a COLOR entry, its value link is appended
							// to that device and no new device is made.
							IHDevice d_even = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + dinfos.endpoint);
							ZpLinks links;
							if (d_even != null && d_even instanceof IDimmableDevice) {
								links = (ZpLinks) d_even.getCustomData();
								links.add(new ZpLink(dinfos.id, valueElement.id, valueElement.definition != null ? valueElement.definition.name : valueElement.name));
								d = null;
							} else {
								// New dimmer; its value link is added in the common creation step
								// below.
								d = new DevDimmer(this, mPrefix + "D_" + dinfos.endpoint);
								links = null;
								((DevDimmer)d).setLinkDimToStatus(false);
								((DevDimmer)d).setAntiFlipFlop(true);
							}
						} else {
							// Other HSLIDER icons, the radiator among them, produce no device.
							valueElement = null;
							continue;
						}
					} else {
						valueElement = null;
						continue;
					}

					// Create device
					if (d != null) {
						// Holds only the value link. It is applied only when the device has no
						// custom data yet, so RGB devices keep their colour links.
						ZpLinks links = new ZpLinks();
						if (valueElement != null) {
							links.add(new ZpLink(dinfos.id, valueElement.id, valueElement.definition != null ? valueElement.definition.name : valueElement.name));
						}
						d.setSystemName(dinfos.name);
						d.setRawId(dinfos.endpoint);
						d.setDescription(dinfos.description);
						d.addGroup(hg);
						if (d.getCustomData() == null) {
							d.setCustomData(links);
						}
						// Devices with the same unique id as an earlier run are added again here;
						// what addDevice does with duplicates depends on IHMain.
						mIHm.addDevice(d);
					}
				}
			}
		}

		// Sensors list
		if (zpDefinitions.sensors != null) {
			for (String dataId : zpDefinitions.sensors.keySet()) {
				ClusterEndpointRest dinfos = zpDefinitions.sensors.get(dataId);
				if (dinfos != null) {
					if (dinfos.offline != null && dinfos.offline)
						continue;

					// Check room/group
					hg = null;
					if (dinfos.room > 0) {
						hg = mIHm.findGroupFromUniqueID(mPrefix + "G_" + String.valueOf(dinfos.room));
					} else if (zipaboxShowNoroom) {
						hg = mIHm.getOrCreateDefaultGroup();
					}
					if (hg == null) continue;

					// Check type
					d = null;
					AttributeRest stateElement = null;
					// Sensors are chosen by icon type under uiType SENSOR. Light and motion icons
					// both become motion sensors, and the final SENSOR branch turns any other icon
					// into a motion sensor too.
					if (dinfos.uiType.equalsIgnoreCase("SENSOR") && (dinfos.iconType.equalsIgnoreCase("sensor.light") || dinfos.iconType.equalsIgnoreCase("sensor.motion"))) {
						d = new DevMotion(this, mPrefix + "D_" + dinfos.endpoint);
						stateElement = dinfos.getAttributeByName("state");
					} else if (dinfos.uiType.equalsIgnoreCase("SENSOR") && (dinfos.iconType.equalsIgnoreCase("sensor.door") || dinfos.iconType.equalsIgnoreCase("sensor.window"))) {
						d = new DevDoor(this, mPrefix + "D_" + dinfos.endpoint); 
						stateElement = dinfos.getAttributeByName("state");
					} else if (dinfos.uiType.equalsIgnoreCase("SENSOR") && dinfos.iconType.equalsIgnoreCase("virtual.http")) {
						d = new DevMotion(this, mPrefix + "D_" + dinfos.endpoint); 
						stateElement = dinfos.getAttributeByName("state");
					} else if (dinfos.uiType.equalsIgnoreCase("SENSOR") && dinfos.iconType.equalsIgnoreCase("sensor.fire")) {
						// Alarm-type sensors start as not tripped and with a known status until
						// the first refresh sets their real state.
						d = new DevSmoke(this, mPrefix + "D_" + dinfos.endpoint);
						stateElement = dinfos.getAttributeByName("state");
						((DevSmoke)d).setTripped(false);
						((DevSmoke)d).setStatusUnknown(false);
					} else if (dinfos.uiType.equalsIgnoreCase("SENSOR") && dinfos.iconType.equalsIgnoreCase("sensor.co")) {
						d = new DevCO2Alert(this, mPrefix + "D_" + dinfos.endpoint);
						stateElement = dinfos.getAttributeByName("state");
						((DevCO2Alert)d).setTripped(false);
						((DevCO2Alert)d).setStatusUnknown(false);
					} else if (dinfos.uiType.equalsIgnoreCase("SENSOR") && dinfos.iconType.equalsIgnoreCase("sensor.flood")) {
						d = new DevFlood(this, mPrefix + "D_" + dinfos.endpoint);
						stateElement = dinfos.getAttributeByName("state");
						((DevFlood)d).setTripped(false);
						((DevFlood)d).setStatusUnknown(false);
					} else if (dinfos.uiType.equalsIgnoreCase("SENSOR")) {
						d = new DevMotion(this, mPrefix + "D_" + dinfos.endpoint);
						stateElement = dinfos.getAttributeByName("state");
						((DevMotion)d).setTripped(false);
					} else continue;

					// Create device
					if (d != null) {
						// Sensors always get a fresh link set, so only the "state" link survives a
						// rebuild.
						ZpLinks links = new ZpLinks();
						if (stateElement != null)
							links.add(new ZpLink(dinfos.id, stateElement.id, stateElement.definition != null ? stateElement.definition.name : stateElement.name));
						d.setSystemName(dinfos.name);
						d.setRawId(dinfos.endpoint);
						d.setDescription(dinfos.description);
						d.addGroup(hg);
						d.setCustomData(links);
						mIHm.addDevice(d);
					}
				}
			}
		}

		// Meters list
		if (zpDefinitions.meters != null) {
			for (String dataId : zpDefinitions.meters.keySet()) {
				ClusterEndpointRest dinfos = zpDefinitions.meters.get(dataId);
				if (dinfos != null) {
					if (dinfos.offline != null && dinfos.offline)
						continue;

					// Check room/group
					hg = null;
					if (dinfos.room > 0) {
						hg = mIHm.findGroupFromUniqueID(mPrefix + "G_" + String.valueOf(dinfos.room));
					} else if (zipaboxShowNoroom) {
						hg = mIHm.getOrCreateDefaultGroup();
					}
					// Meters without attributes have nothing to expose and are skipped along with
					// those without a group.
					if (hg == null || dinfos.attributes == null || dinfos.attributes.size() <= 0) continue;

					// Create a device for each wanted attribute
					for (AttributeRest dmetr : dinfos.attributes.values()) {
						AttributeDefinitionRest info = dmetr.definition;
						if (info == null) continue;
						int attributeInternalType = -1;
						ADevSensor sensor = null;
						String devName = dinfos.name;
						boolean willBeAdded = true;

						// endsWith lets prefixed attribute names match; the internal type ids 3
						// and 12 match keys of the attributes map used for graphs.
						if (info.name.endsWith("CURRENT_CONSUMPTION")) {
							attributeInternalType = 3;
							// The shared "_ELEC" device may have been made by the other
							// consumption attribute; if found, it is updated in place and
							// willBeAdded stays false so it is not added twice.
							sensor = (DevElectricity) mIHm.findDeviceFromUniqueID(mPrefix + "D_" + dinfos.endpoint + "_ELEC");
							if (sensor == null) {
								sensor = new DevElectricity(this, mPrefix + "D_" + dinfos.endpoint + "_ELEC");	// Target another device? Create new
							} else willBeAdded = false;
							// The current-consumption link is also copied onto a DevSwitch that
							// has the endpoint's own id, so updateDevice can set its current
							// power.
							IHDevice theTarget = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + dinfos.endpoint);
							if (theTarget != null && theTarget instanceof DevSwitch) {
								ZpLinks links = (ZpLinks) theTarget.getCustomData();
								if (links == null) links = new ZpLinks();
								links.add(new ZpLink(dinfos.id, dmetr.id, info.name));
								theTarget.setCustomData(links);
							}
						} else if (info.name.endsWith("CUMULATIVE_CONSUMPTION")) {
							attributeInternalType = 12;
							sensor = (DevElectricity) mIHm.findDeviceFromUniqueID(mPrefix + "D_" + dinfos.endpoint + "_ELEC");
							if (sensor == null) {
								sensor = new DevElectricity(this, mPrefix + "D_" + dinfos.endpoint + "_ELEC");	// Target another device? Create new
							} else willBeAdded = false;
						} else if (info.name.equalsIgnoreCase("TEMPERATURE")) {
							attributeInternalType = 1;
							// Sensor ids append the attribute name, for example
							// "ZP_42_D_e1_TEMPERATURE", so several attributes of one endpoint do
							// not collide.
							sensor = new DevTemperature(this, mPrefix + "D_" + dinfos.endpoint + "_" + info.name);
						} else if (info.name.equalsIgnoreCase("HUMIDITY")) {
							attributeInternalType = 4;
							sensor = new DevHygrometry(this, mPrefix + "D_" + dinfos.endpoint + "_" + info.name);
						} else if (info.name.equalsIgnoreCase("LUMINANCE")) {
							attributeInternalType = 13;
							sensor = new DevLuminosity(this, mPrefix + "D_" + dinfos.endpoint + "_" + info.name);
						} else if (info.name.equalsIgnoreCase("PRESSURE")) {
							attributeInternalType = 6;
							sensor = new DevPressure(this, mPrefix + "D_" + dinfos.endpoint + "_" + info.name);
						} else {
							// Any other attribute gets type 11 and a name such as "Meter -
							// VOLTAGE". It links by the attribute's own name here and by the
							// definition name below, so it ends up with two links.
							attributeInternalType = 11;
							if (dinfos.iconType != null && dinfos.iconType.equalsIgnoreCase("meter.temperature"))
								sensor = new DevTemperature(this, mPrefix + "D_" + dinfos.endpoint + "_" + info.name);
							else
								sensor = new DevGenericSensor(this, mPrefix + "D_" + dinfos.endpoint + "_" + info.name);
							devName += " - " + info.name;
							ZpLinks links = (ZpLinks) sensor.getCustomData();
							if (links == null) links = new ZpLinks();
							links.add(new ZpLink(dinfos.id, dmetr.id, dmetr.name));
							sensor.setCustomData(links);
						}

						// Create device
						if (sensor != null) {
							// Reusing existing links lets a shared "_ELEC" device collect one link
							// per consumption attribute.
							ZpLinks links = (ZpLinks) sensor.getCustomData();
							if (links == null) links = new ZpLinks();
							links.add(new ZpLink(dinfos.id, dmetr.id, info.name));
							sensor.setSystemName(devName);
							sensor.setRawId(dinfos.endpoint);
							sensor.setDescription(dinfos.description);
							sensor.addGroup(hg);
							sensor.setCustomData(links);
							// The unit is passed on only when the box gives a non-empty one.
							if (info.unit != null && !info.unit.equals("")) {
								sensor.updateUnitFromBox(attributeInternalType, info.unit);
							}
							// One graph dimension per attribute, so a shared "_ELEC" device
							// receives one for each consumption attribute it collects.
							sensor.addGraphDimension(new GraphDimension(sensor, 1, attributeInternalType));
							if (willBeAdded)
								mIHm.addDevice(sensor);
						}
					}
				}
			}
		}
		
		// Cameras list
		if (zipaboxShowNoroom) {
			// Cameras have no room here; they all go to the default group, and only when unroomed
			// devices are shown.
			hg = mIHm.getOrCreateDefaultGroup();
			if (zpDefinitions.cameras != null) {
				for (String camId : zpDefinitions.cameras.keySet()) {
					CameraRest cinfos = zpDefinitions.cameras.get(camId);
					if (cinfos != null) {
						DevCamera d_cam = new DevCamera(this, mPrefix + "D_" + camId);
						// Snapshot and stream URLs that are empty or contain "UNKNOWN" are left
						// unset on the device.
						if (cinfos.snapshot != null && cinfos.snapshot.length() > 0)
							if (!cinfos.snapshot.contains("UNKNOWN"))
								d_cam.setSnapshotURL(cinfos.snapshot);
						if (cinfos.mjpegUrl != null && cinfos.mjpegUrl.length() > 0)
							if (!cinfos.mjpegUrl.contains("UNKNOWN"))
								d_cam.setURL(cinfos.mjpegUrl);
						// Credentials are passed through as given, null included.
						d_cam.setAuth(cinfos.username, cinfos.password);
						d_cam.setSystemName(cinfos.name);
						d_cam.setRawId(camId);
						d_cam.addGroup(hg);
						mIHm.addDevice(d_cam);
					}
				}
			}
		}

		// Thermostats list
		if (zpDefinitions.thermostats != null) {
			for (String dataId : zpDefinitions.thermostats.keySet()) {
				ThermostatRest dinfos = zpDefinitions.thermostats.get(dataId);
				ThermostatConfig config = dinfos.config;
				Map<String, ThermostatEndpointRest> endpoints = dinfos.endpoints;
				// A thermostat needs config plus both the "MASTER" and "HEATING" endpoints, or it
				// is skipped.
				if (dinfos != null && config != null && endpoints != null && endpoints.containsKey("MASTER") && endpoints.containsKey("HEATING")) {
					// Check room/group
					hg = null;
					// Thermostats take their room from the config fetched separately in
					// getDefinitionsImpl.
					if (config.room > 0) {
						hg = mIHm.findGroupFromUniqueID(mPrefix + "G_" + String.valueOf(config.room));
					} else if (zipaboxShowNoroom) {
						hg = mIHm.getOrCreateDefaultGroup();
					}
					if (hg == null) continue;
					
					// Create device
					d = new DevThermostat(this, mPrefix + "D_" + dataId);
					((DevThermostat)d).setDualSetPointsCapable(false);
					// Thermostat links use the endpoint uuid as cluster id and -1 as attribute id,
					// because updateDevice matches them on cluster and on the attribute names
					// "preset", "target" and "actual".
					ZpLinks links = new ZpLinks();
					if (config.presets != null && config.presets.size() > 0) {
						((DevThermostat)d).setModeCapable(true);
						HashMap<String, CustomAction> mapOfPresets = new HashMap<String, CustomAction>();
						for (ThermostatPreset oPr: config.presets) {
							// Presets whose names start with "Today" are left out, and each
							// remaining preset uses its name as both action id and label, which
							// setThermostatMode then sends back.
							if (oPr.name != null && !oPr.name.startsWith("Today"))
								mapOfPresets.put(oPr.name, new CustomAction(oPr.name, oPr.name));
						}
						((DevThermostat)d).setAvailableModes(mapOfPresets);
						// The preset link exists only when presets are configured.
						links.add(new ZpLink(endpoints.get("MASTER").uuid, -1, "preset"));
					}
					links.add(new ZpLink(endpoints.get("HEATING").uuid, -1, "target"));
					links.add(new ZpLink(endpoints.get("HEATING").uuid, -1, "actual"));
					d.setSystemName(dinfos.name);
					// The uuid becomes the raw id that setThermostatMode and setThermostatSetPoint
					// put into their URLs.
					d.setRawId(dinfos.uuid);
					d.setDescription(config.description);
					d.addGroup(hg);
					d.setCustomData(links);
					this.mIHm.addDevice(d);
				}
			}
		}
		
		// Counts every device now registered for this connector, including ones from earlier runs.
		this.setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
		this.mShouldReload = false;
	}
	
	/**
	 * Loads definitions if needed, then creates one group per room with id prefix + "G_" + room
	 * id, which getDevices looks up later.
	 */
	@Override
	public void getGroups(boolean forceReload) throws ConnectorException {
		IHUtils.logInfo(TAG, "getGroups " + zpDefinitions + " - " + forceReload + " - " + mForceFullDataReload);
		if (zpDefinitions == null || forceReload || mForceFullDataReload) {
    		getDefinitions(forceReload);
    	}
    	if (zpDefinitions == null || zpDefinitions.rooms == null) return;
    	for (String roomId : zpDefinitions.rooms.keySet()) {
    		RoomRest room = zpDefinitions.rooms.get(roomId);
    		IHUtils.logInfo(TAG, "getGroups found room '" + room.name + "'");
    		// The room keyed "-1" gets no group; devices in it fall under the room <= 0 rule only
    		// if their own room field says so.
    		if (roomId.equals("-1")) continue;
    		IHGroup hg = new IHGroup(mIHm, mPrefix + "G_" + roomId, this);
    		hg.setName(room.name);
    		mIHm.addGroup(hg);
    	}
	}
	
	/**
	 * Tries the preference cache unless a reload is forced, then falls back to the box. It returns
	 * true only after a network fetch, and a cache hit returns false, so callers test
	 * zpDefinitions instead of the result.
	 */
	@SuppressWarnings("unused")
	private boolean getDefinitions(boolean forceReload) throws ConnectorException {
		ObjectMapper jsonMapper = IHUtils.createJsonMapper();	
		// Cleared first, so a failed cache read and a failed fetch both leave it null.
		zpDefinitions = null;
 
		// Load serialized data from preferences (if possible)
		if (!forceReload && !mForceFullDataReload) {
			SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
			strZpDefinitions = settings.getString("zipabox_definitions", "");
			if (!strZpDefinitions.equals("")) {
				IHUtils.logInfo(TAG, "Getting Definitions from prefs...");
				try {
	    			// A cache entry that does not parse is only logged, and the code then falls
	    			// through to a fetch from the box.
	    			zpDefinitions = jsonMapper.readValue(strZpDefinitions, ZpDefinitions.class);
	    		} catch (Exception e) {
	    			IHUtils.logError(TAG, "Error getting Definitions from preference");
	    		}
			}
		}
		
		// Otherwise, build them again
		if (zpDefinitions == null) {
			zpDefinitions = getDefinitionsImpl();
			if (zpDefinitions != null) {
				// Keep JSON string
				strZpDefinitions = zpDefinitions.jsonContent;
				mForceFullDataReload = false;
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Makes one "lastlog/" request and then, for each device, each link and each value, hands
	 * every value whose cluster equals the link's cluster (ignoring case) to updateDevice, which
	 * filters by attribute. A device with two links to one cluster gets matching values applied
	 * twice.
	 */
	private void refreshDevicesStatus() throws Exception {
    	List<IHDevice> devices = mIHm.getDevicesFromConnector(this);
    	if (devices == null || devices.size() <= 0) return;

    	ObjectMapper jsMapper = IHUtils.createJsonMapper();
		try {
			// A null response, after any re-login attempt has failed, counts as an error.
			String strJs = sendGetRequestToZipabox("lastlog/", null, false);
			if (strJs == null)
				throw new Exception(mIHm.getContext().getString(AppResources.StringRes.error_zipabox_data));
			List<ZpLastValue> lastValues = jsMapper.readValue(strJs,  new TypeReference<List<ZpLastValue>>(){});
			// An empty list changes nothing and is not treated as an error.
			if (lastValues == null || lastValues.size() <= 0) return;
			
			// Is device listed in last values list? -> Update it
			for (IHDevice idevice : devices) {
				if (idevice.getCustomData() != null) {
					for (ZpLink link : (ZpLinks)(idevice).getCustomData()) { 
						for (ZpLastValue newval : lastValues) {
							if (newval.cluster != null && newval.cluster.equalsIgnoreCase(link.getClusterId())) {
								updateDevice(idevice, newval, link);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, parse errors included, is rethrown as one generic message, which the
			// refresh task logs.
			IHUtils.logErrorWithThrowable(TAG, "Error getting last status", e);
			throw new Exception(mIHm.getContext().getString(AppResources.StringRes.error_zipabox_data));
		}
	}
	
	/**
	 * Applies one attribute value to a device, dispatching on the device class. The branch order
	 * matters: DevRGBLightDim is tested before DevDimmer, and DevDimmer before DevSwitch. Values
	 * that are not numbers stop the update and leave the last-changed time untouched.
	 */
	private void updateDevice(IHDevice device, ZpLastValue newval, ZpLink link) {
		try {
			String attribute = newval.attribute;
			String value = newval.value;
			// A null value only moves the last-changed time forward.
			if (value == null) {
				device.setLastChanged(newval.timestamp);
				return;
			}
			if(device instanceof DevRGBLightDim) {	// IDimmableDevice
				// The current colour is split into channels, one channel is replaced, and the
				// colour is rebuilt with alpha 255. With colour 0x102030 and red "255" the result
				// is argb(255, 255, 32, 48); intensity updates rebuild the colour unchanged.
				int finalColor = (((DevRGBLightDim)device).getColor() == null) ? 0 : ((DevRGBLightDim)device).getColor();
				int finalB = Color.blue(finalColor);
				int finalR = Color.red(finalColor);
				int finalG = Color.green(finalColor);
				if (attribute.equalsIgnoreCase("red")) {
					finalR = Integer.valueOf(value);
				} else if (attribute.equalsIgnoreCase("blue")) {
					finalB = Integer.valueOf(value);
				} else if (attribute.equalsIgnoreCase("green")) {
					finalG = Integer.valueOf(value);
				} else if (attribute.equalsIgnoreCase("INTENSITY") || attribute.equalsIgnoreCase("value")) {
					((DevRGBLightDim)device).setDimValue(Integer.valueOf(Integer.parseInt(value)));
					((DevRGBLightDim)device).setStatus(Integer.parseInt(value) <= 0 ? false : true);
				}
				IHUtils.logDebug(TAG, "updateDevice : rgblight " + device.getUniqueId() + " " + attribute + " set to " + value);
				((DevRGBLightDim)device).setColorARGBValue(Integer.valueOf(Color.argb(255, finalR, finalG, finalB)));
			} else if (device instanceof DevDimmer) {

				// Check how to interpret the 'state' attribute
				ZpLink intLink = null;
				// Whether the device also has an intensity or value link decides how "state" is
				// read.
				ZpLinks links = (ZpLinks) device.getCustomData();
				if (links != null) {
					intLink = links.getLinkByAttrName("INTENSITY");
					if (intLink == null) 
						intLink = links.getLinkByAttrName("value");
				}

				// With no intensity link, "state" carries the level: "40" sets dim 40 and on, and
				// "0" sets off.
				if (attribute.equalsIgnoreCase("state") && intLink == null) {
					((DevDimmer)device).setDimValue(Integer.valueOf(Integer.parseInt(value)));
					((DevDimmer)device).setStatus(Integer.parseInt(value) <= 0 ? false : true);
				} else if (attribute.equalsIgnoreCase("state")) {
					((DevDimmer)device).setStatus(Boolean.valueOf(value));
				} else if (attribute.equalsIgnoreCase("CURRENT_CONSUMPTION")) {
					((DevDimmer)device).setCurPower(Double.valueOf(value));
				} else if (attribute.equalsIgnoreCase("INTENSITY") || attribute.equalsIgnoreCase("value") || attribute.equalsIgnoreCase("LEVEL")) {
					((DevDimmer)device).setDimValue(Integer.valueOf(Integer.parseInt(value)));
					((DevDimmer)device).setStatus(Integer.parseInt(value) <= 0 ? false : true);
				}
				IHUtils.logDebug(TAG, "updateDevice : dimmer " + device.getUniqueId() + " " + attribute + " set to " + value);
			} else if (device instanceof DevSwitch) {
				if (attribute.equalsIgnoreCase("state")) {
					((DevSwitch)device).setStatus(Boolean.valueOf(value));
				} else if (attribute.equalsIgnoreCase("CURRENT_CONSUMPTION")) {
					((DevSwitch)device).setCurPower(Double.valueOf(value));
				}
				IHUtils.logDebug(TAG, "updateDevice : switch " + device.getUniqueId() + " set to " + value);
			} else if (device instanceof DevLock && attribute.equalsIgnoreCase("state")) {
				((DevLock)device).setStatus(Boolean.valueOf(value));
				IHUtils.logDebug(TAG, "updateDevice : lock " + device.getUniqueId() + " set to " + value);
			} else if (device instanceof DevHygrometry && attribute.equalsIgnoreCase("HUMIDITY")) {
				((DevHygrometry)device).setValue(Double.valueOf(value));
				IHUtils.logDebug(TAG, "updateDevice : hygrometry " + device.getUniqueId() + " set to " + value);
			} else if (device instanceof DevTemperature && (attribute.contains("TEMPERATURE") || attribute.equalsIgnoreCase(link.getAttrName()))) {
				((DevTemperature)device).setValue(Double.valueOf(value));
				IHUtils.logDebug(TAG, "updateDevice : temperature " + device.getUniqueId() + " set to " + value);
			} else if (device instanceof DevLuminosity && attribute.equalsIgnoreCase("LUMINANCE")) {
				((DevLuminosity)device).setValue(Double.valueOf(value));
				IHUtils.logDebug(TAG, "updateDevice : luminosity " + device.getUniqueId() + " set to " + value);
			} else if (device instanceof DevShutter && (attribute.equalsIgnoreCase("POSITION") || attribute.equalsIgnoreCase("value"))) {
				((DevShutter)device).setPosition(Integer.valueOf(Integer.parseInt(value)));
				IHUtils.logDebug(TAG, "updateDevice : shutter " + device.getUniqueId() + " set to " + value);
			} else if (device instanceof DevDoor && attribute.equalsIgnoreCase("state")) {
				((DevDoor)device).setTripped(Boolean.valueOf(value));
				((DevDoor)device).setLastTrip(newval.timestamp);
				IHUtils.logDebug(TAG, "updateDevice : opened " + value);
			} else if (device instanceof DevMotion && attribute.equalsIgnoreCase("state")) {
				((DevMotion)device).setTripped(Boolean.valueOf(value));
				((DevMotion)device).setLastTrip(newval.timestamp);
				IHUtils.logDebug(TAG, "updateDevice : movement " + value);
			} else if (device instanceof DevSmoke && attribute.equalsIgnoreCase("state")) {
				((DevSmoke)device).setTripped(Boolean.valueOf(value));
				IHUtils.logDebug(TAG, "updateDevice : smoke " + device.getUniqueId() + " set to " + value);
			} else if (device instanceof DevCO2Alert && attribute.equalsIgnoreCase("state")) {
				((DevCO2Alert)device).setTripped(Boolean.valueOf(value));
				IHUtils.logDebug(TAG, "updateDevice : co2alert " + device.getUniqueId() + " set to " + value);
			} else if (device instanceof DevFlood && attribute.equalsIgnoreCase("state")) {
				((DevFlood)device).setTripped(Boolean.valueOf(value));
				IHUtils.logDebug(TAG, "updateDevice : flood " + device.getUniqueId() + " set to " + value);
			} else if (device instanceof DevElectricity) {
				if (attribute.endsWith("CURRENT_CONSUMPTION")) {
					((DevElectricity)device).setCurPower(Double.valueOf(value));
				} else if (attribute.endsWith("CUMULATIVE_CONSUMPTION")) {
					((DevElectricity)device).setConsoTotal(Double.valueOf(value));
				}
				IHUtils.logDebug(TAG, "updateDevice : electricity " + device.getUniqueId() + " " + attribute + " set to " + value);
			} else if (device instanceof DevGenericSensor && attribute.equalsIgnoreCase(link.getAttrName())) {
				((DevGenericSensor)device).setValue(value);
				IHUtils.logDebug(TAG, "updateDevice : generic sensor " + device.getUniqueId() + " " + attribute + " set to " + value);
			} else if (device instanceof DevThermostat) {
				if (attribute.equalsIgnoreCase("preset")) {
					((DevThermostat)device).setMode(value);
				} else if (attribute.equalsIgnoreCase("actual")) {
					((DevThermostat)device).setCurTemp(Double.valueOf(value));
				} else if (attribute.equalsIgnoreCase("target")) {
					((DevThermostat)device).setSetPoint(Double.valueOf(value));
				}
				IHUtils.logDebug(TAG, "updateDevice : generic sensor " + device.getUniqueId() + " " + attribute + " set to " + value);
			} else if (device instanceof DevSiren && attribute.equalsIgnoreCase("SIREN STATUS")) {
				// Levels map to bands: 0 off, 1 to 33 flash, 34 to 66 siren, 67 to 100 both;
				// negatives or values above 100 leave the status as it is.
				int intval = Integer.parseInt(value);
				if (intval == 0) {
					((DevMultiSwitch)device).setStatus(DevSiren.MODE_OFF);
				} else if (intval > 0 && intval <= 33) {
					((DevMultiSwitch)device).setStatus(DevSiren.MODE_FLASH);
				} else if (intval > 33 && intval <= 66) {
					((DevMultiSwitch)device).setStatus(DevSiren.MODE_SIREN);
				} else if (intval > 66 && intval <= 100) {
					((DevMultiSwitch)device).setStatus(DevSiren.MODE_BOTH);
				}
				IHUtils.logDebug(TAG, "updateDevice : siren " + device.getUniqueId() + " " + attribute + " set to " + value);
			}
			// Runs after every branch, including when no branch matched the device or the
			// attribute.
			device.setLastChanged(newval.timestamp);
		} catch (NumberFormatException nfe) {
			IHUtils.logWarning(TAG, "Could not parse value for device " + device.getUniqueId() + " " + device.getClass().getName());
		}
	}

	/**
	 * Fetches rooms, lights, meters, sensors, scenes and thermostats in turn over one HTTP client,
	 * which is closed in finally. A null response only leaves that category unset, while any parse
	 * or request exception aborts the whole fetch with a ConnectorException.
	 */
	private ZpDefinitions getDefinitionsImpl() throws ConnectorException {
		ZpDefinitions ret = new ZpDefinitions();
		ObjectMapper jsMapper = IHUtils.createJsonMapper();
 
		// Setup connection
		String strJs;
		// The shared client is passed to every request, so a re-login done by one request is
		// reused by the following ones.
		IHHttpClient httpChuck = new IHHttpClient(zpSocketTimeout, true, mIHm.getContext(), mPrefix);
		IHUtils.logInfo(TAG, "Getting Zipabox definitions...");

		try {
			// Rooms
			strJs = sendGetRequestToZipabox("rooms/", httpChuck, false);
			if (strJs != null) {
				Map<String, RoomRest> allRooms = jsMapper.readValue(strJs, new TypeReference<Map<String, RoomRest>>(){});
				if (allRooms != null) {
					ret.rooms = allRooms;
				}
			} else {
				IHUtils.logDebug(TAG, mIHm.getContext().getString(AppResources.StringRes.error_zipabox_data));
			}

			// Lights
			strJs = sendGetRequestToZipabox("lights/", httpChuck, false);
			if (strJs != null) {
				Map<String, ClusterEndpointRest> dataList = jsMapper.readValue(strJs, new TypeReference<Map<String, ClusterEndpointRest>>(){});
				if (dataList != null)
					ret.setLights(dataList);
			} else {
				IHUtils.logDebug(TAG, mIHm.getContext().getString(AppResources.StringRes.error_zipabox_data));
			}

			// Meters
			strJs = sendGetRequestToZipabox("meters/", httpChuck, false);
			if (strJs != null) {
				Map<String, ClusterEndpointRest> dataList = jsMapper.readValue(strJs, new TypeReference<Map<String, ClusterEndpointRest>>(){});
				if (dataList != null)
					ret.setMeters(dataList);
			} else {
				IHUtils.logDebug(TAG, mIHm.getContext().getString(AppResources.StringRes.error_zipabox_data));
			}

			// Sensors
			strJs = sendGetRequestToZipabox("sensors/", httpChuck, false);
			if (strJs != null) {
				Map<String, ClusterEndpointRest> dataList = jsMapper.readValue(strJs, new TypeReference<Map<String, ClusterEndpointRest>>(){});
				if (dataList != null)
					ret.setSensors(dataList);
			} else {
				IHUtils.logDebug(TAG, mIHm.getContext().getString(AppResources.StringRes.error_zipabox_data));
			}

			// Scenes
			strJs = sendGetRequestToZipabox("scenes/", httpChuck, false);
			if (strJs != null) {
				Map<String, SceneRest> allScenes = jsMapper.readValue(strJs, new TypeReference<Map<String, SceneRest>>(){});
				if (allScenes != null) {
					ret.scenes = allScenes;
				}
			} else {
				IHUtils.logDebug(TAG, mIHm.getContext().getString(AppResources.StringRes.error_zipabox_data));
			}

			// Thermostats
			strJs = sendGetRequestToZipabox("thermostats/", httpChuck, false);
			if (strJs != null) {
				Map<String, ThermostatRest> allThermostats = jsMapper.readValue(strJs, new TypeReference<Map<String, ThermostatRest>>(){});
				if (allThermostats != null) {
					for (String thermId : allThermostats.keySet()) {
						// Each thermostat needs a second request for its config; when that returns
						// null the config stays unset and getDevices later skips the thermostat.
						strJs = sendGetRequestToZipabox("thermostats/" + thermId + "/config", httpChuck, false);
						if (strJs == null) continue;
						ThermostatConfig tinfo = jsMapper.readValue(strJs, ThermostatConfig.class);
						allThermostats.get(thermId).config = tinfo;
					}
					ret.thermostats = allThermostats;
				}
			} else {
				IHUtils.logDebug(TAG, mIHm.getContext().getString(AppResources.StringRes.error_zipabox_data));
			}
			
			// Serialize to output string
			ret.jsonContent = jsMapper.writeValueAsString(ret);
		} catch (Exception e) {
			IHUtils.logErrorWithThrowable(TAG, "Error getting definitions list", e);
			throw new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_zipabox_data));
		} finally {
			httpChuck.close();
		}
		
		return ret;
	}
	
	/**
	 * The first poll runs 500 ms after starting, and later polls are scheduled from the task's
	 * completion. The mRefreshing guard stops a second start from queueing a parallel chain; with
	 * a rate below 500 the connector is still marked refreshing but nothing is scheduled.
	 */
	@Override
    public void startRefresh() {
		if (mRefreshing) return;

		if (mRefreshHandler == null) {
			mRefreshHandler = new Handler();
		}
		if (refreshRate >= 500) {
			mRefreshHandler.postDelayed(mRefreshRunnable, 500);
		}
        mRefreshing = true;
    }

	@Override
    public void stopRefresh() {
		// Only pending runs are removed; a task already running finishes, and then does not
		// reschedule because mRefreshing is false.
		if (mRefreshHandler != null && mRefreshRunnable != null) {
			mRefreshHandler.removeCallbacks(mRefreshRunnable);
		}
        mRefreshing = false;
    }
	
	/**
	 * Launches refreshDevicesStatus in the background. refreshThread marks a run in progress, so a
	 * run fired while one is active is skipped, and it is cleared in onPostExecute.
	 */
	private Runnable mRefreshRunnable = new Runnable() {
		IHAsyncTask<Void, Void, Boolean> refreshThread = null;

        @Override
        public void run() {
        	if (refreshThread != null) {
        		IHUtils.logWarning(TAG, "Skipped refresh runnable cause already running");
        		return;
        	}

        	refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
        		protected void onPreExecute() {
        			// Show loading spinner
	        		mIHm.notifyStartAction();
        		}
    			@Override
    			protected Boolean doInBackground(Void... params) {
    				try {
    					// Exceptions are logged and turned into a false result, so a failed poll
    					// does not stop the chain.
    					refreshDevicesStatus();
    					return true;
    				} catch (Exception e) {
    					IHUtils.logErrorWithThrowable(TAG, "Error refreshing devices status", e);
    					return false;
    				}
    			}

    			@Override
    			protected void onPostExecute(Boolean result) {
    				// Hide loading spinner
    				mIHm.notifyEndAction();

    				// Handle engine stop
    				if (mRefreshing && refreshRate >= 500) {
                        mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
                    }

    				// Cleared last so the guard stays set until this run is fully done.
    				refreshThread = null;
    			}
    		};
    		refreshThread.launch();

        }
    };
	
	@Override
	public void savePrefs() {
		// Common settings are saved by the base class first; the definitions cache is written only
		// when both the object and its JSON exist.
		super.savePrefs();
		
		// Save the current state of the definitions file
		if (zpDefinitions == null || strZpDefinitions == null) return;
		SharedPreferences.Editor editor = mIHm.getContext().getSharedPreferences(mUniqueId, 0).edit();
		editor.putString("zipabox_definitions", strZpDefinitions);
		editor.commit();
	}
	
	@Override
	public void clearCache() {
		// With everything cleared, the next getGroups or getDevices fetches definitions from the
		// box again.
		zpDefinitions = null;
		strZpDefinitions = null;
		SharedPreferences.Editor editor = mIHm.getContext().getSharedPreferences(mUniqueId, 0).edit();
		editor.remove("zipabox_definitions");
		editor.commit();
	}
	
	/**
	 * A dimmable device with no intensity or value link is switched through setDimmerValue with
	 * 100 or 0. Otherwise a "state" link receives "true" or "false", and failing that a dimmable
	 * device falls back to the dim level. The result only reports that a send was queued, not what
	 * the box answered.
	 */
	@Override
	public boolean setSwitchStatus(DevSwitch dev, boolean status) {
		boolean response = false;
		ZpLinks dinfos = (ZpLinks)dev.getCustomData();
		if (dinfos != null) {
			String strValue = String.valueOf(status);
			ZpLink statusLink = dinfos.getLinkByAttrName("state");
			
			ZpLink intLink = null;
			if (dev instanceof IDimmableDevice) {
				intLink = dinfos.getLinkByAttrName("INTENSITY");
				if (intLink == null) 
					intLink = dinfos.getLinkByAttrName("value");
			}
			if (dev instanceof IDimmableDevice && intLink == null)
				response = setDimmerValue((IDimmableDevice)dev, status == true ? 100 : 0);
			else if (statusLink != null)
				response = this.sendStatusToBox("lights/" + statusLink.getClusterId() + "/attributes/" + statusLink.getAttrId() + "/value", strValue);
			else if (dev instanceof IDimmableDevice) {
				// No state link, send the dim level instead
				response = setDimmerValue((IDimmableDevice)dev, (status == true ? 100 : 0));
			}
			// Turning an RGB light on also re-sends its current colour from the UI.
			if (dev instanceof DevRGBLight && status) {
				((DevRGBLight)dev).setColorValueFromUI(((DevRGBLight)dev).getColor());
			}
		}
		return response;
	}
	
	/**
	 * Locks use the same lights endpoint as switches, sending "true" or "false" through their
	 * "state" link.
	 */
	@Override
	public boolean setLockStatusFromUI(DevLock dev, boolean status) {
		boolean response = false;
		ZpLinks dinfos = (ZpLinks)dev.getCustomData();
		if (dinfos != null) {
			ZpLink statusLink = dinfos.getLinkByAttrName("state");
			if (statusLink != null)
				response = this.sendStatusToBox("lights/" + statusLink.getClusterId() + "/attributes/" + statusLink.getAttrId() + "/value", String.valueOf(status));
		}
		return response;
	}
	
	/**
	 * Runs synchronously on the calling thread and returns the box's success flag; a scene has no
	 * body, so the request is a GET.
	 */
	@Override
	public boolean launchScene(DevScene dev) {
		return sendStatusToBoxSync("scenes/" + dev.getRawId() + "/run", null);
	}
	
	private boolean sendStatusToBox(String actionAddress, String strValue) {
		return sendStatusToBox(actionAddress, strValue, null);
	}

	/**
	 * A null value sends a GET, used by scenes, and any other value a PUT. Any exception,
	 * including parsing a null response, gives false, and so does a missing or unsuccessful
	 * ZpResponse.
	 */
	private boolean sendStatusToBoxSync(String actionAddress, String strValue) {
		ObjectMapper jsMapper = IHUtils.createJsonMapper();
		Boolean ret = false;
		try {
			String strJs;
			IHUtils.logDebug(TAG, "Action " + actionAddress);
			if (strValue == null)	// Scenes : GET
				strJs = sendGetRequestToZipabox(actionAddress, null, false);
			else					// Usual devices things : PUT
				strJs = sendPutRequestToZipabox(actionAddress, strValue, false);
			ZpResponse resp = jsMapper.readValue(strJs, ZpResponse.class);
			if (resp == null || !resp.success) ret = false;
			else ret = true;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Sends the request on a background task and returns true at once. The real result reaches the
	 * optional feedback, which is stored in the task's callback field and called on completion.
	 */
	private boolean sendStatusToBox(String actionAddress, String strValue, IDeviceActionFeedback feedback) {
		new IHAsyncTask<Object, Void, Boolean>() { 
			@Override
			protected Boolean doInBackground(Object... params) {
				String address = (String)params[0];
				String value = (String)params[1];
				callback = (IDeviceActionFeedback)params[2];
				return sendStatusToBoxSync(address, value);
			}
		
			@Override
			protected void onPostExecute(Boolean result) {
				if (callback != null)
					callback.deviceActionFeedback(result, null);		
			}
		}.launch(actionAddress, strValue, feedback);
		return true;
	}
	
	@Override
	public String getName() {
		return CONN_NAME;
	}
	
	@Override
	public String getShortName() {
		return CONN_SHORTNAME;
	}
	
	/**
	 * The bitmap is decoded again on every call.
	 */
	@Override
	public Bitmap getIconBitmap() {
		return BitmapFactory.decodeResource(
    			mIHm.getContext().getResources(),
    			CONN_ICON);
	}
	
	@Override
	public Class<?> getWizardClass() {
		return CONN_WIZARD;
	}
	
	@Override
	public String getDescription() {
		return mIHm.getContext().getString(CONN_DESCRIPTION);
	}
	
	/* --- Specific functions --- */
	
    public static ArrayList<Zipabox> testConnectionAndGetBoxes(String login, String password) {
		// Static check used before a connector exists: it logs in to the cloud with the given
		// credentials and returns the listed boxes, or null on any failure or refusal.
		ArrayList<Zipabox> ret = null;
		ObjectMapper jsMapper = IHUtils.createJsonMapper();
		String strSessionInfo;
		String strJs;

		// Uses its own client with a 15 s timeout and no context, closed in finally.
		IHHttpClient client = new IHHttpClient(15000, true);
		try {

			strSessionInfo = client.executeForResponse(new HttpGet(cloudUrl() + "user/init"));
			UserSessionRest loginInf = jsMapper.readValue(strSessionInfo, UserSessionRest.class);
			if (loginInf == null || !loginInf.success || loginInf.nonce == null) return null;
			// The login token is hex(sha1(nonce + hex(sha1(password)))), the same scheme login
			// uses for the cloud.
			String totalhash = loginInf.nonce + new String(Hex.encodeHex(DigestUtils.sha1(password)));
			String shatotalhash = new String(DigestUtils.sha1(password));
			totalhash = new String(Hex.encodeHex(DigestUtils.sha1(totalhash)));

			// The login name is URL-encoded; the token is hex, so it needs no encoding.
			strSessionInfo = client.executeForResponse(new HttpGet(cloudUrl() + "user/login?username=" + URLEncoder.encode(login, "UTF-8") + "&token=" + totalhash));
			UserSessionRest logResult = jsMapper.readValue(strSessionInfo, UserSessionRest.class);  
			if (logResult == null || !logResult.success) return null;
			// The list request relies on the session set up by the two earlier calls on the same
			// client.
			strJs = client.executeForResponse(new HttpGet(cloudUrl() + "zipabox/list"));
			ret = jsMapper.readValue(strJs, new TypeReference<ArrayList<Zipabox>>() {});
			if (ret == null) IHUtils.logError(TAG, "Error trying to connect to Zipabox. Empty response.");

		} catch (Exception e) {
			IHUtils.logErrorWithThrowable(TAG, "Error trying to connect to Zipabox", e);
			return null;
		} finally {
			client.close();
		}        		        
		return ret;
	}
	
	/**
	 * The URL is getBaseURL(true) plus the command, so "rooms/" goes to the local JSON base when
	 * an IP is set and the connector is not remote, and to the cloud base otherwise.
	 */
	private String sendGetRequestToZipabox(String cmd, IHHttpClient httpChuck, boolean local) {
		// Prepare HTTP request
		String strCompleteUrl = getBaseURL(true) + cmd;
		IHUtils.logDebug(TAG, "Sending req Zipabox " + strCompleteUrl);	
		String response = null;
		
		// Execute it
		HttpGet request;
		// An HttpGet whose URI cannot be parsed throws, and the method then returns null without
		// sending anything.
		try {
			request = new HttpGet(strCompleteUrl);
		} catch (Exception e) {
			return response;
		}
		response = sendRequestToZipaboxRaw(request, httpChuck, true);

		return response;
	}
	
	/**
	 * The value travels as a raw JSON body, such as "true", "40" or a colour hex string, under an
	 * application/json content type.
	 */
	private String sendPutRequestToZipabox(String cmd, String value, boolean local) {
		String response = null;
		String strCompleteUrl = getBaseURL(true) + cmd;
		IHUtils.logDebug(TAG, "Sending req Zipabox PUT " + strCompleteUrl + " (body=" + value + ")");
		HttpPut req;
		try {
			req = new HttpPut(strCompleteUrl);
			req.addHeader("Content-Type", "application/json");
			StringEntity bodyData = new StringEntity(value);
			req.setEntity(bodyData);
		} catch (Exception e) {
			return response;
		}
		response = sendRequestToZipaboxRaw(req, null, true);
		return response;
	}
	
	/**
	 * An empty first response is taken as an expired session: the method logs in on the same
	 * client and replays the request once. It returns null when the login fails or a request
	 * throws. A client made here is closed afterwards, while a client passed in stays open for the
	 * caller.
	 */
	private String sendRequestToZipaboxRaw(HttpRequestBase req, IHHttpClient httpChuck, boolean local) {
    	String response = null;

    	// Get HTTP client instance
    	IHHttpClient httpStandalone = null;
		if (httpChuck == null) {
			httpStandalone = new IHHttpClient(zpSocketTimeout, true, mIHm.getContext(), mPrefix);
			httpChuck = httpStandalone;
		}

		try {
			String firstResponse = httpChuck.executeForResponse(req);
			if (firstResponse.equals("")) {
				IHUtils.logWarning(TAG, "Empty response : trying to login again");
				// Try to login again
				if (login(httpChuck, local)) {
					response = httpChuck.executeForResponse(req);
				} else {
					IHUtils.logWarning(TAG, "Error logging in");
				}
			} else {
				response = firstResponse;
			}

		} catch (Exception e) {
			e.printStackTrace();
			IHUtils.logErrorWithThrowable(TAG, "Error executing request", e);
		} finally {
			if (httpStandalone != null) httpStandalone.close();
		}

		return response;
	}
	
	/**
	 * Performs the three-step handshake: fetch a nonce, log in with the hashed password, then
	 * select the box by serial. It returns true only when every step succeeds and the selected box
	 * echoes the configured serial. The query formats differ between the cloud base and the local
	 * base.
	 */
	private boolean login(IHHttpClient httpChuck, boolean local) {
		boolean ret = false;
		String strJs;
		ObjectMapper jsonMapper = IHUtils.createJsonMapper();

		String baseurl = getBaseURL(local);
		String strSessionInfoQuery = "";
		String strLoginQuery = "";
		// Cloud or local mode is decided by comparing the base URL with the current cloud URL.
		if (baseurl.equals(cloudUrl())) {
			strSessionInfoQuery = baseurl + "user/init";
			// $username and $totalhash are placeholders, filled in once the nonce has been hashed.
			strLoginQuery = baseurl + "user/login?username=" + "$username" + "&token=$totalhash";
		} else {	// Local
			strSessionInfoQuery = baseurl + "Initialize";
			strLoginQuery = baseurl + "Login?method=SHA1&username=" + "$username" + "&password=$totalhash";
		}

		try {
			strJs = httpChuck.executeForResponse(new HttpGet(strSessionInfoQuery));
			UserSessionRest sessInfo = jsonMapper.readValue(strJs, UserSessionRest.class); 
			// Check answer sanity
			if (sessInfo == null || !sessInfo.success || sessInfo.nonce == null) return false;
			// Compute passwords string and hash it
			String totalhash = sessInfo.nonce + new String(Hex.encodeHex(DigestUtils.sha1(zipaboxPass)));
			// Same token scheme as testConnectionAndGetBoxes: sha1 of the nonce followed by the
			// hex sha1 of the password, hex-encoded.
			totalhash = new String(Hex.encodeHex(DigestUtils.sha1(totalhash)));

			// Construct new URL and log in
			strLoginQuery = strLoginQuery.replace("$username", URLEncoder.encode(zipaboxLogin, "UTF-8")).replace("$totalhash", totalhash);
			strJs = httpChuck.executeForResponse(new HttpGet(strLoginQuery));
			UserSessionRest logResult = jsonMapper.readValue(strJs, UserSessionRest.class);  
			if (logResult == null || !logResult.success) return false;

			// Check response
			String strCompleteUrl = baseurl + "zipabox/select?serial=" + zipaboxSerial;
			strJs = httpChuck.executeForResponse(new HttpGet(strCompleteUrl));
			Zipabox connectedBox = jsonMapper.readValue(strJs, Zipabox.class);
			// Check Zipabox answer sanity
			if (connectedBox == null || connectedBox.serial == null || !connectedBox.serial.equalsIgnoreCase(zipaboxSerial)) return false;

		} catch (Exception e) {
			IHUtils.logErrorWithThrowable(TAG, "Error executing request", e);
			return ret;
		}

		return true;
	}
	
	/** The Zipato cloud API; a setting (zipabox_url) can point it at another server. */
	private static String cloudUrl() {
		// When there is no IHMain instance, or the parameter is unset, the built-in default is
		// used.
		String url = (IHMain.getInstance() != null) ? IHMain.getInstance().getInternalParam("zipabox_url") : null;
		return (url != null) ? url : "https://my.zipato.com/zipato-web/rest/";
	}

	private String getBaseURL(boolean local) {
		return ((!local || isRemoteImpl() || zipaboxIp == null || zipaboxIp.equals("")) ? cloudUrl() : ("http://" + zipaboxIp + "/zipato-web/json/"));
	}

	/**
	 * A "POSITION" link is preferred, with "value" as the fallback; with neither, nothing is sent
	 * and the result is false.
	 */
	@Override
	public boolean setShutterPosition(DevShutter dev, Integer position) {
		boolean response = false;
		ZpLinks dinfos = (ZpLinks)dev.getCustomData();
		if (dinfos != null) {
			ZpLink statusLink = dinfos.getLinkByAttrName("POSITION");
			if (statusLink == null)
				statusLink = dinfos.getLinkByAttrName("value");
			if (statusLink != null)
				response = this.sendStatusToBox("lights/" + statusLink.getClusterId() + "/attributes/" + statusLink.getAttrId() + "/value", String.valueOf(position.intValue()));
		}
		return response;
	}
	
	/**
	 * Returns the logged values of the device attribute matching the graph type, limited to the
	 * given range. It returns null when the type is unknown, there is no link, a date is null or
	 * the log is empty. An exception during the loop returns the entries gathered so far.
	 */
	@Override
	public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice dev, int attributeTypeId, Date startDate, Date endDate) {
		List<Map.Entry<Long, Double>> ret = null;

		String attrName = attributes.get(attributeTypeId);
		ZpLink statusLink = null;
		if (attrName != null && dev.getCustomData() != null) {
			statusLink = ((ZpLinks)(dev).getCustomData()).getLinkByAttrNameEnd(attrName);
		}
		if (statusLink == null) return null;
		if (startDate == null || endDate == null) return null;

		ObjectMapper jsMapper = IHUtils.createJsonMapper();
    	List<ZpLastValue> lastValues;
		IHUtils.logDebug(TAG, "Getting graph data " + "");

		try {
			// Get data from Zipabox
			String strJs = sendGetRequestToZipabox("log/attribute/" + statusLink.getClusterId() + "/" + statusLink.getAttrId() + "/", null, false);
			IHUtils.logDebug(TAG, "Graph data : " + strJs);
			lastValues = jsMapper.readValue(strJs, new TypeReference<List<ZpLastValue>>(){} );

			// Keep only the values within the requested time range
			if (lastValues == null || lastValues.size() < 1) return null;
			ret = new ArrayList<Map.Entry<Long, Double>>();
			for (ZpLastValue val : lastValues) {
				// Both bounds are inclusive: with start 1000 and end 2000, timestamps 1000 and
				// 2000 are both kept.
				if (val.timestamp >= startDate.getTime() && val.timestamp <= endDate.getTime())
					ret.add(new AbstractMap.SimpleEntry<Long, Double>(Long.valueOf(val.timestamp), Double.valueOf(val.value)));
			}

		} catch (Exception e) {
			e.printStackTrace();
			IHUtils.logErrorWithThrowable(TAG, "Error parsing Zipabox data", e);
		}

		return ret;
	}
	
	/**
	 * Keys 3 and 16 both map to current consumption, and 12 and 18 to cumulative; getDevices
	 * assigns 3 and 12 to electricity sensors.
	 */
	private static Map<Integer, String> createAttributes() {
        Map<Integer, String> myMap = new HashMap<Integer, String>();
		
		myMap.put(1, "TEMPERATURE");
		myMap.put(13, "LUMINANCE");
		myMap.put(4, "HUMIDITY");
		
		myMap.put(16, "CURRENT_CONSUMPTION");
		myMap.put(18, "CUMULATIVE_CONSUMPTION");
		
		myMap.put(12, "CUMULATIVE_CONSUMPTION");
        myMap.put(3, "CURRENT_CONSUMPTION");

        return myMap;
    }
	
	@Override
	public boolean setColorValue(final DevRGBLight dev, int color) {
		ZpLinks dinfos = (ZpLinks)dev.getCustomData();
		ZpLink rgbLink = dinfos.getLinkByAttrName("red");
		// Alpha is masked off and six lowercase hex digits are kept, so 0xFF12AB34 becomes
		// "12ab34".
		String hexColor = String.format("%06X", (0xFFFFFF & color)).toLowerCase();
		// Addressed through the cluster of the "red" link with a fixed attribute id, and not
		// through the red link's own attribute id.
		return this.sendStatusToBox("lights/" + rgbLink.getClusterId() + "/attributes/" + "213" + "/value", hexColor);
	}
	
	/**
	 * Link names are tried in the order INTENSITY, LEVEL, value, STATE, and the first one found
	 * receives the level as plain text; with none it returns false.
	 */
	@Override
	public boolean setDimmerValue(IDimmableDevice idDev, int dimLevel) {
		ZpLinks intLinks = (ZpLinks)((IHDevice)idDev).getCustomData();
		if (intLinks != null) {
			ZpLink intlink = intLinks.getLinkByAttrName("INTENSITY");
			if (intlink == null) 
				intlink = intLinks.getLinkByAttrName("LEVEL");
			if (intlink == null)
				intlink = intLinks.getLinkByAttrName("value");
			if (intlink == null)
				intlink = intLinks.getLinkByAttrName("STATE");
			if (intlink != null) {
				return this.sendStatusToBox("lights/" + intlink.getClusterId() + "/attributes/" + intlink.getAttrId() + "/value", String.valueOf(dimLevel));
			}
		}
		return false;
	}

	@Override
	public boolean setThermostatMode(DevThermostat dev, CustomAction mode) {
		// The mode id is the preset name set up in getDevices, sent to the MASTER endpoint.
		return this.sendStatusToBox("thermostats/" + dev.getRawId() + "/endpoints/MASTER/values/preset", mode.getId());
	}

	@Override
	public boolean setThermostatSetPoint(DevThermostat dev, int setPointMode, Double setPoint) {
		// String.valueOf prints the Double as is, so 21.5 is sent as "21.5" to the HEATING
		// endpoint's target.
		return this.sendStatusToBox("thermostats/" + dev.getRawId() + "/endpoints/HEATING/values/target", String.valueOf(setPoint));		
	}
	
	@Override
	public boolean setMultiSwitchStatus(DevMultiSwitch dev, CustomAction action) {
		boolean success = false;
		if (dev instanceof DevSiren) {
			// Modes become 0, 15, 50 or 75, each inside the band that updateDevice maps back to
			// the same mode, so a read after a write shows the same mode. Unknown ids send 0.
			int intVal = action.getId().equalsIgnoreCase(DevSiren.MODE_OFF) ? 0 : action.getId().equalsIgnoreCase(DevSiren.MODE_FLASH) ? 15 : action.getId().equalsIgnoreCase(DevSiren.MODE_SIREN) ? 50 : action.getId().equalsIgnoreCase(DevSiren.MODE_BOTH) ? 75 : 0;
			ZpLinks dinfos = (ZpLinks)dev.getCustomData();
			if (dinfos != null) {
				ZpLink statusLink = dinfos.getLinkByAttrName("SIREN STATUS");
				if (statusLink != null) {
					success = this.sendStatusToBox("lights/" + statusLink.getClusterId() + "/attributes/" + statusLink.getAttrId() + "/value", String.valueOf(intVal));
				}
			}
		}
		// Only sirens are handled; any other multi-switch device returns false.
		return success;
	}
	
}
