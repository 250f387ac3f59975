/*
 * Connector capability to move a camera in a direction or to a preset, both given as ints.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevCamera;

public interface ICameraPTZHandler extends IHConnectorInterface {
    void movePTZCamera(DevCamera cam, int direction);
    void movePTZPreset(DevCamera cam, int presetID);
}
