package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

/**
 * Remote rocker keeping the last reported state. Values beyond the three constants are stored as
 * given.
 */
public class DevRemoteRocker1 extends IHDevice {
	
	private int curState;
	
	/* Some known states. */
	public static final int REMOTESTATE_RELEASED  = 0x0;
	public static final int REMOTESTATE_ON = 0x1;
	public static final int REMOTESTATE_OFF = 0x2;
	
	
	/**
	 * Constructor.
	 * @param connector Main connector for this device.
	 */
	public DevRemoteRocker1(IHConnector connector,
							   String name) {

		super(connector, name);
		setType(0);
		
		// Defaults.
		curState = REMOTESTATE_RELEASED;

	}
	
	
	public int getRemoteState() {
		return curState;
	}
	
	/**
	 * Called by Connectors to change state.
	 */
	public void setRemoteState(int state) {
		
		// State received, not failed.
		setStatusUnknown(false);

		// The unknown status was cleared above even for a repeated state, but observers hear only
		// real changes.
		if (state != curState) {
			curState = state;
			setChanged();
		}

		if (hasChanged()) {
			notifyObservers();
		}
	}

	/**
	 * Default icon to display when no specific icon is supplied. 
	 */
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_GENERIC.list, 0);
	}



}
