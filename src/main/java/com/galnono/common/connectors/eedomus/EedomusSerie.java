package com.galnono.common.connectors.eedomus;

import java.util.List;

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class EedomusSerie {
    // Properties
    // ----------------------------------------
    public List<EedomusData> data;
}
