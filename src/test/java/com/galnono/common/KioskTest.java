/*
 * Checks kiosk mode under Robolectric. In this build the dashboard settings leave out
 * DASH_KIOSKMODE, and no home-screen activity resolves to the kiosk launcher. With the preference
 * written directly, the dashboard goes full-screen, consumes volume keys, ignores back, and starts
 * KioskService. The watchdog test fakes the running task list, first with this package on top and
 * then another, expecting the service to force the music volume and relaunch the dashboard only in
 * the second case. The app(), nextService and await helpers come from ShortcutsTest.
 */
package com.galnono.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.KioskBackActivity;
import com.galnono.common.activities.KioskLauncherActivity;
import com.galnono.common.common.KioskService;
import com.galnono.common.conf.PrefsActivity;
import com.galnono.common.conf.PrefsDashboardFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

import static com.galnono.common.ShortcutsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Kiosk mode. In this free build the licence does not include it: the setting is not offered and
 * the home activity stays disabled. The kiosk behaviour itself runs from the DASH_KIOSKMODE
 * setting (as an installer's or an imported configuration carries it): full-screen screens that
 * keep back and volume keys, and the KioskService watchdog.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    @Before
    public void setUp() {
        eulaAccepted();
    }

    @Test
    public void kioskModeIsNotOfferedInTheFreeVersion() throws Exception {
        Intent intent = new Intent(app(), PrefsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PrefsDashboardFragment.class.getName());
        Activity prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
        PreferenceFragment dash = null;
        for (Fragment f : prefs.getFragmentManager().getFragments()) {
            if (f instanceof PrefsDashboardFragment) dash = (PreferenceFragment) f;
        }
        // FIRST_PAGE being found proves the dashboard fragment loaded its preferences, so the
        // missing DASH_KIOSKMODE is not just an empty screen. If no fragment matched, dash stays
        // null and this line throws.
        assertNotNull(dash.findPreference("FIRST_PAGE"));
        assertNull(dash.findPreference("DASH_KIOSKMODE"));

        // The app is not offered as the home screen
        for (ResolveInfo home : app().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)) {
            // Every activity answering MAIN with the HOME category is checked, and the kiosk
            // launcher must not be one of them.
            assertNotEquals(KioskLauncherActivity.class.getName(), home.activityInfo.name);
        }
    }

    @Test
    public void kioskScreensAreFullScreenAndKeepBackAndVolumeKeys() throws Exception {
        kioskMode(true);
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Start.acceptDialogs();
        int flags = dash.getWindow().getDecorView().getSystemUiVisibility();
        // The mask keeps only the two bits, so other visibility flags set on the decor view do not
        // affect the check, but both bits must be on.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE,
                flags & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE));
        // True means the dashboard consumed the key, so the default volume handling does not run.
        assertTrue(dash.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        dash.onBackPressed();
        // Back is swallowed: the dashboard does not finish.
        assertFalse(dash.isFinishing());
        // Resumed kiosk screens start the watchdog
        assertNotNull(nextService(KioskService.class));

        // A screen that allows back still closes
        Activity allowsBack = Robolectric.buildActivity(KioskBackActivity.class).setup().get();
        allowsBack.onBackPressed();
        assertTrue(allowsBack.isFinishing());
    }

    @Test
    public void withoutKioskModeBackAndVolumeWorkAsUsual() throws Exception {
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Start.acceptDialogs();
        assertEquals(0, dash.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // False lets the volume key fall through to the default handling.
        assertFalse(dash.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertNull(nextService(KioskService.class));
        dash.onBackPressed();
        // Back finishes the dashboard when kiosk mode is off.
        assertTrue(dash.isFinishing());
    }

    @Test
    public void watchdogBringsTheDashboardBackOverOtherApps() throws Exception {
        kioskMode(true);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Starting the music volume at 1 keeps it below the forced level, so the watchdog's change
        // can be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // Eighty percent of the maximum, truncated: a maximum of 15 gives 12.
        int forced = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8);
        topActivity(app().getPackageName());

        ServiceController<KioskService> service = Robolectric.buildService(KioskService.class).create();
        try {
            // With kiosk mode on, the service asks to be restarted if killed.
            assertEquals(Service.START_STICKY, service.get().onStartCommand(new Intent(), 0, 1));
            // The watchdog's first round: the volume is forced, our own app in front is left alone
            await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == forced ? true : null);
            // With this app's own package on top, the first round starts no activity.
            assertNull(shadowOf(app()).getNextStartedActivity());

            topActivity("com.example.other");
            // await polls until the watchdog starts an activity, which must be the dashboard.
            Intent back = await(() -> shadowOf(app()).getNextStartedActivity());
            assertEquals(DashboardActivity.class.getName(), back.getComponent().getClassName());
        } finally {
            // Destroying the service in finally stops its rounds even when an assertion fails, so
            // they cannot interfere with the part that follows.
            service.destroy();
        }

        kioskMode(false);
        ServiceController<KioskService> off = Robolectric.buildService(KioskService.class).create();
        // With kiosk mode off, the service declines to be restarted.
        assertEquals(Service.START_NOT_STICKY, off.get().onStartCommand(new Intent(), 0, 1));
        off.destroy();
    }

    private static void kioskMode(boolean on) {
        // commit writes synchronously, so the activity or service built next reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("DASH_KIOSKMODE", on).commit();
    }

    private static void topActivity(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The fake task only needs its top activity's package; the class name is made up from it.
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // Replaces the whole task list, so the given package is the only one on top.
        shadowOf(am).setTasks(Collections.singletonList(task));
    }
}
