/*
 * Connector capability to turn a DevSwitch on or off from a boolean status, returning a boolean
 * for the outcome.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevSwitch;

// Class
// ================================================================================================
public interface ISwitchHandler extends IHConnectorInterface {
    boolean setSwitchStatus(DevSwitch dev, boolean status);
}
