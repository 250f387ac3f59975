/*
 * Connector capability to send a new string value to a pilot-wire device.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevPilotWire;

public interface IPilotWireHandler extends IHConnectorInterface {
    boolean commandPilotWire(DevPilotWire dev, String newValue);
}
