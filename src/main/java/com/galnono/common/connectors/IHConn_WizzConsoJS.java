/*
 * A script-driven variant of the same connector. It shares its name, short name, description and
 * icon with the native version, and getJsFileName gives the inherited base class the script name
 * "WizzConsoConnector". The wizard is the generic script-connector wizard.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_WizzConsoJS extends A_IHConn_Javascript {
    private static final String TAG = "IHConn_WizzConsoJS";
    public static final String CONN_NAME = "WizzConso";
    public static final String CONN_SHORTNAME = "WZC";
    public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_wizzconso_description;
    public static final int CONN_ICON = AppResources.DrawableRes.wizzconsoconnector;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    public IHConn_WizzConsoJS(IHMain pIHm) {
        super(pIHm, null);
    }

    public IHConn_WizzConsoJS(IHMain pIHm, String pUniqueId) {
        super(pIHm, pUniqueId);
    }

    @Override
    public String getJsFileName() {
        return "WizzConsoConnector";
    }

    @Override
    public String getName() { return CONN_NAME; }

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
        // Returns null instead of failing when the icon resource cannot be decoded, and logs the
        // cause.
        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeResource(mIHm.getContext().getResources(), AppResources.DrawableRes.wizzconsoconnector);
        } catch (Exception e) {
            IHUtils.logInfo(TAG, "Could not read connector icon", e);
        }
        return bmp;
    }
}
