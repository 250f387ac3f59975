package com.galnono.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galnono.common.IHUtils;
import com.galnono.common.common.KioskService;

/**
 * HOME-category activity, enabled by the kiosk-mode setting (PrefsCommon) so the app can be
 * chosen as the home screen. It starts the kiosk watchdog (KioskService) and opens the dashboard.
 */
public class KioskLauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, KioskService.class));
        IHUtils.openDashboard(this);
        finish();
    }
}
