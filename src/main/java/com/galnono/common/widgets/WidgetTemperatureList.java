/*
 * Shows a temperature sensor as a list row with a rising or falling trend icon. onFinishInflate
 * binds the value TextSwitcher to makeView and gives both the text and icon switchers fade
 * animations. setupWidget writes the name and initial value straight into the switcher's current
 * view and hides the trend icon. updateWidget compares the current value with the previous one to
 * flip or hide the trend icon, then sets the new text through the switcher so it fades in. Unlike
 * the temperature and humidity row, icon changes here set no flag that updates would check.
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
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.StringRes;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

public class WidgetTemperatureList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

    /**
     * Assigned in onFinishInflate, so it exists before setupWidget or updateWidget use it.
     */
    TextSwitcher ts = null;

    public WidgetTemperatureList(Context ctx) {
        super(ctx);
    }

    public WidgetTemperatureList(Context ctx, AttributeSet as) {
        super(ctx, as);
    }
    
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        ts = (TextSwitcher) findViewById(IdRes.temperature_value);
        // Setting the factory here creates the switcher's two TextViews from makeView before any
        // text is written.
        ts.setFactory(this);
        
        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        
        ts.setInAnimation(in);
        ts.setOutAnimation(out);
        
        // The icon switcher gets its own Animation instances rather than sharing the text
        // switcher's.
        ViewSwitcher vs = (ViewSwitcher) findViewById(IdRes.iconswitcher);
        Animation viewIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation viewOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        vs.setInAnimation(viewIn);
        vs.setOutAnimation(viewOut);
    }
    
    @Override
    public void updateWidget() {
        DevTemperature tmpDev = (DevTemperature) mDevice;
        Double value = tmpDev.getValue();
        Double prevValue = tmpDev.getPrevValue();
        
        ViewSwitcher vs = (ViewSwitcher) findViewById(IdRes.iconswitcher);
        // The trend is evaluated only when both readings exist; otherwise the icon keeps its
        // current visibility and state.
        if (vs != null && value != null && prevValue != null) {
            ImageView iconDown = (ImageView) findViewById(IdRes.icon_down);
            // The switcher alternates between icon_down and its other child. Example: previous
            // 20.0, current 21.5, and icon_down showing leads to showNext. A drop while the other
            // icon shows leads to showPrevious.
            if (vs.getCurrentView() == iconDown && value > prevValue) {
            	vs.setVisibility(View.VISIBLE);
                vs.showNext();
            } else if (vs.getCurrentView() != iconDown && value < prevValue) {
            	vs.setVisibility(View.VISIBLE);
                vs.showPrevious();
            } else if (value.doubleValue() == prevValue.doubleValue()) {
            	vs.setVisibility(View.INVISIBLE);
            } else {
            	// The right icon is already showing for the direction of change, so it only needs
            	// to be made visible.
            	vs.setVisibility(View.VISIBLE);
            }
        }
        
        if (value == null) {
        	ts.setText("N/A");
        } else {
        	// setText on the switcher swaps to the other TextView with the fade animations, unlike
        	// setupWidget's direct write.
        	ts.setText(String.format("%.1f", value) + tmpDev.getUnit(1).getValue());
        }
        
        updateUIElements();
        handleUnknownStatus();
    }

    @Override
    public void setupWidget() {
        DevTemperature tmpDev = (DevTemperature) mDevice;
        
        ((TextView) findViewById(IdRes.device_name)).setText(mDevice.getName());
        ViewSwitcher vs = (ViewSwitcher) findViewById(IdRes.iconswitcher);
        // The trend icon starts hidden until an update sees a value change.
        vs.setVisibility(View.INVISIBLE);
        
        Double value = tmpDev.getValue();
        // Writing into getCurrentView sets the first value without triggering the switcher's fade.
        if (value == null) {
        	((TextView) ts.getCurrentView()).setText("N/A");
        } else {
        	((TextView) ts.getCurrentView()).setText(String.format("%.1f", value) + tmpDev.getUnit(1).getValue());
        }
        handleUnknownStatus();
    }

    @Override
    public View makeView()
    {
        // create text view for text switcher
        TextView t = new TextView(getContext());
        // Wrap width and full height let CENTER_VERTICAL align the text within the row.
        t.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return t;
    }       

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String, String> details = super.getCustomDetails();
        
        // Last modification date
        Date curDate = mDevice.getLastChanged();
        String strDate = this.getResources().getString(StringRes.unknown);
        if (curDate != null) {
            // Relative time down to seconds; changes older than a day show an absolute date and
            // time.
            strDate = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), curDate.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
        }
        details.put(getResources().getString(StringRes.menu_lastchange), strDate);

        return details;
    }
    
    @Override
    public void changeIcons(Bitmap newIcon, int idx) {
        ImageView v;
        // Only index 0 maps to the device icon; other indices are ignored.
        if (idx == 0) {
            v = (ImageView) findViewById(IdRes.device_icon);
            v.setImageBitmap(newIcon);
        }
    }
    
    @Override
    public void changeIcons(int newIconIdx) {
        ImageView v;
        v = (ImageView) findViewById(IdRes.device_icon);
        // The resource comes from IHMain.listIcon with the chosen index and 0.
        v.setImageResource(IHMain.listIcon(newIconIdx, 0));
    }
    
    @Override
    protected int getDefaultIconIdx() {
        // The default list icon index is read from the current icon set's DEV_TEMP entry.
        return mIHm.mCurIcons.DEV_TEMP.list;
    }
    
    @Override
    public void changeIcons(String imgUrl) {
        ImageView iv = (ImageView) findViewById(IdRes.device_icon);
        // Width 0 with the computed height makes Picasso scale the image to that height while
        // keeping its aspect ratio.
        Picasso.with(getContext()).load(imgUrl).resize(0, computeHeight()).into(iv);
    }
}
