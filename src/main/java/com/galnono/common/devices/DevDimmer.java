/*
 * Dimmer device extending the switch with a dim level and an optional link between level and
 * on/off status. UI changes go through setDimValueFromUI, which updates the level, adjusts status
 * when linked, flags the change as coming from the UI, then sends the level to the box. Level
 * updates not from the UI are stored only when changedByBox allows them. When linked, a status
 * change forces the level to 100 or 0 to match.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.persist.AnalyticsTracker;

/**
 * An GalnoNo device of type dimmer
 *
 */
public class DevDimmer extends DevSwitch implements IDimmableDevice {
	private static final String TAG = "IH_DevDimmer";

    /**
     * When true, a zero level turns the switch off and a positive level turns it on, and vice
     * versa; also read and written as param "linkDimToStatus".
     */
    private boolean mLinkDimToStatus = true; // Connect Dim to Status feature (default: on)
	private Integer curDimValue = null;
	
	private double stepValue = 1;

	
	public DevDimmer(IHConnector c, String id) {
		super(c, id);
	}
	
	@Override
	public Integer getDimValue() {
		return curDimValue;
	}
	
	@Override
	public void setLinkDimToStatus(boolean on) {
	    mLinkDimToStatus = on;
	}
	
	@Override
	public boolean isLinkDimToStatus() {
        return mLinkDimToStatus;
    }
	
	/**
	 * This method should be used by UI when user interacts with the plugin
	 * When it is used, use Dim <-> Status correlation 
	 * 
	 * @param dimValue
	 */
    @Override
	public void setDimValueFromUI(Integer dimValue) {
        setDimValue(dimValue, true);
        
        // super.setStatus is used so this class's setStatus override does not adjust the level
        // again; dragging to 0 while on turns the status off.
        if(mLinkDimToStatus) {
            boolean curStatus = (getStatus() != null && getStatus());
            if(dimValue == 0 && curStatus == true) {
                super.setStatus(false, true);
            }
            else if(dimValue > 0 && curStatus == false) {
                super.setStatus(true, true);
            }
        }
        changedByUI();
        sendDimlevelToBox(dimValue);
    }
    @Override
	public void setDimValue(Integer dimValue) {
	    setDimValue(dimValue, false);
	}
    @Override
    public void setDimValue(Integer dimValue, boolean byUI) {
		if(dimValue == null)
			return ;

		// A null level is ignored above; a new level is stored when it comes from the UI, or
		// otherwise only if changedByBox allows it.
		if(!dimValue.equals(curDimValue) && byUI) {
			curDimValue = dimValue;
			setChanged();
		} else if(!dimValue.equals(curDimValue) && changedByBox()) {
			curDimValue = dimValue;
			setChanged();
		}
		if(hasChanged())
			this.notifyObservers();
	}
	
	@Override
	public void setStatus(Boolean value) {
		setStatus(value, false);
	}
	@Override
	public void setStatus(Boolean value, boolean byUI) {
		super.setStatus(value, byUI);
		
		if(mLinkDimToStatus) {
    		// Turning on with no level or 0 sets 100, turning off with no level or a positive one
    		// sets 0; turning on at 40 keeps 40.
    		if(value == true && (curDimValue == null || curDimValue == 0)) { // If toggled, set dim to 100% so it stays toggled
    			setDimValue(100, byUI);
    		}
    		else if(value == false && (curDimValue == null || curDimValue > 0)) {
    			setDimValue(0, byUI);
    		}
		}
	}
	
    /**
     * Use this to send a dim level to the box
     */
	@Override
    public boolean sendDimlevelToBox(Integer dimValue) {
        boolean hasDimlevelFunction = checkConnector(IDimmerHandler.class);
        if(hasDimlevelFunction) {
            AnalyticsTracker.getInstance().trackDimmer(this);
            return ((IDimmerHandler)mConn).setDimmerValue(this, dimValue);
        }
        else
            return false;
    }

	@Override
	public double getStepValue() {
		return stepValue;
	}
	@Override
	public void setStepValue(double value) {
		stepValue = value;
	}

	@Override
	public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_SWITCH.list, 1);
	}
	
	@Override
	public void setParam(String key, String value) {
        // The link flag lives in a field, so it is set here while the param is still passed on to
        // the superclass.
        if(key != null && value != null && key.equals("linkDimToStatus")) {
            setLinkDimToStatus(value.equals("true"));
        }
        super.setParam(key, value);
	}
	
	@Override
	public String getParam(String key) {
	    String res;
        if(key != null && key.equals("linkDimToStatus")) {
            res = isLinkDimToStatus() ? "true" : "false";
        }
        else
            res = super.getParam(key);
        return res;
	}
}
