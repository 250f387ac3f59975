/*
 * Shows an on/off switch on the watch. startView sends the title, icon and current-value bundles
 * in one layout call, and updateView later resends just the icon and the value text. Buttons set
 * the status or send a pulse, then record analytics and redraw. The watch vibrates only when a
 * click was handled, and pulseable devices get a layout with a pulse button.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.smartwatch.IHListControl;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;

import java.util.ArrayList;

/**
 * Class representing the switch device detail view on the smartwatch.
 * 
 */
public class DetailsSwitch extends IHSmartDetailsView {
	
	private static final String TAG = "IH_DetailsSwitch";
	
	public DetailsSwitch(IHDevice pDevice, IHListControl pExtension) {
		super(pDevice, pExtension);
	}
	
	@Override
	public void startView() {
		super.startView();
		ArrayList<Bundle> dataToSend = new ArrayList<Bundle>();
		// Title
		Bundle titleBundle = new Bundle();
		titleBundle.putInt("layout_reference", AppResources.IdRes.title);
		titleBundle.putString("text_from extension", mDevice.getName());
		dataToSend.add(titleBundle);
		// Icon (on/off).
		Bundle iconBundle = new Bundle();
		iconBundle.putInt("layout_reference", AppResources.IdRes.icon);
		Boolean devStatus = ((DevSwitch)mDevice).getStatus();
		// The icon bundle gets a data URI only when the status is true; for false or null it
		// carries just the layout reference, so no image is sent for it here, and startView does
		// not call updateView.
		if (devStatus != null && devStatus.equals(true))
			iconBundle.putString("data_uri", ExtensionUtils.getUriString(mExtension.getCtx(), AppResources.DrawableRes.wid2_light_on));
		// Current value
		Bundle valueBundle = new Bundle();
		valueBundle.putInt("layout_reference", AppResources.IdRes.curvalue);
		valueBundle.putString("text_from extension", getCurValueText());
		// The bundles go out in the order title, icon, value.
		dataToSend.add(iconBundle);
		dataToSend.add(valueBundle);
		// Send data.
		Bundle[] bundles = new Bundle[dataToSend.size()]; // Convert this into an array.
		dataToSend.toArray(bundles);
		mExtension.ihShowLayout(getLayoutId(), bundles);
	}
	
	@Override
	public void updateView() {
		// Light status
		Boolean devStatus = ((DevSwitch)mDevice).getStatus();
		// A null status is drawn with the light-off icon, the same as false.
		mExtension.ihSendImage(AppResources.IdRes.icon, (devStatus != null && devStatus.equals(true)) ? AppResources.DrawableRes.wid2_light_on : AppResources.DrawableRes.wid2_light_off);
		// Power or switch status
		mExtension.ihSendText(AppResources.IdRes.curvalue, getCurValueText());
	}
	
	@Override
	public void stopView() {
		
	}
	
	@Override
	public int getLayoutId() {
		// Pulseable devices get the layout variant with a pulse button, which onObjectClick
		// handles as butPulse.
		return ((DevSwitch)mDevice).isPulseable() ? AppResources.LayoutRes.smartwatch2_details_switch_pulse : AppResources.LayoutRes.smartwatch2_details_switch;
	}
	
	@Override
	public boolean onObjectClick(int layoutReference, int clickType) {
		DevSwitch dev = (DevSwitch)mDevice;
		boolean actionHandled = true;
		if (layoutReference == AppResources.IdRes.butOn || layoutReference == AppResources.IdRes.butOff ) {
			// butOn sets true and butOff sets false.
			dev.setStatusFromUI(layoutReference == AppResources.IdRes.butOn ? true : false);
			AnalyticsTracker.getInstance().trackSmartwatchDeviceAction(mDevice);
			updateView();
		}
		else if (layoutReference == AppResources.IdRes.butPulse) {
			// Send pulse.
			dev.sendPulseToBox();
			AnalyticsTracker.getInstance().trackSmartwatchDeviceAction(mDevice);
			updateView();
		}
		else
			actionHandled = false;
		
		// Unknown ids return false with no vibration and are not passed to the base class.
		if (actionHandled)
			mExtension.vibrateWatch();
		
		return actionHandled;
	}
	
	/**
	 * Get the current value text box.
	 */
	protected String getCurValueText() {
		// Power takes precedence: if the device reports current power, the text is that value
		// formatted with the energy unit; otherwise it is "ON" or "OFF" from the status, and it
		// stays empty when both are null.
		DevSwitch dev = (DevSwitch)mDevice;
		Boolean devStatus = dev.getStatus();
		String curValueString = ""; 
		if (dev.getCurPower() != null)
			curValueString = IHUtils.formatValueWithUnit(dev.getCurPower(), dev.getEnergyUnit());
		else if (devStatus != null)
			curValueString = devStatus ? "ON" : "OFF";

		return curValueString;
	}
}
