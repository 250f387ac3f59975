/*
 * Motion detector detail view: it reuses the security view's display and supplies the door-open
 * icon for the tripped state and the door-closed icon for the untripped state.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsMotion extends ADetailsSecurity {
	/* Simple motion detector status display... */
	private static final String TAG = "IH_DetailsMotion";

	public DetailsMotion(IHDevice device, IHListControl listView) {
        super(device, listView);
    }

    /**
     * The same drawables as the door view, so the two sensor types look alike on the watch.
     */
    @Override
    int getTrippedIcon() {
        return AppResources.DrawableRes.wid2_door_open;
    }

    @Override
    int getUntrippedIcon() {
        return AppResources.DrawableRes.wid2_door_closed;
    }
}
