/*
 * Describes one dashboard widget: its type name, parameters, icon, colors and background file. It
 * resolves the widget class from the type name, deletes the widget's custom files from the custom
 * icons directory, and clones itself under a new random id.
 */
package com.galnono.common.dashboards;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galnono.common.Utils;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;

public class DashWidgetDef {
    public String id;
    public String wType;
    public HashMap<String, String> params;
    public Integer iconRsc;
    public String iconFile;
    public boolean invertIcon = false;
    public Integer bgColor;
    public Integer txtColor;
    public String bgFile;
    public String cacheHint;

    /**
     * Resolves wType as a simple class name inside com.galnono.common.widgets. Returns null if
     * no such class loads.
     */
    @JsonIgnore
    public Class<?> getWidgetClass() {
        Class<?> cls = null;
        try {
            cls = Class.forName("com.galnono.common.widgets." + wType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cls;
    }

    public void cleanBackgroundFile(Context c) {
        this.cleanFile(c, bgFile);
    }

    /**
     * Deletes the three icon file names derived from the id, e.g. id "k3" gives k3_Dash.png,
     * k3_Dash1.png and k3_Dash2.png.
     */
    public void cleanIconFile(Context c) {
        this.cleanFile(c, id + "_Dash.png");
        this.cleanFile(c, id + "_Dash1.png");
        this.cleanFile(c, id + "_Dash2.png");
    }

    /**
     * A null or empty name is ignored; otherwise the name is resolved inside the custom icons
     * directory. The delete result is logged, and any exception is printed rather than thrown.
     */
    public void cleanFile(Context c, String fileName) {
        if (fileName == null || fileName.equals("")) {
            return;
        }

        try {
            File file = new File(Utils.getCustomIconsDir(c), fileName);
            Utils.logError("DashWidgetDef", "Deleted custom file " + fileName + " - " + file.delete());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The copy gets a fresh 48-bit base-32 id, and its parameter map is a separate map holding the
     * same strings. It shares iconFile by name, does not copy cacheHint, and gets its own
     * background copy only when bgFile is set.
     */
    public DashWidgetDef clone(Context c) {
        DashWidgetDef d = new DashWidgetDef();
        d.wType = wType;
        d.params = (HashMap<String, String>)params.clone();
        d.iconRsc = iconRsc;
        d.iconFile = iconFile;
        d.invertIcon = invertIcon;
        d.bgColor = bgColor;
        d.txtColor = txtColor;

        SecureRandom random = new SecureRandom();
        d.id = new BigInteger(48, random).toString(32);
        if (bgFile != null && !bgFile.equalsIgnoreCase("")) {
            d.bgFile = Utils.copyDashBackground(c, id, d.id);
        }

        return d;
    }
}
