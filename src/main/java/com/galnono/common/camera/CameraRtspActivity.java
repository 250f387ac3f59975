/*
 * Plays an RTSP stream in a VideoView, taken from a "url" extra or, failing that, from the camera
 * named by "camera_uniqueid". Unlike CameraActivity, the view and toolbar are set up even without
 * extras or a camera, and the URL task always runs. MediaPlayer listeners close the progress
 * dialog: onPrepared below API 17, and the info listener on rendering start from API 17. The URL
 * last played is kept in playingUrl, because onPause stops playback and onResume starts it again
 * from that URL. Flings and the preset menu act only when a camera exists.
 */
package com.galnono.common.camera;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import com.galnono.common.AppResources;
import com.galnono.common.IHLog;
import com.galnono.common.activities.KioskActivity;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.persist.AnalyticsTracker;

import java.util.ArrayList;

/**
 * Activity used to display the stream from a RTSP url.
 */
public class CameraRtspActivity extends KioskActivity
        implements GestureDetector.OnGestureListener {

    private VideoView videoView;
    private GestureDetector gestureDetector;
    /**
     * Null when the id is missing, the lookup throws, or the device is not a DevCamera (the failed
     * cast is caught inside the try).
     */
    private DevCamera camera = null;
    /**
     * When set, takes precedence over the camera's own URL in getStreamUrl.
     */
    private String url = null;

    /**
     * Created only when extras exist; the API 17+ info listener sets it back to null after
     * dismissing it, which is why later uses check for null.
     */
    ProgressDialog progressDialog;

    /**
     * Stream URL last launched in the video view, used to start playback again on resume.
     */
    private String playingUrl = null;

    /**
     * NewApi is suppressed because the info listener and its constants need API 17; the runtime
     * SDK check below guards them.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mKioskAllowBack = true;
        IHMain m = ((IHApplication) getApplicationContext()).getMain();

        // Inflate video view.
        View content = getLayoutInflater().inflate(AppResources.LayoutRes.activity_camrtsp, null);

        // Retrieve incoming parameters.
        Bundle p = getIntent().getExtras();
        // Without extras none of this block runs: videoView, url and camera all stay null, so
        // getStreamUrl returns null and launchStream only logs a warning.
        if (p != null) {
            String camera_id = p.getString("camera_uniqueid");
            url = p.getString("url");

            if (camera_id != null) {
                try {
                    camera = (DevCamera) m.findDeviceFromUniqueID(camera_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Get camera title.
            setTitle(p.getString("camera_title"));

            // Init progress dialog for buffering info.
            progressDialog = ProgressDialog.show(CameraRtspActivity.this, "", getResources().getString(AppResources.StringRes.msg_cameraprogress), false, true);

            // Inflate video view.
            videoView = (VideoView) content.findViewById(AppResources.IdRes.videoview);
            videoView.setZOrderOnTop(true);

            // Add a listener to error events.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Already null if the info listener dismissed it on rendering start.
                    if (progressDialog != null) { progressDialog.dismiss(); }
                    // Both MediaPlayer codes go into the text; for example what 1 and extra 2 give
                    // "ErrCode=1/2".
                    Toast.makeText(CameraRtspActivity.this, "Error opening stream. ErrCode="+what+"/"+extra, Toast.LENGTH_LONG).show();
                    // Returning false reports the error to the VideoView as not handled by this
                    // listener.
                    return false;
                }
            });

            // Add a listener to prepared events to know when stream has been prepared.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // progressDialog is non-null here, since this listener is only set when extras
                    // exist, which is also when the dialog is created.
                    if (Build.VERSION.SDK_INT < 17) {
                        // Closing loader here only below Android 4.2;
                        // newer versions close it from the info listener.
                        progressDialog.dismiss();
                    }
                    IHLog.logDebug("IH_CameraActivity", "Stream prepared !");
                }
            });

            // The info and completion listeners are attached only from API 17, the level at which
            // VideoView offers setOnInfoListener.
            if (Build.VERSION.SDK_INT >= 17) {
                // In Android 4.2+, add a listener for buffering info.
                videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // Buffering start only changes the message; the dialog stays up until
                        // rendering starts.
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && progressDialog != null) {
                            progressDialog.setMessage("Buffering...");
                        }
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            // Ok, video is actually playing. Hide loader !
                            if (progressDialog != null) {
                                progressDialog.dismiss(); progressDialog = null;
                            }
                        }
                        IHLog.logDebug("IH_CameraActivity","Received stream info : "+what);
                        // Returning true marks every info event as handled.
                        return true;
                    }
                });
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        IHLog.logDebug("IH_CameraActivity","Completed stream !");
                    }
                });
            }
        }

        // Set video view as the contentview.
        setContentView(content);

        // Toolbar.
        Toolbar toolbar = (Toolbar) findViewById(AppResources.IdRes.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow takes the same path as the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Gesture detector for swipes.
        gestureDetector = new GestureDetector(this, this);

        // Retrieve stream URL in an async task to prevent it to block UI.
        IHAsyncTask<Object, Void, String> videoViewTask = new IHAsyncTask() {

            @Override
            protected Object doInBackground(Object... p) {
                return getStreamUrl(p);
            }

            @Override
            protected void onPostExecute(Object url) {
                launchStream((String) url);
            }

            /**
             * Gets the camera stream URL.
             *
             * @param p (Objects[]) params (camera)
             * @return Stream URL
             */
            protected String getStreamUrl(Object... p) {
                // p[0] is the camera passed to launch, which may be null.
                DevCamera c = (DevCamera) p[0];
                // Candidate URL to load = passed URL, or camera default URL.
                String candidateUrl = (CameraRtspActivity.this.url != null || c == null) ? CameraRtspActivity.this.url : c.getURL(true);

                return candidateUrl;
            }

            /**
             * Launch RTSP stream once URL has been retrieved.
             * @param streamUrl (String) stream URL.
             */
            protected void launchStream(String streamUrl) {
                // A null or empty URL leaves playingUrl unchanged, so onResume has nothing to
                // restart.
                if (streamUrl != null && streamUrl.length() > 0) {
                    // Recorded before starting so onResume can set the same path again after
                    // onPause stopped playback.
                    playingUrl = streamUrl;
                    videoView.setVideoPath(streamUrl);
                    videoView.start();
                    IHLog.logDebug("IH_CameraActivity","Launching video "+streamUrl);
                } else {
                    IHLog.logWarning("IH_CameraActivity","Empty video URL");
                }
            }
        };

        // Ok, launch it.
        if (camera != null) {
            // Tracked only with a camera, since here, unlike CameraActivity, the stream can run
            // from a bare URL.
            AnalyticsTracker.getInstance().trackDeviceIgnored(camera);
        }
        // camera may be null; getStreamUrl handles that case.
        videoViewTask.launch(camera);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Playback is stopped on pause; start the stream again once its URL is known.
        if (videoView != null && playingUrl != null) {
            // playingUrl stays null until launchStream has run, so a resume before the background
            // task finishes does nothing here and the first start comes from launchStream.
            videoView.setVideoPath(playingUrl);
            videoView.start();
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Default true, so the screen stays on unless the preference exists and is false.
        if (sharedPref.getBoolean("DISABLE_CAMSTANDBY", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null only when onCreate ran without extras.
        if (videoView!=null) {
            videoView.stopPlayback();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) { return false; }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // With no camera the fling is not consumed.
        return camera != null ? CameraUtils.handlePtzSwipe(this, camera, e1, e2, velocityX, velocityY) : false;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) { return false;}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector!=null) {
            return gestureDetector.onTouchEvent(event);
        }
        return false;
    }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Get presets menu.
            if (camera != null && camera.isPresetsCapable()) {
                getMenuInflater().inflate(AppResources.MenuRes.activity_camera_gen, menu);
                return true;
            }
            return false;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Always the same six labels; the camera is not asked how many presets it has.
            if (item.getItemId() == AppResources.IdRes.menu_campresets) {
                // PTZ Presets.
                ArrayList<String> presets = new ArrayList<String>();
                presets.add("Preset 1");
                presets.add("Preset 2");
                presets.add("Preset 3");
                presets.add("Preset 4");
                presets.add("Preset 5");
                presets.add("Preset 6");
                // Without a camera the item is still reported as handled, but no dialog appears.
                if (camera != null)
                    CameraUtils.showPresetDialog(this, camera, presets);
                return true;
            }
            // Fallback to parent class.
            return super.onOptionsItemSelected(item);
        }

}
