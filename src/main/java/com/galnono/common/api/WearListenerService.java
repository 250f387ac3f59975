/*
 * Receives messages from a paired wearable through the Wearable message API, runs speech commands
 * or fetches a camera snapshot, and replies to the sending node. On creation it connects a
 * GoogleApiClient and, if the shared IHMain needs reloading, reloads it in a background task.
 * Until the reload finishes, incoming messages are parked in pendingMessage and replayed by
 * onIHMainRefreshed. Snapshots are fetched by SnapImageTask, which calls back onRefreshedImage;
 * the image is scaled to at most 320 pixels on its longer side, PNG-encoded and published as a
 * data item at "/image".
 */
package com.galnono.common.api;

import android.graphics.Bitmap;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.galnono.common.IHUtils;
import com.galnono.common.VoiceRecoManager;
import com.galnono.common.camera.CameraImageListener;
import com.galnono.common.camera.SnapImageTask;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.persist.AnalyticsTracker;

import java.io.ByteArrayOutputStream;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;

public class WearListenerService extends WearableListenerService
    implements CameraImageListener {

    /**
     * Connected in onCreate and disconnected in onDestroy; every message send and data put goes
     * through it.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Non-null while a reload runs; refreshIHMain checks it so a second reload is not started.
     */
    private IHAsyncTask<Void, Void, ConnectorErrors> refreshTask = null;
    /**
     * Holds at most one message received before IHMain is ready; a newer message overwrites an
     * older one.
     */
    private MessageEvent pendingMessage = null;
    /**
     * Read and written under synchronized(this) together with pendingMessage, so a message cannot
     * be parked after the refresh has already drained the slot.
     */
    private boolean ihMainReady = false;
    private IHMain ihMain;
    /**
     * Source node of the last handled message; sendCameraCommand replies to this node.
     */
    private String lastNodeId = null;
    /**
     * Running snapshot task, set in startCameraSnapshot and cleared in onRefreshedImage.
     */
    private SnapImageTask cameraLoader = null;

    @Override
    public void onCreate() {
        super.onCreate();
        IHUtils.logWarning("IH_WearListenerService", "Creating wear listener service");
        googleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        googleApiClient.connect();
        ihMain = ((IHApplication) getApplicationContext()).getIHMain();
        // If either the main data or the connectors need reloading, messages must wait for
        // refreshIHMain to complete; otherwise the service is ready at once.
        if (ihMain.shouldReloadIHMain() || ihMain.shouldReloadConnectors()) {
            IHUtils.logDebug("IH_WearListenerService", "refreshIHMain requested");
            refreshIHMain();
        } else {
            this.ihMainReady = true;
        }
    }

    @Override
    public void onDestroy() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Invoked by the reload task when it completes. It marks the service ready and takes the
     * parked message under the lock, then handles it outside the lock so the handler's blocking
     * work does not hold the monitor.
     */
    public void onIHMainRefreshed(ConnectorErrors errors) {
        if (errors != null) {
            IHUtils.logDebug("IH_WearListenerService", "onRefreshIHMain() " + errors.size());
        } else {
            IHUtils.logDebug("IH_WearListenerService", "onRefreshIHMain()");
        }
        MessageEvent message;
        synchronized (this) {
            this.ihMainReady = true;
            message = pendingMessage;
            pendingMessage = null;
        }
        if (message != null) {
            onMessageReceived(message);
        }
    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        // If GalnoNo is not ready, store the message for later
        synchronized (this) {
            if (!ihMainReady) {
                this.pendingMessage = messageEvent;
                return;
            }

            this.pendingMessage = null;
        }
        // While the client is still connecting, this waits one second, once, on the calling
        // thread. If the client is still not connected after that, the message goes to the else
        // branch and is only logged.
        if ((googleApiClient != null) && googleApiClient.isConnecting()) {
            try {
                Thread.sleep(1000, 0); // 1 second
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if ((googleApiClient != null) && googleApiClient.isConnected()) {
            String strParam = null;
            try {
                // The payload is decoded as UTF-8; if decoding fails, the handlers get an empty
                // string.
                strParam = new String(messageEvent.getData(), "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
                strParam = "";
            }

            IHUtils.logWarning("IH_WearListenerService", "Received message from wearable : " + messageEvent.getPath() + " - " + strParam);
            lastNodeId = messageEvent.getSourceNodeId();

            // Runs the text with the flag true. The reply is ack with the matched device name, or
            // nack with an empty string when runCommandText returns null.
            if ("/IH/speech-command".equals(messageEvent.getPath())) {
                String nameDevice = VoiceRecoManager.runCommandText(this, IHUtils.removeAccents(strParam), true);
                String retCmd = (nameDevice == null) ? "/IH/speech-command-nack" : "/IH/speech-command-ack";
                String retNameDevice = (nameDevice == null) ? "" : nameDevice;
                sendMessage(messageEvent.getSourceNodeId(), retCmd, retNameDevice);
            } else if ("/IH/speech-command-go".equals(messageEvent.getPath())) {
                VoiceRecoManager.runCommandText(this, IHUtils.removeAccents(strParam), false);
                AnalyticsTracker.getInstance().trackVoiceCommand();
                sendMessage(messageEvent.getSourceNodeId(), "/IH/speech-command-ok", "");
            } else if ("/IH/speech-command-updatecam".equals(messageEvent.getPath())) {
                startCameraSnapshot(strParam);
            }
        } else {
            IHUtils.logError("IH_WearListenerService", "Error : received wearable message but cannot connect to Google API Services");
        }
    }

    private void startCameraSnapshot(String strParam) {
        // The id must resolve to a DevCamera or to nothing; an unknown id returns without sending
        // any reply.
        DevCamera cameraDevice = (DevCamera) ihMain.findDeviceFromUniqueID(strParam);
        if (cameraDevice != null) {
            // Credentials are optional; without them, user and pass stay null when passed to
            // launch.
            UsernamePasswordCredentials creds = cameraDevice.getHttpCredentials();
            String user = null;
            String pass = null;
            if (creds != null) {
                user = creds.getUserName();
                pass = creds.getPassword();
            }
            HttpGet getSnap = cameraDevice.getSnapshotURL(true);
            // Only onRefreshedImage does work for this listener; the progress callbacks below are
            // empty.
            cameraLoader = new SnapImageTask(null, null, false);
            cameraLoader.setListener(this);
            cameraLoader.launch(getSnap, user, pass);
        }
    }

    @Override
    public void cameraImageDownloaded(boolean wasSuccessfull) {
        // Nothing to do
    }

    @Override
    public void cameraImageInProgress(boolean isFirstTime) {
        // Nothing to do
    }

    /**
     * Shrinks only when the longer side exceeds 320, keeping the aspect ratio. Example: 640x480
     * takes the width branch, coeff 0.75, giving 320x240. A square 400x400 takes the first branch
     * and gives 320x320, while 200x100 and null are returned unchanged.
     */
    public Bitmap scaleBitmap(Bitmap bitmap) {
        int RESIZE_MAX_SIZE = 320;
        if (bitmap != null) {
            int targetWidth = 0;
            int targetHeight = 0;
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            if ((bitmapHeight >= bitmapWidth) && (bitmapHeight > RESIZE_MAX_SIZE)) {
                targetHeight = RESIZE_MAX_SIZE;
                float coeff = (float) ((float) bitmapWidth / bitmapHeight);
                targetWidth = (int) ((float) coeff * targetHeight);
            } else if ((bitmapWidth > bitmapHeight) && (bitmapWidth > RESIZE_MAX_SIZE)) {
                targetWidth = RESIZE_MAX_SIZE;
                float coeff = (float) ((float) bitmapHeight / bitmapWidth);
                targetHeight = (int) ((float) coeff * targetWidth);
            } else {
                return bitmap;
            }
            // Truncation can make the short side 0 for very thin images (1000x2 gives coeff 0.002
            // and 320x0), in which case the original bitmap is returned.
            if ((targetWidth > 0) && (targetHeight > 0)) {
                return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
            } else {
                return bitmap;
            }
        } else {
            return bitmap;
        }
    }

    /**
     * Called by SnapImageTask. A null image publishes nothing, but cameraLoader is still cleared.
     */
    @Override
    public void onRefreshedImage(Bitmap downloadedImg) {
        if (downloadedImg != null) {
            Asset asset = toAsset(scaleBitmap(downloadedImg));
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/image");
            DataMap map = putDataMapReq.getDataMap();
            map.putAsset("cameraImage", asset);
            PutDataRequest request = putDataMapReq.asPutDataRequest();
            // The result is only logged; the wearable picks up the image through data-item sync of
            // the "/image" path.
            Wearable.DataApi.putDataItem(googleApiClient, request)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        if (dataItemResult.getStatus().isSuccess()) {
                            IHUtils.logDebug("IH_WearListenerService", "Data item set: " + dataItemResult.getDataItem().getUri());
                        } else {
                            IHUtils.logDebug("IH_WearListenerService", "PROBLEM Data item set: " + dataItemResult.getStatus());
                        }
                    }
                });
        }
        cameraLoader = null;
    }

    /**
     * Sends to lastNodeId, which stays null until a message has been handled.
     */
    public void sendCameraCommand(String retParam) {
        sendMessage(lastNodeId, "/IH/speech-command-cam", retParam);
        AnalyticsTracker.getInstance().trackViewCam();
    }

    /**
     * Encoding and send errors are caught and printed, so the caller gets no indication of
     * failure.
     */
    private void sendMessage(String nodeId, String reply, String retParam) {
        try {
            Wearable.MessageApi.sendMessage(googleApiClient, nodeId, reply, retParam.getBytes("UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a reload only when none is running; a call made while one runs is ignored, and the
     * running task's completion feeds onIHMainRefreshed.
     */
    public void refreshIHMain() {
        IHUtils.logWarning("IH_WearListenerService", "refreshIHMain starting...");
        if (refreshTask == null) {
            refreshTask = new IHAsyncTask<Void, Void, ConnectorErrors>() {
                @Override
                protected ConnectorErrors doInBackground(Void... params) {
                    return reloadInBackground(params);
                }

                @Override
                protected void onPostExecute(ConnectorErrors result) {
                    onReloadFinished(result);
                }

                // Reloads the main data first, then the connectors; only the connector reload's
                // errors are returned.
                protected ConnectorErrors reloadInBackground(Void... args) {
                    ihMain.performIHMainReload();
                    return ihMain.performConnectorsReload();
                }

                protected void onReloadFinished(ConnectorErrors errors) {
                    if (errors != null) {
                        IHUtils.logDebug("IH_WearListenerService", "Calling onRefreshIHMain() with errors : " + errors.size());
                    } else {
                        IHUtils.logDebug("IH_WearListenerService", "Calling onRefreshIHMain() null");
                    }
                    onIHMainRefreshed(errors);
                    // Cleared only after the refresh callback has returned.
                    refreshTask = null;
                }
            };
            refreshTask.launch();
        }
    }

    /**
     * PNG is lossless, so compress ignores the quality value 90 for this format.
     */
    private static Asset toAsset(Bitmap bitmap) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, byteStream);
        return Asset.createFromBytes(byteStream.toByteArray());
    }
}
