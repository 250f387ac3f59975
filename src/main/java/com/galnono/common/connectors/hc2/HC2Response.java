/*
 * Wraps a reply with an int id and a nested HC2Result, whose single field is an int named result.
 */
package com.galnono.common.connectors.hc2;

// Imports
// ================================================================================================
// Nothing

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class HC2Response {
    // Properties
    // ----------------------------------------
    public int id;
    public HC2Result result;
}
