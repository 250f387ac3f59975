/*
 * Carries one change event: a timestamp, the id of the device, the name of the property that
 * changed, and its new value as a double.
 */
package com.galnono.common.connectors.hc2;

// Imports
// ================================================================================================
// Nothing

// Class
// ================================================================================================
public class HC2Event {
    // Properties
    // ----------------------------------------
    public long timestamp;
    public int deviceID;
    public String propertyName;
    public double newValue;
}
