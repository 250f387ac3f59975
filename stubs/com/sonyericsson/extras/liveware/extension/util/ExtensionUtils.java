// Stand-in for the Sony SmartExtension utility library (com.sonyericsson.extras.liveware.extension.util,
// not served by any registry): helpers for the values an extension hands to its host application.
package com.sonyericsson.extras.liveware.extension.util;

import android.content.Context;

public class ExtensionUtils {

    /**
     * The URI by which the host application reads one of this package's resources.
     */
    public static String getUriString(Context context, int resourceId) {
        return "android.resource://" + context.getPackageName() + "/" + resourceId;
    }

    /**
     * The id under which a host application registered this extension; -1 as no SmartConnect host
     * application is installed here, so the extension is not registered.
     */
    public static int getExtensionId(Context context) {
        return -1;
    }
}
