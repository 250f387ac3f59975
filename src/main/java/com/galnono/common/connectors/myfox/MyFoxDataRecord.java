/*
 * One reading for a device: time as text, level and celsius.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxDataRecord {
    public String deviceId;
    public String recordedAt; // datetime
    public Integer level;
    public Double celsius;
}
