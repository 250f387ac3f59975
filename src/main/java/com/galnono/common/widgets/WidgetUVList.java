/*
 * Shows a UV sensor as a list row with the device name, a whole-number reading in an animated
 * TextSwitcher, an up/down trend arrow, a device icon and a last-changed details entry.
 * onFinishInflate wires both switchers and must run before setupWidget or updateWidget.
 * setupWidget hides the arrow and writes the reading without animation. Each updateWidget then
 * compares the value with the device's previous value to flip, show or hide the arrow before
 * fading in the new text. Icons come from a bitmap, from a resource index via IHMain.listIcon, or
 * from a URL through Picasso.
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
import com.galnono.common.devices.DevUV;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * UV widget display class.
 */
public class WidgetUVList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

    /**
     * Value holder.
     */
    TextSwitcher textSwitcher = null;

    /**
     * Constructor.
     * @param context Current context
     */
    public WidgetUVList(Context context) {
        super(context);
    }

    /**
     * Constructor.
     * @param context Current context
     * @param attrs Attributes
     */
    public WidgetUVList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // The layout must contain both the uv_value TextSwitcher and the iconswitcher
        // ViewSwitcher, since neither lookup is checked for null.
        this.textSwitcher = (TextSwitcher) findViewById(AppResources.IdRes.uv_value);
        this.textSwitcher.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out);
        this.textSwitcher.setInAnimation(in);
        this.textSwitcher.setOutAnimation(out);

        // The trend switcher fades between its two children, the down icon and the other arrow.
        ViewSwitcher v = (ViewSwitcher) findViewById(AppResources.IdRes.iconswitcher);
        v.setInAnimation(AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_in));
        v.setOutAnimation(AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out));
    }

    @Override
    public void updateWidget() {
        // Display device attributes
        DevUV mDevice = (DevUV) this.mDevice;
        Double value = mDevice.getValue();
        Double prevValue = mDevice.getPrevValue();
        ViewSwitcher vs = (ViewSwitcher) findViewById(AppResources.IdRes.iconswitcher);
        // The arrow only changes when both the current and the previous value are known; otherwise
        // it keeps its last state.
        if ((vs != null) && (value != null) && (prevValue != null)) {
            ImageView iconDown = (ImageView) findViewById(AppResources.IdRes.icon_down);
            // The switcher holds two arrows, and showNext or showPrevious flips between them. If
            // it shows down and the value goes from 3 to 5, it flips to up. If it shows up and the
            // value goes from 5 to 3, it flips to down.
            if ((vs.getCurrentView()) == iconDown && (value > prevValue)) { // vs is "DOWN" and value increased => up
                vs.setVisibility(View.VISIBLE);
                vs.showNext();
            } else if ((vs.getCurrentView()) != iconDown && (value < prevValue)) {  // vs is "UP" and value decreased => down
                vs.setVisibility(View.VISIBLE);
                vs.showPrevious();
            } else if (value.doubleValue() == prevValue.doubleValue()) {
                vs.setVisibility(View.INVISIBLE);
            } else {
                vs.setVisibility(View.VISIBLE);
            }
        }
        if (value == null) {
            this.textSwitcher.setText("N/A");
        } else {
            // intValue truncates, so 6.9 shows as 6 followed by a space and the unit.
            this.textSwitcher.setText(String.valueOf(value.intValue()) + " " + mDevice.getUnit(15).getValue());
        }

        updateUIElements();
        handleUnknownStatus();
    }

    @Override
    public void setupWidget() {
        DevUV mDevice = (DevUV) this.mDevice;

        // Display device attributes
        ((TextView)findViewById(AppResources.IdRes.device_name)).setText(this.mDevice.getName());

        // Hide 'UP'/'DOWN'
        ViewSwitcher vs = (ViewSwitcher) findViewById(AppResources.IdRes.iconswitcher);
        // The arrow stays hidden until a later update sees the value differ from the previous one.
        vs.setVisibility(View.INVISIBLE);

        Double value = mDevice.getValue();
        // Writes into the current child directly, so the first reading appears without the fade
        // that updateWidget plays.
        if (value == null) {
            ((TextView) this.textSwitcher.getCurrentView()).setText("N/A");
        } else {
            ((TextView) this.textSwitcher.getCurrentView()).setText(String.valueOf(value.intValue()) + " " + mDevice.getUnit(15).getValue());
        }

        handleUnknownStatus();
    }

    //Create a new TextView view to be displayed by the TextSwitcher
    @Override
    public View makeView() {
        TextView t = new TextView(this.getContext());
        t.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);

        return t;
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        // Appends the last-change entry after the base-class details, keeping insertion order.
        LinkedHashMap<String, String> list = super.getCustomDetails();

        Date lastDate = mDevice.getLastChanged();
        String lastChanged = this.getResources().getString(AppResources.StringRes.unknown);
        if (lastDate != null) {
            // Relative to now at one-second resolution; past one day DateUtils gives a date
            // instead of a relative phrase.
            lastChanged = String.valueOf(android.text.format.DateUtils.getRelativeDateTimeString(this.getContext(), lastDate.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE));
        }
        list.put(this.getResources().getString(AppResources.StringRes.menu_lastchange), lastChanged);

        return list;
    }

    @Override
    public void changeIcons(Bitmap icon, int idx) {
        // Only icon slot 0 is used; other indexes are ignored.
        if (idx == 0) {
            ((ImageView)findViewById(AppResources.IdRes.device_icon)).setImageBitmap(icon);
        }
    }

    @Override
    public void changeIcons(int iconId){
        ((ImageView)findViewById(AppResources.IdRes.device_icon)).setImageResource(IHMain.listIcon(iconId, 0));
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_UV.list;
    }

    @Override
    public void changeIcons(String url) {
        ImageView icon = (ImageView) findViewById(AppResources.IdRes.device_icon);
        // Width 0 keeps the aspect ratio while Picasso scales the image to the computed height.
        Picasso.with(this.getContext())
                .load(url)
                .resize(0, computeHeight())
                .into(icon);
    }
}
