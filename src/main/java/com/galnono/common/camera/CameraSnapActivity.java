/*
 * Shows a snapshot image that SnapImageView refreshes at a rate read from preferences. The image
 * comes either from a camera found by "camera_uniqueid" or from a "url" extra, and a cached image
 * can be loaded first. onCreate configures the view and calls startRefreshing; onPause stops
 * refreshing and onResume starts it again. onResume also hides the title-bar progress indicator
 * and applies the keep-screen-on preference. Flings drive pan/tilt through CameraUtils when a
 * camera exists, and the menu always offers the preset dialog.
 */
package com.galnono.common.camera;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.galnono.common.AppResources;
import com.galnono.common.IHLog;
import com.galnono.common.activities.KioskActivity;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.persist.AnalyticsTracker;

import java.util.ArrayList;

/**
 * Activity used to display a periodically refreshed snapshot image.
 * Could be the snapshot from a camera, or an image from a given URL.
 */
public class CameraSnapActivity extends KioskActivity
        implements GestureDetector.OnGestureListener {
    private SnapImageView snapImageView;
    private GestureDetector gestureDetector;
    private DevCamera camera = null;
    private String url = null;
    private String parentActivity = null;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKioskAllowBack = true;

        IHMain m = ((IHApplication) getApplicationContext()).getMain();
        String cacheKey = null;
        String id = null;
        // Stays null only without extras: Bundle.getBoolean returns false for a missing key, so
        // with extras it is always non-null.
        Boolean noRefresh = null;

        // Retrieve parameters.
        Bundle p = getIntent().getExtras();
        if (p != null) {
            cacheKey = p.getString("camera_cachekey");
            noRefresh = p.getBoolean("camera_norefresh");

            id = p.getString("camera_uniqueid");
            this.parentActivity = p.getString("parent_activity");
            url = p.getString("url");

            if (id != null) {
                try {
                    camera = (DevCamera) m.findDeviceFromUniqueID(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Show wait icon.
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            // Created only when extras exist.
            gestureDetector = new GestureDetector(this, this);

            // Get camera title.
            setTitle(p.getString("camera_title"));
        }

        // Init video view.
        View content = getLayoutInflater().inflate(AppResources.LayoutRes.activity_camerasnap, null);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string, so it is parsed; when it is absent the rate is 0.
        int refreshRate = Integer.parseInt(sharedPrefs.getString("CAMSNAP_REFRESH", "0"));
        snapImageView = (SnapImageView) content.findViewById(AppResources.IdRes.videoview);
        snapImageView.setRefreshRate(refreshRate);

        if (cacheKey != null)
            snapImageView.loadFromCache(cacheKey);
        setContentView(content);

        // Set url and camera so that the image view can refresh it.
        if (camera != null && noRefresh != null) {
            // A camera wins over a URL when both are given, and noRefresh is non-null whenever
            // camera is, since a camera implies extras. With neither, no source is set but
            // startRefreshing still runs.
            snapImageView.setCameraSource(camera, noRefresh, this);
        } else if (url != null) {
            // URL passed directly.
            snapImageView.setSnapshotSource(url, noRefresh, this);
        }
        // First start; onResume calls startRefreshing again right after onCreate.
        snapImageView.startRefreshing();

        // Toolbar.
        Toolbar toolbar = (Toolbar) findViewById(AppResources.IdRes.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Kill activity when up button is pressed.
                onBackPressed();
            }
        });

        // Tracked only when the image comes from a camera.
        if (camera != null) {
            AnalyticsTracker.getInstance().trackDeviceIgnored(camera);
        }
        IHLog.logDebug("IH_CameraSnapActivity", "onCreate()");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with startRefreshing in onResume, so no refresh is requested while the activity
        // is paused.
        snapImageView.stopRefreshing();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing stopped in onPause starts again (a no-op right after onCreate).
        snapImageView.startRefreshing();
        // Turn icon off.
        setProgressBarIndeterminateVisibility(false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Default true, so the screen stays on unless the preference exists and is false.
        if (sharedPref.getBoolean("DISABLE_CAMSTANDBY", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // With no camera the fling is not consumed.
        return camera != null ? CameraUtils.handlePtzSwipe(this, camera, e1, e2, velocityX, velocityY) : false;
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
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Presets menu.
        getMenuInflater().inflate(AppResources.MenuRes.activity_camera_gen, menu);
        // Unlike the other two camera screens, the menu is inflated without checking for a camera
        // or preset support.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == AppResources.IdRes.menu_campresets) {
            // Camera presets.
            ArrayList<String> presets = new ArrayList<String>();
            presets.add("Preset 1");
            presets.add("Preset 2");
            presets.add("Preset 3");
            presets.add("Preset 4");
            presets.add("Preset 5");
            presets.add("Preset 6");
            CameraUtils.showPresetDialog(this, camera, presets);
            return true;
        } else if (id == android.R.id.home) {
            // Close activity on home button.
            onBackPressed();
            return true;
        }
        // Fallback to parent class.
        return super.onOptionsItemSelected(item);
    }

}
