/*
 * Specializes the multi-switch for a heater pilot wire. The constructor fills the state list with
 * fixed pilot modes, each with a localized label and an icon. UI commands go to an
 * IPilotWireHandler as a bare mode id, instead of going through the multi-switch handler.
 */
package com.galnono.common.devices;

import com.galnono.common.CustomAction;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IPilotWireHandler;
import com.galnono.common.AppResources;

import java.util.LinkedHashMap;

public class DevPilotWire extends DevMultiSwitch {
    /**
     * Mode ids are strings because they double as keys in the inherited availableValues map.
     */
    public static final String PILOT_CONFORT = "1";
    public static final String PILOT_ECO = "2";
    public static final String PILOT_STOP = "3";
    public static final String PILOT_HORSGEL = "4";
    public static final String PILOT_CONFORTM1 = "5";
    public static final String PILOT_CONFORTM2 = "6";

    public DevPilotWire(IHConnector container, String id) {
        super(container, id);
        // Always builds the four-mode list; the six-mode branch of setPilotValues is reached only
        // with type 6.
        setPilotValues(4);
    }

    private void setPilotValues(int type) {
        // Relies on mConn having been set by the superclass constructor, since the labels come
        // from its IHMain context.
        IHMain ihMain = mConn.getIHMain();
        LinkedHashMap<String,CustomAction> values = new LinkedHashMap<String, CustomAction>();

        // Insertion order is comfort, eco, frost-free, stop (ids 1, 2, 4, 3), which differs from
        // id order; sortById is cleared to match.
        this.setSortById(false);
        CustomAction action = new CustomAction(PILOT_CONFORT, ihMain.getContext().getString(AppResources.StringRes.pilotwire_comfort));
        action.setIconResource(AppResources.DrawableRes.rad_confort);
        values.put(PILOT_CONFORT, action);
        // Type 6 adds two further comfort modes right after comfort, and they share its icon.
        if (type == 6) {
            action = new CustomAction(PILOT_CONFORTM1, ihMain.getContext().getString(AppResources.StringRes.pilotwire_comfort1));
            action.setIconResource(AppResources.DrawableRes.rad_confort);
            values.put(PILOT_CONFORTM1, action);
            action = new CustomAction(PILOT_CONFORTM2,ihMain.getContext().getString(AppResources.StringRes.pilotwire_comfort2));
            action.setIconResource(AppResources.DrawableRes.rad_confort);
            values.put(PILOT_CONFORTM2, action);
        }
        action = new CustomAction(PILOT_ECO, ihMain.getContext().getString(AppResources.StringRes.pilotwire_eco));
        action.setIconResource(AppResources.DrawableRes.rad_eco);
        values.put(PILOT_ECO, action);
        action = new CustomAction(PILOT_HORSGEL, ihMain.getContext().getString(AppResources.StringRes.pilotwire_frostfree));
        action.setIconResource(AppResources.DrawableRes.rad_frost);
        values.put(PILOT_HORSGEL, action);
        action = new CustomAction(PILOT_STOP, ihMain.getContext().getString(AppResources.StringRes.pilotwire_stop));
        action.setIconResource(AppResources.DrawableRes.rad_off);
        values.put(PILOT_STOP, action);

        // Replacing the map notifies observers, here already during construction.
        setAvailableValues(values);
    }

    /**
     * Only the action id is sent; the multi-switch handler and its tracking call are not used for
     * this device.
     */
    @Override
    protected boolean sendStatusToBox(CustomAction newAction) {
        if (this.checkConnector(IPilotWireHandler.class)) {
            AnalyticsTracker.getInstance().trackPilotWire(this);
            return ((IPilotWireHandler)mConn).commandPilotWire(this, newAction.getId());
        }
        return false;
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_HEATER.list, 0);
    }
}
