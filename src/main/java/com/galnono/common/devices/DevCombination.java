/*
 * Combination device that holds a text label and a nullable on/off status, and can ask its
 * connector to send a pulse. Both setters store a differing value, mark the device changed, then
 * notify observers whenever the change flag is set.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IPulseHandler;
import com.galnono.common.persist.AnalyticsTracker;

/**
 * An GalnoNo device of type combination
 *
 */
public class DevCombination extends IHDevice {
	private Boolean curStatus;
	private String mLabel = "";
    
    public DevCombination(IHConnector c, String id) {
		super(c, id);
		setType(1);
		curStatus = null;
	}

	public String getLabel() {
		return mLabel;
	}
	public void setLabel(String label) {
		if(!mLabel.equals(label)) {
			mLabel = label;
			setChanged();
		}
		if(hasChanged())
			this.notifyObservers();
	}

	public Boolean getStatus() {
		return curStatus;
	}
	public void setStatus(Boolean status) {
		if(status != curStatus) {
			curStatus = status;
			setChanged();
		}
		if(hasChanged())
			this.notifyObservers();
	}

	/**
	 * Use this to send a "pulse" to the box
	 */
	public boolean sendPulseToBox() {
        // Returns false without tracking when checkConnector reports no IPulseHandler support;
        // otherwise the pulse is counted by AnalyticsTracker and the connector's pulse result is
        // returned.
        boolean hasPulseFunction = checkConnector(IPulseHandler.class);
        if(hasPulseFunction) {
            AnalyticsTracker.getInstance().trackPulse(this);
			return ((IPulseHandler)mConn).pulse(this);
        }
		else
			return false;
	}

	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_SWITCH.list, 2);
	}
}
