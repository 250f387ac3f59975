/*
 * Shows a CO2 device as a row in the config list: its name, an animated value text and an up or
 * down trend arrow. onFinishInflate binds the TextSwitcher, which builds its TextViews through
 * makeView, and sets fade animations. setupWidget shows the first value with the arrows hidden.
 * updateWidget compares the current value with the previous one to pick the arrow, then fades in
 * the new text. It also adds the last change time to the details popup and overrides the icon
 * changers so they all draw into one device icon view.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCO2;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Widget for DevCO2 Device in config list
 */
public class WidgetCO2List extends AWidgetSensor implements ViewSwitcher.ViewFactory {
	/**
	 * Bound in onFinishInflate; setupWidget and updateWidget both use it, so they need the layout
	 * to have been inflated first.
	 */
	TextSwitcher ts = null;
	
	/**
	 * Constructor
	 * @param context 	Context
	 */
	public WidgetCO2List(Context context) {
		super(context);
	}
	
	public WidgetCO2List(Context context, AttributeSet set) {
		super(context, set);
	}

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // setFactory must be called before any text is set, because the switcher uses makeView to
        // create the TextViews it swaps between.
        ts = (TextSwitcher) findViewById(IdRes.co2_value);
    	ts.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        ts.setInAnimation(in);
        ts.setOutAnimation(out);
        
        // Manage arrows
        ViewSwitcher arrows = (ViewSwitcher) findViewById(IdRes.iconswitcher);
        // The arrows fade the same way as the value text when they switch.
        arrows.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        arrows.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
    }
    
	// Sets current display value in widget
	@Override
	public void updateWidget() {
		// The device is cast without a check, so this widget must only be bound to a DevCO2.
		DevCO2 dev = (DevCO2) mDevice;
		Double value = dev.getValue();
		Double prevValue = dev.getPrevValue();

		ViewSwitcher arrows = (ViewSwitcher) findViewById(IdRes.iconswitcher);
		// A trend is only worked out when both readings exist; otherwise the arrows stay as they
		// were.
		if (arrows != null && value != null && prevValue != null) {
			ImageView downImg = (ImageView) findViewById(IdRes.icon_down);
			
			// Down arrow shown and value rising: switch to the next child. Up arrow shown and
			// value falling: switch back. Equal values hide the arrow. Otherwise the current
			// arrow is shown.
			if (arrows.getCurrentView() == downImg && value > prevValue) {
				arrows.setVisibility(View.VISIBLE);
				arrows.showNext();
			}
			else if (arrows.getCurrentView() != downImg && value < prevValue) {
				arrows.setVisibility(View.VISIBLE);
				arrows.showPrevious();
			}
			else if (value.equals(prevValue))
				arrows.setVisibility(View.INVISIBLE);
			else
				arrows.setVisibility(View.VISIBLE);
		}
		
		// setText on the switcher animates from the old text to the new one.
		if (value == null)
			ts.setText("N/A");
		else {
			// Shown as an integer with unit index 2, so 812.9 appears as "812" followed by the
			// unit text.
			ts.setText(String.valueOf(value.intValue()) + " " + dev.getUnit(2).getValue());
		}

		updateUIElements();
		// Called after the value is shown, so the unknown status handling sees the row in its
		// final state.
		handleUnknownStatus();
	}
	
	// Sets up widget, called at creation
	@Override
	public void setupWidget() {
		// The arrows start hidden, because one reading alone gives no trend; updateWidget shows
		// them once the value changes.
		DevCO2 dev = (DevCO2) mDevice;
		((TextView) findViewById(IdRes.device_name)).setText(mDevice.getName());
		((ViewSwitcher) findViewById(IdRes.iconswitcher)).setVisibility(View.INVISIBLE);
		
		// Text goes straight to the current child, with no fade, since this is the first value the
		// row shows.
		Double value = dev.getValue();
		if (value == null)
			((TextView) ts.getCurrentView()).setText("N/A");
		else
			((TextView) ts.getCurrentView()).setText(String.valueOf(value.intValue()) + " " + dev.getUnit(2).getValue());
		
		handleUnknownStatus();
	}

    @Override
    public View makeView() {
        // Each child is a medium-text TextView centred vertically and filling the height, so the
        // fading values line up in the row.
        TextView sts = new TextView(getContext());
        sts.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        sts.setGravity(Gravity.CENTER_VERTICAL);
        sts.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);

        return sts;
    }
    
	/**
	 * Get details list for popup screen
	 * @return Details list ()
	 */
	@Override
	public LinkedHashMap<String, String> getCustomDetails() {
		// Adds one entry after the base details: the relative time of the last change, or the
		// localized unknown text when none is known.
		LinkedHashMap<String, String> details = super.getCustomDetails();
    	String unknStr = getResources().getString(StringRes.unknown);
					
    	Date lastChange = mDevice.getLastChanged();
    	// A minimum step of 1000 ms shows the time to the second, and changes older than a day get
    	// a date and time.
    	String timeStr = (lastChange != null)?String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), lastChange.getTime(), 1000, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)):unknStr;

    	details.put(getResources().getString(StringRes.menu_lastchange), timeStr);
			
		return details;
	}

    @Override
    public void changeIcons(Bitmap bitmap, int mode) {
        // Only mode 0 is drawn; any other mode is ignored, since the row has a single icon.
        switch(mode) {
        case 0:
            ((ImageView) findViewById(IdRes.device_icon)).setImageBitmap(bitmap);
            break;
        }

    }

    /**
     * The index is mapped to a list drawable through IHMain.listIcon with 0 as its second
     * argument.
     */
    @Override
    public void changeIcons(int idx) {
        ((ImageView) findViewById(IdRes.device_icon)).setImageResource(IHMain.listIcon(idx, 0));
    }

    @Override
    public void changeIcons(String path) {
        ImageView bmp = (ImageView) findViewById(IdRes.device_icon);
        // Picasso loads the path into the icon, with the height taken from computeHeight and 0
        // given as the width.
        Picasso.with(getContext())
			.load(path)
			.resize(0, computeHeight())
			.into(bmp);
    }

	@Override
	protected int getDefaultIconIdx() { return mIHm.mCurIcons.DEV_CO2.list; }
}
