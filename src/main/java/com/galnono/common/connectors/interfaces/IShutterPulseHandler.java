/*
 * Connector capability to pulse a shutter in the direction given by the int UpDownValue, returning
 * a boolean.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevShutter;

// Class
// ================================================================================================
public interface IShutterPulseHandler extends IHConnectorInterface {
    boolean pulseShutter(DevShutter dev, int UpDownValue);
}
