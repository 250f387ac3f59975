/*
 * Declares the Myfox Security connector on top of the Javascript-based connector base class. It
 * supplies the name, short name, description, icon and wizard class shown for this connector, plus
 * the script name the base class loads. Both constructors only hand the app and an optional unique
 * id to the base class.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/**
 * Myfox Security connector implementation using Javascript
 */
public class IHConn_MyfoxSecurityJS extends A_IHConn_Javascript {
    public static final String CONN_NAME = "Myfox Security";
    public static final String CONN_SHORTNAME = "MFS";
    private static final String TAG = "IHConn_MyfoxSecurityJS";
    // Connector descriptor
    public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_myfoxsec_description;
    public static final int CONN_ICON = AppResources.DrawableRes.system_myfoxsec;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    public IHConn_MyfoxSecurityJS(IHMain ihm) {
        this(ihm, null);
    }

    public IHConn_MyfoxSecurityJS(IHMain ihm, String connUniqueId) {
        super(ihm, connUniqueId);
    }

    /**
     * The Javascript base class loads the connector script by this name.
     */
    @Override
    public String getJsFileName() {
        return "MyfoxSecurityConnector";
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
     * A decoding error is logged and yields null instead of propagating, so callers must handle a
     * missing icon.
     */
    @Override
    public Bitmap getIconBitmap() {
        Bitmap result = null;
        try {
            result = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        } catch (Exception ex) {
            IHUtils.logErrorWithThrowable(TAG, "Could not read connector icon", ex);
        }
        return result;
    }
}
