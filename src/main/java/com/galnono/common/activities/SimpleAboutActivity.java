package com.galnono.common.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.galnono.common.AppResources;

/**
 * Shows the static about layout in a plain FragmentActivity, without the KioskActivity base or any
 * data binding; onResume only calls the superclass.
 */
public class SimpleAboutActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_about);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
