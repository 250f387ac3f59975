/*
 * List row for a noise sensor that shows its name, an animated text readout of the level, and an
 * arrow telling whether the level went up or down since the previous reading. Inflation must
 * finish before setupWidget or updateWidget runs, because onFinishInflate sets the TextSwitcher
 * they write to and installs this class as its factory. setupWidget writes the first value
 * directly and hides the arrow, and later refreshes go through updateWidget, which animates both
 * the text and the arrow. Icons come from a bitmap, a table index through IHMain.listIcon, or a
 * URI loaded by Picasso.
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
import com.galnono.common.devices.DevNoise;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Widget displaying details for a Noise sensor.
 */
public class WidgetNoiseList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

    /**
     * Null until onFinishInflate, and every other method that shows a value relies on it.
     */
    TextSwitcher ts = null;

    public WidgetNoiseList(Context context) {
        super(context);
    }

    public WidgetNoiseList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        ts = (TextSwitcher)findViewById(IdRes.noise_value);
        // The factory supplies both child TextViews, so it is set before the animations or any
        // text.
        ts.setFactory(this);

        Animation in = AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_out);
        ts.setInAnimation(in);
        ts.setOutAnimation(out);
        ViewSwitcher viewSwitcher = (ViewSwitcher)findViewById(IdRes.iconswitcher);
        viewSwitcher.setInAnimation(AnimationUtils.loadAnimation(
                getContext(), android.R.anim.fade_in));
        viewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(
                getContext(), android.R.anim.fade_out));
    }

    @Override
    public void updateWidget() {
        // Find arrow image and animate it if needed.
        DevNoise noise = (DevNoise)mDevice;
        Double newNoise = noise.getValue();
        Double oldNoise = noise.getPrevValue();

        ViewSwitcher viewSwitcher = (ViewSwitcher)findViewById(IdRes.iconswitcher);
        // Without both the new and the previous reading, the arrow is left untouched.
        if (viewSwitcher != null && newNoise != null && oldNoise != null) {
            ImageView down = (ImageView)findViewById(IdRes.icon_down);

            // For example, with a previous level of 40, a new level of 55 and the down arrow
            // current, showNext flips to the other arrow.
            if (viewSwitcher.getCurrentView() == down && newNoise > oldNoise) {
                viewSwitcher.setVisibility(VISIBLE);
                viewSwitcher.showNext();
            } else if (viewSwitcher.getCurrentView() != down && newNoise < oldNoise) {
                viewSwitcher.setVisibility(VISIBLE);
                viewSwitcher.showPrevious();
            } else if (newNoise.doubleValue() == oldNoise.doubleValue()) {
                viewSwitcher.setVisibility(INVISIBLE);
            } else {
                viewSwitcher.setVisibility(VISIBLE);
            }
        }

        if (newNoise == null) {
            ts.setText("N/A");
        } else {
            // A reading of 52.9 is displayed as "52" followed by the text of unit 5.
            ts.setText(String.valueOf(newNoise.intValue()) + " " + noise.getUnit(5).getValue());
        }

        updateUIElements();
        handleUnknownStatus();
    }

    @Override
    public void setupWidget() {
        DevNoise noise = (DevNoise)mDevice;
        ((TextView)findViewById(IdRes.device_name)).setText(mDevice.getName());
        ((ViewSwitcher)findViewById(IdRes.iconswitcher)).setVisibility(View.INVISIBLE);

        Double value = noise.getValue();
        // Writing to the current child skips the switcher's fade for the initial value.
        if (value == null) {
            ((TextView)ts.getCurrentView()).setText("N/A");
        } else {
            ((TextView)ts.getCurrentView()).setText(String.valueOf(value.intValue()) + " " + noise.getUnit(5).getValue());
        }
        handleUnknownStatus();
    }

    @Override
    public View makeView() {
        TextView t = new TextView(getContext());
        // Full height together with CENTER_VERTICAL keeps the text vertically centred in the
        // switcher.
        t.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return t;
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String, String> res = super.getCustomDetails();

        Date changeDate = mDevice.getLastChanged();
        // The localised unknown text is the default used when the device reports no change date.
        String lastChangeString = getResources().getString(StringRes.unknown);
        if (changeDate != null) {
            // Uses abbreviated relative wording with one-second resolution, and after a day it
            // shows a date and time instead.
            lastChangeString = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), changeDate.getTime(), 1000, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
        }
        res.put(getResources().getString(StringRes.menu_lastchange), lastChangeString);

        return res;
    }

    ////////////////////
    // ICustomizableIcon
    ////////////////////

    @Override
    public void changeIcons(Bitmap pResult, int phase) {
        if (phase == 0) {
            ((ImageView)findViewById(IdRes.device_icon)).setImageBitmap(pResult);
        }
    }

    @Override
    public void changeIcons(int pResultId) {
        ((ImageView)findViewById(IdRes.device_icon)).setImageResource(IHMain.listIcon(pResultId, 0));
    }

    @Override
    public void changeIcons(String uri) {
        ImageView icon = (ImageView)findViewById(IdRes.device_icon);
        // Scaled to computeHeight() with a width of 0, so the aspect ratio is kept.
        Picasso.with(getContext()).load(uri).resize(0, computeHeight()).into(icon);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_NOISE.list;
    }
}
