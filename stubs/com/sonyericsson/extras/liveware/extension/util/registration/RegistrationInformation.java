// Stand-in for the Sony SmartExtension registration description (com.sonyericsson.extras.liveware.extension.util.registration,
// not served by any registry): what an extension tells a host application about itself and what it needs.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;
import android.content.Context;

import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensor;

public abstract class RegistrationInformation {

    public static final int API_NOT_REQUIRED = 0;

    public abstract int getRequiredControlApiVersion();

    public abstract int getRequiredSensorApiVersion();

    public abstract int getRequiredNotificationApiVersion();

    public abstract int getRequiredWidgetApiVersion();

    public abstract ContentValues getExtensionRegistrationConfiguration();

    public boolean isDisplaySizeSupported(int width, int height) {
        return false;
    }

    public boolean isSensorSupported(AccessorySensor sensor) {
        return false;
    }

    public boolean controlInterceptsBackButton() {
        return false;
    }

    /**
     * True when no sensor is required, or when a device of the host has a sensor this extension supports.
     */
    public boolean isSupportedSensorAvailable(Context context, HostApplicationInfo hostApplication) {
        if (getRequiredSensorApiVersion() == API_NOT_REQUIRED) {
            return true;
        }
        if (hostApplication == null) {
            return false;
        }
        for (DeviceInfo device : hostApplication.getDevices()) {
            for (AccessorySensor sensor : device.getSensors()) {
                if (isSensorSupported(sensor)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when no control is required, or when a device of the host has a display of a supported size.
     */
    public boolean isSupportedControlAvailable(Context context, HostApplicationInfo hostApplication) {
        if (getRequiredControlApiVersion() == API_NOT_REQUIRED) {
            return true;
        }
        if (hostApplication == null) {
            return false;
        }
        for (DeviceInfo device : hostApplication.getDevices()) {
            for (DisplayInfo display : device.getDisplays()) {
                if (isDisplaySizeSupported(display.getWidth(), display.getHeight())) {
                    return true;
                }
            }
        }
        return false;
    }
}
