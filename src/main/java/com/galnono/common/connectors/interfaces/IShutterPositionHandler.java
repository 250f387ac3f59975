/*
 * Connector capability to move a shutter to a position given as an Integer, returning a boolean.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevShutter;

// Class
// ================================================================================================
public interface IShutterPositionHandler extends IHConnectorInterface {
    boolean setShutterPosition(DevShutter dev, Integer position);
}
