/*
 * Adds a read-only dim-level text to the second switch dashboard tile. After the parent update it
 * writes the dim value divided by the step, truncated, with a "%" appended. For example, 60 with a
 * step of 1 gives "60%". It adds no seek bar and reports itself as not an action widget.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDimmableDevice;

public class WidgetDimmerDash3 extends WidgetSwitchDash2 {
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_dimmer_dash_3;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_dimmer_dash3_desc;

	public WidgetDimmerDash3(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void updateWidget()
	{
		super.updateWidget();

        TextView txt = (TextView)findViewById(AppResources.IdRes.val_dimmer);
		// The text is written only with a live device and a layout that has the text view; a null
		// dim value leaves the previous text.
		if (!isDemoMode && mDevice != null && txt != null)
		{
            IDimmableDevice dev = (IDimmableDevice)mDevice;
            if (dev.getDimValue() != null) {
                txt.setText(((int)(dev.getDimValue().intValue() / dev.getStepValue())) + "%");
            }
		}
	}
	
	@Override
	public void setupWidget()
	{
		super.setupWidget();
	}

    @Override
    public boolean isActionWidget() {
        // Unlike the other dimmer tiles, this one is not flagged as an action widget.
        return false;
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return(device instanceof IDimmableDevice);
    }
}
