/*
 * Holds one light reading as a sensor device. Values arrive through setValue, are converted
 * through the device's unit 13 when it exists, and observers are notified when the converted value
 * changes. The raw input is kept so recomputeValues can run it through the conversion again.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

public class DevLuminosity extends ADevSensor implements ISimpleSensorDevice {
    private Double curValue;
    private Double prevValue;
    /**
     * Input as received, before unit conversion.
     */
    private Double rawValue;

    public DevLuminosity(IHConnector container, String id) {
        super(container, id);
        this.curValue = null;
        this.prevValue = null;
        this.addUnit(13);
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
        Unit unit = getUnit(13);
        if (unit != null) {
            newValue = unit.convertValue(newValue);
        }
        // A null or unchanged result keeps both readings as they are. For example, 100 then 120
        // gives prev 100 and cur 120, and a second 120 notifies nothing.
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
        // Ignores the unit that was asked for and truncates the value: 12.7 becomes "12".
        return (getValue()!=null)?String.valueOf(getValue().intValue()):null;
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_LUM.list, 0);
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
        updateUnitFromBox(13, value);
    }

    @Override
    public String getSensorUnit() {
        return getUnit(13).getValue();
    }
}
