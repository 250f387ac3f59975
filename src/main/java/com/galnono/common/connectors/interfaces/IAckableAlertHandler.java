/*
 * Connector capability to acknowledge an alert on a device, returning a boolean.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.IHDevice;

public interface IAckableAlertHandler extends IHConnectorInterface {
    boolean sendAckAlert(IHDevice altDev);
}
