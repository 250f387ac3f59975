/*
 * Connector capability to stop a shutter, taking only the device and returning a boolean.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevShutter;

// Class
// ================================================================================================
public interface IShutterStopHandler extends IHConnectorInterface {
    boolean stopShutter(DevShutter dev);
}
