/*
 * Maps a room's numeric id to its name; HC2Device and HC2Scene each carry a roomID field of the
 * same type.
 */
package com.galnono.common.connectors.hc2;

// Imports
// ================================================================================================
// Nothing

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class HC2Room {
    // Properties
    // ----------------------------------------
    public int id;
    public String name;

}
