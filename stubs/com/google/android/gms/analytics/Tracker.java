// Stand-in for Google Analytics' Tracker (play-services-analytics, not served by any registry).
// It keeps the screen name set on it and sends no hit anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Drops the hit: no analytics service is reachable from this build.
     */
    public void send(Map<String, String> params) {
    }
}
