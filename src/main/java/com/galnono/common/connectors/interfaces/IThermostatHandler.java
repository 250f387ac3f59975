/*
 * Connector capability to set one of a thermostat's set points, chosen by thermostatNumber, to a
 * Double value.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevThermostat;

// Class
// ================================================================================================
public interface IThermostatHandler extends IHConnectorInterface {
    boolean setThermostatSetPoint(DevThermostat dev, int thermostatNumber, Double value);
}
