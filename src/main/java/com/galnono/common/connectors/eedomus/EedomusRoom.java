package com.galnono.common.connectors.eedomus;

import java.util.ArrayList;

// Class
// ================================================================================================
// A room as the box lists it: a JSON array [id, name].
@SuppressWarnings("UnusedDeclaration")
public class EedomusRoom extends ArrayList<Object> {
    // Fields
    // ----------------------------------------
    private static final long serialVersionUID = 1L;

    // Methods
    // ----------------------------------------
    public int getId() {
        Object id = this.get(0);
        return (id instanceof Number) ? ((Number) id).intValue() : Integer.parseInt(String.valueOf(id).trim());
    }

    public String getName() { return (this.size() > 1 && this.get(1) != null) ? String.valueOf(this.get(1)) : ""; }
}
