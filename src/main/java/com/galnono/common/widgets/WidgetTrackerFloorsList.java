/*
 * Shows a floors tracker as a list row whose value text changes with a fade. onFinishInflate finds
 * the floors_value TextSwitcher, registers this class as its ViewFactory and sets fade-in and
 * fade-out animations. It must therefore run before updateWidget writes to ts. setupWidget sets
 * the name label and calls updateWidget, which shows the value and optional goal as whole numbers.
 * getCustomDetails adds a relative "last change" entry to the details from the superclass, and the
 * changeIcons overloads all target device_icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.res.Resources;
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
import com.galnono.common.devices.DevTrackerFloors;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

public class WidgetTrackerFloorsList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

    /**
     * The value switcher found after inflation; it stays null until onFinishInflate runs.
     */
    TextSwitcher ts = null;

    public WidgetTrackerFloorsList(Context context) {
        super(context);
    }

    public WidgetTrackerFloorsList(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        ts = (TextSwitcher) findViewById(AppResources.IdRes.floors_value);
        if (ts != null) {
            // setFactory calls makeView to build the switcher's two child TextViews, so the
            // factory has to be set before any setText call.
            ts.setFactory(this);
            final Animation in = AnimationUtils.loadAnimation(getContext(),
                    android.R.anim.fade_in);
            final Animation out = AnimationUtils.loadAnimation(getContext(),
                    android.R.anim.fade_out);

            ts.setInAnimation(in);
            ts.setOutAnimation(out);
        }
    }

    @Override
    public void updateWidget() {
        final DevTrackerFloors df = (DevTrackerFloors) mDevice;

        /* Update text on the floors tracker. */

        Double value = df.getValue();
        Double goal = df.getGoalValue();

        if (value == null) {
            // Values are truncated with intValue: 7.9 with a goal of 10 reads "7/10" plus the
            // unit. Each setText fades the old text out and the new text in.
            ts.setText("N/A");
        } else if (goal == null) {
            ts.setText(Integer.toString(value.intValue()) + " " + df.getUnit(25).getValue());
        } else {
            ts.setText(Integer.toString(value.intValue()) + "/" + Integer.toString(goal.intValue())
                    + " " + df.getUnit(25).getValue());
        }

        updateUIElements();
        handleUnknownStatus();
    }

    @Override
    public void setupWidget() {
        TextView deviceName = (TextView) findViewById(AppResources.IdRes.device_name);
        deviceName.setText(mDevice.getName());

        updateWidget();
    }

    @Override
    public View makeView() {
        TextView t = new TextView(getContext());
        // Children take the full height and only the width they need, and vertical centering keeps
        // the text aligned within the row.
        t.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return t;
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String, String> customDetails = super.getCustomDetails();

        final Date d = mDevice.getLastChanged();
        final Resources r = getResources();
        String unknownStr = r.getString(AppResources.StringRes.unknown);

        // Within a day the time is shown relative to now, at a resolution of at least one second
        // and in abbreviated form. Older changes are shown as a date and time, and a missing date
        // shows the localized unknown string.
        final String valLastChange = d != null ? String.valueOf(DateUtils.getRelativeDateTimeString(getContext(),
                d.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)) : unknownStr;

        // This entry is added under its localized label after the superclass entries, and
        // LinkedHashMap keeps that insertion order for display.
        customDetails.put(r.getString(AppResources.StringRes.menu_lastchange), valLastChange);

        return customDetails;
    }

    @Override
    public void changeIcons(Bitmap bmp, int state) {
        // Only state 0 is drawn; other states leave the icon unchanged.
        if (state == 0) {
            final ImageView mDevImage = (ImageView) findViewById(AppResources.IdRes.device_icon);
            mDevImage.setImageBitmap(bmp);
        }
    }

    @Override
    public void changeIcons(int drawableID) {
        final ImageView mDevImage = (ImageView) findViewById(AppResources.IdRes.device_icon);
        // The resource id goes through IHMain.listIcon with 0 before it is set.
        mDevImage.setImageResource(IHMain.listIcon(drawableID, 0));
    }

    @Override
    protected int getDefaultIconIdx() {
        // Index of the list variant in the current floors icon set.
        return mIHm.mCurIcons.DEV_FLOORS.list;
    }

    @Override
    public void changeIcons(String url) {
        final ImageView mDevImage = (ImageView) findViewById(AppResources.IdRes.device_icon);
        // A width of 0 makes Picasso keep the aspect ratio at computeHeight() pixels tall.
        Picasso.with(getContext()).load(url).resize(0, computeHeight()).into(mDevImage);
    }

}
