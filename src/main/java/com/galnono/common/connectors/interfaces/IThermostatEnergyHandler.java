/*
 * Connector capability to set a thermostat's energy mode from a CustomAction; the fan and mode
 * handlers follow the same pattern.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.CustomAction;
import com.galnono.common.devices.DevThermostat;

// Class
// ================================================================================================
public interface IThermostatEnergyHandler extends IHConnectorInterface {
    boolean setThermostatEnergyMode(DevThermostat dev, CustomAction action);
}
