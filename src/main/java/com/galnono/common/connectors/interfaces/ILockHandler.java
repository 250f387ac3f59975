/*
 * Connector capability to lock or unlock a DevLock from the UI, returning a boolean.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevLock;

public interface ILockHandler extends IHConnectorInterface {
    boolean setLockStatusFromUI(DevLock dev, boolean lock);
}
