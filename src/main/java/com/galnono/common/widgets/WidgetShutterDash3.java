/*
 * Read-only dashboard widget for a shutter: it shows the position as percentage text and as one of
 * three flipper icons, and wires no controls (isActionWidget returns false). updateWidget does the
 * per-refresh work. changeIcons and changeIconDefault fill the closed, opened and dimmed icon
 * views, either one URI per slot or a whole icon set.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.IHDevice;

public class WidgetShutterDash3 extends IHDashDeviceWidget implements ICustomizableIcon {
    public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_shutter_dash_3;
    public static int WIDGET_DESCRIPTION = StringRes.widget_shutter_dash_3_desc;

    public WidgetShutterDash3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Text and icon change only outside demo mode, with a device bound and the percent view
     * present; otherwise neither is touched. A position of 40 shows "40%" and flipper child 1.
     * Exactly 0 and exactly 100 select the end children, swapped when invertIcons is set.
     * Exceptions are printed and swallowed, and updateUIElements runs either way.
     */
    @Override
    public void updateWidget() {
        try {
            DevShutter dev = (DevShutter) mDevice;
            Integer val = dev != null ? dev.getPosition() : null;
            TextView valView = (TextView) findViewById(IdRes.val_dimmer);
            if (!isDemoMode && dev != null && valView != null) {
                valView.setText(val + "%");

                IHViewFlipper flipper =  (IHViewFlipper) findViewById(IdRes.iconswitchershutter);
                if (flipper != null) {
                    // Children: 0 = closed, 1 = intermediate, 2 = opened (swapped when icons are inverted)
                    if (val != null && val == 0)
                        flipper.setDisplayedChild(!invertIcons ? 0 : 2);
                    else if (val != null && val == 100)
                        flipper.setDisplayedChild(!invertIcons ? 2 : 0);
                    else
                        flipper.setDisplayedChild(1);
                }
                // Reached only when a device is bound, so mDevice needs no null check here.
                handleUnknownStatus(mDevice.isStatusUnknown());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateUIElements();
    }

    /**
     * Attaches no click handlers; setup is left entirely to the base class.
     */
    @Override
    public void setupWidget() {
        super.setupWidget();
    }


    /**
     * Index 0 targets the closed view, 1 the opened view and 2 the dimmed view. Other indexes, a
     * null URI or a missing view load nothing, and iconUnChanged can skip the call entirely.
     */
    @Override
    public void changeIcons(Uri dashIconUri, int index) {
        if (!iconUnChanged(dashIconUri, index)) {
            ImageView shutterImage = null;
            if (index == 2)
                shutterImage = (ImageView) findViewById(IdRes.shutter_position_dimmed);
            else if (index == 0)
                shutterImage = (ImageView) findViewById(IdRes.shutter_position_closed);
            else if (index == 1)
                shutterImage = (ImageView) findViewById(IdRes.shutter_position_opened);
            if (shutterImage != null && dashIconUri != null)
                mIHm.getDashIconsPicassoDownloader().load(dashIconUri).noFade().into(shutterImage);
        }
    }

    /**
     * dashIcon(idx, n) for n = 0, 2 and 1 fills the closed, dimmed and opened views, all loaded
     * without fade. All three loads are skipped when the closed view is absent.
     */
    @Override
    public void changeIcons(int idx) {
        if (!iconUnChanged(idx)) {
            // Closed icon
            ImageView shutterClosed = (ImageView) findViewById(IdRes.shutter_position_closed);
            if (shutterClosed != null) {
                mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(idx, 0)).noFade().into(shutterClosed);
                ImageView shutterDimmed = (ImageView) findViewById(IdRes.shutter_position_dimmed);
                mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(idx, 2)).noFade().into(shutterDimmed);
                ImageView shutterOpened = (ImageView) findViewById(IdRes.shutter_position_opened);
                mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(idx, 1)).noFade().into(shutterOpened);
            }
        }
    }

    /**
     * Priority is a custom drawable resource, then a custom URL, then the current icon set's
     * shutter entry. Each per-slot call targets a separate view, so the call order does not
     * matter.
     */
    @Override
    public void changeIconDefault() {
        if (customDefaultIconImage() != null) {
            Uri imgUri = IHUtils.getDrawableUri(getContext(), customDefaultIconImage());
            changeIcons(imgUri, 0);
            changeIcons(imgUri, 2);
            changeIcons(imgUri, 1);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            changeIcons(Uri.parse(customDefaultIconUrl()), 1);
            changeIcons(Uri.parse(customDefaultIconUrl()), 2);
        } else
            changeIcons(mIHm.mCurIcons.DEV_SHUTTER.dash);
    }

    @Override
    public boolean isActionWidget() {
        return false;
    }

    /**
     * Accepts only DevShutter, which the cast in updateWidget depends on.
     */
    @Override
    public boolean validateDevice(IHDevice dev) {
        return dev instanceof DevShutter;
    }
}
