// Stand-in for the unlocker check of the app's own licensing library (com.galnono.lib.licensing, not
// served by any registry). The unlocker app is not available, so the status is always "not unlocked".
package com.galnono.lib.licensing.unlocker;

import android.content.ContentResolver;

public class ContentLicenseChecker {

    /**
     * @return false: not unlocked
     */
    public static boolean getUnlockerStatus(ContentResolver resolver) {
        return false;
    }
}
