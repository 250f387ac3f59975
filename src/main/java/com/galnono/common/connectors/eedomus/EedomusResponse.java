package com.galnono.common.connectors.eedomus;

// Imports
// ================================================================================================
// Nothing

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class EedomusResponse {
    // Fields
    // ----------------------------------------
    public String success;
}
