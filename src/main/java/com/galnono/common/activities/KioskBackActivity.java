/*
 * Kiosk activity variant that lets Back through even in kiosk mode and keeps the theme id it is
 * given.
 */
package com.galnono.common.activities;

import android.os.Bundle;

import com.galnono.common.persist.AnalyticsTracker;

public class KioskBackActivity extends IHDevActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, and read by onBackPressed.
        this.mKioskAllowBack = true;
    }

    @Override
    public boolean refreshActivated() {
        return false;
    }

    @Override
    public boolean overrideTheme() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.getInstance().trackScreen(this);
    }
}
