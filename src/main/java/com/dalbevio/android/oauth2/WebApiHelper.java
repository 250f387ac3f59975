package com.dalbevio.android.oauth2;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Holds the application context for the OAuth2 requests and fragments (register it before use),
 * and resolves the host a request is sent to.
 */
public final class WebApiHelper {

    private static Context appContext;

    private WebApiHelper() {
    }

    public static void register(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * The host to call in place of the given one: the default preference "INTERNAL_host_" + host,
     * when set on this installation (like the other "INTERNAL_" parameters), points a flow at
     * another server, e.g. one on this machine; else the host itself.
     */
    static String resolveHost(Context context, String host) {
        Context c = (context != null) ? context : appContext;
        if (c == null || host == null) {
            return host;
        }
        String override = PreferenceManager.getDefaultSharedPreferences(c).getString("INTERNAL_host_" + host, null);
        return (override != null && override.length() > 0) ? override : host;
    }
}
