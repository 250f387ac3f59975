package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.CtrlableUI6PrefsFragment;
import com.galnono.common.conf.CtrlableUI6ConfWizardActivity;

/**
 * Middleware interface to ctrlable UI6+ 
 */
public class IHConn_ctrlableUI6 extends IHConn_VeraUI6 {

    public static final String   CONN_NAME = "ctrlable UI6+";
    public static final String   CONN_SHORTNAME = "C6";
    private final static String TAG = "IH_Conn_ctrlable";

    public static final int CONN_DESCRIPTION = R.string.pref_ctrlableui6_description;
    public final static Class<?> CONN_WIZARD = CtrlableUI6ConfWizardActivity.class;
    public final static int CONN_ICON = R.drawable.ctrlable_icon;
    public static int CONN_PREFRESOURCE = R.layout.prefs_ctrlableui6;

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

    public IHConn_ctrlableUI6(IHMain ihm, String serial) {
        super(ihm, serial);

        // Set after super() returns, so it replaces any value the superclass constructor stored.
        prefFragmentClass = CtrlableUI6PrefsFragment.class;        	
    	// Built from veraPKDevice after super() returns; for 42 the prefix is "C6_42_". The "C6"
    	// literal is separate from CONN_SHORTNAME.
    	mPrefix = "C6_" + veraPKDevice + "_";
    }

    public IHConn_ctrlableUI6(IHMain ihm) {
        // Delegates with a null serial.
        this(ihm, null);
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
        // This is the same URN test as the UI5 ctrlable connector; the quotes make it match only
        // as a whole JSON string.
        if(!json.contains("\"urn:schemas-upnp-org:device:ctrlableCheckPlugin:1\"")) {
            // Error code 96, with fixed text. The method returns true or throws, never false.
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
