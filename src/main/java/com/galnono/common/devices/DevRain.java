/*
 * Rain sensor with two readings: instant rain under unit code 7 and accumulated rain under unit
 * code 8. Each setter stores the raw input, converts it through its unit when one is registered,
 * and notifies on change; only instant rain keeps a previous value. The multi-sensor methods map
 * the keys "rain" and "rainacc" to these two readings. recomputeValues reapplies both raw inputs
 * so a unit change reconverts them.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.IMultiSensorDevice;

public class DevRain extends ADevSensor implements IMultiSensorDevice {
	
	private Double curInstantRain = null;
	private Double prevInstantRain = null;
	private Double curAccuRain = null;

	/**
	 * Unconverted inputs, replayed by recomputeValues.
	 */
	private Double rawInstantRain;
	private Double rawAccuRain;
		
	public DevRain(IHConnector connector, String name) {
		super(connector, name);
		
		// Publish units.
		addUnit(7);
		addUnit(8);
	}
	
	
	public Double getAccuRain() {
		return curAccuRain;
	}

	public Double getInstantRain() {
		return curInstantRain;
	}
	
	public Double getPrevInstantRain() {
		return prevInstantRain;
	}
	
	public void setInstantRain(Double value) {
		rawInstantRain = value;
		
		Unit currentUnit = getUnit(7);
		
		if (currentUnit != null){
			value = currentUnit.convertValue(value);
		}
		
		// The previous value moves only on a real change, so repeated equal readings keep it.
		if (value != null && !value.equals(curInstantRain)) {
			prevInstantRain = curInstantRain;
			curInstantRain = value;
			setChanged();
		}

		if (hasChanged())
			notifyObservers();
	}

	public void setAccuRain(Double value) {
		rawAccuRain = value;
		Unit currentUnit = getUnit(8);
		
		if (currentUnit != null){
			value = currentUnit.convertValue(value);
		}		if (value != null && !value.equals(curAccuRain)) {
			curAccuRain = value;
			setChanged();
		}

		if (hasChanged())
			notifyObservers();
	}

	@Override
	public String getValueOfUnit(Unit unit) {
		String value = null;

		// Code 7 gives one decimal in the default locale, so 2.36 becomes "2.4"; code 8 is
		// truncated, so 12.9 becomes "12"; any other code, or a missing reading, gives null.
		switch(unit.getCode()) {
			case 7:
				if (getInstantRain() != null) {
					value = String.format("%.1f", getInstantRain());
				}
				break;
			case 8:
				if (getAccuRain() != null) {
					value =String.valueOf(getAccuRain().intValue());
				}
				break;
		}

		return value;

	}
	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_RAIN.list, 0);
	}


	@Override
	protected void recomputeValues() {
		// Accumulated rain is reapplied before instant rain, and each call can notify observers
		// separately.
		setAccuRain(rawAccuRain);
		setInstantRain(rawInstantRain);
	}


	/**
	 * String values are accepted and ignored.
	 */
	@Override
	public void setMultiSensorStringValue(String index, String value) {
		// Still nothing here.
	}


	@Override
	public void setMultiSensorValue(String index, Double value) {
		// Keys must match exactly; any other key is ignored.
		if(index.equals("rain"))	setInstantRain(value);
		if(index.equals("rainacc"))	setAccuRain(value);
	}


	@Override
	public Double getMultiSensorValue(String index) {
		Double result = null;
		
		if(index.equals("rain"))
			result = getInstantRain();
		else if (index.equals("rainacc"))
			result = getAccuRain();
		return result;
	}


	@Override
	public void setMultiSensorUnit(String index, String unit) {
		if(index.equals("rain"))
			updateUnitFromBox(7, unit);
		if(index.equals("rainacc"))
			updateUnitFromBox(8, unit);
	}


	@Override
	public String getMultiSensorUnit(String index) {
		// Returns null for an unknown key.
		String result = null;
		if(index.equals("rain"))
			result = getUnit(7).getValue();
		else if (index.equals("rainacc"))
			result = getUnit(8).getValue();
		return result;
	}
	
	
}
