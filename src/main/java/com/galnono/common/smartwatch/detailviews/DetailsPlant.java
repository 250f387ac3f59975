/*
 * Plant sensor detail screen: startView draws the title and then calls updateView, which writes
 * temperature, humidity and luminosity lines plus a single pending advice message. Each reading is
 * written only when it is known, so a missing reading leaves that field as it was.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevPlant;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsPlant extends IHSmartDetailsView {

    public DetailsPlant(IHDevice device, IHListControl listView) {
        super(device, listView);
    }

    /* Simple plant status display... */
    private static final String TAG = "IH_DetailsPlant";

    @Override
    public void startView() {
        super.startView();

        // Only the title is sent with the layout; the readings follow through the updateView call.
        Bundle[] data = new Bundle[1];

        Bundle titleData = new Bundle();
        titleData.putInt("layout_reference", AppResources.IdRes.title);
        titleData.putString("text_from extension", mDevice.getName());
        data[0] = titleData;

        mExtension.ihShowLayout(getLayoutId(), data);

        // Draw status
        updateView();
    }

    @Override
    public void updateView() {
        DevPlant plant = (DevPlant)mDevice;
        // Defaults to empty so the advice field is cleared when nothing is pending.
        String advice = "";

        Double value = plant.getTempValue();
        if(value != null) {
            // Temperature keeps one decimal, so 21.46 shows as "T : 21.5" followed by the unit.
            // String.format uses the default locale, so the decimal mark can be a comma.
            String tempValString = "T : " + String.format("%.1f", value) + plant.getUnit(1).getValue();
            mExtension.ihSendText(AppResources.IdRes.tempval, tempValString);
        }

        value = plant.getHygroValue();
        if(value != null) {
            // Humidity and luminosity are truncated to whole numbers, so 55.9 shows as "H : 55".
            String hygroValString = "H : " + String.valueOf(value.intValue()) + plant.getUnit(4).getValue();
            mExtension.ihSendText(AppResources.IdRes.hygroval, hygroValString);
        }

        value = plant.getLminosityValue();
        if(value != null) {
            String lumValString = "L : " + String.valueOf(value.intValue()) + plant.getUnit(13).getValue();
            mExtension.ihSendText(AppResources.IdRes.lumval, lumValString);
        }

        // Only one advice fits, picked in this fixed order: water, fertilizer, luminosity,
        // temperature, mist. The first one that exists and is pending wins.
        if(plant.getWaterAdvice() != null && plant.getWaterAdvice().isPending())
            advice = plant.getWaterAdvice().getAdvice();
        else if(plant.getFertilizerAdvice() != null && plant.getFertilizerAdvice().isPending())
            advice = plant.getFertilizerAdvice().getAdvice();
        else if(plant.getLuminosityAdvice() != null && plant.getLuminosityAdvice().isPending())
            advice = plant.getLuminosityAdvice().getAdvice();
        else if(plant.getTempAdvice() != null && plant.getTempAdvice().isPending())
            advice = plant.getTempAdvice().getAdvice();
        else if(plant.getMistAdvice() != null && plant.getMistAdvice().isPending())
            advice = plant.getMistAdvice().getAdvice();

        // Sent every time, so an advice that is no longer pending is replaced by the empty text.
        mExtension.ihSendText(AppResources.IdRes.txtadvice, advice);
    }

    @Override
    public void stopView() {
    }

    @Override
    public int getLayoutId() {
        return AppResources.LayoutRes.smartwatch2_details_plant;
    }
}
