/*
 * Shows a plant device as a list row. updateWidget toggles the six advice warning icons by whether
 * each advice is pending, shows the no-alert text only when none is, and shows the sensor icon
 * only when a sensor is attached. It then refreshes the base UI elements and handles the unknown
 * status. setupWidget writes the device name and then calls updateWidget, so a device must be
 * bound first. All three changeIcons overloads draw into the same device_icon view, and tapping
 * the row opens PlantDialog for the plant.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevPlant;
import com.squareup.picasso.Picasso;

import java.util.LinkedHashMap;

/**
 * Plant List widget.
 */
public class WidgetPlantList extends AWidgetSensor {

    public WidgetPlantList(Context context) {
        super(context);
    }

    public WidgetPlantList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        // Requires a bound DevPlant: mDevice is cast and used without a null check, and any other
        // device type fails the cast.
        DevPlant devPlant = (DevPlant) mDevice;
        // Becomes true if any advice is pending, and is read after the six checks to choose the
        // no-alert visibility.
        boolean problems = false;
        ImageView warning_image;
        // Calibrate Advice
        if ((devPlant.getCalibrateAdvice() != null) && (devPlant.getCalibrateAdvice().isPending())) {
            problems = true;
            warning_image = ((ImageView)findViewById(AppResources.IdRes.icon_calibrate_warning));
            // Skipped if the layout has no such icon.
            if (warning_image != null)
                warning_image.setVisibility(View.VISIBLE);
        } else {
            // The icon is looked up again and hidden, so a warning shown by an earlier update
            // clears once its advice is resolved or has become null.
            warning_image = ((ImageView)findViewById(AppResources.IdRes.icon_calibrate_warning));
            if (warning_image != null)
                warning_image.setVisibility(View.GONE);
        }
        // Water Advice
        if ((devPlant.getWaterAdvice() != null) && (devPlant.getWaterAdvice().isPending())) {
            problems = true;
            warning_image = ((ImageView)findViewById(AppResources.IdRes.icon_water_warning));
            if (warning_image != null)
                warning_image.setVisibility(View.VISIBLE);
        } else {
            warning_image = ((ImageView)findViewById(AppResources.IdRes.icon_water_warning));
            if (warning_image != null)
                warning_image.setVisibility(View.GONE);
        }
        // Mist Advice
        if ((devPlant.getMistAdvice() != null) && (devPlant.getMistAdvice().isPending())) {
            problems = true;
            warning_image = ((ImageView)findViewById(AppResources.IdRes.icon_mist_warning));
            if (warning_image != null)
                warning_image.setVisibility(View.VISIBLE);
        } else {
            warning_image = ((ImageView)findViewById(AppResources.IdRes.icon_mist_warning));
            if (warning_image != null)
                warning_image.setVisibility(View.GONE);
        }
        // Fertilizer Advice
        if ((devPlant.getFertilizerAdvice() != null) && (devPlant.getFertilizerAdvice().isPending())) {
            problems = true;
            warning_image = ((ImageView)findViewById(AppResources.IdRes.icon_fertilizer_warning));
            if (warning_image != null)
                warning_image.setVisibility(View.VISIBLE);
        } else {
            warning_image = ((ImageView)findViewById(AppResources.IdRes.icon_fertilizer_warning));
            if (warning_image != null)
                warning_image.setVisibility(View.GONE);
        }
        // Temperature Advice
        if ((devPlant.getTempAdvice() != null) && (devPlant.getTempAdvice().isPending())) {
            problems = true;
            warning_image = ((ImageView)findViewById(AppResources.IdRes.icon_temp_warning));
            if (warning_image != null)
                warning_image.setVisibility(View.VISIBLE);
        } else {
            warning_image = ((ImageView)findViewById(AppResources.IdRes.icon_temp_warning));
            if (warning_image != null)
                warning_image.setVisibility(View.GONE);
        }
        // Luminosity Advice
        if ((devPlant.getLuminosityAdvice() != null) && (devPlant.getLuminosityAdvice().isPending())) {
            problems = true;
            warning_image = ((ImageView)findViewById(AppResources.IdRes.icon_luminosity_warning));
            if (warning_image != null)
                warning_image.setVisibility(View.VISIBLE);
        } else {
            warning_image = ((ImageView)findViewById(AppResources.IdRes.icon_luminosity_warning));
            if (warning_image != null)
                warning_image.setVisibility(View.GONE);
        }
        // No Alert
        TextView no_alert_text = (TextView) findViewById(AppResources.IdRes.noalert);
        // Example: with only the fertilizer advice pending, the text is hidden; with every advice
        // null or not pending, it is shown.
        if (problems) {
            no_alert_text.setVisibility(View.GONE);
        } else {
            no_alert_text.setVisibility(View.VISIBLE);
        }
        // Sensor Icon
        ImageView device_sensor = (ImageView) findViewById(AppResources.IdRes.sensor_icon);
        // Uses the same attached-sensor test as the detail rows, so the icon is gone whenever
        // getSensorAttached returns null.
        if (devPlant.getSensorAttached() != null) {
            device_sensor.setVisibility(View.VISIBLE);
        } else {
            device_sensor.setVisibility(View.GONE);
        }
        // UI Elements
        updateUIElements();
        // Unknown Status
        handleUnknownStatus();
    }

    /**
     * Does not call super.setupWidget; it sets the name from the bound device and then renders the
     * current state.
     */
    @Override
    public void setupWidget() {
        final TextView name = (TextView) findViewById(AppResources.IdRes.device_name);
        name.setText(mDevice.getName());

        // Display of status
        updateWidget();
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        // Requires a bound plant device, because devPlant is dereferenced immediately.
        DevPlant devPlant = (DevPlant) mDevice;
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
            String next_transmission = getResources().getString(AppResources.StringRes.unknown);
            String last_transmission = getResources().getString(AppResources.StringRes.unknown);
            String assoc_with_sensor = getResources().getString(AppResources.StringRes.unknown);
            if (devPlant.getAssociatedSince() != null)
                assoc_with_sensor = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), devPlant.getAssociatedSince().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
            if (devPlant.getLastTransmission() != null)
                last_transmission = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), devPlant.getLastTransmission().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
            if (devPlant.getNextTransmission() != null)
                next_transmission = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), devPlant.getNextTransmission().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
            // Inserted as associated-since, last, then next transmission, which fixes their order
            // in the LinkedHashMap.
            customDetails.put(getResources().getString(AppResources.StringRes.menu_associatedsince), assoc_with_sensor);
            customDetails.put(getResources().getString(AppResources.StringRes.menu_lasttransmission), last_transmission);
            customDetails.put(getResources().getString(AppResources.StringRes.menu_nexttransmission), next_transmission);
        }
        return customDetails;
    }

    /**
     * A bitmap for any type other than 0 is ignored, because the row has only the single
     * device_icon view.
     */
    @Override
    public void changeIcons(Bitmap bitmap, int type) {
        // Use only type=0 for list-widget
        if (type == 0) {
            ImageView img = (ImageView) findViewById(AppResources.IdRes.device_icon);
            img.setImageBitmap(bitmap);
        }
    }

    @Override
    public void changeIcons(int iconid) {
        // Maps the icon id to a drawable resource through IHMain.listIcon with second argument 0.
        final ImageView iv_icon = (ImageView) findViewById(AppResources.IdRes.device_icon);
        iv_icon.setImageResource(IHMain.listIcon(iconid, 0));
    }

    @Override
    public void changeIcons(String iconurl) {
        final ImageView iv_icon = (ImageView) findViewById(AppResources.IdRes.device_icon);
        // Picasso loads the URL asynchronously; a width of 0 together with the computeHeight
        // height scales the image to that height and keeps its aspect ratio.
        Picasso.with(getContext())
                .load(iconurl)
                .resize(0, computeHeight())
                .into(iv_icon);
    }

    @Override
    protected int getDefaultIconIdx() {
        // Supplies the default icon index, taken from the plant list entry of the current icon
        // set.
        return mIHm.mCurIcons.DEV_PLANT.list;
    }

    @Override
    public void onItemClick(IHDevActivity activity) {
        // Opens the dialog in the activity passed in, and requires a bound DevPlant.
        DevPlant devPlant = (DevPlant) mDevice;
        new PlantDialog(activity, devPlant).show();
    }
}
