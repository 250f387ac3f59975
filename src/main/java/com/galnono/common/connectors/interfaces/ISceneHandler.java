/*
 * Connector capability to launch a DevScene with no further parameters, returning a boolean.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevScene;

// Class
// ================================================================================================
public interface ISceneHandler extends IHConnectorInterface {
    boolean launchScene(DevScene dev);
}
