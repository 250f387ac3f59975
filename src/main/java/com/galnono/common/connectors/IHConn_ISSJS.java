/*
 * Defines the ZiHome ISS connector as a script-backed connector whose name, short name,
 * description resource, icon and setup wizard class come from static constants that the instance
 * methods return. addNewSystem builds an instance bound to a prefs name, copies an initial
 * configuration into it, saves it and then registers that name in the common connector prefs.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.conf.PrefsCommon;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

import java.util.HashMap;

public class IHConn_ISSJS extends A_IHConn_Javascript {

    private final static String TAG = "IHConn_ISSJS";

    public static final String CONN_NAME = "ZiHome ISS";
    public static final String CONN_SHORTNAME = "ISS";
    public static final int CONN_DESCRIPTION = R.string.pref_zihome_description;
    public static final int CONN_ICON = R.drawable.system_zodianet;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    public IHConn_ISSJS(IHMain ihm, String linked_prefs_file_pcname) {
        super(ihm, linked_prefs_file_pcname);
    }

    /**
     * Same as the two-argument constructor with a null prefs name.
     */
    public IHConn_ISSJS(IHMain ihm){
        super(ihm, null);
    }

    /**
     * Script base name for this connector, given without any file extension.
     */
    @Override
    public String getJsFileName(){ return "ISSConnector"; }
    public String getName(){ return CONN_NAME; }
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    public String getDescription(){ return mIHm.getContext().getString(CONN_DESCRIPTION); }

    @Override
    public Bitmap getIconBitmap() {
        // Any exception from decoding is logged and null is returned, so callers must accept a
        // null icon; decodeResource can also return null on its own.
        Bitmap result = null;
        try {
           result = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Could not read connector icon", e);
        }
        return result;
    }

    public static void addNewSystem(IHMain mIHm, String prefs_pcname, HashMap<String, Object> conf_init){

        // Create connector instance just to fill default prefs
        IHConn_ISSJS newConn = new IHConn_ISSJS(mIHm, prefs_pcname);

        // Set all settings right
        for (String key : conf_init.keySet()) {

            // Only String and Boolean values are stored. Integer values are logged and skipped,
            // and null or any other type is skipped without a log; a null conf_init map fails at
            // keySet.
            Object objVal = conf_init.get(key);
            if (objVal instanceof String) {
                String strVal = (String)objVal;
                newConn.setSetting_Str(key, strVal);
            } else if (objVal instanceof Boolean) {
                Boolean boolVal = (Boolean)objVal;
                newConn.setSetting_Bool(key, boolVal);
            } else if (objVal instanceof Integer) {
                // Unsupported yet
                IHUtils.logError(TAG, "Unhandled Integer value in conf init");
            }

        }

        // Settings are written before the prefs name is added to the common connector list.
        newConn.savePrefs();

        PrefsCommon.addConnectorPref(mIHm.getContext(), prefs_pcname, false);
    }
}
