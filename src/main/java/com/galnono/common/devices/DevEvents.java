package com.galnono.common.devices;

import com.galnono.common.AppResources;
import com.galnono.common.CustomAction;
import com.galnono.common.connectors.IHConnector;

/**
 * This is a specialised GalnoNo multi_switch device manual Event with
 * buttons
 * 
 */
public class DevEvents extends DevMultiSwitch {
    /**
     * Fixed drawable returned as the default icon, not taken from the current icon set.
     */
    protected int mDefaultDeviceIcon = AppResources.DrawableRes.wid_camera;

    /**
     * Instantiates a new events device
     * 
     * @param c
     *            the connector
     * @param id
     *            the id of the device
     */
    public DevEvents(IHConnector c, String id) {
        super(c, id);
        setStatusLinkedToAction(false);
    }

    /*
     * The status of this device is never sent to the box.
     * @see
     * com.galnono.common.devices.DevMultiSwitch#sendStatusToBox(com.galnono
     * .common.CustomAction)
     */
    @Override
    protected boolean sendStatusToBox(CustomAction status) {
        return false;
    }

    @Override
    public int getDefaultDeviceIcon() {
        return mDefaultDeviceIcon;
    }

}
