/*
 * Turns a spoken or shared phrase into a command for the connected nodes and walks the user
 * through confirming it on the watch. The text comes from the speech recognizer or an ACTION_SEND
 * extra and is sent to every connected node as "/IH/speech-command". The reply path handled in
 * onMessageReceived picks one of four panels. Each panel except the wait panel starts a
 * DelayedConfirmationView. onTimerFinished or onTimerSelected then sends "/IH/speech-command-go",
 * restarts recognition or finishes. A "/IH/speech-command-cam" reply instead hands over to
 * CameraWearActivity.
 */
package com.galnono.lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.wearable.view.DelayedConfirmationView;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.ziblue.zipilot.app.R;

import java.util.List;

public class MainWearActivity extends Activity implements DelayedConfirmationView.DelayedConfirmationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MessageApi.MessageListener {

    private static final String TAG = "IH_MainWearActivity";
    /**
     * Only activity results carrying this code are handled in onActivityResult.
     */
    private static final int SPEECH_REQUEST_CODE = 14391;   // Unique speech intent ID
    private GoogleApiClient apiClient = null;                             // API Client object
    /**
     * Set from the first recognition result or from the shared text, then sent again unchanged
     * when the confirm timer finishes.
     */
    private String speechText = null;                       // returned text from speech recognition
    private TextView statusText;                            // UI TextView displaying status
    /**
     * Each timer's listener is attached by showPanel and removed when that timer finishes or is
     * tapped.
     */
    private DelayedConfirmationView confirmTimer,            // Timers
                                    retryTimer,
                                    quitTimer;

    /**
     * All four panels are looked up in the layout-inflated callback, so showPanel works only after
     * the layout has inflated.
     */
    private View retryBox, quitBox, waitBox, cancelBox;      // Different UI states panels

