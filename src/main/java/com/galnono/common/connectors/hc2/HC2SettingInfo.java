/*
 * Holds the serial number, MAC address and software version strings, plus an authError flag that
 * starts false and stays so unless set elsewhere.
 */
package com.galnono.common.connectors.hc2;

// Imports
// ================================================================================================
// Nothing

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class HC2SettingInfo {
    // Properties
    // ----------------------------------------
    public String serialNumber;
    public String mac;
    public String softVersion;

    public boolean authError = false;
}
