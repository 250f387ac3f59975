/*
 * Treats a string-keyed map as a status record, reading the id entry as an int and any other key
 * as text. HC2Properties extends it, and HC2RefreshStates keeps a list of them.
 */
package com.galnono.common.connectors.hc2;

import com.galnono.common.IHUtils;

import java.util.HashMap;

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class HC2Status extends HashMap<String, Object> {
    // Fields
    // ----------------------------------------
    private static final String TAG = "IH_HC2Status";

    // Property access methods
    // ----------------------------------------
    public int getDeviceId() {
        Object fr = this.get("id");
        // A missing id gives -1; an id that is present must be an Integer, or the cast throws.
        if(fr != null) return (Integer)fr;
        else return -1;
    }
    public String getValue(String key) {
        String val = null;
        Object fr = this.get(key);
        if(fr != null) {
            // Integers and other objects both become their text form; a missing key returns null,
            // not an empty string.
            if (fr instanceof Integer)
                val = String.valueOf((Integer) fr);
            else {
                try {
                    val = String.valueOf(fr);
                } catch (Exception e) {
                    IHUtils.logWarning(TAG, "Error decoding value " + fr);
                    val = "";
                }
            }
        }
        return val;
    }
}
