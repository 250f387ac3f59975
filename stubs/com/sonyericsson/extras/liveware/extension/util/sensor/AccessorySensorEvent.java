// Stand-in for the Sony SmartExtension sensor event (com.sonyericsson.extras.liveware.extension.util.sensor,
// not served by any registry): the values of one sensor reading.
package com.sonyericsson.extras.liveware.extension.util.sensor;

public class AccessorySensorEvent {

    private final float[] values;

    public AccessorySensorEvent(float[] values) {
        this.values = values;
    }

    public float[] getSensorValues() {
        return values;
    }
}
