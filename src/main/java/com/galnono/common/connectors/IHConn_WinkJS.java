/*
 * Declares the Wink connector on top of A_IHConn_Javascript. getJsFileName hands the base class
 * the script name "WinkConnector", and the other overrides return a display name, a two-letter
 * short name, a localized description and an icon taken from the constants.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_WinkJS extends A_IHConn_Javascript {

    private static final String TAG = "IHConn_WinkJS";

    //----- CONNECTOR CONSTANTS
    public static final String CONN_NAME = "Wink";
    public static final String CONN_SHORTNAME = "WK";
    public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_wink_description;
    public static final int CONN_ICON = AppResources.DrawableRes.winkconnector;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
    //-----

    public IHConn_WinkJS(IHMain ihm, String uniqueId) {
        super(ihm, uniqueId);
    }

    /**
     * Passes a null uniqueId to the base constructor, the same value the Vera connector's
     * one-argument constructor uses.
     */
    public IHConn_WinkJS(IHMain ihm) {
        super(ihm, null);
    }

    @Override
    public String getJsFileName() {
        return "WinkConnector";
    }

    @Override
    public String getName() { return CONN_NAME; }

    @Override
    public String getShortName() { return CONN_SHORTNAME; }

    @Override
    public String getDescription() { return mIHm.getContext().getString(CONN_DESCRIPTION); }

    /**
     * A decoding exception is logged and turned into a null result, so callers must accept a null
     * bitmap.
     */
    @Override
    public Bitmap getIconBitmap() {
        Bitmap bu;
        try {
            bu = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Could not read connector icon", e);
            bu = null;
        }
        return bu;
    }

}
