/*
 * Shows a weight tracker as a list row: device name, current weight with an optional goal at one
 * decimal in an animated TextSwitcher, a device icon and a last-changed details entry.
 * onFinishInflate wires the switcher before any text is set. setupWidget fills the name and writes
 * the weight straight into the switcher's current view, so the first text appears without the fade
 * that updateWidget's setText plays on later updates. Icons come from a bitmap, from a resource
 * index mapped through IHMain.listIcon, or from a URL loaded with Picasso.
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
import com.galnono.common.devices.DevTrackerWeight;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Tracker weight widget display class.
 */
public class WidgetTrackerWeightList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

    /**
     * Value holder.
     */
    TextSwitcher textSwitcher = null;

    /**
     * Constructor.
     * @param context Current context
     */
    public WidgetTrackerWeightList(Context context) {
        super(context);
    }

    /**
     * Constructor.
     * @param context Current context
     * @param attrs Attributes
     */
    public WidgetTrackerWeightList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        textSwitcher = (TextSwitcher)findViewById(AppResources.IdRes.weight_value);
        if (textSwitcher != null) {
            // Setting the factory makes the switcher create its two TextViews through makeView,
            // which both setText and getCurrentView rely on.
            textSwitcher.setFactory(this);
            Animation in = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_in);
            Animation out = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out);
            textSwitcher.setInAnimation(in);
            textSwitcher.setOutAnimation(out);
        }
    }

    @Override
    public void updateWidget() {
        // Display device attributes
        DevTrackerWeight mDevice = (DevTrackerWeight) this.mDevice;
        Double value = mDevice.getValue();
        Double goal = mDevice.getGoalValue();
        // Value and goal suffix are built separately: value 72.36 with goal 70 gives 72.4/70.0
        // followed by a space and the unit. A missing goal drops the suffix, and a missing value
        // clears it, so only N/A and the unit remain.
        String valueStr = "N/A";
        String goalStr = "";
        if (goal != null) {
            // String.format uses the default locale, so the decimal separator may be a comma.
            goalStr = String.format("/%.1f", goal);
        }
        if (value != null) {
            valueStr = String.format("%.1f", value);
        } else {
            goalStr = "";
        }
        textSwitcher.setText(valueStr + goalStr + " " + mDevice.getUnit(24).getValue());

        updateUIElements();
        handleUnknownStatus();
    }

    @Override
    public void setupWidget() {
        DevTrackerWeight mDevice = (DevTrackerWeight) this.mDevice;

        // Display device attributes
        ((TextView)findViewById(AppResources.IdRes.device_name)).setText(this.mDevice.getName());

        // Same rules as updateWidget, written as two guards: the goal suffix needs both a value
        // and a goal.
        Double value = mDevice.getValue();
        Double goal = mDevice.getGoalValue();
        String valueStr = "N/A";
        if (value != null) {
            valueStr = String.format("%.1f", value);
        }
        String goalStr = "";
        if (value != null && goal != null) {
            goalStr = String.format("/%.1f", goal);
        }
        ((TextView) this.textSwitcher.getCurrentView()).setText(valueStr + goalStr + " " + mDevice.getUnit(24).getValue());

        handleUnknownStatus();
    }

    //Create a new TextView view to be displayed by the TextSwitcher
    @Override
    public View makeView() {
        // Each switcher child is a medium-text TextView that wraps its width, fills the height and
        // centres its text vertically.
        TextView t = new TextView(this.getContext());
        t.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);

        return t;
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        // Appends the last-change entry after the base-class details in insertion order; an
        // existing key keeps its position and gets the new value.
        LinkedHashMap<String, String> list = super.getCustomDetails();

        Date lastDate = mDevice.getLastChanged();
        String lastChanged = this.getResources().getString(AppResources.StringRes.unknown);
        if (lastDate != null) {
            // Relative to now at one-second resolution; past one day DateUtils gives a date in
            // place of a relative phrase.
            lastChanged = String.valueOf(android.text.format.DateUtils.getRelativeDateTimeString(this.getContext(), lastDate.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE));
        }
        list.put(this.getResources().getString(AppResources.StringRes.menu_lastchange), lastChanged);

        return list;
    }

    @Override
    public void changeIcons(Bitmap icon, int idx) {
        // Only icon slot 0 is used here; other indexes are ignored.
        if (idx == 0) {
            ((ImageView)findViewById(AppResources.IdRes.device_icon)).setImageBitmap(icon);
        }
    }

    @Override
    public void changeIcons(int iconId){
        ((ImageView)findViewById(AppResources.IdRes.device_icon)).setImageResource(IHMain.listIcon(iconId, 0));
    }

    @Override
    public void changeIcons(String url) {
        ImageView icon = (ImageView) findViewById(AppResources.IdRes.device_icon);
        // Width 0 lets Picasso keep the aspect ratio while scaling to the computed height.
        Picasso.with(this.getContext())
                .load(url)
                .resize(0, computeHeight())
                .into(icon);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_SCALE.list;
    }
}
