/*
 * Labelled item extended with device id, model id and model label.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxDevice extends MyFoxItem {
    public String deviceId;
    public String modelId;
    public String modelLabel;
}
