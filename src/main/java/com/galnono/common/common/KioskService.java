/*
 * Keeps the device on this app while the DASH_KIOSKMODE preference is on. Starting the service
 * reads the preference, registers a listener for it and switches a one-thread scheduler on or off
 * to match; the listener does the same whenever the value changes. While on, the task runs about
 * once a second and, in order, brings the dashboard back if the foreground app is not whitelisted
 * by IHMain, turns WiFi back on, sets the current activity's brightness and pins the music volume.
 * onDestroy removes the listener and stops the scheduler.
 */
package com.galnono.common.common;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.galnono.common.Utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Service running when Kiosk mode activated.
 * Resets Wifi/adjusts volume/brightness when needed.
 */
public class KioskService extends Service
{
    private ScheduledExecutorService executor = null;
    private ScheduledFuture<?> scheduledTask = null;
    private boolean kioskMode = false;
    /**
     * Held in a field because SharedPreferences keeps only a weak reference to its listeners; it
     * also lets onDestroy unregister the same object.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = null;

    /**
     * Called when Service is started. Checks if kiosk mode is enabled.
     * @return START_STICKY when kiosk mode is enabled, START_NOT_STICKY otherwise.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        kioskMode = prefs.getBoolean("DASH_KIOSKMODE", false);
        Utils.logDebug("IH_KioskService", "Service START " + kioskMode);

        // Guarded so repeated start commands register one listener, not one per start.
        if (prefsListener == null)
        {
            prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener()
            {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
                {
                    if (key.equals("DASH_KIOSKMODE"))
                    {
                        kioskMode = sharedPreferences.getBoolean("DASH_KIOSKMODE", false);
                        enableService(kioskMode);
                    }
                }
            };
            prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        }

        enableService(kioskMode);

        // Sticky only in kiosk mode, so the system restarts the service after killing it only when
        // it has work to do.
        return (kioskMode ? START_STICKY : START_NOT_STICKY);
    }

    /**
     * Starts or stops the task scheduler.
     */
    private void enableService(boolean enable)
    {
        Utils.logDebug("IH_KioskService", "enableService " + enable);
        // Repeat calls are harmless: enabling while an executor exists does nothing, and disabling
        // when none exists only cancels the old future.
        if (enable)
        {
            if (executor == null)
            {
                Utils.logDebug("IH_KioskService", "Setup kiosk timer...");
                executor = Executors.newSingleThreadScheduledExecutor();
                // Fixed delay: the first run comes after 1 s, then each run starts 1 s after the
                // previous one finishes, so runs never overlap.
                scheduledTask = executor.scheduleWithFixedDelay(kioskTask, 1000, 1000, TimeUnit.MILLISECONDS);
            }
        }
        else
        {
            if (scheduledTask != null)
            {
                // false lets a run already in progress finish; shutdown then stops further runs,
                // and nulling the executor lets the next enable build a fresh one.
                scheduledTask.cancel(false);
            }
            if (executor != null)
            {
                executor.shutdown();
                executor = null;
            }
        }
    }

    /**
     * Called every second for monitoring the foreground app & enforce volume.
     */
    Runnable kioskTask = new Runnable()
    {
        @Override
        public void run()
        {
            // The foreground check has its own catch so its failures neither skip the WiFi,
            // brightness and volume steps nor end the fixed-delay schedule, which stops for good
            // once run throws.
            try
            {
                checkForegroundApp();
            }
            catch (Exception ex)
            {
                Utils.logWarningWithThrowable("IH_KioskService", "Error checking foreground app", ex);
            }
            keepWifiEnabled();
            enforceBrightness();
            adjustVolume();
        }
    };


    /**
     * Called every second: sets the music volume to 80% of the phone's max volume.
     */
    private void adjustVolume()
    {
        try
        {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // 80% of the maximum, truncated: a maximum of 15 gives 12, a maximum of 7 gives 5 (5.6
            // cut down).
            int volume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8);
            // Unmuted on every tick, so a mute by the user lasts at most about a second.
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != volume)
            {
                Utils.logDebug("IH_KioskService", "Forcing volume to " + volume);
                // Flag 0 changes the volume without showing the system volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
        }
        catch (Exception ex)
        {
            Utils.logWarningWithThrowable("IH_KioskService", "Error setting audio volume", ex);
        }
    }

    /**
     * Enforces WiFi enabled when kiosk mode activated.
     */
    @SuppressLint("MissingPermission")
    private void keepWifiEnabled()
    {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled())
        {
            wifiManager.setWifiEnabled(true);
            Utils.logDebug("IH_KioskService", "Re-Enabling WiFi");
        }
    }

    /**
     * Enforces the brightness of the current activity.
     */
    private void enforceBrightness()
    {
        try
        {
            ((IHApplication) getApplicationContext()).getIhMain().getCurrentIHDevActivity().updateBrightness(0.8f);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Checks the current foreground task, if it is blacklisted, restore dashboard.
     */
    @SuppressWarnings("deprecation")
    private void checkForegroundApp()
    {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Takes the top task only; an empty list makes get(0) throw, which the catch in kioskTask
        // logs.
        ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);

        IHApplication galnoNoApplication = ((IHApplication) getApplicationContext());
        IHMain main = galnoNoApplication.getIhMain();
        boolean whitelisted = main.kioskIsPackageWhitelisted(info.topActivity.getPackageName());

        if (!whitelisted)
        {
            // The preference is read again so a tick already running when kiosk mode is switched
            // off does not reopen the dashboard.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("DASH_KIOSKMODE", false))
            {
                Utils.logWarning("IH_KioskService", "Foreground task BLACKLISTED = " + info.topActivity.getPackageName());
                Utils.openDashboard(this);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Utils.logDebug("IH_KioskService", "Service BIND");
        // Returns null, so clients cannot bind; the service runs through startService, as in
        // launch.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Utils.logDebug("IH_KioskService", "Service UNBIND");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (prefsListener != null)
        {
            PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefsListener);
            prefsListener = null;
        }
        enableService(false);
        Utils.logDebug("IH_KioskService", "Service STOP");
    }

    public static void launch(Context ctx)
    {
        // Always starts the service; onStartCommand then decides from the preference whether the
        // timer runs.
        Intent intent = new Intent(ctx, KioskService.class);
        ctx.startService(intent);
    }
}
