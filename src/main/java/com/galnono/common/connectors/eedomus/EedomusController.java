package com.galnono.common.connectors.eedomus;

import java.util.ArrayList;

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class EedomusController extends ArrayList<Object> {
    // Fields
    // ----------------------------------------
    private static final long serialVersionUID = 1L;

    // Methods
    // ----------------------------------------
    public int getId() { return (int)this.get(0); }
}
