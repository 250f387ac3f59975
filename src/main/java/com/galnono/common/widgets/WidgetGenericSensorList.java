/*
 * List row for a DevGenericSensor that shows its name, its value with an optional unit, and an
 * icon. onFinishInflate attaches a TextSwitcher that gets its text views from makeView and fades
 * between values. setupWidget fills the current view directly, while updateWidget swaps in new
 * text with the animation. getCustomDetails adds when the device last changed, and every
 * changeIcons overload draws into the same device icon view.
 */
package com.galnono.common.widgets;

import android.content.Context;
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

import com.galnono.common.AppResources;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.Unit;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

public class WidgetGenericSensorList extends AWidgetSensor implements ViewSwitcher.ViewFactory {
    TextSwitcher ts = null;

    public WidgetGenericSensorList(Context context) {
        super(context);
    }

    public WidgetGenericSensorList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        ts = (TextSwitcher) findViewById(AppResources.IdRes.sensor_value);
        // setFactory builds the switcher's two child views through makeView, so it must run before
        // any text is set.
        ts.setFactory(this);

        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        ts.setInAnimation(in);
        ts.setOutAnimation(out);
    }

    @Override
    public void updateWidget() {
        // mDevice is cast without a type check, so this row expects a DevGenericSensor.
        DevGenericSensor dev = (DevGenericSensor) mDevice;
        String value = dev.getValue();
        if (value == null) {
            ts.setText("N/A");
        } else {
            // Unit 11 follows the value after a space when it is non-blank; otherwise the bare
            // value is shown.
            Unit u = dev.getUnit(11);
            if (u.getValue() == null || u.getValue().equals("")) {
                ts.setText(String.valueOf(value));
            } else {
                ts.setText(value + " " + u.getValue());
            }
        }
        handleUnknownStatus();
    }

    @Override
    public void setupWidget() {
        // Text goes into the switcher's current child directly, so the first value appears without
        // a fade.
        DevGenericSensor dev = (DevGenericSensor) mDevice;
        ((TextView) findViewById(AppResources.IdRes.device_name)).setText(mDevice.getName());
        String value = dev.getValue();
        if (value == null) {
            ((TextView) ts.getCurrentView()).setText("N/A");
        } else {
            Unit u = dev.getUnit(11);
            if (u.getValue() == null || u.getValue().equals("")) {
                ((TextView) ts.getCurrentView()).setText(String.valueOf(value));
            } else {
                ((TextView) ts.getCurrentView()).setText(value + " " + u.getValue());
            }
        }
        handleUnknownStatus();
    }

    @Override
    public View makeView() {
        // Each switcher child wraps its width, fills the height and centers its text vertically in
        // the medium text style.
        TextView t = new TextView(getContext());
        t.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return t;
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        // The last-change entry is appended after the base details, and LinkedHashMap keeps that
        // order; with no date, the entry shows the unknown string.
        LinkedHashMap<String, String> res = super.getCustomDetails();

        Date lastDt = mDevice.getLastChanged();
        String text = getResources().getString(AppResources.StringRes.unknown);
        if (lastDt != null) {
            // Relative time with one-second resolution, switching to a date-time form for changes
            // older than one day, in abbreviated style.
            text = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(),
                    lastDt.getTime(),
                    DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE));
        }
        res.put(getResources().getString(AppResources.StringRes.menu_lastchange),
                text);

        return res;
    }

    @Override
    public void changeIcons(Bitmap b, int iconSlot) {
        // Only slot 0 is handled; other slots are ignored.
        switch (iconSlot) {
            case 0:
                ImageView iv = (ImageView) findViewById(AppResources.IdRes.device_icon);
                iv.setImageBitmap(b);
                break;
        }
    }

    @Override
    public void changeIcons(int resId) {
        ImageView iv = (ImageView) findViewById(AppResources.IdRes.device_icon);
        // The theme icon index is mapped through IHMain.listIcon with variant 0 before it is
        // shown.
        iv.setImageResource(IHMain.listIcon(resId, 0));
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_GENERIC.list;
    }

    @Override
    public void changeIcons(String iconUrl) {
        ImageView iv = (ImageView) findViewById(AppResources.IdRes.device_icon);
        // A width of 0 lets Picasso keep the image's aspect ratio while scaling it to
        // computeHeight().
        Picasso.with(getContext()).load(iconUrl).resize(0, computeHeight()).into(iv);
    }
}
