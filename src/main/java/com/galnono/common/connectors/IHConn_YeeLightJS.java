/*
 * Describes the YeeLight connector to the Javascript connector base class. Static constants hold
 * its display name, short name, description string, icon drawable and wizard activity, and the
 * overrides return them. Description and icon are read through the Android context held by mIHm,
 * so both need that context to exist. Only getIconBitmap guards against failure: it logs and
 * returns null instead of throwing.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/**
 * Interface to YeeLight lights and features
 */
public class IHConn_YeeLightJS extends A_IHConn_Javascript { 

    // System type
    public static final String   CONN_NAME = "YeeLight";
    public static final String   CONN_SHORTNAME = "YL";

    // Presentation
    public static final int CONN_DESCRIPTION = R.string.pref_yeelight_description;
    public static final int CONN_ICON = R.drawable.yeelightconnector;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
   
    private final static String TAG = "IH_Conn_YeeLightJS";

	public IHConn_YeeLightJS(IHMain ihm, String serial) {
		super(ihm, serial); 
	}

	/**
	 * Builds the connector with a null serial, which goes unchanged through the two-argument
	 * constructor to the base class.
	 */
	public IHConn_YeeLightJS(IHMain ihm) {
		this(ihm, null);
	}
	

    /**
     * File name for connector script
     */
    @Override
    public String getJsFileName() {
        // Given without a file extension; the base class turns this name into the script it loads.
        return "YeeLightConnector";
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
        // Returns the localised text from the description string resource, like other connectors.
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    /**
     * Get connector icon
     * @return Bitmap Connector icon
     */
    @Override
    public Bitmap getIconBitmap() {
        // Stays null if decoding throws, so callers get null instead of an exception.
        // decodeResource can also return null by itself when the drawable cannot be decoded.
        Bitmap conn_bitmap = null;
        try {
            conn_bitmap = BitmapFactory.decodeResource(
                    mIHm.getContext().getResources(), CONN_ICON);
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Could not read connector icon", e);
        }
        return conn_bitmap;
    }
}
