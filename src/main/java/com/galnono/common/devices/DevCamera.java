/*
 * Camera device holding a stream URL, a snapshot URL, login credentials and PTZ flags. URLs set
 * here are normalised by decodeUrl, which also lifts any user:password part into the credentials.
 * When the connector implements ICameraHandler, capabilities and URLs come from it instead of
 * these fields, and PTZ moves go to ICameraPTZHandler or are dropped. The last bitmap shown can be
 * written as a PNG to a per-connector folder in app storage, at most once every thirty minutes and
 * by one background task at a time.
 */
package com.galnono.common.devices;

import android.content.Context;
import android.graphics.Bitmap;

import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.ICameraHandler;
import com.galnono.common.connectors.interfaces.ICameraPTZHandler;
import com.galnono.common.IHUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;

public class DevCamera extends IHDevice {

    private static final String TAG = "IH_DevCamera";

    private String mUrl = "";
	private String snapUrl = "";
    private String mLogin = "";
    private String mPassword = "";
    private Boolean mNoRefresh = false;
    private boolean capabilityPTZ = false;
    private boolean capabilityPreset = false; // Preset capable (PTZ Camera)
    /**
     * Set when a save task starts and cleared when it ends, so setLastBitmap starts no second
     * write while one is running.
     */
    private boolean savingToDisk = false;

    public DevCamera(IHConnector conn, String id) {
        super(conn, id);
        setType(2);
        this.setStatusUnknown(false);
    }

    /**
     * Credentials found in the URL replace any set earlier through setAuth, so call setAuth
     * afterwards to override them.
     */
    public void setURL(String url) {
        mUrl = decodeUrl(url);
    }

	public void setSnapshotURL(String url) {
		snapUrl = decodeUrl(url);
	}

    public void setCapabilities(boolean ptzCapable, boolean presetCapable) {
        this.capabilityPreset = presetCapable;
        this.capabilityPTZ = ptzCapable;
    }

    public boolean isPTZCapable() {
        return this.capabilityPTZ;
    }

    public boolean isPresetsCapable() {
        return this.capabilityPreset;
    }

    /**
     * The direction code is passed through unchecked; nothing happens if the connector lacks
     * ICameraPTZHandler.
     */
    public void movePTZCamera(int direction) {
        // Do it.
        if (checkConnector(ICameraPTZHandler.class)) {
            ((ICameraPTZHandler) mConn).movePTZCamera(this, direction);
        }
    }

    public void movePTZPreset(int preset) {
        // Do it.
        if (checkConnector(ICameraPTZHandler.class)) {
            ((ICameraPTZHandler) mConn).movePTZPreset(this, preset);
        }
    }

    public void setAuth(String l, String p) {
        mLogin = l; mPassword = p;
    }
    
    public void setNoRefresh(Boolean b)
    {
        mNoRefresh = b;
    }

    public Boolean getNoRefresh()
    {
        return mNoRefresh;
    }

    public boolean getStreamCapability() {
        // Check if handler wants to provide the streaming capability.
        // If yes, get the cap from handler.
        if (checkConnector(ICameraHandler.class)) {
            return ((ICameraHandler) mConn).getCameraStreamCapability(this);
        } else {
            // If no, then cap is false.
            return false;
        }
    }

    public boolean getSnapshotCapability() {
        // Check if handler wants to provide the snapshot capability.
        // If yes, get the cap from handler.
        if (checkConnector(ICameraHandler.class)) {
            return ((ICameraHandler) mConn).getCameraSnapshotCapability(this);
        } else {
            // If no, then cap is false.
            return false;
        }
    }

    /**
     * A URL provided by the handler is returned as the handler gives it, without going through
     * decodeUrl.
     */
    public String getURL(boolean analytics) {
        // Check if handler wants to provide the url.
        // If yes, get the url from handler.
        if (checkConnector(ICameraHandler.class)) {
            return ((ICameraHandler) mConn).getCameraURL(this);

        } else {
            // If no, just return this object's url.
            return getURL();
        }
    }

    public String getURL() {
        return mUrl;
    }

	public HttpGet getSnapshotURL(boolean analytics) {
		HttpGet get = null;
        // Check if handler wants to provide the url.
        // If yes, get the url from handler.
        if (checkConnector(ICameraHandler.class)) {
            get = ((ICameraHandler) mConn).getCameraSnapshotURL(this);

        } else {
            // If no, just return this object's url.
            get = getSnapshotURL();
        }
		return get;
	}

