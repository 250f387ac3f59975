/*
 * Draws one row of a device list for a counter. The row holds the device name, a value in a fading
 * TextSwitcher, a fading ViewSwitcher used as a trend arrow, and the device icon. onFinishInflate
 * wires both switchers and must run before updateWidget, which writes to the text switcher.
 * setupWidget sets the name, hides the arrow and calls updateWidget. That method shows the current
 * reading or, failing that, the total, then flips the arrow by comparing the current and previous
 * readings. Tapping the row opens a CounterDialog, and the icon overrides always target the device
 * icon view.
 */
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
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCounter;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

public class WidgetCounterList extends AWidgetSensor implements ViewSwitcher.ViewFactory {
    /**
     * Assigned in onFinishInflate; updateWidget calls setText on it and assumes it is set.
     */
    TextSwitcher ts = null;

	public WidgetCounterList(Context context) {
		super(context);
	}
	
	public WidgetCounterList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		ts = (TextSwitcher)findViewById(AppResources.IdRes.sensor_value);
        // The factory must be set before any setText, because the switcher builds its two child
        // TextViews through makeView.
        ts.setFactory(this);
        Animation fin = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation fout = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        ts.setInAnimation(fin);
        ts.setOutAnimation(fout);
        
        // Fresh fade animations are loaded for the icon switcher instead of sharing the ones given
        // to the text switcher.
        ViewSwitcher is = (ViewSwitcher)findViewById(AppResources.IdRes.iconswitcher);
        fin = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        fout = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        is.setInAnimation(fin);
        is.setOutAnimation(fout);
	}

	@Override
	public void updateWidget() {
		Double cur = null;
        Double prev_cur = null;
        Double today = null;
        String total = null;
		DevCounter dev = (DevCounter)mDevice;

		cur = dev.getCurrent();
		if (cur != null) {
			prev_cur = dev.getPrevCurrent();
			// The current reading is truncated and paired with the unit for key 16; for example,
			// 3.7 displays as "3" followed by that unit.
			total = String.valueOf(cur.intValue()) + " " + dev.getUnit(16).getValue();
        }

		// Falls back to the total, with the unit for key 18, only when there is no current
		// reading.
		if (total == null) {
            total = dev.getTotal();
            if (total != null) {
                total = total + " " + dev.getUnit(18).getValue();
            }
        }

		if (total == null) {
            today = dev.getToday();
        }
       
        ViewSwitcher is = (ViewSwitcher)findViewById(AppResources.IdRes.iconswitcher);
		// The arrow changes only when both the current and previous readings exist; otherwise it
		// keeps its last state.
		if (is != null && (cur != null && prev_cur != null)) {
			ImageView down = (ImageView) findViewById(AppResources.IdRes.icon_down);
			 	// If the down icon is showing and the value rose (for example, prev 3 and cur 5),
			 	// the switcher moves to its other child.
			 	if (is.getCurrentView() == down && cur > prev_cur) {
			 		is.setVisibility(View.VISIBLE);
			    	is.showNext();
			    } else if (is.getCurrentView() != down && cur < prev_cur) {
			    	is.setVisibility(View.VISIBLE);
			    	is.showPrevious();
			    } else if (cur.doubleValue() == prev_cur.doubleValue()) {
			    	is.setVisibility(View.INVISIBLE);
			    } else {
			    	// Any remaining case, such as a rise while the other child is already showing,
			    	// just makes the arrow visible.
			    	is.setVisibility(View.VISIBLE);
			    }
		}


		
        if (total == null) {
            // "N/A" appears when there is neither a current reading nor a total.
            ts.setText("N/A");
        } else {
		    ts.setText(total);
        }

        updateUIElements();
        // Unknown-status handling runs after the common UI refresh.
        handleUnknownStatus();
	}
	
	@Override
	public void setupWidget() {
		((TextView)findViewById(AppResources.IdRes.device_name)).setText(mDevice.getName());

        ViewSwitcher is = (ViewSwitcher)findViewById(AppResources.IdRes.iconswitcher);
        // The arrow stays hidden until updateWidget sees both readings and a difference between
        // them.
        is.setVisibility(View.INVISIBLE);

		updateWidget();
	}

    @Override
    public View makeView() {
        TextView t = new TextView(getContext());
        t.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);

        return t;
    }


    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        // Adds a relative last-change row when a date exists; a bound device is required.
        LinkedHashMap<String, String> retTab = super.getCustomDetails();

        Date ch = mDevice.getLastChanged();
        String unknown = getResources().getString(AppResources.StringRes.unknown);
        String lc = null;
        if (ch != null) {
            lc = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(),
                    ch.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
            retTab.put(getResources().getString(AppResources.StringRes.menu_lastchange), lc);
        }
        return retTab;
    }

	@Override
    public void changeIcons(Bitmap image, int seq) {
    	// Replace device icon with image
    	if (seq == 0) {
	    	ImageView icon = ((ImageView)findViewById(AppResources.IdRes.device_icon));
	    	icon.setImageBitmap(image);
		}
    }
    
	@Override
	public void changeIcons(int icon) {
		ImageView icon_view = ((ImageView)findViewById(AppResources.IdRes.device_icon));
		// The icon index is mapped to a list drawable through IHMain.listIcon with a second
		// argument of 0.
		icon_view.setImageResource(IHMain.listIcon(icon, 0));		
    }
	
	@Override
	public void changeIcons(String url) {
		int height = computeHeight();
		ImageView icon_view = ((ImageView)findViewById(AppResources.IdRes.device_icon));
        // Picasso treats a width of 0 as "keep aspect ratio", so the image is scaled to the
        // computed height.
        Picasso.with(getContext()).load(url).resize(0, height).into(icon_view);
    }

    @Override
    public void onItemClick(IHDevActivity act) {
        DevCounter d = (DevCounter)mDevice;
        // Opens the counter dialog on the activity that received the list click.
        new CounterDialog(act, d).show();
    }

    @Override
    protected int getDefaultIconIdx() {
        DevCounter d = (DevCounter)mDevice;
        Integer cl = d.getDefaultDeviceIcon();
        // A non-negative default icon is mapped through IHUtils.findDefaultIconId, and a negative
        // one falls back to the generic device icon. A null value would throw here.
        if (cl.intValue() >= 0) {
            return(IHUtils.findDefaultIconId(cl.intValue()));
        } else {
            return mIHm.mCurIcons.DEV_GENERIC.list;
        }
    }
}
