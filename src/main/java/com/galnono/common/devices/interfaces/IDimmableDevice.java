/*
 * Contract for a dimmable device: reading and setting a dim level, with variants for values from
 * the UI and an optional push to the box, plus step size and dim-to-status linking.
 */
package com.galnono.common.devices.interfaces;

public interface IDimmableDevice extends IHDeviceInterface{

    int getDefaultDeviceIcon();

    Integer getDimValue();
    void setDimValue(Integer value);
    void setDimValue(Integer value, boolean pushToBox);
    void setDimValueFromUI(Integer value);
    void setStepValue(double value);
    double getStepValue();
    void setLinkDimToStatus(boolean value);
    boolean isLinkDimToStatus();

    /**
     * Send the given dim value to the box
     */
    public boolean sendDimlevelToBox(final Integer value);
}
