/*
 * Describes a connector driven by script through A_IHConn_Javascript. This subclass only supplies
 * the script name "XeeConnector" and what the user sees: name, short name, localized description,
 * icon and configuration wizard class. It keeps no state of its own.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.AppResources;

public class IHConn_XeeJS extends A_IHConn_Javascript {

    private final static String TAG = "IHConn_XeeJS";
    
    // static values
    public static final String CONN_NAME = "Xee";
    public static final String CONN_SHORTNAME = "XEE";
    public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_xee_description;
    public static final int CONN_ICON = AppResources.DrawableRes.xeeconnector;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    /**
     * Constructeur
     *
     * @param ihm IHM principal
     */
    public IHConn_XeeJS(IHMain ihm, String uniqueId) {
        super(ihm, uniqueId);
    }

    public IHConn_XeeJS(IHMain ihm) {
        // Delegates with a null unique ID, the same way the other constructor chain does.
        this(ihm, null);
    }

    /**
     * Get javascript file name
     *
     * @return Javascript file name
     */
    @Override
    public String getJsFileName() {
        // Returns only the bare name "XeeConnector", with no path or extension.
        return "XeeConnector";
    }

    /**
     * Get connector name
     *
     * @return name
     */
    @Override
    public String getName() {
        return CONN_NAME;
    }

    @Override
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    /**
     * Get connector description
     *
     * @return description
     */
    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    /**
     * Get icon bitmap.
     *
     * @return proper icon bitmap, or null if error loading...
     */
    @Override
    public Bitmap getIconBitmap() {
        Bitmap bitmap = null;
        // Any exception while decoding is logged and gives null. decodeResource also returns null
        // when the resource cannot be decoded, so callers must handle a null bitmap.
        try {
            bitmap = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Could not read connector icon", e);
        }
        return bitmap;
    }
}
