/*
 * Models a thermostat with a current temperature converted through unit 1, up to two setpoints,
 * and a mode, fan and energy setting, each picked by id from a map of CustomAction entries.
 * Connector updates arrive through setCurTemp and the setSetPoint, setMode, setFan and setEnergy
 * setters, which take a new setpoint, mode, fan or energy only when changedByBox() allows it. The
 * FromUI methods store the choice locally with fromUI set and push it to the connector through the
 * matching thermostat handler interface. setParam loads the capability flags and the min, max and
 * step values.
 */
package com.galnono.common.devices;

import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IThermostatEnergyHandler;
import com.galnono.common.connectors.interfaces.IThermostatFanHandler;
import com.galnono.common.connectors.interfaces.IThermostatHandler;
import com.galnono.common.connectors.interfaces.IThermostatModeHandler;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;
import com.galnono.common.persist.AnalyticsTracker;

import java.util.HashMap;

public class DevThermostat extends ADevSensor implements ISimpleSensorDevice {

    private static final String TAG = "IH_DevThermostat";

    /**
     * Capability flags, all false until set through the setters or setParam; dual setpoints gate
     * slot 1, and the fan and energy flags gate sending those choices to the connector.
     */
    private boolean isDualSetPointsCapable;
    private boolean isModeCapable;
    private boolean isFanCapable;
    private boolean isEnergyCapable;

    /**
     * Two setpoint slots, index 0 and 1; indexes outside 0..1 are ignored by the setters and read
     * back as null.
     */
    private Double[] setPoint;
    private Double curTemp;
    /**
     * Unconverted last temperature input, replayed by recomputeValues after a unit change.
     */
    private Double rawTemp;
    private Double maxVal;
    private Double minVal;
    private Integer curSetPointIndex;
    private String curModeId;
    private String curFan;
    private String curEnergy;
    private Double mStep;

    private HashMap<String, CustomAction> availableModes;
    private HashMap<String, CustomAction> availableEnergy;
    private HashMap<String, CustomAction> availableFan;

    public DevThermostat(IHConnector aConn, String aName)
    {
        super(aConn, aName);
        isDualSetPointsCapable = false;
        isModeCapable = false;
        isFanCapable = false;
        isEnergyCapable = false;
        setPoint = new Double[2];
        setPoint[0] = setPoint[1] = null;
        curSetPointIndex = null;
        curModeId = null;
        curFan = null;
        curEnergy = null;
        // Defaults are step 0.5 and range 9.0 to 32.0, all replaceable through setParam or the
        // setters.
        mStep = 0.5;
        curTemp = null;
        rawTemp = null;
        maxVal = 32.0;
        minVal = 9.0;
        addUnit(1);

        setType(1);
        availableModes = new HashMap<String,CustomAction>();
        availableEnergy = new HashMap<String,CustomAction>();
        availableFan = new HashMap<String,CustomAction>();
    }

    /**
     * Without dual setpoints this always answers 0, whatever index is stored.
     */
    public Integer getCurSetPointIndex() {
        return isDualSetPointsCapable() ? curSetPointIndex : 0;
    }

    public void setCurSetPointIndex(Integer newSetPointIndex) {
        // Only a switch between two non-null indexes flags a change, so the first assignment from
        // null is stored without notifying unless the flag is already set.
        if (curSetPointIndex != null && newSetPointIndex != null && !curSetPointIndex.equals(newSetPointIndex)) {
            setChanged();
        }
        curSetPointIndex = newSetPointIndex;
        if (hasChanged()) {
            notifyObservers();
        }
    }

    public Double getStep() {
        return mStep;
    }

    public Double getMinVal() {
        return minVal;
    }

    public Double getMaxVal() {
        return maxVal;
    }

    public void setStep(Double v) {
        mStep = v;
    }

    public void setMinVal(Double v) {
        minVal = v;
    }

    public void setMaxVal(Double v) {
        maxVal = v;
    }

    public Double getSetPoint() { return getSetPoint(0); }
    public Double getSetPoint(int sp) {
        Double v = null;
        // Only slots 0 and 1 exist; any other index returns null.
        if (sp >= 0 && sp <= 1) {
            v = setPoint[sp];
        }
        return v;
    }
    /**
     * These overloads default to slot 0 and fromUI false, so their values are accepted only when
     * changedByBox() allows it.
     */
    public void setSetPoint(Double v) { setSetPoint(v, false); }
    public void setSetPoint(Double v, boolean fromUI) { setSetPoint(0, v, fromUI); }
    public void setSetPoint(int sp, Double v) { setSetPoint(sp, v, false); }
    public void setSetPoint(int sp, Double v, boolean fromUI)
    {
        IHUtils.logDebug(TAG, "setting setpoint "+sp+" : "+v);
        if (sp >= 0 && sp <= 1) {
            // A non-null value that differs from the stored one is taken when it comes from the UI
            // or when the inherited changedByBox() check allows it; otherwise the setpoint is left
            // unchanged.
            if (v != null && !v.equals(setPoint[sp]) && fromUI) {
                setPoint[sp] = v;
                setChanged();
            } else if (v != null && !v.equals(setPoint[sp]) && changedByBox()) {
                setPoint[sp] = v;
                setChanged();
            }
            if (hasChanged()) {
                notifyObservers();
            }
        }
    }

