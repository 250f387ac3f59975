package com.galnono.common.access;

import com.galnono.common.license.LicenseManager;

/**
 * Which optional features this installation may use, as the licence allows.
 */
public class FeatureAccess {

    private static FeatureAccess instance;

    public static synchronized FeatureAccess getInstance() {
        if (instance == null) {
            instance = new FeatureAccess();
        }
        return instance;
    }

    /** The Sony SmartWatch extension: open unless the licence or beta has expired. */
    public boolean isSmartwatchEnabled() {
        return LicenseManager.getInstance().isAlwaysAllowed();
    }
}
