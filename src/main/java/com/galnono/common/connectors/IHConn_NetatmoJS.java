/*
 * Defines the Netatmo weather connector whose behaviour comes from the JavaScript file named by
 * getJsFileName, run by the A_IHConn_Javascript base. This class only supplies its name, short
 * name, localized description, icon and configuration wizard class.
 */
package com.galnono.common.connectors;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

public class IHConn_NetatmoJS extends A_IHConn_Javascript {

    private static final String TAG = "IHConn_NetatmoJS";

    public static final int CONN_DESCRIPTION = R.string.pref_netatmo_description;
    public static final int CONN_ICON = R.drawable.system_netatmo;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
    public static final String CONN_NAME = "Netatmo";
    public static final String CONN_SHORTNAME = "NM";

    @Override
    public String getJsFileName() {
        return "NetatmoWeatherConnector";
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

    @Override
    public Bitmap getIconBitmap() {

        // Returns null instead of throwing when the icon resource cannot be decoded.
        Bitmap bmpicon;
        try {
            Resources res = mIHm.getContext().getResources();
            bmpicon = BitmapFactory.decodeResource(res, CONN_ICON);
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Could not read connector icon", e);
            bmpicon = null;
        }
        return bmpicon;
    }

    public IHConn_NetatmoJS(IHMain ihm) {
        // A null unique id is passed on to the base constructor unchanged.
        this(ihm, null);
    }
    public IHConn_NetatmoJS(IHMain ihm, String pUniqueId) {
        super(ihm, pUniqueId);
    }
}
