/*
 * Image view that polls a camera snapshot through the app's shared Picasso instance. A Handler
 * runs refreshRunnable, which reads credentials, resolves the snapshot request in the background
 * and calls loadImage. loadImage builds a URL with the credentials and request headers embedded,
 * then loads it into this view as a Picasso Target. Each success or failure callback reports to
 * the listener and schedules the next run after refreshRate milliseconds. stopRefreshing drops the
 * handler and cancels any pending load, so no further run is scheduled.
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
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCamera;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;

public class SnapImageView2 extends AppCompatImageView implements Target {

    protected Handler handler = null;

    private HttpGet snapshotRequest = null;
    private String username = null;
    private String password = null;
    private Boolean noRefresh = false;

    protected DevCamera camera = null;
    private CameraImageListener listener = null;

    private int refreshRate = 5000;
    /**
     * Fetched at construction, so the application context must be an IHApplication.
     */
    private IHMain main = null;

    public SnapImageView2(Context context) {
        super(context);
        main = ((IHApplication) context.getApplicationContext()).getMain();
    }

    public SnapImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        main = ((IHApplication) context.getApplicationContext()).getMain();
    }

    public SnapImageView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        main = ((IHApplication) context.getApplicationContext()).getMain();
    }

    public void setListener(CameraImageListener listen) {
        listener = listen;
    }

    private void loadImage() {
        String url = null;
        try {
            String rootUrl = snapshotRequest.getURI().toString().substring(0, snapshotRequest.getURI().toString().indexOf("://") + 3);
            if ((username != null) && (!username.equals(""))){
                rootUrl += java.net.URLEncoder.encode(username,"UTF-8") + ":" + java.net.URLEncoder.encode(password,"UTF-8") + "@";
            }
            url = rootUrl + snapshotRequest.getURI().toString().substring(snapshotRequest.getURI().toString().indexOf("://") + 3, snapshotRequest.getURI().toString().length());
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable("IH_SnapImageView2", "Error getting right URL", e);
            scheduleRefresh(5000);
            return;
        }

        IHUtils.logDebug("IH_SnapImageView2", "Trying to get imageview2 on... ");

        // Headers are passed to the downloader appended to the URL
        if (snapshotRequest.getAllHeaders().length > 0) {
            for (Header hdr : snapshotRequest.getAllHeaders()) {
                IHUtils.logWarning("IH_SnapImageView2", "Found header : " + hdr.getName());
                try {
                    // Each header becomes '::HDR::name=value', both parts URL-encoded; a header
                    // that fails to encode is skipped and the rest are still appended.
                    url += "::HDR::" + java.net.URLEncoder.encode(hdr.getName(), "UTF-8") + "=" + java.net.URLEncoder.encode(hdr.getValue(),"UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Picasso picasso = main.getDashPicassoDownloader();
        if (listener != null) listener.cameraImageInProgress(true);
        // The current drawable is passed as the placeholder, but onPrepareLoad ignores it, so the
        // old image stays until a new bitmap is set.
        picasso.load(url)
                .noFade()
                .placeholder(getDrawable())
                .into((Target) this);
    }

    public void setRefreshRate(int refreshRate) {
        this.refreshRate = refreshRate;
    }

    public void scheduleNextRefresh() {
        scheduleRefresh(refreshRate);
    }

    /**
     * Posting is skipped when refresh is off or the handler is gone, which is how a stopped view
     * ends the loop.
     */
    public void scheduleRefresh(int time) {
        if ((!noRefresh) && (handler != null)) handler.postDelayed(refreshRunnable, time);
    }

    public void setCameraSource(DevCamera dev, Boolean noRefresh, CameraImageListener listen) {
        this.listener = listen;
        setCamera(dev, noRefresh);
    }

    public void setCamera(DevCamera dev, Boolean noRefresh) {
        this.camera = dev;
        this.noRefresh = noRefresh;
    }

    public void startRefreshing() {
        if (this.handler == null) {
            this.handler = new Handler();
            this.handler.post(refreshRunnable);
        }
    }

    /**
     * Nothing is cached here, and the Picasso request is cancelled even if refreshing never
     * started.
     */
    public void stopRefreshing() {
        if ((handler != null) && (refreshRunnable != null)) {
            handler.removeCallbacks(refreshRunnable);
            handler = null;
        }
        Picasso picasso = main.getDashPicassoDownloader();
        picasso.cancelRequest((Target) this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        IHUtils.logDebug("IH_SnapImageView2", "detached");
        stopRefreshing();
    }

    /**
     * Runs are chained only by the Picasso callbacks and the retry in loadImage, each of which
     * posts the next run once.
     */
    protected Runnable refreshRunnable = new Runnable() {
        public void run() {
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
                        loadImage();
                    }

                }.launch(camera);

            } else {
                // Without a camera, the last snapshotRequest is reused; if none was ever set,
                // loadImage fails and retries after 5000 ms.
                loadImage();
            }
        }
    };

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        if (listener != null) {
            listener.cameraImageDownloaded(true);
            listener.cameraImageInProgress(false);
            listener.onRefreshedImage(bitmap);
        }
        setImageBitmap(bitmap);
        scheduleNextRefresh();
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        if (listener != null) {
            listener.cameraImageDownloaded(false);
            listener.cameraImageInProgress(false);
        }
        scheduleNextRefresh();
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}
