/*
 * Shows temperature and humidity on one screen. startView sends the layout with the device name as
 * title and then calls updateView, which writes the temperature to the first value field and the
 * humidity to the second.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

/**
 * Temperature/Humidity details.
 */
public class DetailsTempHygro extends IHSmartDetailsView {
	
	private static final String TAG = "IH_DetailsTempHum";
	
	public DetailsTempHygro(IHDevice pDevice, IHListControl pExtension) {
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
	public void updateView() {

		DevTempHygro dev = (DevTempHygro)mDevice;
		Double devValue = dev.getTempValue();
		// A null reading sends nothing, so that field keeps whatever the layout last showed.
		if (devValue != null)
			mExtension.ihSendText(AppResources.IdRes.txtval1, String.format("%.1f", devValue) + dev.getUnit(1).getValue());
		Double devHumValue = dev.getHygroValue();
		if (devHumValue != null)
			mExtension.ihSendText(AppResources.IdRes.txtval2, String.valueOf(devHumValue.intValue()) + dev.getUnit(4).getValue());
	}
	
	@Override
	public void stopView() {
		
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_details_temphygro;
	}
}
