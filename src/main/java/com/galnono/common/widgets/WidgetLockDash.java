/*
 * Dashboard tile for a lock device, shown through a ViewSwitcher toggle and an optional two-state
 * icon switcher. updateWidget reads the lock status and moves both switchers to match it.
 * setupWidget finds the toggle, runs a first update and, unless in demo mode, wires a click that
 * asks for confirmation before flipping the toggle and sending the new status. Icon changes load
 * into the on and off image views (state 2 for on, 0 for off), and edit mode disables the toggle's
 * clicks.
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

public class WidgetLockDash extends IHDashDeviceWidget implements ICustomizableIcon 
{
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_lock_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_lock_dash_desc;

    /**
     * Status read by the last updateWidget call; a null status counts as unlocked (false).
     */
    protected boolean valueToUse = false;

    /**
     * Assigned in setupWidget before its first updateWidget call; updateWidget steps this switcher
     * to match the status.
     */
    private ViewSwitcher vsSwitch;

    public WidgetLockDash(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    @Override
    public void updateWidget() 
    {
        // The off button is used as a marker: when the toggle is showing it, the switch is in the
        // unlocked position.
        ImageView iBtnOff = (ImageView)this.findViewById(AppResources.IdRes.sw_off);
        ViewSwitcher icons = (ViewSwitcher)this.findViewById(AppResources.IdRes.iconswitcher);

        try
        {
            DevLock ds = (DevLock)this.mDevice;

            // getStatus can return null, so it is checked before unboxing, and an unknown status
            // is shown as unlocked.
            if (ds.getStatus() != null && ds.getStatus())
                valueToUse = true;
            else 
                valueToUse = false;


            // The toggle is stepped only when the view it shows disagrees with the status, so
            // repeated updates with the same value leave it still.
            if ((vsSwitch.getCurrentView() == iBtnOff) && valueToUse)
                vsSwitch.showNext();
            else if ((vsSwitch.getCurrentView() != iBtnOff) && !valueToUse)
                vsSwitch.showPrevious();
            
            if (icons != null)
            {
                int nextDisplayedView;
                // Child 1 is the locked icon unless invertIcons swaps the pair; for example, a
                // locked device with invertIcons set shows child 0.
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
            
            // Refreshes the shared elements, then marks the tile if the device reports an unknown
            // status. Any exception in this block, such as a failed DevLock cast, is printed and
            // swallowed.
            this.updateUIElements();
            handleUnknownStatus(this.mDevice.isStatusUnknown());
        } catch (Exception e) { e.printStackTrace(); }
    }
    
    @Override
    public void setupWidget() 
    {
        // The base setup runs before the switcher is looked up and before updateWidget reads it.
        super.setupWidget();
        vsSwitch = (ViewSwitcher)this.findViewById(AppResources.IdRes.toggleSwitch);

        // Init
        this.updateWidget();

        // Switch interaction
        if (!this.isDemoMode && vsSwitch != null)
        {
            // Shortens the in and out animations to 100 ms so the toggle responds quickly to a
            // tap.
            vsSwitch.getInAnimation().setDuration(100);
            vsSwitch.getOutAnimation().setDuration(100);
            
            vsSwitch.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(final View v) 
                {
                    final ImageView iBtnOff = (ImageView)findViewById(AppResources.IdRes.sw_off);
                    final DevLock ds = (DevLock)mDevice;

                    // The toggle flips only inside performAction, so cancelling the confirmation
                    // leaves both the switch and the device unchanged.
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction()
                    {
                        @Override
                        public void performAction()
                        {
                            boolean targetValue;
                            // The direction comes from the toggle's current view: from off it
                            // moves to locked (true), otherwise to unlocked (false).
                            if (vsSwitch.getCurrentView() == iBtnOff)
                            {
                                vsSwitch.showNext();
                                targetValue = true;
                            }
                            else
                            {
                                vsSwitch.showPrevious();
                                targetValue = false;
                            }

                            // The second view is the lock. Notify toggle.
                            ds.setStatusFromUI(targetValue);
                            // The toast picks the locked or unlocked message and formats it with
                            // the device name.
                            int strResId = targetValue ? AppResources.StringRes.toast_locked : AppResources.StringRes.toast_unlocked;
                            Toast.makeText(getContext(), getContext().getString(strResId, ds.getName()), Toast.LENGTH_SHORT).show();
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
        // Skips reloading when the base class reports that this state already has the same icon.
        if (!this.iconUnChanged(uri, state))
        {
            ImageView imgView = null;
            // State 2 targets the on image and state 0 the off image; any other state loads
            // nothing.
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
            // dashIcon with index 1 gives the on variant and index 0 the off variant of the same
            // icon set.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(resId, 1)).noFade().into(iv_on);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(resId, 0)).noFade().into(iv_off);
        }
    }

    @Override
    public void changeIconDefault()
    {
        // A custom image takes priority over a custom URL, which takes priority over the default
        // lock icon set. Each custom choice is applied to both states.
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
     * Clicks on the toggle are disabled before the base class sets up edit mode, so taps while
     * editing do not lock or unlock the device.
     */
    @Override
    public void enterEditMode(OnTouchListener touchListener)
    {
        // Turn off click/long click on the toggle switch
        View toggleSwitch = this.findViewById(AppResources.IdRes.toggleSwitch);
        if (toggleSwitch != null)
        {
            toggleSwitch.setClickable(false);
            toggleSwitch.setLongClickable(false);
        }
        super.enterEditMode(touchListener);
    }
}
