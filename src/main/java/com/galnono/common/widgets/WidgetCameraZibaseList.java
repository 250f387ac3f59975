/*
 * List row for a DevCameraZiBase device: it shows the device name and a button that builds an
 * intent through CameraUtils.createZibaseIntent. The intent is started from the button's context;
 * when none can be built, the camera error is shown on that same context cast to an Activity. This
 * view setup runs before the inherited setup.
 */
package com.galnono.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnono.common.R;
import com.galnono.common.camera.CameraUtils;
import com.galnono.common.devices.DevCameraZiBase;

/**
 * Widget for cameras (List view)
 */
public class WidgetCameraZibaseList extends AWidgetCamera {

    public WidgetCameraZibaseList(Context ctx) {
        super(ctx);
    }

    public WidgetCameraZibaseList(Context ctx, AttributeSet attrs) {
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
                // The same context is cast to Activity for the error display, so the row must be
                // inflated with an Activity context.
                Context ctx = camViewButton.getContext();
                Intent myIntent = CameraUtils.createZibaseIntent(ctx, (DevCameraZiBase) mDevice);
                if (myIntent != null) ctx.startActivity(myIntent);
                else CameraUtils.showCameraError((Activity) ctx, false);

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
