/*
 * Links the app to a metering box over HTTP. It fetches three XML pages (two teleinfo settings
 * pages and status.xml), parses them into DOM roots and maps them to TeleInfo and counter devices
 * under one fixed group. getGroups must run before getDevices, because devices are only added when
 * the group "WZC_G_XWizConso" can be found. After that, a Handler-posted runnable starts an async
 * task that re-fetches all three pages, pushes the values into the existing devices and reposts
 * itself. savePrefs caches the raw XML text in the connector's SharedPreferences, and clearCache
 * deletes that cache.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.WizzConsoConfWizardActivity;
import com.galnono.common.conf.WizzConsoPrefsFragment;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.DevTeleInfo;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;

import java.io.StringReader;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IHConn_WizzConso extends IHConnector implements IGraphableHandler {
	private static final String TAG = "ConnWizzConso";	
	public static final String CONN_NAME = "WizzConso";
	public static final String CONN_SHORTNAME = "WZC";
	public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_wizzconso_description;	
	public static final Class<?> CONN_WIZARD = WizzConsoConfWizardActivity.class;	
	public static final int CONN_ICON = AppResources.DrawableRes.wizzconsoconnector;
	public static int CONN_PREFRESOURCE = AppResources.LayoutIds.prefs_wizzconso;
	
	public static final String minimumFirmwareVersion = "1.04.60";
	/**
	 * Stays -1 until status.xml holds a "version" tag. Dots and lowercase letters are stripped
	 * before parsing, so "1.04.60" becomes 10460.
	 */
	private int version = -1;
	
	// Members - Connector settings
	protected String ecodevIp;
	private String ecodevHost;
	private String ecodevLogin;
	private String ecodevPass;	
	private String ecodevGroupName;
	private String ecodevCounterType1;
	private String ecodevCounterType2;
	/**
	 * Used directly as the postDelayed delay. Values under 500 disable periodic refresh.
	 */
	private int refreshRate;
	
	// Members - Devices    
	private Element xmlConfigT1 = null;
	private Element xmlConfigT2 = null;
	private Element xmlConfigCounter = null;
	/**
	 * Raw XML text matching each parsed root. savePrefs persists it.
	 */
	private String strXmlConfigT1 = null;
	private String strXmlConfigT2 = null;
	private String strXmlConfigCounter = null;
	
	// Members - Refresh
	/** Handler that executes refresh. */
	private Handler mRefreshHandler = null;
	
	/** Runnable that executes refresh. */
	private Runnable mRefreshRunnable = new Runnable() {
		// Non-null while a refresh task is in flight. It guards against overlap and is reset only
		// in onPostExecute.
		IHAsyncTask<Void, Void, Boolean> refreshThread = null;
		
		@Override
		public void run() {
			// Return if previous thread did not complete yet
			if (this.refreshThread != null) {
				IHUtils.logWarning(TAG, "Skipped refresh runnable cause already running");
				return;
			}
			
			// When the focus check refuses, the loop stops instead of skipping one run, so
			// startRefresh must be called again to resume.
			if (!focusCountAllowsRefresh()) {
				IHUtils.logWarning(TAG, "Skipped refresh runnable cause focusCount locks refresh");
				stopRefresh();
				return;
			}
			
			// Create Async thread
			refreshThread = new IHAsyncTask<Void, Void, Boolean>() {				
				@Override
	        	protected void onPreExecute() {
					// Start main activity progress bar
					mIHm.notifyStartAction();
	        	}
				
				@Override
				protected Boolean doInBackground(Void... unused) {
					// Any exception from the refresh (fetch failure, missing element, unparsable
					// number) yields false. The rest of that refresh is abandoned, but the result
					// is not checked afterwards.
					try {
						// Refresh current values and store them in devices list
						refreshDevicesStatus();
					} catch (Exception e) {
						return false;
					}
					return true;
				}				
				
				@Override
		        protected void onPostExecute(Boolean result) {
					// Stop progress bar
					mIHm.notifyEndAction();
					
					// Re-schedule runnable execution
		        	if (mRefreshing && (refreshRate >= 500)) {
						mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
					}
		        	
		        	// Set refresh thread to null
		        	refreshThread = null;
		        }
			};			
			// Launch async thread
			refreshThread.launch();
		}		
	};
	
	public IHConn_WizzConso(IHMain pIHm) {
		this(pIHm, null);
	}

	public IHConn_WizzConso(IHMain pIHm, String pUniqueId) {
		super(pIHm, pUniqueId);
		prefFragmentClass = WizzConsoPrefsFragment.class;
		
		// Read prefs
		SharedPreferences sp = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		this.ecodevIp = sp.getString("wizzconso_ip", "");
		this.ecodevHost = sp.getString("wizzconso_host", "");
		this.ecodevLogin = sp.getString("wizzconso_login", "");
		this.ecodevPass = sp.getString("wizzconso_password", "");
		this.ecodevGroupName = sp.getString("wizzconso_groupname", mIHm.getContext().getString(AppResources.StringRes.pref_wizzconso_groupname_default));
		// "0" disables a counter, and adaptCounter handles "1" to "4".
		this.ecodevCounterType1 = sp.getString("wizzconso_countertype1", "0");			
		this.ecodevCounterType2 = sp.getString("wizzconso_countertype2", "0");
		
		this.setCommonParameters(sp);
		
		// Build prefix
		mPrefix = CONN_SHORTNAME + "_" + ecodevIp + '_';
		
		// Read refresh rate
		this.refreshRate = readRefreshPref(sp, "wizzconso_refresh", "5 seconds");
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
		return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
	}
	
	@Override
	public Class<?> getWizardClass() {
		return CONN_WIZARD;
	}
	
	@Override
	public String getDescription() {
		return mIHm.getContext().getString(CONN_DESCRIPTION);
	}
	
	@Override
	public void getDevices(boolean force) throws ConnectorException {
		// Decide if we reload devices from server, or keep existing list
		if (xmlConfigT1 == null || xmlConfigT2 == null || xmlConfigCounter == null || force) {
			getEcoDevConfig(force);
		}
		if (xmlConfigT1 == null || xmlConfigT2 == null || xmlConfigCounter == null) {
			throw new ConnectorException(this, "EcoDevices : Could not get devices infos.");
		}

		// Created by getGroups. Without it no device is added and mShouldReload stays unchanged.
		IHGroup appGroup = mIHm.findGroupFromUniqueID("WZC_G_XWizConso");
		if (appGroup != null) {
			IHDevice device;
			Node n;
			
			// TeleInfo 1
			n = xmlConfigT1.getElementsByTagName("T1_ADCO").item(0);
			// Skipped when the ADCO tag is absent or its text begins with "--". The ADCO text
			// forms the device id, so the same meter keeps the same id.
			if ((n != null) && (!n.getTextContent().startsWith("--"))) {
				device = new DevTeleInfo(this, mPrefix + "D_" + n.getTextContent());
				device.setRawId(n.getTextContent());
				device.setSystemName("TeleInfo 1");
				device.addGroup(appGroup);
				
				((DevTeleInfo)device).setMeterMin(0);
				((DevTeleInfo)device).setMeterMax(8);
		    	((DevTeleInfo)device).updateUnitFromBox(12, "Wh");
		    	
				mIHm.addDevice(device);
			}
			
			// TeleInfo 2 (same logic as previous block)
			n = xmlConfigT2.getElementsByTagName("T2_ADCO").item(0);
			if ((n != null) && (!n.getTextContent().startsWith("--"))) {
				device = new DevTeleInfo(this, mPrefix + "D_" + n.getTextContent());
				device.setRawId(n.getTextContent());
				device.setSystemName("TeleInfo 2");
				device.addGroup(appGroup);
				((DevTeleInfo)device).setMeterMin(0);
				((DevTeleInfo)device).setMeterMax(8);
		    	((DevTeleInfo)device).updateUnitFromBox(12, "Wh");
				mIHm.addDevice(device);
			}			
			
			// Counter 1
			if (!ecodevCounterType1.equalsIgnoreCase("0")) {
				device = new DevCounter(this, mPrefix + "D_Counter1");
		   		device.setRawId("Counter1");
		   		device.addGroup(appGroup);
		   		adaptCounter((DevCounter)device, ecodevCounterType1);
		   		mIHm.addDevice(device);
			}
			
			// Counter 2
			if (!ecodevCounterType2.equalsIgnoreCase("0")) {
				device = new DevCounter(this, mPrefix + "D_Counter2");
		   		device.setRawId("Counter2");
		   		device.addGroup(appGroup);
		   		adaptCounter((DevCounter)device, ecodevCounterType2);
		   		mIHm.addDevice(device);
			}			
			
			// Get version
			try {
				NodeList versionN = xmlConfigCounter.getElementsByTagName("version");
				if ((versionN != null) && (versionN.getLength() > 0)) {
					// A malformed version is only logged, and version keeps its previous value.
					version = Integer.parseInt(versionN.item(0).getTextContent().replace(".", "").replaceAll("[a-z]", ""));										
				}
			} catch (Exception e) {
				IHUtils.logError(TAG, "Unable to get firmware version: " + e.getMessage());
			}
			
			setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
			mShouldReload = false;
		}
	}
	
	/**
	 * Type "1" is water, "2" gas, "3" electricity and "4" fuel. Each sets units, a localized name
	 * and an icon.
	 */
	private void adaptCounter(DevCounter counter, String type) {
		// General settings
		counter.setCounterType(type);		
		
		// Per-type settings
		if (type.equalsIgnoreCase("1")) {
			//  - Water
			counter.updateUnitFromBox(16, "L/min");
	    	counter.updateUnitFromBox(17, "L");
	    	counter.updateUnitFromBox(18, "m3");
	    	counter.setSystemName(mIHm.getContext().getString(AppResources.StringRes.ecodev_countertype_water));
	    	counter.setDefaultDeviceIcon(mIHm.mCurIcons.DEV_HYGRO);
		} else if (type.equalsIgnoreCase("2")) {
			//  - Gaz
			counter.updateUnitFromBox(16, "dm3/min");
	    	counter.updateUnitFromBox(17, "dm3");
	    	counter.updateUnitFromBox(18, "m3");
	    	counter.setSystemName(mIHm.getContext().getString(AppResources.StringRes.ecodev_countertype_gaz));
	    	counter.setDefaultDeviceIcon(mIHm.mCurIcons.DEV_GAS);
		} else if (type.equalsIgnoreCase("3")) {
			//  - Electricity
			counter.updateUnitFromBox(16, "Wh");
	    	counter.updateUnitFromBox(17, "W");
	    	counter.updateUnitFromBox(18, "kWh");
	    	counter.setSystemName(mIHm.getContext().getString(AppResources.StringRes.ecodev_countertype_electricity));
	    	counter.setDefaultDeviceIcon(mIHm.mCurIcons.DEV_ELEC);
		} else if (type.equalsIgnoreCase("4")) {
			//  - Fuel
			counter.updateUnitFromBox(16, "L/min");
	    	counter.updateUnitFromBox(17, "L");
	    	counter.updateUnitFromBox(18, "m3");
	    	counter.setSystemName(mIHm.getContext().getString(AppResources.StringRes.ecodev_countertype_fuel));
	    	counter.setDefaultDeviceIcon(mIHm.mCurIcons.DEV_FUEL);
		} else {
			//   - Default
			counter.setSystemName(counter.getRawId());        		
		}		
	}
	
	/**
	 * Always fetches fresh XML. getEcoDevConfig throws rather than return with a null root, so the
	 * roots below are non-null.
	 */
	private void refreshDevicesStatus() {
		// Get xml
		getEcoDevConfig(true);

		Node n;
		// TeleInfo 1
		n = xmlConfigT1.getElementsByTagName("T1_ADCO").item(0);
		// The lookup uses the ADCO of the freshly fetched page. If that value no longer matches
		// the id from getDevices, no device is found and the block is skipped.
		DevTeleInfo dev = (n == null) ? null : (DevTeleInfo)mIHm.findDeviceFromUniqueID(
				mPrefix + "D_" + n.getTextContent());
    	if (dev != null) {
    		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
    		// Collects every child whose name starts with "T1_" and strips the prefix, so
    		// "T1_ADCO" is stored as "ADCO". LinkedHashMap keeps document order.
    		for (int i = 0; i < xmlConfigT1.getChildNodes().getLength(); i++) {
    			n = xmlConfigT1.getChildNodes().item(i);
    			String key = n.getNodeName();
    			if (key.startsWith("T1_")) {
	    			String val = n.getTextContent();
					map.put(key.substring(3), val);
				}
    		}
    		dev.setTeleinfoValues(map);
    		
			// TeleInfo 1 reads meter0 and TeleInfo 2 reads meter1. The counters use meter2 and
			// meter3 in refreshCounter.
			n = xmlConfigCounter.getElementsByTagName("meter0").item(0);
			if (n != null) {
				// Integer.parseInt throws on non-integer text. That aborts this refresh before the
				// counters are updated.
				dev.setMeter(Integer.parseInt(n.getTextContent()));
			}
    	}
		
		// TeleInfo 2 (same logic as previous block)
		n = xmlConfigT2.getElementsByTagName("T2_ADCO").item(0);
		dev = (n == null) ? null : (DevTeleInfo)mIHm.findDeviceFromUniqueID(mPrefix + "D_" + n.getTextContent());
    	if (dev != null) {
    		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
    		for (int i = 0; i < xmlConfigT2.getChildNodes().getLength(); i++) {
    			n = xmlConfigT2.getChildNodes().item(i);
    			String key = n.getNodeName();
    			if (key.startsWith("T2_")){
	    			String val = n.getTextContent();
					map.put(key.substring(3), val);
				}
    		}
    		dev.setTeleinfoValues(map);
			n = xmlConfigCounter.getElementsByTagName("meter1").item(0);
			if (n != null) {
				dev.setMeter(Integer.parseInt(n.getTextContent()));
			}
    	}

		// Counter 1
		DevCounter cdev = (DevCounter)mIHm.findDeviceFromUniqueID(mPrefix + "D_Counter1");
        if (cdev != null) {
        	refreshCounter(cdev, 0);
        }
        
		// Counter 2
		DevCounter cdev2 = (DevCounter)mIHm.findDeviceFromUniqueID(mPrefix + "D_Counter2");
		if (cdev2 != null) {
        	refreshCounter(cdev2, 1);
		}
	}
	
	/**
	 * number is 0 or 1. It is shifted by 2 for the "meter" tag, while the other tags use the
	 * unshifted index. Counter 1 reads meter2, c0day, countm0, countl0 and count0.
	 */
	private void refreshCounter(DevCounter counter, int number) {
		number = number + 2; 
		
		// Current
		Node n = xmlConfigCounter.getElementsByTagName("meter" + number).item(0);
		if (n != null) {
			counter.setCurrent(Double.parseDouble(n.getTextContent()));
		}
		
		// Today
		n = xmlConfigCounter.getElementsByTagName("c" + (number - 2) + "day").item(0);
		if (n != null) {
			counter.setToday(Double.parseDouble(n.getTextContent()));
		}
		
		// Total
		NodeList totalHi = xmlConfigCounter.getElementsByTagName("countm" + (number - 2));
		NodeList totalLo = xmlConfigCounter.getElementsByTagName("countl" + (number - 2));
		String totalStr;
		if ((totalHi != null) && (totalHi.getLength() > 0) && (totalLo != null) && (totalLo.getLength() > 0)) {
			Node nHi = totalHi.item(0);
			Node nLo = totalLo.item(0);
			if (nHi != null && nLo != null) {
				// %6s and %3s left-pad with spaces, which are then turned into zeros. Hi "12" and
				// lo "5" give "000012005". Longer values are not truncated.
				totalStr =  String.format("%6s", nHi.getTextContent()).replaceAll(" ", "0") +
						    String.format("%3s", nLo.getTextContent()).replaceAll(" ", "0");
				counter.setTotal(totalStr);
			}
		} 
		
		// Total, single-value format
		NodeList total = xmlConfigCounter.getElementsByTagName("count" + (number - 2));
		if ((total != null) && (total.getLength() > 0)) {
			Node tot = total .item(0);
			if (tot != null) {
				counter.setTotal(tot.getTextContent());				
			}
		}
	}
	
	@Override
	public void getGroups(boolean force) {
		IHUtils.logInfo(TAG, "Getting groups...");
		
		// Force "WizzConso" virtual base group
		mShouldReload = false;
		// Its unique id must match the one getDevices looks up.
		IHGroup appGroup = new IHGroup(mIHm, "WZC_G_XWizConso", this);
		appGroup.setName(this.ecodevGroupName);
		mIHm.addGroup(appGroup);        	
	}

	@SneakyThrows
	private boolean getEcoDevConfig(boolean forceUpdate) {
		// True when any page came from the network. The callers shown ignore it.
		boolean updated = false;
		xmlConfigT1 = null;
		xmlConfigT2 = null;
		xmlConfigCounter = null;

		if (!forceUpdate) {
			// Get preferences
			SharedPreferences sp = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
			
			// T1
			this.strXmlConfigT1 = sp.getString("wizzconso_configT1", "");
			// An empty string means nothing is cached. Unparsable cached text leaves the root
			// null, so that page is then fetched from the box.
			if (!this.strXmlConfigT1.equals("")) {
				IHUtils.logInfo(TAG, "Getting Config from prefs...");
				try {
					this.xmlConfigT1 = getRootElement(this.strXmlConfigT1);
				} catch (Exception e) {
					IHUtils.logInfo(TAG, "Error getting config from preference", e);
				}
			}
			
			// T2
			this.strXmlConfigT2 = sp.getString("wizzconso_configT2", "");
			if (!this.strXmlConfigT2.equals("")) {
				IHUtils.logInfo(TAG, "Getting Config from prefs...");
				try {
					this.xmlConfigT2 = getRootElement(this.strXmlConfigT2);
				} catch (Exception e) {
					IHUtils.logInfo(TAG, "Error getting config from preference", e);
				}
			}
			
			// Counter
			this.strXmlConfigCounter = sp.getString("wizzconso_configCounter", "");
			if (!this.strXmlConfigCounter.equals("")) {
				IHUtils.logInfo(TAG, "Getting Config from prefs...");
				try {
					this.xmlConfigCounter = getRootElement(this.strXmlConfigCounter);
				} catch (Exception e) {
					IHUtils.logInfo(TAG, "Error getting config from preference", e);
				}
			}			
		}
		
		
		if (this.xmlConfigT1 == null) {
			// Get xml config from box
			String res = "";		
			try {
				HttpGet xmlConf = new HttpGet(constructURL("protect/settings/teleinfo1.xml"));
				// Returns null on a non-200 status or any error. getRootElement then fails on the
				// null reader and returns null, which triggers the exception below.
				res = sendRequestToEcoDevices(xmlConf);
				this.xmlConfigT1 = getRootElement(res);
			} catch (Exception e) {
				IHUtils.logInfo(TAG, "Error getting config from EcoDevices", e);
			}
			if (this.xmlConfigT1 == null) {
				// Throwing here leaves the later roots null even if they were loaded from the
				// cache.
				throw new ConnectorException(this, "Error getting config from EcoDevices");
			}
			// Stored only after a successful parse, so savePrefs never persists text that failed
			// to parse.
			this.strXmlConfigT1 = res;
			updated = true;
		}
		
		if (this.xmlConfigT2 == null) {
			// Get xml config from box
			String res = "";		
			try {
				HttpGet xmlConf = new HttpGet(constructURL("protect/settings/teleinfo2.xml"));
				res = sendRequestToEcoDevices(xmlConf);
				this.xmlConfigT2 = getRootElement(res);
			} catch (Exception e) {
				IHUtils.logInfo(TAG, "Error getting config from EcoDevices", e);
			}
			if (this.xmlConfigT2 == null) {
				throw new ConnectorException(this, "Error getting config from EcoDevices");
			}
			this.strXmlConfigT2 = res;
			updated = true;
		}
		
		if (this.xmlConfigCounter == null) {
			// Get xml config from box
			String res = "";		
			try {
				HttpGet xmlConf = new HttpGet(constructURL("status.xml"));
				res = sendRequestToEcoDevices(xmlConf);
				this.xmlConfigCounter = getRootElement(res);
			} catch (Exception e) {
				IHUtils.logInfo(TAG, "Error getting config from EcoDevices", e);
			}
			if (this.xmlConfigCounter == null) {
				throw new ConnectorException(this, "Error getting config from EcoDevices");
			}
			this.strXmlConfigCounter = res;
			updated = true;
		}
		
		return updated;
	}
	
	/**
	 * Drops both the in-memory and persisted copies, so the next getDevices must fetch from the
	 * box. commit writes synchronously.
	 */
	@Override
	public void clearCache() {
		this.xmlConfigT1 = null;		
		this.xmlConfigT2 = null;		
		this.xmlConfigCounter = null;		
		this.strXmlConfigT1 = null;
		this.strXmlConfigT2 = null;
		this.strXmlConfigCounter = null;		
		SharedPreferences sp = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.remove("wizzconso_configT1");
		spe.remove("wizzconso_configT2");
		spe.remove("wizzconso_configCounter");
		spe.commit();
	}	

	@Override
	public void savePrefs() {
		super.savePrefs();
		SharedPreferences sp = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();            
		// Writes a page only when it is both parsed and held as text. Pages that are absent keep
		// any previously stored value.
		if ((this.xmlConfigT1 != null) && (this.strXmlConfigT1 != null)) {
			spe.putString("wizzconso_configT1", this.strXmlConfigT1);
		}
		if ((this.xmlConfigT2 != null) && (this.strXmlConfigT2 != null)) {
			spe.putString("wizzconso_configT2", this.strXmlConfigT2);
		}		
		if ((this.xmlConfigCounter != null) && (this.strXmlConfigCounter != null)) {
			spe.putString("wizzconso_configCounter", this.strXmlConfigCounter);
		}
		spe.commit();
	}	
	
	private String sendRequestToEcoDevices(HttpRequestBase request) {
		return sendRequestToEcoDevices(this.ecodevLogin, this.ecodevPass, request);
	}
	
	/**
	 * Sends credentials, with preemptive basic auth, only when both login and password are
	 * non-empty. Otherwise the request goes out anonymously.
	 */
	private static String sendRequestToEcoDevices(String username, String password,
			HttpRequestBase request) {
		String result = null;
		IHHttpClient httpClient = new IHHttpClient(6000, false);
		if ((username != null) && (password != null) && (!username.isEmpty()) && (!password.isEmpty())) {
			httpClient.setCredentials(username, password);
			httpClient.setPreemtiveBasicAuth(true);
		}

		try {
			HttpResponse httpResponse = httpClient.execute(request);
			// Only a 200 response yields a body, decoded as UTF-8. Every other outcome returns
			// null.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity sEntity = httpResponse.getEntity();
				result = EntityUtils.toString(sEntity, "UTF-8");
			}
		} catch (Exception e) {
			IHUtils.logError(TAG, "Error executing request");
		} finally {
			// The client is closed on every path, and a close failure is only logged.
			if (httpClient != null) {
				try {
					httpClient.close();
				} catch (Exception e) {
					IHUtils.logInfo(TAG, "issue while closing resources", e);
				}
			}
		}
		return result;
	}
	
	/**
	 * Uses the given ip directly rather than constructURL, so it never considers the remote host.
	 * A malformed ip makes HttpGet throw IllegalArgumentException, which yields false.
	 */
	public static boolean testConnection(String ip, String login, String pass) {
		boolean result = false;
		try {
			HttpGet xmlConf = null;			
			xmlConf = new HttpGet("http://" + ip + "/status.xml");
			if (sendRequestToEcoDevices(login, pass, xmlConf) != null) {
				result = true;
			}
		} catch (IllegalArgumentException e) {
			IHUtils.logInfo(TAG, "Invalid URI: " + ip, e);
		}
		return result;
	}
	
	private String constructURL(String finalUrl) {
		String host = this.ecodevIp;
		if (isRemoteImpl() && (ecodevHost != null) && !ecodevHost.equals("")) {
			host = ecodevHost;
		}
		
		StringBuilder sbld = new StringBuilder();
		sbld.append("http://");
		sbld.append(host);
		sbld.append("/");
		sbld.append(finalUrl);
		return sbld.toString();
	}	
	
	/**
	 * Launch app periodic refresh.
	 */
	@Override
	public void startRefresh() {		
		if (!mRefreshing) {
			// Setup handler and run
			if (mRefreshHandler == null) {
				// The no-argument Handler binds to the calling thread's Looper, so the first call
				// must come from a thread that has one.
				mRefreshHandler = new Handler();
			}
			// The first run comes after 500 ms whatever refreshRate is. With a rate under 500
			// nothing is posted, yet mRefreshing still becomes true and later calls do nothing.
			if (this.refreshRate >= 500) {
				mRefreshHandler.postDelayed(mRefreshRunnable, 500);
			}
			mRefreshing = true;
		}
	}
	
	/** Stop current app periodic refresh. */
	@Override
	public void stopRefresh() {
		// Remove non-executed handler messages
		if ((mRefreshHandler != null) && (mRefreshRunnable != null)) {
			// Removes only pending posts. A task already running finishes, sees mRefreshing false
			// and does not repost.
			mRefreshHandler.removeCallbacks(mRefreshRunnable);
		}
		mRefreshing = false;
	}
	
	/**
	 * Gets the XML document root element.
	 * 
	 * @param xml String XML document.
	 * @return Root element.
	 */
	private static Element getRootElement(String xml) {
		// Any parse error, including a null input string, is logged and yields null rather than an
		// exception.
		Element eRoot = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringElementContentWhitespace(true);			
			// Refuse external entities where the parser supports it
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// Feature not supported by this parser
			}
	        DocumentBuilder db = factory.newDocumentBuilder();
	        InputSource inStream = new InputSource();
	        inStream.setCharacterStream(new StringReader(xml));
	        Document doc = db.parse(inStream);
	        // Callers query this root with getElementsByTagName and getChildNodes.
	        eRoot = doc.getDocumentElement();
	    } catch (Exception e) {
	    	IHUtils.logError(TAG, "Parsing error: " + e.getMessage());
		}
		return eRoot;
	}
		
	@Override
	public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice device, int datatype, Date begin, Date end) {
		return null;
	}
}
