/*
 * Counter sensor with three readings, current, today and total, each tied to a unit code (16, 17,
 * 18) and converted through that unit before being stored. Each setter keeps the unconverted input
 * so recomputeValues can replay it through the same setter, and notifies observers after a real
 * change. The counter type is stored in the device params as a word but exposed as numeric string
 * codes, and storing it also swaps the default icon. The multi-sensor methods map string codes
 * onto the same setters and unit codes.
 */
package com.galnono.common.devices;

import com.galnono.common.AppResources;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.icons.DefaultIconsTable;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.IMultiSensorDevice;

/**
 * An GalnoNo device of type counter 
 *
 * Device cat: Sensor
 */
public class DevCounter extends ADevSensor implements IMultiSensorDevice {
    /**
     * Unconverted inputs as last passed to the setters; recomputeValues feeds them back in.
     */
    private String rawTotal;
    private Double rawCurrent, rawToday;

    private Double current = null;
    /**
     * Value of current before its last accepted change, shifted by setCurrent only when the
     * converted value differs.
     */
    private Double prevCurrent;
	private Double today = null;
	private String total;

	/**
	 * Instantiates a new counter device.
	 * 
	 * @param c
	 *            the connector
	 * @param id
	 *            the id
	 */
	public DevCounter(IHConnector c, String id) {
		super(c, id);
		addUnit(16);
		addUnit(17);
		addUnit(18);
	}

	public Double getCurrent() {
	    return current;
    }

	public void setCurrent(Double value) {
        rawCurrent = value;
        Unit u = getUnit(16);
        if(u != null)
            value = u.convertValue(value);
        // A null result, or one equal to the stored value, leaves current and prevCurrent
        // untouched, so 5.0 followed by 5.0 records only one change.
        if(value != null && !value.equals(current)) {
            prevCurrent = current;
            current = value;
            setChanged();
        }
        if(hasChanged())
            this.notifyObservers();
	}

    public Double getPrevCurrent() {
        return prevCurrent;
    }

    public void setPrevCurrent(Double prevCurrent) {
        this.prevCurrent = prevCurrent;
    }

	public Double getToday() {
		return today;
	}
	
	public void setToday(Double value) {
        rawToday = value;
        Unit u = getUnit(17);
        if(u != null)
            value = u.convertValue(value);
		if(value != null && !value.equals(today)) {
			today = value;
			setChanged();
		}
		if(hasChanged())
			this.notifyObservers();
	}

	public String getTotal() {
		return total;
	}
	
	public void setTotal(String value) {
        try {
            rawTotal = value;
            Unit u = getUnit(18);
            // Total is text, so it is converted only when unit 18 has a formula: "1234.5" is
            // parsed, converted and turned back into text; a parse failure is swallowed and the
            // unconverted text is kept.
            if(u != null && u.getFormula() != null) {
                value = String.valueOf(u.convertValue(Double.valueOf(value)));
            }
        } catch(Exception e) {}
		if(value != null && !value.equals(total)) {
			total = value;
			setChanged();
		}
		if(hasChanged())
			this.notifyObservers();
	}

	@Override
	public String getValueOfUnit(Unit u) {
	    String res = null;
	    // Returns the reading matching the unit code, or null for any other code; a missing
	    // reading yields the text "null" because String.valueOf receives an object.
	    switch(u.getCode()) {
	        case 16:
	            res = String.valueOf(getCurrent());
	            break;
	        case 17:
	            res = String.valueOf(getToday());
	            break;
	        case 18:
	            res = String.valueOf(getTotal());
	            break;
	    }
		return res;	
	}

