/*
 * Shows a thermostat: the current mode name on the mode button and the set point with its unit.
 * Plus and minus move set point 0 onto the next multiple of the device step. The mode button opens
 * a sublist through the base class's makeListSelection, and the picked key comes back through
 * onSubListSelection, which applies that mode. Every handled click vibrates and goes to analytics.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;
import android.util.Log;

import com.galnono.common.AppResources;
import com.galnono.common.CustomAction;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.smartwatch.IHListControl;

import java.util.ArrayList;

/**
 * Thermostat details.
 */
public class DetailsThermostat extends IHSmartDetailsView {
	
	private static final String TAG = "IH_DetailsThermostat";
	
	public DetailsThermostat(IHDevice pDevice, IHListControl pExtension) {
		super(pDevice, pExtension);
	}
	
	@Override
	public void startView() {
		super.startView();
		Bundle titleBundle = new Bundle();
		titleBundle.putInt("layout_reference", AppResources.IdRes.title);
		titleBundle.putString("text_from extension", mDevice.getName());
		mExtension.ihShowLayout(getLayoutId(), new Bundle[] { titleBundle });
		updateView();
	}
	
	@Override
	public void stopView() {
		
	}
	
	@Override
	public void updateView() {
		
		DevThermostat dev = (DevThermostat)mDevice;
		// Mode
		String curMode = "N/A";
		if (dev.getMode() != null) {
			curMode = dev.getMode().getName();
		}
		mExtension.ihSendText(AppResources.IdRes.msBut, curMode);
		
		// Set point
		Double setPoint = dev.getSetPoint();
		// With no set point, nothing is sent and the field keeps its previous text.
		if (setPoint != null) {
			mExtension.ihSendText(AppResources.IdRes.setpoint, String.format("%.1f", setPoint) + dev.getUnit(1).getValue());
		}
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_details_thermostat;
	}
	
	@Override
	public boolean onObjectClick(int layoutReference, int clickType) {
		DevThermostat dev = (DevThermostat)mDevice;
		boolean actionHandled = false;
		if (layoutReference == AppResources.IdRes.butPlus) {
			mExtension.vibrateWatch();
			// Only set point index 0 is changed from the watch.
			updateSetPoint(0, true);
			AnalyticsTracker.getInstance().trackSmartwatchDeviceAction(mDevice);
			actionHandled = true;
		}
		else if (layoutReference == AppResources.IdRes.butMinus ) {
			mExtension.vibrateWatch();
			updateSetPoint(0, false);
			AnalyticsTracker.getInstance().trackSmartwatchDeviceAction(mDevice);
			actionHandled = true;
		}
		else if (layoutReference == AppResources.IdRes.msBut) {
			mExtension.vibrateWatch();
			ArrayList<Sw2DetailSelectItem> itemList = new ArrayList<Sw2DetailSelectItem>();
			// The mode keys become the list item ids and the action names become the labels, so
			// onSubListSelection later gets back a key from getAvailableModes.
			for (String modeKey : dev.getAvailableModes().keySet()) {
				CustomAction action  = dev.getAvailableModes().get(modeKey);
				itemList.add(new Sw2DetailSelectItem(modeKey, action.getName()));
			}
			// The base class redraws this screen through startView once a list item is clicked or
			// back is pressed.
			makeListSelection(mExtension.getCtx().getString(AppResources.StringRes.menu_chooseaction), itemList);
			updateView();
			AnalyticsTracker.getInstance().trackSmartwatchDeviceAction(mDevice);
			actionHandled = true;
		}
		else {
			Log.w(TAG, "Unknown object ID");
		}
		return actionHandled;
	}
	
	@Override
	public void onSubListSelection(String key) {
		DevThermostat dev = (DevThermostat)mDevice;
		// The key is looked up again in the available-modes map and that action is applied as the
		// new mode.
		dev.setModeFromUI(dev.getAvailableModes().get(key));
		AnalyticsTracker.getInstance().trackSmartwatchDeviceAction(mDevice);
	}
	
	private void updateSetPoint(int index, boolean increase) {
		DevThermostat dev = (DevThermostat)mDevice;
		if (dev == null) return;
		Double setPoint = dev.getSetPoint(index);
		Double step = dev.getStep();
		// Nothing changes when either the set point or the step is missing.
		if (setPoint == null || step == null) return;
		if (increase) {
			// Moves the value to the next multiple of the step: with step 0.5, 20.0 goes to
			// ceil(41)*0.5 = 20.5, and 20.3 goes to ceil(41.6)*0.5 = 21.0.
			setPoint = step * Math.ceil((setPoint+step)/step);
		} else {
			// Going down mirrors this: with step 0.5, 20.3 goes to floor(39.6)*0.5 = 19.5.
			setPoint = step * Math.floor((setPoint-step)/step);
		}
		dev.setSetPointFromUI(index,setPoint);
	}
}
