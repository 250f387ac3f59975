/*
 * Connector capability to set an int dimmer value on a dimmable device, returning a boolean.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.interfaces.IDimmableDevice;

public interface IDimmerHandler extends IHConnectorInterface {
    boolean setDimmerValue(IDimmableDevice dev, int valueToSet);
}
