// Stand-in for the Sony SmartExtension sensor listener (com.sonyericsson.extras.liveware.extension.util.sensor,
// not served by any registry).
package com.sonyericsson.extras.liveware.extension.util.sensor;

public interface AccessorySensorEventListener {

    void onSensorEvent(AccessorySensorEvent sensorEvent);
}
