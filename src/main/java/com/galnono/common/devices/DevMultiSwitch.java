/*
 * Models a switch with a named set of states. The allowed states live in an insertion-ordered map
 * from id to CustomAction, and the current state is held as an id. UI choices are sent through an
 * IMultiSwitchHandler connector. Status updates from the UI or the box, and changes to the state
 * list, all notify observers.
 */
package com.galnono.common.devices;

import com.galnono.common.CustomAction;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class DevMultiSwitch extends IHDevice {
    /**
     * Keyed by action id; LinkedHashMap keeps values in the order they were added.
     */
    protected LinkedHashMap<String, CustomAction> availableValues;
    private boolean statusLinkedToAction = true;
    private boolean sortById = true;
    /**
     * When true, getStatus still reports an id that is not found in availableValues.
     */
    private boolean allowUnknownStatus = true;
    private String curStatusId = null;

    public DevMultiSwitch(IHConnector container, String id) {
        super(container, id);
        this.setType(1);
    }

    public boolean isSortById() {
        return sortById;
    }

    public void setSortById(boolean sortById) {
        this.sortById = sortById;
    }

    /**
     * A known id returns its mapped action. An unknown, non-null id yields a new CustomAction
     * built from an empty string and that id. Otherwise the result is null.
     */
    public CustomAction getStatus() {
        if ((availableValues != null) && (availableValues.get(curStatusId)!=null)) {
            return availableValues.get(curStatusId);
        } else if ((curStatusId != null) && allowUnknownStatus) {
            return new CustomAction("", curStatusId);
        }
        return null;
    }

    /**
     * With statusLinkedToAction false, the local id is left as it is and the action is only sent.
     */
    public void setStatusFromUI(CustomAction newAction) {
        if (statusLinkedToAction) {
            setStatus(newAction.getId(), true);
        }
        changedByUI();
        sendStatusToBox(newAction);
    }

    public void setStatus(String newStatus) {
        setStatus(newStatus,false);
    }

    public void setStatus(String newStatus, boolean fromUI) {
        // Ids are compared without case, so "ON" replacing "on" is not a change; a null id is
        // always ignored.
        if ((newStatus != null) && (!newStatus.equalsIgnoreCase(curStatusId)) && fromUI) {
            curStatusId = newStatus;
            setChanged();
        } else if ((newStatus != null) && (!newStatus.equalsIgnoreCase(curStatusId)) && changedByBox()) {
            curStatusId = newStatus;
            setChanged();
        }
        if (this.hasChanged()) {
            notifyObservers();
        }
    }

    protected boolean sendStatusToBox(CustomAction newAction) {
        if (this.checkConnector(IMultiSwitchHandler.class)) {
            AnalyticsTracker.getInstance().trackMultiSwitch(this);
            return ((IMultiSwitchHandler)mConn).setMultiSwitchStatus(this, newAction);
        }
        return false;
    }

    public HashMap<String,CustomAction> getAvailableValues() {
        return availableValues;
    }

    public void setAvailableValues(LinkedHashMap<String, CustomAction> availableValues) {
        this.availableValues = availableValues;
        this.setChanged();
        notifyObservers();
    }

    /**
     * Creates the map on first use. Reusing an id replaces its action but keeps the entry's
     * original position.
     */
    public void addAvailableValue(String id, CustomAction action) {
        if (availableValues == null) {
            availableValues = new LinkedHashMap<String, CustomAction>();
        }
        availableValues.put(id, action);
        this.setChanged();
        notifyObservers();
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_SWITCH.list, 0);
    }

    public boolean isStatusLinkedToAction() {
        return statusLinkedToAction;
    }

    public void setStatusLinkedToAction(boolean statusLinkedToAction) {
        this.statusLinkedToAction = statusLinkedToAction;
    }
}
