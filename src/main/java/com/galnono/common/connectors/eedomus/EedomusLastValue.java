/*
 * Reads one device's latest state from a positional list: index 0 is the int device id, index 1 is
 * the value as text, and index 2 is the change time as text, which getLastDateChangeObj turns into
 * a Date.
 */
package com.galnono.common.connectors.eedomus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class EedomusLastValue extends ArrayList<Object> {
    // Fields
    // ----------------------------------------
    private static final long serialVersionUID = 1L;

    // Property access methods
    // ----------------------------------------
    public int getDeviceId() { return (int) this.get(0); }

    public String getLastValue() { return (String) this.get(1); }

    public String getLastDateChange() { return (String) this.get(2); }
    public Date getLastDateChangeObj() {
        String lastDateChange = this.getLastDateChange();
        Date date = null;
        // An empty string or a zero date starting with 0000 gives null without trying to parse.
        if(!lastDateChange.equals("") && !lastDateChange.startsWith("0000")) {
            try {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .parse(lastDateChange);
            } catch (Exception e) {
                // A parse failure is only printed, so the method still returns null.
                e.printStackTrace();
            }
        }
        return date;
    }

}
