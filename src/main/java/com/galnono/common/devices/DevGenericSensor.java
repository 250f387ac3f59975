/*
 * Generic sensor whose value is kept as text, converted through unit 11 only when that unit has a
 * formula, and replayed from its raw input by recomputeValues.
 */
package com.galnono.common.devices;

import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

/**
 * An GalnoNo device of type generic sensor
 * WARNING : we assume value is a string to be compliant with some special devices
 * 
 */
public class DevGenericSensor extends ADevSensor {
    private static final String TAG = "IH_DevGenericSensor";

	private String curValue = null;
	private String rawValue;
	
	public DevGenericSensor(IHConnector c, String id) {
		super(c, id);
		addUnit(11);
	}

	public String getValue() {
		return curValue;
	}
	
	/**
	 * Assigns current value
	 * 
	 * @param value
	 */
	public void setValue(String value) {
	    try {
	        rawValue = value;
            Unit u = getUnit(11);
            if(u != null && u.getFormula() != null) {
                // A comma decimal separator is accepted, so "21,5" is parsed as 21.5 before
                // conversion; text that does not parse is logged and kept unconverted.
                value = String.valueOf(u.convertValue(Double.valueOf(value.replace(",", "."))));
            }
	    } catch(Exception e) {
	        IHUtils.logWarning(TAG, "Wrong number format " + value);
	    }
        // The comparison ignores case, so a change only in letter case is not recorded.
        if(value != null && !value.equalsIgnoreCase(curValue)) {
            curValue = value;
            setChanged();
        }
        if(hasChanged())
            this.notifyObservers();
	}

	@Override
	public String getValueOfUnit(Unit u) {
		// The unit is ignored; the single stored value is returned.
		return getValue();
	}

	@Override
	public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_GENERIC.list, 0);
	}

	@Override
	protected void recomputeValues() {
	    setValue(rawValue);
	}
}