    public void setSetPointFromUI(int sp, Double v)
    {
        IHUtils.logDebug(TAG, "New setpoint "+sp+" : "+v);
        // The value goes to the connector first and is then stored with fromUI true, so the local
        // copy is updated even when the send returns false or the slot is not sent at all.
        sendSetPointToBox(sp, v);
        setSetPoint(sp, v, true);
        changedByUI();
    }

    public void setModeFromUI(CustomAction newMode)
    {
        IHUtils.logDebug(TAG, "New Mode : "+newMode.getName());
        // Same order as setpoints, send then store; newMode must not be null since its name is
        // logged first.
        sendModeToBox(newMode);
        setMode(newMode.getId(), true);
        changedByUI();
    }

    public void setEnergyFromUI(CustomAction newEnergy)
    {
        IHUtils.logDebug(TAG, "New EnergyMode : "+newEnergy.getId());
        // Unlike setpoints and mode, the local value and changedByUI() come before the send, and
        // the send is skipped unless isEnergyCapable is set.
        setEnergy(newEnergy.getId(), true);
        changedByUI();
        sendEnergyToBox(newEnergy);
    }

    public void setFanFromUI(CustomAction newFanMode)
    {
        IHUtils.logDebug(TAG, "New FanMode : "+newFanMode.getId());
        // Stored locally before sending; the send happens only when isFanCapable is set.
        setFan(newFanMode.getId(), true);
        changedByUI();
        sendFanToBox(newFanMode);
    }

    public Double getCurTemp() { return curTemp; }
    public void setCurTemp(Double temp)
    {
        // Raw input is kept before conversion through unit 1; a null temperature is recorded as
        // raw but never replaces curTemp.
        rawTemp = temp;

        Unit u = getUnit(1);
        if (u != null) {
            temp = u.convertValue(temp);
        }

        IHUtils.logDebug(TAG, "setting curtemp : "+temp);
        if (temp != null && !temp.equals(curTemp)) {
            curTemp = temp;
            setChanged();
        }
        if (hasChanged()) {
            notifyObservers();
        }
    }

    public HashMap<String, CustomAction> getAvailableModes() {
        return availableModes;
    }
    public HashMap<String, CustomAction> getAvailableFan() {
        return availableFan;
    }
    public HashMap<String, CustomAction> getAvailableEnergy() {
        return availableEnergy;
    }

    /**
     * Replaces the map reference itself, so later addAvailableMode calls write into the supplied
     * map.
     */
    public void setAvailableModes(HashMap<String, CustomAction> newModes) {
        availableModes = newModes;
    }

    public void addAvailableMode(String modeId, String modeName) {
        CustomAction newAction = new CustomAction(modeId, modeName);
        // An id already present is replaced by the new CustomAction.
        availableModes.put(modeId, newAction);
    }

    public void addAvailableFan(String fanMode, String fanModeName) {
        CustomAction newAction = new CustomAction(fanMode, fanModeName);
        availableFan.put(fanMode, newAction);
    }

    public void addAvailableEnergy(String energyMode, String energyModeName) {
        CustomAction newAction = new CustomAction(energyMode, energyModeName);
        availableEnergy.put(energyMode, newAction);
    }

    public boolean isModeCapable() {
        return isModeCapable;
    }
    public void setModeCapable(boolean modeCapable) {
        this.isModeCapable = modeCapable;
    }

    public boolean isDualSetPointsCapable() {
        return isDualSetPointsCapable;
    }
    public void setDualSetPointsCapable(boolean dualCapable) {
        this.isDualSetPointsCapable = dualCapable;
    }

    public boolean isFanCapable() {
        return isFanCapable;
    }
    public void setFanCapable(boolean fanCapable) {
        this.isFanCapable = fanCapable;
    }

    public boolean isEnergyCapable() {
        return isEnergyCapable;
    }
    public void setEnergyCapable(boolean energyCapable) {
        this.isEnergyCapable = energyCapable;
    }


    public void setMode(String newModeId) { setMode(newModeId, false); }
    public void setMode(String newModeId, boolean fromUI) {
        IHUtils.logDebug(TAG, "setting mode : "+newModeId);
        // newModeId must be non-null since equals is called on it; acceptance follows the same
        // fromUI or changedByBox() rule as setpoints.
        if (!newModeId.equals(curModeId) && fromUI) {
            curModeId = newModeId;
            setChanged();
        } else if (!newModeId.equals(curModeId) && changedByBox()) {
            curModeId = newModeId;
            setChanged();
        }
        if (hasChanged()) {
            notifyObservers();
        }
    }
    public CustomAction getMode()
    {
        // Null when no mode is set or the current id has no entry in availableModes.
        return (availableModes.get(curModeId));
    }

