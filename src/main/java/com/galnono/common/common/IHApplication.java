/*
 * Application subclass that sets up app-wide state once per process: it stores a static context,
 * gives the install a random debug id on first launch, applies the saved language, initialises
 * analytics and licensing, then builds the single IHMain that the many getter aliases return.
 * Analytics trackers are created on first request and cached per type. The order in onCreate
 * matters, because the first-run check reads the IHMain that createMain has just built.
 */
package com.galnono.common.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.galnono.common.R;
import com.galnono.common.Utils;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.license.LicenseManager;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Application class, holds the main IHMain instance and the analytics trackers.
 */
public class IHApplication extends Application
{
    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER
    }

    /**
     * Set in onCreate, so getAppContext returns null if it is called before the Application is
     * created.
     */
    private static Context appContext; // Application context for convenience.
    protected IHMain ihMain;

    HashMap<TrackerType, Tracker> trackers = new HashMap<>();

    @Override
    public void onCreate()
    {
        super.onCreate();
        appContext = this;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The id is made once per install and kept in the default preferences; later launches find
        // the key and keep the same value.
        if (!prefs.contains("debugid"))
        {
            SecureRandom random = new SecureRandom();
            // 48 random bits printed in base 32 give an id of at most ten characters, since 32^9
            // is below 2^48.
            String sessionId = new BigInteger(48, random).toString(32);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("debugid", sessionId);
            editor.commit();
        }
        // The language chosen in the settings (APP_LANGUAGE) applies from the start
        Utils.applySavedLanguage(this, prefs);

        AnalyticsTracker.getInstance().setHost(this);

        // Analytics and licensing set-up failures are only printed, so neither can stop start-up.
        try
        {
            AnalyticsTracker.getInstance().initTracker((Context) this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            LicenseManager.getInstance().setContext(this); // Set context for LicenseManager
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Must leave ihMain non-null; the first-run check right after dereferences it.
        createMain();

        if (ihMain.appContext.isFirstRun())
        {
            ihMain.doFirstRunOperations(this);
        }
    }

    /**
     * Protected so a subclass can build its own IHMain; onCreate relies on this assigning ihMain.
     */
    protected void createMain()
    {
        ihMain = new IHMain(getApplicationContext());
    }

    public IHMain getIhMain()
    {
        return ihMain;
    }

    // The same IHMain under the names the callers use.
    public IHMain getIHMain() { return getIhMain(); }
    public IHMain getMain() { return getIhMain(); }
    public IHMain getIHManager() { return getIhMain(); }
    public IHMain getRequestHandler() { return getIhMain(); }
    public IHMain getDeviceManager() { return getIhMain(); }
    public IHMain getDevices() { return getIhMain(); }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * Gets the Google Analytics tracker of the given type, creating it on first use.
     */
    synchronized public Tracker getTracker(TrackerType trackerId)
    {
        Tracker t = null;

        // The first call for a type creates and caches; later calls return the cached value. Only
        // APP_TRACKER gets a real tracker; any other type caches and returns null. If creation
        // throws, nothing is cached and null is returned, so the next call tries again.
        if (!trackers.containsKey(trackerId))
        {
            try
            {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                if (trackerId == TrackerType.APP_TRACKER) {
                    t = analytics.newTracker(R.xml.app_tracker);
                }
                trackers.put(trackerId, t);
            } catch (Exception ex)
            {
                Utils.logErrorWithThrowable("IH_GalnoNoApplication", "Error creating GA tracker", ex);
                return null;
            }
        }
        else
        {
            t = trackers.get(trackerId);
        }
        return t;
    }

    /**
     * Gets the application context.
     * DO NOT ABUSE: Provide local context as a parameter if possible from your caller.
     */
    public static Context getAppContext()
    {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes from secondary dex files can
        // load during start-up.
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the language stored in the settings after each configuration change, using
        // the static context set in onCreate.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(IHApplication.getAppContext());
        Utils.applySavedLanguage(IHApplication.getAppContext(), sharedPrefs);
    }
}
