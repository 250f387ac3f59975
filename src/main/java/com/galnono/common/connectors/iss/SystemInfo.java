package com.galnono.common.connectors.iss;

/**
 * Contains system info.
 */
public class SystemInfo {
    /**
     * System identifier and the API version as an int.
     */
    public String id;
    public int apiversion;
}
