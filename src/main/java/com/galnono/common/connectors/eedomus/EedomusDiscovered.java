/*
 * Holds the fields for one discovered controller: its name, id, local IP, serial and MAC, a few
 * int settings, and an apiOK flag that starts false.
 */
package com.galnono.common.connectors.eedomus;

// Class
// ================================================================================================
public class EedomusDiscovered {
    // Fields
    // ----------------------------------------
    public String name;
    public int controller_id;
    public int action_error_notif_disable;
    public int action_error_abort;
    public int disable_led;
    public String local_ip;
    public String serial;
    public String mac;
    public boolean apiOK = false;
}
