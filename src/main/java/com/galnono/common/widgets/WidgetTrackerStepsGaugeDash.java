/*
 * Renders a step tracker as one series of a grouped gauge plus a text line. updateWidget reads the
 * count and goal from the bound DevTrackerSteps, pushes the progress as a percentage DecoEvent to
 * the inherited gauge at serieIndex, writes the text and then calls updateUIElements. The gauge
 * and serieIndex come from the base class, so the arc only moves once the series index is 0 or
 * more. validateDevice limits binding to DevTrackerSteps.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.hookedonplay.decoviewlib.events.DecoEvent;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.DevTrackerSteps;
import com.galnono.common.devices.IHDevice;

/**
 * Grouped gauge version of the widget for Tracker - Steps.
 *
 */
public class WidgetTrackerStepsGaugeDash extends AWidgetTrackerGaugeDash {

    @SuppressWarnings("unused")
    private static final String TAG = "IH_WidgetTrackerStepsGaugeDash";

    /**
     * Reference to layout resource.
     */
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_trackerstepsgauge_dash;

    /**
     * Reference to description string.
     */
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_trackergauge_dash_desc;

    /**
     * Constructor.
     * @param context Context
     * @param attrs Attributes
     */
    public WidgetTrackerStepsGaugeDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        DevTrackerSteps mDevice = (DevTrackerSteps) this.mDevice;

        TextView tv = ((TextView) findViewById(AppResources.IdRes.tracker_value));
        // All five conditions must hold before either branch runs; a missing view, device, gauge,
        // series or current value falls through to the N/A text.
        if ((tv != null) && (mDevice != null) && (gauge != null) && (serieIndex > -1) && (mDevice.getValue() != null)) {
            if (mDevice.getGoalValue() == null) {
                // Without a goal there is nothing to measure against, so the arc is driven to 0
                // and the text shows only the count and unit.
                float gaugeVal = 0.0f * 100.0f;
                gauge.addEvent(new DecoEvent.Builder(gaugeVal).setIndex(serieIndex).build());
                String valTxt = String.valueOf(mDevice.getValue().intValue());
                tv.setText(valTxt + " " + mDevice.getUnit(21).getValue());
            } else {
                // Progress as a percentage of the goal, not clamped: 4500 steps with a goal of
                // 10000 gives 45.0, and 12000 steps gives 120.0.
                float gaugeVal = (mDevice.getValue().floatValue() / mDevice.getGoalValue().floatValue()) * 100.0f;
                gauge.addEvent(new DecoEvent.Builder(gaugeVal).setIndex(serieIndex).build());
                String valTxt = String.valueOf(mDevice.getValue().intValue());
                String goalTxt = String.valueOf(mDevice.getGoalValue().intValue());
                tv.setText(valTxt + " / " + goalTxt + " " + mDevice.getUnit(21).getValue());
            }
        } else {
            tv.setText("N/A");
        }

        updateUIElements();
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        if (device instanceof DevTrackerSteps) {
            return true;
        }
        return false;
    }

    @Override
    public int getSerieColor() {
        return Color.argb(255, 178, 94, 255);
    }

    @Override
    public void changeIconDefault() {
        // Icon precedence is a custom image resource first, then a custom URL, then the built-in
        // footsteps dash icon.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else {
            if (customDefaultIconUrl() != null) {
                changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            } else {
                changeIcons(mIHm.mCurIcons.DEV_FOOTSTEPS.dash);
            }
        }
    }
}
