/*
 * Image view that keeps a camera snapshot current by polling. startRefreshing creates a Handler
 * and posts refreshRunnable. Each run reads the camera's credentials, resolves the snapshot
 * request on a background task and starts a SnapImageTask, with this view as both target and
 * listener. onRefreshedImage shows the bitmap and reposts the runnable after refreshRate
 * milliseconds. At most one download is tracked in refreshTask, and the shown drawable is shared
 * through the application's image cache under cacheKey.
 */
package com.galnono.common.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.galnono.common.IHUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.devices.DevCamera;

import org.apache.http.client.methods.HttpGet;

public class SnapImageView extends AppCompatImageView implements CameraImageListener {

    protected Handler handler = null;
    protected SnapImageTask refreshTask = null;

    private String imageUrl = null;
    private HttpGet snapshotRequest = null;
    private String username = null;
    private String password = null;
    private CameraSnapActivity activity = null;
    private Boolean noRefresh = false;

    private String cacheKey = null;

    protected DevCamera camera = null;
    private CameraImageListener listener = null;

    private int refreshRate = 3000;

    public SnapImageView(Context context) {
        super(context);
    }

    public SnapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnapImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The timestamp is added only while the image keeps refreshing; a noRefresh image is left
     * unstamped.
     */
    private void launchRequest() {
        refreshTask = new SnapImageTask(this, activity, !this.noRefresh);
        refreshTask.setListener(this);
        refreshTask.launch(snapshotRequest, username, password);
    }

    public void setRefreshRate(int refreshRate) {
        this.refreshRate = refreshRate;
    }

    /**
     * Clearing refreshTask lets the next run start a download. The repost needs a live handler and
     * refresh turned on, so stopRefreshing or noRefresh ends the loop after this image. A null
     * bitmap leaves the previous image showing.
     */
    @Override
    public void onRefreshedImage(Bitmap b) {
        setImage(b);
        refreshTask = null;
        if ((handler != null) && (! noRefresh)) handler.postDelayed(refreshRunnable, refreshRate);
    }

    public void setImage(Bitmap b) {
        if (b != null) setImageBitmap(b);
    }

    public void saveToCache() {
        if (cacheKey != null) {
            Drawable td = getDrawable();
            if (td != null) {
                ((IHApplication) this.getContext().getApplicationContext()).getMain().imgCache.put(cacheKey, td);
                IHUtils.logWarning("IH_SnapImageView", "Saved image to cache " + cacheKey);
            }
        }
    }

    /**
     * The key is kept even when nothing is found, so later downloads are saved under it.
     */
    public boolean loadFromCache(String k) {
        cacheKey = k;
        boolean found = false;
        Drawable td = ((IHApplication) this.getContext().getApplicationContext()).getMain().imgCache.get(cacheKey);
        if (td != null) {
            setImageDrawable(td);
            found = true;
            IHUtils.logWarning("IH_SnapImageView", "Loaded bitmap from cache " + k);
        }
        return found;
    }

    /**
     * The fixed URL is used only when no camera is set, since refreshRunnable checks the camera
     * first.
     */
    public void setSnapshotSource(String sourceURL, Boolean noRefresh, CameraSnapActivity activity) {
        this.activity = activity;
        this.noRefresh = noRefresh;
        imageUrl = sourceURL;
    }

    public void setCameraSource(DevCamera dev, Boolean noRefresh, CameraSnapActivity activity) {
        this.activity = activity;
        setCamera(dev, noRefresh);
    }

    public void setCamera(DevCamera dev, Boolean noRefresh) {
        this.camera = dev;
        this.noRefresh = noRefresh;
    }

    /**
     * Does nothing while a handler exists, so repeated calls do not start a second loop.
     */
    public void startRefreshing() {
        if (this.handler == null) {
            this.handler = new Handler();
            this.handler.post(refreshRunnable);
        }
    }

    public void stopRefreshing() {
        if ((handler != null) && (refreshRunnable != null)) {
            handler.removeCallbacks(refreshRunnable);
            // With the handler nulled, a task still in flight cannot reschedule when it finishes.
            // It stays in refreshTask until then, so a restart does not overlap it: its result
            // continues the new loop.
            handler = null;
            // Saving here keeps the last shown frame in the cache for the next view that loads
            // this key.
            saveToCache();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        IHUtils.logDebug("IH_SnapImageView", "detached");
        stopRefreshing();
    }

    /**
     * A run that finds a download still tracked returns without rescheduling; the loop then
     * continues from that download's onRefreshedImage.
     */
    protected Runnable refreshRunnable = new Runnable() {
        public void run() {

            if (refreshTask != null) {
                IHUtils.logWarning("IH_SnapImageView", "Skipped refresh runnable cause already running");
                return;
            }

            // Async task to refresh image
            if (camera != null) {

                // Retrieve username/password
                org.apache.http.auth.UsernamePasswordCredentials creds = camera.getHttpCredentials();
                if (creds != null) {
                    username = creds.getUserName();
                    password = creds.getPassword();
                } else {
                    username = null;
                    password = null;
                }

                // Potential delay to retrieve snapshot URL
                new IHAsyncTask<DevCamera, Void, HttpGet>() {

                    @Override
                    protected HttpGet doInBackground(DevCamera... devs) {
                        return fetchSnapshotUrl(devs);
                    }

                    @Override
                    protected void onPostExecute(HttpGet result) {
                        applySnapshotUrl(result);
                    }

                    protected HttpGet fetchSnapshotUrl(DevCamera... devs) {
                        DevCamera dev = devs[0];
                        return dev.getSnapshotURL(true);
                    }

                    protected void applySnapshotUrl(HttpGet req) {
                        snapshotRequest = req;
                        launchRequest();
                    }

                }.launch(camera);

            } else if (imageUrl != null) {
                // Without a camera, a fresh request is built from the fixed URL on every run.
                snapshotRequest = new HttpGet(imageUrl);
                launchRequest();
            } else {
                launchRequest();
            }

        }
    };

    @Override
    public void cameraImageDownloaded(boolean done) {
        if (listener != null) listener.cameraImageDownloaded(done);
        // Only the first successful download for a key is cached here; later frames reach the
        // cache only through other saveToCache calls, such as the one in stopRefreshing.
        if (done && (cacheKey != null)) {
            IHApplication mctx = (IHApplication) this.getContext().getApplicationContext();
            if (mctx.getMain().imgCache.get(cacheKey) == null) saveToCache();
        }
    }

    @Override
    public void cameraImageInProgress(boolean inProgress) {
        if (listener != null) listener.cameraImageInProgress(inProgress);
    }
}
