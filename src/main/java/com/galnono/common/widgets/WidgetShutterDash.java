/*
 * Shows a shutter on the dashboard with open, close and optional stop buttons, an optional
 * position seek bar and a three-image icon flipper. updateWidget maps the shutter position onto
 * the flipper: 0 and 100 pick the end images, which invertIcons swaps, and anything else picks the
 * middle image. setupWidget wires each control once; every control goes through
 * askConfirmationIfNeeded and then calls trackWidgetAction and a DevShutter UI method. The icons
 * are loaded with the dash Picasso downloader into three image views indexed 0 closed, 1 opened
 * and 2 dimmed. For ZiBase connectors, a checkable menu item stores an invert flag in the default
 * SharedPreferences.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.connectors.IHConn_ZiBase;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.CheckableItem;
import com.galnono.common.menu.DialogItem;

import java.util.List;

/**
 * IH dashboard widget implementation: shutter.
 */
public class WidgetShutterDash extends IHDashDeviceWidget implements ICustomizableIcon
{
    /**
     * Log tag for errors caught while updating the icon state.
     */
    private static final String TAG = "IH_WidgetShutterDash" ;
    
    // Specific layout attributes
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_shutter_dash;
    /**
     * These fields are public static and not final, so the layout and description resource ids can
     * be reassigned from other code.
     */
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_shutter_dash_desc;

    public WidgetShutterDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Update the widget from the current associated device.
     */
    @Override
    public void updateWidget()
    {
        // Specific state image
        try {
            // The position stays null when no device is attached, and null falls through to the
            // middle flipper image.
            Integer shutterPos = null;
            DevShutter shutter = null;
            if (mDevice != null)
            {
                shutter = (DevShutter) mDevice;
                shutterPos = shutter.getPosition();
            }

            IHViewFlipper switcher = (IHViewFlipper) findViewById(AppResources.IdRes.iconswitchershutter);
            if (switcher != null)
            {
                // The null checks must come first because comparing the Integer to 0 or 100
                // unboxes it. For example, position 0 shows child 0 normally and child 2 with
                // invertIcons; position 100 does the reverse; position 37 or null shows child 1.
                if(shutterPos != null && shutterPos == 0) {
                    switcher.setDisplayedChild((!invertIcons)? 0 : 2);
                } else if(shutterPos != null && shutterPos == 100) {
                    switcher.setDisplayedChild((invertIcons)? 0 : 2);
                } else {
                    switcher.setDisplayedChild(1);
                }
            }
            // With no device, the unknown-status display is turned off.
            handleUnknownStatus(mDevice != null && mDevice.isStatusUnknown());
        } catch(Exception ex) {
            // Any error in the icon block is logged and swallowed, so the seek bar update below
            // still runs.
            IHUtils.logErrorWithThrowable(TAG, "Error updating shutter widget", ex);
        }

        SeekBar devdim = (SeekBar) findViewById(AppResources.IdRes.dimbar);	
        if (devdim != null)
        {
            // In demo mode or with no device, the bar stays visible but cannot be clicked. For a
            // device that cannot dim, the bar is hidden, and this method never shows it again.
            if(!isDemoMode && mDevice != null) {
                if (! ((DevShutter) mDevice).isDimCapable()) {
                    devdim.setVisibility(View.GONE);
                }
                else {
                    DevShutter shutter = (DevShutter) mDevice;
                    // A null position is shown as 0.
                    devdim.setProgress((shutter.getPosition() != null)? shutter.getPosition() : 0);
                }
            }
            else { // disable dim click
                devdim.setClickable(false);
            }
            // The shared UI refresh runs only when the layout contains the seek bar.
            updateUIElements();
        }
    }
    
