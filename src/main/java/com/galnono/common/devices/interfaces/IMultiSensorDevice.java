/*
 * Reads and writes the values and units of a multi-sensor device, each keyed by an object id
 * string.
 */
package com.galnono.common.devices.interfaces;

public interface IMultiSensorDevice extends IHDeviceInterface{
    String getMultiSensorUnit(String objId);
    Double getMultiSensorValue(String objId);
    void setMultiSensorUnit(String objId, String value);
    void setMultiSensorValue(String objId, Double value);
    void setMultiSensorStringValue(String unit, String value);
}
