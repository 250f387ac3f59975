/*
 * Renders a thermostat device as a list row with a name label, a mode button, a temperature text
 * and an icon. setupWidget fills in the name and calls updateWidget for the values that change. It
 * then shows the mode button with a click handler, or hides it, depending on isModeCapable.
 * updateWidget can run again on its own to refresh mode and temperature, and it ends by calling
 * the shared updateUIElements and handleUnknownStatus steps. Tapping the row opens a
 * ThermostatDialog, and all three changeIcons overloads write into the same device_icon view.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevThermostat;
import com.squareup.picasso.Picasso;

public class WidgetThermostatList extends AWidgetSensor {

    public WidgetThermostatList(Context context) {
        super(context);
    }

    public WidgetThermostatList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        // mDevice must be a DevThermostat or this cast throws ClassCastException.
        final DevThermostat dt = (DevThermostat) mDevice;


        CustomAction mode = dt.getMode();
        Button modeButton = (Button) findViewById(AppResources.IdRes.mode_button);
        if (mode != null) {
            modeButton.setText(mode.getSmartName(ctx));
        } else {
            modeButton.setText("N/A");
        }

        /* Show the current temperature, falling back to the set point. */
        TextView setpointVal = (TextView) findViewById(AppResources.IdRes.setpoint_val);
        // The current temperature wins over the set point; for example 21.46 is shown as "21.5"
        // followed by the unit value, using the default locale's decimal separator. When neither
        // value is known, the text is cleared so a stale reading is not left on screen.
        Double curTemp = dt.getCurTemp();
        if (curTemp != null) {
            setpointVal.setText(String.format("%.1f", curTemp) + dt.getUnit(1).getValue());
        } else {
            Double setPoint = dt.getSetPoint();
            if (setPoint != null) {
                setpointVal.setText(String.format("%.1f", setPoint) + dt.getUnit(1).getValue());
            } else {
                setpointVal.setText("");
            }
        }

        updateUIElements();
        handleUnknownStatus();
    }

    @Override
    public void setupWidget() {
        final DevThermostat dt = (DevThermostat) mDevice;

        TextView deviceName = (TextView) findViewById(AppResources.IdRes.device_name);
        deviceName.setText(dt.getName());

        Button modeButton = (Button) findViewById(AppResources.IdRes.mode_button);
        // Values are filled in before the visibility check below, so the button text is set even
        // when the button ends up hidden.
        updateWidget();

        if (dt.isModeCapable()) {
            modeButton.setVisibility(VISIBLE);
            modeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity is looked up when the click happens, so the mode picker opens
                    // over whichever IHDevActivity is current at that moment. The application
                    // context must be an IHApplication for this cast to succeed.
                    IHUtils.showModeSelection(((IHApplication) getContext().getApplicationContext())
                            .getIHMain().getCurrentIHDevActivity(), dt);
                }
            });
        } else {
            modeButton.setVisibility(GONE);
        }
    }

    @Override
    public void onItemClick(IHDevActivity activity) {
        new ThermostatDialog(activity, (DevThermostat) mDevice)
                .show();
    }

    @Override
    public void changeIcons(Bitmap bmp, int state) {
        // Only state 0 updates the image; bitmaps for any other state are ignored here.
        if (state == 0) {
            final ImageView mDevImage = (ImageView) findViewById(AppResources.IdRes.device_icon);
            mDevImage.setImageBitmap(bmp);
        }
    }

    @Override
    public void changeIcons(int drawableID) {
        final ImageView mDevImage = (ImageView) findViewById(AppResources.IdRes.device_icon);
        // drawableID goes through IHMain.listIcon with 0 before it is set as the image resource.
        mDevImage.setImageResource(IHMain.listIcon(drawableID, 0));
    }

    @Override
    public void changeIcons(String url) {
        final ImageView mDevImage = (ImageView) findViewById(AppResources.IdRes.device_icon);
        // A width of 0 makes Picasso keep the aspect ratio while scaling the image to
        // computeHeight() pixels tall.
        Picasso.with(getContext()).load(url).resize(0, computeHeight()).into(mDevImage);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_THERMOSTAT.list;
    }
}
