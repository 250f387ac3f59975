/*
 * List row for multi-switch devices that shows the device name, an icon for the device type and a
 * button labelled with the current status action. setupWidget sets the icon for pilot-wire, siren
 * and playlist devices, fills the row through updateWidget and wires the button to open the
 * multi-switch dialog on the current device activity. updateWidget reads the status on each
 * refresh and may swap in the action's thumbnail, unless the user has set a custom icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevPilotWire;
import com.galnono.common.devices.DevPlaylist;
import com.galnono.common.devices.DevSiren;
import com.squareup.picasso.Picasso;

/**
 * Widget for devices with a Multi-Switch status.
 */

public class WidgetMultiSwitchList extends IHWidget {


    public WidgetMultiSwitchList(Context context) {
        super(context);
    }

    public WidgetMultiSwitchList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        DevMultiSwitch multiswitch = (DevMultiSwitch)mDevice;
        Button button = (Button)findViewById(IdRes.msw_button);
        // Unknown-status handling applies only when the status is linked to an action; otherwise
        // the button asks the user to choose one.
        if (multiswitch.isStatusLinkedToAction()) {
            CustomAction action = multiswitch.getStatus();
            if (action != null) {
                button.setText(action.getName());
                if (!hasCustomIcon() && action.getThumbnailUri(getContext()) != null) {
                    ImageView icon = (ImageView)findViewById(IdRes.device_icon);
                    // The thumbnail is scaled to the row height, and its aspect ratio is kept.
                    Picasso.with(getContext()).load(action.getThumbnailUri(getContext())).resize(0, computeHeight()).into(icon);
                }
            } else {
                button.setText("N/A");
            }
            handleUnknownStatus();
        } else {
            button.setText(StringRes.menu_chooseaction);
        }
        updateUIElements();
    }

    @Override
    public void setupWidget() {
        final DevMultiSwitch multiswitch = (DevMultiSwitch)mDevice;
        ((TextView)findViewById(IdRes.device_name)).setText(multiswitch.getName());

        Button button = (Button)findViewById(IdRes.msw_button);

        // Plain multi-switches keep the icon from the layout, and only these three subtypes get
        // their own drawable.
        if (mDevice instanceof DevPilotWire) {
            ((ImageView)findViewById(IdRes.device_icon)).setImageResource(DrawableRes.wid_heater);
        } else if (mDevice instanceof DevSiren) {
            ((ImageView)findViewById(IdRes.device_icon)).setImageResource(DrawableRes.wid_siren);
        } else if (mDevice instanceof DevPlaylist) {
            ((ImageView)findViewById(IdRes.device_icon)).setImageResource(DrawableRes.wid_playlist);
        }

        // Fills in the button text and thumbnail at setup time, so the row is correct before the
        // first status change.
        updateWidget();

        // Only the button opens the popup, and taps elsewhere on the row are not handled here.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View pV) {
                showButtonPopup();
            }
        });
    }

    /**
     * Shows a popup to select an action.
     */
    public void showButtonPopup() {

        // The dialog needs the activity that IHMain currently tracks, which is reached through the
        // application context.
        IHApplication app = (IHApplication)getContext().getApplicationContext();

        IHUtils.showMultiSwitchDialog(app.getIHMain().getCurrentIHDevActivity(), (DevMultiSwitch)mDevice);
    }

    ////////////////////
    // ICustomizableIcon
    ////////////////////

    @Override
    public void changeIcons(Bitmap pResult, int phase) {
        // Only phase 0 bitmaps are used, and each is scaled to computeHeight() before display.
        if (phase == 0) {
            ((ImageView)findViewById(IdRes.device_icon)).setImageBitmap(IHUtils.scaleBitmapToHeight(pResult, computeHeight()));
        }
    }

    @Override
    public void changeIcons(int pResultId) {
        ((ImageView)findViewById(IdRes.device_icon)).setImageResource(IHMain.listIcon(pResultId, 0));
    }

    @Override
    public void changeIcons(String uri) {
        ImageView icon = (ImageView)findViewById(IdRes.device_icon);
        Picasso.with(getContext()).load(uri).resize(0, computeHeight()).into(icon);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_MULTISWITCH.list;
    }
}
