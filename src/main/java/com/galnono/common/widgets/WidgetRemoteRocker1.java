/*
 * Shows a remote rocker device as a list row with its state as a fading ON/OFF label. The
 * TextSwitcher is wired in onFinishInflate, so it exists as soon as the layout is inflated;
 * setupWidget sets the name and then refreshes through updateWidget, which maps the device's
 * integer state to text. The details list only the last change time, and icons come from a bitmap,
 * a Picasso URL load, or a generic list icon.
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
import com.galnono.common.devices.DevRemoteRocker1;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

public class WidgetRemoteRocker1 extends IHWidget implements ViewSwitcher.ViewFactory {

    TextSwitcher ts = null;

    public WidgetRemoteRocker1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetRemoteRocker1(Context context) {
        super(context);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Runs once after inflation, before any device-dependent update; updateWidget relies on ts
        // being set here.
        ts = (TextSwitcher) findViewById(IdRes.sensor_value);
        ts.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_out);

        ts.setInAnimation(in);
        ts.setOutAnimation(out);
    }

    @Override
    public void updateWidget() {
        DevRemoteRocker1 remote = (DevRemoteRocker1) mDevice;
        // The state maps 1 to "ON" and 2 to "OFF"; any other value, such as 0, keeps the "---"
        // placeholder.
        int state = remote.getRemoteState();

        String value = "---";
        switch (state) {
            case 1:
                value = "ON";
                break;
            case 2:
                value = "OFF";
                break;
        }
        ts.setText(value);
        handleUnknownStatus();
    }

    @Override
    public void setupWidget() {
        DevRemoteRocker1 remote = (DevRemoteRocker1) mDevice;

        TextView deviceName = (TextView) findViewById(IdRes.device_name);
        deviceName.setText(mDevice.getName());

        updateWidget();
    }

    @Override
    public View makeView() {
        // Called by the switcher to build its text views: vertically centred with medium text.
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
        // A new map is used instead of base details, so the result holds exactly one entry.
        LinkedHashMap<String, String> details = new LinkedHashMap<>();

        // mDevice must be set here; a missing change time leaves the "unknown" string.
        Date lastChangeTime = mDevice.getLastChanged();
        String lastTime = getResources().getString(StringRes.unknown);
        Resources res = getResources();
        if (lastChangeTime != null) {
            // Relative time with one-second resolution; the output switches to an absolute date
            // after a day.
            CharSequence relTime = DateUtils.getRelativeDateTimeString(getContext(), lastChangeTime.getTime(),
                    DateUtils.SECOND_IN_MILLIS,
                    DateUtils.DAY_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE);
            lastTime = String.valueOf(relTime);
        }
        details.put(res.getString(StringRes.menu_lastchange), lastTime);

        return details;
    }

    @Override
    public void changeIcons(Bitmap icon, int position) {
        // Only position 0 is applied to the icon view.
        if (position == 0) { // NORMAL icon
            ImageView iw = (ImageView) findViewById(IdRes.device_icon);
            iw.setImageBitmap(icon);
        }
    }

    @Override
    public void changeIcons(String url) {
        ImageView iw = (ImageView) findViewById(IdRes.device_icon);
        // A width of 0 keeps the aspect ratio while scaling to computeHeight.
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
        // Uses the generic device list icon from the current icon set.
        return mIHm.mCurIcons.DEV_GENERIC.list;
    }
}