    public void setEnergy(String newEnergyId) { setEnergy(newEnergyId, false); }
    public void setEnergy(String newEnergyId, boolean fromUI) {
        IHUtils.logDebug(TAG, "setting energy : "+newEnergyId);
        // Same rule as setMode; a null id throws NullPointerException.
        if (!newEnergyId.equals(curEnergy) && fromUI) {
            curEnergy = newEnergyId;
            setChanged();
        } else if (!newEnergyId.equals(curEnergy) && changedByBox()) {
            curEnergy = newEnergyId;
            setChanged();
        }
        if (hasChanged()) {
            notifyObservers();
        }
    }
    public CustomAction getEnergy()
    {
        return (availableEnergy.get(curEnergy));
    }

    public void setFan(String newFanModeId) { setFan(newFanModeId, false); }
    public void setFan(String newFanModeId, boolean fromUI) {
        IHUtils.logDebug(TAG, "setting fan : "+newFanModeId);
        // Same acceptance rule as setMode.
        if (!newFanModeId.equals(curFan) && fromUI) {
            curFan = newFanModeId;
            setChanged();
        } else if (!newFanModeId.equals(curFan) && changedByBox()) {
            curFan = newFanModeId;
            setChanged();
        }
        if (hasChanged()) {
            notifyObservers();
        }
    }
    public CustomAction getFan()
    {
        return (availableFan.get(curFan));
    }


    private boolean sendSetPointToBox(int sp, Double v)
    {
        boolean ret = false;
        // Slot 0 is always eligible and slot 1 only with dual setpoints; the connector must pass
        // checkConnector for IThermostatHandler, and the call is tracked before sending. Returns
        // false when nothing was sent.
        if (sp == 0 || (sp == 1 && isDualSetPointsCapable)) {
            if (checkConnector(IThermostatHandler.class)) {
                AnalyticsTracker.getInstance().trackThermostat(this);
                ret = ((IThermostatHandler) mConn).setThermostatSetPoint(this, sp, v);
            }
        }
        return ret;
    }

    private boolean sendModeToBox(CustomAction action)
    {
        boolean ret = false;
        // No capability flag is checked for modes, only the connector's support for
        // IThermostatModeHandler.
        if (checkConnector(IThermostatModeHandler.class)) {
            AnalyticsTracker.getInstance().trackThermostat(this);
            ret = ((IThermostatModeHandler) mConn).setThermostatMode(this, action);
        }
        return ret;
    }

    private boolean sendEnergyToBox(CustomAction action)
    {
        boolean ret = false;
        if (checkConnector(IThermostatEnergyHandler.class) && isEnergyCapable) {
            AnalyticsTracker.getInstance().trackThermostat(this);
            ret = ((IThermostatEnergyHandler) mConn).setThermostatEnergyMode(this, action);
        }
        return ret;
    }

    private boolean sendFanToBox(CustomAction action)
    {
        boolean ret = false;
        if (checkConnector(IThermostatFanHandler.class) && isFanCapable) {
            AnalyticsTracker.getInstance().trackThermostat(this);
            ret = ((IThermostatFanHandler) mConn).setThermostatFanMode(this, action);
        }
        return ret;
    }

    @Override
    public String getValueOfUnit(Unit unit)
    {
        // String.valueOf on a null temperature yields the text "null" rather than null.
        return String.valueOf(getCurTemp());
    }

    @Override
    public int getDefaultDeviceIcon()
    {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_THERMOSTAT.list, 0);
    }

    @Override
    protected void recomputeValues() {
        // Replays the raw temperature so it is converted with the current unit.
        this.setCurTemp(this.rawTemp);
    }

    // ISimpleSensorDevice part
    @Override
    public void setSensorValue(Double val) { setCurTemp(val); }

    @Override
    public Double getSensorValue() { return getCurTemp(); }

    @Override
    public void setSensorUnit(String aUnit) {
        updateUnitFromBox(1, aUnit);
    }
    @Override
    public String getSensorUnit() {
        return getUnit(1).getValue();
    }

    //Specific part
    @Override
    public void setParam(String key, String value) {
        // A null key or value skips both the local handling and the superclass.
        if (key != null && value != null) {
            if (key.equals("isDualSetPointsCapable")) {
                // Only the exact text "true" enables dual setpoints; anything else disables them.
                this.setDualSetPointsCapable(value.equals("true"));
            } else if (key.equals("minVal")) {
                // Numbers are parsed with Double.parseDouble, so malformed text throws
                // NumberFormatException; min and max are assigned without notifying observers.
                this.minVal = Double.parseDouble(value);
            } else if (key.equals("maxVal")) {
                this.maxVal = Double.parseDouble(value);
            } else if (key.equals("stepVal")) {
                this.setStep(Double.parseDouble(value));
            }
            // Every key, including those handled above, is also passed on to the superclass.
            super.setParam(key, value);
        }
    }

    @Override
    public String getParam(String key) {
        String ret = null;
        if (key != null && key.equals("isDualSetPointsCapable")) {
            ret = this.isDualSetPointsCapable() ? "true" : "false";
        } else if (key != null && key.equals("stepVal")) {
            // The step is written back with Double.toString, e.g. 0.5 gives "0.5"; minVal and
            // maxVal are left to the superclass.
            ret = this.getStep().toString();
        } else {
            ret = super.getParam(key);
        }
        return ret;
    }
}
