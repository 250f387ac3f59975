/*
 * Multi-choice alarm-state device whose choices are sent to the box together with an optional PIN
 * code. A UI choice first updates the local status. It is then forwarded to the connector only if
 * the connector implements IAlarmStateHandler, with an analytics event recorded before the send.
 */
package com.galnono.common.devices;

import com.galnono.common.CustomAction;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IAlarmStateHandler;

/**
 * This device displays a multiple-choice dialog allowing the user to
 * change the global state of the device.
 *
 */
public class DevAlarmState extends DevMultiSwitch {

    /**
     * These capability flags are only stored and read here; the box call itself never checks them.
     */
    protected boolean supportsPINCode = false;
    protected boolean numericOnlyPINCode = false;

    public DevAlarmState(IHConnector conn, String id) {
        super(conn, id);
    }

    public void setPinCodeCapable(boolean codeCapable)
    {
        this.supportsPINCode = codeCapable;
    }
    
    public boolean isPinCodeCapable()
    {
        return this.supportsPINCode;
    }

    public void setNumericOnlyPINCode(boolean numericOnly)
    {
        this.numericOnlyPINCode = numericOnly;
    }
    
    public boolean isNumericOnlyPINCode()
    {
        return this.numericOnlyPINCode;
    }
    
    @Override
    protected boolean sendStatusToBox(CustomAction newStatus) {
        // Callers without a PIN reach the box with an empty string, not null.
        return sendStatusToBox(newStatus, "");
    }

        protected boolean sendStatusToBox(CustomAction newStatus, String pinCode) {
        boolean res = false;
        if (checkConnector(IAlarmStateHandler.class)) {
            // Track arming preference and metadata.
            AnalyticsTracker.getInstance().trackAlarmState(this);
            // Do it.
            res = ((IAlarmStateHandler) mConn).setAlarmStateStatus(this, newStatus, pinCode);
        }
        return res;
    }

    public void setStatusFromUI(CustomAction newStatus, String pinCode) {
        // Local status is set before the send and is not rolled back when the box call returns
        // false or the connector lacks the handler.
        setStatus(newStatus.getId(), true);
        changedByUI();
        sendStatusToBox(newStatus, pinCode);
    }
    
    @Override
    public int getDefaultDeviceIcon() {
        // Default icon
        return IHMain.listIcon(mIHm.mCurIcons.DEV_SIREN.list, 0);
    }
}
