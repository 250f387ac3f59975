/*
 * Defines the Jawbone connector as a script-backed connector whose name, short name, description,
 * icon and setup wizard come from its static constants. The description is looked up as a string
 * resource and the icon is decoded from a drawable each time they are asked for.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

public class IHConn_JawboneJS extends A_IHConn_Javascript {

    private final static String TAG = "IHConn_JawboneJS";

    public static final String CONN_NAME = "Jawbone";
    public static final String CONN_SHORTNAME = "JB";
    public static final int CONN_DESCRIPTION = R.string.pref_jawbone_description;
    public static final int CONN_ICON = R.drawable.system_jawbone;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    public IHConn_JawboneJS(IHMain ihm, String linked_prefs_file_pcname) {
        super(ihm, linked_prefs_file_pcname);
    }

    /**
     * Equivalent to the two-argument constructor with a null prefs name.
     */
    public IHConn_JawboneJS(IHMain ihm){
        super(ihm, null);
    }

    @Override public String getJsFileName(){ return "JawboneConnector"; }
    public String getName(){ return CONN_NAME; }
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    public String getDescription(){ return mIHm.getContext().getString(CONN_DESCRIPTION); }

    @Override
    public Bitmap getIconBitmap() {
        // Stays null if decoding throws, because the exception is logged and not rethrown, so
        // callers get null instead of an error.
        Bitmap result = null;
        try {
            result = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Could not read connector icon", e);
        }
        return result;
    }

}
