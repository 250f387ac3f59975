/*
 * Represents an on/off switch that also reports power, and doubles as a simple sensor whose value
 * and unit are the power reading and its unit. UI changes go through setStatusFromUI, which may
 * update local state and then always forwards to the connector's switch handler. Box updates use
 * setStatus. Flags for toggling, pulsing and action are plain fields, with the toggle flag read
 * from default shared preferences.
 */
package com.galnono.common.devices;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IPulseHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.devices.interfaces.IElecMeterDevice;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

public class DevSwitch extends IHDevice implements IElecMeterDevice, ISimpleSensorDevice {
	private boolean toggle;
	private boolean toggleControl;
	private boolean pulseable;
	private boolean actionnable;
	/**
	 * Null until a status is known, giving three states: on, off and unknown.
	 */
	private Boolean curStatus;
	private String energyUnit;
	private Double energyValue;
	
	
	public DevSwitch(IHConnector host, String id) {
		super(host, id);
		setType(1);
		toggleControl = true;
		pulseable = false;
		actionnable = true;
		curStatus = null;
		energyUnit = "W";
		energyValue = null;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mIHm.getContext());
		// Stored per device under id plus "_TOGGLE", falling back to true.
		setToggle(prefs.getBoolean(id + "_TOGGLE", true));
	}
	
	public Boolean getStatus() {
		return curStatus;
	}
	
	public void setStatusFromUI(Boolean status) {
		// The local status moves ahead of the box only when isSetStatusOnUI() allows it; the
		// command is sent either way.
		if(isSetStatusOnUI()) {
			setStatus(status, true);
		}
		changedByUI();
		sendStatusToBox(status);
	}
	
	public void setStatus(Boolean status) {
		setStatus(status, false);
	}
	
	public void setStatus(Boolean status, boolean fromUI) {
		// UI values are always taken; other values are taken only when changedByBox() is true.
		// Either way, observers are told only if the device is marked changed.
		if (status != curStatus && fromUI) {
			curStatus = status;
			setChanged();
		} else if (status != curStatus && changedByBox()) {
			curStatus = status;
			setChanged();
		}
		
		if (hasChanged())
			notifyObservers();
	}
	
	public void setEnergyUnit(String s) {
		energyUnit = s;
	}
	
	public String getEnergyUnit() {
		return energyUnit;
	}
	
	@Override
	public void setCurPower(Double value) {
		// While no reading is stored, every call marks a change, so repeated null values still
		// notify. After that only a different value does: 12.0 followed by 12.0 notifies once.
		if(energyValue == null || !energyValue.equals(value)) {
			energyValue = value;
			setChanged();
		}
		
		if (hasChanged())
			notifyObservers();
	}
	
	@Override
	public Double getCurPower() {
		return energyValue;
	}
	
	protected boolean sendStatusToBox(Boolean status) {
		boolean result = false;
		if(checkConnector(ISwitchHandler.class)) {
			AnalyticsTracker.getInstance().trackSwitch(this);
			
			ISwitchHandler host = (ISwitchHandler) mConn;
			result = host.setSwitchStatus(this, status);
		}
		
		return result;
	}
	
	public boolean sendPulseToBox() {
		boolean result = false;
		if(checkConnector(IPulseHandler.class)) {
			AnalyticsTracker.getInstance().trackPulse(this);
			
			IPulseHandler host = (IPulseHandler) mConn;
			result = host.pulse(this);
		}
		
		return result;
	}
	
	public boolean isToggle() {
		return toggle;
	}

	public void setToggle(boolean toggle) {
		this.toggle = toggle;
	}

	public boolean isToggleControl() {
		return toggleControl;
	}

	public void setToggleControl(boolean toggleControl) {
		this.toggleControl = toggleControl;
	}

	public boolean isPulseable() {
		return pulseable;
	}

	public void setPulseable(boolean pulseable) {
		this.pulseable = pulseable;
	}

	@Override
	public int getDefaultDeviceIcon() {
		// Uses the second entry of the switch icon list, index 1.
		return IHMain.listIcon(mIHm.mCurIcons.DEV_SWITCH.list, 1);
	}

	public boolean isActionnable() {
		return actionnable;
	}

	public void setActionnable(boolean actionnable) {
		this.actionnable = actionnable;
	}

	@Override
	public void setSensorValue(Double value) {
		// The sensor interface maps onto power: the value goes to setCurPower and the unit to
		// energyUnit, which starts as "W".
		setCurPower(value);
	}

	@Override
	public Double getSensorValue() {
		return getCurPower();
	}

	@Override
	public void setSensorUnit(String unit) {
		setEnergyUnit(unit);
	}

	@Override
	public String getSensorUnit() {
		return getEnergyUnit();
	}
}
