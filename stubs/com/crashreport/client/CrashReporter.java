// Stand-in for the crash reporter client library (com.crashreport.client, not served by any registry).
// No report server is reachable here: a logged exception goes to the device log, tagged with the
// user's e-mail when one was given.
package com.crashreport.client;

import android.util.Log;

public class CrashReporter {

    private static final String TAG = "CrashReporter";

    private static String userEmail;

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Crash report" + (userEmail != null ? " for " + userEmail : "") + " (not sent: no report server)", throwable);
    }
}
