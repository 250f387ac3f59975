/*
 * Abstract sensor for one tracked quantity with an optional goal, both kept in the unit whose code
 * the subclass passes in. Readings and goal values are saved raw, converted through that unit, and
 * stored only when the converted number differs; observers are then notified. After a unit change,
 * ADevSensor calls recomputeValues, so both values are converted again from the raw copies.
 * getSensorUnit and setSensorUnit use the same unit code, and a unit sent by the box is ignored
 * when the user has saved a custom one.
 */
package com.galnono.common.devices;

import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

public abstract class ADevFlexFitbitTracker extends ADevSensor implements ISimpleSensorDevice {

    // Abstract implementation of a FitBit tracker device.
    private Double rawValue;
    private String goalType = null;
    private Double goalValue = null;
    private Double rawGoalValue = null;

    public int trackerUnit = -1;

    public ADevFlexFitbitTracker(IHConnector conn, String id, int unit) {
        super(conn, id);
        trackerUnit = unit;
        this.addUnit(unit);
    }

    public String getGoalType() {
        return goalType;
    }
    public void setGoalType(String g) {
        if (g != null && !g.equals(goalType)) {
            goalType = g;
            setChanged();
        }
        if (hasChanged()) notifyObservers();
    }
    public Double getGoalValue() {
        return goalValue;
    }
    public void setGoalValue(Double g) {
        // A null or unchanged converted goal leaves goalValue as it was, but the raw copy is still
        // replaced.
        rawGoalValue = g;
        Unit u = this.getUnit(trackerUnit);
        if (u != null) g = u.convertValue(g);
        if (g != null && !g.equals(goalValue)) {
            goalValue = g;
            setChanged();
        }
        if (hasChanged()) notifyObservers();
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
    protected void recomputeValues() {
        setValue(rawValue);
        setGoalValue(rawGoalValue);
    }

    @Override
    public void setSensorUnit(String unit) {
        updateUnitFromBox(trackerUnit, unit);
    }

    @Override
    public String getSensorUnit() {
        return getUnit(trackerUnit).getValue();
    }

    private Double curValue = null;
    public Double getValue() {
        return curValue;
    }
    /**
     * Base class helper. Updates the current value and signals obervers if it has changed.
     * If the new value is the same as the old one, observers are not notified.
     * @param v Current sensor value.
     */
    public void setValue(Double v) {
        rawValue = v;
        Unit u = this.getUnit(trackerUnit);
        if (u != null) v = u.convertValue(v);
        // Example: with a current value of 5.0, a new converted 5.0 shifts nothing and sets no
        // change flag, while 6.0 moves 5.0 into prevValue.
        if (v != null && !v.equals(curValue)) {
            prevValue = curValue;
            curValue = v;
            setChanged();
        }
        if (hasChanged()) notifyObservers();
    }

    private Double prevValue = null;
    public Double getPrevValue() {
        return prevValue;
    }
    public void setPrevValue(Double prev) { prevValue = prev; }
}
