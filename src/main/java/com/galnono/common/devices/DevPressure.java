/*
 * Pressure sensor that keeps both the raw reading and the value converted through unit code 6.
 * setValue stores the raw value, converts it when a unit is registered, and shifts current into
 * previous on change. recomputeValues replays the raw reading, so the shown value is converted
 * again when the unit changes.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

public class DevPressure extends ADevSensor implements ISimpleSensorDevice {
	
	private Double curValue = null;
	private Double prevValue = null;
	/**
	 * Unconverted input, kept so recomputeValues can convert it again.
	 */
	private Double rawValue;
	
	public DevPressure(IHConnector connector, String name) {
		
		super(connector, name);
		
		// Publish units.
		addUnit(6);

	}
	
	
	public Double getValue() {
		return curValue;
	}
	
	public Double getPrevValue() {
		return prevValue;
	}
	
	public void setPrevValue(Double value) {
		prevValue = value;
	}
		
	public void setValue(Double value) {
		rawValue = value;
		
		Unit currentUnit = getUnit(6);
		
		if(currentUnit!=null) {
			value = currentUnit.convertValue(value);
		}

		// A null or unchanged converted value leaves both fields as they are. Example: current
		// 1013.0, new 1015.0 gives previous 1013.0 and current 1015.0.
		if (value != null && !value.equals(curValue)) {

			prevValue = curValue;
			curValue = value;
			setChanged();
		}

		if (hasChanged())
			notifyObservers();
	}

	@Override
	public String getValueOfUnit(Unit unit) {
		// The unit argument is ignored; the value is truncated toward zero, so 1013.7 shows as
		// "1013".
		return getValue()!=null ? String.valueOf(getValue().intValue()) : null;
	}

	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_PRESSURE.list, 0);
	}


	@Override
	protected void recomputeValues() {
		setValue(rawValue);
		
	}


	@Override
	public void setSensorValue(Double value) {
		setValue(value);
	}


	@Override
	public Double getSensorValue() {
		return getValue();
	}


	@Override
	public void setSensorUnit(String unit) {
		updateUnitFromBox(6, unit);
	}


	@Override
	public String getSensorUnit() {
		return getUnit(6).getValue();
	}
	
	
}