    /**
     * Returns null for an empty address; an address that HttpGet rejects is logged and also gives
     * null.
     */
    public HttpGet getSnapshotURL()
    {
        if ((snapUrl != null) && (!snapUrl.equalsIgnoreCase(""))) {
            try {
                return new HttpGet(snapUrl);
            } catch (Exception e) {
                e.printStackTrace();
                IHUtils.logWarningWithThrowable(TAG, "Could not get snapshot url", e);
            }
        }
        return null;
    }

    public UsernamePasswordCredentials getHttpCredentials() {
        // An empty login means no authentication, while a non-empty login is sent even with an
        // empty password.
        if (mLogin.equals("")) return null;
        return new UsernamePasswordCredentials(mLogin, mPassword);
    }

    /**
     * Makes sure URL begins with protocol://host:port/filepath
     * @param url Original URL.
     * @return Decoded URL.
     */
    private String decodeUrl(String url) {
        String urlRet;
        if (url != null) {
            if (url.equals("")) return "";
            URL rUrl = null;
            try {
                rUrl = new URL(url);
                // Extract username and pass if any
                String auth = rUrl.getUserInfo();
                if (auth != null) {
                    String[] parts = auth.split(":");
                    // Userinfo without a colon, such as "user", gives that login with an empty
                    // password.
                    if (parts.length == 1) {
                        setAuth(parts[0], "");
                    } else if (parts.length > 1) {
                        setAuth(parts[0], parts[1]);
                    }
                }

            } catch (Exception e) {
                IHUtils.logWarning(TAG, "Could not parse url " + url);
                return "";
            }
            // getPort is -1 when the URL names no port, so no colon is added and the protocol
            // default applies.
            if (rUrl.getPort() == -1) {
                urlRet = rUrl.getProtocol() + "://" + rUrl.getHost() + rUrl.getFile();
            } else {
                urlRet = rUrl.getProtocol() + "://" + rUrl.getHost() + ":" + rUrl.getPort() + rUrl.getFile();
            }
        } else {
            urlRet = "";
        }
        return urlRet;
    }

    @Override
    public int getDefaultDeviceIcon() {
        // Default icon
        return IHMain.listIcon(mIHm.mCurIcons.DEV_CAMERA.list, 0);
    }

    /**
     * Example with a cache file written at 10:00: a call at 10:20 finds the file newer than the
     * 09:50 cutoff and skips, while a call at 10:31 has a cutoff of 10:01 and saves. With no file,
     * a save always starts unless one is already running.
     */
    public void setLastBitmap(final Bitmap bitmap) {
        boolean take = false;
        File cache = getDiskCacheFile();
        if (cache.exists()) {
            Date modified = new Date(cache.lastModified());
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, -30);
            take = (!modified.after(cal.getTime()));
        } else take = true;
        if (take && !savingToDisk) {
            getSaveCacheTask().launch(bitmap);
        }
    }

    private IHAsyncTask<Bitmap, Void, Boolean> getSaveCacheTask() {
        return new IHAsyncTask<Bitmap, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                IHUtils.logDebug(TAG, "Saving camera image to disk... " + getName());
                savingToDisk = true;
            }

            @Override
            protected Boolean doInBackground(Bitmap... bitmaps) {
                File cache = getDiskCacheFile();
                Bitmap bitmap = bitmaps[0];
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(cache);
                    // PNG is lossless, so Android ignores the quality value 70.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
                    out.close();
                    IHUtils.logDebug(TAG, "Saved successfully to disk " + cache.getName() + " - "
                            + getName());
                } catch (Exception e) {
                    IHUtils.logErrorWithThrowable(TAG, "Error while saving to disk " + getName(), e);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Reports true even after a failed write; onPostExecute only clears the flag and
                // does not read the result.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                IHUtils.logDebug(TAG, "Finished saving camera image to disk. " + getName());
                savingToDisk = false;
            }
        };
    }

    public File getDiskCacheFile() {
        File cacheFinal = null;
        if (mConn != null) {
            Context context = mIHm.getContext().getApplicationContext();
            // The folder is named after the connector's unique id under the app files directory,
            // and the file name adds the device unique id, so devices of one connector share the
            // folder. Without a connector, null is returned.
            String cpath = context.getFilesDir().getPath() + "/" + mConn.getUniqueId();
            File cache = new File(cpath);
            if (!cache.exists()) cache.mkdir();
            cacheFinal = new File(cache, getUniqueId() + "_cache.png");
        }
        return cacheFinal;
    }
}
