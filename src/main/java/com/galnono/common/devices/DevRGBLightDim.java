/*
 * RGB light that adds a dimmer level, treated by its linking logic as 0 to 100. When linking is
 * on, the dimmer and on/off status follow each other. A UI dim of 0 turns the light off and any
 * level above 0 turns it on; setting the status on raises the dimmer to 100 if it is lower, and
 * setting it off drops it to 0. The step value is only stored and returned for IDimmableDevice
 * users.
 */
package com.galnono.common.devices;

import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.devices.interfaces.IDimmableDevice;

public class DevRGBLightDim extends DevRGBLight implements IDimmableDevice {

	private static final String TAG = "IH_DevRGBLight";

	/**
	 * Defaults to 1 and is never read here except through getStepValue.
	 */
	private double stepValue = 1;
	private boolean mLinkDimToStatus = true;
	private Integer curDimValue = null;
	
	
	
	public DevRGBLightDim(IHConnector connector, String name) {
		super(connector, name);
	}
	
	public Integer getDimValue() {
		return curDimValue;
	}
	
	
	/****
	 * CONFIGURATION
	 ****/
	
	@Override
	public void setLinkDimToStatus(boolean linkDimToStatus) {
		mLinkDimToStatus = linkDimToStatus;
	}
	
	@Override
	public boolean isLinkDimToStatus() {
		return mLinkDimToStatus;
	}
	
	
	/****
	 * SETTERS
	 ****/
	
	public void setDimValueFromUI(Integer value) {
		
		setDimValue(value, true);

		if (mLinkDimToStatus) {
			// A null status counts as off.
			boolean on = ((getStatus() != null) && getStatus());
			
			// These super calls go to DevRGBLight's setStatus, not this class's override, so the
			// dimmer keeps the UI value. Example: light off, UI dim 30 turns it on and the level
			// stays 30 rather than 100.
			if (value == 0 && on) {
				// If status is "On" but dimmer is 0%, set "Off".
				super.setStatus(false, true);
			} else if (value > 0 && !on) {
				// If status is "Off" and the dimmer goes over 0%, set "On".
				super.setStatus(true, true);
			}
		}

		changedByUI();

		sendDimlevelToBox(value);
	}
	
	@Override
	public void setDimValue(Integer value) {
		
		setDimValue(value, false);
	}
	
	
	@Override
	public void setDimValue(Integer value, boolean fromUI) {
		
		if(value==null) 
			return;

		if (!value.equals(curDimValue)
				&& fromUI) {
			curDimValue = value;
			setChanged();
		} else if (!value.equals(curDimValue)
				&& changedByBox()) {
			curDimValue = value;
			setChanged();
		}

		if (hasChanged())
			notifyObservers();
		
	}
	
	/**
	 * Update on/off status.
	 */
	@Override
	public void setStatus(Boolean value) {
		setStatus(value, false);
	}

	@Override
	public void setStatus(Boolean value, boolean fromUI) {
		
		// fromUI is passed on, so a status coming from the box changes the dimmer only when
		// changedByBox() allows it. Example: on with level 40 sets 100; off with level null sets
		// 0.
		super.setStatus(value, fromUI);

		// If dimmer was off and status is changed to "On", set dimmer at 100%.
		// If "Off", set the dimmer at 0%.
		if (mLinkDimToStatus) {
			if (value && (curDimValue == null || curDimValue < 100)) {
				// Changes only local state; nothing is sent to the box here.
				setDimValue(100, fromUI);
			} else if (!value
					&& (curDimValue == null || curDimValue > 0)) {
				setDimValue(0, fromUI);
			}
		}
		
	}
	
	
	@Override
	public boolean sendDimlevelToBox(Integer value) {
		boolean result = false;
		
		// Returns false when the connector fails the IDimmerHandler check.
		if (checkConnector(IDimmerHandler.class)) {
			
			// Track usage of dimmers.
			AnalyticsTracker.getInstance().trackDimmer(this);
			
			result = ((IDimmerHandler) mConn).setDimmerValue(this, value);
		}
		return result;
	}
	
	
	/****
	 * IDimmableDevice
	 ****/
	
	@Override
	public double getStepValue() {
		return stepValue;
	}

	@Override
	public void setStepValue(double value) {
		stepValue = value;
	}
}
