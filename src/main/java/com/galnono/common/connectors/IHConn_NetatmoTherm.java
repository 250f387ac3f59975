/*
 * Connects the app to a Netatmo thermostat through the Netatmo web API. It builds one
 * DevThermostat for each NATherm1 module of the configured main device and keeps its mode,
 * measured temperature and setpoint current. getDevices fills the inherited ntDevices/ntDevice
 * cache and registers the devices; refreshDevicesStatus then polls getthermstate for each module
 * on the calling thread. Setpoint and mode changes go out as setthermpoint requests through
 * NetatmoAsyncHttpCall, which appends the access token in the background. Its callback restarts
 * polling after 5000 so the server's state replaces the locally set one. checkRefreshToken is
 * called before the network work in getDevices, refreshDevicesStatus and the background task.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.NetatmoThermPrefsFragment;
import com.galnono.common.conf.NetatmoThermostatConfWizardActivity;
import com.galnono.common.connectors.interfaces.IThermostatHandler;
import com.galnono.common.connectors.interfaces.IThermostatModeHandler;
import com.galnono.common.connectors.netatmo.NetatmoActionResponse;
import com.galnono.common.connectors.netatmo.NetatmoDevice;
import com.galnono.common.connectors.netatmo.NetatmoModule;
import com.galnono.common.connectors.netatmo.NetatmoThermState;
import com.galnono.common.connectors.netatmo.NetatmoThermStateResponse;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.interfaces.IDeviceActionFeedback;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;

import java.net.URLEncoder;
import java.util.HashMap;

public class IHConn_NetatmoTherm extends IHConn_NetatmoBase implements IThermostatHandler, IThermostatModeHandler
{
	static final String TAG = "IH_Conn_NetatmoTherm";

	public static final String CONN_NAME = "Netatmo Thermostat";
	public static final String CONN_SHORTNAME = "NT";
	public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_netatmotherm_description;
	public static final Class<?> CONN_WIZARD = NetatmoThermostatConfWizardActivity.class;
	public static int CONN_ICON = AppResources.DrawableRes.system_netatmo;
	public static int CONN_PREFRESOURCE = AppResources.LayoutIds.prefs_netatmotherm;

	/**
	 * Length in seconds of a manual or max override: it is added to the current Unix time to form
	 * setpoint_endtime.
	 */
	private int ntManualTime;

	/**
	 * Constructor
	 */
	public IHConn_NetatmoTherm(IHMain ihm, String prefix)
	{
		super(ihm, prefix);
		prefFragmentClass = NetatmoThermPrefsFragment.class;
		// Read from the "netatmo_manualtime" entry of the preferences file named by mUniqueId,
		// defaulting to 10800 seconds (three hours); parseInt throws if the stored string is not
		// an integer.
		ntManualTime = Integer.parseInt(mIHm.getContext().getSharedPreferences(mUniqueId, 0)
				.getString("netatmo_manualtime", "10800"));
		// 15 * 60 * 1000 = 900000 milliseconds between status refreshes.
		refreshRate = 15*60*1000; // 15 min
	}

	/**
	 * Constructor
	 */
	public IHConn_NetatmoTherm(IHMain ihm)
	{
		this(ihm, null);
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
	public Class<?> getWizardClass()
	{
		return CONN_WIZARD;
	}
	
	@Override
	public String getScope() {
		return "app_thermostat";
	}
	
	@Override
	public void getDevices(boolean realmode) throws ConnectorException
	{
		IHUtils.logInfo(TAG, "Getting devices...");

		// The device list is fetched only on first load or when realmode is true; otherwise the
		// cached ntDevice and ntDevices are reused without any network call.
		if ((ntDevice == null) || (realmode)) {
			checkRefreshToken();

			try {
				// Errors are reported as a ConnectorException, so a previously cached list is
				// never reused silently after a failed fetch.
				ntDevices = getDevicesListAndCache(ntAccessToken, realmode);
			} catch (Exception e) {
				e.printStackTrace();
				throw new ConnectorException(this, "Netatmo : Could not get devices infos");
			}
			if (ntDevices == null)
				throw new ConnectorException(this, "Netatmo : Could not get devices infos");

			// Picks the device whose _id equals ntDeviceId; if several match, the last one wins,
			// and if none match, ntDevice keeps what it held before (null on first load, which the
			// check below turns into an error).
			for (NetatmoDevice dev : ntDevices.devices) {
				if (dev._id.equals(ntDeviceId))
					ntDevice = dev;
			}
		}

		if (ntDevice == null)
			throw new ConnectorException(this, "Netatmo : Could not find device");

		// Devices are created only when the group with unique id prefix + "G_" + ntDeviceId
		// exists; otherwise the method returns without adding devices or clearing mShouldReload.
		IHGroup base_group = mIHm.findGroupFromUniqueID(mPrefix+"G_"+ntDeviceId);

		if (base_group != null) {

			for (NetatmoModule module : ntDevices.modules) {
				if (module.main_device.equals(ntDeviceId) && module.type.equals("NATherm1")) {

					// Add thermostat
					DevThermostat dev_therm = new DevThermostat(this, mPrefix + module._id + "MOD_T");
					dev_therm.setSystemName(module.module_name);
					dev_therm.setRawId("MOD_T");
					dev_therm.setCustomData(module._id);

					dev_therm.setModeCapable(true);
					dev_therm.setEnergyCapable(false);
					dev_therm.setFanCapable(false);
					dev_therm.setDualSetPointsCapable(false);

					HashMap<String,CustomAction> availmodes = new HashMap<String,CustomAction>();
					// Each key is a setpoint_mode value sent to the API and matched against the
					// mode reported in refreshDevicesStatus.
					availmodes.put("program", new CustomAction("program", AppResources.StringRes.thermo_mode_program));
					availmodes.put("away", new CustomAction("away", AppResources.StringRes.thermo_mode_away));
					availmodes.put("hg", new CustomAction("hg", AppResources.StringRes.thermo_mode_hg));
					availmodes.put("manual", new CustomAction("manual", AppResources.StringRes.thermo_mode_manual));
					availmodes.put("off", new CustomAction("off", AppResources.StringRes.thermo_mode_off));
					availmodes.put("max", new CustomAction("max", AppResources.StringRes.thermo_mode_max));
					dev_therm.setAvailableModes(availmodes);

					// Unit slots 1 and 20 are both switched to °F when ntFahrenheit is set,
					// matching the two graph dimensions added below.
					dev_therm.addUnit(20);
					if (ntFahrenheit) {
						dev_therm.updateUnitFromBox(1, "°F");
						dev_therm.updateUnitFromBox(20, "°F");
					}
					dev_therm.addGraphDimension(new GraphDimension(dev_therm, 1, 1, true));
					dev_therm.addGraphDimension(new GraphDimension(dev_therm, 1, 20));

					dev_therm.addGroup(base_group);

					mIHm.addDevice(dev_therm);
				}
			}

			// Records how many devices this connector now owns in mIHm.
			setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
			mShouldReload = false;

		}

	}

	@Override
	protected void refreshDevicesStatus() throws Exception
	{
		checkRefreshToken();

		// Requires getDevices to have set ntDevice. ntDevice.modules is only checked for being
		// non-empty; the loop walks ntDevices.modules filtered by main_device.
		if ((ntDevice.modules != null) && (ntDevice.modules.size() >= 1)) {
			for (NetatmoModule module : ntDevices.modules) {
				if (module.main_device.equals(ntDeviceId)) {

					// State is fetched for every module of the main device, including ones that
					// produced no thermostat. A ConnectorException here ends the whole refresh.
					NetatmoThermState state = getThermostatState(module._id);

					try {
						DevThermostat dev_therm = (DevThermostat) mIHm.findDeviceFromUniqueID(mPrefix+module._id+"MOD_T");
						// A module is skipped silently unless the device exists and the state
						// carries both setpoint and measured data.
						if ((dev_therm != null) && (state != null) && (state.setpoint != null) && (state.measured != null)) {
							// The mode is updated only when the reported mode is one of the six
							// keys registered in getDevices; temperature and setpoint are updated
							// regardless.
							if ((state.getSetPointMode() != null) && (dev_therm.getAvailableModes() != null) && (dev_therm.getAvailableModes().containsKey(state.getSetPointMode())))
								dev_therm.setMode(state.getSetPointMode());
							dev_therm.setCurTemp(convertTemperature(state.measured.temperature));
							dev_therm.setSetPoint(convertTemperature(state.getSetPointTemperature()));
							// measured.time is in seconds and setLastChanged takes milliseconds;
							// for example, 60 becomes 60000.
							dev_therm.setLastChanged(state.measured.time * 1000l);
						}
					} catch (Exception except) {
						except.printStackTrace();
						IHUtils.logError(TAG, "Error parsing module measures");
						// Any failure while updating one module becomes a generic Exception, so
						// the remaining modules are not updated on this pass.
						throw new Exception("Netatmo : Error parsing module measures");
					}

				}
			}
		}
	}

	/**
	 * Performs a synchronous GET on getthermstate and returns the response body only when status
	 * is "ok" and the body is present, otherwise null. Encoding, network and JSON errors are
	 * rethrown as ConnectorException, and the client is closed in every case.
	 */
	protected NetatmoThermState getThermostatState(String module_id) throws ConnectorException
	{
		NetatmoThermState ret = null;
		
		// Unknown JSON fields are ignored, so extra fields in the API response do not fail
		// parsing.
		ObjectMapper mapper = (new ObjectMapper()).configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		String url = null;
		try {
			// Only the access token is URL-encoded; the device and module ids are appended as they
			// are.
			url = mIHm.getInternalParam("netatmo_api") + "getthermstate?" + 
						"access_token=" + URLEncoder.encode(ntAccessToken, "UTF-8") +
						"&device_id=" + ntDeviceId +
						"&module_id=" + module_id;
		} catch (Exception e) { 
			throw new ConnectorException(this, "Error getting Netatmo thermostat mode (url encoding)");
		}

		IHUtils.logDebug(TAG, "Getting thermostat mode " + stripNetatmoUrl(url));

		IHHttpClient client = new IHHttpClient(15000, false, false);

		try {
			String json = client.executeForResponse(url);

			NetatmoThermStateResponse response = mapper.readValue(json, NetatmoThermStateResponse.class);

			if ((response != null) && (response.status != null) && (response.status.equals("ok")) && (response.body != null)) {
				ret = response.body;
			} else
				ret = null;

		} catch (Exception e) { 
			e.printStackTrace();
			IHUtils.logErrorWithThrowable(TAG, "Error getting thermostat mode", e);
			throw new ConnectorException(this, "Error getting Netatmo thermostat mode");
		} finally {
			client.close();
		}		
		
		return ret;
	}

	@Override
	public boolean setThermostatSetPoint(DevThermostat dev, int whichSetPoint, Double value)
	{		
		// The override ends ntManualTime seconds from now; with the default 10800, that is three
		// hours ahead in Unix seconds.
		long endtime = (System.currentTimeMillis() / 1000l) + ntManualTime;
		Double newTemp = value;
		if (ntFahrenheit) {
			// The Fahrenheit value is converted to Celsius, then rounded up to a half degree: a
			// conversion of 21.11 gives ceil(42.22) / 2 = 21.5.
			newTemp = Math.ceil(IHUtils.fahrenheitToCelsius(value) * 2)/2;
		}
		// whichSetPoint is not used, and the mode is always manual. The access token is not in
		// this URL; NetatmoAsyncHttpCall appends it.
		String url = mIHm.getInternalParam("netatmo_api") + "setthermpoint" + "?device_id=" + ntDeviceId + 
					"&module_id=" + dev.getCustomData().toString() +
					"&setpoint_mode=manual" +
					"&setpoint_temp=" + newTemp + 
					"&setpoint_endtime=" + endtime;

		// The local mode changes before the request completes; the refresh triggered by the
		// callback later reports the server's actual mode.
		dev.setMode("manual"); // update dev status

		new NetatmoAsyncHttpCall().launch(url, new IDeviceActionFeedback() {

			@Override
			public void deviceActionFeedback(boolean success, String errormsg) {
				// The success flag is ignored: polling restarts after 5000 whether the request
				// worked or not.
				reStartRefresh(5000);
			}
		});
		return true;
	}
	
	@Override
	public boolean setThermostatMode(DevThermostat dev, CustomAction action)
	{		
		if (action.getId().equalsIgnoreCase("manual")) {
			// Manual mode reuses setpoint 0 through setThermostatSetPoint, so it also gets the
			// manual end time.
			setThermostatSetPoint(dev, 0, dev.getSetPoint(0)); // reuse setpoint function
		} else {
			String url = mIHm.getInternalParam("netatmo_api") + "setthermpoint" + "?device_id=" + ntDeviceId + 
						"&module_id=" + dev.getCustomData().toString() +
						"&setpoint_mode=" + action.getId();

			// Of the other modes, only max carries an end time; program, away, hg and off are sent
			// without one.
			if (action.getId().equalsIgnoreCase("max")) {
				long endtime = (System.currentTimeMillis() / 1000l) + ntManualTime;
				url += "&setpoint_endtime=" + endtime;
			}

			new NetatmoAsyncHttpCall().launch(url, new IDeviceActionFeedback() {

				@Override
				public void deviceActionFeedback(boolean success, String errormsg) {
					reStartRefresh(5000);
				}
			});
		}
		return true;
	}

	/**
	 * Handles Netatmo actions (to Netatmo servers), in background.
	 */
	public class NetatmoAsyncHttpCall extends IHAsyncTask<Object, Void, Boolean> {

		/**
		 * urldata[0] is the request URL without the token, and urldata[1], if present, is the
		 * feedback callback. The task returns true only when the JSON status is "ok"; every
		 * exception is logged and yields false.
		 */
		@Override
		protected Boolean doInBackground(Object... urldata)
		{	
			boolean ret = false;
			IHHttpClient client = null;

			try {

				// The token is checked on the background thread just before it is appended, so the
				// request uses the current ntAccessToken.
				checkRefreshToken();
				String url = (String) urldata[0] + "&access_token=" + URLEncoder.encode(ntAccessToken, "UTF-8");

				IHUtils.logDebug(TAG, "Executing Netatmo action " + stripNetatmoUrl(url));

				if (urldata.length > 1)
					callback = (IDeviceActionFeedback) urldata[1];
				client = new IHHttpClient(15000, false, false);
				String json = client.executeForResponse(url);

				NetatmoActionResponse response;
				response = (new ObjectMapper()).configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(json, NetatmoActionResponse.class);

				if ((response != null) && (response.status != null) && (response.status.equals("ok")))
					ret = true;

			} catch (Exception e) {
				IHUtils.logErrorWithThrowable(TAG, "Error executing Netatmo request", e);
			} finally {
				if (client != null) client.close();
			}	

			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			try {
				// errormsg is always passed as null. Exceptions thrown by the callback are caught
				// and logged.
				if (callback != null) callback.deviceActionFeedback(result, null);
			} catch (Exception e) {
				IHUtils.logErrorWithThrowable(TAG, "Error executing Netatmo request", e);
			}

		}
	}
	
}
