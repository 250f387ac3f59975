/*
 * Describes a connector whose behaviour comes from the JavaScript base class, pointed here at the
 * script named by getJsFileName, so this class only supplies identity data. Name and short name
 * are fixed constants. The description is read from a string resource through the main object's
 * context, and the icon is decoded from a drawable resource on each call.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_NestJS extends A_IHConn_Javascript {

    private static final String TAG = "IH_Conn_NestJS";
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
    public static final String CONN_SHORTNAME = "NS";
    public static final String CONN_NAME = "Nest";
    public static final int CONN_ICON = AppResources.DrawableRes.nestconnector;
    public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_nest_description;

    public IHConn_NestJS(IHMain ihm, String id) {
        super(ihm, id);
    }

    public IHConn_NestJS(IHMain ihm) {
        this(ihm, null);
    }

    @Override
    public String getJsFileName() {
        return "NestConnector";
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
        // Stays null when decoding throws, so callers get null and a logged error instead of an
        // exception.
        Bitmap icon = null;
        try {
            icon = BitmapFactory.decodeResource(mIHm.getContext().getResources(), IHConn_NestJS.CONN_ICON);
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Could not read connector icon", e);
        }
        return icon;
    }
}
