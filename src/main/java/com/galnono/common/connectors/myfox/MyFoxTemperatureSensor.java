/*
 * Device subtype with last temperature and when it was taken.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxTemperatureSensor extends MyFoxDevice {
    public String lastTemperatureAt; // datetime
    public Double lastTemperature;
}
