/*
 * Exposes a single IP camera, configured through per-instance shared preferences, as a device of a
 * shared camera group. The constructor loads the credentials and the local and remote stream and
 * snapshot URLs once. getGroups creates the group "IC_G_IPCAMS" and must run before getDevices,
 * which otherwise returns without adding anything. The camera-handler methods pick a URL at call
 * time: the local one when not in remote mode and non-empty, otherwise the remote one.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.IPCamConfWizardActivity;
import com.galnono.common.conf.IPCamPrefsFragment;
import com.galnono.common.connectors.interfaces.ICameraHandler;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.groups.IHGroup;

import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;

public class IHConn_IPCam extends IHConnector implements ICameraHandler {
	static final String TAG = "IH_Conn_IPCam";

	// General Connector variables
	// Must override
	public final static String CONN_NAME = "MJPEG/h264/MPEG4 IP Camera";
	public final static String CONN_SHORTNAME = "IC";
	public final static int CONN_DESCRIPTION = R.string.pref_ipcam_description;
	public final static Class<?> CONN_WIZARD = IPCamConfWizardActivity.class;
	public static int CONN_ICON = R.drawable.system_ipcam;
	public static int CONN_PREFRESOURCE = R.xml.prefs_ipcam;
	public String getName() { return CONN_NAME; }
	public String getShortName() { return CONN_SHORTNAME; }
	public String getDescription() { return mIHm.getContext().getString(CONN_DESCRIPTION); }
	public Bitmap getIconBitmap() {
		return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
	}

	public Class<?> getWizardClass() { return CONN_WIZARD; }

	// Specific variables
	private String	ipcLogin;
	private String	ipcPassword;
	private String	ipcStreamUrl;
	private String	ipcSnapshotUrl;
	private String	ipcRemoteStreamUrl;
	private String	ipcRemoteSnapshotUrl;
	static final String DID_IPCAM1 = "IPC_1";

	/**
	 * IPCam Constructor
	 * @param ihm General IHM object
	 */
	public IHConn_IPCam(IHMain ihm) { this(ihm, null); }

	public IHConn_IPCam(IHMain ihm, String uniqueID) {
		super(ihm, uniqueID);
		prefFragmentClass = IPCamPrefsFragment.class;

		// Preferences are read from a file named by the instance id; a missing key becomes an
		// empty string, which the URL methods treat as not configured.
		SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);

		// Specific prefs
		ipcLogin = prefs.getString("ipcam_login", "");
		ipcPassword = prefs.getString("ipcam_password", "");
		ipcStreamUrl = prefs.getString("ipcam_streamurl", "");
		ipcRemoteStreamUrl = prefs.getString("ipcam_remotestreamurl", "");
		ipcSnapshotUrl = prefs.getString("ipcam_imageurl", "");
		ipcRemoteSnapshotUrl = prefs.getString("ipcam_remoteimageurl", "");
		setCommonParameters(prefs);

		// Avoids doubling the short name: id "IC_3" gives prefix "IC_3_", id "home" gives
		// "IC_home_", and a null id gives "IC_null_" through string concatenation.
		if(mUniqueId != null && mUniqueId.startsWith(CONN_SHORTNAME+"_"))
			mPrefix = mUniqueId + "_";
		else
			mPrefix = CONN_SHORTNAME + "_" + mUniqueId + "_";
	}

	//// DATA ////
	@Override
	public void clearCache() { }

	@Override
	public void getGroups(boolean wipePrevious) {
		IHUtils.logInfo(TAG, "Getting groups...");
		mShouldReload = false;

		// Reusing an existing group lets repeated calls and several instances share one group
		// instead of adding duplicates.
		IHGroup newgroup = mIHm.findGroupFromUniqueID("IC_G_IPCAMS");
		if(newgroup == null) {
			newgroup = new IHGroup(mIHm, "IC_G_IPCAMS", this);
			newgroup.setName(mIHm.getContext().getString(R.string.menu_ipcam));
			mIHm.addGroup(newgroup);
		}
	}

	@Override
	public void getDevices(boolean wipePrevious) {
		IHUtils.logInfo(TAG, "Getting devices...");

		IHGroup ipCamGroup = mIHm.findGroupFromUniqueID("IC_G_IPCAMS");
		// Without the group from getGroups, no device is created.
		if(ipCamGroup == null)
			return;

		// The device id is prefix plus "IPC_1", e.g. "IC_home_IPC_1"; only the local URLs are
		// stored on the device, while remote selection happens in the handler methods below.
		DevCamera newIPCam = new DevCamera(this, mPrefix + DID_IPCAM1);
		newIPCam.setSystemName(getInstanceName());
		newIPCam.setRawId(DID_IPCAM1);
		newIPCam.setCapabilities(false, false);
		newIPCam.setURL(ipcStreamUrl);
		newIPCam.setSnapshotURL(ipcSnapshotUrl);
		newIPCam.setAuth(ipcLogin, ipcPassword);
		newIPCam.addGroup(ipCamGroup);
		mIHm.addDevice(newIPCam);
		// Counted after adding, so the new camera is included.
		setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
		mShouldReload = false;
	}

	@Override
	public boolean getCameraStreamCapability(DevCamera cam) {
		// The remote URL is used as a fallback even when not in remote mode
		return (!isRemoteImpl() && !ipcStreamUrl.equals("")) || !ipcRemoteStreamUrl.equals("");
	}

	@Override
	public boolean getCameraSnapshotCapability(DevCamera cam) {
		// Same selection rule as the stream capability, applied to the snapshot URLs.
		return (!isRemoteImpl() && !ipcSnapshotUrl.equals("")) || !ipcRemoteSnapshotUrl.equals("");
	}

	@Override
	public HttpGet getCameraSnapshotURL(DevCamera cam) {
		HttpGet req = null;
		// In remote mode a set local URL is skipped. If building the local request throws, null is
		// returned and the remote URL is not tried.
		if(!isRemoteImpl() && !ipcSnapshotUrl.equals("")) {
			try { req = new HttpGet(ipcSnapshotUrl);
			} catch(Exception e) { e.printStackTrace(); IHUtils.logErrorWithThrowable(TAG, "Error getting snapshotLocal url", e); req = null; }
		} else if(!ipcRemoteSnapshotUrl.equals("")) {
			try { req = new HttpGet(ipcRemoteSnapshotUrl);
			} catch(Exception e) { e.printStackTrace(); IHUtils.logErrorWithThrowable(TAG, "Error getting snapshotRemote url", e); }
		}
		return req;
	}

	@Override
	public HashMap<String, String> getCameraSnapshotHeaders(DevCamera cam) {
		// No extra headers; credentials are handed to the device in getDevices instead.
		return null;
	}

	@Override
	public String getCameraURL(DevCamera cam) {
		// Returns "" rather than null when neither URL is set, matching a false stream capability.
		if(!isRemoteImpl() && !ipcStreamUrl.equals(""))
			return ipcStreamUrl;
		else if(!ipcRemoteStreamUrl.equals(""))
			return ipcRemoteStreamUrl;
		else
			return "";
	}
}
