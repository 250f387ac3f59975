/*
 * List row for a tank sensor: a TextSwitcher fades the numeric value in and out, and an icon
 * switcher shows a rising or falling chevron by comparing the device's current value with its
 * previous one. onFinishInflate must run before setupWidget or updateWidget, because it fetches
 * the TextSwitcher and gives it this class as view factory. setupWidget writes the first value
 * with no animation and hides the chevron until a later update shows it. The details map adds a
 * relative "last change" time, and the icon overloads all draw into one image view.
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
import com.galnono.common.devices.DevTank;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

public class WidgetTankList extends AWidgetSensor implements ViewSwitcher.ViewFactory {
    /**
     * Set in onFinishInflate and used without a null check afterwards.
     */
    TextSwitcher ts = null;

    public WidgetTankList(Context context) {
        super(context);
    }


    public WidgetTankList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        ts = (TextSwitcher) findViewById(AppResources.IdRes.tank_value);
        // The factory has to be set before any text is applied, because the TextSwitcher builds
        // its two child TextViews through makeView().
        ts.setFactory(this);

        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        ts.setInAnimation(in);
        ts.setOutAnimation(out);

        ViewSwitcher vs = (ViewSwitcher) findViewById(AppResources.IdRes.iconswitcher);
        vs.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        vs.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
    }


    @Override
    public void updateWidget() {
        DevTank d = (DevTank) mDevice;

        Double curVal = d.getValue();
        Double prevVal = d.getPrevValue();

        // Display right chevron
        ViewSwitcher vs = (ViewSwitcher) findViewById(AppResources.IdRes.iconswitcher);
        if (vs != null && curVal != null && prevVal != null) {
            ImageView down = (ImageView) findViewById(AppResources.IdRes.icon_down);
            // Showing the "down" icon while the value rose (say 40.0 to 42.5) moves to the next
            // child; showing the other icon while the value fell moves back.
            if (vs.getCurrentView() == down && curVal > prevVal) {
                vs.setVisibility(View.VISIBLE);
                vs.showNext();
            }
            else if (vs.getCurrentView() != down && curVal < prevVal) {
                vs.setVisibility(View.VISIBLE);
                vs.showPrevious();
            }
            else if (curVal.doubleValue() == prevVal.doubleValue()) {
                vs.setVisibility(View.INVISIBLE);
            }
            else {
                vs.setVisibility(View.VISIBLE);
            }
        }

        // setText on the TextSwitcher swaps between its two children, which plays the
        // fade-out/fade-in pair.
        if (curVal == null)
            ts.setText("N/A");
        else
            ts.setText(String.format("%.1f", curVal) + d.getUnit(26).getValue());

        updateUIElements();
        handleUnknownStatus();

    }


    @Override
    public void setupWidget() {
        DevTank d = (DevTank) mDevice;

        // Set name
        TextView tv = (TextView) findViewById(AppResources.IdRes.device_name);
        tv.setText(mDevice.getName());

        ViewSwitcher vs = (ViewSwitcher) findViewById(AppResources.IdRes.iconswitcher);
        // The chevron stays hidden until updateWidget has both a current and a previous value to
        // compare.
        vs.setVisibility(View.INVISIBLE);

        // Set initial value
        Double v = d.getValue();
        if (v == null) {
            ((TextView) ts.getCurrentView()).setText("N/A");
        }
        else {
            ((TextView) ts.getCurrentView()).setText(String.format("%.1f", v) + d.getUnit(26).getValue());
        }
        handleUnknownStatus();
    }


    @Override
    public View makeView() {
        TextView v = new TextView(getContext());
        // Called once for each of the TextSwitcher's two children; they share vertical centering
        // and medium text size.
        v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        v.setGravity(Gravity.CENTER_VERTICAL);
        v.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return v;
    }


    @Override
    public LinkedHashMap<String, String> getCustomDetails()
    {
        LinkedHashMap<String, String> hv = super.getCustomDetails();

        Date lastChange = mDevice.getLastChanged();
        String dateStr = getResources().getString(AppResources.StringRes.unknown);
        if (lastChange != null) {
            // Relative time with at least one-second resolution; changes older than one day show
            // as a date and time.
            dateStr = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), lastChange.getTime(),
                    DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
        }

        hv.put(getResources().getString(AppResources.StringRes.menu_lastchange), dateStr);

        return hv;
    }

    @Override
    public void changeIcons(Bitmap newBmp, int type) {
        // Only bitmap type 0 applies; this row has a single icon.
        if (type != 0) {
            return;
        }
        ImageView iv = (ImageView) findViewById(AppResources.IdRes.device_icon);
        iv.setImageBitmap(newBmp);
    }


    @Override
    public void changeIcons(int iconId) {
        ImageView iv = (ImageView) findViewById(AppResources.IdRes.device_icon);
        iv.setImageResource(IHMain.listIcon(iconId, 0));
    }

    @Override
    public void changeIcons(String iconUrl) {
        ImageView iv = (ImageView) findViewById(AppResources.IdRes.device_icon);

        int iconHeight = computeHeight();
        // Width 0 with a target height keeps the aspect ratio while scaling to computeHeight().
        Picasso.with(getContext())
                .load(iconUrl)
                .resize(0, iconHeight)
                .into(iv);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_TANK.list;
    }
}
