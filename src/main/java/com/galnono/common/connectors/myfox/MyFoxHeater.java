/*
 * Device subtype with mode label, state label and last temperature.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxHeater extends MyFoxDevice {
    public String modeLabel;
    public String stateLabel;
    public Double lastTemperature;
}
