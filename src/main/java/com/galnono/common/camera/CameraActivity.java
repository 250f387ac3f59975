/*
 * Shows a camera's live MJPEG stream in an MjpegView. onCreate looks the camera up through the
 * application's IHMain, using the "camera_uniqueid" extra. Only when that lookup yields a camera
 * does it build the view, toolbar, progress dialog and gesture detector. It then fetches the
 * stream URL on a background task and hands it to an MjpegLoadTask on the UI thread. Flings go to
 * CameraUtils for pan/tilt control, and the options menu opens a preset dialog; onPause stops
 * playback and onResume applies the keep-screen-on preference.
 */
package com.galnono.common.camera;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.galnono.common.AppResources;
import com.galnono.common.IHLog;
import com.galnono.common.activities.KioskActivity;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.persist.AnalyticsTracker;

import java.util.ArrayList;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Activity used to display the live image from a DevCamera.
 */
public class CameraActivity extends KioskActivity
        implements GestureDetector.OnGestureListener {
    private MjpegView mjpegView;
    private GestureDetector gestureDetector;
    /**
     * Stays null when the extras lack an id or the lookup throws or finds nothing; every later
     * step that needs it is then skipped or guarded.
     */
    private DevCamera camera = null;

    /**
     * Shown in onCreate and passed to the MjpegLoadTask in launchStream; left null when no camera
     * is found.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKioskAllowBack = true;
        IHMain m = ((IHApplication) getApplicationContext()).getMain();

        // Retrieve parameters.
        Bundle p = getIntent().getExtras();
        if (p != null) {
            String camera_id = p.getString("camera_uniqueid");

            if (camera_id != null) {
                // A ClassCastException, raised when the id belongs to a device that is not a
                // DevCamera, is caught here too, leaving camera null.
                try {
                    camera = (DevCamera) m.findDeviceFromUniqueID(camera_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Without a camera nothing below runs, so no content view is set and mjpegView and
            // gestureDetector stay null; onPause and onTouchEvent check for that.
            if (camera != null) {
                // Get camera title.
                setTitle(p.getString("camera_title"));
                // Init progress dialog for live streaming buffering.
                progressDialog = ProgressDialog.show(CameraActivity.this, "", getResources().getString(AppResources.StringRes.msg_cameraprogress), false, true);

                // Init video view.
                View content = getLayoutInflater().inflate(AppResources.LayoutRes.activity_camera, null);
                mjpegView = (MjpegView) content.findViewById(AppResources.IdRes.videoview);
                mjpegView.init(getApplicationContext());
                mjpegView.setZOrderOnTop(true);
                setContentView(content);

                // Apply toolbar.
                Toolbar toolbar = (Toolbar) findViewById(AppResources.IdRes.my_toolbar);
                setSupportActionBar(toolbar);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // The up arrow calls onBackPressed, so it takes the same path as the back key.
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Kill activity when up button is pressed.
                        onBackPressed();
                    }
                });

                // Gesture detection for swipes.
                gestureDetector = new GestureDetector(this, this);

                // Launch mjpeg stream in an async task to prevent it to block UI.
                IHAsyncTask<Object, Void, String> streamTask = new IHAsyncTask() {

                    @Override
                    protected Object doInBackground(Object... p) {
                        // getURL runs here, off the UI thread; its result reaches onPostExecute,
                        // where the view may be touched.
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
                        // p[0] is the camera given to launch at the end of onCreate.
                        return ((DevCamera) p[0]).getURL(true);
                    }

                    /**
                     * Launch mjpeg stream once URL has been retrieved.
                     * @param streamUrl (String) stream URL.
                     */
                    protected void launchStream(String streamUrl) {
                        // A new load task per launch, bound to the view that shows the frames.
                        MjpegLoadTask mjpegLoadTask = new MjpegLoadTask(mjpegView);
                        mjpegLoadTask.setProgressDialog(progressDialog);

                        // The task always receives a three-element array of URL, user name and
                        // password, with both credentials null when the camera has none.
                        UsernamePasswordCredentials creds = camera.getHttpCredentials();
                        if (creds != null) {
                            mjpegLoadTask.launch(new String[]{streamUrl, creds.getUserName(), creds.getPassword()});
                        } else {
                            mjpegLoadTask.launch(new String[]{streamUrl, null, null});
                        }
                        IHLog.logDebug("IH_CameraActivity", "Launching doRead() " + streamUrl);
                    }
                };

                // Ok, launch it.
                AnalyticsTracker.getInstance().trackDeviceIgnored(camera);
                // The camera becomes p[0] in doInBackground; the analytics call above runs once
                // per creation, before the stream starts.
                streamTask.launch(camera);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Default true, so the screen is kept on unless the preference exists and is false; it is
        // read again on every resume, so a change made elsewhere applies on return.
        if (sharedPref.getBoolean("DISABLE_CAMSTANDBY", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null when onCreate found no camera.
        if (mjpegView != null) {
            mjpegView.stopPlayback();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The gesture detector exists only when a camera was found, so camera is non-null whenever
        // this is reached.
        return CameraUtils.handlePtzSwipe(this, camera, e1, e2, velocityX, velocityY);
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Null when no camera was found; touches are then reported as unhandled.
        if (gestureDetector != null) {
            return gestureDetector.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Presets menu if current camera has presets.
        if (camera != null && camera.isPresetsCapable()) {
            getMenuInflater().inflate(AppResources.MenuRes.activity_camera_gen, menu);
            // Returning false keeps the menu from being shown, so cameras without presets get no
            // menu.
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The list always holds the same six labels, Preset 1 to Preset 6; the camera is not asked
        // how many it supports.
        if (item.getItemId() == AppResources.IdRes.menu_campresets) {
            // Camera presets.
            ArrayList<String> presets = new ArrayList<String>();
            presets.add("Preset 1");
            presets.add("Preset 2");
            presets.add("Preset 3");
            presets.add("Preset 4");
            presets.add("Preset 5");
            presets.add("Preset 6");

            // camera is non-null here because the menu is only inflated when a camera was found.
            CameraUtils.showPresetDialog(this, camera, presets);
            return true;
        }
        // Fallback to parent class.
        return super.onOptionsItemSelected(item);
    }
}
