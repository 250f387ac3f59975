/*
 * Dashboard tile for a camera that shows only an icon, with no live image or refresh cycle. A tap
 * builds the device confirmation text, passes it to askConfirmationIfNeeded and, when the action
 * runs, launches the camera intent. A long press records this widget as the dashboard's dragged
 * widget and opens its popup menu. Icons can be changed from a URI, a kit index or the camera
 * default.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.galnono.common.R;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.camera.CameraUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.IHDevice;

/**
 * Widget for cameras (static picture, Dash view).
 */
public class WidgetCameraStaticDash extends IHDashDeviceWidget implements ICustomizableIcon {
    public static int WIDGET_LAYOUTRESOURCE = R.layout.widget_camerastatic_dash;
    public static int WIDGET_DESCRIPTION = R.string.widget_camerastatic_dash_desc;

    public WidgetCameraStaticDash(Context ctx) {
        this(ctx, null);
    }

    public WidgetCameraStaticDash(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void setupWidget() {

        super.setupWidget();

        // A null device casts to null here; validateDevice admits only DevCamera instances.
        final DevCamera cam = (DevCamera)mDevice;

        ImageView iconCamera = (ImageView)findViewById(R.id.icon);

        // In demo mode, or without an icon view, no click or long-click handling is attached.
        if(!isDemoMode() && iconCamera != null) {

            iconCamera.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // The confirmation text is built from the device name and passed to
                    // askConfirmationIfNeeded.
                    String msg = getDeviceConfirmText(mDevice.getName());
                    askConfirmationIfNeeded(msg, new IDashAction() {
                        @Override
                        public void performAction() {
                            Intent myIntent = CameraUtils.createCameraIntent(activity, cam);
                            // A null intent ends the action silently, with no tracking.
                            if (myIntent != null) {
                                trackWidgetAction();
                                activity.startActivity(myIntent);
                            }
                        }

                        @Override
                        public void cancelAction() {
                            // Nothing to do
                        }
                    }); // clickConfirm
                }
            }); // setOnClicklistener

            iconCamera.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // draggedWidget is set before showPopupMenu, so the dashboard knows which
                    // widget the menu belongs to.
                    DashboardActivity act = (DashboardActivity) activity;
                    act.draggedWidget = WidgetCameraStaticDash.this;

                    showPopupMenu();
                    return true;
                }
            });
        }
    }

    @Override
    public void updateWidget() {

    }

    /**
     * Change the widget icon from an image URI.
     */
    @Override
    public void changeIcons(Uri imgURI, int p) {
        // Returns early when iconUnChanged reports the same image; only position 0 is applied.
        if (iconUnChanged(imgURI, p)) return;

        ImageView cover = (ImageView) findViewById(R.id.icon);
        if (cover != null && p == 0) {
            mIHm
                    .getDashIconsPicassoDownloader()
                    .load(imgURI)
                    .noFade()
                    .into(cover);
        }
    }

    /**
     * Change button icons, using a predefined icon set kit.
     *
     * @param idx Index of the new kit.
     */
    @Override
    public void changeIcons(int idx) {
        if (iconUnChanged(idx)) return;

        ImageView cover = (ImageView) findViewById(R.id.icon);
        if (cover != null) {
            // The kit index becomes a drawable resource id through IHMain.dashIcon with position
            // 0.
            int proIcon = IHMain.dashIcon(idx, 0);
            mIHm
                    .getDashIconsPicassoDownloader()
                    .load(proIcon)
                    .noFade()
                    .into(cover);
        }

    }

    /**
     * Change button icons to current defaults.
     */
    @Override
    public void changeIconDefault() {
        // Unlike the camera-link tile, there is no custom default image or URL; the current icon
        // set's camera dashboard index is always used.
        changeIcons(mIHm.mCurIcons.DEV_CAMERA.dash);
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // Only DevCamera instances pass; null returns false.
        return (device instanceof DevCamera);
    }


    @Override
    public void enterEditMode(OnTouchListener editController) {

        // The icon is looked up again because it is not kept in a field; disabling it stops taps
        // and long presses in edit mode.
        ImageView iconCamera = (ImageView)findViewById(R.id.icon);
        if (iconCamera != null) {
            iconCamera.setClickable(false);
            iconCamera.setLongClickable(false);
        }
        super.enterEditMode(editController);
    }

}
