// Stand-in for the Sony SmartExtension registration reader (com.sonyericsson.extras.liveware.extension.util.registration,
// not served by any registry): looks up what a host application registered about its accessories.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.Context;

public class RegistrationAdapter {

    /**
     * @return null: no SmartConnect host application is installed here, so none is registered
     */
    public static HostApplicationInfo getHostApplication(Context context, String hostAppPackageName) {
        return null;
    }
}
