/*
 * Connector capability to arm or disarm a security sensor, returning a boolean.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.ASecuritySensor;

public interface IArmedHandler extends IHConnectorInterface {
    boolean setArmed(ASecuritySensor dev, boolean value);
}
