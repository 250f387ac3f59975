/*
 * Tank level sensor on unit code 26 that keeps the raw reading and shows it converted by the unit.
 * It also remembers the previous converted value and raises a warning against the "warnLimit"
 * parameter.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;
import com.galnono.common.IHUtils;

public class DevTank extends ADevSensor implements ISimpleSensorDevice {
	private Double curValue = null;
	private Double prevValue = null;
	private Double rawValue;
	
	private static final String TAG = "IH_DevTank";
	
	public DevTank(IHConnector host, String id) {
		super(host, id);
		addUnit(26);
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
		// The raw reading is kept so recomputeValues can reapply the conversion later; a null
		// reading is stored but leaves the shown value unchanged.
		rawValue = value;
		
		Unit u = getUnit(26);
		if(u != null) {
			value = u.convertValue(value);
		}
		
		if (value != null && !value.equals(curValue)) {
			// The previous value moves only on a real change, so repeated equal readings keep the
			// older prevValue.
			prevValue = curValue;
			curValue = value;
			setChanged();
		}
		
		if (hasChanged())
			notifyObservers();		
	}
	
	public boolean isTankWarning() {
		boolean hasWarning = false;
		
    	if(getParam("warnLimit") != null) {
			try {
	    		double limit = Double.parseDouble(getParam("warnLimit"));
	    		// A value at or below the limit warns: limit "20" with value 15.0 gives true. An
	    		// unparsable limit is logged and gives false.
	    		if(getValue() != null && getValue() <= limit) {
	    			hasWarning = true;
	    		}
    		}  catch (Exception e) {
    			IHUtils.logWarning(TAG, "error reading double value");
    		}
    	}
    	
    	return hasWarning;
	}

	@Override
	public String getValueOfUnit(Unit u) {
		// Ignores the unit argument and formats one decimal in the default locale, so 12.36 gives
		// "12.4".
		return getValue() != null ? String.format("%.1f", getValue()) : null;
	}
	
	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_FUEL.list, 0);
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
		updateUnitFromBox(26, unit);
	}

	@Override
	public String getSensorUnit() {
		return getUnit(26).getValue();
	}
}
