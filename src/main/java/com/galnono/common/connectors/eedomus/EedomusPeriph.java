/*
 * Holds one peripheral as decoded: its controller, module and parent ids, room, type, current
 * value with unit and change time, several int status flags, and nested value and macro lists.
 * getName picks the label to show.
 */
package com.galnono.common.connectors.eedomus;

import java.util.List;

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class EedomusPeriph {
    // Properties
    // ----------------------------------------
    public int controller_id;
    public int controller_module_id;
    public int parent_controller_module_id;
    public String type;
    public String params;
    public String alias;
    public int module_id;
    public String custom_name;
    public int room_id;
    public String value_type;
    public String value_unit;
    public String last_value;
    public String last_value_change;
    public String default_image;
    public String last_action;
    public String module_name;
    public int action;
    public int battery_alert;
    public int error;
    public int hidden;
    public int hide_periph_config;
    public int utilisation_id;
    public String sub_type;
    public String active_macro;
    public int active;

    public List<EedomusValueList> value_list;
    public List<EedomusMacro> macro_list;

    /**
     * Falls back to module_name when custom_name is null, empty or only whitespace; for example,
     * custom_name "  " with module_name "Lamp" gives "Lamp".
     */
    public String getName() { String r = custom_name; if(custom_name == null || custom_name.trim().equals("")) r = module_name; return r; }
}
