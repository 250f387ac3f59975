// Stand-in for the Sony SmartExtension host description (com.sonyericsson.extras.liveware.extension.util.registration,
// not served by any registry): a host application and the accessories connected through it.
package com.sonyericsson.extras.liveware.extension.util.registration;

import java.util.List;

public class HostApplicationInfo {

    private final List<DeviceInfo> devices;

    public HostApplicationInfo(List<DeviceInfo> devices) {
        this.devices = devices;
    }

    public List<DeviceInfo> getDevices() {
        return devices;
    }
}
