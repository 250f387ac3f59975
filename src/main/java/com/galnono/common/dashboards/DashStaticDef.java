/*
 * Holds one dashboard page definition for Jackson serialization: its layout class name, title,
 * background image or color, and its widget definitions keyed by slot. It can deep-copy itself
 * into a new page with a fresh id.
 */
package com.galnono.common.dashboards;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galnono.common.Utils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;

public class DashStaticDef {
    public int index = -1;
    public String id;
    public String cls;
    public String name;
    public String bgFile;
    public Integer bgColor;
    public HashMap<String, DashWidgetDef> widgets;

    @JsonIgnore
    public HashMap<String, DashWidgetDef> getWidgetDefs() {
        if (widgets == null) {
            widgets = new HashMap<>();
        }
        return widgets;
    }


    /**
     * The copy keeps index at -1 and gets a new id from 48 random bits in base 32, at most 10
     * characters. The background file is copied under that new id only when this page has one.
     */
    public DashStaticDef clone(Context c) {
        DashStaticDef d = new DashStaticDef();
        d.name = name;
        d.cls = cls;
        d.bgColor = bgColor;
        d.widgets = new HashMap<>();
        // Each widget is cloned, so the copy gets its own widget ids and background files.
        for (String k : getWidgetDefs().keySet()) {
            d.widgets.put(k, widgets.get(k).clone(c));
        }

        SecureRandom random = new SecureRandom();
        d.id = new BigInteger(48, random).toString(32);
        if (bgFile != null && !bgFile.equalsIgnoreCase("")) {
            d.bgFile = Utils.copyDashPageBackground(c, id, d.id);
        }

        return d;
    }
}
