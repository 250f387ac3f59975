/*
 * List row for a camera-link device: it shows the device name and a button that opens the link URL
 * with an ACTION_VIEW intent started from the widget's own context. Any failure to launch is
 * logged as a warning and shown as a long toast. This view setup runs before the inherited setup,
 * and the default icon comes from the current icon set's camera list index.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.devices.DevCameraLink;

/**
 * Widget for cameras (List view)
 */
public class WidgetCameraLinkList extends AWidgetCamera {
    private static final String TAG = "IH_WidgetCameraLinkList";

    public WidgetCameraLinkList(Context ctx) {
        super(ctx);
    }

    public WidgetCameraLinkList(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void updateWidget() {
        // No updates for now.
    }

    /**
     * Display the camera on third party app
     */
    private void showCamera() {
        // The device must be a DevCameraLink; a null URL does nothing.
        String url = ((DevCameraLink) mDevice).getLinkURL();
        if (url != null) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setData(Uri.parse(url));
            // The intent is started from the view's context, not from a dashboard activity.
            getContext().startActivity(myIntent);
        }
    }

    @Override
    public void setupWidget() {
        // The views are used without null checks, so the layout must contain device_name and
        // camview_button.
        TextView ntv = (TextView) findViewById(R.id.device_name);
        ntv.setText(mDevice.getName());
        Button camViewButton = (Button) findViewById(R.id.camview_button);
        camViewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showCamera();
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Could not start cam app", e);

                    Toast.makeText(getContext(), R.string.error_launchthirdapp, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Do generic setup.
        super.setupWidget();
    }

    @Override
    protected int getDefaultIconIdx() {
        // Uses the same camera list icon index as the other camera list rows.
        return mIHm.mCurIcons.DEV_CAMERA.list;
    }
}
