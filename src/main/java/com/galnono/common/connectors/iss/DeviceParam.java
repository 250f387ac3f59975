/*
 * One device parameter: key and value strings, a unit and a graphable flag.
 */
package com.galnono.common.connectors.iss;

public class DeviceParam {
    public String key;
    public String value;
    public String unit;
    public boolean graphable;
}
