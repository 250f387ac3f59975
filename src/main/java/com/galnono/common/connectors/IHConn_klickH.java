package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.KlickHPrefsFragment;
import com.galnono.common.conf.KlickHWizardActivity;

/**
 * Middleware interface to klickH 
 */
public class IHConn_klickH extends IHConn_VeraUI6 {

    public static final String   CONN_NAME = "klickH Intelligent Homes";
    public static final String   CONN_SHORTNAME = "KH";
    private final static String TAG = "IH_Conn_klickH";

    public static final int CONN_DESCRIPTION = R.string.pref_klickh_description;
    public static final Class<?> CONN_WIZARD = KlickHWizardActivity.class;
    public static final int CONN_ICON = R.drawable.klickh_icon;
    public static int CONN_PREFRESOURCE = R.layout.prefs_klickh;

    public IHConn_klickH(IHMain ihm) {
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
    
    public IHConn_klickH(IHMain ihm, String serial) {
        super(ihm, serial);

        // Set after super() returns, so it replaces any value the superclass constructor stored.
        prefFragmentClass = KlickHPrefsFragment.class;        
        // Built from veraPKDevice after super() returns; for 42 the prefix is "KH_42_". The "KH"
        // literal is separate from CONN_SHORTNAME.
        mPrefix = "KH_" + veraPKDevice + "_";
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
     * Check that JSON data comes from a klickH unit
     * @param json JSON data
     * @return true
     * @throws ConnectorException if the data does not match
     */
    @Override
    protected boolean checkJson(String json) throws ConnectorException {
        // The quotes make the URN match only as a whole JSON string, not inside a longer one. A
        // null json throws NullPointerException.
        if(!json.contains("\"urn:schemas-klickh-com:device:KlickHVDevice:1\"")) {
            // Error code 96 with a localised message. The method returns true or throws, never
            // false.
            throw new ConnectorException(this, mIHm.getContext().getString(R.string.error_klickh_data), 96);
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
