/*
 * Electricity meter reporting current power under unit code 3 and total consumption under unit
 * code 12. Each setter keeps the raw input, converts it through its unit, and on a real change
 * shifts the old value into the matching prev field and notifies observers. recomputeValues
 * replays the raw inputs through the setters. Multi-sensor codes "curpower" and "totalpower" route
 * onto the same setters and units.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.IElecMeterDevice;
import com.galnono.common.devices.interfaces.IMultiSensorDevice;

/**
 * An GalnoNo device of type electricity consumption 
 *
 * Device cat: Sensor
 */
public class DevElectricity extends ADevSensor implements IElecMeterDevice, IMultiSensorDevice {
    /**
     * Unconverted inputs, exposed by the raw getters and replayed by recomputeValues.
     */
    private Double rawCurPower, rawCurConsoTotal;

    protected Double curPower = null;
    private Double curConsoTotal = null;
    
    /**
     * Values before the last accepted change; the setters shift them only when the converted value
     * differs from the stored one.
     */
    protected Double prevPower;
    private Double prevConsoTotal;
    
    public DevElectricity(IHConnector c, String id) {
		super(c, id);
		addUnit(3);
		addUnit(12);
	}

    public Double getRawConsoTotal() {
        return rawCurConsoTotal;
    }
    public Double getRawCurPower() {
        return rawCurPower;
    }

	public Double getConsoTotal() {
	    return curConsoTotal;
	}
	
	@Override
	public Double getCurPower() {
		return curPower;
	}

    public Double getPrevPower() {
        return prevPower;
    }
    public Double getPrevConsoTotal() {
        return prevConsoTotal;
    }
    public void setPrevPower(Double prevPower) {
        this.prevPower = prevPower;
    }
    public void setPrevConsoTotal(Double prevConsoTotal) {
        this.prevConsoTotal = prevConsoTotal;
    }
	
	/**
	 * Assigns current value
	 * 
	 * @param value
	 */
	@Override
	public void setCurPower(Double value) {
        rawCurPower = value;
        Unit u = getUnit(3);
        if(u != null)
            value = u.convertValue(value);
		// A null or unchanged converted value leaves both curPower and prevPower as they were.
		if(value != null && !value.equals(curPower)) {
		    prevPower = curPower;
			curPower = value;
			setChanged();
		}
		if(hasChanged())
			this.notifyObservers();
	}
	
	/**
     * Assigns total consumption value
     * 
     * @param value
     */
    public void setConsoTotal(Double value) {
        rawCurConsoTotal = value;
        Unit u = getUnit(12);
        if(u != null)
            value = u.convertValue(value);
        if(value != null && !value.equals(curConsoTotal)) {
            prevConsoTotal = curConsoTotal;
            curConsoTotal = value;
            setChanged();
        }
        if(hasChanged())
            this.notifyObservers();
    }
    
	@Override
	public String getValueOfUnit(Unit u) {
	    String ret = null;
	    // Values are truncated to whole numbers, so 1234.9 becomes "1234"; a missing value or a
	    // unit code other than 3 or 12 gives null.
	    if(u.getCode() == 3)
	        ret = (getCurPower() != null ? String.valueOf(getCurPower().intValue()) : null);
	    else if(u.getCode() == 12)
            ret = (getConsoTotal() != null ? String.valueOf(getConsoTotal().intValue()) : null);
	    return ret;
	}

	@Override
	protected void recomputeValues() {
	    // Running both setters on their raw inputs reconverts each value with its current unit.
	    setCurPower(rawCurPower);
	    setConsoTotal(rawCurConsoTotal);
	}

	@Override
    public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_ELEC.list, 0);
	}

    @Override
    public void setMultiSensorStringValue(String code, String value) {}

    @Override
    public void setMultiSensorValue(String code, Double value) {
        if(code.equals("curpower"))
            setCurPower(value);
        if(code.equals("totalpower"))
            setConsoTotal(value);
    }

    @Override
    public Double getMultiSensorValue(String code) {
        if(code.equals("curpower"))
            return getCurPower();
        if(code.equals("totalpower"))
            return getConsoTotal();
        return null;
    }

    @Override
    public void setMultiSensorUnit(String code, String value) {
        // Codes other than "curpower" and "totalpower" are ignored here, and give null from the
        // getters.
        if(code.equals("curpower"))
            updateUnitFromBox(3, value);
        if(code.equals("totalpower"))
            updateUnitFromBox(12, value);
    }

    @Override
    public String getMultiSensorUnit(String code) {
        if(code.equals("curpower"))
            return getUnit(3).getValue();
        if(code.equals("totalpower"))
            return getUnit(12).getValue();
        return null;
    }
}
