/*
 * Combined temperature and humidity sensor using unit code 1 for temperature and 4 for humidity.
 * Each setter keeps the raw reading, converts it through its unit and notifies on change.
 * recomputeValues replays both raw readings. The multi-sensor interface routes the keys "temp" and
 * "hygro" to these setters and getters.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.IMultiSensorDevice;

public class DevTempHygro extends ADevSensor implements IMultiSensorDevice {
	private Double curTValue = null;
	private Double curHValue = null;
	
	private Double rawTValue;
	private Double rawHValue;
	
	public DevTempHygro(IHConnector host, String id) {
		super(host, id);
		addUnit(1);
		addUnit(4);
	}
	
	public Double getValue() {
		// Temperature doubles as the device's main value.
		return curTValue;
	}
	
	public Double getTempValue() {
		return curTValue;
	}
	
	public Double getHygroValue() {
		return curHValue;
	}
	
	@Override
	public String getValueOfUnit(Unit u) {
		String result = null;
		switch(u.getCode()) {
		case 1:
			if(getTempValue() != null)
				result = String.format("%.1f", getTempValue());
			break;
			
		case 4:			
			if(getHygroValue() != null)
				result = String.valueOf(getHygroValue().intValue());
			break;
		}
		
		return result;
	}
	
	public void setTempValue(Double value) {
		// Kept raw so recomputeValues can convert it again; a null reading leaves curTValue as it
		// is.
		rawTValue = value;
		
		Unit u = getUnit(1);
		if(u != null) {
			value = u.convertValue(value);
		}
        
		if (value != null && !value.equals(curTValue)) {
			curTValue = value;
			setChanged();
		}
		
		if (hasChanged())
			notifyObservers();
	}
	
	public void setHygroValue(Double value) {
		rawHValue = value;
		
		Unit u = getUnit(4);
		if(u != null) {
			value = u.convertValue(value);
		}
        
		if (value != null && !value.equals(curHValue)) {
			curHValue = value;
			setChanged();
		}
		
		if (hasChanged())
			notifyObservers();
	}
	
	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_TEMPHYGRO.list, 0);
	}

	@Override
	protected void recomputeValues() {
		// Each setter notifies on its own, so a recompute that changes both values can notify
		// observers twice.
		setTempValue(rawTValue);
		setHygroValue(rawHValue);		
	}

	@Override
	public void setMultiSensorValue(String key, Double value) {
        // Keys other than "temp" and "hygro" are ignored here and give null from the getter below.
        if (key.equals("temp")) {
            setTempValue(value);
        }
        if (key.equals("hygro")) {
            setHygroValue(value);
        }
	}

	@Override
	public Double getMultiSensorValue(String key) {
		Double result = null;
		if (key.equals("temp")) {
			result = getTempValue();
        }
        if (key.equals("hygro")) {
        	result = getHygroValue();
        }
        
        return result;
	}

	@Override
	public void setMultiSensorStringValue(String key, String value) {
		// Nothing
	}
	
	@Override
	public void setMultiSensorUnit(String key, String unit) {
    	if(key.equals("temp")) {
    		updateUnitFromBox(1, unit);
    	}
    	if(key.equals("hygro")) {
    		updateUnitFromBox(4, unit);
    	}
	}

	@Override
	public String getMultiSensorUnit(String key) {
		String result = null;
		
		if(key.equals("temp")) {
    		// Reads the unit objects added in the constructor; unit 1 serves "temp" and unit 4
    		// serves "hygro".
    		result = getUnit(1).getValue();
    	}
    	if(key.equals("hygro")) {
    		result = getUnit(4).getValue();
    	}
    	
    	return result;
	}
}
