/*
 * CO2 sensor holding one reading in unit code 2. Each new reading is kept raw, converted through
 * that unit, and stored along with the previous value only when it changes; observers are then
 * notified. After a unit change, ADevSensor calls recomputeValues, which replays the raw reading
 * through the new unit.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

public class DevCO2 extends ADevSensor implements ISimpleSensorDevice {

    private Double rawValue;

    public DevCO2(IHConnector conn, String id) {
        super(conn, id);
        this.addUnit(2);
    }

    public Double getRawValue() {
        return rawValue;
    }

    private Double curValue = null;
    public Double getValue() {
        return curValue;
    }
    private Double prevValue = null;
    public Double getPrevValue() {
        return prevValue;
    }
    public void setPrevValue(Double prevValue) { this.prevValue = prevValue; }

    @Override
    public String getValueOfUnit(Unit u) {
        // The passed unit is not consulted and the value is truncated, so 612.8 gives "612"; no
        // reading gives null.
        Double v = getValue();
        String s = null;
        if (v != null) {
            s = String.valueOf(v.intValue());
        }
        return s;
    }

    /**
     * Updates the current value and signals obervers if it has changed.
     * If the new value is the same as the old one, observers are not notified.
     * @param v Current sensor value.
     */
    public void setValue(Double v) {
        rawValue = v;
        Unit u = this.getUnit(2);
        if (u != null) v = u.convertValue(v);
        // A null result keeps the old reading while rawValue already holds the null.
        if (v != null && !v.equals(curValue)) {
            prevValue = curValue;
            curValue = v;
            setChanged();
        }
        if (hasChanged()) notifyObservers();
    }

    @Override
    public int getDefaultDeviceIcon() {
        // Default icon
        return IHMain.listIcon(mIHm.mCurIcons.DEV_CO2.list, 0);
    }

    @Override
    protected void recomputeValues() {
        setValue(rawValue);
    }


    @Override
    public void setSensorValue(Double val) {
        setValue(val);
    }

    @Override
    public Double getSensorValue() {
        return getValue();
    }

    @Override
    public void setSensorUnit(String unit) {
        // Ignored when the user has saved a custom unit for code 2 in preferences.
        updateUnitFromBox(2, unit);
    }

    @Override
    public String getSensorUnit() {
        return getUnit(2).getValue();
    }
}
