/*
 * Intensity sensor with one reading converted through unit 19 and shown with the electricity icon
 * list. setCurIntensity stores the raw input, converts it, moves the old reading into
 * prevIntensity on a real change and notifies observers. recomputeValues replays the raw input.
 * The ISimpleSensorDevice methods route onto the same setter, getter and unit.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

/**
 * An GalnoNo device of type intensity
 * 
 */
public class DevIntensity extends ADevSensor implements ISimpleSensorDevice {
    /**
     * Unconverted input kept so recomputeValues can reconvert it with the current unit.
     */
    private Double rawCurIntensity;

    protected Double curIntensity = null;
    protected Double prevIntensity;
    
    public DevIntensity(IHConnector c, String id) {
		super(c, id);
		addUnit(19);
	}

	public Double getRawCurIntensity() {
        return rawCurIntensity;
    }

    public Double getCurIntensity() {
	    return curIntensity;
	}

	public Double getPrevIntensity() {
        return prevIntensity;
    }
    public void setPrevIntensity(Double prevIntensity) {
        this.prevIntensity = prevIntensity;
    }

	/**
	 * Assigns current value
	 * 
	 * @param value
	 */
	public void setCurIntensity(Double value) {
        rawCurIntensity = value;
        Unit u = getUnit(19);
        if(u != null)
            value = u.convertValue(value);
		// A null or unchanged converted value leaves both curIntensity and prevIntensity as they
		// were.
		if(value != null && !value.equals(curIntensity)) {
            prevIntensity = curIntensity;
		    curIntensity = value;
			setChanged();
		}
		if(hasChanged())
			this.notifyObservers();
	}

    @Override
    public String getValueOfUnit(Unit u) {
        // Returns the reading truncated to a whole number, so 3.7 gives "3", or null when none is
        // set; the unit argument is not used.
        return getCurIntensity() != null ? String.valueOf(getCurIntensity().intValue()) : null;
    }

    /**
	 * Recompute value.
	 */
	@Override
	protected void recomputeValues() {
	    setCurIntensity(rawCurIntensity);
	}
	
	@Override
    public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_ELEC.list, 0);
	}

    @Override
    public void setSensorValue(Double value) {
        setCurIntensity(value);
    }

    @Override
    public Double getSensorValue() {
        return getCurIntensity();
    }

    @Override
    public void setSensorUnit(String value) {
        updateUnitFromBox(19, value);
    }

    @Override
    public String getSensorUnit() {
        return getUnit(19).getValue();
    }
}
