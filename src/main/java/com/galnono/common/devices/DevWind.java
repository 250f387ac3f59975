/*
 * Wind sensor with a speed and a direction. Speed arrives through setValue or the "wind"
 * multi-sensor key. It is kept raw in rawValue, converted through unit 9 and stored along with the
 * previous value. recomputeValues replays the raw value so it can be converted again. Direction
 * arrives as an angle, is kept as given and is turned into one of 16 compass labels.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.IMultiSensorDevice;

public class DevWind extends ADevSensor implements IMultiSensorDevice {
    private Double curValue = null;
    private Double prevValue = null;

    private String curDirection = null;
    private Double curDirectionAngle;
    private Double rawValue;

    public DevWind(IHConnector conn, String uniqueID) {
        super(conn, uniqueID);
        addUnit(9);
    }

    public Double getValue() {
        return curValue;
    }

    public Double getPrevValue() {
        return prevValue;
    }

    public void setPrevValue(Double pPrevValue) {
        prevValue = pPrevValue;
    }

    /**
     * The parameter shadows the field. The converted local value is compared with this.curValue,
     * and only a non-null differing result moves the old value into prevValue. rawValue keeps the
     * unconverted input, even null.
     */
    public void setValue(Double curValue) {
        rawValue = curValue;
        Unit u = getUnit(9);
        if (u != null) {
            curValue = u.convertValue(curValue);
        }
        if (curValue != null && !curValue.equals(this.curValue)) {
            prevValue = this.curValue;
            this.curValue = curValue;
            super.setChanged();
        }
        if (super.hasChanged()) notifyObservers();
    }

    public String getDirection() {
        return curDirection;
    }

    public Double getDirectionAngle() {
        return this.curDirectionAngle;
    }

    public void setDirection(Double pDirection) {
        curDirectionAngle = pDirection;
        setDirectionStr(getDirectionStr(pDirection));
    }

    public void setDirectionStr(String pNewDirection) {
        if (curDirection == null || !pNewDirection.equals(curDirection)) {
            this.curDirection = pNewDirection;
            super.setChanged();
        }
        if (super.hasChanged()) this.notifyObservers();
    }

    private String getDirectionStr(Double pNewDirection) {
        String[] dirs = new String[] {
                "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N"
        };
        // Each of the 16 sectors spans 22.5 degrees around its label, and the 17th entry maps
        // angles that round up to 16 back to N. Examples: 100 / 22.5 = 4.44 rounds to 4, giving
        // "E"; 350 / 22.5 = 15.56 rounds to 16, giving "N".
        return dirs[(int)Math.round(pNewDirection / 22.5)];
    }

    @Override
    public String getValueOfUnit(Unit u) {
        String result = null;
        if (getValue() != null) {
            // Formats the already converted speed to one decimal with the default locale's
            // separator; the result is null when no speed is set.
            result = String.format("%.1f", getValue());
        }
        return result;
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_WIND.list, 0);
    }

    @Override
    protected void recomputeValues() {
        setValue(rawValue);
    }

    @Override
    public void setMultiSensorStringValue(String param, String value) {
        // NOT APPLICABLE
    }

    @Override
    public void setMultiSensorValue(String param, Double value) {
        if (param.equals("wind")) {
            setValue(value);
        }
        if (param.equals("winddirection")) {
            setDirection(value);
        }
    }

    @Override
    public Double getMultiSensorValue(String param) {
        if (param.equals("wind")) {
            return getValue();
        }
        if (param.equals("winddirection")) {
            return getDirectionAngle();
        }
        return null;
    }

    @Override
    public void setMultiSensorUnit(String key, String val) {
        if (key.equals("wind")) {
            updateUnitFromBox(9, val);
        }
    }

    @Override
    public String getMultiSensorUnit(String key) {
        if (key.equals("wind")) {
            return getUnit(9).getValue();
        }
        if (key.equals("winddirection")) {
            // Direction has no unit, so it reports an empty string; unknown keys yield null.
            return "";
        }
        return null;
    }
}
