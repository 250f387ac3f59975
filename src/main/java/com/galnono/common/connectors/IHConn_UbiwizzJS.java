/*
 * Declares the Ubiwizz connector, a Javascript-backed connector identified by the script name
 * "UbiwizzConnector", and offers a static helper that sets up a new box without needing an
 * instance. The helper writes a private preferences file holding the login, password, refresh
 * interval, display name and activation flag, then registers that file's id with PrefsCommon.
 * Instances read their description and icon through the IHMain context each time they are
 * requested.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.conf.PrefsCommon;

public class IHConn_UbiwizzJS extends A_IHConn_Javascript {

    private static final String TAG = "IH_Conn_UbiwizzJS";

    public static final String CONN_NAME = "Ubiwizz";
    public static final String CONN_SHORTNAME = "UW";
    public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_ubiwizz_description;
    public static final int CONN_ICON = AppResources.DrawableRes.ubiwizzconnector;
    public final static Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    // NOTE: This method doesn't check whether there's already a box with that name.
    public static void createNewUbiwizz(Context context, String uniqueId, String username, String password) {
        // Underscores in the id become hyphens, so for uniqueId "home_1" the stored uniqueId is
        // "home-1" and the preferences file and connector id are both "UW_home-1". A null uniqueId
        // throws here, before anything is written.
        String cleanId = uniqueId.replace("_", "-");
        String sid = "UW_" + cleanId;
        SharedPreferences prefs = context.getSharedPreferences(sid, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ubiwizz_login", username);
        editor.putString("ubiwizz_password", password);
        editor.putString("ubiwizz_refresh", "5000");
        editor.putString("pref_systemname", "My Ubiwizz Box");
        editor.putBoolean("pref_activated", true);
        editor.putString("uniqueId", cleanId);
        // commit writes synchronously, so the settings are stored before the next step registers
        // the connector id.
        editor.commit();
        PrefsCommon.addConnectorPref(context, sid, false);
    }


    public IHConn_UbiwizzJS(IHMain ihm, String systemid) {
        super(ihm, systemid);
    }

    public IHConn_UbiwizzJS(IHMain ihm) {
        this(ihm, null);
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
    public String getJsFileName() {
        return "UbiwizzConnector";
    }


    @Override
    public Bitmap getIconBitmap() {
        Bitmap b = null;
        try {
            b = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Could not read connector icon", e);
        }
        return b;
    }
}
