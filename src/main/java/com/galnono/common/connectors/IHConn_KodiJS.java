/*
 * Defines the Kodi connector as a script-backed connector with static constants for its name,
 * short name, description resource, icon and wizard class, and accessors that return them.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

public class IHConn_KodiJS extends A_IHConn_Javascript {

    private final static String TAG = "IH_Conn_KodiJS";

    public static final String CONN_NAME = "Kodi / XBMC";
    public static final String CONN_SHORTNAME = "KD";
    public static final int CONN_DESCRIPTION =  R.string.pref_kodi_description;
    public static final int CONN_ICON = R.drawable.kodiconnector;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    public IHConn_KodiJS(IHMain ihm, String linked_prefs_file_pcname) {
        super(ihm, linked_prefs_file_pcname);
    }

    public IHConn_KodiJS(IHMain ihm){
        super(ihm, null);
    }

    @Override public String getJsFileName(){ return "KodiConnector"; }
    /**
     * Returns the literal "Kodi", so the display name here is shorter than CONN_NAME.
     */
    public String getName(){ return "Kodi"; }
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    public String getDescription(){ return mIHm.getContext().getString(CONN_DESCRIPTION); }

    @Override
    public Bitmap getIconBitmap() {
        // Null is returned when decoding throws, and the error is logged along with the exception.
        Bitmap result = null;
        try {
            result = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Could not read connector icon", e);
        }
        return result;
    }

}
