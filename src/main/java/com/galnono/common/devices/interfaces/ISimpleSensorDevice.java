/*
 * Gets and sets a single sensor's numeric value and its unit string.
 */
package com.galnono.common.devices.interfaces;

public interface ISimpleSensorDevice extends IHDeviceInterface{
    String getSensorUnit();
    Double getSensorValue();
    void setSensorUnit(String value);
    void setSensorValue(Double value);
}
