/*
 * Holds one noise reading as a sensor device. setValue stores the raw input, converts it through
 * unit 5 when the device has one, and notifies observers only when the converted value differs
 * from the current one. recomputeValues replays the stored raw input so a changed conversion can
 * be applied again.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

public class DevNoise extends ADevSensor implements ISimpleSensorDevice {
    private Double curValue;
    private Double prevValue;
    /**
     * Kept before conversion so recomputeValues can run it through the unit again.
     */
    private Double rawValue;

    public DevNoise(IHConnector container, String id) {
        super(container, id);
        this.curValue = null;
        this.prevValue = null;
        this.addUnit(5);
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

    public void setValue(Double newValue) {
        rawValue = newValue;
        Unit unit = getUnit(5);
        if (unit != null) {
            newValue = unit.convertValue(newValue);
        }

        // The previous reading only moves when the current one changes, so repeated equal readings
        // leave prev intact.
        if ((newValue != null) && (!newValue.equals(curValue))) {
            prevValue = curValue;
            curValue = newValue;
            this.setChanged();
        }

        if (this.hasChanged()) {
            notifyObservers();
        }
    }

    @Override
    public String getValueOfUnit(Unit unitCode) {
        // The unit argument is not used; the reading is truncated to an integer string, so 55.9
        // gives "55".
        return (getValue()!=null)?String.valueOf(getValue().intValue()):null;
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_NOISE.list, 0);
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
        updateUnitFromBox(5, value);
    }

    @Override
    public String getSensorUnit() {
        return getUnit(5).getValue();
    }
}
