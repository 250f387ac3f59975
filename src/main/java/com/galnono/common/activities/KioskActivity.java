/*
 * Base activity that reads a kiosk flag from the DASH_KIOSKMODE default preference and, when it is
 * set, holds the user in the app. In kiosk mode it swallows the volume keys and Back, reapplies
 * display settings after system UI changes, and checks for the recents screen after focus is lost.
 * onCreate loads the licence-dependent configuration and the flag; onResume re-reads the flag,
 * installs the decor-view listener once, reports the resume to the application manager and sets
 * the action bar icon. The menu entry points for settings, systems and the detailed list pass
 * through a configuration lock, which shows an unlock or locked dialog instead of navigating.
 */
package com.galnono.common.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.galnono.common.AppParameters;
import com.galnono.common.AppResources;
import com.galnono.common.DetailedHAActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.serializable.HAPIInitialConf;
import com.galnono.common.conf.ConfigUnlockDialog;
import com.galnono.common.conf.LockedConfigDialog;
import com.galnono.common.conf.PrefsActivity;
import com.galnono.common.license.LicenseManager;

public abstract class KioskActivity extends AppCompatActivity implements KioskWindow {
    private static final String TAG = "IHActivity";
    /**
     * Built from preferences in onCreate only when the licence is configured and null otherwise;
     * onResume reads it only behind the same isConfigured check.
     */
    protected HAPIInitialConf hid = null;
    /**
     * Read from DASH_KIOSKMODE, default false, in onCreate and again on every onResume, so a
     * change made in settings takes effect when the user comes back.
     */
    protected boolean mKioskMode = false;
    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs the
     * activity, and runnables posted on it run on that thread.
     */
    public Handler mKioskHandler = new Handler();
    /**
     * Lets Back through even in kiosk mode; KioskBackActivity sets it to true in onCreate.
     */
    protected boolean mKioskAllowBack = false;
    /**
     * Null until the first onResume, and captured only once per instance; getDecorView returns it
     * as is.
     */
    private View decorView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IHUtils.logDebug(TAG, "onCreate()");
        if (LicenseManager.getInstance().isConfigured()) {
            this.hid = new HAPIInitialConf();
            this.hid.initFromPrefs(this);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.mKioskMode = prefs.getBoolean("DASH_KIOSKMODE", false);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        IHUtils.logDebug(TAG, "New Intent received " + intent.getAction());
    }

    /**
     * When overrideTheme returns true, which is the default here, the requested id is replaced by
     * the manager's current theme. Subclasses that return false keep the requested id. The
     * application context must be an IHApplication for the cast to succeed.
     */
    @Override
    public void setTheme(int id) {
        IHApplication app = (IHApplication)this.getApplicationContext();
        super.setTheme(overrideTheme() ? app.getIHManager().mCurTheme.getThemeResId() : id);
    }

    /**
     * A true status fades the whole content view to alpha 0.1, and false restores it to fully
     * opaque.
     */
    public void dimActivity(boolean status) {
        View v = this.findViewById(android.R.id.content);
        if (status)
            v.setAlpha(0.1F);
        else
            v.setAlpha(1.0F);
    }

    @Override
    public void onPause() {
        super.onPause();
        IHApplication app = (IHApplication)this.getApplicationContext();
        app.getIHManager().activityPaused(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackScreen(this);

        // Refresh kiosk setting
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.mKioskMode = prefs.getBoolean("DASH_KIOSKMODE", false);

        IHUtils.logDebug(TAG, "onResume()");

        // The listener is installed at most once per instance, and only if kiosk mode was already
        // on at that first resume. Turning kiosk mode on later in the same instance therefore adds
        // no listener.
        if (decorView == null) {
            decorView = this.getWindow().getDecorView();
            if (isKioskMode())
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {

                        IHUtils.logDebug(TAG, "SystemUI Changed : " + visibility);

                        // For any visibility value other than 5, display settings are reapplied
                        // through mHideSystemUIRunnable, posted 100 ms later rather than run
                        // inline.
                        if (visibility != 5) {
                            mKioskHandler.postDelayed(mHideSystemUIRunnable,100);
                        }
                    }
                });
        }

        IHApplication app = (IHApplication)this.getApplicationContext();
        app.getIHManager().activityResumed(this);
        // Runs on every resume, whether or not kiosk mode is on.
        IHUtils.applyDisplaySettings(this);