	// Counter types
	public static final String COUNTER_TYPE_WATER = "1";
	public static final String COUNTER_TYPE_GAS = "2";
	public static final String COUNTER_TYPE_ELECTRICITY = "3";
	public static final String COUNTER_TYPE_FUEL = "4";
	public static final String COUNTER_TYPE_OTHER = "5";
	// Counter type getter & setter
    public String getCounterType() {
        // Missing or unknown words, including "other", give COUNTER_TYPE_OTHER.
        String curType = getParam("counterType");
        if(curType != null) {
            if(curType.equals("water"))
                return COUNTER_TYPE_WATER;
            else if(curType.equals("gas"))
                return COUNTER_TYPE_GAS;
            else if(curType.equals("fuel"))
                return COUNTER_TYPE_FUEL;
            else if(curType.equals("electricity"))
                return COUNTER_TYPE_ELECTRICITY;
        }
        return COUNTER_TYPE_OTHER;
    }
    public void setCounterType(String type) {
        // Inverse of getCounterType: unknown codes are stored as "other", and type must not be
        // null. Going through setParam also updates the default icon.
        String sType = "other";
        if(type.equals(COUNTER_TYPE_WATER))
            sType = "water";
        else if(type.equals(COUNTER_TYPE_GAS))
            sType = "gas";
        else if(type.equals(COUNTER_TYPE_FUEL))
            sType = "fuel";
        else if(type.equals(COUNTER_TYPE_ELECTRICITY))
            sType = "electricity";
        setParam("counterType", sType);
    }
    
	@Override
	public int getDefaultDeviceIcon() {
    	// An icon chosen from the counter type or setDefaultDeviceIcon wins; 0 or less falls back
    	// to entry 0 of the generic counter icon list.
    	return (mDefaultDeviceIcon > 0 ? mDefaultDeviceIcon : IHMain.listIcon(mIHm.mCurIcons.CNT_GENERIC_NOW.list, 0));
	}
	
	/**
	 * Set the default icon for this counter from the given icon.
	 * 
	 * @param icon
	 */
	public void setDefaultDeviceIcon(DefaultIconsTable.DefaultIcon icon) {
	    mDefaultDeviceIcon = IHMain.listIcon(icon.list, 0);
	}

	@Override
	protected void recomputeValues() {
	    // Replays the raw inputs through the setters so each reading is reconverted with its
	    // current unit.
	    setToday(rawToday);
	    setTotal(rawTotal);
	    setCurrent(rawCurrent);
	}
	
	@Override
	public void setParam(String code, String value) {
	    // The param is stored first; a known counter type then picks a matching drawable, while
	    // "other" or any other word keeps the previous icon.
	    super.setParam(code, value);
	    
	    if(code.equals("counterType") && value != null) {
            if(value.equals("water")) {
                mDefaultDeviceIcon = AppResources.DrawableRes.sensor_hum;
            } else if(value.equals("gas")) {
                mDefaultDeviceIcon = AppResources.DrawableRes.sensor_gas;
            } else if(value.equals("fuel")) {
                mDefaultDeviceIcon = AppResources.DrawableRes.sensor_fuel;
            } else if(value.equals("electricity")) {
                mDefaultDeviceIcon = AppResources.DrawableRes.sensor_current;
            }
	    }
	}

    @Override
    public void setMultiSensorStringValue(String code, String value) {}

    @Override
    public void setMultiSensorValue(String code, Double value) {
        if(code.equals("currentvalue"))
            setCurrent(value);
        if(code.equals("todayvalue"))
            setToday(value);
        // Total is stored as text, so 12.0 is passed on as "12.0".
        if(code.equals("totalvalue"))
            setTotal(String.valueOf(value));
    }

    @Override
    public Double getMultiSensorValue(String code) {
        if(code.equals("currentvalue"))
            return getCurrent();
        if(code.equals("todayvalue"))
            return getToday();
        if(code.equals("totalvalue")) {
            try {
                // Text that is not a number gives null.
                return Double.parseDouble(getTotal());
            } catch(Exception e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void setMultiSensorUnit(String code, String value) {
        if(code.equals("currentvalue"))
            updateUnitFromBox(16, value);
        if(code.equals("todayvalue"))
            updateUnitFromBox(17, value);
        if(code.equals("totalvalue"))
            updateUnitFromBox(18, value);
    }

    @Override
    public String getMultiSensorUnit(String code) {
        if(code.equals("currentvalue"))
            return getUnit(16).getValue();
        if(code.equals("todayvalue"))
            return getUnit(17).getValue();
        if(code.equals("totalvalue"))
            return getUnit(18).getValue();
        return null;
    }
}
