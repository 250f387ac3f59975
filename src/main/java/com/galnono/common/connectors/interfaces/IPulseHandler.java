/*
 * Connector capability to send a pulse to any IHDevice, returning a boolean for the outcome.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.IHDevice;

// Class
// ================================================================================================
public interface IPulseHandler extends IHConnectorInterface {
    boolean pulse(IHDevice dev);
}
