/*
 * Bundles the user, scenes, devices and rooms into one object, with jsonContent kept as a separate
 * string field.
 */
package com.galnono.common.connectors.hc2;

import java.util.ArrayList;

// Class
// ================================================================================================
public class HC2Definitions {
    // Properties
    // ----------------------------------------
    public HC2User user;
    public ArrayList<HC2Scene> scenes;
    public ArrayList<HC2Device> devices;
    public ArrayList<HC2Room> rooms;

    public String jsonContent;
}
