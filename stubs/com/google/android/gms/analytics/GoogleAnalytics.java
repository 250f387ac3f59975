// Stand-in for Google Analytics (play-services-analytics, not served by any registry): the entry point.
// It hands out trackers that send nothing; the opt-out flag is kept as the app sets it.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private boolean appOptOut = false;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * @param configResId the tracker's configuration xml (not read: there is no property to send to)
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }
}
