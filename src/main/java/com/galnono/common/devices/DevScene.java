package com.galnono.common.devices;

import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.ISceneHandler;

import java.util.Date;

public class DevScene extends IHDevice implements IVoiceControllable {

    /**
     * A value of zero or less means never launched, and getLastLaunch() then returns null.
     */
    protected long lastLaunch = 0;
    protected String sceneParam = "";
	    
    public DevScene(IHConnector connector,
			   String name) {
    	
		super(connector, name);
				
		// Set type to scene.
		setType(4);

		// Scenes do not have a status on/off.
		setStatusUnknown(false);
		
	}
    
	/**
	 * Launch this scene.
	 */
	public boolean launchSceneFromUI() {
		// Returns false without tracking when the connector lacks ISceneHandler. Launching does
		// not update lastLaunch here.
		boolean res = false;
		
		if (checkConnector(ISceneHandler.class)) {
			
			// If we have a reference to a connector, then send the data to it.

			// Analytics
			AnalyticsTracker.getInstance().trackScene(this);
			
			// Send
			res = ((ISceneHandler) mConn).launchScene(this);
		}
		
		return res;
	}
	
	/**
	 * Update last launch time.
	 */
	public void setLastLaunch(long time) {
		lastLaunch = time;
	}
    
	/**
	 * Return last launch time - hour and date.
	 */
	public Date getLastLaunch() {
		if (lastLaunch <= 0)
			return null;
		
		// lastLaunch is taken as milliseconds since the epoch, as java.util.Date expects.
		return new Date(lastLaunch); 
	}
	
	/**
	 * Sets the parameter for this scene.
	 * @param param New parameter
	 */
	public void setSceneParam(String param) {
		sceneParam = param;
	}
	
	/**
	 * Gets the parameter for this scene.
	 */
	public String getSceneParam() {
		return sceneParam;
	}

	/**
	 * Default icon to display when no specific icon is supplied. 
	 */
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_SCENE.list,0);
	}
	

}
