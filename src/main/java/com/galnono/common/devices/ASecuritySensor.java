package com.galnono.common.devices;

import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IAckableAlertHandler;
import com.galnono.common.connectors.interfaces.IArmedHandler;
import com.galnono.common.connectors.interfaces.IArmedWithPinHandler;

import java.util.Date;

/**
 *
 * This class has the following features:
 * - Armed state (can be armed, disarmed)
 * - Can be tripped
 * - Can be acknowledged if tripped
 * - Has a last Tripped date
 */
public abstract class ASecuritySensor extends IHDevice {

    // Current capabilities flags
    protected boolean ackable = false;
    protected boolean armable = false;
    protected boolean pinToArm = false;
    protected boolean pinToDisarm = false;

    // Arming states
    protected boolean armed = true;

    private long lasttrip = 0L;
    /**
     * Null means the trip state is unknown. isTripped treats it as not tripped.
     */
    private Boolean tripped = null;

    public ASecuritySensor(IHConnector conn, String id) {
        super(conn, id);
        setType(0);
    }

    public boolean isAckable() {
        return this.ackable;
    }
    public void setAckable(boolean ackable) {
        this.ackable = ackable;
    }

    public boolean isArmable() {
        return this.armable;
    }
    public void setArmable(boolean armable) {
        this.armable = armable;
    }
    public void setArmableMode(boolean armable, boolean pinToArm, boolean pinToDisarm) {
        this.armable = armable;
        this.pinToArm = pinToArm;
        this.pinToDisarm = pinToDisarm;
    }

    public void setArmedFromUI(boolean armed) {
        // Local state is updated before sending, and the send result is not used to roll it back.
        setArmed(armed);
        sendArmedToBox(armed);
    }

    public void setArmedFromUI(boolean armed, String code) {
        setArmed(armed);
        sendArmedToBoxWithCode(armed, code);
    }

    public void setStatusFromUI(Boolean status) {
        //Nothing to do here
    }

    protected boolean sendArmedToBox(Boolean armed) {
        boolean res = false;
        // Without an IArmedHandler connector, nothing is tracked or sent and false is returned.
        if (checkConnector(IArmedHandler.class)) {
            // Track arming preference and metadata.
            AnalyticsTracker.getInstance().trackArm(this);
            // Do it.
            res = ((IArmedHandler) mConn).setArmed(this, armed);
        }
        return res;
    }

    protected boolean sendArmedToBoxWithCode(Boolean arm, String code) {
        boolean res = false;
        if (checkConnector(IArmedWithPinHandler.class)) {
            // Track arming preference and metadata.
            AnalyticsTracker.getInstance().trackArm(this);
            // Do it.
            res = ((IArmedWithPinHandler) mConn).setArmed(this, arm, code);
        }
        return res;
    }

    /**
     * 'Armed' is a valid state when current device is armable.
     * In the UI, we display it as an on/off bulb.
     * @param v true if the device is armed
     */
    public void setArmed(boolean v) {
        if (armable) {
            // Just store and notify.
            if (v != armed) {
                armed = v;
                setChanged();
            }
            // The separate check also delivers a change flagged earlier but not yet notified.
            if (hasChanged()) notifyObservers();
        }
    }

    public boolean isArmed() {
        return armed;
    }

    /**
     * Sets the last trip date for this security sensor.
     * @param l trip date as long.
     */
    public void setLastTrip(long l) {
        if (l != lasttrip) {
            lasttrip = l;
            setChanged();
        }
        if (hasChanged()) notifyObservers();
    }

    public Date getLastTrip() {
        // Zero or negative timestamps mean no trip has been recorded, so null is returned.
        // Otherwise the value is milliseconds since the epoch.
        if (lasttrip <= 0L) return null;
        return new Date(lasttrip);
    }

    public void acknowledgeAlert() {
        if (isAckable() && checkConnector(IAckableAlertHandler.class)) {
            IAckableAlertHandler handler = (IAckableAlertHandler) mConn;
            handler.sendAckAlert(this);
        }
    }

    public boolean isTripped() {
        return (tripped != null && tripped);
    }
    public void setTripped(Boolean b) {
        // This is a reference comparison. Autoboxed true and false are shared instances, so a
        // change to the value, or to or from null, is what flags a change.
        if (b != tripped) {
            tripped = b;
            setChanged();
        }
        if (hasChanged()) notifyObservers();
    }

    /**
     * Helper. Allows to set certain properties from the UI.
     * @param key Param name
     * @param value Param value
     */
    @Override
    public void setParam(String key, String value) {
        if (key != null && value != null) {
            if (key.equals("ackable")) {
                // Only the exact string "true" sets the flag. Any other value clears it.
                setAckable(value.equals("true"));
            } else if (key.equals("armable")) {
                setArmable(value.equals("true"));
            }
        }
        // Every key, including ackable and armable, is still passed on to the parent.
        super.setParam(key, value);
    }

    /**
     * Helper. Allows to retrieve certain properties from the UI.
     * @param key Param name
     * @return The param value, if currently set, NULL if not
     */
    @Override
    public String getParam(String key) {
        if (key != null) {
            if (key.equals("armable")) return (isArmable() ? "true" : "false");
            if (key.equals("ackable")) return (isAckable() ? "true" : "false");
        }
        return super.getParam(key);
    }

    public boolean isPinToArm() {
        return pinToArm;
    }
    public boolean isPinToDisarm() {
        return pinToDisarm;
    }
}
