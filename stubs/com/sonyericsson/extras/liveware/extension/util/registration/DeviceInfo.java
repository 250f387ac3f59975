// Stand-in for the Sony SmartExtension accessory description (com.sonyericsson.extras.liveware.extension.util.registration,
// not served by any registry): an accessory's displays and sensors.
package com.sonyericsson.extras.liveware.extension.util.registration;

import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensor;

import java.util.List;

public class DeviceInfo {

    private final List<DisplayInfo> displays;
    private final List<AccessorySensor> sensors;

    public DeviceInfo(List<DisplayInfo> displays, List<AccessorySensor> sensors) {
        this.displays = displays;
        this.sensors = sensors;
    }

    public List<DisplayInfo> getDisplays() {
        return displays;
    }

    public List<AccessorySensor> getSensors() {
        return sensors;
    }
}
