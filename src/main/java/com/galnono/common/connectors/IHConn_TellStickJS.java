/*
 * Describes the TellStick connector to the app: a fixed name, short code, description and icon
 * resource ids, plus the script name "TellStickConnector" that it hands to the inherited
 * Javascript connector base. The description text and icon are resolved through the IHMain context
 * each time they are requested.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_TellStickJS extends A_IHConn_Javascript {

    /**
     * Logging tag.
     */
    private final static String TAG = "IHConn_TellStickJS";

    public final static String CONN_NAME = "TellStick";
    public final static String CONN_SHORTNAME = "TS";
    public final static int CONN_DESCRIPTION = AppResources.StringRes.pref_tellstick_description;
    public final static int CONN_ICON = AppResources.DrawableRes.tellstickconnector;
    public final static Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    public IHConn_TellStickJS(IHMain ihm, String systemid) {
        super(ihm, systemid);
    }

    /**
     * Passes a null system id to the two-argument constructor, leaving the base class to decide
     * what null means.
     */
    public IHConn_TellStickJS(IHMain ihm) {
        this(ihm, null);
    }

    @Override
    public String getJsFileName() {
        return "TellStickConnector";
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
        // Returns null if decoding throws, because the error is logged here rather than passed on.
        // Callers must therefore handle a missing icon.
        Bitmap b = null;
        try {
            b = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        }  catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Could not read connector icon", e);
        }
        return b;
    }
}
