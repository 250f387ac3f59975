// Stand-in for the Sony SmartExtension sensor (com.sonyericsson.extras.liveware.extension.util.sensor,
// not served by any registry): a sensor of an accessory. No accessory is connected here, so
// registering a listener fails and no event is ever delivered.
package com.sonyericsson.extras.liveware.extension.util.sensor;

public class AccessorySensor {

    private final AccessorySensorType type;
    private final String hostAppPackageName;

    public AccessorySensor(AccessorySensorType type, String hostAppPackageName) {
        this.type = type;
        this.hostAppPackageName = hostAppPackageName;
    }

    public AccessorySensorType getType() {
        return type;
    }

    public void registerInterruptListener(AccessorySensorEventListener listener) throws AccessorySensorException {
        throw new AccessorySensorException("No accessory connected through " + hostAppPackageName);
    }

    public void unregisterListener() {
    }
}
