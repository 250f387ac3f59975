/*
 * Keeps a lock's Boolean state and reconciles changes coming from the UI with changes coming from
 * the box, notifying observers when the state moves. A UI change is applied locally before it is
 * sent through an ILockHandler connector.
 */
package com.galnono.common.devices;

import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.ILockHandler;

public class DevLock extends IHDevice {
    /**
     * Null until the first accepted update, meaning the state is not known yet.
     */
    private Boolean curStatus;

    public DevLock(IHConnector container, String id) {
        super(container, id);
        this.setType(1);
        curStatus = null;
    }

    public Boolean getStatus() {
        return curStatus;
    }

    /**
     * The local status is set before the command is sent, so observers already see the new state
     * even if the connector rejects it; the send result is dropped.
     */
    public void setStatusFromUI(Boolean newStatus) {
        setStatus(newStatus,true);
        changedByUI();
        sendStatusToBox(newStatus);
    }

    public void setStatus(Boolean newStatus) {
        setStatus(newStatus,false);
    }

    /**
     * A UI change is accepted whenever it differs; a box change is accepted only when
     * changedByBox() allows it.
     */
    public void setStatus(Boolean newStatus, boolean fromUI) {
        if (newStatus != curStatus && fromUI) {
            curStatus = newStatus;
            setChanged();
        } else if (newStatus != curStatus && changedByBox()) {
            curStatus = newStatus;
            setChanged();
        }
        if (this.hasChanged()) {
            notifyObservers();
        }
    }

    protected boolean sendStatusToBox(Boolean newStatus) {
        if (this.checkConnector(ILockHandler.class)) {
            AnalyticsTracker.getInstance().trackLock(this);
            return ((ILockHandler)mConn).setLockStatusFromUI(this, newStatus);
        }
        return false;
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_LOCK.list, 0);
    }
}
