/*
 * Smoke detector detail view that only gives ADetailsSecurity its icons: the fire-on drawable for
 * the tripped state and fire-off for the untripped state.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsSmoke extends ADetailsSecurity {
	
	private static final String TAG = "DetailsSmoke";

	public DetailsSmoke(IHDevice pDevice, IHListControl pExtension) {
		super(pDevice, pExtension);
	}

	@Override
	int getTrippedIcon() {
		return AppResources.DrawableRes.wid2_fire_on;
	}

	@Override
	int getUntrippedIcon() {
		return AppResources.DrawableRes.wid2_fire_off;
	}
}
