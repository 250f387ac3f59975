/*
 * Connector capability for players: it sends a string action and sets the volume or progress
 * slider from a Double value, each returning a boolean.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevPlayer;

public interface IPlayerHandler extends IHConnectorInterface {
    boolean setPlayerAction(DevPlayer dev, String newValue);
    boolean setPlayerVolumeSliderValue(DevPlayer dev, Double newValue);
    boolean setPlayerProgressSliderValue(DevPlayer dev, Double newValue);

}
