/*
 * Keeps one temperature reading for a sensor device: setValue stores the raw input, converts it
 * through unit 1 when that unit exists, and on a real change shifts the old reading into prevValue
 * and notifies observers. recomputeValues replays the stored raw input through setValue so that a
 * later unit change converts it again. The ISimpleSensorDevice methods map onto setValue, getValue
 * and unit 1.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

/**
 * Temperature sensor device.
 *
 */
public class DevTemperature extends ADevSensor implements ISimpleSensorDevice {

    private Double curValue;
    private Double prevValue;
    /**
     * Unconverted last input, kept so recomputeValues can convert it again.
     */
    private Double rawValue;

    public DevTemperature(IHConnector aConn, String aName)
    {
        super(aConn, aName);
        curValue = null;
        prevValue = null;
        addUnit(1);
    }

    public Double getValue() { return curValue; }

    public Double getPrevValue() { return prevValue; }
    public void setPrevValue(Double newValue) { prevValue = newValue; }

    public void setValue(Double v)
    {
        this.rawValue = v;

        // Convert the raw value with the device unit
        Unit u = getUnit(1);
        if (u != null) {
            v = u.convertValue(v);
        }

        // Null or unchanged results are dropped; for example 20.0 followed by 21.5 leaves
        // prevValue 20.0 and curValue 21.5.
        if (v != null && !v.equals(curValue)) {
            prevValue = curValue;
            curValue = v;
            setChanged();
        }

        if (hasChanged()) {
            notifyObservers();
        }
    }

    @Override
    public String getValueOfUnit(Unit unit) {
        String ret;
        if (getValue() != null) {
            // One decimal in the default locale, e.g. 21.46 gives "21.5"; the unit argument is not
            // used.
            ret = String.format("%.1f", getValue());
        } else {
            ret = null;
        }
        return ret;
    }


    @Override
    public int getDefaultDeviceIcon()
    {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_TEMP.list, 0);
    }

    @Override
    protected void recomputeValues() {
        this.setValue(this.rawValue);
    }

    // ISimpleSensorDevice part
    @Override
    public void setSensorValue(Double val) { setValue(val); }

    @Override
    public Double getSensorValue() { return getValue(); }

    @Override
    public void setSensorUnit(String aUnit) {
        updateUnitFromBox(1, aUnit);
    }
    @Override
    public String getSensorUnit() {
        return getUnit(1).getValue();
    }
}
