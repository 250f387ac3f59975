package com.galnono.common.connectors.hc2;

// Imports
// ================================================================================================
// Nothing

// Class
// ================================================================================================
public class HC2Properties extends HC2Status {
}
