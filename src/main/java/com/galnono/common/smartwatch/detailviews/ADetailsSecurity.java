/*
 * Provides the base watch detail screen for security sensors. startView sends the layout together
 * with three initial values: the device name, the tripped or untripped icon, and the last-trip
 * text. updateView refreshes only the icon and the last-trip text. Subclasses supply the two icon
 * resources, and mDevice must be an ASecuritySensor because every method casts it.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;
import android.text.format.DateUtils;

import com.galnono.common.AppResources;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;

import java.util.Date;

public abstract class ADetailsSecurity extends IHSmartDetailsView
{
	public ADetailsSecurity(IHDevice dev, IHListControl extension)
	{
		super(dev, extension);
	}

	@Override
	public void startView()
	{
		super.startView();
		// One bundle per field. Each pairs a view ID in the layout with its initial text or image
		// URI.
		Bundle[] data = new Bundle[3];
		// Set title
		Bundle b = new Bundle();
		b.putInt("layout_reference", AppResources.IdRes.title);
		b.putString("text_from extension", mDevice.getName());
		data[0] = b;
		
		// Set inital icon
		b = new Bundle();
		b.putInt("layout_reference", AppResources.IdRes.icon);
		Boolean tripped = ((ASecuritySensor) mDevice).isTripped();
		// An unknown (null) tripped state starts with the untripped icon.
		if (tripped != null && tripped.equals(true))
		{
			b.putString("data_uri", ExtensionUtils.getUriString(mExtension.getCtx(), getTrippedIcon()));
		}
		else
		{
			b.putString("data_uri", ExtensionUtils.getUriString(mExtension.getCtx(), getUntrippedIcon()));
		}
		data[1] = b;
		// Set last trip text
		b = new Bundle();
		b.putInt("layout_reference", AppResources.IdRes.lasttrip);
		b.putString("text_from extension", getLastTripString());
		data[2] = b;
		
		// Show dashboard
		mExtension.ihShowLayout(getLayoutId(), data);
	}
	
	protected String getLastTripString()
	{
		Date lastTrip = ((ASecuritySensor) mDevice).getLastTrip();
		String tripTxt = (mExtension.getCtx().getResources().getString(AppResources.StringRes.menu_lasttrip) + " : ");
		if (lastTrip != null)
		{
			// Gives a relative time with one-second resolution. Trips older than a day switch to a
			// date and time rather than a relative phrase, in abbreviated form.
			tripTxt += DateUtils.getRelativeDateTimeString(mExtension.getCtx(), lastTrip.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE); 
		}
		else
		{
			// With no recorded trip, the label is followed by the "unknown" string.
			tripTxt += mExtension.getCtx().getResources().getString(AppResources.StringRes.unknown);
		}
		return tripTxt;
	}
	
	/**
	 * There are no timers or listeners to release when the screen closes.
	 */
	@Override
	public void stopView()
	{
	}

	@Override
	public void updateView()
	{
		Boolean tripped = ((ASecuritySensor) mDevice).isTripped();
		// When the tripped state is unknown, the icon already on screen is left as it is and only
		// the text is refreshed.
		if (tripped != null)
		{
			mExtension.ihSendImage(AppResources.IdRes.icon, (tripped) ? getTrippedIcon() : getUntrippedIcon());
		}
		mExtension.ihSendText(AppResources.IdRes.lasttrip, getLastTripString());
	}
	
	@Override
	public int getLayoutId()
	{
		return AppResources.LayoutRes.smartwatch2_details_security;
	}
	
	abstract int getTrippedIcon();
	abstract int getUntrippedIcon();
	
}
