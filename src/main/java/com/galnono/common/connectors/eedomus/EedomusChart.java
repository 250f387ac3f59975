package com.galnono.common.connectors.eedomus;

import java.util.List;

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class EedomusChart {
    // Properties
    // ----------------------------------------
    public List<EedomusSerie> series;
}
