/*
 * Scene detail screen: startView shows the scene name, and tapping the Go button hands a task that
 * launches the scene to ActionLauncher and records the action in analytics. Clicks on any other
 * element return false.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;

import com.galnono.common.AppResources;
import com.galnono.common.common.ActionLauncher;
import com.galnono.common.common.Task;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsScene extends IHSmartDetailsView {
    
    public DetailsScene(IHDevice device, IHListControl listView) {
        super(device, listView);
    }

    private static final String TAG = "DetailsScene";
    
    @Override
    public void startView() {
        super.startView();

        // Only the title is filled in; the Go button's content comes from the layout itself.
        Bundle[] data = new Bundle[1];
        
        Bundle titleData = new Bundle();
        titleData.putInt("layout_reference", AppResources.IdRes.title);
        titleData.putString("text_from extension", mDevice.getName());
        data[0] = titleData;

        mExtension.ihShowLayout(getLayoutId(), data);
    }
    
    @Override
    public void stopView() {
    }
    
    @Override
    public boolean onObjectClick(int layoutReference, int position) {
        boolean ret = true;
        // final because the anonymous Task below captures it.
        final DevScene ds = (DevScene)mDevice;

        
        if (layoutReference == AppResources.IdRes.butGo) {
            mExtension.vibrateWatch();

            // runTask returns launchSceneFromUI's boolean to ActionLauncher, which decides what to
            // do with a failure.
            ActionLauncher.launchAction(new Task() {

                @Override
                public boolean runTask() {
                    return ds.launchSceneFromUI();
                }
            });
            
            // The action is recorded as soon as the task is handed over, not after the scene's
            // result is known.
            AnalyticsTracker.getInstance().trackSmartwatchDeviceAction(mDevice);
        } else {
            // Any element other than butGo is reported back as not handled.
            ret = false;
        }
        
        return ret;
    }
    
    @Override
    public int getLayoutId() {
        return AppResources.LayoutRes.smartwatch2_details_scene;
    }
}
