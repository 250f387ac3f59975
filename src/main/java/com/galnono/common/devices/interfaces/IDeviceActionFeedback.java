/*
 * Callback that reports whether a device action succeeded, with an optional error message.
 */
package com.galnono.common.devices.interfaces;

public interface IDeviceActionFeedback {
    void deviceActionFeedback(boolean success, String errorMsg);
}
