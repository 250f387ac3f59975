/*
 * Connector capability to launch a CustomAction on any IHDevice, returning a boolean.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.CustomAction;
import com.galnono.common.devices.IHDevice;

public interface ICustomActionHandler extends IHConnectorInterface {
    boolean launchCustomAction(IHDevice dev, CustomAction action);
}
