package com.galnono.common.devices.interfaces;

import java.util.HashMap;

public interface IPlayerDevice extends IHDeviceInterface {

    /**
     * Returns the total time of the file in hh:mm:ss
     */
    public String getTotalTimeValue();

    /**
     * Returns the total time of the file in seconds
     */
    public String getTotalTimeValueSec();

    /**
     * Returns the progress time and the total time of the file in hh:mm:ss
     */
    public String getProgressValue();

    /**
     * Returns the progress time and the total time of the file in seconds
     */
    public String getProgressValueSec();

    /**
     * Returns whether the player is active or not
     */
    public boolean getStatusPlayer();

    /**
     * Returns the current volume value of the player
     */
    public double getVolumeValue();

    public Boolean getMuted();

    /**
     * Returns the name of the current playing file.
     */
    public String getTitle();

    /**
     * Returns the name of the current playing file (same as getTitle)
     */
    public String getTitleString();

    /**
     * Set the status of the player on FW layer
     */
    public void setStatusPlayer(Boolean status);

    /**
     * Set the value of the player's volume
     */
    public void setPlayerVolumeValue(Double value);

    /**
     * Set the value of the player's volume and optionally take care of this info to refresh the UI
     */
    public void setPlayerVolumeValue(Double value, Boolean refreshUI);

    /**
     * Set the value of the player's volume, coming directly from the UI.
     * Should be coded to make sure we don't loopback to the UI
     */
    public void setPlayerVolumeValueFromUI(Double value);

    /**
     * Set if the player is muted
     */
    public void setMuted(Boolean value);

    /**
     * Set the position of the player in the current file (for updating progress bar)
     */
    public void setPlayerProgressValue(String progressTimeText, String progressSecText, String totalTimeText, String totalSecText);

    /**
     * Set the position of the player in the current file (for updating progress bar). Only update the UI if the boolean is true.
     */
    public void setPlayerProgressValue(String progressTimeText, String progressSecText, String totalTimeText, String totalSecText, Boolean refreshUI);

    /**
     * Set the value of the player's position (coming from the UI)
     */
    public void setPlayerProgressValueFromUI(Double value);

    /**
     * Get the default player device icon
     */
    public int getDefaultDeviceIcon();

    /**
     * Set the title of a file playing in the player
     */
    public void setTitle(HashMap<String,Object> title);

}
