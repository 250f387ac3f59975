/*
 * Connects the app to a networked relay and input box over HTTP by fetching its status.xml,
 * parsing it into a DOM root cached in xmlConfig, and keeping the raw text in strXmlConfig so
 * savePrefs can persist it. getDevices turns each child element name (led, btn, count, analog)
 * into a device whose id is mPrefix + "D_" + name. It creates them only when the group that
 * getGroups registers is already known. refreshDevicesStatus later matches elements to those ids
 * and updates their states, driven by an Android Handler that reposts mRefreshRunnable after each
 * finished refresh. Switch and pulse commands are sent as GET requests on background tasks, and
 * xmlConfigLock guards the cached tree shared between loading and refreshing.
 */
package com.galnono.common.connectors;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.IPX800PrefsFragment;
import com.galnono.common.conf.IPX800Wizard;
import com.galnono.common.connectors.interfaces.IPulseHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.DevIntensity;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.groups.IHGroup;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implements the pulse and switch handler interfaces, so DevSwitch devices created here route
 * their user actions back to setSwitchStatus and pulse.
 */
public class IHConn_IPX800 extends IHConnector implements IPulseHandler, ISwitchHandler {

	static private final String TAG = "IH_Conn_IPX800";
	public final static String CONN_NAME = "IPX800 V3";          // Connector name
	/**
	 * Combined with the configured IP into mPrefix, so device ids take the form "X8_" + ip +
	 * "_D_led0".
	 */
	public final static String CONN_SHORTNAME = "X8";          // Prefix used to generate unique Ids
	public final static int CONN_DESCRIPTION = R.string.pref_ipx800_description;  // Textual description
	public final static Class<?> CONN_WIZARD = IPX800Wizard.class;      // Associated Wizard form
	public final static int CONN_ICON = R.drawable.system_gce;            // Connector icon  
	public static int CONN_PREFRESOURCE = R.layout.prefs_ipx800;  // Associated Preference form
	public static final String minimumFirmwareVersion = "3.05.00";

	private String ipxIp;
	private String ipxHost;
	private String ipxLogin;
	private String ipxPass;
	private String ipxGroupName;
	/**
	 * When true and firmware is at least 30534, inputs become pulseable switches; otherwise they
	 * are read-only switches.
	 */
	private boolean ipxInputSwitch;
	/**
	 * When true, inputs become DevDoor sensors instead of switches, and ipxInputSwitch no longer
	 * matters.
	 */
	private boolean ipxInputSecurity;
	/**
	 * Each extension adds 8 accepted led/btn indexes: with 0 only indexes 0 to 7 are used, with 1
	 * indexes 0 to 15.
	 */
	private int ipxExt;
	/**
	 * Used as a postDelayed delay in milliseconds; any value below 500 keeps the refresh loop from
	 * being scheduled.
	 */
	private int refreshRate;
	/**
	 * Digits-only firmware number parsed in getDevices, for example 30534; stays -1 until then,
	 * which fails every version check.
	 */
	private int version = -1;

	/**
	 * The parsed root holds the current status; it is replaced as a whole by getIPXConfig and
	 * never edited in place.
	 */
	private Element xmlConfig = null;
	private String strXmlConfig = null;
	private Object xmlConfigLock;

