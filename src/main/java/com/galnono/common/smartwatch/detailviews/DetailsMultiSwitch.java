/*
 * Multi-position switch detail screen: it shows the device name, the current status name on the
 * msBut button, and an icon, which is a heater for pilot-wire devices and an outlet otherwise.
 * Tapping msBut builds a list of the device's available values and opens a selection; the chosen
 * id comes back through onSubListSelection, which applies the matching action.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;

import com.galnono.common.AppResources;
import com.galnono.common.CustomAction;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevPilotWire;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.smartwatch.IHListControl;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DetailsMultiSwitch extends IHSmartDetailsView {
    
    public DetailsMultiSwitch(IHDevice device, IHListControl listView) {
        super(device, listView);
    }

    private static final String TAG = "IH_DetailsMultiSwitch";
    
    @Override
    public void startView() {
        super.startView();

        // Three bundles, for the title, the status button text and the icon, are sent in a single
        // ihShowLayout call.
        Bundle[] data = new Bundle[3];
        
        Bundle titleData = new Bundle();
        titleData.putInt("layout_reference", AppResources.IdRes.title);
        titleData.putString("text_from extension", mDevice.getName());
        data[0] = titleData;
        
        Bundle msData = new Bundle();
        msData.putInt("layout_reference", AppResources.IdRes.msBut);
        // With no current status, the button reads "N/A".
        msData.putString("text_from extension", 
                ((DevMultiSwitch)mDevice).getStatus() != null ? ((DevMultiSwitch)mDevice).getStatus().getName() : "N/A");
        data[1] = msData;

        Bundle iconData = new Bundle();
        iconData.putInt("layout_reference", AppResources.IdRes.icon);
        iconData.putString("data_uri",
                ExtensionUtils.getUriString(mExtension.getCtx(), getIconId()));
        data[2] = iconData;
        
        mExtension.ihShowLayout(getLayoutId(), data);
    }
    
    @Override
    public void updateView() {
        // Uses the same "N/A" fallback as startView, so the button text stays the same whichever
        // method drew it.
        String status = ((DevMultiSwitch)mDevice).getStatus() != null ? ((DevMultiSwitch)mDevice).getStatus().getName() : "N/A";
        mExtension.ihSendText(AppResources.IdRes.msBut, status);
    }
    
    @Override
    public void stopView() {
    }
    
    @Override
    public boolean onObjectClick(int layoutReference, int position) {
        boolean ret = true;
        DevMultiSwitch multiSwitch = (DevMultiSwitch)mDevice;
        
        if (layoutReference == AppResources.IdRes.msBut) {
            mExtension.vibrateWatch();
            
            // Each entry keeps the map key as its id, so the id returned on selection can be
            // looked up in getAvailableValues again. Actions without an icon file use the
            // constructor that takes no icon path.
            ArrayList<Sw2DetailSelectItem> items = new ArrayList<Sw2DetailSelectItem>();
            for(String id : multiSwitch.getAvailableValues().keySet()) {
                CustomAction action = multiSwitch.getAvailableValues().get(id);
                
                if(action.getIconFile() == null)
                    items.add(new Sw2DetailSelectItem(id, action.getName()));
                else
                    items.add(new Sw2DetailSelectItem(id, action.getName(), action.getIconFile().getAbsolutePath()));
            }
            
            // Without sort-by-id, items keep the map's iteration order. The sort compares ids as
            // strings, so "10" comes before "2".
            if (multiSwitch.isSortById())
                Collections.sort(items, new Comparator<Sw2DetailSelectItem>(){
                    @Override
                    public int compare(Sw2DetailSelectItem arg0, Sw2DetailSelectItem arg1) {
                        return arg0.id.compareTo(arg1.id);
                    }
                    
                });
            
            // The selected item's id is later delivered to onSubListSelection.
            makeListSelection(mExtension.getCtx().getString(AppResources.StringRes.menu_chooseaction), items);
            
            updateView();
        } else {
            ret = false;
        }
        
        return ret;
    }
    
    @Override
    public void onSubListSelection(final String newSelection) {
        mExtension.vibrateWatch();
        
        DevMultiSwitch multiSwitch = (DevMultiSwitch)mDevice;
        // newSelection is an id built from getAvailableValues' keys in onObjectClick, and here it
        // is turned back into that CustomAction.
        multiSwitch.setStatusFromUI(multiSwitch.getAvailableValues().get(newSelection));
        
        AnalyticsTracker.getInstance().trackSmartwatchDeviceAction(mDevice);
    }
    
    @Override
    public int getLayoutId() {
        return AppResources.LayoutRes.smartwatch2_details_multiswitch;
    }
    
    private int getIconId() {
        // Pilot-wire devices get the heater icon; all other multi-switches get the outlet icon.
        return (mDevice instanceof DevPilotWire) ? AppResources.DrawableRes.wid_heater : AppResources.DrawableRes.wid2_outlet;
    }
}