        if (LicenseManager.getInstance().isConfigured()) {
            // The icon stream is decoded and then closed quietly, and the bitmap is set only when
            // an action bar exists.
            java.io.InputStream icon = this.hid.getTitleIcon(this);
            Bitmap bmp = BitmapFactory.decodeStream(icon);
            org.apache.commons.io.IOUtils.closeQuietly(icon);
            if (this.getActionBar() != null)
                this.getActionBar().setIcon(new BitmapDrawable(this.getResources(), bmp));
        }
    }

    @Override
    public boolean isKioskMode() {
        return mKioskMode;
    }

    /**
     * Hook read by setTheme. Subclasses return false to keep the theme id they are given.
     */
    public boolean overrideTheme() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In kiosk mode both volume keys are consumed by returning true. Every other key, and
        // every key outside kiosk mode, goes to the default handling.
        if (mKioskMode) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                IHUtils.logDebug(TAG, "Intercepted volume up button");
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                IHUtils.logDebug(TAG,"Intercepted volume down button");
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // In kiosk mode Back is only logged, unless mKioskAllowBack is set. Otherwise the default
        // behaviour runs, and any exception it throws is logged instead of propagated.
        if (mKioskMode && !mKioskAllowBack) {
            IHUtils.logDebug(TAG, "onBackPressed");
        } else {
            try {
                super.onBackPressed();
            } catch (Exception e) {
                IHUtils.logErrorWithThrowable(TAG, "Error sending onBackPressed()", e);
            }
        }
    }

    private Runnable mHideSystemUIRunnable = new Runnable() {
        @Override
        public void run() {
            IHUtils.applyDisplaySettings(KioskActivity.this);
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        IHUtils.logDebug(TAG, "Focus changed !");
        // On focus loss in kiosk mode the recents check is posted twice, at 10 ms and 300 ms. The
        // second run therefore sees the foreground task after any change that happens between
        // them.
        if (mKioskMode && !hasFocus) {
            IHUtils.logDebug(TAG,"Lost focus !");
            mKioskHandler.postDelayed(windowCloserRunnable, 10);
            mKioskHandler.postDelayed(windowCloserRunnable, 300);
        }
    }

    @Override
    public View getDecorView() {
        return decorView;
    }

    /**
     * Reads the top activity of the single most recent running task. Any failure, including an
     * empty task list, is logged and leaves componentName null, so nothing happens.
     * IHUtils.openRecentApps is called only when that top activity is the system recents class.
     */
    private Runnable windowCloserRunnable = new Runnable() {
        @Override
        public void run() {
            ComponentName componentName = null;
            try {
                componentName = ((android.app.ActivityManager.RunningTaskInfo)((android.app.ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0)).topActivity;
            } catch (Exception e) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting foreground activity", e);
            }

            if ( (componentName != null) && componentName.getClassName().equals("com.android.systemui.recent.RecentsActivity"))
                IHUtils.openRecentApps(KioskActivity.this);
        }
    };

    /**
     * Safe to call from any thread, because the window attribute change is posted to the UI
     * thread. The value is stored in screenBrightness unchanged, so its range follows
     * WindowManager.LayoutParams.
     */
    public void updateBrightness(final float brightness) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness = brightness;
                getWindow().setAttributes(lp);
            }
        });
    }

    /** Called when the user clicks on 'My Systems' in the menu */
    public void showMysystems() {
        // Does nothing while the configuration is locked. Otherwise it opens PrefsActivity
        // straight on the systems fragment with its title.
        if (!AppParameters.isConfigLocked(this)) {
            Intent intent = new Intent(getBaseContext() , PrefsActivity.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "com.galnono.common.conf.PrefsAddConnFragment");
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, AppResources.StringRes.prefs_systems_title);
            this.startActivity(intent);
        }
    }

    /** Called when the user clicks on 'Settings' in the menu */
    public void showSettings() {
        // When the configuration is locked, partner builds always get the unlock dialog, even with
        // a null code. Other builds get the unlock dialog only when a code is set, and the locked
        // dialog otherwise.
        if (AppParameters.isConfigLocked(this)) {
            String unlockCode = AppParameters.getUnlockCode(this);
            if (IHUtils.isPartnerBuild(this)) {
                ConfigUnlockDialog dialog = new ConfigUnlockDialog(this, unlockCode);
                dialog.show();
            } else if (unlockCode != null) {
                ConfigUnlockDialog dialog = new ConfigUnlockDialog(this, unlockCode);
                dialog.show();
            } else {
                LockedConfigDialog dialog = new LockedConfigDialog(this);
                dialog.show();
            }
        } else {
            this.showSettingsConfirmed();
        }
    }

    private void showSettingsConfirmed() {
        Intent setPrefIntent = new Intent(getBaseContext() , PrefsActivity.class);
        this.startActivity(setPrefIntent);
    }

    /** Called when the user picks the detailed view in the menu */
    public void showListView() {
        // Same lock routing as showSettings, with the detailed view as the unlocked target.
        if (AppParameters.isConfigLocked(this)) {
            String unlockCode = AppParameters.getUnlockCode(this);
            if (IHUtils.isPartnerBuild(this)) {
                ConfigUnlockDialog dialog = new ConfigUnlockDialog(this, unlockCode);
                dialog.show();
            } else if (unlockCode != null) {
                ConfigUnlockDialog dialog = new ConfigUnlockDialog(this, unlockCode);
                dialog.show();
            } else {
                LockedConfigDialog dialog = new LockedConfigDialog(this);
                dialog.show();
            }
        } else {
            this.showListViewConfirmed();
        }
    }

    private void showListViewConfirmed() {
        // This activity finishes before the detailed activity starts, so Back from the list does
        // not return here.
        this.finish();
        Intent setPrefIntent = new Intent(getBaseContext() , DetailedHAActivity.class);
        this.startActivity(setPrefIntent);

    }

}
