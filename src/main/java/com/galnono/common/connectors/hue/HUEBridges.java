package com.galnono.common.connectors.hue;

import java.util.ArrayList;

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class HUEBridges extends ArrayList<HUEBridge> { }
