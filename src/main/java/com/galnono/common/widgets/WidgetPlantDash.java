/*
 * Shows a plant device on the dashboard. A click opens PlantDialog for the bound device.
 * updateWidget turns each of six advice warning icons on or off by whether that advice is pending,
 * shows the no-alert text only when none is pending, and writes the temperature, humidity and
 * luminosity readings with their units. setupWidget runs the base setup first and then
 * updateWidget. getCustomDetails appends note, sensor and transmission-time rows to the base
 * details, and changeIconDefault picks a custom image, then a custom URL, then the plant dash
 * icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.DevPlant;
import com.galnono.common.devices.IHDevice;

import java.util.LinkedHashMap;

/**
 * Plant Dash widget.
 */
public class WidgetPlantDash extends IHDashSensorWidget {
    /**
     * Layout resource for this widget; public, static and not final, so other code can read it and
     * also reassign it.
     */
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_plant_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_plant_dash_desc;

    /**
     * Besides the base setup, it registers a click handler on the whole widget.
     */
    public WidgetPlantDash(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click with no device bound does nothing; otherwise the action is recorded and
                // the plant dialog opens in the hosting activity.
                if (mDevice != null) {
                    trackWidgetAction();
                    // validateDevice accepts only DevPlant, and a device of any other type here
                    // would make this cast throw ClassCastException.
                    DevPlant devPlant = (DevPlant) mDevice;
                    new PlantDialog(activity, devPlant).show();
                }
            }
        });
    }

    @Override
    public void updateWidget() {
        if (mDevice != null) {
            DevPlant devPlant = (DevPlant) mDevice;
            // Set when any of the six advices below is pending, and read afterwards to decide
            // whether the no-alert text is shown.
            boolean problems = false;
            ImageView warning_image;
            // Calibrate Advice
            if ((devPlant.getCalibrateAdvice() != null) && (devPlant.getCalibrateAdvice().isPending())) {
                problems = true;
                warning_image = ((ImageView)findViewById(AppResources.IdRes.icon_calibrate_warning));
                // A layout without this icon is simply skipped, so the rest of the update still
                // runs.
                if (warning_image != null)
                    warning_image.setVisibility(View.VISIBLE);
            } else {
                // The icon is hidden explicitly, so a warning shown by an earlier update clears
                // once its advice is no longer pending or has become null.
                hideWarning(AppResources.IdRes.icon_calibrate_warning);
            }
            // Water Advice
            if ((devPlant.getWaterAdvice() != null) && (devPlant.getWaterAdvice().isPending())) {
                problems = true;
                warning_image = ((ImageView)findViewById(AppResources.IdRes.icon_water_warning));
                if (warning_image != null)
                    warning_image.setVisibility(View.VISIBLE);
            } else {
                hideWarning(AppResources.IdRes.icon_water_warning);
            }
            // Mist Advice
            if ((devPlant.getMistAdvice() != null) && (devPlant.getMistAdvice().isPending())) {
                problems = true;
                warning_image = ((ImageView)findViewById(AppResources.IdRes.icon_mist_warning));
                if (warning_image != null)
                    warning_image.setVisibility(View.VISIBLE);
            } else {
                hideWarning(AppResources.IdRes.icon_mist_warning);
            }
            // Fertilizer Advice
            if ((devPlant.getFertilizerAdvice() != null) && (devPlant.getFertilizerAdvice().isPending())) {
                problems = true;
                warning_image = ((ImageView)findViewById(AppResources.IdRes.icon_fertilizer_warning));
                if (warning_image != null)
                    warning_image.setVisibility(View.VISIBLE);
            } else {
                hideWarning(AppResources.IdRes.icon_fertilizer_warning);
            }
            // Temperature Advice
            if ((devPlant.getTempAdvice() != null) && (devPlant.getTempAdvice().isPending())) {
                problems = true;
                warning_image = ((ImageView)findViewById(AppResources.IdRes.icon_temp_warning));
                if (warning_image != null)
                    warning_image.setVisibility(View.VISIBLE);
            } else {
                hideWarning(AppResources.IdRes.icon_temp_warning);
            }
            // Luminosity Advice
            if ((devPlant.getLuminosityAdvice() != null) && (devPlant.getLuminosityAdvice().isPending())) {
                problems = true;
                warning_image = ((ImageView)findViewById(AppResources.IdRes.icon_luminosity_warning));
                if (warning_image != null)
                    warning_image.setVisibility(View.VISIBLE);
            } else {
                hideWarning(AppResources.IdRes.icon_luminosity_warning);
            }

            // No Alert
            TextView no_alert_text = (TextView) findViewById(AppResources.IdRes.noalert);
            // Example: with only the water advice pending, problems is true and the text is
            // hidden; with all six advices null or not pending, it is shown.
            if (problems) {
                no_alert_text.setVisibility(View.GONE);
            } else {
                no_alert_text.setVisibility(View.VISIBLE);
            }

            // Temperature
            TextView temp_text = (TextView) findViewById(AppResources.IdRes.temp_text);
            // Formats to one decimal in the default locale, so 21.456 becomes 21.5 (21,5 in a
            // comma-decimal locale), followed directly by the value of unit 1 with no space; a
            // null reading shows N/A.
            if (devPlant.getTempValue() != null)
                temp_text.setText(String.format("%.1f", devPlant.getTempValue()) + devPlant.getUnit(1).getValue());
            else
                temp_text.setText("N/A");

            // Humidity
            TextView humidity_text = (TextView) findViewById(AppResources.IdRes.hum_text);
            // intValue drops any fraction rather than rounding, so 54.9 shows as 54, then a space
            // and the value of unit 4.
            if (devPlant.getHygroValue() != null)
                humidity_text.setText(String.valueOf(devPlant.getHygroValue().intValue()) + " " + devPlant.getUnit(4).getValue());
            else
                humidity_text.setText("N/A");

            // Luminosity
            TextView lum_text = (TextView) findViewById(AppResources.IdRes.lum_text);
            // Same one-decimal format as the temperature, but with a space before the value of
            // unit 13.
            if (devPlant.getLminosityValue() != null)
                lum_text.setText(String.format("%.1f", devPlant.getLminosityValue()) + " " + devPlant.getUnit(13).getValue());
            else
                lum_text.setText("N/A");

        }
        // Runs even when no device is bound, so the base UI elements are refreshed in every case.
        updateUIElements();
    }

    @Override
    public void setupWidget() {
        // Base setup must come first; updateWidget then fills the views it prepared.
        super.setupWidget();

        updateWidget();
    }

    /**
     * Hides the view with the given id if it exists in this widget's layout; used for each advice
     * that is not pending.
     */
    private void hideWarning(int id) {
        ImageView warning_image = (ImageView) findViewById(id);
        if (warning_image != null)
            warning_image.setVisibility(View.GONE);
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        // Requires a bound plant device, because devPlant is dereferenced straight away.
        DevPlant devPlant = (DevPlant) mDevice;
        // Starts from the base map, so base entries keep their insertion order and the plant rows
        // are appended after them.
        LinkedHashMap<String, String> customDetails = super.getCustomDetails();
        if (devPlant.getDescription() != null)
            customDetails.put(getResources().getString(AppResources.StringRes.menu_note), devPlant.getDescription());
        // Defaults to the localized no; with a sensor attached it becomes yes followed by the
        // sensor value in parentheses.
        String sensorAttached = getResources().getString(AppResources.StringRes.menu_no);
        if (devPlant.getSensorAttached() != null) {
            sensorAttached = getResources().getString(AppResources.StringRes.menu_yes) + " (" + devPlant.getSensorAttached() + ")";
        }
        customDetails.put(getResources().getString(AppResources.StringRes.menu_sensorattached), sensorAttached);
        // Association Info
        if (devPlant.getSensorAttached() != null) {
            String assoc_with_sensor = getResources().getString(AppResources.StringRes.unknown);
            String last_transmission = getResources().getString(AppResources.StringRes.unknown);
            String unknown_date = getResources().getString(AppResources.StringRes.unknown);
            // DateUtils renders the time relative to now at one-second resolution with abbreviated
            // units; for times more than a day away it gives a date and time instead.
            if (devPlant.getAssociatedSince() != null)
                assoc_with_sensor = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), devPlant.getAssociatedSince().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
            else
                assoc_with_sensor = unknown_date;
            if (devPlant.getLastTransmission() != null)
                last_transmission = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), devPlant.getLastTransmission().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
            String next_transmission = getResources().getString(AppResources.StringRes.unknown);
            if (devPlant.getNextTransmission() != null)
                next_transmission = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), devPlant.getNextTransmission().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
            // Put in this order, so the LinkedHashMap lists associated-since, then last, then next
            // transmission.
            customDetails.put(getResources().getString(AppResources.StringRes.menu_associatedsince), assoc_with_sensor);
            customDetails.put(getResources().getString(AppResources.StringRes.menu_lasttransmission), last_transmission);
            customDetails.put(getResources().getString(AppResources.StringRes.menu_nexttransmission), next_transmission);
        }
        return customDetails;
    }

    @Override
    public void changeIconDefault() {
        // The first source that is set wins: a custom drawable converted to a Uri, then a custom
        // URL, and otherwise the plant dash icon index from the current icon set; both Uri forms
        // pass type 0.
        if (customDefaultIconImage() != null)
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        else if (customDefaultIconUrl() != null)
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        else
            changeIcons(mIHm.mCurIcons.DEV_PLANT.dash);
    }

    /**
     * Accepts only DevPlant instances, which matches the DevPlant casts in this class; null is
     * rejected because instanceof is false for null.
     */
    @Override
    public boolean validateDevice(IHDevice device) {
        return (device instanceof DevPlant);
    }
}
