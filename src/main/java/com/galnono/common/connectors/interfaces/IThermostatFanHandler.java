/*
 * Connector capability to set a thermostat's fan mode from a CustomAction, returning a boolean as
 * the other thermostat handlers do.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.CustomAction;
import com.galnono.common.devices.DevThermostat;

// Class
// ================================================================================================
public interface IThermostatFanHandler extends IHConnectorInterface {
    boolean setThermostatFanMode(DevThermostat dev, CustomAction action);
}
