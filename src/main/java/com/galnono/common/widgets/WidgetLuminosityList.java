/*
 * Shows a luminosity device as a list row: its name, a fading text readout of the current value
 * and an arrow switcher that tells whether the value rose or fell since the previous reading.
 * onFinishInflate must run first, because it looks up the TextSwitcher that setupWidget and
 * updateWidget write to. setupWidget shows the first value without animation and hides the arrow,
 * and updateWidget compares getValue with getPrevValue on each refresh. The changeIcons overloads
 * fill the device icon view from a bitmap, a table index or a URI.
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
import com.galnono.common.devices.DevLuminosity;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Widget displaying details for a Luminosity Measuring device.
 */
public class WidgetLuminosityList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

    /**
     * Stays null until onFinishInflate runs, so setupWidget and updateWidget depend on inflation
     * having finished.
     */
    TextSwitcher ts = null;

    public WidgetLuminosityList(Context context) {
        super(context);
    }

    public WidgetLuminosityList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        ts = (TextSwitcher)findViewById(IdRes.luminosity_value);
        // setFactory makes the switcher call makeView for its two TextViews, so it has to come
        // before any text is set.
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
        DevLuminosity luminosity = (DevLuminosity)mDevice;
        Double newLuminosity = luminosity.getValue();
        Double oldLuminosity = luminosity.getPrevValue();

        ViewSwitcher viewSwitcher = (ViewSwitcher)findViewById(IdRes.iconswitcher);
        // The arrow logic needs both readings, and with either one missing the arrow keeps its
        // previous state.
        if (viewSwitcher != null && newLuminosity != null && oldLuminosity != null) {
            ImageView down = (ImageView)findViewById(IdRes.icon_down);

            // For example, with a previous value of 200, a new value of 250 and the down arrow
            // showing, showNext flips to the other arrow.
            if (viewSwitcher.getCurrentView() == down && newLuminosity > oldLuminosity) {
                viewSwitcher.setVisibility(VISIBLE);
                viewSwitcher.showNext();
            } else if (viewSwitcher.getCurrentView() != down && newLuminosity < oldLuminosity) {
                viewSwitcher.setVisibility(VISIBLE);
                viewSwitcher.showPrevious();
            } else if (newLuminosity.doubleValue() == oldLuminosity.doubleValue()) {
                viewSwitcher.setVisibility(INVISIBLE);
            } else {
                viewSwitcher.setVisibility(VISIBLE);
            }
        }

        if (newLuminosity == null) {
            ts.setText("N/A");
        } else {
            // intValue truncates, so 349.8 becomes "349" plus the text of the device's unit 13.
            ts.setText(String.valueOf(newLuminosity.intValue()) + " " + luminosity.getUnit(13).getValue());
        }

        updateUIElements();
        handleUnknownStatus();
    }

    @Override
    public void setupWidget() {
        DevLuminosity luminosity = (DevLuminosity)mDevice;
        ((TextView)findViewById(IdRes.device_name)).setText(mDevice.getName());
        ((ViewSwitcher)findViewById(IdRes.iconswitcher)).setVisibility(View.INVISIBLE);

        Double value = luminosity.getValue();
        // Sets the current TextView directly rather than calling setText on the switcher, so the
        // first value appears without a fade.
        if (value == null) {
            ((TextView)ts.getCurrentView()).setText("N/A");
        } else {
            ((TextView)ts.getCurrentView()).setText(String.valueOf(value.intValue()) + " " + luminosity.getUnit(13).getValue());
        }
        handleUnknownStatus();
    }

    @Override
    public View makeView() {
        TextView t = new TextView(getContext());
        t.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return t;
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String, String> res = super.getCustomDetails();

        Date changeDate = mDevice.getLastChanged();
        String lastChangeString = getResources().getString(StringRes.unknown);
        if (changeDate != null) {
            // Uses a one-second minimum resolution and abbreviated relative wording, and changes
            // more than a day old show a date and time instead.
            lastChangeString = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), changeDate.getTime(), 1000, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
        }
        // Appended after the parent's details in the LinkedHashMap, or replaces the value in place
        // if the parent already used the same key.
        res.put(getResources().getString(StringRes.menu_lastchange), lastChangeString);

        return res;
    }

    ////////////////////
    // ICustomizableIcon
    ////////////////////

    @Override
    public void changeIcons(Bitmap pResult, int phase) {
        // Bitmaps for any phase other than 0 are ignored.
        if (phase == 0) {
            ((ImageView)findViewById(IdRes.device_icon)).setImageBitmap(pResult);
        }
    }

    @Override
    public void changeIcons(int pResultId) {
        ((ImageView)findViewById(IdRes.device_icon)).setImageResource(IHMain.listIcon(pResultId, 0));
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_LUM.list;
    }

    @Override
    public void changeIcons(String uri) {
        ImageView icon = (ImageView)findViewById(IdRes.device_icon);
        // A width of 0 makes Picasso keep the aspect ratio while scaling to computeHeight().
        Picasso.with(getContext()).load(uri).resize(0, computeHeight()).into(icon);
    }
}
