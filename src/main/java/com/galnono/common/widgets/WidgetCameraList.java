/*
 * List row for a DevCamera: it shows the device name and a button that builds a camera intent
 * through CameraUtils.createCameraIntent. When no intent can be built, a camera error is shown in
 * the activity that IHMain reports as current. This view setup runs before the inherited setup.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnono.common.R;
import com.galnono.common.camera.CameraUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.devices.DevCamera;

/**
 * Widget for cameras (List view)
 */
public class WidgetCameraList extends AWidgetCamera {

    public WidgetCameraList(Context ctx) {
        super(ctx);
    }

    public WidgetCameraList(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void updateWidget() {
        // No updates for now.
    }

    @Override
    public void setupWidget() {

        // The views are used without null checks, so the layout must provide device_name and
        // camview_button.
        TextView ntv = (TextView) findViewById(R.id.device_name);
        ntv.setText(mDevice.getName());

        final Button camViewButton = (Button) findViewById(R.id.camview_button);
        camViewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is started from the button's context.
                Context ctx = camViewButton.getContext();
                Intent myIntent = CameraUtils.createCameraIntent(ctx, (DevCamera) mDevice);
                if (myIntent != null) ctx.startActivity(myIntent);
                else {
                    // The application context is cast to IHApplication to reach IHMain and its
                    // current activity for the error display.
                    IHApplication app = (IHApplication) ctx.getApplicationContext();
                    CameraUtils.showCameraError(app.getIHMain().getCurrentIHDevActivity(), false);
                }

            }
        });

        // Do generic setup.
        super.setupWidget();
    }

    @Override
    protected int getDefaultIconIdx() {
        // Default icon is the current icon set's camera list index.
        return mIHm.mCurIcons.DEV_CAMERA.list;
    }
}
