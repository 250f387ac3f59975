/*
 * Connects the app to a Hue bridge through the bridge's HTTP API. The constructor reads the bridge
 * address, username and group name from this instance's SharedPreferences. getGroups and
 * getDevices then build one group, one device per light and a scene selector, using a full state
 * that comes from the preference cache or from the bridge. The full-state JSON is kept both as an
 * object and as text, so savePrefs can store it and a later load can skip the network.
 * startRefresh schedules a Handler runnable that runs one background task at a time to re-read the
 * bridge, then reschedules itself, while the set methods send PUT requests on their own background
 * tasks.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.HUEConfWizardActivity;
import com.galnono.common.conf.HUEPrefsFragment;
import com.galnono.common.connectors.hue.FullState;
import com.galnono.common.connectors.hue.HUEBridges;
import com.galnono.common.connectors.hue.HUELight;
import com.galnono.common.connectors.hue.HUEScene;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;
import com.galnono.common.connectors.interfaces.IRGBLightHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.DevRGBLightDim;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.groups.IHGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Implements the dimmer, multi-switch, RGB light and switch handler interfaces, so the devices
 * created here send their commands back to the matching set methods of this class.
 */
public class IHConn_HUE extends IHConnector
									implements IDimmerHandler, IMultiSwitchHandler, IRGBLightHandler, ISwitchHandler
{
	static final String TAG = "IH_Conn_HUE";
	
	//**************************
	//***Connector properties***
	public static final int CONN_DESCRIPTION = R.string.pref_hue_description;
	public static final String CONN_NAME = "Philips HUE";
	public static final String CONN_SHORTNAME = "HU";
	public static final Class<?> CONN_WIZARD = HUEConfWizardActivity.class;// Wizard Activity
	public static int CONN_ICON = R.drawable.system_hue;
	public static int CONN_PREFRESOURCE = R.layout.prefs_hue; // .xml file containing the preferences layout for that kind of connector
	
	//***HUE specific configuration properties***
	private String hueId; // HUE Bridge ID, mainly for Group IDs
	private String hueIp; // HUE Bridge IP
	private String hueUsername; // HUE username to access the bridge API
	private String hueGroupName; // Name of the HUE group, which will contain all HUE lights
	
    //**************************
	//***HUE working data*******
	private FullState fullState = null; // Complete Object Representation of Hue data
	private String strFullState = null; // Json content of fullState (only for saving to prefs)
	/**
	 * Values below 500 turn the periodic refresh off; see startRefresh and onPostExecute.
	 */
	private int refreshRate; // Refresh period in milliseconds
    
  //**********************************
  //***HUE instance stuff*************
   	
    private Handler mRefreshHandler = null;
    /**
     * When true, getDevices and getGroups call getFullState, which then skips the cached
     * preference copy; a successful fetch from the bridge clears it.
     */
    private boolean mForceFullDataReload = false;
    
	public IHConn_HUE(IHMain ihmain) { this(ihmain, null); }
	
	// Constructor
	public IHConn_HUE(IHMain ihmain, String uniqueId) {
		super(ihmain, uniqueId);
		
    	// Tells the settings screens which fragment edits this connector's preferences.
    	prefFragmentClass = HUEPrefsFragment.class;
    	
    	// ID generation is based on Bridge ID
    	SharedPreferences sp = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		// Settings live in a preference file named after this instance's unique ID, and missing
		// keys fall back to empty strings.
		hueId = sp.getString("hue_id", "");
		hueIp = sp.getString("hue_ip", "");
		hueUsername = sp.getString("hue_username", "");
		hueGroupName = sp.getString("hue_groupname", "Philips " + "Hue");
		setCommonParameters(sp);
		// Device IDs carry the bridge ID, so lights on different bridges get distinct IDs; for
		// example, bridge ID abc and light 3 give HU_abc_D_3.
		mPrefix = "HU_" + hueId + "_";
		refreshRate = readRefreshPref(sp, "hue_refresh", "5 seconds");
	}
	
	/**
	 * Fetches the full state when it is absent, forced or flagged, and throws ConnectorException
	 * when no lights are known. Devices are added only if getGroups has already registered the
	 * bridge group.
	 */
	@Override
	public void getDevices(boolean isForce) throws ConnectorException {
		
		if (fullState == null || isForce || mForceFullDataReload)
			getFullState(isForce);//in fullState

		// Prepare device list

		if (fullState == null || fullState.lights == null || fullState.lights.size() < 1)
			throw new ConnectorException(this, "Philips Hue : Could not get devices information");

		// Looks up the group that getGroups created; if it is missing, nothing is added and
		// mShouldReload keeps its value.
		IHGroup theGroup = mIHm.findGroupFromUniqueID("HU_G_" + hueId);

		if (theGroup != null) {

			IHDevice d; 
			// Each light key becomes one device, and its raw ID is the bridge light ID used later
			// in the /lights/<id>/state URL.
			for (String id : fullState.lights.keySet())
			{
				HUELight huel = fullState.lights.get(id);

				// Dimmable and colour-temperature lights both map to a dimmer; every other type
				// becomes a dimmable colour light.
				if (huel.type.equals("Dimmable light"))
				{
					d = new DevDimmer(this, mPrefix + "D_" + id);
					((DevDimmer)d).setLinkDimToStatus(false);
				}
				else if (huel.type.equals("Color temperature light"))
				{
					d = new DevDimmer(this, mPrefix + "D_" + id);
					((DevDimmer)d).setLinkDimToStatus(false);
				}
				else
				{
					d = new DevRGBLightDim(this, mPrefix + "D_" + id);
					((DevRGBLightDim)d).setLinkDimToStatus(false);
				}

				d.setSystemName(huel.name);
				d.setRawId(id);
				d.setCustomData(huel);
				d.addGroup(theGroup);
				d.setAntiFlipFlop(true);

				mIHm.addDevice(d);
			}

			// One scene selector per bridge with raw ID 0, which setMultiSwitchStatus passes on as
			// the target group, so a chosen scene is applied to group 0.
			DevMultiSwitch dms = new DevMultiSwitch(this, mPrefix + "DS" + "_" + 0);
			dms.setSystemName("Hue Global Scene");
			dms.setRawId("0");
			dms.addGroup(theGroup);
			dms.setSetStatusOnUI(false);
			mIHm.addDevice(dms);
			LinkedHashMap<String, CustomAction> cmap = new LinkedHashMap<>();

			// A scene becomes a choice only if its active flag is absent or true. Choices are
			// keyed by scene ID in map order, and the chosen ID is sent back as the scene field of
			// the group action.
			for (String scId : fullState.scenes.keySet())
			{
				HUEScene hues = fullState.scenes.get(scId);
				if (hues != null && (hues.active == null || hues.active) )
					cmap.put(scId, new CustomAction(scId, hues.getName()));
			}

			dms.setAvailableValues(cmap);

			// Records how many devices this connector now owns and clears the reload flag, but
			// only after a full build.
			setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
			mShouldReload = false;
		}
	}

	/**
	 * Creates the single bridge group that getDevices looks up, first fetching the full state
	 * under the same conditions as getDevices.
	 */
	@Override
	public void getGroups(boolean isForce)
	{
		IHUtils.logInfo(TAG, "Getting groups...");

		if (fullState == null || isForce || mForceFullDataReload)
			getFullState(isForce);

		// mShouldReload is cleared even when the fetch above returned no state.
		mShouldReload = false;
		IHGroup theGroup = new IHGroup(mIHm, "HU_G_" + hueId, this);
		theGroup.setName(hueGroupName);
		mIHm.addGroup(theGroup);

	}

	/**
	 * Refresh stored devices - only refresh status, assumes that Devices were already added.
	 * Used in startRefresh (async-thread) 
	 */
	private void refreshDevicesStatus()
	{
		// Reads the bridge directly on each pass instead of using the cached fullState, and leaves
		// that cache as it is.
		List<IHDevice> devices = mIHm.getDevicesFromConnector(this);
		
		// Security
		if (devices == null || devices.size() <= 0)
			return;
		
		// A failed fetch raises ConnectorException out of this method; the refresh task catches it
		// and returns false.
		FullState fs = getFullStateImpl(); // Get current Full State
				
		if (fs == null || fs.lights == null || fs.lights.size() <= 0)
			return;
		
		HUELight huel;
		DevSwitch ds;
		for (IHDevice d : devices)
		{
			if (d instanceof DevSwitch)
			{
				// Matches each device to its bridge light by the raw ID set in getDevices.
				huel = fs.lights.get(d.getRawId());

				ds = (DevSwitch)d;

				// Lights that are unknown or unreachable are marked status-unknown instead of
				// keeping old values.
				if (huel != null && huel.state.reachable)
				{
					ds.setStatus(huel.state.on);
					IHUtils.logDebug(TAG, "Setting status of light " + ds.getName() + " : " + huel.state.on);

					int brInt;

					// Values at or below 1 become 0 and values at or above 254 become 100. For
					// example, bri 128 gives 100*127/253 = 50 after integer division.
					if (huel.state.bri <= 1)
						brInt = 0;
					else if (huel.state.bri >= 254)
						brInt = 100;
					else // Scale the bridge brightness to a percentage
						brInt = 100*(huel.state.bri - 1)/253;

					((IDimmableDevice)d).setDimValue(brInt);

					// Only color lights take a color value
					if (d instanceof DevRGBLightDim)
					{
	                    float[] hsv = new float[3];
	                    // Hue 0..65535 is scaled to degrees and saturation 0..255 to a fraction,
	                    // with value fixed at 1 because brightness travels as the dim value. For
	                    // example, hue 21845 and sat 255 give 120 degrees at full saturation,
	                    // which is pure green.
	                    hsv[0] = huel.state.hue * 360f / 65535f;
	                    hsv[1] = 1f * huel.state.sat / 255f;
	                    hsv[2] = 1f;

	                    int color = Color.HSVToColor(hsv);

	                    ((DevRGBLightDim)d).setColorARGBValue(color);
					}
				}
				else
				{
					if (huel == null)
						IHUtils.logWarning(TAG, "Hue device not found " + d.getRawId());
					else
						IHUtils.logWarning(TAG, "Hue device not reachable " + d.getRawId());
					
					ds.setStatusUnknown(true);
				}
			}
		}
	}
	
	@Override
	public String getName() { return CONN_NAME; }
	
	@Override
	public String getShortName() { return CONN_SHORTNAME; }
	
	@Override
	public String getDescription() { return mIHm.getContext().getString(CONN_DESCRIPTION); }

	@Override
	public Bitmap getIconBitmap() {
		return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
	}

	@Override
	public Class<?> getWizardClass() { return CONN_WIZARD; }
	
    
    /**
     * Asks an online discovery service for bridges, trying the configurable URL first and a fixed
     * fallback only when the first try yields nothing. Returns the parsed list, or null when both
     * tries fail.
     */
    public static HUEBridges discoverBridge() {
    	
    	HUEBridges hb = null;
		IHHttpClient httpClient = new IHHttpClient(30000, false, false, true, null, null);
		ObjectMapper mapper = IHUtils.createJsonMapper();

		// Try 1
		try{
			// A setting (INTERNAL_hue_nupnp_uri) can point the discovery at another service
			String nupnp = IHMain.getInstance().getInternalParam("hue_nupnp_uri");
			HttpRequestBase httpReq = new HttpGet(nupnp != null ? nupnp : "https://www.meethue.com/api/nupnp");
			IHUtils.logDebug(TAG, "Getting bridges try1 " +  httpReq.getURI());
			HttpResponse resp = httpClient.execute(httpReq);
			String jsonContent = EntityUtils.toString(resp.getEntity(), "UTF-8");

			// A non-200 status or an unparseable body leaves hb null, which triggers the second
			// try.
			if (resp.getStatusLine().getStatusCode() == 200 && jsonContent != null)
				hb = mapper.readValue(jsonContent, HUEBridges.class);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "Unable to find bridges try 1", ex);
		}

		if(hb == null)
		{
			try
			{
				HttpRequestBase httpReq = new HttpGet("https://client-eastwood-dot-hue-prod-us.appspot.com/api/nupnp");
				IHUtils.logDebug(TAG, "Getting bridges try2 " +  httpReq.getURI());

				HttpResponse resp = httpClient.execute(httpReq);
				String jsonContent = EntityUtils.toString(resp.getEntity(), "UTF-8");

				if (resp.getStatusLine().getStatusCode() == 200 && jsonContent != null)
					hb = mapper.readValue(jsonContent, HUEBridges.class);
			}
			catch(Exception ex)
			{
				Log.e(TAG, "Unable to find bridges try 2", ex);
			}
		}

		httpClient.close();
    	return hb;
    }
    
    /**
     * Registers a device type by POSTing to /api on the given address and returns the new
     * username. Returns null on a non-200 status, an error entry or an exception.
     */
    public static String createUser(String hueIp) {

    	IHHttpClient httpClient = new IHHttpClient(6000, false);
    	
    	try
		{
			HttpRequestBase httpReq = new HttpPost("http://"+hueIp+"/api");
			((HttpPost)httpReq).setEntity(new StringEntity("{\"devicetype\": \"GalnoNo\"}"));
			IHUtils.logDebug(TAG, "Creating user...");
			HttpResponse resp = httpClient.execute(httpReq);
			String jsonContent;
			if (resp.getStatusLine().getStatusCode() == 200)
			{
				jsonContent = EntityUtils.toString(resp.getEntity(), "UTF-8");
    			IHUtils.logDebug(TAG, "Got createUser response");
    			
    			ObjectMapper mapper = IHUtils.createJsonMapper();
    			
    			// The reply is an array of single-key objects: [{"success":{"username":"u1"}}]
    			// yields u1, and an error entry falls through to null. An empty array throws
    			// inside the try and also ends in null.
    			ArrayList<HashMap<String,HashMap< String, String>>> j1 = mapper.readValue(jsonContent, ArrayList.class);
    			if (j1 != null && j1.get(0) != null)
	    			if (j1.get(0).get("success") != null)
			    		if (j1.get(0).get("success").get("username") != null)
			    			return j1.get(0).get("success").get("username");
    			return null;
			}
			else
				return null;
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Unable to create user", ex);
			return null;
		}
		finally
		{
			httpClient.close();
		}
    }
    
    /**
     * Gets fullState pref, if needed, otherwise get it from HUE bridge
     */
    private boolean getFullState(boolean isForce) {
    	// Returns true only when a network fetch succeeds, so a cache hit returns false. A
    	// ConnectorException from getFullStateImpl passes through to the caller.
    	ObjectMapper mapper = IHUtils.createJsonMapper();
    	// Cleared first, so a failed cache parse or a failed fetch leaves no stale state behind.
    	fullState = null;
    	
    	// Read from preferences first, unless a force reload is needed
    	if(!isForce && !mForceFullDataReload) {
    		
    		SharedPreferences sp = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
    		// The cached JSON is written by savePrefs; an empty value means nothing was saved or
    		// clearCache removed it.
    		strFullState = sp.getString("hue_fullstate", "");
    		if (!strFullState.equals(""))
    		{
    			IHUtils.logInfo(TAG, "Getting FullState from prefs...");
    			try
    			{
    				fullState = mapper.readValue(strFullState, FullState.class);
    			}
    			catch(Exception ex)
    			{
    				IHUtils.logError(TAG, "Error getting fullstate from preference");
    			}
    		}
    	}
    	
    	// Falls back to the bridge when the cache was skipped, empty or unparseable.
    	if(fullState == null)
    	{
	    	fullState = getFullStateImpl();
	    	if (fullState != null)
	    	{
	    		strFullState = fullState.jsonContent; // Update local "string" content, for later saving
	    		mForceFullDataReload = false;
	    		return true;
	    	}
	    	else
	    		return false;
    	}
    	else
    		return false;
    }
    
    /**
     * Real Full State query - getFullState should be used to prevent abusive access
     */
    private FullState getFullStateImpl()
    {
		ObjectMapper mapper = IHUtils.createJsonMapper();
		IHUtils.logInfo(TAG, "Getting Full State...");

		try {
			// A GET on /api/<username> returns one JSON document, from which the lights and scenes
			// are read.
			String jsonContent = sendRequestToHUE(new HttpGet("http://"+hueIp+"/api/"+hueUsername));
	    	
	    	IHUtils.logDebug(TAG, "Full State : " + jsonContent.substring(0, Math.min(128, jsonContent.length()-1)));
	    	
	    	if (jsonContent == null)
	    	{
	    		IHUtils.logError(TAG, "Error understanding hue state : " + jsonContent);
	    		throw new Exception(mIHm.getContext().getString(R.string.error_hue_data));
	    	}

    		// The raw text is kept on the object so getFullState can pass it on for savePrefs.
    		FullState fullState = mapper.readValue(jsonContent, FullState.class);
	    	if (fullState != null)
	    		fullState.jsonContent = jsonContent;
	    	
	    	return fullState;
			
		} catch (Exception e) {
			IHUtils.logErrorWithThrowable(TAG, "Error getting full state", e);
			// Every failure, including parse errors, is rethrown as ConnectorException without a
			// throws clause, so callers such as getGroups and the refresh task receive it
			// unchecked.
			throw sneakyThrow(new ConnectorException(this, mIHm.getContext().getString(R.string.error_hue_data)));
		}
     }


	/***
	 * Sends a request to HUE and returns the result
	 * @param httpReq request to send
	 * @return response body, or null if the request failed or the status is not 200
	 */
	private String sendRequestToHUE(HttpRequestBase httpReq) {

		// A new client is created and closed for each request, so concurrent background tasks
		// share no connection.
		IHHttpClient httpClient = new IHHttpClient(6000, false);
		String result = null;

		try {

			// Keep the bridge username out of the logs
			String uri = String.valueOf(httpReq.getURI());
			if (hueUsername != null && !hueUsername.isEmpty())
				uri = uri.replace(hueUsername, "***");
			IHUtils.logDebug(TAG, "Sending request to HUE: " +  uri);

			HttpResponse resp = httpClient.execute(httpReq);

			// Non-200 replies and exceptions both return null, so callers cannot tell them apart.
			if (resp.getStatusLine().getStatusCode() == 200)
				result = EntityUtils.toString(resp.getEntity(), "UTF-8");
		} catch (Exception e) {
			IHUtils.logErrorWithThrowable(TAG, "Error executing request", e);
		} finally {
			try
			{
				httpClient.close();
			}
			catch (Exception ex)
			{
				IHUtils.logErrorWithThrowable(TAG, "issue while closing resources", ex);
			}
		}

		return result;
	}
    
	
	// *******************************
	//******* HUE Refresh ************* 
	@Override
	public void startRefresh()
	{
		// The mRefreshing guard stops repeated calls from queuing duplicate runnables. The Handler
		// is created on first use and bound to the calling thread's looper.
		if (!mRefreshing)
		{
			if (mRefreshHandler == null)
				mRefreshHandler = new Handler();
			
			// A rate under 500 never posts the runnable, yet mRefreshing still becomes true. The
			// first run always starts after 500 ms, whatever the configured rate.
			if (this.refreshRate >= 500)
				mRefreshHandler.postDelayed(mRefreshRunnable, 500);
			
			mRefreshing = true;
		}
	}
	
	/**
     * Runnable that will refresh devices values
     */
    private Runnable mRefreshRunnable = new Runnable() {
    	// Non-null while a refresh task is running and cleared in onPostExecute, so a runnable
    	// that fires during a slow refresh returns without starting a second task.
    	IHAsyncTask<Void, Void, Boolean> refreshThread = null;

    	@Override
    	public void run() {
    		
    		if (refreshThread != null)
    		{
    			IHUtils.logWarning(TAG, "Skipped refresh runnable cause already running"); 
    			return;
    		}
    		
    		// When focus counting blocks refresh, the loop is stopped completely and only
    		// startRefresh restarts it.
    		if (!focusCountAllowsRefresh())
    		{
    			IHUtils.logWarning(TAG, "Skipped refresh runnable cause focusCount locks refresh");
    			stopRefresh();
    			return;
    		}
    		
    		refreshThread = new IHAsyncTask<Void, Void, Boolean>() {

    			@Override 
    			protected void onPreExecute()
    			{
    				mIHm.notifyStartAction();
    			}

    			@Override
    			protected void onPostExecute(Boolean res) {
    				mIHm.notifyEndAction();
    				// Reschedules only after the task finishes, so the period counts from
    				// completion. A stopRefresh call in the meantime sets mRefreshing to false and
    				// ends the loop here.
    				if (mRefreshing && IHConn_HUE.this.refreshRate >= 500)
    					mRefreshHandler.postDelayed(mRefreshRunnable, IHConn_HUE.this.refreshRate); // Redo the same next time
    				refreshThread = null;
    			}

    			@Override
    			protected Boolean doInBackground(Void... params) {
	                // Any exception, including the ConnectorException from getFullStateImpl,
	                // becomes a false result, and onPostExecute still reschedules.
	                try
	                {
	                	refreshDevicesStatus(); // Don't forget that this is an async-thread
	                }
	                catch (Exception ex)
	                {
	                	return false;
	                }
	                
	                return true;
    			}
    			
    		};
    		    		
   			refreshThread.launch();
    	}
    };
        
    @Override
    public void stopRefresh() {
    	// Removes only pending posts; a task that is already running still finishes, and its
    	// onPostExecute sees mRefreshing false and does not repost.
    	if(mRefreshHandler != null && mRefreshRunnable != null) {
    		mRefreshHandler.removeCallbacks(mRefreshRunnable);
    	}
    	
    	mRefreshing =  false;
    }

    @Override
    public void savePrefs() {
    	super.savePrefs();
    	// Stores the JSON only when both the object and its text exist; commit writes
    	// synchronously.
    	if (fullState != null && strFullState != null)
    	{
    		SharedPreferences sp = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
    		SharedPreferences.Editor edit = sp.edit();
    		edit.putString("hue_fullstate", strFullState);
    		edit.commit();
    	}
    }
    
    @Override
    public void clearCache()
    {
    	// With both in-memory copies and the stored key gone, the next getDevices or getGroups
    	// fetches from the bridge.
    	fullState = null;
    	strFullState = null;
    	SharedPreferences sp = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.remove("hue_fullstate");
		edit.commit();
    }

	@Override
	public boolean setColorValue(DevRGBLight device, int colorARGB)
	{
        // Sends hue scaled to 0..65535 and saturation to 0..255, dropping the value component; for
        // example, pure red gives hue 0 and sat 255.
        float[] hsv = new float[4];
        Color.colorToHSV(colorARGB, hsv);

        sendActionToHue(device, "{\"hue\":" + (int) (hsv[0] * 65535f / 360f) + " , \"sat\":" + (int) (hsv[1] * 255f) + " ,\"on\":true}");
        // The device is marked on at once, before the background request finishes, matching the on
        // flag in the body.
        device.setStatus(true, true);

        return true;
	}

	@Override
	public boolean setSwitchStatus(DevSwitch device, boolean status) {

		// Returns true as soon as the request is queued; failures are only logged.
		return sendActionToHue(device, "{\"on\": " + String.valueOf(status) + "}");
	}

	/**
	 * PUTs the body to the light's state endpoint on a background task and returns true without
	 * waiting. A non-200 reply still counts as success inside the task, because sendRequestToHUE
	 * returns null instead of throwing.
	 */
	private boolean sendActionToHue(IHDevice device, String body)
	{

		new IHAsyncTask<Object, Void, Boolean>() {

	    	@Override
			protected Boolean doInBackground(Object... objects) {

				IHDevice device = (IHDevice)objects[0];
				String body = (String)objects[1];

				Boolean res = false;

				try {

					HttpRequestBase httpReq = new HttpPut("http://" + hueIp + "/api/" + hueUsername + "/lights/" + device.getRawId() + "/state");
					((HttpPut)httpReq).setEntity(new StringEntity(body));

					sendRequestToHUE(httpReq);

					res = true;
				} catch (Exception ex) {
					Log.e(TAG, "Error while changing state of " + device.getUniqueId(), ex);
				}

				return res;
			}
		}.launch(device, body);

		return true;
	}

	/**
	 * Works like sendActionToHue but targets a group's action endpoint, which is how scenes are
	 * recalled.
	 */
	private boolean sendGroupActionToHue(String targetGroupId, String body)
	{
		new IHAsyncTask<Object, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Object... objects) {

				String targetGroupId = (String) objects[0];
				String body = (String) objects[1];
				Boolean res = false;


				try {

					HttpRequestBase httpReq = new HttpPut("http://" + hueIp + "/api/" + hueUsername + "/groups/" + targetGroupId + "/action");
					((HttpPut) httpReq).setEntity(new StringEntity(body));

					sendRequestToHUE(httpReq);

					res = true;
				} catch (Exception ex) {
					Log.e(TAG, "Error while action on group " + targetGroupId, ex);
				}

				return res;
			}
		}.launch(targetGroupId, body);

		return true;
	}

	@Override
	public boolean setDimmerValue(IDimmableDevice device, int value) {

		String body;

		// Maps 0..100 onto bridge brightness 1..254 and always turns the light on, so 0 dims to
		// the minimum instead of switching off. For example, 50 gives 50*253/100 + 1 = 127, which
		// refreshDevicesStatus later reads back as 49.
		if (value == 100)
			body = "{\"bri\": 254,\"on\":true}";
		else if (value == 0)
			body = "{\"bri\": 1,\"on\":true}";
		else
			body = "{\"bri\": " + (int)((value*253)/100 + 1) + ",\"on\":true}";

		sendActionToHue((DevSwitch)device, body);
		((DevSwitch)device).setStatus(true, true);

		return true;
	}

	@Override
	public boolean setMultiSwitchStatus(DevMultiSwitch device, CustomAction status)
	{
		// Recalls the chosen scene on the group named by the selector's raw ID, which is 0 for the
		// selector built in getDevices.
		sendGroupActionToHue(device.getRawId(), "{\"scene\": \"" + status.getId() + "\"}");
		return true;
	}

	// Throws the given exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the exception is thrown unchanged. The
		// RuntimeException return type lets callers write throw sneakyThrow(...) to satisfy the
		// compiler.
		throw (T) thrown;
	}

}
