/*
 * Aggregates a plant monitor. It holds three readings (temperature, hygro, luminosity) converted
 * through units 1, 4 and 13, and six advice slots filled by type from a list of PlantAdvice. It
 * also keeps plain metadata about the attached sensor and its transmissions. setSensorValues and
 * setAdvices each update only what differs and notify observers once at the end. recomputeValues
 * replays the stored raw readings through the units, while the metadata setters store values
 * without notifying.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

import java.util.ArrayList;
import java.util.Date;

public class DevPlant extends ADevSensor {
    /**
     * Type codes matched against PlantAdvice.getType() in setAdvices to pick the slot.
     */
    public static final int WATER_INFO = 1;
    public static final int MIST_INFO = 2;
    public static final int FERTILIZER_INFO = 3;
    public static final int TEMP_INFO = 4;
    public static final int LUM_INFO = 5;
    public static final int CALIBRATE_INFO = 6;

    /**
     * Each slot holds the latest differing advice of its type and stays null until one arrives.
     */
    private PlantAdvice waterAdvice;
    private PlantAdvice mistAdvice;
    private PlantAdvice fertilizerAdvice;
    private PlantAdvice tempAdvice;
    private PlantAdvice luminosityAdvice;
    private PlantAdvice calibrateAdvice;

    /**
     * Descriptive sensor data; changing it does not mark the device as changed.
     */
    private String sensorAttached = null;
    private Date associatedSince = null;
    private Date lastTransmission = null;
    private Date nextTransmission = null;

    /**
     * Current converted readings; each stays null until a non-null value passes through
     * setSensorValues.
     */
    private Double curTValue;
    private Double curHValue;
    private Double curLValue;

    /**
     * Readings as received, before unit conversion, replayed by recomputeValues.
     */
    private Double rawTValue;
    private Double rawHValue;
    private Double rawLValue;


    public PlantAdvice getCalibrateAdvice() {
        return calibrateAdvice;
    }
    public PlantAdvice getWaterAdvice() {
        return waterAdvice;
    }
    public PlantAdvice getMistAdvice() {
        return mistAdvice;
    }
    public PlantAdvice getFertilizerAdvice() {
        return fertilizerAdvice;
    }
    public PlantAdvice getTempAdvice() {
        return tempAdvice;
    }
    public PlantAdvice getLuminosityAdvice() {
        return luminosityAdvice;
    }

    public Double getTempValue() {
        return curTValue;
    }
    public Double getHygroValue() {
        return curHValue;
    }
    public Double getLminosityValue() {
        return curLValue;
    }

    public String getSensorAttached() {
        return sensorAttached;
    }

    public void setSensorAttached(String sensorAttached) {
        this.sensorAttached = sensorAttached;
    }

    public Date getAssociatedSince() {
        return associatedSince;
    }

    public void setAssociatedSince(Date associatedSince) {
        this.associatedSince = associatedSince;
    }

    public Date getLastTransmission() {
        return lastTransmission;
    }

    public void setLastTransmission(Date lastTransmission) {
        this.lastTransmission = lastTransmission;
    }

    public Date getNextTransmission() {
        return nextTransmission;
    }

    public void setNextTransmission(Date nextTransmission) {
        this.nextTransmission = nextTransmission;
    }

    public DevPlant(IHConnector container, String id) {
        super(container, id);

        // In setSensorValues, unit 1 converts temperature, unit 4 converts hygro and unit 13
        // converts luminosity.
        this.addUnit(1);
        this.addUnit(4);
        this.addUnit(13);
        this.addUnit(14);
    }

    @Override
    public String getValueOfUnit(Unit unitCode) {
        String value = null;
        // Codes 1, 4 and 13 map to the temperature, hygro and luminosity readings as full decimal
        // strings. Any other code, or a missing reading, gives null.
        switch (unitCode.getCode()) {
            case 1:
                value = (getTempValue() == null) ? null : String.valueOf(getTempValue());
                break;
            case 4:
                value = (getHygroValue() == null) ? null : String.valueOf(getHygroValue());
                break;
            case 13:
                value = (getLminosityValue() == null) ? null : String.valueOf(getLminosityValue());
                break;
        }
        return value;
    }

    /**
     * Each reading is handled on its own: a null or unchanged converted value keeps the old one
     * without blocking the others, and observers are notified at most once per call. For example,
     * (20.0, null, 300.0) over (20.0, 40.0, 250.0) changes only luminosity.
     */
    public void setSensorValues(Double newTValue, Double newHValue, Double newLValue) {
        // The raw value is stored even when null, so a later recompute leaves that reading as it
        // is.
        rawTValue = newTValue;
        Unit unit = getUnit(1);
        if (unit != null) {
            newTValue = unit.convertValue(newTValue);
        }
        if ((newTValue != null) && (!newTValue.equals(curTValue))) {
            curTValue = newTValue;
            this.setChanged();
        }

        rawHValue = newHValue;
        unit = getUnit(4);
        if (unit != null) {
            newHValue = unit.convertValue(newHValue);
        }
        if ((newHValue != null) && (!newHValue.equals(curHValue))) {
            curHValue = newHValue;
            this.setChanged();
        }

        rawLValue = newLValue;
        unit = getUnit(13);
        if (unit != null) {
            newLValue = unit.convertValue(newLValue);
        }
        if ((newLValue != null) && (!newLValue.equals(curLValue))) {
            curLValue = newLValue;
            this.setChanged();
        }

        if (this.hasChanged()) {
            notifyObservers();
        }
    }

    /**
     * Advices are routed by type and unknown types are skipped; if the list holds two advices of
     * one type, the later one wins.
     */
    public void setAdvices(ArrayList<PlantAdvice> advices) {
        for (PlantAdvice advice:advices) {
            switch (advice.getType()) {
                case WATER_INFO:
                    // Comparing the new advice against the slot works while the slot is still
                    // null, since equals returns false for null.
                    if (!advice.equals(waterAdvice)) {
                        this.waterAdvice = advice;
                        this.setChanged();
                    }
                    break;
                case MIST_INFO:
                    if (!advice.equals(mistAdvice)) {
                        this.mistAdvice = advice;
                        this.setChanged();
                    }
                    break;
                case FERTILIZER_INFO:
                    if (!advice.equals(fertilizerAdvice)) {
                        this.fertilizerAdvice = advice;
                        this.setChanged();
                    }
                    break;
                case TEMP_INFO:
                    if (!advice.equals(tempAdvice)) {
                        this.tempAdvice = advice;
                        this.setChanged();
                    }
                    break;
                case LUM_INFO:
                    if (!advice.equals(luminosityAdvice)) {
                        this.luminosityAdvice = advice;
                        this.setChanged();
                    }
                    break;
                case CALIBRATE_INFO:
                    if (!advice.equals(calibrateAdvice)) {
                        this.calibrateAdvice = advice;
                        this.setChanged();
                    }
                    break;
            }
        }

        if (this.hasChanged()) {
            notifyObservers();
        }
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_PLANT.list, 0);
    }

    @Override
    protected void recomputeValues() {
        // Replays the last raw inputs so the current readings reflect the units' present
        // conversion.
        setSensorValues(rawTValue, rawHValue, rawLValue);
    }

    /**
     * Value object for one advice: its type code, a pending flag and the advice text.
     */
    public class PlantAdvice {
        private int type;
        private boolean pending;
        private String advice;

        public PlantAdvice(int type, boolean pending, String advice) {
            this.type = type;
            this.pending = pending;
            this.advice = advice;
        }

        public int getType() {
            return type;
        }

        public boolean isPending() {
            return pending;
        }

        public String getAdvice() {
            return advice;
        }

        /**
         * Equal when the type, pending flag and text all match, with two null texts counting as
         * equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj != null) {
                if (obj instanceof PlantAdvice) {
                    return (((PlantAdvice)obj).getType() == type) &&
                            (((PlantAdvice)obj).isPending() == pending) &&
                            ((advice == null) ? ((PlantAdvice)obj).getAdvice() == null
                                    : advice.equals(((PlantAdvice)obj).getAdvice()));
                }
            }
            return false;
        }
    }
}
