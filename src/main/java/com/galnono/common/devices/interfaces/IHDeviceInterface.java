package com.galnono.common.devices.interfaces;

public interface IHDeviceInterface {
    // Interface for marking specific device aspects that an object provides
}
