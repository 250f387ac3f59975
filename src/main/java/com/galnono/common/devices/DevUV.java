/*
 * Keeps one UV reading: setValue records the raw input, converts it through unit 15 when present,
 * and on a change moves the old reading to prevValue and notifies observers. recomputeValues
 * replays the raw input after a unit change, and the ISimpleSensorDevice methods map onto
 * setValue, getValue and unit 15.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

/**
 * UV (Ultraviolet) sensor device.
 *
 */
public class DevUV extends ADevSensor implements ISimpleSensorDevice
{
    private Double curValue;
    private Double prevValue;
    /**
     * Unconverted last input, kept for recomputeValues.
     */
    private Double rawValue;

    public DevUV(IHConnector aConn, String aName)
    {
        super(aConn, aName);
        curValue = null;
        prevValue = null;
        addUnit(15);
    }

    public Double getValue() { return curValue; }

    public Double getPrevValue() { return prevValue; }
    public void setPrevValue(Double newValue) { prevValue = newValue; }

    public void setValue(Double v)
    {
        this.rawValue = v;
        Unit u = getUnit(15);
        if (u != null) {
            v = u.convertValue(v);
        }
        // Null or unchanged results are ignored; 3.0 followed by 5.0 leaves prevValue 3.0.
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
            // Shown as a whole number by truncation, e.g. 5.8 shows as "5"; null when there is no
            // value.
            ret = String.valueOf(getValue().intValue());
        } else {
            ret = null;
        }
        return ret;
    }

    @Override
    public int getDefaultDeviceIcon()
    {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_UV.list, 0);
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
        updateUnitFromBox(15, aUnit);
    }
    @Override
    public String getSensorUnit() {
        return getUnit(15).getValue();
    }
}
