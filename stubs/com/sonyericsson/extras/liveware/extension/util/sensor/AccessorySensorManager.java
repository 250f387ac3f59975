// Stand-in for the Sony SmartExtension sensor manager (com.sonyericsson.extras.liveware.extension.util.sensor,
// not served by any registry): gives the sensors of the accessory connected through a host application.
package com.sonyericsson.extras.liveware.extension.util.sensor;

import android.content.Context;

public class AccessorySensorManager {

    private final Context context;
    private final String hostAppPackageName;

    public AccessorySensorManager(Context context, String hostAppPackageName) {
        this.context = context;
        this.hostAppPackageName = hostAppPackageName;
    }

    /**
     * @param type the sensor type name, e.g. "Accelerometer"
     */
    public AccessorySensor getSensor(String type) {
        return new AccessorySensor(context, new AccessorySensorType(type), hostAppPackageName);
    }
}
