/*
 * Shows a temperature and humidity sensor as a list row. setupWidget writes the device name, binds
 * both TextSwitchers to makeView with shared fade animations, and then calls updateWidget.
 * updateWidget writes the temperature, shows or hides the humidity text, and picks the matching
 * default icon. Each changeIcons overload sets mIconCustomized, so later updates stop replacing an
 * icon chosen that way. tst and tsh are assigned only in setupWidget, so updateWidget must not run
 * before it.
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
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.StringRes;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

public class WidgetTempHygroList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

    /**
     * Temperature switcher, assigned in setupWidget; tsh below holds the humidity text.
     */
    TextSwitcher tst;
    TextSwitcher tsh = null;
    boolean mIconCustomized = false;

    public WidgetTempHygroList(Context ctx) {
        super(ctx);
    }

    public WidgetTempHygroList(Context ctx, AttributeSet as) {
        super(ctx, as);
    }

    @Override
    public void updateWidget() {
        ImageView icon = (ImageView) findViewById(IdRes.device_icon);
        DevTempHygro tmpDev = (DevTempHygro) mDevice;
        
        Double val_hygro = tmpDev.getHygroValue();
        Double val_temp = tmpDev.getTempValue();
        
        if (val_temp == null) {
            tst.setText("N/A");
        } else {
            // The value is formatted to one decimal in the default locale and followed by the
            // value of the device's unit at index 1; for example 21.46 becomes "21.5" plus that
            // unit text.
            tst.setText(String.format("%.1f", val_temp) + tmpDev.getUnit(1).getValue());
        }
        // A humidity of exactly 0 is treated like a missing reading. The humidity text is hidden
        // and the temperature-only icon is used.
        if (val_hygro == null || val_hygro == 0) {
        	tsh.setVisibility(View.GONE);
        	// mIconCustomized is set by the changeIcons methods, so an icon picked that way is kept
        	// across updates.
        	if (!mIconCustomized)
        		icon.setImageResource(DrawableRes.sensor_temp);
        } else {
        	tsh.setVisibility(View.VISIBLE);
        	// intValue truncates rather than rounds, so 54.9 is shown as " / 54" followed by the
        	// value of unit 4.
        	tsh.setText(" / " + String.valueOf(val_hygro.intValue()) + tmpDev.getUnit(4).getValue());
        	if (!mIconCustomized)
        		icon.setImageResource(DrawableRes.sensor_temphum);
        }
        
        // Runs after the texts and icon are set so the shared UI refresh and unknown-status
        // handling see the final state.
        updateUIElements();
        handleUnknownStatus();
    }

    @Override
    public void setupWidget() {
        ((TextView) findViewById(IdRes.device_name)).setText(mDevice.getName());
        
        tst = (TextSwitcher) findViewById(IdRes.temp_value);
        // The factory must be set before any setText, because the switcher builds its two child
        // TextViews through makeView.
        tst.setFactory(this);
        
        // These two Animation objects are reused by both switchers.
        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        
        tst.setInAnimation(in);
        tst.setOutAnimation(out);
        
        tsh = (TextSwitcher) findViewById(IdRes.hygro_value);
        tsh.setFactory(this);
        
        tsh.setInAnimation(in);
        tsh.setOutAnimation(out);
        
        updateWidget();
    }

    @Override
    public View makeView()
    {
        // create text view for text switcher
        TextView t = new TextView(getContext());
        // Each generated TextView wraps its width and fills the switcher's height, so
        // CENTER_VERTICAL centres the text in the row.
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
        // Stays as the localized "unknown" text when the device has no last-change date.
        String strDate = this.getResources().getString(StringRes.unknown);
        if (curDate != null) {
            // The relative string has a minimum resolution of one second. Changes older than one
            // day switch to an absolute date and time, using abbreviated relative forms.
            strDate = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), curDate.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
        }
        details.put(getResources().getString(StringRes.menu_lastchange), strDate);
        
        return details;
    }
    
    @Override
    public void changeIcons(Bitmap newIcon, int idx) {
        ImageView v;
        // Only index 0 targets the device icon; any other index changes nothing and leaves the
        // flag as it was.
        if (idx == 0) {
            v = (ImageView) findViewById(IdRes.device_icon);
            mIconCustomized = true;
            v.setImageBitmap(newIcon);
        }
    }
    
    @Override
    public void changeIcons(int newIconIdx) {
        ImageView v;
        v = (ImageView) findViewById(IdRes.device_icon);
        mIconCustomized = true;
        // The resource comes from IHMain.listIcon with the chosen index and a fixed second
        // argument of 0.
        v.setImageResource(IHMain.listIcon(newIconIdx, 0));
    }
    
    @Override
    public void changeIcons(String imgUrl) {
        ImageView iv = (ImageView) findViewById(IdRes.device_icon);
        mIconCustomized = true;
        // Picasso loads the URL asynchronously. A target width of 0 with the computed height
        // scales the image to that height and keeps its aspect ratio.
        Picasso.with(getContext()).load(imgUrl).resize(0, computeHeight()).into(iv);
    }
    
    @Override
    protected int getDefaultIconIdx() {
        // The default list icon index is read from the current icon set's DEV_TEMPHYGRO entry.
        return mIHm.mCurIcons.DEV_TEMPHYGRO.list;
    }
}
