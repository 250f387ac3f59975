/*
 * Describes one bridge by its id, internal IP address, MAC address and name; HUEBridges is a list
 * of these.
 */
package com.galnono.common.connectors.hue;

// Imports
// ================================================================================================
// Nothing

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class HUEBridge {
    // Fields
    // ----------------------------------------
    public String id;
    public String internalipaddress;
    public String macaddress;
    public String name;
}
