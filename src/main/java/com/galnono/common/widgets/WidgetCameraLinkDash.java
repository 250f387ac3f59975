/*
 * Dashboard tile for a camera-link device: tapping it, once askConfirmationIfNeeded lets the
 * action run, opens the device's link URL with an ACTION_VIEW intent in whatever app handles it.
 * setupWidget installs a widget-wide click listener, unless in demo mode or either the goto_text
 * or icon view is missing, and applies a custom "action-text" parameter. The icon can be replaced
 * from an image URI, a numbered icon kit or the configured default, each loaded through the
 * dashboard-icons Picasso downloader.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCameraLink;

/**
 * Widget for camera links (Dash view).
 */
public class WidgetCameraLinkDash extends IHDashDeviceWidget implements ICustomizableActionText, ICustomizableIcon {
    private static final String TAG = "IH_WidgetCameraLinkDash";
    public static int WIDGET_LAYOUTRESOURCE = R.layout.widget_cameralink_dash;
    public static int WIDGET_DESCRIPTION = R.string.widget_cameralink_dash_desc;

    /**
     * Delegates with null attributes.
     */
    public WidgetCameraLinkDash(Context ctx) {
        this(ctx, null);
    }

    public WidgetCameraLinkDash(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void updateWidget() {

    }

    /**
     * Open the camera link URL in an external app.
     */
    private void showCamera() {

        // The device must be a DevCameraLink. A null URL does nothing, and a failed startActivity
        // propagates to the caller, which catches it.
        String url = ((DevCameraLink) mDevice).getLinkURL();
        if (url != null) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setData(Uri.parse(url));
            activity.startActivity(myIntent);
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        final TextView ntv = (TextView) findViewById(R.id.goto_text);
        final ImageView iconCamera = (ImageView) findViewById(R.id.icon);

        // no click action in demo mode or if the views are missing
        if (isDemoMode() || ntv == null || iconCamera == null) return;

        // Set onclick listener for widget
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The launch lives in performAction, so it runs only through
                // askConfirmationIfNeeded; cancelling does nothing.
                askConfirmationIfNeeded(new IDashAction() {
                    @Override
                    public void performAction() {
                        WidgetCameraLinkDash.this.trackWidgetAction();

                        // When no app can open the URL or the launch fails, the error is logged
                        // and a long toast tells the user.
                        try {
                            showCamera();
                        } catch (Exception e) {
                            IHUtils.logErrorWithThrowable(TAG, "Could not start third party cam app", e);
                            Toast.makeText(activity, R.string.error_launchthirdapp, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void cancelAction() {
                        // Nothing to do.
                    }
                });
            }
        });

        // Load custom text if any
        if (mParams.get("action-text") != null) {
            // A stored "action-text" parameter replaces the goto_text label after the listener is
            // set up.
            changeActionText(mParams.get("action-text"));
        }
    }

    @Override
    public boolean isActionWidget() {
        // Marks this tile as one that performs an action when tapped.
        return true;
    }

    /**
     * Change the widget icon from an image URI.
     */
    @Override
    public void changeIcons(Uri imgURI, int p) {
        // Returns early when iconUnChanged reports the same image. Only position 0 is applied, and
        // any other p is ignored.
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
            // The kit index is turned into a drawable resource id by IHMain.dashIcon with position
            // 0 before Picasso loads it.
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
        // Precedence is custom default image, then custom default URL, then the current icon set's
        // camera dashboard index.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_CAMERA.dash);
        }
    }

    /**
     * Change 'click here' text.
     *
     * @param txt New text.
     */
    @Override
    public void changeActionText(String txt) {
        TextView ntv = (TextView) findViewById(R.id.goto_text);
        // A null text, or a layout without goto_text, leaves the label unchanged.
        if (ntv != null && txt != null) ntv.setText(txt);
    }

    /**
     * There is no default text to restore, so this does nothing.
     */
    @Override
    public void changeActionTextDefault() {
        // Nothing to do.
    }
}
