/*
 * Shows one humidity sensor as a list row: its name, its latest reading as a whole number with the
 * device's unit text, and a trend arrow comparing the latest and previous readings.
 * onFinishInflate must run first, because it looks up the text switcher and gives it this class as
 * the view factory and fade animations. setupWidget then fills the row once without animation and
 * hides the arrow. Each later updateWidget call fades in the new text and moves the arrow. The
 * changeIcons overloads set the device icon from a bitmap, a resource id or a URL.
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

import com.galnono.common.AppResources;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevHygrometry;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

public class WidgetHygrometryList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

    /**
     * Set in onFinishInflate; updateWidget, setupWidget and makeView's callers all rely on
     * inflation having finished before they use it.
     */
    TextSwitcher ts = null;

    public WidgetHygrometryList(Context context) {
        super(context);
    }

    public WidgetHygrometryList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        ts = (TextSwitcher)findViewById(AppResources.IdRes.temp_value);
        // Installing the factory makes the TextSwitcher call makeView to build its two child
        // TextViews, so this has to happen before any text is set on it.
        ts.setFactory(this);

        Animation anim_in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation anim_out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

        ts.setInAnimation(anim_in);
        ts.setOutAnimation(anim_out);

        // The arrow switcher only gets its fades here; updateWidget decides which child shows and
        // whether it is visible.
        ViewSwitcher vs = (ViewSwitcher)findViewById(AppResources.IdRes.iconswitcher);
        vs.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        vs.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
    }

    @Override
    public void updateWidget() {
        DevHygrometry theHygro = (DevHygrometry)mDevice;

        Double lastVal = theHygro.getValue();
        Double prevVal = theHygro.getPrevValue();

        ViewSwitcher vs = (ViewSwitcher)findViewById(AppResources.IdRes.iconswitcher);
        // The arrow moves only when both readings exist. Example: the current child is icon_down,
        // previous is 40 and latest is 45, so showNext switches to the other child. If the other
        // child is showing and the value drops, showPrevious brings icon_down back.
        if(vs != null && lastVal != null && prevVal != null) {
            ImageView iconDown = (ImageView) findViewById(AppResources.IdRes.icon_down);
            if (vs.getCurrentView() == iconDown && lastVal > prevVal) {
                vs.setVisibility(VISIBLE);
                vs.showNext();
            } else if (vs.getCurrentView() != iconDown && lastVal < prevVal) {
                vs.setVisibility(VISIBLE);
                vs.showPrevious();
            } else if (lastVal.doubleValue() == prevVal.doubleValue()) {
                vs.setVisibility(INVISIBLE);
            } else {
                // The arrow already points the matching way, so it only needs to be visible.
                vs.setVisibility(VISIBLE);
            }
        }
        // Humidity update
        String curHygroFormatted;
        if(lastVal == null) {
            curHygroFormatted = "N/A";
        } else {
            // intValue truncates rather than rounds, so a reading of 45.8 is shown as "45"
            // followed by a space and the unit text.
            curHygroFormatted = String.valueOf(lastVal.intValue()) + " " + theHygro.getUnit(4).getValue();
        }
        // setText on the switcher fades the new text in over the old one, unlike the direct write
        // in setupWidget.
        ts.setText(curHygroFormatted);
        updateUIElements();
        handleUnknownStatus();
    }

    @Override
    public void setupWidget() {
        DevHygrometry theHygro = (DevHygrometry)mDevice;

        // Device name
        TextView tv = (TextView)findViewById(AppResources.IdRes.device_name);
        tv.setText(mDevice.getName());

        // updates the switcher icon to be invisible
        ViewSwitcher vs = (ViewSwitcher)findViewById(AppResources.IdRes.iconswitcher);
        // The arrow starts hidden until an update has two readings to compare.
        vs.setVisibility(INVISIBLE);

        // Humidity update
        Double lastVal = theHygro.getValue();
        // Writing straight into the current child skips the fade, so the first value appears at
        // once. The same truncation to a whole number as in updateWidget applies.
        if(lastVal == null) {
            ((TextView)ts.getCurrentView()).setText("N/A");
        } else {
            ((TextView)ts.getCurrentView()).setText(String.valueOf(lastVal.intValue()) + " " + theHygro.getUnit(4).getValue());
        }

        handleUnknownStatus();
    }



    @Override
    public View makeView() {
        TextView view = new TextView(getContext());
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return view;
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_HYGRO.list;
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String,String> detailsList = super.getCustomDetails();

        Date lastChange = this.mDevice.getLastChanged();

        // Display the date of last change events
        String date = getResources().getString(AppResources.StringRes.unknown);
        // A device with no change time still gets a last-change entry, showing the unknown string.
        if(lastChange == null) {
            date = getResources().getString(AppResources.StringRes.unknown);
        } else {
            // This produces a relative time with one-second minimum resolution, and switches to an
            // absolute date and time once the change is more than a day old.
            date = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), lastChange.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
        }
        detailsList.put(getResources().getString(AppResources.StringRes.menu_lastchange), date);

        return detailsList;
    }

    @Override
    public void changeIcons(Bitmap bmp, int idx) {
        // Only index 0 maps to the device icon; other indices are ignored.
        if(idx == 0) {
            ImageView ivset = (ImageView)findViewById(AppResources.IdRes.device_icon);
            ivset.setImageBitmap(bmp);
        }
    }

    @Override
    public void changeIcons(int id) {
        ImageView ivset = (ImageView)findViewById(AppResources.IdRes.device_icon);
        ivset.setImageResource(IHMain.listIcon(id, 0));
    }

    @Override
    public void changeIcons(String url) {
        ImageView ivset = (ImageView)findViewById(AppResources.IdRes.device_icon);
        // A width of 0 in Picasso's resize keeps the aspect ratio while scaling the image to
        // computeHeight().
        Picasso.with(getContext())
                .load(url)
                .resize(0, computeHeight())
                .into(ivset);
    }
}
