package com.galnono.common.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galnono.common.IHUtils;
import com.galnono.common.license.LicenseManager;
import com.galnono.common.common.IHMain;

import java.io.IOException;

public final class GcmRegistration {
    private final static GcmRegistration instance = new GcmRegistration();

    public static GcmRegistration getInstance() {
        return instance;
    }

    String senderId  = "YOUR_GCM_SENDER_ID";

    private GoogleCloudMessaging gcm;
    private String registrationId;
    private Context context;

    /**
     * Register to GCM and store info in app to be able to later send notification to the device
     * @return false if GCM is not used by this build, true otherwise
     */
    public boolean register(Activity activity) {
        return this.registerWithCallback(activity, null);
    }

    /**
     * Register to GCM and store info in app to be able to later send notification to the device
     * @return false if GCM is not used by this build, true otherwise
     */
    public boolean registerWithCallback(Activity activity, final RegistrationCallback callback) {
        boolean ok = true;
        this.context = activity.getApplicationContext();

        // Check if we should be using gcm service
        if (IHUtils.isHapiEnabled(this.context)) {
            // Check device for Play Services APK.
            if (checkPlayServices(activity)) {
                IHUtils.logDebug("IH_GcmRegistration", "Google play services OKay");
                this.gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());
                this.registrationId = getRegistrationId(this.context);

                if (this.registrationId.isEmpty()) {
                    registerInBackground(callback);
                } else {
                    IHUtils.logDebug("IH_GcmRegistration", "RegId is already OK");
                    if (callback != null) {
                        callback.onRegistrationResult(true, null);
                    }
                }
            } else {
                IHUtils.logError("IH_GcmRegistration", "Google play services BAD");
            }
        } else {
            ok = false;
        }
        return ok;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty() ) {
            IHUtils.logInfo("IH_GcmRegistration", "RegID : Registration not found.");
            return "";
        }
        // A registration ID stored by another app version is not returned.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            IHUtils.logDebug("IH_GcmRegistration", "RegID : App version changed.");
            return "";
        }
        return registrationId;
    }


    public static SharedPreferences getPreferences(Context ictx) {
        return PreferenceManager.getDefaultSharedPreferences(ictx);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID in the application's
     * {@code SharedPreferences}.
     */
    private void registerInBackground(final RegistrationCallback callback) {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPostExecute(Integer result) {
                handleRegistrationResult(result);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                return registerDevice(params);
            }

            protected void handleRegistrationResult(Integer result) {
                IHUtils.logWarning("IH_GcmRegistration", "Reg return : " + result);
                if (result == null || result == -1) {
                    // If there was an error or no new reg id, clear app version
                    clearAppVersion(context);
                }

                if (callback != null) {
                    callback.onRegistrationResult((result != null && result != -1) ? true : false, "Error nb " + result);
                }
            }

            protected Integer registerDevice(Void... unused) {
                String msg;
                Integer ret = 0;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    registrationId = gcm.register(senderId);
                    // Persist the regID - no need to register again.
                    msg = "Device registered, registration ID=" + registrationId;
                    IHUtils.logDebug("IH_GcmRegistration", msg);

                    IHUtils.logDebug("IH_GcmRegistration", "Storing reg id");
                    storeRegistrationId(context, registrationId);

                    String devId = LicenseManager.getInstance().getDeviceId();
                    if (IHUtils.isHapiEnabled(context) && devId != null && !devId.isEmpty()) {
                        // Also save reg id to hapi server
                        IHUtils.logDebug("IH_GcmRegistration", "Updating reg id on HAPI backend");
                        IHMain.updateHAPIInfos(context, devId, registrationId, "");
                    }
                } catch (IOException ex) {
                    IHUtils.logErrorWithThrowable("IH_GcmRegistration", "Error registering", ex);
                    ex.printStackTrace();
                    ret = -1;
                }
                return ret;
            }
        }.execute(null, null, null);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);
        IHUtils.logInfo("IH_GcmRegistration", "Saving regId " + regId + " on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        if (regId == null || regId.isEmpty()) {
            editor.remove("registration_id");
            editor.remove("appVersion");
        } else {
            editor.putString("registration_id", regId);
            editor.putInt("appVersion", appVersion);
        }

        editor.commit();
    }

    public static void clearAppVersion(Context context) {
        // If there was an error or no new reg id, clear app version
        SharedPreferences.Editor editor = GcmRegistration.getPreferences(context).edit();
        editor.putInt("appVersion", Integer.MIN_VALUE);
        editor.commit();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, show a toast and return false.
     */
    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Toast toast = Toast.makeText(activity, "Error : Google Play Services is not installed or uptodate. Please install it first from Google Play.", Toast.LENGTH_LONG);
                toast.show();
                IHUtils.logError("AA", "Recoverable google play services error.");
            } else {
                Toast toast = Toast.makeText(activity, "Error : Sorry, this device is not supported by Google Play Services.", Toast.LENGTH_LONG);
                toast.show();
                IHUtils.logError("AA", "This device is not supported.");
            }
            return false;
        }
        return true;
    }



    public interface RegistrationCallback {
        /**
         * Called when the registration is done
         * @param successful true if the registration succeeded, false if there was an error
         * @param errorMsg an optional error message
         */
        public void onRegistrationResult(boolean successful, String errorMsg);
    }
}
