/*
 * Connector capability to set an RGB light's colour, passed as one int, returning a boolean.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevRGBLight;

// Class
// ================================================================================================
public interface IRGBLightHandler extends IHConnectorInterface {
    boolean setColorValue(DevRGBLight dev, int color);
}
