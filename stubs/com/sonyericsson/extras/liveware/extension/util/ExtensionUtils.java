// Stand-in for the Sony SmartExtension utility library (com.sonyericsson.extras.liveware.extension.util,
// not served by any registry): helpers for the values an extension hands to its host application.
package com.sonyericsson.extras.liveware.extension.util;

import android.content.Context;

import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter;

public class ExtensionUtils {

    /**
     * The URI by which the host application reads one of this package's resources.
     */
    public static String getUriString(Context context, int resourceId) {
        return "android.resource://" + context.getPackageName() + "/" + resourceId;
    }

    /**
     * The id under which a host application registered this extension; -1 while no host application
     * has registered it (none is installed here).
     */
    public static int getExtensionId(Context context) {
        return RegistrationAdapter.getExtensionId(context);
    }
}
