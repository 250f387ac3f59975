package com.galnono.common.license;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.galnono.common.IHUtils;

/**
 * The app's licence state. A full licence exists only once the licence server has validated a
 * coupon code (CouponCodeActivity -> verifyCodeAsync -> onResult); it is held in memory and
 * checked again with the server at each start. The licence server cannot be reached from this
 * build: LicenseServer always refuses, so the app runs as the free version and the free limits
 * apply (number of systems, dashboard places, smartwatch items, paid features).
 */
public class LicenseManager {

    private static final String TAG = "IH_LicenseManager";

    /** Free version: number of active systems (connectors). */
    public static final int FREE_MAX_CONNECTORS = 2;
    /** Free version: number of items of a limited feature (e.g. smartwatch devices per list). */
    public static final int FREE_MAX_FEATURE_ITEMS = 3;
    /** A beta build stops working this long after it was installed or updated. */
    private static final long BETA_VALIDITY_MS = 90L * 24 * 3600 * 1000;

    private static final String PREF_DEVICEID = "L_DEVICEID";
    private static final String PREF_INSTALLER = "L_INSTALLER";
    private static final String PREF_EMAIL = "L_EMAIL";
    private static final String PREF_CODE = "L_CODE";

    private static LicenseManager instance;

    private Context context;
    private boolean licensed = false;
    /** End of the validated licence (ms), 0 = no end. */
    private long licenseEnd = 0;

    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    public void setContext(Context c) {
        this.context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        resetChecker();
    }

    private SharedPreferences prefs() {
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** True while a full licence, validated by the licence server, is held. */
    public synchronized boolean checkLicense() {
        return licensed && !isLicenseExpired2();
    }

    public boolean isFullVersion() {
        return checkLicense();
    }

    /**
     * Drops the held licence and checks the stored code again with the licence server (in the
     * background). Returns true when a check was started.
     */
    public boolean resetChecker() {
        synchronized (this) {
            licensed = false;
            licenseEnd = 0;
        }
        SharedPreferences p = prefs();
        if (p == null) return false;
        final String email = p.getString(PREF_EMAIL, null);
        final String code = p.getString(PREF_CODE, null);
        if (email == null || code == null) return false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                LicenseServer.Answer a = LicenseServer.verify(email, code, getDeviceId());
                onResult(a.success, a.validated, a.errorcode);
            }
        }).start();
        return true;
    }

    /** The licence server's answer for a code of this device. */
    public synchronized void onResult(boolean success, boolean validated, Integer errorcode) {
        licensed = success && validated;
        IHUtils.logInfo(TAG, "Licence check: success=" + success + " validated=" + validated + " error=" + errorcode);
    }

    /**
     * Checks a coupon code with the licence server off the UI thread; the answer reaches the
     * listener on the activity's UI thread.
     */
    public static void verifyCodeAsync(final Activity activity, final String email, final String code, final LicenseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final LicenseServer.Answer a = LicenseServer.verify(email, code, getInstance().getDeviceId());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(a.success, a.validated, a.errorcode);
                    }
                });
            }
        }).start();
    }

    /** Highest number of active systems (connectors) allowed. */
    public int getLicenseStatus() {
        return checkLicense() ? Integer.MAX_VALUE : FREE_MAX_CONNECTORS;
    }

    /** Whether a limited feature may be used for this many items. */
    public boolean canUseFeature(int count) {
        return checkLicense() || count <= FREE_MAX_FEATURE_ITEMS;
    }

    /** Kiosk mode is part of the full licence. */
    public boolean isKioskModeAvailable() {
        return checkLicense();
    }

    /** The free features, open unless a beta or a licence has expired. */
    public boolean isAlwaysAllowed() {
        return !isBetaExpired2() && !isLicenseExpired2();
    }

    /** The device was set up by the installer cloud (it holds a device id from it). */
    public boolean isConfigured() {
        String id = getDeviceId();
        return id != null && id.length() > 0;
    }

    public String getDeviceId() {
        SharedPreferences p = prefs();
        return p == null ? null : p.getString(PREF_DEVICEID, null);
    }

    public void saveDeviceId(String id) {
        SharedPreferences p = prefs();
        if (p != null) p.edit().putString(PREF_DEVICEID, id).commit();
    }

    public void setInstaller(Boolean installer) {
        SharedPreferences p = prefs();
        if (p != null) p.edit().putBoolean(PREF_INSTALLER, Boolean.TRUE.equals(installer)).commit();
    }

    public boolean hasInstallerFlag() {
        SharedPreferences p = prefs();
        return p != null && p.getBoolean(PREF_INSTALLER, false);
    }

    /** A beta build carries "beta" in its version name. */
    public boolean isBetaVersion2() {
        if (context == null) return false;
        String v = IHUtils.getVersionName(context);
        return v != null && v.toLowerCase().contains("beta");
    }

    public boolean isBetaExpired2() {
        if (!isBetaVersion2()) return false;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return System.currentTimeMillis() > pi.lastUpdateTime + BETA_VALIDITY_MS;
        } catch (Exception e) {
            return true;
        }
    }

    public synchronized boolean isLicenseExpired2() {
        return licensed && licenseEnd > 0 && System.currentTimeMillis() > licenseEnd;
    }

    /**
     * Stand-in for the licence server, which this build cannot reach: every code is refused
     * (answered, not validated, no error number), as the real server answers an unknown code.
     */
    static class LicenseServer {
        static class Answer {
            final boolean success;
            final boolean validated;
            final Integer errorcode;

            Answer(boolean success, boolean validated, Integer errorcode) {
                this.success = success;
                this.validated = validated;
                this.errorcode = errorcode;
            }
        }

        static Answer verify(String email, String code, String deviceId) {
            return new Answer(true, false, 0);
        }
    }
}
