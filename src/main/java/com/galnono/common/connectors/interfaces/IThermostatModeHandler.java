/*
 * Connector capability to set a thermostat's mode from a CustomAction, returning a boolean like
 * the fan and energy handlers.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.CustomAction;
import com.galnono.common.devices.DevThermostat;

// Class
// ================================================================================================
public interface IThermostatModeHandler extends IHConnectorInterface {
    boolean setThermostatMode(DevThermostat dev, CustomAction action);
}
