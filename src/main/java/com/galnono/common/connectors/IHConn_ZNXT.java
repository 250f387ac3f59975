package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.ZNXTConfWizardActivity;
import com.galnono.common.conf.ZNXTPrefsFragment;

/**
 * Middleware interface to ZNXT 
 */
public class IHConn_ZNXT extends IHConn_VeraUI6 {

    public static final String   CONN_NAME = "Wipro Z-NXT Home Automation";
    private final static String TAG = "IH_Conn_ZNXT";

    public static final int CONN_DESCRIPTION = R.string.pref_znxt_description;
    public static final Class<?> CONN_WIZARD = ZNXTConfWizardActivity.class;
    public static final int CONN_ICON = R.drawable.znxt_icon;
    public static int CONN_PREFRESOURCE = R.layout.prefs_znxt;
    
    public static final String   CONN_SHORTNAME = "ZN";

    public IHConn_ZNXT(IHMain ihm) {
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
    
    public IHConn_ZNXT(IHMain ihm, String serial) {
        super(ihm, serial);

        // Set after super() returns, so it replaces any value the superclass constructor stored.
        prefFragmentClass = ZNXTPrefsFragment.class;
        // Built from veraPKDevice as it stands after super() returns; for 42 the prefix is
        // "ZN_42_". The "ZN" literal is separate from CONN_SHORTNAME, so changing one does not
        // change the other.
        mPrefix = "ZN_" + veraPKDevice + "_";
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
     * Check that JSON data contains the expected unit device type
     * @param json JSON data
     * @return true
     * @throws ConnectorException if the data does not match
     */
    @Override
    protected boolean checkJson(String json) throws ConnectorException {
        // The quotes make the URN match only as a whole JSON string, not inside a longer one. A
        // null json throws NullPointerException.
        if(!json.contains("\"urn:schemas-klickh-com:device:KlickHVDevice:1\"")) {
            // Error code 96. The method never returns false: it either returns true or throws.
            throw new ConnectorException(this, mIHm.getContext().getString(R.string.error_znxt_data), 96);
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
