/*
 * Dashboard tile for a lock with separate lock and unlock buttons instead of a single toggle.
 * updateWidget reads the status and picks the child shown by the icon switcher. setupWidget runs
 * the base setup and a first update, then, outside demo mode and only when both buttons exist,
 * binds each button to a confirmation followed by sending a fixed status. Icon loading and edit
 * mode use the same on/off view scheme, with state 2 for on and 0 for off.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.IHDevice;

public class WidgetLockDash2 extends IHDashDeviceWidget implements ICustomizableIcon 
{
    /**
     * Log tag for errors caught in updateWidget.
     */
    private static final String TAG = "IH_WidgetLockDash2";
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_lock_dash_2;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_lock_dash_desc;

    /**
     * Status read by the last update; a null status counts as unlocked.
     */
    protected boolean valueToUse = false;

    public WidgetLockDash2(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    @Override
    public void updateWidget() 
    {
        // Looked up on every update; if the layout has no icon switcher, only the shared elements
        // are refreshed.
        ViewSwitcher icons = (ViewSwitcher)this.findViewById(AppResources.IdRes.iconswitcher);

        try
        {
            DevLock ds = (DevLock)this.mDevice;

            // The Boolean status may be null, so it is checked before unboxing and an unknown
            // value maps to false.
            if (ds.getStatus() != null && ds.getStatus())
                valueToUse = true;
            else
                valueToUse = false;

            if (icons != null)
            {
                int nextDisplayedView;
                // Child 1 shows locked and child 0 unlocked, swapped when invertIcons is set; for
                // example, unlocked with invertIcons set gives child 1.
                if (valueToUse)
                    if (invertIcons)
                        nextDisplayedView = 0;
                    else
                        nextDisplayedView = 1;
                else if (invertIcons)
                    nextDisplayedView = 1;
                else
                    nextDisplayedView = 0;

                // Make sure we only do this when needed to avoid animations being triggered.
                if (icons.getDisplayedChild() != nextDisplayedView)
                    icons.setDisplayedChild(nextDisplayedView);
            }

            // Refreshes the shared elements, then flags the tile when the device reports its
            // status as unknown.
            this.updateUIElements();
            handleUnknownStatus(this.mDevice.isStatusUnknown());
        }
        catch (Exception e)
        {
            // Errors, including a failed DevLock cast, are logged with their throwable instead of
            // being rethrown to the caller.
            IHUtils.logErrorWithThrowable(TAG, "Error trying to update widget", e);
        }
    }
    
    @Override
    public void setupWidget() 
    {
        // The base setup must run before the first update and before the buttons are looked up.
        super.setupWidget();

        // Init
        this.updateWidget();

        // Switch interaction
        View switchOff = this.findViewById(AppResources.IdRes.sw_off);
        View switchOn = this.findViewById(AppResources.IdRes.sw_on);

        // Buttons are bound only when both exist, so a layout that lacks either one leaves both
        // without handlers; demo mode also leaves them unbound.
        if (!this.isDemoMode && (switchOff != null) && (switchOn != null)) 
        {
            // Bind actions
            switchOff.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // Each button always sends its own fixed value whatever the current status, so
                    // pressing unlock on an already unlocked device still sends false.
                    askConfirmationIfNeeded(new IDashAction()
                    {
                        @Override
                        public void performAction()
                        {
                            //Toggle (turn off)
                            DevLock ds = (DevLock)mDevice;
                            // Sends unlocked only after the confirmation succeeds; a cancel does
                            // nothing.
                            ds.setStatusFromUI(false);
                            Toast.makeText(getContext(),
                                    getContext().getString(AppResources.StringRes.toast_unlocked, ds.getName()),
                                    Toast.LENGTH_SHORT).show();
                            // Records the action once the status has been sent and the toast
                            // shown.
                            trackWidgetAction();
                        }

                        @Override
                        public void cancelAction()
                        {
                            // Nothing to do here.
                        }
                    });
                }
            });

            switchOn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    askConfirmationIfNeeded(new IDashAction()
                    {
                        @Override
                        public void performAction()
                        {
                            //Toggle (turn on)
                            DevLock ds = (DevLock)mDevice;
                            // The on button sends locked (true) and shows the locked toast with
                            // the device name.
                            ds.setStatusFromUI(true);
                            Toast.makeText(getContext(),
                                    getContext().getString(AppResources.StringRes.toast_locked, ds.getName()),
                                    Toast.LENGTH_SHORT).show();
                            trackWidgetAction();
                        }

                        @Override
                        public void cancelAction()
                        {
                            // Nothing to do here.
                        }
                    });
                }
            });
        }
    }
    
    @Override
    public void changeIcons(Uri uri, int state) 
    {
        // Reloads only when the base class reports a different icon for this state.
        if (!this.iconUnChanged(uri, state))
        {
            ImageView imgView = null;
            // State 2 fills the on image and state 0 the off image; other states are ignored.
            if (state == 2)
                imgView = (ImageView)this.findViewById(AppResources.IdRes.sw_value_on);
            else if (state == 0)
                imgView = (ImageView)this.findViewById(AppResources.IdRes.sw_value_off);
            if (imgView != null)
                mIHm.getDashIconsPicassoDownloader().load(uri).noFade().into(imgView);
        }
    }

    @Override
    public void changeIcons(int resId) 
    {
        if (!this.iconUnChanged(resId))
        {
            ImageView iv_on = (ImageView)this.findViewById(AppResources.IdRes.sw_value_on);
            ImageView iv_off = (ImageView)this.findViewById(AppResources.IdRes.sw_value_off);
            if (iv_on == null || iv_off == null) { return; }
            // Index 1 of dashIcon is the on variant and index 0 the off variant; if either view is
            // missing, neither is loaded.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(resId, 1)).noFade().into(iv_on);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(resId, 0)).noFade().into(iv_off);
        }
    }

    @Override
    public void changeIconDefault()
    {
        // A custom image beats a custom URL, which beats the default lock dashboard icons; custom
        // icons are set for both states.
        if (customDefaultIconImage() != null)
        {
            Uri uri = IHUtils.getDrawableUri(getContext(), customDefaultIconImage());
            this.changeIcons(uri, 0);
            this.changeIcons(uri, 2);
        }
        else if (customDefaultIconUrl() != null)
        {
            this.changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            this.changeIcons(Uri.parse(customDefaultIconUrl()), 2);
        }
        else
            this.changeIcons(mIHm.mCurIcons.DEV_LOCK.dash);
    }

    @Override
    public boolean isActionWidget()
    {
        return true;
    }

    @Override
    public boolean validateDevice(IHDevice device)
    {
        return device instanceof DevLock;
    }

    /**
     * Both buttons lose their click and long-click handling before the base class enters edit
     * mode, so editing cannot trigger a lock change.
     */
    @Override
    public void enterEditMode(OnTouchListener touchListener)
    {
        // Turn off click/long click on the lock switches
        View switchOff = this.findViewById(AppResources.IdRes.sw_off);
        View switchOn = this.findViewById(AppResources.IdRes.sw_on);
        if (switchOff != null)
        {
            switchOff.setClickable(false);
            switchOff.setLongClickable(false);
        }
        if (switchOn != null)
        {
            switchOn.setClickable(false);
            switchOn.setLongClickable(false);
        }
        super.enterEditMode(touchListener);
    }
}
