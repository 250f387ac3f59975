/*
 * Dashboard tile that shows an electricity device's total consumption as whole units, with "N/A"
 * when no total is known and a fixed "1234 KWH" when there is no device. setupWidget runs the base
 * setup and then one update. The default icon is chosen from a custom image, then a custom URL,
 * then the icon set's electricity dashboard entry.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.IHDevice;

/**
 * Electricity (KWH) dashboard widget.
 *
 */
public class WidgetElectricityKWHDash extends IHDashSensorWidget {

    /* Generic static widget attributes */
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_electricitykwh_dash;

    /* Widget description */
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_electricitykwh_dash_desc;

    protected boolean valueToUse = false;

    public WidgetElectricityKWHDash(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    @Override
    public void updateWidget() {
        final TextView value = (TextView) findViewById(AppResources.IdRes.val_elec);
        if (mDevice != null) {
            DevElectricity cDev = (DevElectricity) mDevice;
            Double toValue = cDev.getConsoTotal();
            if (toValue != null) {
                // intValue drops the fraction, so 12.9 appears as 12 followed by the unit the
                // device reports for this value.
                value.setText(
                        toValue.intValue()
                        + " " + cDev.getUnit(12).getValue());
            }
            else {
                value.setText("N/A");
            }
        }
        else {
            if (value != null) {
                value.setText("1234 KWH");
            }

        }
        updateUIElements();
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        updateWidget();
    }

    @Override
    public void changeIconDefault() {
        // A custom image comes first, then a custom URL. Only when neither is set does the theme's
        // electricity dashboard icon apply.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        }
        else {
            if (customDefaultIconUrl() != null) {
                changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            }
            else {
                changeIcons(mIHm.mCurIcons.DEV_ELEC.dash);
            }
        }
    }

    @Override
    public boolean validateDevice(IHDevice dev) {
        return (dev instanceof DevElectricity);
    }
}
