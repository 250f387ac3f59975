/*
 * Holds integer version and load counters, an optional mode, and lists of devices and scenes. Mode
 * is an Integer, so it can be null.
 */
package com.galnono.common.connectors.vera;

import java.util.List;

public class LuStatus2Response {
    public int DataVersion;
    public int UserData_DataVersion;
    public int LoadTime;
    public Integer Mode;
    public List<VeraDevice> devices;    
    public List<VeraScene> scenes;
}
