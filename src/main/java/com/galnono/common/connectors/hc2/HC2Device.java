/*
 * Describes one device by its id, name, room id, type and base type, enabled and visible flags, a
 * property map, and an action map that hasAction queries.
 */
package com.galnono.common.connectors.hc2;

// Imports
// ================================================================================================
// Nothing

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class HC2Device {
    // Properties
    // ----------------------------------------
    public int id;
    public String name;
    public int roomID;
    public String type;
    public String baseType;
    public boolean enabled;
    public boolean visible;
    public HC2Properties properties;
    public HC2Actions actions;

    /**
     * A null actions map gives false, so a device without actions reports no action.
     */
    public boolean hasAction(String action) {
        return actions != null && actions.containsKey(action);
    }
}
