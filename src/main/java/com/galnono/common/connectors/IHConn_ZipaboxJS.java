/*
 * Describes the Zipabox connector to the Javascript connector base class. It supplies name, short
 * name, description, icon and wizard through static constants that the overrides return, and names
 * the script ZipaboxConnector. The description and icon are resolved through the Android context
 * held by mIHm. Icon loading catches exceptions, logs them under TAG and returns null rather than
 * failing.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/**
 * Interface to Zipabox system and connected devices
 */

public class IHConn_ZipaboxJS extends A_IHConn_Javascript {

    // System type
    public static final String   CONN_NAME = "Zipabox";
    public static final String   CONN_SHORTNAME = "ZP";

    // Presentation
    public static final int CONN_DESCRIPTION = R.string.pref_zipabox_description;
    public static final int CONN_ICON = R.drawable.system_zipabox;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    // Logging    
    private final static String TAG = "IHConn_ZipaboxJS";

    /**
     * Hands the IHMain and serial unchanged to the base class. This class sets up no state of its
     * own.
     */
    public IHConn_ZipaboxJS(IHMain ihm, String serial) {
        super(ihm, serial);
    }
    
    /**
     * Serial-less form: null is passed on as the serial.
     */
    public IHConn_ZipaboxJS(IHMain ihm) {
        this(ihm, null);
    }

    /** 
     * File name for connector script
     * 
     */
    @Override
    public String getJsFileName() {
        return "ZipaboxConnector";
    }

    @Override
    public String getName() {
        return CONN_NAME;
    }

    @Override
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }
    
    /**
     * Get connector icon
     * @return Bitmap Connector icon
     */
    @Override
    public Bitmap getIconBitmap() {
        // Null unless decoding succeeds. An exception is logged and swallowed, and a null from
        // decodeResource is returned as is.
        Bitmap conn_bitmap = null;
        try {
            conn_bitmap = BitmapFactory.decodeResource(
                    mIHm.getContext().getResources(), CONN_ICON);
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Could not read connector icon", e);
        }
        return conn_bitmap;
    }
}
