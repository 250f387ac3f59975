/*
 * Shows one current-intensity device as a list row: its name, the current reading to one decimal
 * place with the device's unit text, and a trend arrow comparing the current and previous
 * intensity. onFinishInflate looks up the text switcher, makes this class its view factory and
 * sets up fades, so it must run before the other methods. setupWidget sets the name, hides the
 * arrow and runs one updateWidget pass. It then writes the value straight into the switcher's
 * current child. Later updateWidget calls fade in new text and move the arrow. The changeIcons
 * overloads set the device icon from a bitmap, a resource id or a URL.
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
import com.galnono.common.devices.DevIntensity;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

public class WidgetIntensityList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

    /**
     * Assigned in onFinishInflate; every method that writes the reading depends on it being set.
     */
    TextSwitcher ts = null;

    public WidgetIntensityList(Context context) {
        super(context);
    }

    public WidgetIntensityList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        ts = (TextSwitcher)findViewById(AppResources.IdRes.elec_value);
        // Installing the factory makes the TextSwitcher build its two child TextViews through
        // makeView, so this must happen before any setText call.
        ts.setFactory(this);

        Animation anim_in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation anim_out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

        ts.setInAnimation(anim_in);
        ts.setOutAnimation(anim_out);

        // The arrow switcher only gets its fades here; updateWidget controls its child and
        // visibility.
        ViewSwitcher vs = (ViewSwitcher)findViewById(AppResources.IdRes.iconswitcher);
        vs.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        vs.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
    }

    @Override
    public void updateWidget() {
        DevIntensity theElec = (DevIntensity)mDevice;

        Double lastVal = theElec.getCurIntensity();
        Double prevVal = theElec.getPrevIntensity();

        ViewSwitcher vs = (ViewSwitcher)findViewById(AppResources.IdRes.iconswitcher);
        // The arrow changes only when both readings exist. Example: icon_down is showing, the
        // previous intensity is 2.0 and the current one is 3.5, so showNext switches to the other
        // child. A fall while the other child shows switches back to icon_down.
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
                vs.setVisibility(VISIBLE);
            }
        }
        // Intensity update
        String curIntensityFormatted;

        if(lastVal == null) {
            curIntensityFormatted = "N/A";
        } else {
            // "%.1f" rounds to one decimal place using the default locale. For example, 3.456
            // becomes "3.5", or "3,5" where a comma is the decimal separator.
            curIntensityFormatted = String.format("%.1f", lastVal) + " " + theElec.getUnit(19).getValue();
        }
        // This fades the new text in over the previous one.
        ts.setText(curIntensityFormatted);
        updateUIElements();
        handleUnknownStatus();
    }

    @Override
    public void setupWidget() {
        // mDevice must be set and be a DevIntensity before setup, since both the cast and getName
        // need it.
        DevIntensity theElec = (DevIntensity)mDevice;

        // Device name
        TextView tv = (TextView)findViewById(AppResources.IdRes.device_name);
        tv.setText(mDevice.getName());

        // The reading is taken here and reused for the direct write below.
        Double lastVal = theElec.getCurIntensity();

        // updates the switcher icon to be invisible
        ViewSwitcher vs = (ViewSwitcher)findViewById(AppResources.IdRes.iconswitcher);
        // The icon is hidden first. The updateWidget call below may show it again if both readings
        // exist and differ.
        vs.setVisibility(INVISIBLE);

        // updateWidget sets the text through the switcher with animation. The lines after it then
        // set the now-current child directly to the same one-decimal value, taken before that update.
        updateWidget();

        // Intensity update
        if(lastVal == null) {
            ((TextView)ts.getCurrentView()).setText("N/A");
        } else {
            ((TextView)ts.getCurrentView()).setText(String.format("%.1f", lastVal) + " " + theElec.getUnit(19).getValue());
        }

        // This runs after the direct text write, as it does in updateWidget.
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
        return mIHm.mCurIcons.DEV_ELEC.list;
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String,String> detailsList = super.getCustomDetails();

        Date lastChange = this.mDevice.getLastChanged();

        // Display the date of last change events
        String date = getResources().getString(AppResources.StringRes.unknown);
        // Unlike some other list widgets, no last-change entry is added when the time is unknown.
        // Otherwise the time is shown relatively, at one-second resolution, and as an absolute
        // date beyond a day.
        if(lastChange != null) {
            date = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), lastChange.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
            detailsList.put(getResources().getString(AppResources.StringRes.menu_lastchange), date);
        }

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
        // A width of 0 in Picasso's resize keeps the aspect ratio at the height from
        // computeHeight().
        Picasso.with(getContext())
                .load(url)
                .resize(0, computeHeight())
                .into(ivset);
    }
}
