/*
 * Lock detail screen: startView draws the lock's name and a locked or unlocked icon, and the on
 * and off buttons set the lock status and redraw the icon. Clicks on any other element return
 * false so they are left unhandled here.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.smartwatch.IHListControl;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;

public class DetailsLock extends IHSmartDetailsView {
    private static final String TAG = "DetailsLock";
    
    public DetailsLock(IHDevice device, IHListControl listView) {
        super(device, listView);
    }
    
    @Override
    public void startView() {
        super.startView();

        // Two bundles, one for the title text and one for the icon image, are passed together to
        // ihShowLayout.
        Bundle[] data = new Bundle[2];
        
        Bundle titleData = new Bundle();
        titleData.putInt("layout_reference", AppResources.IdRes.title);
        titleData.putString("text_from extension", mDevice.getName());
        data[0] = titleData;

        Bundle iconData = new Bundle();
        iconData.putInt("layout_reference", AppResources.IdRes.icon);
        Boolean alarmStatus = ((DevLock)mDevice).getStatus();
        // Only an explicit TRUE shows the locked icon; a null or false status is drawn as unlocked
        // when the screen opens.
        if (alarmStatus == null || !alarmStatus.equals(Boolean.TRUE)) {
            iconData.putString("data_uri",
                    ExtensionUtils.getUriString(mExtension.getCtx(), AppResources.DrawableRes.wid2_unlocked));
        } else {
            iconData.putString("data_uri",
                    ExtensionUtils.getUriString(mExtension.getCtx(), AppResources.DrawableRes.wid2_locked));
        }
        data[1] = iconData;
        
        mExtension.ihShowLayout(getLayoutId(), data);
    }
    
    @Override
    public void updateView() {
        // Refresh the lock icon when the status is known
        Boolean alarmStatus = ((DevLock)mDevice).getStatus();
        // Unlike startView, a null status here leaves the icon as it is, not switched to unlocked.
        if (alarmStatus != null) {
            mExtension.ihSendImage(AppResources.IdRes.icon, alarmStatus ? AppResources.DrawableRes.wid2_locked : AppResources.DrawableRes.wid2_unlocked);
        }
    }
    
    @Override
    public void stopView() {
    }
    
    @Override
    public boolean onObjectClick(int layoutReference, int position) {
        boolean ret = true;
        DevLock lock = (DevLock)mDevice;
        boolean changeStatus = false;
        
        if (layoutReference == AppResources.IdRes.butOn || layoutReference == AppResources.IdRes.butOff) {
            mExtension.vibrateWatch();
            // butOn locks (true) and butOff unlocks (false).
            changeStatus = (layoutReference == AppResources.IdRes.butOn);

            lock.setStatusFromUI(changeStatus);
            // updateView reads getStatus again and redraws the icon from whatever status it now
            // returns.
            updateView();
            
            AnalyticsTracker.getInstance().trackSmartwatchDeviceAction(mDevice);
        } else {
            // Returning false tells the caller this click was not consumed.
            ret = false;
        }
        
        return ret;
    }
    
    @Override
    public int getLayoutId() {
        return AppResources.LayoutRes.smartwatch2_details_lock;
    }
}
