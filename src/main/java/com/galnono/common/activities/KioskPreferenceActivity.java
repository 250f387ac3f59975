/*
 * Preference screen with the same kiosk behaviour as KioskActivity, built on the framework
 * PreferenceActivity rather than AppCompatActivity. That behaviour covers the DASH_KIOSKMODE flag,
 * reapplying display settings after system UI changes, the recents check on focus loss and the
 * licence-dependent title icon. To get the support-library action bar, toolbar, menu inflation and
 * content views, it creates one AppCompatDelegate lazily and forwards lifecycle callbacks and
 * content-view calls to it. Unlike KioskActivity, it does not intercept Back or the volume keys,
 * and does not report pause or resume to the application manager.
 */
package com.galnono.common.activities;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.common.IHUtils;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.serializable.HAPIInitialConf;
import com.galnono.common.license.LicenseManager;

public class KioskPreferenceActivity extends PreferenceActivity implements KioskWindow {

    /**
     * Non-null only when the licence was configured at onCreate; onResume reads it only behind the
     * same check.
     */
    protected HAPIInitialConf hapiConf = null;
    /**
     * Read once in onCreate and not refreshed on resume, so a settings change applies only to new
     * instances.
     */
    protected boolean kioskMode = false;
    public Handler handler = new Handler();
    /**
     * Created on the first getDelegate call, which is the first line of onCreate.
     */
    private android.support.v7.app.AppCompatDelegate compatDelegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The delegate installs its view factory and receives onCreate before super.onCreate, the
        // order the support library requires for the factory to take effect.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
        if (LicenseManager.getInstance().isConfigured()) {
            this.hapiConf = new HAPIInitialConf();
            this.hapiConf.initFromPrefs(this);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.kioskMode = prefs.getBoolean("DASH_KIOSKMODE", false);
    }

    @Override
    public void setTheme(int id) {
        IHApplication app = (IHApplication)this.getApplicationContext();
        super.setTheme(app.getIHManager().mCurTheme.getThemeResId());
    }

    private View decorView = null;

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.getInstance().trackScreen(this);

        // The listener is installed at most once per instance, and only if kiosk mode was on at
        // that first resume.
        if (decorView == null) {
            decorView = this.getWindow().getDecorView();
            if (isKioskMode())
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {

                        IHUtils.logDebug("IH_IHPreferenceActivity", "SystemUI Changed : " + visibility);

                        // Any visibility value other than 5 schedules a reapply of display
                        // settings 100 ms later.
                        if (visibility != 5) {
                            handler.postDelayed(hideSystemUiRunnable,100);
                        }
                    }
                });
        }

        // Applied on every resume, whether or not kiosk mode is on.
        IHUtils.applyDisplaySettings(this);

        if (LicenseManager.getInstance().isConfigured()) {
            // The icon stream is closed quietly after decoding, and the icon is set only when a
            // framework action bar exists.
            java.io.InputStream icon = this.hapiConf.getTitleIcon(this);
            Bitmap bmp = BitmapFactory.decodeStream(icon);
            org.apache.commons.io.IOUtils.closeQuietly(icon);
            if (this.getActionBar() != null)
                this.getActionBar().setIcon(new BitmapDrawable(this.getResources(),bmp));
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Returns the framework's check unchanged and adds no fragment names of its own.
        return super.isValidFragment(fragmentName);
    }

    private Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            IHUtils.applyDisplaySettings(KioskPreferenceActivity.this);
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        IHUtils.logDebug("IH_IHPreferenceActivity", "Focus changed !");
        // Two delayed checks, at 10 ms and 300 ms, catch a recents screen that reaches the
        // foreground late.
        if (kioskMode && !hasFocus) {
            IHUtils.logDebug("IH_IHPreferenceActivity","Lost focus !");
            handler.postDelayed(windowCloserRunnable, 10);
            handler.postDelayed(windowCloserRunnable, 300);
        }
    }
    @Override
    public View getDecorView() {
        return decorView;
    }

    @Override
    public boolean isKioskMode() {
        return kioskMode;
    }

    /**
     * An empty or failing task query is logged and leaves componentName null. openRecentApps runs
     * only when the top activity is the system recents class.
     */
    private Runnable windowCloserRunnable = new Runnable() {
        @Override
        public void run() {
            ComponentName componentName = null;
            try {
                componentName = ((android.app.ActivityManager.RunningTaskInfo)((android.app.ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0)).topActivity;
            } catch (Exception e) {
                IHUtils.logErrorWithThrowable("IH_IHPreferenceActivity", "Error getting foreground activity", e);
            }
            if ( (componentName != null) && componentName.getClassName().equals("com.android.systemui.recent.RecentsActivity"))
                IHUtils.openRecentApps(KioskPreferenceActivity.this);
        }
    };

    /**
     * Support lib v7 layer
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The delegate receives onPostCreate after the framework's own, the same order as the
        // other forwarded callbacks.
        getDelegate().onPostCreate(savedInstanceState);
    }

    /**
     * @return The {@link android.support.v7.app.ActionBar} instance associated with this
     *         PreferenceActivity (if applicable).
     */
    public android.support.v7.app.ActionBar getSupportDelegate() {
        return getDelegate().getSupportActionBar();
    }

    /**
     * After this call, getSupportDelegate returns the action bar built from the given toolbar.
     */
    public void setSupportToolbar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Menus are inflated with the delegate's inflater instead of the framework's.
        return getDelegate().getMenuInflater();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentView(int layoutResID) {
        // All three setContentView forms and addContentView place views through the delegate
        // rather than the framework window.
        getDelegate().setContentView(layoutResID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // The title is also pushed to the delegate, so the support action bar shows it.
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        // onStop and onDestroy reach the delegate after the framework has handled them.
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * Support library version of {@link android.app.Activity#invalidateOptionsMenu}.
     */
    @Override
    public void invalidateOptionsMenu() {
        // Only the delegate is invalidated; the framework method is not called.
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * Creates one delegate with no callback. Every forwarding method, and onCreate, use this same
     * instance for the life of the activity.
     */
    private android.support.v7.app.AppCompatDelegate getDelegate() {
        if (compatDelegate == null) {
            compatDelegate = android.support.v7.app.AppCompatDelegate.create(this, null);
        }
        return compatDelegate;
    }

}
