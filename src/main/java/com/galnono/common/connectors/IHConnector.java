package com.galnono.common.connectors;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.galnono.common.DetailedHAActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;


/**
 * Base of every connector (one configured home-automation system). An instance is created by
 * IHMain with (IHMain, uniqueId); its settings live in the private preferences file named after
 * uniqueId. IHMain drives it: getGroups, getDevices, startRefresh/stopRefresh, clearCache,
 * savePrefs, deleteConnector. Devices come back to it through the handler interfaces.
 */
public abstract class IHConnector {
	private static final String TAG = "IH_IHConnector";

	/** Local tries before an automatic connector falls back to its remote access. */
	protected static final int DEFAULT_LOCAL_TRIES = 3;

	/** mConnectionMode values: automatic (local first, remote fallback), forced local, forced remote. */
	public static final int CONNECTION_AUTO = 0;
	public static final int CONNECTION_LOCAL = 1;
	public static final int CONNECTION_REMOTE = 2;

	protected IHMain mIHm;
	protected String mUniqueId;
	/** Prefix of every group and device id of this connector; subclasses set their own. */
	protected String mPrefix;
	protected boolean mRefreshing = false;
	protected boolean mShouldReload = true;
	protected boolean mRefreshDisabled = false;
	protected int mLocalTry = DEFAULT_LOCAL_TRIES;
	protected int mConnectionMode = CONNECTION_AUTO;
	/** Settings screen of this connector (a BoxPrefsFragment subclass). */
	protected Class<?> prefFragmentClass = null;

	private String mInstanceName = null;
	private boolean mActivated = true;
	private boolean mUseOwnSsid = false;
	private String mOwnSsid = "";
	private int mLastNbDevices = -1;
	private int mFocusCount = 0;
	private boolean mFocusLocked = false;

	protected IHConnector(IHMain ihm, String uniqueId) {
		mIHm = ihm;
		mUniqueId = uniqueId;
		// Default prefix, kept until the subclass sets its own.
		mPrefix = (uniqueId != null) ? uniqueId + "_" : "";
		if (uniqueId != null && ihm != null && ihm.getContext() != null) {
			SharedPreferences prefs = getSharedPreferences();
			mLastNbDevices = prefs.getInt("pref_lastnbdevices", -1);
			mConnectionMode = readConnectionMode(prefs);
		}
	}

	//// Identity ////
	public abstract String getName();
	public abstract String getShortName();
	public abstract String getDescription();
	public abstract Bitmap getIconBitmap();

	/** The wizard activity adding/editing this kind of connector: its static CONN_WIZARD. */
	public Class<?> getWizardClass() {
		try {
			return (Class<?>) getClass().getField("CONN_WIZARD").get(null);
		} catch (Exception e) {
			return null;
		}
	}

	public String getUniqueId() { return mUniqueId; }

	public IHMain getIHMain() { return mIHm; }

	public Class<?> getPrefsFragmentClass() { return prefFragmentClass; }

	public SharedPreferences getSharedPreferences() {
		return mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
	}

	/** The name the user gave this system (pref_systemname), else the connector's name. */
	public String getInstanceName() {
		String name = mInstanceName;
		if (mUniqueId != null && mIHm != null && mIHm.getContext() != null)
			name = getSharedPreferences().getString("pref_systemname", mInstanceName);
		if (name == null || name.trim().equals(""))
			name = getName();
		return name;
	}

	public boolean isActivated() {
		if (mUniqueId != null && mIHm != null && mIHm.getContext() != null)
			return getSharedPreferences().getBoolean("pref_activated", mActivated);
		return mActivated;
	}

	public int getLastNbDevices() { return mLastNbDevices; }

	public void setLastNbDevices(int nb) {
		mLastNbDevices = nb;
		if (mUniqueId != null)
			getSharedPreferences().edit().putInt("pref_lastnbdevices", nb).apply();
	}

	public void setShouldReload(boolean reload) { mShouldReload = reload; }

	public boolean shouldReload() { return mShouldReload; }

	//// Data ////
	public abstract void getGroups(boolean force) throws ConnectorException;
	public abstract void getDevices(boolean force) throws ConnectorException;
	public abstract void clearCache();

	/** Starts the periodic refresh; a connector without polling (IPCam) has nothing more to run. */
	public void startRefresh() { mRefreshing = true; }

	public void stopRefresh() { mRefreshing = false; }

	public boolean isRefreshing() { return mRefreshing; }

	/** Persists what the connector keeps between runs; subclasses add their caches. */
	public void savePrefs() {
		if (mUniqueId != null)
			getSharedPreferences().edit().putInt("pref_lastnbdevices", mLastNbDevices).apply();
	}

	/** Called when the user deletes this system: stops its refresh and drops its caches. */
	public void deleteConnector() {
		stopRefresh();
		clearCache();
	}

	//// Settings helpers for subclasses ////

	/** Reads the settings common to every connector from its preferences file. */
	protected void setCommonParameters(SharedPreferences prefs) {
		if (prefs == null)
			return;
		mInstanceName = prefs.getString("pref_systemname", null);
		mActivated = prefs.getBoolean("pref_activated", true);
		mUseOwnSsid = prefs.getBoolean("USE_OWN_SSID", false);
		mOwnSsid = prefs.getString("LOCAL_SSID", "");
		mConnectionMode = readConnectionMode(prefs);
		resetLocalFails();
	}

