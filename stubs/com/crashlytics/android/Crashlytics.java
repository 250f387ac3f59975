// Stand-in for Crashlytics (com.crashlytics.android, not served by any registry), a crash reporter.
// No report server is reachable here: messages and exceptions go to the device log only.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Exception (not sent: no report server)", throwable);
    }
}
