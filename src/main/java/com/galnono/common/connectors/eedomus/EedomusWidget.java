/*
 * Records one widget placed on a panel, pointing through panel_id to a panel and through its
 * module and wizard ids to what it shows, with a type and a params string.
 */
package com.galnono.common.connectors.eedomus;

// Imports
// ================================================================================================
// Nothing

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class EedomusWidget {
    // Properties
    // ----------------------------------------
    public int user_widget_id;
    public int controller_module_id;
    public int controller_wizard_id;
    public int panel_id;
    public String type;
    public String params;
}
