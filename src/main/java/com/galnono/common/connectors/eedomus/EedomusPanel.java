/*
 * Describes one panel by its id, name, image and type string, and lists the ids of the widgets on
 * it in widgetList.
 */
package com.galnono.common.connectors.eedomus;

// Imports
// ================================================================================================
// Nothing

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class EedomusPanel {
    // Properties
    // ----------------------------------------
    public int panel_id;
    public String name;
    public String img;
    public int[] widgetList;
    public String panel_type_id;
}
