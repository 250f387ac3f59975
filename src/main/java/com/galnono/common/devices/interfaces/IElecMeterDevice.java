/*
 * Gets and sets a device's current electrical power reading as a Double.
 */
package com.galnono.common.devices.interfaces;

public interface IElecMeterDevice {
    Double getCurPower();
    void setCurPower(Double value);
}
