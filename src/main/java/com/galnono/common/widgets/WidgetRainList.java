/*
 * Renders a rain gauge as a list row: the instant rate in a fading TextSwitcher, an up/down icon
 * comparing it with the previous reading, and details listing the last change time and total.
 * setupWidget must run before updateWidget because it sets up the switcher, installing its factory
 * and fade animations, and then calls updateWidget, which dereferences both ts and mDevice. Icons
 * can come from a bitmap, from a URL loaded with Picasso, or from a built-in list icon index.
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

import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevRain;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

public class WidgetRainList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

    /**
     * Assigned in setupWidget; updateWidget throws if it runs before that.
     */
    TextSwitcher ts = null;

    public WidgetRainList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetRainList(Context context) {
        super(context);
    }

    @Override
    public void updateWidget() {
        DevRain rainGauge = (DevRain) mDevice;

        Double val = rainGauge.getInstantRain();
        Double prevVal = rainGauge.getPrevInstantRain();

        if (val == null) {
            ts.setText("N/A");
        } else {
            ts.setText(String.format("%.1f", val) + " " + rainGauge.getUnit(7).getValue());
        }

        ViewSwitcher vs = (ViewSwitcher) findViewById(IdRes.iconswitcher);

        // The trend icon changes only when the switcher exists and both readings are known;
        // otherwise it keeps its state.
        if ((vs != null) && (prevVal != null) && (val != null)) {
            ImageView down = (ImageView) findViewById(IdRes.icon_down);
            vs.setVisibility(View.VISIBLE);
            // Made visible before the checks, so an icon hidden on an earlier equal reading
            // reappears on a change. Example: previous 1.0, now 2.5, while the down icon shows,
            // goes to the next child; a fall while the other icon shows goes back.
            if ((vs.getCurrentView() == down) && (val > prevVal)) {
                vs.showNext();
            } else if ((vs.getCurrentView() != down) && (val < prevVal)) {
                vs.showPrevious();
            } else if (val.doubleValue() == prevVal.doubleValue()) {
                vs.setVisibility(View.INVISIBLE);
            }
        }

        updateUIElements();
        handleUnknownStatus();
    }

    @Override
    public void setupWidget() {
        TextView deviceName = (TextView) findViewById(IdRes.device_name);
        deviceName.setText(mDevice.getName());

        ts = (TextSwitcher) findViewById(IdRes.rain_value);
        // The factory must be set before setText, since the switcher builds its two text views
        // through makeView.
        ts.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_out);

        ts.setInAnimation(in);
        ts.setOutAnimation(out);

        updateWidget();
    }

    @Override
    public View makeView() {
        // Called by the TextSwitcher to create the text views it alternates between; they are
        // vertically centred with medium text.
        TextView t = new TextView(getContext());
        t.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(),android.R.style.TextAppearance_Medium);
        return t;
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        // Stays null when there is no device; otherwise the base details gain two entries in
        // insertion order.
        LinkedHashMap<String, String> details = null;

        DevRain rainGauge = (DevRain) mDevice;

        if (rainGauge != null) {
            details = super.getCustomDetails();

            Date lastChangeTime = rainGauge.getLastChanged();
            String lastTime = getResources().getString(StringRes.unknown);
            Resources res = getResources();
            if (lastChangeTime != null) {
                // Produces a relative time with one-second resolution; once more than a day has
                // passed, the output switches to an absolute date.
                CharSequence relTime = DateUtils.getRelativeDateTimeString(getContext(), lastChangeTime.getTime(),
                        DateUtils.SECOND_IN_MILLIS,
                        DateUtils.DAY_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE);
                lastTime = String.valueOf(relTime);
            }
            details.put(res.getString(StringRes.menu_lastchange), lastTime );

            String rainTotal = res.getString(StringRes.unknown);
            Double val = rainGauge.getAccuRain();
            if (val != null) {
                // The total uses the Double's plain string form, so 12.5 shows as "12.5" followed
                // by the unit, not truncated.
                rainTotal = val + " " + rainGauge.getUnit(8).getValue();
            }
            details.put(res.getString(StringRes.menu_totalrain), rainTotal );
        }

        return details;
    }

    @Override
    public void changeIcons(Bitmap icon, int position) {
        // Only position 0 is handled; bitmaps for other positions are ignored.
        if (position == 0) { // NORMAL icon
            ImageView iw = (ImageView) findViewById(IdRes.device_icon);
            iw.setImageBitmap(icon);
        }
    }

    @Override
    public void changeIcons(String url) {
        ImageView iw = (ImageView) findViewById(IdRes.device_icon);
        // A width of 0 lets Picasso keep the aspect ratio while scaling to computeHeight.
        Picasso.with(getContext())
                .load(url)
                .resize(0, this.computeHeight())
                .into(iw);
    }

    @Override
    public void changeIcons(int defaultStatusIcon) {
        ImageView iw = (ImageView) findViewById(IdRes.device_icon);
        iw.setImageResource(IHMain.listIcon(defaultStatusIcon, 0));
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_RAIN.list;
    }
}