    /**
     * Start vocal recognition intent
     */
    private void startSpeechRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.ih_command));
        // The recognition result comes back in onActivityResult, matched by SPEECH_REQUEST_CODE.
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    private void showPanel(View panel) {
        // Exactly one panel becomes visible; passing any other view, or null, hides all four.
        cancelBox.setVisibility((panel == cancelBox) ? View.VISIBLE : View.GONE);
        retryBox.setVisibility((panel == retryBox) ? View.VISIBLE : View.GONE);
        quitBox.setVisibility((panel == quitBox) ? View.VISIBLE : View.GONE);
        waitBox.setVisibility((panel == waitBox) ? View.VISIBLE : View.GONE);
        if (panel == cancelBox) {
            // The total time is reset each time the panel is shown, so the 2000 ms set at
            // inflation never applies when the confirm timer starts from here: it is 200 ms for
            // the note subclass and 1500 ms otherwise.
            if (this instanceof WearActivityTakeNote)
                confirmTimer.setTotalTimeMs(200); //  short timer : near instant "takenote"
            else
                confirmTimer.setTotalTimeMs(1500L);
            // The listener is attached after start; it was cleared when this timer last finished
            // or was tapped, so it must be set again every time.
            confirmTimer.start();
            confirmTimer.setListener(this);
        }
        if (panel == retryBox) {
            retryTimer.start();
            retryTimer.setListener(this);
        }
        if (panel == quitBox) {
            quitTimer.start();
            quitTimer.setListener(this);
        }
    }

    private void showStatus(String stats) {
        // Every status is logged at error level, including plain connection messages.
        Log.e(TAG, stats);
        if (statusText != null) // a connection failure can come before the layout is inflated
            statusText.setText(stats);
    }

    /**
     * Start a new activity displaying a camera image
     * @param nodeId    SourceNode ID to send requests to
     * @param camId     Camera ID to display
     */
    private void launchCameraActivity(String nodeId, String camId) {
        Log.d(TAG, "Starting camera activity...");
        // CameraWearActivity.onCreate reads these extras under the same keys.
        Intent intent = new Intent(this, CameraWearActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("camera_id", camId);
        bundle.putString("node_id", nodeId);
        intent.putExtras(bundle);
        this.startActivity(intent);
        // Finishing takes this activity off the back stack, so leaving the camera screen does not
        // return to the command panels.
        this.finish();
    }


    /**
     * Generic command to send to server instance
     * @param targetNode    DeviceID to send command to
     * @param requestType   Command to execute
     * @param message       parameter
     */
    private void sendCommand(String targetNode, String requestType, String message) {
        try {
            // UTF-8 bytes of the phrase; an encoding error or a null message is caught below, and
            // then nothing is sent.
            byte[] msg = message.getBytes("UTF-8");
            Wearable.MessageApi.sendMessage(apiClient, targetNode, requestType, msg).setResultCallback(
                    new ResultCallback<MessageApi.SendMessageResult>() {
                        @Override
                        public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                            // Only failures are reported, by overwriting the status text; after a
                            // success, the reply handled in onMessageReceived changes the panel.
                            if (sendMessageResult.getStatus().getStatusCode() != CommonStatusCodes.SUCCESS) {
                                // Failed to send message
                                statusText.setText("Error sending command, try again :(");
                            }
                        }
                    });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Send to all connected node (yes, if there is multiple emitting server instance on the network, bad luck :)
     * @param message           Text to send
     * @param retryOnFailure    true sends the command for confirmation, false executes it
     */
    private void sendToNodes(final String message, final boolean retryOnFailure) {
        // Node lookup is asynchronous; with no connected node the loop body never runs, nothing is
        // sent and the current panel stays as it is.
        Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult nodes) {
                for(int i = 0 ; i < nodes.getNodes().size() ; i++) {
                    Node node = nodes.getNodes().get(i);
                    Log.d(TAG, "Sending message to node : " + node.getDisplayName() + " | " + node.getId());
                    // The flag picks the path: true sends "/IH/speech-command" as a first pass,
                    // and false sends "/IH/speech-command-go" once the confirm timer has run out;
                    // every node gets the same text.
                    sendCommand(node.getId(),
                            retryOnFailure ? "/IH/speech-command" : "/IH/speech-command-go",
                            message);
                }
            }
        });
    }


    @Override // GoogleApiClient.ConnectionCallbacks
    public void onConnectionSuspended(int i) {
        showStatus("GooglePlayServices connection suspended");
    }


    @Override // GoogleApiClient.ConnectionCallbacks
    public void onConnected(Bundle connectionHint) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Connected to Google Api Service");
        }
        // Node replies reach onMessageReceived only after this listener is added, and it is
        // removed again in onStop.
        Wearable.MessageApi.addListener(apiClient, this);
        Log.d(TAG, "Added MessageAPI Listener");
    }


    @Override // GoogleApiClient.OnConnectionFailedListener
    public void onConnectionFailed(ConnectionResult connectionResult) {
        showStatus("Could not connect to GooglePlayServices");
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String text = "";
        try {
            // If decoding fails the text stays empty, so an ack shows a blank status and a cam
            // reply passes an empty camera id.
            text = new String(messageEvent.getData(), "UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Received message from wearable : " + messageEvent.getPath() + " - " + text);
        final MessageEvent event = messageEvent;
        final String textData = text;
        // UI changes are posted to the UI thread; the event and the text are copied into finals so
        // the runnable can use them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The path selects the next state; any other path is ignored.
                if ("/IH/speech-command-ack".equals(event.getPath())) {
                    statusText.setText(textData);
                    // An ack shows the node's text and arms the confirm timer; letting it run out
                    // sends the go command, and tapping it cancels to the retry panel.
                    showPanel(cancelBox);
                }
                else if ("/IH/speech-command-nack".equals(event.getPath())) {
                    statusText.setText(getString(R.string.error_unrecognized));
                    // A nack offers a retry: when the timer expires recognition restarts, and a
                    // tap finishes the activity.
                    showPanel(retryBox);
                }
                else if ("/IH/speech-command-ok".equals(event.getPath())) {
                    statusText.setText("");     // Yep, this is a success message.
                    // An ok offers quitting: when the timer expires the activity finishes, and a
                    // tap starts a new recognition.
                    showPanel(quitBox);
                }
                else if ("/IH/speech-command-cam".equals(event.getPath())) {
                    // The message body becomes the camera id, and the sending node becomes the
                    // target of later refresh requests.
                    launchCameraActivity(event.getSourceNodeId(), textData);
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SPEECH_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                List<String> results = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
                if (results != null && results.size() > 0) {
                    // Only the first candidate is used; it is shown and sent for confirmation
                    // while the wait panel is up.
                    speechText = results.get(0);
                    statusText.setText(speechText);
                    showPanel(waitBox);
                    sendToNodes(speechText, true);
                }
                else {
                    // Both failure branches show the quit panel and then finish at once, without
                    // waiting for its timer.
                    statusText.setText("Error");
                    showPanel(quitBox);
                    finish();
                }
            }
            else {
                statusText.setText("Error");
                showPanel(quitBox);
                finish();
            }
        }
        // Called for every request code, after the speech case has been handled.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    // Create the Google Api Client with access to the Wearable API
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();
        setContentView(R.layout.activity_main_wear);
        // The stub inflates the layout asynchronously, so the views and timers below exist only
        // once this callback has run.
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                statusText = (TextView) stub.findViewById(R.id.text);
                // Shared text from the intent may already be stored by this point, so it is shown
                // here once the view exists.
                if (speechText != null)
                    statusText.setText(speechText);
                confirmTimer = (DelayedConfirmationView) findViewById(R.id.delayed_confirmation);
                confirmTimer.setTotalTimeMs(2000L);
                // Left alone, the quit timer acts after 3000 ms and the retry timer after 2000 ms.
                quitTimer = (DelayedConfirmationView) findViewById(R.id.delayed_quit);
                quitTimer.setTotalTimeMs(3000L);
                retryTimer = (DelayedConfirmationView) findViewById(R.id.delayed_retry);
                retryTimer.setTotalTimeMs(2000L);
                cancelBox = stub.findViewById(R.id.cancelbox);
                retryBox = stub.findViewById(R.id.retrybox);
                quitBox = stub.findViewById(R.id.quitbox);
                waitBox = stub.findViewById(R.id.waitbox);
            }
        });

        // Get the Intent that started this activity and extract the string
        Intent intent = getIntent();
        String action = intent.getAction();
        String tmpText = intent.getStringExtra(Intent.EXTRA_TEXT);
        // A share carrying text skips recognition and sends that text straight away for
        // confirmation; any other launch starts the recognizer.
        if (Intent.ACTION_SEND.equals(action) && (tmpText != null)) {
            speechText = tmpText;
            sendToNodes(speechText, true);
        }
        else {
            startSpeechRecognition();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Callbacks are registered on each start so that onConnected can add the message listener.
        if (apiClient != null && !apiClient.isConnected()) {
            apiClient.registerConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
            apiClient.registerConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this);
            apiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        if (apiClient != null && apiClient.isConnected()) {
            // The listener is removed before disconnecting, while the client is still connected.
            Wearable.MessageApi.removeListener(apiClient, this);
            apiClient.unregisterConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
            apiClient.unregisterConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this);
            apiClient.disconnect();
        }
        super.onStop();
    }

    // timer management
    @Override   // delayed timer expires
    public void onTimerFinished(View view) {
        ((DelayedConfirmationView)view).setListener(null);  // avoid duplicate calls
        // On expiry, confirm sends the go command for the same phrase, retry restarts recognition
        // and quit closes the activity.
        if (view == confirmTimer)
            sendToNodes(speechText, false);
        else if (view == retryTimer)
            startSpeechRecognition();
        else if (view == quitTimer)
            finish();
    }

    @Override   // cancel button pressed
    public void onTimerSelected(View view) {
        view.setPressed(true);
        ((DelayedConfirmationView) view).setListener(null); // avoid duplicate calls
        // A tap does the opposite of each panel's expiry action: confirm cancels to the retry
        // panel, quit starts over, and retry closes the activity.
        if (view == confirmTimer) {
            Log.w(TAG, "Action cancelled by user");
            showPanel(retryBox);
        }
        if (view == quitTimer) {
            startSpeechRecognition();
        }
        if (view == retryTimer) {
            finish();
        }
    }
}
