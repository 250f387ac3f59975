/*
 * Connector capability to set a multi-switch device's status by applying a CustomAction, returning
 * a boolean.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.CustomAction;
import com.galnono.common.devices.DevMultiSwitch;

public interface IMultiSwitchHandler extends IHConnectorInterface {
    boolean setMultiSwitchStatus(DevMultiSwitch dev, CustomAction action);
}