    /**
     * Init the widget.
     */
    @Override
    public void setupWidget()
    {		
        // The parent sets up first; the early return then leaves demo tiles and tiles without a
        // device with no click actions.
        super.setupWidget();

        // Actions only available when not in demo mode and a device is set
        if(isDemoMode || mDevice == null)
        {
            return;
        }

        // validateDevice already accepts only DevShutter, but the type is checked again before
        // casting.
        if (mDevice instanceof DevShutter)
        {
            // dev is captured by every listener below. The confirmation text, however, reads
            // mDevice's name at the moment of each click.
            final DevShutter dev = (DevShutter) mDevice;
            TextView shutterOn = (TextView) findViewById(AppResources.IdRes.sw_on);
            shutterOn.setOnClickListener(new OnClickListener()
            {		
                public void onClick(View view)
                {
                    // The helper calls performAction or cancelAction; cancelling does nothing
                    // here.
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction()
                    {

                        @Override
                        public void performAction()
                        {
                            trackWidgetAction();
                            // 100 opens the shutter and 0 closes it, matching the opening and
                            // closing toasts.
                            dev.setPositionFromUI(100);
                            Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_shutter_opening, dev.getName()), Toast.LENGTH_SHORT).show();

                        }
                        
                        @Override
                        public void cancelAction()
                        {
                        }
                    });
                }		
            });
            TextView shutterOff = (TextView) findViewById(AppResources.IdRes.sw_off);
            shutterOff.setOnClickListener(new OnClickListener()
            {		
                public void onClick(View view)
                {
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction()
                    {

                        @Override
                        public void performAction()
                        {
                            trackWidgetAction();
                            dev.setPositionFromUI(0);
                            Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_shutter_closing, dev.getName()), Toast.LENGTH_SHORT).show();
                        }
                        
                        @Override
                        public void cancelAction()
                        {	
                        }
                    });
                }		
            });

            // The stop button and its separator line are made visible only for stop-capable
            // shutters; otherwise the layout's own visibility stays in effect.
            if(dev.isStopCapable()) {
                View devstopline = findViewById(AppResources.IdRes.sw_stop_line);
                TextView devstopsw = (TextView) findViewById(AppResources.IdRes.sw_stop);
                devstopline.setVisibility(View.VISIBLE);
                devstopsw.setVisibility(View.VISIBLE);
                devstopsw.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View view)
                    {
                        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction()
                        {
                            @Override
                            public void performAction()
                            {
                                trackWidgetAction();
                                dev.doStopFromUI();
                                Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_shutter_stopping, dev.getName()), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void cancelAction()
                            {
                            }
                        });
                    }
                });
            }


            // Unlike updateWidget, this lookup is used without a null check, so the layout must
            // contain the dimbar view.
            final SeekBar dimmer = (SeekBar) findViewById(AppResources.IdRes.dimbar);
            if(((DevShutter) mDevice).isDimCapable())
            {
                // The maximum is 100 so the progress value can go straight to setPositionFromUI as
                // a position.
                dimmer.setMax(100);
                dimmer.setProgress((dev.getPosition() != null)? dev.getPosition() : 0);

                dimmer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {					
                    // A command is sent only when the thumb is released, not for each intermediate
                    // progress change.
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction()
                        {
                            @Override
                            public void performAction()
                            {
                                trackWidgetAction();
                                // The progress is read when the action is performed, that is,
                                // after any confirmation.
                                dev.setPositionFromUI(dimmer.getProgress());
                                Toast.makeText(getContext(), 
                                        getContext().getString(AppResources.StringRes.toast_shutter,
                                                dev.getName(), dev.getPosition()), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void cancelAction()
                            {
                            }
                        });
                    }
                    
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Do nothing
                    }
                });
            }
            else
            {
                dimmer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Override default icon setting for this widget type:
     * modify the icon element reference
     * @param uri Icon uri to set
     * @param orientation Shutter state: 0 closed, 1 opened, 2 dimmed
     */
    @Override
    public void changeIcons(Uri uri, int orientation)
    {
        // Skips reloading when this uri was already applied to this orientation.
        if (iconUnChanged(uri, orientation)) {
            return;
        }
        ImageView devIc = null ;
        // An orientation other than 0, 1 or 2 leaves devIc null, and nothing is loaded; a null uri
        // is skipped the same way.
        if(orientation == 2) {
            devIc = (ImageView) findViewById(AppResources.IdRes.shutter_position_dimmed);
        } else if(orientation == 0) {
            devIc = (ImageView) findViewById(AppResources.IdRes.shutter_position_closed);
        } else if(orientation == 1) {
            devIc = (ImageView) findViewById(AppResources.IdRes.shutter_position_opened);
        }
        if ((devIc != null) && (uri != null)) {
            mIHm.getDashIconsPicassoDownloader().load(uri).noFade().into(devIc);
        }
    }
    /**
     * Override default icon setting for this widget type:
     * modify the icon element reference
     * @param icon Icon resource to set
     */
    @Override
    public void changeIcons(int icon) {
        // Skips the reload when the same icon index is already applied.
        if (iconUnChanged(icon)) {
            return;
        }
        // Only the closed view is null-checked; the dimmed and opened views are assumed to exist
        // whenever the closed one does. Each view gets dashIcon for its own state: 0 closed, 2
        // dimmed, 1 opened.
        ImageView devIc = (ImageView) findViewById(AppResources.IdRes.shutter_position_closed);
        if (devIc != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(icon, 0)).noFade().into(devIc);
            devIc = (ImageView) findViewById(AppResources.IdRes.shutter_position_dimmed);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(icon, 2)).noFade().into(devIc);
            devIc = (ImageView) findViewById(AppResources.IdRes.shutter_position_opened);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(icon, 1)).noFade().into(devIc);
        }
    }

    /**
     * Set default dash icon for this device
     */
    @Override
    public void changeIconDefault() {
        // The priority order is a custom drawable resource, then a custom URL, then the current
        // icon set's shutter dash icon. A custom image is applied unchanged to all three states.
        if (customDefaultIconImage() != null) {
            Uri uri = IHUtils.getDrawableUri(getContext(), customDefaultIconImage());
            changeIcons(uri, 0);
            changeIcons(uri, 2);
            changeIcons(uri, 1);
        }
        else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            changeIcons(Uri.parse(customDefaultIconUrl()), 1);
            changeIcons(Uri.parse(customDefaultIconUrl()), 2);
        }
        else {
            changeIcons(mIHm.mCurIcons.DEV_SHUTTER.dash);
        }
    }

       
    // Action concept (stateless workflow)
    @Override
    public boolean isActionWidget()
    {
        // Marks this as an action widget, meaning a stateless workflow.
        return true;
    }

    // Only shutter devices are accepted
    @Override
    public boolean validateDevice(IHDevice hd)
    {
        return hd instanceof DevShutter;
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems()
    {
        List<DialogItem> list = super.getConfigurationMenuItems();
        // The invert option is offered only when the device's connector is a ZiBase connector.
        if (mDevice != null && mDevice.getConnector() instanceof IHConn_ZiBase) {
            list.add(new CheckableItem(){
                @Override
                public String getName(Context context) {
                    return context.getString(AppResources.StringRes.menu_shutterinvert);
                }
                @Override
                public boolean onClick(IHDevActivity activity, View view) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                    // The new value is the opposite of what the device reports now. It is
                    // committed synchronously under "<unique id>_INVERT" and then applied to the
                    // device.
                    boolean b = !isChecked(activity, view);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(mDevice.getUniqueId() + "_INVERT", b);
                    editor.commit();
                    ((DevShutter)mDevice).setInverted(b);
                    return true;
                }
                @Override
                public boolean isChecked(Context context, View view) {
                    // The checkmark reflects the device's current inverted flag and is false for
                    // any other device type.
                    if (mDevice instanceof DevShutter){
                        return ((DevShutter)mDevice).isInverted();
                    }
                    return false;
                }
            });
        }
        return list;
    }

    @Override
    public void enterEditMode(OnTouchListener listener) {
        // Any of these views may be missing from the layout, so each one is null-checked. The
        // buttons lose click and long-click handling and the seek bar is disabled, after which the
        // parent installs the edit listener.
        TextView shutterOn = (TextView) findViewById(AppResources.IdRes.sw_on);
        TextView shutterOff = (TextView) findViewById(AppResources.IdRes.sw_off);
        TextView devstopsw = (TextView) findViewById(AppResources.IdRes.sw_stop);
        SeekBar dimmer = (SeekBar) findViewById(AppResources.IdRes.dimbar);
        if (shutterOn != null) {
            shutterOn.setClickable(false);
            shutterOn.setLongClickable(false);
        }
        if (shutterOff != null) {
            shutterOff.setClickable(false);
            shutterOff.setLongClickable(false);
        }
        if (devstopsw != null) {
            devstopsw.setClickable(false);
            devstopsw.setLongClickable(false);
        }
        if (dimmer != null) {
            dimmer.setEnabled(false);
        }
        super.enterEditMode(listener);
    }
}
