/*
 * Connector capability to set the Integer value of one slider element of a virtual device,
 * returning a boolean.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevVirtual;

// Class
// ================================================================================================
public interface IVirtualHandler extends IHConnectorInterface {
    boolean setVirtualSliderValue(DevVirtual virtual, DevVirtual.VirtualElement element, Integer value);
}
