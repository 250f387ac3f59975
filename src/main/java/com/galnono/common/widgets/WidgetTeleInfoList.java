/*
 * Electricity list row for TeleInfo devices: a tap opens a TeleInfoDialog for the device, and the
 * details map gets the device's own key/value readings added after the parent's entries.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.devices.DevTeleInfo;

import java.util.LinkedHashMap;

public class WidgetTeleInfoList extends WidgetElectricityList {
    public WidgetTeleInfoList(Context context) {
        super(context);
    }


    public WidgetTeleInfoList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void onItemClick(IHDevActivity ctx) {
        DevTeleInfo d = (DevTeleInfo) mDevice;
        new TeleInfoDialog(ctx, this, d).show();
    }


    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String, String> hv = super.getCustomDetails();
        LinkedHashMap<String, String> customValues = ((DevTeleInfo) mDevice).getValues();
        if (customValues != null) {
            // putAll replaces any parent entry that has the same key with the device's value.
            hv.putAll(customValues);
        }
        return hv;
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_ELEC.list;
    }
}
