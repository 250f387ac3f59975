/*
 * Shows a shutter on the watch detail screen: a layout titled with the device name, an icon picked
 * from the position, and the position as a percentage. Plus and minus move the position by 10, and
 * on and off set it to 100 or 0. After each change the screen redraws at once and the action goes
 * to analytics.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;
import android.util.Log;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsShutter extends IHSmartDetailsView {
	
	private static final String TAG = "IH_DetailsShutter";
	
	public DetailsShutter(IHDevice pDevice, IHListControl pExtension) {
		super(pDevice, pExtension);
	}
	
	@Override
	public void startView() {
		super.startView();
		Bundle titleBundle = new Bundle();
		titleBundle.putInt("layout_reference", AppResources.IdRes.title);
		titleBundle.putString("text_from extension", mDevice.getName());
		// Only the title goes in with the layout; the updateView call right after fills in the
		// icon and the percentage.
		mExtension.ihShowLayout(getLayoutId(), new Bundle[] { titleBundle });
		updateView();
	}
	
	@Override
	public void stopView() {
		
	}
	
	@Override
	public void updateView() {
		super.updateView();
		// A position of 0 gives the closed icon and 100 the open one; any other value, and also
		// null, gives the middle icon.
		Integer position = ((DevShutter)mDevice).getPosition();
		// Send the shutter icon.
		if (position != null && position == 0)
			mExtension.ihSendImage(AppResources.IdRes.icon, AppResources.DrawableRes.wid2_shutter_closed);
		else if (position != null && position == 100)
			mExtension.ihSendImage(AppResources.IdRes.icon, AppResources.DrawableRes.wid2_shutter_open);
		else mExtension.ihSendImage(AppResources.IdRes.icon, AppResources.DrawableRes.wid2_shutter_middle);
		
		DevShutter dev = (DevShutter)mDevice;
		// A null position is shown as "0 %", which matches how the click handler treats it.
		mExtension.ihSendText(AppResources.IdRes.dimvalue, (dev.getPosition() == null ? "0" : dev.getPosition().toString()) + " %");
	}
	
	@Override
	public boolean onObjectClick(int layoutReference, int clickType) {
		
		DevShutter dev = (DevShutter)mDevice;
		boolean actionHandled = true;
		if (layoutReference == AppResources.IdRes.butPlus || layoutReference == AppResources.IdRes.butMinus) {
			mExtension.vibrateWatch();
			// An unknown (null) position counts as 0, so pressing plus from it sets 10.
			int oldValue = Integer.valueOf(dev.getPosition() == null ? 0 : dev.getPosition());
			int increment = (layoutReference == AppResources.IdRes.butPlus ? 10 : -10);
			Integer newValue = oldValue+increment;
			// Clamps the result to 0..100, so 95 plus 10 gives 100 and 5 minus 10 gives 0.
			if (newValue < 0) newValue = 0;
			if (newValue > 100) newValue = 100;
			dev.setPositionFromUI(newValue);
			updateView();
			AnalyticsTracker.getInstance().trackSmartwatchDeviceAction(mDevice);
		}
		else if (layoutReference == AppResources.IdRes.butOn || layoutReference == AppResources.IdRes.butOff ) {
			mExtension.vibrateWatch();
			dev.setPositionFromUI(layoutReference == AppResources.IdRes.butOn ? 100 : 0);
			updateView();
			AnalyticsTracker.getInstance().trackSmartwatchDeviceAction(mDevice);
		}
		else {
			Log.w(TAG, "Unknown object ID");
			// Any other id is passed to the base class, whose default returns false.
			actionHandled = super.onObjectClick(layoutReference, clickType);
		}
		return actionHandled;
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_details_shutter;
	}

}
