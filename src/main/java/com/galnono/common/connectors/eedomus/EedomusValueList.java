package com.galnono.common.connectors.eedomus;

import java.util.ArrayList;

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class EedomusValueList extends ArrayList<Object> {
    // Fields
    // ----------------------------------------
    private static final long serialVersionUID = 1L;

}
