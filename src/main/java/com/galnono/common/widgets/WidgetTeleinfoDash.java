/*
 * Electricity dashboard tile for TeleInfo devices. Before the parent setup runs, it puts the
 * meter's min and max into the widget parameters, and outside demo mode a tap opens a
 * TeleInfoDialog on the app's current device activity. After the parent refresh, updateWidget
 * shows the current fare label, and the details map adds the device's own readings.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevTeleInfo;
import com.galnono.common.devices.IHDevice;

import java.util.LinkedHashMap;

public class WidgetTeleinfoDash extends WidgetElectricityDash implements ICustomDetailsHandler {
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_teleinfo_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_electricity_dash_desc;

    public WidgetTeleinfoDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void setupWidget() {
        if (mParams != null && mDevice != null) {
            // These entries are written before super.setupWidget() so they are already present
            // while the parent setup runs.
            mParams.put("min", String.valueOf(((DevTeleInfo) mDevice).getMeterMin()));
            mParams.put("max", String.valueOf(((DevTeleInfo) mDevice).getMeterMax()));
        }
        super.setupWidget();

        // Demo tiles get no click handler, so tapping them opens no dialog.
        if (!isDemoMode) {
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackWidgetAction();
                    // The dialog is attached to the application's current device activity, looked
                    // up at click time rather than taken from the widget's context.
                    IHApplication app = (IHApplication) getContext().getApplicationContext();
                    IHMain mIHm = app.getIHMain();
                    IHDevActivity ctx = mIHm.getCurrentIHDevActivity();
                    DevTeleInfo d = (DevTeleInfo) mDevice;
                    new TeleInfoDialog(ctx, WidgetTeleinfoDash.this, d).show();
                }
            });
        }
    }


    @Override
    public void updateWidget() {
        super.updateWidget();

        TextView tvFare = (TextView) findViewById(AppResources.IdRes.val_fare);

        if (mDevice != null) {
            String currFare = ((DevTeleInfo) mDevice).getPTEC();
            // A null fare leaves the previous label in place; "N/A" is shown only when no device
            // is bound.
            if (currFare != null) {
                if (tvFare != null) {
                    tvFare.setText(currFare);
                }
            }
        } else  {
            if (tvFare != null) {
                tvFare.setText("N/A");
            }
        }
    }


    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String, String> hv = super.getCustomDetails();
        LinkedHashMap<String, String> customValues = ((DevTeleInfo) mDevice).getValues();
        if (customValues != null) {
            hv.putAll(customValues);
        }
        return hv;
    }


    @Override
    public boolean validateDevice(IHDevice d) {
        return d instanceof DevTeleInfo;
    }
}
