/*
 * Wraps one chart point decoded as a positional list, with index 0 as the x value and index 1 as
 * the y value, and returns each as a fixed numeric type.
 */
package com.galnono.common.connectors.eedomus;

import java.util.ArrayList;

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class EedomusData extends ArrayList<Object> {
    // Fields
    // ----------------------------------------
    private static final long serialVersionUID = 1L;

    // Methods
    // ----------------------------------------
    public Long getX() {
        // A Double x is truncated toward zero; any other type, including Integer, gives 0.
        if(this.get(0) instanceof Double) return ((Double)this.get(0)).longValue();
        if(this.get(0) instanceof Long) return (Long)this.get(0);
        return 0L;
    }
    public Double getY() {
        Object o = this.get(1);
        // An Integer y is widened; any type other than Integer or Double gives 0.
        if(o instanceof Integer) return ((Integer)this.get(1)).doubleValue();
        if(o instanceof Double) return (Double)this.get(1);
        return 0D;
    }
}
