/*
 * Sends refresh requests for one camera to the node given in the launch extras and shows each
 * returned image with the time it arrived. onStart connects the client. onConnected then registers
 * this activity as a data listener and sends the first request. Each changed "/image" data item
 * carries an asset. A worker thread turns that asset into a bitmap, and the UI thread shows it and
 * sends the next request. Requests and images therefore alternate until onStop removes the
 * listener and disconnects.
 */
package com.galnono.lite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Wearable;
import com.ziblue.zipilot.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CameraWearActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener {

    private static final String TAG = "IH_CameraWearActivity";
    /**
     * Built in onCreate; connect is called in onStart and disconnect in onStop, and loadBitmap and
     * sendCommand both go through it.
     */
    private GoogleApiClient apiClient = null;         // GoogleApi
    /**
     * Both views are assigned only once the watch layout stub has inflated, and they are written
     * only from the UI-thread runnable in onDataChanged.
     */
    private ImageView imageView;        // Camera image
    private TextView textView;          // Last refresh date
    /**
     * Source node of the camera message that launched this activity, read from the "node_id"
     * extra; every refresh request goes to this node.
     */
    private String nodeId;              // Requesting node ID
    /**
     * Read from the "camera_id" extra and sent unchanged as the body of each refresh request.
     */
    private String cameraId;            // Camera ID to refresh

    /**
     * Send command to server instance : ask for camera refresh
     */
    private void requestCameraUpdate() {
        // The request carries only the path and the camera id; onDataChanged reacts only to data
        // items at "/image".
        sendCommand(nodeId, "/IH/speech-command-updatecam", cameraId);
    }

    /**
     * Generic command to send to server instance
     * @param targetNode    DeviceID to send command to
     * @param requestType   Command to execute
     * @param message       parameter
     */
    private void sendCommand(String targetNode, String requestType, String message) {
        try {
            // Encodes the parameter as UTF-8; an encoding error or a null message lands in the
            // catch below, and then nothing is sent.
            byte[] msg = message.getBytes("UTF-8");
            // Sending is asynchronous: this returns at once, and the callback only logs a failure,
            // with no retry.
            Wearable.MessageApi.sendMessage(apiClient, targetNode, requestType, msg).setResultCallback(
                    new ResultCallback<MessageApi.SendMessageResult>() {
                        @Override
                        public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                            if (sendMessageResult.getStatus().getStatusCode() != CommonStatusCodes.SUCCESS) {
                                // Failed to send message
                                Log.e(TAG, "Error sending command, try again :(");
                            }
                        }
                    });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Load a bitmap from the specified digital asset
     */
    public Bitmap loadBitmap(Asset asset) {
        // This is not caught by the caller, so a missing asset propagates out of the loading thread.
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        Bitmap bitmap;
        // Blocks the calling thread for up to 15000 ms until the client is connected, which is why
        // onDataChanged calls this from a worker thread.
        ConnectionResult result =
                apiClient.blockingConnect(15000L, TimeUnit.MILLISECONDS);
        if (!result.isSuccess()) {
            // This null, like the unknown-asset null below, reaches setImageBitmap on the UI
            // thread unchanged.
            return null;
        }
        // Use the API client to retrieve the actual bitmap data
        DataApi.GetFdForAssetResult assetResult =
                Wearable.DataApi.getFdForAsset(apiClient, asset).await();
        InputStream assetInputStream = assetResult.getInputStream();
        if (assetInputStream == null) {
            Log.w(TAG, "Requested an unknown Asset.");
            return null;
        }
        // Convert the asset into a bitmap
        try {
            // decodeStream yields null when the bytes are not a decodable image, and that null is
            // returned as is.
            bitmap = BitmapFactory.decodeStream(assetInputStream);
        } finally {
            try {
                // Closed in finally so the stream is released even if decoding throws; a close
                // error is only logged, and the decoded bitmap is still returned.
                assetInputStream.close();
            } catch (IOException e) {
                Log.w(TAG, "Could not close asset stream", e);
            }
        }
        return bitmap;
    }


    @Override // GoogleApiClient.ConnectionCallbacks
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "GooglePlayServices connection suspended");
    }


    @Override // GoogleApiClient.ConnectionCallbacks
    public void onConnected(Bundle connectionHint) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Connected to Google Api Service");
        }
        // The listener exists only after connection, so the first request is sent right after
        // adding it so that its reply can be received.
        Wearable.DataApi.addListener(apiClient,this);
        Log.d(TAG, "Added DataAPI Listener");
        requestCameraUpdate();
    }


    @Override // GoogleApiClient.OnConnectionFailedListener
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "Could not connect to GooglePlayServices");
    }


    @Override   // DataApi.DataListener
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            Log.d(TAG, "Data changed on " + event.getDataItem().getUri().toString());
            // Deleted items and other paths are skipped; each matching event starts its own loader
            // thread and, once its image is shown, its own next request.
            if (event.getType() == DataEvent.TYPE_CHANGED &&
                    event.getDataItem().getUri().getPath().equals("/image")) {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                // A data map without the "cameraImage" key gives a null asset, and loadBitmap then
                // throws on the worker thread.
                final Asset profileAsset = dataMapItem.getDataMap().getAsset("cameraImage");
                // Loading runs off the UI thread because loadBitmap blocks on both the connection
                // and the asset retrieval.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitmap = loadBitmap(profileAsset);
                        // Display image
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                                // Pattern "k:m:s" gives the hour as 1 to 24 and unpadded minutes
                                // and seconds, so 09:05:03 shows as "9:5:3" and 00:05:03 as
                                // "24:5:3".
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("k:m:s", Locale.getDefault());
                                textView.setText(simpleDateFormat.format(new Date()));
                                // Request the next image
                                requestCameraUpdate();
                            }
                        });
                    }
                }).start();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_wear);
	// Create the Google Api Client with access to the Wearable API
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();
        // Both extras are put into the launch intent by MainWearActivity.launchCameraActivity
        // under these same keys.
        Bundle extras = getIntent().getExtras();
        cameraId = extras.getString("camera_id");
        nodeId = extras.getString("node_id");
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // The views exist only after the round or square layout has been inflated, so their
        // references are taken in this callback rather than right after setContentView.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                imageView = (ImageView) stub.findViewById(R.id.image);
                textView = (TextView) stub.findViewById(R.id.text);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Callbacks are registered on each start and unregistered in onStop, so registration stays
        // paired with the connection.
        if (apiClient != null && !apiClient.isConnected()) {
            apiClient.registerConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
            apiClient.registerConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this);
            apiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        if (apiClient != null && apiClient.isConnected()) {
            // The data listener is removed while the client is still connected; this ends the
            // request and image loop, because later "/image" changes no longer reach
            // onDataChanged.
            Wearable.DataApi.removeListener(apiClient, this);
            apiClient.unregisterConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
            apiClient.unregisterConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this);
            apiClient.disconnect();
        }
        super.onStop();
    }

}
