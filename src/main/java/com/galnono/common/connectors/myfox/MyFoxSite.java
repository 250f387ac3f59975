/*
 * Describes one site: label, identifier, brand, timezone and a count per device category. The
 * count fields are primitive ints, so a count that is never set reads as zero, not null.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxSite {
    public String label;
    public String siteId;
    public String brand;
    public String AXA;
    public String timezone;
    public int cameraCount;
    public int deviceStateCount;
    public int deviceTemperatureCount;
    public int deviceLightCount;
    public int gateCount;
    public int heaterCount;
    public int moduleCount;
    public int scenarioCount;
    public int deviceDetectorCount;
    public int shutterCount;
    public int socketCount;
}
