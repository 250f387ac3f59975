package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galnono.common.AppResources;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevWind;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Class for the list sensor widget.
 * 
 */
public class WidgetWindList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

	// Text switcher for widget value
	TextSwitcher ts = null;

	/**
	 * @param context
	 * @param attrs
	 */
	public WidgetWindList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param context
	 */
	public WidgetWindList(Context context) {
		super(context);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		// ts must be set here, because setupWidget and updateWidget both use it without a null
		// check.
		ts = (TextSwitcher) findViewById(AppResources.IdRes.wind_value);
		// The factory builds the switcher's child TextViews through makeView.
		ts.setFactory(this);
		Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		ts.setInAnimation(in);
		ts.setOutAnimation(out);

		// Animation switcher
		ViewSwitcher vs = (ViewSwitcher) findViewById(AppResources.IdRes.iconswitcher);
		vs.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
		vs.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
	}

	@Override
	public void updateWidget() {
		DevWind ds = (DevWind) mDevice;
		Double cSVal = ds.getValue();
		Double aSVal = ds.getPrevValue();

		// Compare with the previous value and switch the trend icon
		ViewSwitcher iconSwitcher = (ViewSwitcher) findViewById(AppResources.IdRes.iconswitcher);
		// The trend icon is only evaluated when both current and previous values exist. Otherwise
		// it stays as it was.
		if (iconSwitcher != null && cSVal!=null && aSVal!=null) {
			ImageView isDown = (ImageView) findViewById(AppResources.IdRes.icon_down);
			// The switcher holds two icons. A rise while the down icon is showing moves to the
			// next icon. A fall while the other icon is showing moves back. Any other change
			// shows the current icon.
			if (iconSwitcher.getCurrentView() == isDown && (cSVal > aSVal)) {
				// Value rose while the down icon is shown - switch
				iconSwitcher.setVisibility(View.VISIBLE);
				iconSwitcher.showNext();
			} else if (iconSwitcher.getCurrentView() != isDown && (cSVal < aSVal)) {
				iconSwitcher.setVisibility(View.VISIBLE);
				iconSwitcher.showPrevious();
			} else if(cSVal.doubleValue()==aSVal.doubleValue()){
				iconSwitcher.setVisibility(View.INVISIBLE);
			} else {
				iconSwitcher.setVisibility(View.VISIBLE);
			}
		}

		// setText on the switcher fades between its two views, whereas setupWidget writes the
		// current view directly so the first value appears without animation.
		if(cSVal == null)
			ts.setText("N/A");
		else
			ts.setText(String.format("%.1f",cSVal)+" "+ds.getUnit(9).getValue());


        TextView wDValueHolder = (TextView) findViewById(com.galnono.common.AppResources.IdRes.wind_direction);
        // The direction is prefixed with " - " so it reads as a suffix after the speed.
        if(ds.getDirection()!=null)
        	wDValueHolder.setText(" - "+ds.getDirection() );
        else
        	wDValueHolder.setText("");
		updateUIElements();

		// Update device status for special images
		handleUnknownStatus();

	}

	@Override
	public void setupWidget() {

		DevWind ds = (DevWind) mDevice;

		// Set the device name
		TextView devName = (TextView) findViewById(AppResources.IdRes.device_name);
		devName.setText(mDevice.getName());

		// Hide the trend icon
		ViewSwitcher iconSwitcher = (ViewSwitcher) findViewById(AppResources.IdRes.iconswitcher);
		// The trend icon stays hidden until updateWidget sees the value change.
		iconSwitcher.setVisibility(View.INVISIBLE);

        // Writes to the current view only, so no fade animation plays on the first display.
        Double cSVal = ds.getValue();

        // Update the value fields for the first time
        if ( cSVal == null)
            ((TextView) ts.getCurrentView()).setText("N/A");
        else
            ((TextView) ts.getCurrentView()).setText(String.format("%.1f",cSVal)+" "+ds.getUnit(9).getValue());

        TextView wDValueHolder = (TextView) findViewById(AppResources.IdRes.wind_direction);
        if(ds.getDirection()!=null)
            wDValueHolder.setText(" - "+ds.getDirection() );
        else
            wDValueHolder.setText("");

		// Update the special icons
		handleUnknownStatus();

	}

	@Override
	public View makeView() {
		TextView view = new TextView(getContext());
		// Switcher children wrap their width and fill the height, with the text centred
		// vertically.
		ViewGroup.LayoutParams lparams = new FrameLayout.LayoutParams(
		        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(lparams);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
		return view;
	}

	/**
	 * Updates the custom details
	 */
	@Override
	public LinkedHashMap<String, String> getCustomDetails() {
		LinkedHashMap<String, String> rval = super.getCustomDetails();

		// Format it according to the current time
		Date cDate = mDevice.getLastChanged();
        // Falls back to the "unknown" text, so the last-change entry is always present.
        String cDateString = getResources().getString(AppResources.StringRes.unknown);
		if (cDate != null) {
			CharSequence val = DateUtils.getRelativeDateTimeString(getContext(), cDate.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
            cDateString = String.valueOf(val);
        }
        rval.put(getResources().getString(AppResources.StringRes.menu_lastchange), cDateString);

		return rval;
	}

	/*
	 * Change the widget icon from a bitmap. Only index 0 is used.
	 */
	@Override
	public void changeIcons(Bitmap bitmap, int index) {
		// Replace existing icons
		if (index == 0) {

			ImageView iconView = (ImageView) findViewById(AppResources.IdRes.device_icon);
			iconView.setImageBitmap(bitmap);
		}
	}

	/*
	 * Change the widget icon from an icon index.
	 */
	@Override
	public void changeIcons(int iconIdx) {
		ImageView iconView = (ImageView) findViewById(AppResources.IdRes.device_icon);
		// Replace existing icons
		iconView.setImageResource(IHMain.listIcon(iconIdx, 0));
	}

	@Override
	protected int getDefaultIconIdx() {
		return mIHm.mCurIcons.DEV_WIND.list;
	}
	@Override
	public void changeIcons(String iconUri) {
		ImageView iconView = (ImageView) findViewById(AppResources.IdRes.device_icon);
		// A width of 0 lets Picasso keep the aspect ratio while scaling to the row height.
		Picasso.with(getContext())
				.load(iconUri)
				.resize(0, computeHeight())
				.into(iconView);
	}

}
