/*
 * Holds one refresh result: a timestamp, an int named last, and the list of changed states as
 * HC2Status maps.
 */
package com.galnono.common.connectors.hc2;

import java.util.ArrayList;

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class HC2RefreshStates {

    // Properties
    // ----------------------------------------
    public long timestamp;
    public int last;
    public ArrayList<HC2Status> changes;
}
