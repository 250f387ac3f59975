package com.galnono.common.connectors.eedomus;

import java.util.ArrayList;

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class EedomusLastValues extends ArrayList<EedomusLastValue> {
    // Fields
    // ----------------------------------------
    private static final long serialVersionUID = 1L;
}
