/*
 * Weight tracker built on ADevFlexFitbitTracker, created with 24, that adds a start weight beside
 * the tracked value. The start weight is converted through the tracker's unit like the main value,
 * and recomputeValues converts its raw input again after the inherited recompute.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

/**
 * Weight tracker device.
 *
 */
public class DevTrackerWeight extends ADevFlexFitbitTracker {
    private Double startWeight;
    private Double rawStartWeight;

    public DevTrackerWeight(IHConnector aConn, String aName) {
        super(aConn, aName, 24);
        startWeight = null;
        rawStartWeight = null;
    }

    @Override
    public String getValueOfUnit(Unit unit) {
        String ret;
        if (getValue() != null) {
            ret = String.format("%.1f", getValue());
        } else {
            ret = null;
        }
        return ret;
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_SCALE.list, 0);
    }

    public Double getStartWeight() { return startWeight; }
    public void setStartWeight(Double startWeight) {
        // Raw input is kept before conversion through trackerUnit; a null or unchanged converted
        // value leaves startWeight as it is.
        this.rawStartWeight = startWeight;

        Unit u = getUnit(trackerUnit);
        if (u != null) {
            startWeight = u.convertValue(startWeight);
        }

        if (startWeight != null && !startWeight.equals(this.startWeight)) {
            this.startWeight = startWeight;
            setChanged();
        }
        if (hasChanged()) {
            notifyObservers();
        }
    }

    @Override
    protected void recomputeValues() {
        // Superclass values are recomputed first, then the stored raw start weight is converted
        // again with the current unit.
        super.recomputeValues();
        setStartWeight(this.rawStartWeight);
    }
}
