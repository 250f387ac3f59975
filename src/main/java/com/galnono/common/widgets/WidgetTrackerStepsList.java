/*
 * Shows a step tracker as a list row: device name, the count with an optional goal in an animated
 * TextSwitcher, a device icon and a last-changed entry in the details map. onFinishInflate wires
 * the switcher, so it has to run before updateWidget, which reads this.mDevice as a
 * DevTrackerSteps and sets the text with a fade. setupWidget writes the name and then delegates to
 * updateWidget. Icons can be set from a bitmap, from a resource index mapped through
 * IHMain.listIcon, or from a URL loaded with Picasso.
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
import com.galnono.common.devices.DevTrackerSteps;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Tracker steps widget display class.
 */
public class WidgetTrackerStepsList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

    /**
     * Value holder.
     */
    TextSwitcher textSwitcher = null;

    /**
     * Constructor.
     * @param context Current context
     */
    public WidgetTrackerStepsList(Context context) {
        super(context);
    }

    /**
     * Constructor.
     * @param context Current context
     * @param attrs Attributes
     */
    public WidgetTrackerStepsList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        textSwitcher = (TextSwitcher)findViewById(AppResources.IdRes.steps_value);
        if (textSwitcher != null) {
            // The factory has to be set before any setText, since the switcher builds its two
            // child TextViews through makeView.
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
        DevTrackerSteps mDevice = (DevTrackerSteps) this.mDevice;
        Double value = mDevice.getValue();
        Double goal = mDevice.getGoalValue();
        // No value gives N/A, no goal gives the count and unit, otherwise count/goal and unit;
        // intValue truncates, so 4500.9 steps with a goal of 10000 shows 4500/10000.
        if (value == null) {
            textSwitcher.setText("N/A");
        } else if (goal == null) {
            textSwitcher.setText(String.valueOf(value.intValue()) + " " + mDevice.getUnit(21).getValue());
        } else {
            textSwitcher.setText(String.valueOf(value.intValue()) + "/" + String.valueOf(goal.intValue()) + " " + mDevice.getUnit(21).getValue());
        }
        updateUIElements();
        handleUnknownStatus();
    }

    @Override
    public void setupWidget() {
        // Display device attributes
        ((TextView)findViewById(AppResources.IdRes.device_name)).setText(this.mDevice.getName());

        updateWidget();
    }

    //Create a new TextView view to be displayed by the TextSwitcher
    @Override
    public View makeView() {
        // Each of the switcher's children is a medium-text TextView that wraps its width, fills
        // the height and centres its text vertically.
        TextView t = new TextView(this.getContext());
        t.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);

        return t;
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        // The last-change entry is added after the base-class entries in this insertion-ordered
        // map; if that key already exists, its value is replaced in place.
        LinkedHashMap<String, String> list = super.getCustomDetails();

        Date lastDate = mDevice.getLastChanged();
        String lastChanged = this.getResources().getString(AppResources.StringRes.unknown);
        if (lastDate != null) {
            // Formats the change time relative to now at one-second resolution; past the one-day
            // transition DateUtils shows a date instead of a relative phrase.
            lastChanged = String.valueOf(android.text.format.DateUtils.getRelativeDateTimeString(this.getContext(), lastDate.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE));
        }
        list.put(this.getResources().getString(AppResources.StringRes.menu_lastchange), lastChanged);

        return list;
    }

    @Override
    public void changeIcons(Bitmap icon, int idx) {
        // Only icon slot 0 exists in this row; bitmaps for any other index are ignored.
        if (idx == 0) {
            ((ImageView)findViewById(AppResources.IdRes.device_icon)).setImageBitmap(icon);
        }
    }

    @Override
    public void changeIcons(int iconId) {
        ((ImageView)findViewById(AppResources.IdRes.device_icon)).setImageResource(IHMain.listIcon(iconId, 0));
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_FOOTSTEPS.list;
    }

    @Override
    public void changeIcons(String url) {
        ImageView icon = (ImageView) findViewById(AppResources.IdRes.device_icon);
        // A width of 0 with a computed height makes Picasso scale the image to that height while
        // keeping its aspect ratio.
        Picasso.with(this.getContext())
                .load(url)
                .resize(0, computeHeight())
                .into(icon);
    }
}
