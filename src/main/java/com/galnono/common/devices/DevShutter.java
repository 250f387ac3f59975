/*
 * Models a shutter whose position is held locally and pushed to its connector. UI calls first
 * update local state and notify observers. They then forward the command through whichever shutter
 * handler interface the connector implements. Box updates arrive through setPosition without the
 * UI flag. Stop, pulse and intermediate positions are each gated by a capability flag, and the
 * inversion flag is loaded from default shared preferences at construction.
 */
package com.galnono.common.devices;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IShutterPositionHandler;
import com.galnono.common.connectors.interfaces.IShutterPulseHandler;
import com.galnono.common.connectors.interfaces.IShutterStopHandler;
import com.galnono.common.IHUtils;

public class DevShutter extends IHDevice {
	public static final int SHUTTER_UP = 1;
	public static final int SHUTTER_DOWN = 2;
		
	/**
	 * Null until the first position is set, so callers of getPosition must handle null.
	 */
	private Integer curPosition;
	private boolean isStopCapable = true;
	private boolean isPulseCapable = true;
	private boolean isDimCapable = true;
	private boolean isInverted = false;
	
	private static final String TAG = "IH_DevShutter";
	
	public DevShutter(IHConnector host, String id) {
		super(host, id);
		curPosition = null;
		setType(1);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mIHm.getContext());
		// Read per device under the key id plus "_INVERT", falling back to false when nothing is
		// stored.
		setInverted(prefs.getBoolean(id + "_INVERT", false));
	}

	public void setInverted(boolean inverted) {
		this.isInverted = inverted;
	}
	
	public boolean isInverted() {
		return this.isInverted;
	}
	
	public boolean isStopCapable() {
		return isStopCapable;
	}
	
	public void setStopCapable(boolean isStopCapable) {
		this.isStopCapable = isStopCapable;
	}
	
	public boolean isPulseCapable() {
		return isPulseCapable;
	}
	
	public void setPulseCapable(boolean isPulseCapable) {
		this.isPulseCapable = isPulseCapable;
	}
	
	public boolean isDimCapable() {
		return isDimCapable;
	}
	
	public void setDimCapable(boolean isDimCapable) {
		this.isDimCapable = isDimCapable;
	}
	
	public Integer getPosition() {
		return curPosition;
	}
	
	public void setPositionFromUI(Integer position) {
		IHUtils.logDebug(TAG, "New position: " + position);
		// Local state and observers are updated before the box is asked. The boolean from
		// sendPositionToBox is dropped, so the shown position stays even if the connector refuses.
		setPosition(position, true);
		changedByUI();
		sendPositionToBox(position);
	}
	
	public void doPulseFromUI(int direction) {
		IHUtils.logDebug(TAG, "pulse action: " + direction);
		sendPulseToBox(direction);
	}
		
	public void doStopFromUI() {
		IHUtils.logDebug(TAG, "stop action");
		sendStopToBox();
	}
	
	public void setPosition(Integer position) {
		setPosition(position, false);
	}
	
	public void setPosition(Integer position, boolean fromUI) {
		// A new value is taken when it comes from the UI, or otherwise only when changedByBox()
		// reports true. The notification below also fires if the device was already marked
		// changed.
		if(position != curPosition && fromUI) {
			curPosition = position;
			setChanged();
		} else if(position != curPosition && changedByBox()) {
			curPosition = position;
			setChanged();
		}
		
		if(hasChanged()) {
			notifyObservers();
		}
	}
	
	protected boolean sendPositionToBox(Integer position) {
		boolean result = false;
		// Without dim capability only the end positions pass: 0 or 100 are sent, while 50 returns
		// false without calling the connector or tracking analytics.
		if(checkConnector(IShutterPositionHandler.class) && (isDimCapable || position.equals(100) || position.equals(0))) {
			AnalyticsTracker.getInstance().trackShutter(this);
			IShutterPositionHandler host = (IShutterPositionHandler) mConn;
			result = host.setShutterPosition(this, position);
		}
		
		return result;
	}
	
	protected boolean sendStopToBox() {
		boolean result = false;
		if(checkConnector(IShutterStopHandler.class) && isStopCapable) {
			AnalyticsTracker.getInstance().trackShutter(this);
			IShutterStopHandler host = (IShutterStopHandler) mConn;
			result = host.stopShutter(this);
		}
		
		return result;
	}
	
	protected boolean sendPulseToBox(int direction) {
		boolean result = false;
		if(checkConnector(IShutterPulseHandler.class) && isPulseCapable) {
			AnalyticsTracker.getInstance().trackShutter(this);
			IShutterPulseHandler host = (IShutterPulseHandler) mConn;
			result = host.pulseShutter(this, direction);
		}
		
		return result;
	}
	
	@Override
	public void setParam(String key, String value) {
		if(key != null && value != null && key.equals("isStopCapable")) {
			// Only the exact text "true" enables stop; "TRUE" or "1" disable it. The pair is still
			// passed on to the superclass.
			setStopCapable(value.equals("true"));
		}
		
		super.setParam(key, value);
	}
	
	@Override
	public String getParam(String key) {
		if(key != null && key.equals("isStopCapable")) {
			// Answered from the field rather than the superclass, so it also reflects
			// setStopCapable calls.
			return isStopCapable() ? "true" : "false";
		} else {
			return super.getParam(key);
		}
	}
	
	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_SHUTTER.list, 0);
	}
}
