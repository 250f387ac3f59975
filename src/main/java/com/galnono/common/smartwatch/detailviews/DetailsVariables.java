/*
 * Lists the device's named variables in one text field, one "name = value" line each. startView
 * sends the titled layout and then calls updateView to fill the field.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevVariables;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

/**
 * Variables details view.
 */
public class DetailsVariables extends IHSmartDetailsView {
	
	public DetailsVariables(IHDevice pDevice, IHListControl pExtension) {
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
		
		DevVariables dev = (DevVariables)mDevice;
		// An empty name set shows "..." instead of an empty field.
		if (dev.getNamesSet().size() > 0) {
			String str = "";
			for (String key : dev.getNamesSet()) {
				// Each name is looked up in the key/value map; a null value is printed as "null"
				// by the string concatenation, and every line, the last one too, ends with a
				// newline.
				String s = dev.getKeyValues().get(key);
				str += key + " = " + s + "\n";
			}
			
			mExtension.ihSendText(AppResources.IdRes.txtval1, str);
		}
		else
			mExtension.ihSendText(AppResources.IdRes.txtval1, "...");
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_details_variables;
	}
	
	@Override
	public void stopView() {
		
	}
}
