package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.hookedonplay.decoviewlib.events.DecoEvent;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.DevTrackerWeight;
import com.galnono.common.devices.IHDevice;

/**
 * Grouped gauge version of the widget for Tracker - Weight.
 *
 */
public class WidgetTrackerWeightGaugeDash extends AWidgetTrackerGaugeDash {

    @SuppressWarnings("unused")
    private static final String TAG = "IH_WidgetTrackerWeightGaugeDash";

    /**
     * Reference to layout resource.
     */
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_trackerweightgauge_dash;

    /**
     * Reference to description string.
     */
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_trackergauge_dash_desc;

    /**
     * Constructor.
     * @param context Context
     * @param attrs Attributes
     */
    public WidgetTrackerWeightGaugeDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        DevTrackerWeight mDevice = (DevTrackerWeight) this.mDevice;

        TextView tv = ((TextView) findViewById(AppResources.IdRes.tracker_value));
        if ((tv != null) && (mDevice != null) && (this.gauge != null) && (this.serieIndex > -1) && (mDevice.getValue() != null)) {
            if (mDevice.getGoalValue() == null) {
                float gaugeVal = 0.0f * 100.0f;
                this.gauge.addEvent(new DecoEvent.Builder(gaugeVal).setIndex(serieIndex).build());
                // The weight keeps one decimal, e.g. 72.46 shows as "72.5". String.format uses the
                // default locale, so the separator may be a comma.
                String valTxt = String.format("%.1f", mDevice.getValue());
                tv.setText(valTxt + " " + mDevice.getUnit(24).getValue());
            } else {
                // This is the plain ratio to the goal, e.g. 80 toward a goal of 75 gives about
                // 106.7. The block below replaces it when a start weight is known.
                float gaugeVal = (mDevice.getValue().floatValue() / mDevice.getGoalValue().floatValue()) * 100.0f;
                this.gauge.addEvent(new DecoEvent.Builder(gaugeVal).setIndex(serieIndex).build());
                String valTxt = String.format("%.1f", mDevice.getValue());
                String goalTxt = String.format("%.1f", mDevice.getGoalValue());
                tv.setText(valTxt + " / " + goalTxt + " " + mDevice.getUnit(24).getValue());
            }
        } else {
            tv.setText("N/A");
        }

        // This runs after the block above and overwrites its gauge value and text whenever
        // current, goal and start weight are all known and the goal differs from the start.
        if ((tv != null) && (mDevice != null) && (this.gauge != null) && (this.serieIndex > -1) && (mDevice.getValue() != null) && (mDevice.getGoalValue() != null) && (mDevice.getStartWeight() != null) && (mDevice.getGoalValue().floatValue() != mDevice.getStartWeight().floatValue())) {
            // If both start weight and goal weight are set, recompute % diff between start weight and current weight
            float div = Math.max(0.0f, (mDevice.getValue().floatValue() - mDevice.getStartWeight().floatValue()) / (mDevice.getGoalValue().floatValue() - mDevice.getStartWeight().floatValue()));
            // This is the share of the start-to-goal distance already covered. Example: start 90,
            // goal 80, now 85 gives (85-90)/(80-90) = 0.5, so 50.0. The signed ratio works for both
            // losing and gaining; moving away from the goal gives 0.
            float gaugeVal = div * 100.0f;
            this.gauge.addEvent(new DecoEvent.Builder(gaugeVal).setIndex(serieIndex).build());
            String valTxt = String.format("%.1f", mDevice.getValue());
            String goalTxt = String.format("%.1f", mDevice.getGoalValue());
            tv.setText(valTxt + " / " + goalTxt + " " + mDevice.getUnit(24).getValue());
        }

        // Runs on every path, including the N/A one.
        updateUIElements();
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        if (device instanceof DevTrackerWeight) {
            return true;
        }
        return false;
    }

    @Override
    public int getSerieColor() {
        return Color.argb(255, 22, 175, 125);
    }

    @Override
    public void changeIconDefault() {
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else {
            if (customDefaultIconUrl() != null) {
                changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            } else {
                changeIcons(mIHm.mCurIcons.DEV_SCALE.dash);
            }
        }
    }
}