	private Handler mRefreshHandler = null;
	/**
	 * Runs one refresh cycle per invocation and reschedules itself from onPostExecute, so the
	 * delay counts from the end of one refresh to the start of the next.
	 */
	private Runnable mRefreshRunnable = new Runnable() {
		// Non-null while a refresh task is in flight; a run that finds it set returns at once, so
		// refreshes never overlap.
		IHAsyncTask<Void, Void, Boolean> refreshThread = null;

		@Override
		public void run() {
			if (refreshThread != null) {
				IHUtils.logWarning(TAG, "Skipped refresh runnable cause already running");
				return;
			}

			// Stops the loop entirely rather than skipping one cycle, so startRefresh must be
			// called again to resume.
			if (!focusCountAllowsRefresh()) {
				IHUtils.logWarning(TAG, "Skipped refresh runnable cause focusCount locks refresh");
				stopRefresh();
				return;
			}

			refreshThread = new IHAsyncTask<Void, Void, Boolean>() {

				protected void onPreExecute() {
					// Paired with notifyEndAction in onPostExecute, so every launched refresh is
					// reported as both started and ended.
					mIHm.notifyStartAction();
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						// A failure is logged and turned into false, which onPostExecute ignores,
						// so a failed refresh still schedules the next one.
						refreshDevicesStatus();
					} catch (Exception e) {
						IHUtils.logErrorWithThrowable(TAG, "Error refreshing devices status", e);
						return false;
					}
					return true;
				}
				protected void onPostExecute(Boolean param) {
					mIHm.notifyEndAction();
					// Rechecks mRefreshing because stopRefresh only removes pending callbacks;
					// without this check a task still running at stop time would repost itself.
					if (mRefreshing && refreshRate >= 500) {
						mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
					}
					// Cleared last so the next scheduled run is not rejected as overlapping.
					refreshThread = null;
				}
			};
			refreshThread.launch();
		}
	};

	// ==========================================
	// Constructor
	public IHConn_IPX800(IHMain ihm) {
		this(ihm, null);
	}

	public IHConn_IPX800(IHMain ihm, String uniqueID) {
		super(ihm, uniqueID);
		prefFragmentClass = IPX800PrefsFragment.class; // Specific Preference fragment

		// Get specific preferences
		SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, android.content.Context.MODE_PRIVATE);
		ipxIp = prefs.getString("ipx800_ip", "");
		ipxHost =prefs.getString("ipx800_host","");
		ipxLogin = prefs.getString("ipx800_login", "");
		ipxPass = prefs.getString("ipx800_password", "");
		ipxGroupName = prefs.getString("ipx800_groupname", CONN_NAME);
		ipxInputSwitch = prefs.getBoolean("ipx800_inputswitch", true);
		ipxInputSecurity = prefs.getBoolean("ipx800_inputsecurity", false);
		// Stored as a string; a non-numeric value makes parseInt throw and the constructor fail.
		ipxExt = Integer.parseInt(prefs.getString("ipx800_extensions", "0"));

		// Get common preferences
		setCommonParameters(prefs);

		xmlConfigLock = new Object();
		// Built from the IP, so changing the IP changes every device id and group id this
		// connector produces.
		mPrefix = CONN_SHORTNAME + "_" + ipxIp + "_";

		// Define refresh rate
		refreshRate = readRefreshPref(prefs, "ipx800_refresh", "5 seconds");
	}

	// Reads "status.xml" and updates the device states
	private void refreshDevicesStatus() throws ConnectorException {
		// Always fetches a fresh status from the box; fails with ConnectorException if it can't.
		// Each child element updates the device whose id is mPrefix + "D_" + element name, and
		// elements with no such device are skipped.
		Date lastUpdt = null;
		getIPXConfig(true);

		// get last upadate date
		try {
			// A parse failure only logs and leaves lastUpdt null, which skips setLastChanged for
			// every device in this pass.
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyy HH:mm:ss", Locale.getDefault());
			Node elemDay = xmlConfig.getElementsByTagName("day").item(0);
			Node elemHour = xmlConfig.getElementsByTagName("time0").item(0);
			if (elemDay != null && elemHour != null)
				lastUpdt = formatter.parse(elemDay.getTextContent().trim() + " " + elemHour.getTextContent().trim());
		} catch (Exception e) {
			IHUtils.logError(TAG, "Unable to parse last update date: " + e.getMessage());
		}

		synchronized (xmlConfigLock) {
			// Children may include whitespace text nodes named "#text"; no device id matches them,
			// so they are ignored.
			for (int i = 0; i < xmlConfig.getChildNodes().getLength(); i++) {
				Node node = xmlConfig.getChildNodes().item(i);
				String nodeName = node.getNodeName();
				String nodeVal = node.getTextContent();
				IHDevice dev = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + nodeName);

				if (dev != null) {
					// "1" or "dn" means on for switches, while security sensors read the opposite:
					// tripped for any other value such as "0" or "up".
					if (dev instanceof DevSwitch) {
						((DevSwitch) dev).setStatus(nodeVal.equals("1") || nodeVal.equals("dn"));
					} else if (dev instanceof ASecuritySensor) {
						((ASecuritySensor) dev).setTripped(!(nodeVal.equals("1") || nodeVal.equals("dn")));
					} else if (dev instanceof ADevSensor) {
						// The sensor type code stored by getDevices; null means the device was not
						// built from an analog element, such as a counter, and takes the generic
						// branch.
						Integer anselect = (Integer) ((ADevSensor) dev).getCustomData();

						if (anselect != null) {
							// A value that is not an integer throws out of the whole refresh,
							// which the refresh runnable catches and logs.
							int anval = Integer.parseInt(nodeVal);
							DecimalFormat df;
							switch (anselect) {
								// 0v<voltage<5v
								case 1:
									df = new DecimalFormat();
									df.setMaximumFractionDigits(2);
									// For example a reading of 1000 gives 3.23 and is shown as
									// "3.23", using the default locale's separators.
									String voltage = df.format(anval * 0.00323);
									((DevGenericSensor) dev).setValue(voltage);
									break;

								// Temperature LM335 (-50 to +115°C)
								case 2:
									((DevTemperature) dev).setValue(anval * 0.323 - 50);
									break;

								// Light TSL250 (0 to 100%)
								case 3:
									((DevLuminosity) dev).setValue(anval * 0.09775);
									break;

								// Temperzture LM35 (-1.63 to +150°C)
								case 4:
									((DevTemperature) dev).setValue((anval * 0.00323 - 1.63) / 0.0326);
									break;

								// Hygrometry HIH5030 (0 to 100 %RH)
								case 5:
									((DevHygrometry) dev).setValue((anval * 0.00323 / 3.3 - 0.1515) / .00636);
									break;

								// Temperature LM50 (-25 to +125°C)
								case 6:
									// Uses the same version test as getDevices, so the cast here
									// matches the device type created there.
									if (version >= 30534) {
										((DevTemperature) dev).setValue((anval * 0.00323 - .25) / .028);
									} else {
										((DevGenericSensor) dev).setValue(String.valueOf(anval));
									}
									break;

								// Current sensors, scaled by range
								case 7:
									((DevIntensity) dev).setCurIntensity(anval * 0.00323);
									break;

								case 8:
									((DevIntensity) dev).setCurIntensity(anval * 0.00646);
									break;

								case 9:
									((DevIntensity) dev).setCurIntensity(anval * 0.01615);
									break;

								// PH (0 to 14)
								case 10:
									df = new DecimalFormat();
									df.setMaximumFractionDigits(2);
									// For example a reading of 700 is shown as "7".
									String ph = df.format(anval / 100.0);
									((DevGenericSensor) dev).setValue(ph);
									break;

								// Voltage (-2500 to +2500)
								case 11:
									((DevGenericSensor) dev).setValue(String.valueOf(anval - 2500));
									break;

								// Unknown
								default:
									((DevGenericSensor) dev).setValue(String.valueOf(anval));
									break;
							}
						} else { // Generic
							// Text values from counters or other generic elements are passed
							// through, except that "up" and "dn" become "OFF" and "ON".
							if (nodeVal.equalsIgnoreCase("up"))
								nodeVal = "OFF";
							else if (nodeVal.equalsIgnoreCase("dn"))
								nodeVal = "ON";
							((DevGenericSensor) dev).setValue(nodeVal);
						}
					}
					// Every device updated in this pass gets the same box-reported timestamp, not
					// the local time of the refresh.
					if (lastUpdt != null)
						dev.setLastChanged(lastUpdt.getTime());
				}
			}
		}
	}

	@Override
	public void getDevices(boolean doInval) throws ConnectorException {
		// Without invalidation and with no cached tree, getIPXConfig(false) tries the copy stored
		// in preferences before contacting the box.
		if (xmlConfig == null || doInval)
			getIPXConfig(doInval);

		if (xmlConfig == null)
			throw new ConnectorException(this, "IPX800 : Could not get devices infos.");

		// If the group is not registered, no devices are created and mShouldReload keeps its
		// previous value.
		IHGroup ipxGroup = mIHm.findGroupFromUniqueID(mPrefix + "G_IPX800");
		if (ipxGroup != null) {

			// Get Firmware version
			try {
				NodeList elVer = xmlConfig.getElementsByTagName("version");
				if (elVer != null && elVer.getLength() > 0) {
					String rawVer = elVer.item(0).getTextContent();
					// Strips letters, dots and underscores, so "3.05.34" becomes 30534; a failure
					// logs and leaves the previous version.
					version = Integer.parseInt(rawVer.replaceAll("[A-Za-z._]", ""));
				}
			} catch (Exception e) {
				IHUtils.logError(TAG, "Unable to get firmware version: " + e.getMessage());
			}

			if (xmlConfig != null && xmlConfig.getChildNodes() != null) {
				synchronized(xmlConfigLock) {
					for (int i = 0; i < xmlConfig.getChildNodes().getLength(); i++) {
						String nodeName = xmlConfig.getChildNodes().item(i).getNodeName();
						IHDevice dev = null;
						if (nodeName.startsWith("led")) { // Output
							// "led5".substring(3) gives 5, compared against 8 per box plus 8 per
							// extension; a non-numeric suffix makes parseInt throw out of
							// getDevices.
							if (Integer.parseInt(nodeName.substring(3)) < (8 + (8 * ipxExt))) {
								dev = new DevSwitch(this, mPrefix + "D_" + nodeName);
								((DevSwitch) dev).setPulseable(true);
							}
						} else if (nodeName.startsWith("btn")) { // Input
							if (Integer.parseInt(nodeName.substring(3)) < (8 + (8 * ipxExt))) {
								if (!ipxInputSecurity) {
									dev = new DevSwitch(this, mPrefix + "D_" + nodeName);
									// On newer firmware with the input-switch option, inputs act
									// as non-toggling pulse buttons.
									if (version >= 30534 && ipxInputSwitch) { // Firmware >= 3.05.34
										((DevSwitch) dev).setToggleControl(false);
										((DevSwitch) dev).setPulseable(true);
									} else { // Read-only input otherwise
										((DevSwitch) dev).setActionnable(false);
									}
								} else {
									// In security mode inputs are door sensors that can be neither
									// acknowledged nor armed.
									dev = new DevDoor(this, mPrefix + "D_" + nodeName);
									((DevDoor) dev).setAckable(false);
									((DevDoor) dev).setArmable(false);
								}
							}
						} else if (nodeName.startsWith("count")) {
							dev = new DevGenericSensor(this, mPrefix + "D_" + nodeName);
						} else if (nodeName.startsWith("analog")) {
							// "analog3" looks up "anselect3" anywhere in the tree; its text
							// selects the sensor type and conversion formula.
							Node anType = xmlConfig.getElementsByTagName("anselect"+nodeName.substring(6)).item(0);
							// Stays -1 when no type element exists and becomes 0 when its text is
							// not a number; both fall to the default generic sensor here and in
							// refreshDevicesStatus.
							int anselect = -1;
							if (anType != null) {
								try {
									anselect = Integer.parseInt(anType.getTextContent());
								} catch (Exception e) {
									IHUtils.logError(TAG, "Could not parse integer : " + anType.getTextContent());
									anselect = 0;
								}
							}

							switch (anselect) {
								// 0v<voltage<5v
								case 1:
									dev = new DevGenericSensor(this, mPrefix + "D_" + nodeName);
									((DevGenericSensor) dev).updateUnitFromBox(11, "V");
									break;

								// Temperature LM335 (-50 to +115°C)
								case 2:
									dev = new DevTemperature(this, mPrefix + "D_" + nodeName);
									break;

								// Light TSL250 (0 to 100%)
								case 3:
									dev = new DevLuminosity(this, mPrefix + "D_" + nodeName);
									((DevLuminosity) dev).updateUnitFromBox(13, "%");
									break;

								// Temperzture LM35 (-1.63 to +150°C)
								case 4:
									dev = new DevTemperature(this, mPrefix + "D_" + nodeName);
									break;

								// Hygrometry HIH5030 (0 to 100 %RH)
								case 5:
									dev = new DevHygrometry(this, mPrefix + "D_" + nodeName);
									((DevHygrometry) dev).updateUnitFromBox(4, "% RH");
									break;

								// Temperature LM50 (-25 to +125°C) -- For IPX800 >= 3.05.34
								case 6:
									if (version >= 30534) {
										dev = new DevTemperature(this, mPrefix + "D_" + nodeName);
									} else {
										dev = new DevGenericSensor(this, mPrefix + "D_" + nodeName);
									}
									break;

								// Current sensors
								case 7:
								case 8:
								case 9:
									dev = new DevIntensity(this, mPrefix + "D_" + nodeName);
									break;

								// PH (0 to 14)
								case 10:
									dev = new DevGenericSensor(this, mPrefix + "D_" + nodeName);
									((DevGenericSensor) dev).updateUnitFromBox(11, "pH");
									break;

								// Voltage (-2500 to +2500)
								case 11:
									dev = new DevGenericSensor(this, mPrefix + "D_" + nodeName);
									((DevGenericSensor) dev).updateUnitFromBox(11, "mV");
									break;

								// Unknown
								default:
									dev = new DevGenericSensor(this, mPrefix + "D_" + nodeName);
									break;
							}

							// Always stored for analog devices, including -1 and 0, so
							// refreshDevicesStatus finds a non-null type and picks the matching
							// formula.
							dev.setCustomData(anselect);
						}
						if (dev != null) {
							// The raw id keeps the element name, from which setSwitchStatus and
							// pulse parse the prefix and index.
							dev.setRawId(nodeName);
							dev.setSystemName(nodeName);
							dev.addGroup(ipxGroup);
							dev.setAntiFlipFlop(true);
							mIHm.addDevice(dev);
						}
					}
				}
			}
			// Counted after adding, so the stored total includes the devices just created.
			setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
			mShouldReload = false;
		}
	}

	// connector name accessors
	@Override
	public String getName() {
		return CONN_NAME;
	}

	@Override
	public String getDescription() {
		return mIHm.getContext().getString(CONN_DESCRIPTION);
	}

	@Override
	public Class<?> getWizardClass() {
		return CONN_WIZARD;
	}

	@Override
	public String getShortName() {
		return CONN_SHORTNAME;
	}

	@Override
	public Bitmap getIconBitmap() {
		Bitmap pict = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
		return pict;
	}

	@Override
	public void getGroups(boolean doInval) {
		// Creates the single group every device of this connector is added to; getDevices looks it
		// up by the same mPrefix + "G_IPX800" id.
		IHUtils.logInfo(TAG, "Getting groups...");
		mShouldReload = false;
		IHGroup ihr = new IHGroup(mIHm, mPrefix + "G_IPX800", this);
		ihr.setName(ipxGroupName);
		mIHm.addGroup(ihr);
	}

	// Info from "status.xml" for devices, stored into prefs for possible reuse
	private boolean getIPXConfig(boolean forceRefresh) throws ConnectorException {
		// Returns true only when the tree came from the box rather than from preferences.
		boolean returnNL = false;

		synchronized (xmlConfigLock) {
			// The tree is reloaded into a local and replaces the cached one only on success. On
			// failure ConnectorException is thrown. The lock is held during the HTTP fetch, so
			// locked readers wait for it.
			Element newConfig = null;

			if (!forceRefresh) {
				SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, android.content.Context.MODE_PRIVATE);
				// Any failure to parse the stored copy falls through to fetching from the box.
				strXmlConfig = prefs.getString("ipx800_ipxconfig", "");
				if (!strXmlConfig.equals("")) {
					IHUtils.logInfo(TAG, "Getting Config from prefs...");
					try {
						newConfig = getRootElement(strXmlConfig);
					} catch (Exception e) {
						IHUtils.logErrorWithThrowable(TAG, "Error getting config from preference", e);
					}
				}
			}
			if (newConfig == null) {
				HttpGet sg = null;
				String rawdata = "";

				try {
					sg = new HttpGet(constructURL("status.xml"));
					rawdata = sendRequestToIPX800(sg);
					// A non-200 response or request error leaves rawdata null; getRootElement then
					// logs the parse error and returns null, which leads to the exception below.
					newConfig = getRootElement(rawdata);
					returnNL = true;
				} catch (Exception e) {
					IHUtils.logErrorWithThrowable(TAG, "Error getting config from IPX800", e);
				}
				if (newConfig == null) {
					throw new ConnectorException(this, "Error getting config from IPX800");
				} else {
					// Keeps the raw text alongside the tree so savePrefs can store exactly what
					// was parsed.
					strXmlConfig = rawdata;
				}
			}
			xmlConfig = newConfig;
		}

		return returnNL;
	}

	@Override
	public void clearCache() {
		// Drops both the memory copy and the stored copy, so the next load must come from the box.
		xmlConfig = null;
		strXmlConfig = null;
		SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("ipx800_ipxconfig");
		edit.commit();
	}

	@Override
	public void savePrefs() {
		super.savePrefs();
		// Persists only when both a parsed tree and its raw text exist, so an unloaded connector
		// never overwrites the stored copy with nothing.
		if (xmlConfig != null && strXmlConfig != null) {
			SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("ipx800_ipxconfig", strXmlConfig);
			edit.commit();
		}
	}

	private String sendRequestToIPX800(HttpRequestBase req) {
		return sendRequestToIPX800(ipxLogin, ipxPass, req);
	}

	/**
	 * Returns the body decoded as UTF-8 only for HTTP 200; any other status or any exception
	 * yields null. The client is closed in every case.
	 */
	private static String sendRequestToIPX800(String login, String password, HttpRequestBase req) {
		String repString = null;
		IHHttpClient httpCli = new IHHttpClient(10000, false);

		// Add basic auth if any
		if (login != null && password != null && !login.equals("") && !password.equals("")) {
			httpCli.setCredentials(login, password);
			httpCli.setPreemtiveBasicAuth(true);
		}

		try {
			HttpResponse response = httpCli.execute(req);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				repString = EntityUtils.toString(resEntity, HTTP.UTF_8);
			}
		} catch (Exception e) {
			IHUtils.logError(TAG, "Error executing request");
		}finally {
			try {
				if (httpCli != null) {
					httpCli.close();
				}
			} catch (Exception e) {
				IHUtils.logErrorWithThrowable(TAG,"issue while closing resources", e);
			}
		}
		return repString;
	}

	/**
	 * Static so it can run without a connector instance; it uses the given IP directly, without
	 * the remote host, and returns true only when the box answers with status 200.
	 */
	public static boolean testConnection(String ip, String login, String password) {
		HttpGet sg = null;
		boolean returnBool = false;

		try {
			sg = new HttpGet("http://" + ip + "/status.xml");
		} catch (Exception e) {
			IHUtils.logErrorWithThrowable(TAG, "Error testing connection", e);
			return returnBool;
		}

		if (sendRequestToIPX800(login, password, sg) != null) {
			returnBool = true;
		}

		return returnBool;
	}

	private String constructURL(String act) {
		String ip	= ipxIp;
		// The remote host replaces the IP only in remote mode and only when it is non-empty.
		if (isRemoteImpl() && ipxHost != null && !ipxHost.equals( "")) {
			ip = ipxHost;
		}
		return "http://" + ip + "/" + act;
	}

	@Override
	public boolean setSwitchStatus(DevSwitch dev, boolean status) {
		boolean returnNL = false;
		String devId = dev.getRawId();
		int idx = Integer.parseInt(devId.substring(3));

		if (devId.startsWith("btn")) // BTN
			returnNL = sendCommandToBox("leds.cgi?led=" + (100 + idx));
		else { // PRESET
			// status on => 1, off => 0
			String preset = "preset.htm?set" + (idx + 1) + "=";
			if (status) preset += "1"; else preset += "0";
			returnNL = sendCommandToBox(preset);
		}

		return returnNL;
	}

	// Send Command to IPX
	private boolean sendCommandToBox(String action) {
		// Launches the request on a background task and returns true immediately; the task's own
		// result is not passed back to callers. A null action sends nothing.
		new IHAsyncTask<Object, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				String action = (String) params[0];
				Boolean retVal = false;

				if (action != null) {
					String cmd = constructURL(action);
					IHUtils.logInfo(TAG, "Action " + cmd);
					try {
						HttpGet sg = new HttpGet(cmd);
						String rep = sendRequestToIPX800(sg);
						if (rep != null)
							retVal = true;
					} catch (Exception e) {
						retVal = false;
						IHUtils.logErrorWithThrowable(TAG, "Error while sendCommandToBox", e);
					}
				}

				return retVal;
			}
		}.launch(action);
		return true;
	}

	@Override
	public void startRefresh() {
		// Calls while already refreshing are ignored. The Handler is created on the calling
		// thread's Looper, so the first call must come from a thread that has one.
		if (!mRefreshing) {
			// If Handler not created, create it
			if (mRefreshHandler == null) mRefreshHandler = new Handler();

			// Launch Refresh after a short delay
			if (refreshRate >= 500)
				mRefreshHandler.postDelayed(mRefreshRunnable, 500);
			mRefreshing = true;
		}
	}

	@Override
	public void stopRefresh() {
		// Stop refresh handler
		if (mRefreshHandler != null && mRefreshRunnable != null)
			mRefreshHandler.removeCallbacks(mRefreshRunnable);
		// A refresh task already running finishes, but its onPostExecute sees mRefreshing false
		// and does not repost.
		mRefreshing = false;
	}

	private static Element getRootElement(String xml) {
		// Returns the document root, or null after logging on any parse failure, including null
		// input.
		Element retElem = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setIgnoringElementContentWhitespace(true);
			// Do not resolve external entities where the parser allows it
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// Feature not supported by this parser
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xml));
			Document doc = builder.parse(is);
			retElem = doc.getDocumentElement();
		} catch (Exception e) {
			IHUtils.logError(TAG, "Parsing error: " + e.getMessage());
		}
		return retElem;
	}

	@Override
	public boolean pulse(IHDevice dev) {
		boolean retVal = false;

		// Only switches can be pulsed; any other device returns false without sending anything.
		// Inputs add 100 to the index, so btn2 sends "leds.cgi?led=102" and led2 sends
		// "leds.cgi?led=2".
		if (dev instanceof DevSwitch) {
			String devId = ((DevSwitch) dev).getRawId();
			int idx = Integer.parseInt(devId.substring(3));
			if (devId.startsWith("btn")) // BTN
				idx += 100;

			retVal = sendCommandToBox("leds.cgi?led=" + idx);
		}

		return retVal;
	}
}
