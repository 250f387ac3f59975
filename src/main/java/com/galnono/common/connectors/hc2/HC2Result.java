package com.galnono.common.connectors.hc2;

// Imports
// ================================================================================================
// Nothing

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class HC2Result {
    // Properties
    // ----------------------------------------
    public int result;

}
