/*
 * Hygrometry sensor with one reading converted through unit 4. setValue keeps the raw input for
 * recomputeValues, shifts the old reading into prevValue on a real change and notifies observers.
 * The ISimpleSensorDevice methods route onto setValue, getValue and unit 4.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

/**
 * An GalnoNo device of type hygrometry 
 * 
 */
public class DevHygrometry extends ADevSensor implements ISimpleSensorDevice {
	private Double curValue = null;
	private Double prevValue = null;
	private Double rawValue;
	
	public DevHygrometry(IHConnector c, String id) {
		super(c, id);
		addUnit(4);
	}
	
	public Double getValue() {
		return curValue;
	}

	public Double getPrevValue() { return prevValue; }
	public void setPrevValue(Double pre) { prevValue = pre; }

	/**
	 * Assigns current value
	 * 
	 * @param value
	 */
	public void setValue(Double value) {
        rawValue = value;
        Unit u = getUnit(4);
        if(u != null)
            value = u.convertValue(value);
        // A null or unchanged converted value records nothing, so prevValue holds the reading
        // before the last accepted change unless setPrevValue overwrote it.
        if(value != null && !value.equals(curValue)) {
            prevValue = curValue;
            curValue = value;
            setChanged();
        }
        if(hasChanged())
            this.notifyObservers();
	}

	@Override
	public String getValueOfUnit(Unit u) {
	    // Truncates to a whole number whatever unit is passed, so 55.8 gives "55".
	    return getValue() != null ? String.valueOf(getValue().intValue()) : null;
	}
	
	@Override
	public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_HYGRO.list, 0);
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
    public void setSensorUnit(String value) {
        updateUnitFromBox(4, value);
    }

    @Override
    public String getSensorUnit() {
        return getUnit(4).getValue();
    }   
}
