/*
 * Provides the base watch screen for single-value sensors. startView sends the layout with the
 * device name and the subclass's fixed sensor icon, then calls the subclass's updateView so the
 * value field is filled straight away.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;

import com.galnono.common.AppResources;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;

public abstract class ADetailsSimpleSensor extends IHSmartDetailsView
{
	public ADetailsSimpleSensor(IHDevice dev, IHListControl extension)
	{
		super(dev, extension);
	}

	@Override
	public void startView()
	{
		super.startView();
		Bundle[] data = new Bundle[2];
		// Set title
		Bundle b = new Bundle();
		b.putInt("layout_reference", AppResources.IdRes.title);
		b.putString("text_from extension", mDevice.getName());
		data[0] = b;
		
		// Set inital icon
		b = new Bundle();
		b.putInt("layout_reference", AppResources.IdRes.icon);
		b.putString("data_uri", ExtensionUtils.getUriString(mExtension.getCtx(), getSensorIcon()));
		data[1] = b;
		
		// Show dashboard
		mExtension.ihShowLayout(getLayoutId(), data);
		
		// Without this call, the value text would stay empty until the next updateView from
		// outside.
		updateView();
	}
	
	@Override
	public void stopView()
	{
	}
	
	@Override
	public int getLayoutId()
	{
		return AppResources.LayoutRes.smartwatch2_details_simplesensor;
	}
	
	/**
	 * Drawable resource that startView sends once as the sensor's icon.
	 */
	abstract int getSensorIcon();
	
}
