/*
 * Dashboard sensor tile that shows a luminosity reading as a whole number followed by its unit.
 * updateWidget writes that value, "N/A" when the device has no value, or a fixed text when no
 * device is attached; setupWidget runs the base setup and then one update.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.IHDevice;

public class WidgetLuminosityDash extends IHDashSensorWidget 
{
	public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_luminosity_dash;
	public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_sensor_dash_desc;

	protected boolean valueToUse = false;

	public WidgetLuminosityDash(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
    @Override
    public void updateWidget() 
    {
    	TextView tView = (TextView)findViewById(AppResources.IdRes.val_lum);
    	if (mDevice != null) 
        {
            DevLuminosity ds = (DevLuminosity)mDevice;
            // The value is truncated by intValue, so 541.8 is shown as "541" followed by the unit
            // text returned by getUnit(13).
            Double dVal = ds.getValue();
            if (dVal != null)
            {
            	String unit = ds.getUnit(13).getValue();
            	tView.setText(dVal.intValue() + " " + unit);
            }
            else
            	tView.setText("N/A");
          }
          else
          {
              if (tView != null)
            	  tView.setText("541 lux");
          }
    	this.updateUIElements();
    }
    
    @Override
    public void setupWidget() 
    {
      super.setupWidget();
      this.updateWidget();
    }

    @Override
    public void changeIconDefault()
    {
        // A custom image takes priority over a custom URL, then the default DEV_LUM dashboard
        // icon; custom icons are applied for state 0 only.
        if (customDefaultIconImage() != null)
            this.changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        else if (customDefaultIconUrl() != null)
            this.changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        else
            this.changeIcons(mIHm.mCurIcons.DEV_LUM.dash);
    }

    @Override
    public boolean validateDevice(IHDevice device)
    {
        // Only luminosity devices can be attached to this tile.
        return device instanceof DevLuminosity;
    }
}
