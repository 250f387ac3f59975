package com.galnono.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galnono.common.license.LicenseManager;
import com.galnono.common.common.serializable.HAPIInitialConf;

public class AppParameters {
    
    public static boolean lazyLoadingEnabled = false;
    public static boolean kioskModeEnabled = false;
    
    /**
     * Check if lazy loading is enabled
     * @return true if enabled, false if not
     */
    public static boolean isLazyLoading(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        return sp.getBoolean("DASH_LAZYLOADING", false);
    }
    
    /**
     * Check if kiosk mode is enabled
     * @param c Context
     * @return true if enabled, false if not
     */
    public static boolean isKioskMode(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        return sp.getBoolean("DASH_KIOSKMODE", false);
    } 
    
    /**
     * Check if config is locked
     * @param c Context
     * @return true if locked, false if not
     */
    public static boolean isConfigLocked(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        // When LOCK_CONFIG was never stored, managed builds default to locked and others to
        // unlocked.
        boolean ret = sp.getBoolean("LOCK_CONFIG", IHUtils.isManagedBuild(c));
        // On managed builds the installer flag overrides any stored lock value.
        if (IHUtils.isManagedBuild(c) && LicenseManager.getInstance().hasInstallerFlag()) {
            IHUtils.logDebug("IHParameters", "Installer mode is never locked");
            ret = false;
        }
        return ret; 
    }
    
    /**
     * Lock config
     * @param c Context
     */
    public static void lockConfig(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        sp.edit().putBoolean("LOCK_CONFIG", true).commit();
    }

    /**
     * Set config unlock code
     * @param c Context
     */
    public static void setUnlockCode(Context c, String unlockCode) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = sp.edit();
        // A null code removes the key. An empty stored code is read back as null by getUnlockCode.
        if (unlockCode != null) {
            e.putString("LOCK_CONFIGCODE", unlockCode);
        } else {
            e.remove("LOCK_CONFIGCODE");
        }
        e.commit();
    }

    /**
     * Get config unlock code
     * @param c Context
     */
    public static String getUnlockCode(Context c) {
        String ret = null;
        // Managed builds take the code from HAPIInitialConf and ignore LOCK_CONFIGCODE. Null or
        // empty gives null.
        if (IHUtils.isManagedBuild(c)) {
            HAPIInitialConf conf = new HAPIInitialConf();
            conf.initFromPrefs(c);
            if (conf.unlockcode != null && !conf.unlockcode.isEmpty()) {
                ret = conf.unlockcode;
            }
          
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
            ret = sp.getString("LOCK_CONFIGCODE", null);
            if (ret != null && ret.length() <= 0) {
                ret = null;
            }
        }
        return ret;
    } 
}
