package com.galnono.common.connectors.hc2;

import java.util.HashMap;

// Class
// ================================================================================================
public class HC2Actions extends HashMap<String, Object> {
}
