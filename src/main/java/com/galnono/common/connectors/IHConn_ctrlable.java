package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.CtrlableConfWizardActivity;
import com.galnono.common.conf.CtrlablePrefsFragment;

/**
 * Middleware interface to ctrlable 
 */
public class IHConn_ctrlable extends IHConn_Vera {

    public static final String   CONN_NAME = "ctrlable UI5";
    public static final String   CONN_SHORTNAME = "C5";
    private final static String TAG = "IH_Conn_ctrlable";

    public static final int CONN_DESCRIPTION = R.string.pref_ctrlable_description;
    public final static Class<?> CONN_WIZARD = CtrlableConfWizardActivity.class;
    public static final int CONN_ICON = R.drawable.ctrlable_icon;
    public static int CONN_PREFRESOURCE = R.layout.prefs_ctrlable;
    
    public IHConn_ctrlable(IHMain ihm) {
        // Delegates with a null serial.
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
        // Read from resources on each call, so the text follows the current locale.
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public Class<?> getWizardClass() {
        return CONN_WIZARD;
    }
    
    public IHConn_ctrlable(IHMain ihm, String serial) {
        super(ihm, serial);

        // Set after super() returns, so it replaces any value the superclass constructor stored.
        prefFragmentClass = CtrlablePrefsFragment.class;        
        // Keyed on veraSerial, not veraPKDevice as in the UI6 connectors; for serial 42 the prefix
        // is "C5_42_". The "C5" literal is separate from CONN_SHORTNAME.
        mPrefix = "C5_" + veraSerial + "_";
    }

    
    /**
     * Get connector icon
     * @return Bitmap Connector icon
     */
    @Override
    public Bitmap getIconBitmap() {
        // There is no try/catch here, so decode exceptions reach the caller.
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
    }
    
    /**
     * Check that JSON data comes from a ctrlable unit
     * @param json JSON data
     * @return true
     * @throws ConnectorException if the data does not match
     */
    @Override
    protected boolean checkJson(String json) throws ConnectorException {
        // The quotes make the URN match only as a whole JSON string. A null json throws
        // NullPointerException.
        if(!json.contains("\"urn:schemas-upnp-org:device:ctrlableCheckPlugin:1\"")) {
            // Error code 96, with fixed text that is not localised. The method returns true or
            // throws, never false.
            throw new ConnectorException(this, "Not a ctrlable unit", 96);
        }
    	return true;
    }

    /**
     * Do we show rooms with no device ?
     * @return true to show, false to hide
     */
    @Override
    protected boolean defaultShowNoRoom() {
    	// Rooms with no device are shown by default.
    	return true;
    }
}
