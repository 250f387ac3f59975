/*
 * Works like IArmedHandler but passes a PIN string along with the armed value.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.ASecuritySensor;

public interface IArmedWithPinHandler extends IHConnectorInterface {
    boolean setArmed(ASecuritySensor dev, boolean value, String pin);
}
