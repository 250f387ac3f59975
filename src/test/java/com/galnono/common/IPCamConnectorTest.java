/*
 * Runs the IP camera setup wizard against a local CameraServer, then checks the camera device it
 * creates and the snapshot screen for it. The server is started before each test with the login
 * the wizard is then given, and stopped after. The test pauses the device list while the wizard is
 * in front and resumes it afterwards. It reads the new connector's id from pref_connectors and
 * waits for that connector to load before inspecting its first device.
 */
package com.galnono.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;

import com.galnono.common.camera.CameraSnapActivity;
import com.galnono.common.camera.SnapImageView;
import com.galnono.common.conf.IPCamConfWizardActivity;
import com.galnono.common.connectors.IHConn_IPCam;
import com.galnono.common.devices.DevCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.CameraServer;

import static com.galnono.common.SystemSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** An IP camera added through its wizard: listed as a camera whose snapshots the camera screen refreshes. */
@RunWith(RobolectricTestRunner.class)
public class IPCamConnectorTest {
    private CameraServer camera;

    @Before
    public void startCamera() throws Exception {
        camera = new CameraServer("admin", "cam123").start();
    }

    @After
    public void stopCamera() {
        // If start() threw, camera is still null, and stopping it would hide the real failure
        // behind a NullPointerException.
        if (camera != null)
            camera.stop();
    }

    @Test
    public void cameraIsAddedListedAndItsSnapshotsRefresh() throws Exception {
        ActivityController<DetailedHAActivity> list = openDeviceList();
        list.pause();
        IPCamConfWizardActivity wizard = startWizard(list.get(), IHConn_IPCam.class);
        type(wizard, R.id.ipcam_wiz_login, "admin");
        type(wizard, R.id.ipcam_wiz_password, "cam123");
        next(wizard);
        type(wizard, R.id.ipcam_wiz_streamurl, camera.url(CameraServer.STREAM_PATH));
        next(wizard);
        type(wizard, R.id.ipcam_wiz_imageurl, camera.url(CameraServer.SNAPSHOT_PATH));
        type(wizard, R.id.ipcam_wiz_ipcamname, "Porch camera");
        next(wizard);
        // Finishing with RESULT_OK is what shows the third page accepted the URLs and name and
        // saved the connector.
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        String id = null;
        // pref_connectors is a comma-separated id list, for example ",IC_a" splits into "" and
        // "IC_a". The last id starting with "IC_" wins, and id stays null if there is none.
        for (String c : PreferenceManager.getDefaultSharedPreferences(wizard).getString("pref_connectors", "").split(","))
            if (c.startsWith("IC_"))
                id = c;

        list.resume();
        DevCamera cam = (DevCamera) main().getDevicesFromConnector(waitForLoaded(id)).get(0);
        assertEquals("Porch camera", cam.getName());
        // The camera is filed under the IP camera menu's group, its first group.
        assertEquals(wizard.getString(R.string.menu_ipcam), cam.getGroups().get(0).getName());
        assertEquals(camera.url(CameraServer.STREAM_PATH), cam.getURL(false));
        assertTrue(cam.getSnapshotCapability() && cam.getStreamCapability());

        // The camera screen shows its snapshots (taken with the camera's login), a new one at each refresh
        PreferenceManager.getDefaultSharedPreferences(wizard).edit().putString("CAMSNAP_REFRESH", "2000").commit();
        // camera_norefresh false lets the screen reload at the CAMSNAP_REFRESH interval of 2000
        // just stored as a string.
        Intent open = new Intent(list.get(), CameraSnapActivity.class).putExtra("camera_uniqueid", cam.getUniqueId())
                .putExtra("camera_norefresh", false).putExtra("camera_title", cam.getName());
        CameraSnapActivity screen = Robolectric.buildActivity(CameraSnapActivity.class, open).setup().get();
        SnapImageView view = screen.findViewById(R.id.videoview);
        waitFor("the first snapshot", () -> view.getDrawable() instanceof BitmapDrawable);
        Bitmap first = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(CameraServer.WIDTH, first.getWidth());
        assertEquals(CameraServer.HEIGHT, first.getHeight());
        // A new snapshot means the server has served at least two, and the view holds a different
        // Bitmap object from the first, compared by reference.
        waitFor("the next snapshot", () -> camera.snapshotsSent() >= 2 && ((BitmapDrawable) view.getDrawable()).getBitmap() != first);
    }
}
