/*
 * Holds a media player's state (volume, playback position and length, current track's title,
 * artist and thumbnail, mute flag and play status) and pushes every change to observers. The
 * setters ending in FromUI store the new value locally, mark the change as coming from the UI,
 * then send it to the connector through IPlayerHandler. The plain setters are the path for updates
 * from the box; they apply a value only when changedByBox() allows it. Each setter raises the
 * change flag only when the value differs and notifies observers while hasChanged() is true.
 */
package com.galnono.common.devices;

import com.galnono.common.IHUtils;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IPlayerHandler;

import java.util.HashMap;

public class DevPlayer extends IHDevice {

	/**
	 * Volume and both times start at -1.0 until a first value arrives; the volume setter treats
	 * -1.0 as "always accept", while the time setter checks for null instead.
	 */
	public Double curVolumeValue = -1.0;
	public Double curCurrentTime = -1.0;
	public Double curTotalTime = -1.0 ;	
	public String curArtist;
	public String curTitle;
	public String curThumbnail;
	public Boolean curmuted = false;
	public boolean curStatusPlayer = false;
		
		/** Identifies this class in debugging messages. */
	private static final String TAG = "IH_DevPlayer";

	
	public DevPlayer(IHConnector connector, String name) {
		super(connector, name);
		setType(1);
	}
	
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_PLAYER.list, 0);
	}
	
	public void setPlayerVolumeValueFromUI(Double value) {
		setPlayerVolumeValue(value, true);

		changedByUI();

		sendVolumelevelToBox(value);
	}

	public void setPlayerVolumeValue(Double value) {
		setPlayerVolumeValue(value, false);
	}
	
	public void setPlayerVolumeValue(Double value, Boolean fromUI) {		
		// UI values win whenever they differ; box values need changedByBox() as well. Example:
		// current -1.0, value 40.0 from the UI is stored; a later 40.0 matches neither branch.
		if ((curVolumeValue==-1.0 || !curVolumeValue.equals(value)) && fromUI) {
			curVolumeValue = value;
			setChanged();
		} else if ( 
				(curVolumeValue==-1.0 || !curVolumeValue.equals(value)) &&
				changedByBox()) {
			curVolumeValue = value;
			setChanged();
		}
		
		if (hasChanged())	notifyObservers();
	}


	
	public void setPlayerProgressValueFromUI(Double value) {
		setPlayerProgressValue(curCurrentTime, curTotalTime, true);

		changedByUI();

		// The requested slider position goes to the connector after local state and the UI flag
		// are set.
		sendProgresslevelToBox(value);
	}

	public void setPlayerProgressValue(Double CurrentTime, Double totalTime) {
		setPlayerProgressValue(CurrentTime, totalTime, false);
	}

	public void setPlayerProgressValue(Double CurrentTime, Double totalTime, Boolean fromUI) {
		// A null CurrentTime counts as a change but leaves curCurrentTime untouched, and a null
		// totalTime keeps the old total. The total is refreshed only when the current time
		// differs: current 30.0 with new 30.0 and total 200.0 changes nothing.
		if ((curCurrentTime==null || CurrentTime == null || !CurrentTime.equals(curCurrentTime)) && fromUI) {
			if (CurrentTime != null){
				curCurrentTime = CurrentTime;}
			if (totalTime != null) {
				curTotalTime = totalTime;}	
				

		setChanged();
		} else if ( 
				(curCurrentTime==null || CurrentTime == null || !CurrentTime.equals(curCurrentTime)) &&
				changedByBox()) {
			if (CurrentTime != null) {
				curCurrentTime = CurrentTime; }
			if (totalTime != null) {
				curTotalTime = totalTime;}
			setChanged();
		}
		
		if (hasChanged())	notifyObservers();
	}
	
		
	 
	/**
	 * Title and artist must both be non-null or the whole item is ignored; the thumbnail may be
	 * null and is stored as given.
	 */
	public void setItem(HashMap<String, Object> MapItem) {
	
		String title     = (String) MapItem.get("title");
		String artist    = (String) MapItem.get("artist");
		String thumbnail = (String) MapItem.get("thumbnail");

		if ( title == null || artist == null )
			return;		
		
		if(curTitle == null || !curTitle.equals(title)) { 
			curTitle = title;
			setChanged();
		}
				
		if(curArtist == null || !curArtist.equals(artist)) {
			curArtist = artist;
			setChanged();
		}
		
		if(curThumbnail == null || !curThumbnail.equals(thumbnail)) {
			curThumbnail = thumbnail;
			setChanged();
		}
		
		if (hasChanged())	notifyObservers();
	}
	
	public void setMuted(Boolean status) {
		
		if (curmuted != status){
			curmuted = status;
			setChanged();		
		}
		
		if (hasChanged())	notifyObservers();
	}
	
	/**
	 * True is the state the "Play" action sets, so it reads as "playing".
	 */
	public void setStatusPlayer(boolean status) {
		
		if (curStatusPlayer != status){
			curStatusPlayer = status;
			setChanged();		
		}
		
		if (hasChanged())	notifyObservers();
	}
	
	
	/**
	 * Returns false without tracking or sending when checkConnector rejects IPlayerHandler;
	 * otherwise it returns the handler's result.
	 */
	public Boolean sendVolumelevelToBox(Double level) {
		Boolean result = false;
		
		if (checkConnector(IPlayerHandler.class)){
						
			// Track player usage.
			AnalyticsTracker.getInstance().trackPlayer(this);
			
			IHUtils.logDebug(TAG, "set Volume device " + getSystemName() + " to " + level);
			result = ((IPlayerHandler) mConn).setPlayerVolumeSliderValue(this, level);
		}
		return result;
	}
	
	public Boolean sendProgresslevelToBox(Double level) {
		Boolean result = false;
		if (checkConnector(IPlayerHandler.class)){
			
			// Track player usage.
			AnalyticsTracker.getInstance().trackPlayer(this);
			
			IHUtils.logDebug(TAG, "Set Player progress" + getSystemName() + " to " + level + " s");
			result = ((IPlayerHandler) mConn).setPlayerProgressSliderValue(this, level);
		}
		return result;
	}
	

	
	/**
	 * Local state is updated before sending: "Mute" toggles the mute flag, "Pause" toggles play
	 * status, and "Play" sets it only when it is false. Any other string is forwarded unchanged; a
	 * null value returns false and sends nothing.
	 */
	public Boolean sendActionToBox(String value) {
		Boolean result = false;
		if (checkConnector(IPlayerHandler.class) && value != null){
			
			// Auto set status for some commands.
			if (value.equals("Mute")){
				setMuted(!getMuted());
			}else if (value.equals("Pause")){
				setStatusPlayer(!getStatusPlayer());
			}else if (value.equals("Play") && (getStatusPlayer() == false)){
				setStatusPlayer(true);
			}
			
			IHUtils.logDebug(TAG, "Set action player " + getSystemName() + " to " + value);
			
			// Track player usage.
			AnalyticsTracker.getInstance().trackPlayer(this);
			
			result = ((IPlayerHandler) mConn).setPlayerAction (this,value);
		}
		return result;
	}
	
	
	
	/**
	 * Unboxes the volume, so it reads -1.0 until a first value is set.
	 */
	public double getVolumeValue() {
		return curVolumeValue;
	}
	
	public Double getCurrentTimeValue() {
		return curCurrentTime;
	}
	
	public Double getTotalTimeValue() {
		return curTotalTime;
	}
	
	public String getTitle() {
		return curTitle;
	}
	
	
	public String getArtist() {
		return curArtist;
	}
	
	public String getThumbnail() {
		return curThumbnail;
	}
	
	public Boolean getMuted() {
		return curmuted;
	}
	
	public boolean getStatusPlayer() {
		return curStatusPlayer;
	}
}
