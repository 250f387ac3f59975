/*
 * Shows a distance tracker on the dashboard as a ring gauge with a text value that has one decimal
 * place. updateWidget reads the device's current and goal values and sends the percentage of the
 * goal to the gauge series at serieIndex. It writes either "value / goal unit" or "value unit"
 * into tracker_value. The gauge and serieIndex come from AWidgetTrackerGaugeDash; this class
 * supplies the series color, the device check and the icon order used for the default icon.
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
import com.galnono.common.devices.DevTrackerDistance;
import com.galnono.common.devices.IHDevice;

public class WidgetTrackerDistanceGaugeDash extends AWidgetTrackerGaugeDash {

    private static final String TAG = "IH_WidgetTrackerDistanceGaugeDash";

    /**
     * Layout resource and description string for this widget type, exposed as static fields.
     */
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_trackerdistancegauge_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_trackergauge_dash_desc;

    public WidgetTrackerDistanceGaugeDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        final DevTrackerDistance dd = (DevTrackerDistance) mDevice;

        TextView value = (TextView) findViewById(AppResources.IdRes.tracker_value);

		/* Without a value or a gauge series, show N/A. */
        if (value == null || dd == null || gauge == null || serieIndex <= -1 || dd.getValue() == null) {
            value.setText("N/A");
        } else if (dd.getGoalValue() == null) {
            /* If no goal value set, show curVal / unit with an empty gauge. */
            Double gaugeVal = 0d;
            // With no goal the series is driven to 0, so the ring shows empty. The text still
            // shows one decimal place, so 3.456 reads "3.5", using the default locale's separator.
            gauge.addEvent(new DecoEvent.Builder(gaugeVal.floatValue() * 100).setIndex(serieIndex).build());

            value.setText(String.format("%.1f", dd.getValue()) + " " + dd.getUnit(23).getValue());
        } else {
            // The fraction of the goal is scaled to a percent for the gauge: 3.5 against a goal of
            // 5.0 gives 0.7, which is sent as 70.
            float calculatedValue = dd.getValue().floatValue() / dd.getGoalValue().floatValue();
            gauge.addEvent(new DecoEvent.Builder(calculatedValue * 100).setIndex(serieIndex).build());

            value.setText(String.format("%.1f", dd.getValue()) + " / "
                    + String.format("%.1f", dd.getGoalValue()) + " " + dd.getUnit(23).getValue());
        }

        updateUIElements();
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // Accepts only DevTrackerDistance instances; null fails instanceof and returns false.
        return (device instanceof DevTrackerDistance);
    }

    @Override
    public int getSerieColor() {
        // Fully opaque series color (alpha 255).
        return Color.argb(255, 64, 155, 207);
    }

    /********************************************************************************************
     Icon methods
     ********************************************************************************************/

    @Override
    public void changeIconDefault() {
		/* Prefer a custom image, then a custom icon URL, then the default icon. */
        if (customDefaultIconImage() != null) {
            // The custom image is turned into a drawable Uri and passed with state 0.
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            // Falls back to the dashboard variant in the current distance icon set.
            changeIcons(mIHm.mCurIcons.DEV_DISTANCE.dash);
        }
    }
}
