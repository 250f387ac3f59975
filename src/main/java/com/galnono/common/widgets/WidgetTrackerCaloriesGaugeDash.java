/*
 * Shows a calorie tracker on the dashboard as a ring gauge with a text value. updateWidget reads
 * the device's current and goal values and sends the percentage of the goal to the gauge series at
 * serieIndex. It writes either "value / goal unit" or "value unit" into tracker_value. The gauge
 * and serieIndex come from AWidgetTrackerGaugeDash; this class supplies the series color, the
 * device check and the icon order used for the default icon.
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
import com.galnono.common.devices.DevTrackerCalories;
import com.galnono.common.devices.IHDevice;

public class WidgetTrackerCaloriesGaugeDash extends AWidgetTrackerGaugeDash {

    private static final String TAG = "IH_WidgetTrackerCaloriesGaugeDash";

    /**
     * Layout resource and description string for this widget type, exposed as static fields.
     */
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_trackercaloriesgauge_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_trackergauge_dash_desc;

    public WidgetTrackerCaloriesGaugeDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        final DevTrackerCalories dc = (DevTrackerCalories) mDevice;

        TextView value = (TextView) findViewById(AppResources.IdRes.tracker_value);

		/* Without a value or a gauge series, show N/A. */
        if (value == null || dc == null || gauge == null || serieIndex <= -1 || dc.getValue() == null) {
            value.setText("N/A");
        } else if (dc.getGoalValue() == null) {
            /* If no goal value set, show curVal / unit with an empty gauge. */
            Double gaugeVal = 0d;
            // With no goal the series is driven to 0, so the ring shows empty. The text still
            // shows the value truncated to a whole number, so 1499.8 reads "1499".
            gauge.addEvent(new DecoEvent.Builder(gaugeVal.floatValue() * 100).setIndex(serieIndex).build());

            value.setText(String.valueOf(dc.getValue().intValue()) + " " + dc.getUnit(22).getValue());
        } else {
            // The fraction of the goal is scaled to a percent for the gauge: a value of 1500 with
            // a goal of 2000 gives 0.75, which is sent as 75.
            float calculatedValue = dc.getValue().floatValue() / dc.getGoalValue().floatValue();
            gauge.addEvent(new DecoEvent.Builder(calculatedValue * 100).setIndex(serieIndex).build());

            value.setText(String.valueOf(dc.getValue().intValue()) + " / "
                    + String.valueOf(dc.getGoalValue().intValue())  + " " + dc.getUnit(22).getValue());
        }

        updateUIElements();
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // Accepts only DevTrackerCalories instances; null fails instanceof and returns false.
        return (device instanceof DevTrackerCalories);
    }

    @Override
    public int getSerieColor() {
        // Fully opaque series color (alpha 255).
        return Color.argb(255, 253, 160, 69);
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
            // Falls back to the dashboard variant in the current calories icon set.
            changeIcons(mIHm.mCurIcons.DEV_CALORIES.dash);
        }
    }
}