	private static int readConnectionMode(SharedPreferences prefs) {
		try {
			return Integer.parseInt(prefs.getString("pref_connectionmode", "0").trim());
		} catch (Exception e) {
			return CONNECTION_AUTO;
		}
	}

	/**
	 * Refresh period in milliseconds from a list preference: "5 seconds" gives 5000, "2 minutes"
	 * 120000, a bare number is taken as milliseconds, 0 never refreshes. A bad value falls back to
	 * defValue.
	 */
	protected int readRefreshPref(SharedPreferences prefs, String key, String defValue) {
		String value = defValue;
		try {
			value = prefs.getString(key, defValue);
		} catch (ClassCastException e) {
			// Stored as a number by an older version
			try { return prefs.getInt(key, parseRefresh(defValue)); } catch (Exception e2) { /* default below */ }
		}
		try {
			return parseRefresh(value);
		} catch (Exception e) {
			IHUtils.logWarning(TAG, "Bad refresh value " + value + " for " + key);
			try {
				return parseRefresh(defValue);
			} catch (Exception e2) {
				return 5000;
			}
		}
	}

	private static int parseRefresh(String value) {
		String v = value.trim().toLowerCase();
		if (!v.contains(" "))
			return (int) Math.round(Double.parseDouble(v));
		String[] parts = v.split("\\s+", 2);
		double amount = Double.parseDouble(parts[0]);
		long unit = 1000;
		if (parts[1].startsWith("min"))
			unit = 60000;
		else if (parts[1].startsWith("h"))
			unit = 3600000;
		else if (parts[1].startsWith("ms") || parts[1].startsWith("milli"))
			unit = 1;
		return (int) Math.round(amount * unit);
	}

	//// Refresh lock by focus ////

	/** A dashboard widget showing a device of this connector came into view. */
	public void increaseFocusCount() {
		mFocusCount++;
		// The refresh loop stopped itself while nothing showed this connector: start it again.
		if (mFocusLocked) {
			mFocusLocked = false;
			startRefresh();
		}
	}

	public void decreaseFocusCount() {
		if (mFocusCount > 0)
			mFocusCount--;
	}

	public int getFocusCount() { return mFocusCount; }

	/**
	 * True when something shows this connector's devices: a widget in view on the dashboard, or
	 * the grouped device list (which shows every device). Otherwise the refresh loop stops until
	 * a widget of this connector comes into view again.
	 */
	protected boolean focusCountAllowsRefresh() {
		if (mFocusCount > 0)
			return true;
		Activity current = null;
		try {
			current = mIHm.getCurrentIHDevActivity();
		} catch (Exception e) {
			IHUtils.logWarningWithThrowable(TAG, "Could not read current activity", e);
		}
		if (current instanceof DetailedHAActivity)
			return true;
		mFocusLocked = true;
		return false;
	}

	//// Local / remote access ////

	/** True when the box must be reached through its remote access rather than on the LAN. */
	protected boolean isRemoteImpl() {
		if (mConnectionMode == CONNECTION_LOCAL)
			return false;
		if (mConnectionMode == CONNECTION_REMOTE)
			return true;
		// Automatic: local tries exhausted
		if (mLocalTry <= 0)
			return true;
		// Automatic: compare the current Wi-Fi with the local network's SSID (none set = local)
		String localSsid = mUseOwnSsid ? mOwnSsid : null;
		Context ctx = mIHm.getContext();
		if (localSsid == null)
			localSsid = PreferenceManager.getDefaultSharedPreferences(ctx).getString("LOCAL_SSID", "");
		localSsid = unquote(localSsid);
		if (localSsid.equals(""))
			return false;
		String current = currentWifiSsid(ctx);
		return current == null || !current.equals(localSsid);
	}

	private static String unquote(String ssid) {
		if (ssid == null)
			return "";
		ssid = ssid.trim();
		if (ssid.length() >= 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"')
			ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}

	/** SSID of the Wi-Fi network the device is on, null when not on Wi-Fi. */
	private static String currentWifiSsid(Context ctx) {
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = (cm != null) ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
			if (ni == null || !ni.isConnected())
				return null;
			WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = (wm != null) ? wm.getConnectionInfo() : null;
			if (info == null || info.getSSID() == null)
				return null;
			return unquote(info.getSSID());
		} catch (Exception e) {
			IHUtils.logWarningWithThrowable(TAG, "Could not read current SSID", e);
			return null;
		}
	}

	/** A local request failed: one try less before going remote. */
	protected void failedLocal() {
		if (mLocalTry > 0)
			mLocalTry--;
	}

	/** Back to trying the local access first (IHMain calls it on each reload). */
	public void resetLocalFails() {
		mLocalTry = DEFAULT_LOCAL_TRIES;
	}

	//// Misc helpers ////

	/** Shows a message to the user, from any thread. */
	protected void showErrorMessage(final String message) {
		final Context ctx = mIHm.getContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, getInstanceName() + ": " + message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
