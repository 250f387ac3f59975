/*
 * On/off switch that also holds an ARGB colour. A UI colour change stores the colour locally, can
 * switch the light on when auto turn-on is set, flags the UI change, then sends the colour to the
 * connector. Colour updates from the box come through the one-argument setter and apply only when
 * changedByBox() allows.
 */
package com.galnono.common.devices;

import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IRGBLightHandler;

public class DevRGBLight extends DevSwitch {

	private static final String TAG = "IH_DevRGBLightNoDim";

	
	private Integer curColorValue = null; // ARGB value
	private boolean mAutoTurnOn = false;
	private boolean mWhiteChannel = false;
	
	
	public DevRGBLight(IHConnector connector, String name) {
		super(connector, name);
	}
	
	public Integer getColor() {
		return curColorValue;
	}
	
	
	/****
	 * CONFIGURATION
	 ****/
	
	public void setAutoTurnOn(boolean autoTurnOn) {
		mAutoTurnOn = autoTurnOn;
	}
	
	public boolean isAutoTurnOn() {
		return mAutoTurnOn;
	}
	
	public boolean hasWhiteChannel() {
		return mWhiteChannel;
	}
	
	public void setHasWhiteChannel(boolean whiteChannel) {
		mWhiteChannel = whiteChannel;
	}
	
	
	/****
	 * SETTERS
	 ****/
	
	public void setColorValueFromUI(Integer value) {
		
		setColorARGBValue(value, true);

		// super here skips any subclass override of setStatus, so in DevRGBLightDim this does not
		// move the dimmer.
		if (mAutoTurnOn) {
			// Changing the color turns the light on.
			super.setStatus(true, true);
		}

		changedByUI();

		sendColorValueToBox(value);
	}
	
	protected boolean sendColorValueToBox(Integer value) {
		boolean result = false;
		
		// Returns false when the connector fails the IRGBLightHandler check or is null.
		if (checkConnector(IRGBLightHandler.class)) {
			
			// Track usage of rgb lights.
			AnalyticsTracker.getInstance().trackRgb(this);
			
			// Send to connector.
			if (mConn != null) {
				result = ((IRGBLightHandler) mConn).setColorValue(this, value);
			}
		}
		return result;
	}
	
	public void setColorARGBValue(Integer value) {
		
		setColorARGBValue(value, false);
	}
	
	
	/**
	 * Null is ignored. UI values apply whenever they differ; box values also need changedByBox().
	 */
	public void setColorARGBValue(Integer value, boolean fromUI) {
		
		if(value==null) 
			return;

		if (!value.equals(curColorValue)
				&& fromUI) {
			curColorValue = value;
			setChanged();
		} else if (!value.equals(curColorValue)
				&& changedByBox()) {
			curColorValue = value;
			setChanged();
		}

		if (hasChanged())
			notifyObservers();
		
	}
	
	
	/**
	 * Update on/off status.
	 */
	@Override
	public void setStatus(Boolean value, boolean fromUI) {
		super.setStatus(value, fromUI);
	}

}
