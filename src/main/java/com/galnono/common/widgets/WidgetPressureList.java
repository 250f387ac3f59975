/*
 * Shows a pressure sensor as a list row: the device name, a value that fades between readings, and
 * a trend arrow in a view switcher that flips between down and up icons as the reading falls or
 * rises. onFinishInflate must run before setupWidget or updateWidget, since it sets up the text
 * switcher's factory and the fade animations both methods rely on. setupWidget writes the first
 * value straight into the current text view, cut to a whole number, and hides the arrow. Later
 * updateWidget calls animate the full value in and show the arrow again once the reading changes.
 * getCustomDetails adds a relative last-change time to the parent's details.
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

import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.StringRes;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

public class WidgetPressureList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

    /**
     * Assigned in onFinishInflate and null before it, so updateWidget and setupWidget fail if they
     * run before inflation ends.
     */
    TextSwitcher valueSwitcher = null;

    public WidgetPressureList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetPressureList(Context context) {
        super(context);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        valueSwitcher = (TextSwitcher)findViewById(IdRes.pressure_value);
        // The factory must be set before any setText call, because the switcher calls makeView to
        // build its two text children.
        valueSwitcher.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        valueSwitcher.setInAnimation(in);
        valueSwitcher.setOutAnimation(out);
        ViewSwitcher viewSwitcher = (ViewSwitcher)findViewById(IdRes.iconswitcher);
        viewSwitcher.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        viewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
    }

    @Override
    public void updateWidget() {
        DevPressure dev = (DevPressure) mDevice;
        // Update pressure value
        Double pressure = dev.getValue();
        Double prevPressure = dev.getPrevValue();
        ViewSwitcher viewSwitcher = (ViewSwitcher)findViewById(IdRes.iconswitcher);
        // The trend needs both the current and the previous reading; if either is null, the arrow
        // keeps its current direction and visibility.
        if (null != viewSwitcher && null != pressure && null != prevPressure) {
            ImageView icon_Down = (ImageView)findViewById(IdRes.icon_down);
            // Treats the down icon as the first child: when the reading rose while down is shown,
            // showNext moves to the up icon. Example: previous 1012.0, now 1013.5 with down shown
            // gives the up arrow.
            if (viewSwitcher.getCurrentView() == icon_Down && pressure > prevPressure) {
                viewSwitcher.setVisibility(VISIBLE);
                viewSwitcher.showNext();
            }
            else if (viewSwitcher.getCurrentView() != icon_Down && pressure < prevPressure) {
                viewSwitcher.setVisibility(VISIBLE);
                viewSwitcher.showPrevious();
            }
            else if (pressure.doubleValue() == prevPressure.doubleValue())
                viewSwitcher.setVisibility(INVISIBLE);
            else
                viewSwitcher.setVisibility(VISIBLE);
        }

        // Goes through the switcher so the change fades in. Unlike setupWidget, the decimals are
        // kept, e.g. 1013.5 followed by a space and the unit text.
        if (null == pressure) valueSwitcher.setText("N/A");
        else valueSwitcher.setText(pressure + " " + dev.getUnit(6).getValue());

        updateUIElements();

        // Disable/enable icon and text depending on device's status
        handleUnknownStatus();
    }

    @Override
    public void setupWidget(){
        DevPressure dev = (DevPressure)mDevice;

        // Name
        TextView name = (TextView)findViewById(IdRes.device_name);
        name.setText(mDevice.getName());

        // Hide trend arrow on setup
        ViewSwitcher viewSwitcher = (ViewSwitcher)findViewById(IdRes.iconswitcher);
        viewSwitcher.setVisibility(INVISIBLE);

        // Value
        Double pressure = dev.getValue();
        // Sets the current child directly, so no fade runs on first display. intValue truncates,
        // so 1013.9 shows as 1013.
        if (null == pressure) ((TextView)valueSwitcher.getCurrentView()).setText("N/A");
        else ((TextView)valueSwitcher.getCurrentView()).setText(String.valueOf(pressure.intValue())
                + " " + dev.getUnit(6).getValue());

        // Disable/enable icon and text depending on device's status
        handleUnknownStatus();
    }

    @Override
    public View makeView() {
        TextView t = new TextView(getContext());
        // Full-height layout plus vertical centering keeps the text centered inside the switcher's
        // frame.
        t.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return t;
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String, String> result = super.getCustomDetails();

        // Last change
        String strLastChanged = getResources().getString(StringRes.unknown);
        Date lastChanged = mDevice.getLastChanged();
        if (null != lastChanged) {
            // Relative time down to seconds. Past one day, DateUtils shows the date itself instead
            // of an elapsed time.
            strLastChanged = DateUtils.getRelativeDateTimeString(getContext(), lastChanged.getTime(),
                    DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }
        result.put(getResources().getString(StringRes.menu_lastchange), strLastChanged);

        return result;
    }

    // Change only icon for a specific slot
    @Override
    public void changeIcons (Bitmap newIcon, int slot) {
        // In this row only slot 0 has an icon; calls for any other slot do nothing.
        if (slot == 0) {
            ImageView iv = ((ImageView)findViewById(IdRes.device_icon));
            // Update icon
            iv.setImageBitmap(newIcon);
        }
    }

    @Override
    public void changeIcons (int newIcon) {
        ImageView iv = ((ImageView)findViewById(IdRes.device_icon));
        iv.setImageResource(IHMain.listIcon(newIcon, 0));
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_PRESSURE.list;
    }

    @Override
    public void changeIcons(String path) {
        ImageView iv = ((ImageView)findViewById(IdRes.device_icon));
        // Update icon
        Picasso.with(getContext()).load(path).resize(0, computeHeight()).into(iv);
    }
}
