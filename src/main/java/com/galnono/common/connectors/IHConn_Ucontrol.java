/*
 * Adapts the Vera UI6 connector to U-control systems. It keeps the inherited behaviour but
 * supplies U-control names, icon, wizard and preferences fragment, and it rejects any JSON that
 * lacks the U-control virtual device type. The constructor builds the preference key prefix after
 * the parent constructor has run.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.AppResources;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.UcontrolConfWizardActivity;
import com.galnono.common.conf.UcontrolPrefsFragment;

public class IHConn_Ucontrol extends IHConn_VeraUI6 {
    /**
     * Logging tag.
     */
    private final static String TAG = "IH_Conn_Ucontrol";

    public final static String CONN_NAME = "U-control system";
    public final static String CONN_SHORTNAME = "UC";
    public final static int CONN_DESCRIPTION = AppResources.StringRes.pref_ucontrol_description;
    public final static Class<?> CONN_WIZARD = UcontrolConfWizardActivity.class;
    public final static int CONN_ICON = AppResources.DrawableRes.ucontrol_icon;

    public static int CONN_PREFRESOURCE = AppResources.LayoutIds.prefs_ucontrol;

    public IHConn_Ucontrol(IHMain ihm) {
        this(ihm, null);
    }

    @Override
    public String getName() {
        return CONN_NAME;
    }

    public IHConn_Ucontrol(IHMain ihm, String systemid) {
        super(ihm, systemid);

        this.prefFragmentClass = UcontrolPrefsFragment.class;
        // veraPKDevice is read only after the parent constructor returns, so the prefix is built
        // from the value the parent assigned.
        mPrefix = "UC_" + veraPKDevice + "_";
    }

    @Override
    public Bitmap getIconBitmap() {
        // Unlike the other connectors, this method does not catch decoding errors, so they reach
        // the caller.
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
    }

    @Override
    protected boolean checkJson(String data) throws ConnectorException {
        // This is a plain substring test on the raw text, done before any parsing. On success the
        // method always returns true, so failure is signalled only by the exception.
        if (!data.contains("\"urn:schemas-ucontrol-com:device:UControlVDevice:1\"")) {
            // Data does not appear to be U-control data!
            throw new ConnectorException(this,
                    mIHm.getContext().getString(AppResources.StringRes.error_ucontrol_data),
                    96);
            }

        return true;
    }

    @Override
    protected boolean defaultShowNoRoom() {
        return true;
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
    public Class<?> getWizardClass() {
        return CONN_WIZARD;
    }

}
