/*
 * Describes one scene by its id, name and room id, plus enabled and visible flags, matching the
 * same fields on HC2Device.
 */
package com.galnono.common.connectors.hc2;

// Imports
// ================================================================================================
// Nothing

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class HC2Scene {
    // Properties
    // ----------------------------------------
    public int id;
    public String name;
    public int roomID;
    public boolean enabled;
    public boolean visible;
}
