/*
 * Describes the user by an id, a name and a useOptionalArmPin flag, and fills the user field of
 * HC2Definitions.
 */
package com.galnono.common.connectors.hc2;

// Imports
// ================================================================================================
// Nothing

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class HC2User {
    // Properties
    // ----------------------------------------
    public int id;
    public String name;
    public boolean useOptionalArmPin;
}
