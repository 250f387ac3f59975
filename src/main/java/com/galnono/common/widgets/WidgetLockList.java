/*
 * List row for a lock that uses a ToggleButton and a two-icon switcher. updateWidget sets the
 * button's checked state from the lock status and picks the icon child. setupWidget fills in the
 * name, runs a first update and binds the button so that a tap sends its new checked state to the
 * device. The icon overloads paint bitmaps, resources or downloaded images onto the on and off
 * text views and make them square at the computed row height.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.galnono.common.AppResources;
import com.galnono.common.common.BgTextView;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevLock;
import com.squareup.picasso.Picasso;

public class WidgetLockList extends IHWidget 
{
    /**
     * Status read by the last update; a null status counts as unlocked.
     */
    protected boolean valueToUse = false;

    public WidgetLockList(Context context) 
    {
        super(context);
    }


    public WidgetLockList(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    @Override
    public void updateWidget() 
    {
        DevLock ds = (DevLock)this.mDevice;
        ToggleButton tb = (ToggleButton)this.findViewById(AppResources.IdRes.toggleButton);

        // A null Boolean status is checked first and treated as unlocked, so the button shows
        // unchecked.
        if (ds.getStatus() != null && ds.getStatus())
            valueToUse = true;
        else 
            valueToUse = false;

        // Init switch
        tb.setChecked(valueToUse);
        
        ViewSwitcher icons = (ViewSwitcher)findViewById(AppResources.IdRes.iconswitcher);        
        if (icons != null)
        {
            int nextDisplayedView;
            // Child 1 is the locked icon unless hasInvertedIcon swaps the pair; for example,
            // locked with inverted icons shows child 0.
            if (valueToUse)
                if (hasInvertedIcon())
                    nextDisplayedView = 0;
                else
                    nextDisplayedView = 1;
            else if (hasInvertedIcon())
                nextDisplayedView = 1;
            else
                nextDisplayedView = 0;

            // Make sure we only do this when needed to avoid animations being triggered.
            if (icons.getDisplayedChild() != nextDisplayedView)
                icons.setDisplayedChild(nextDisplayedView);
        }
        
        // Refreshes the shared elements, then lets the base class handle an unknown device status.
        updateUIElements();
        this.handleUnknownStatus();
    }

    @Override
    public void setupWidget() 
    {
        ((TextView)findViewById(AppResources.IdRes.device_name)).setText(mDevice.getName());

        // Init
        this.updateWidget();

        // Toggle button interaction
        ToggleButton tb = (ToggleButton)this.findViewById(AppResources.IdRes.toggleButton);
        // The button has already toggled by the time onClick runs, so isChecked gives the target:
        // checked sends locked (true). No confirmation is asked.
        tb.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                DevLock ds = (DevLock)mDevice;
                ToggleButton btn = (ToggleButton)v;
                ds.setStatusFromUI(((ToggleButton)btn).isChecked());
                int strResId = btn.isChecked() ? AppResources.StringRes.toast_locked : AppResources.StringRes.toast_unlocked;
                Toast.makeText(getContext(), getContext().getString(strResId, ds.getName()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void changeIcons(Bitmap icon, int state) 
    {
        TextView imgView = null;
        // State 0 targets the off view and state 2 the on view; other states change nothing.
        if (state == 0)
            imgView = (TextView)this.findViewById(AppResources.IdRes.sw_value_off);
        else if (state == 2)
            imgView = (TextView)this.findViewById(AppResources.IdRes.sw_value_on);
        if (imgView != null)
        {
            int height = this.computeHeight();
            // With a positive height the view is made square (width equals height) and laid out
            // again only when its height differs; a height of 0 or less keeps the current size.
            if (height > 0)
                if (imgView.getLayoutParams().height != height)
                {
                    imgView.getLayoutParams().height = height;
                    imgView.getLayoutParams().width = height;
                    imgView.requestLayout();
                }
            // The bitmap becomes the background because these icon views are text views.
            imgView.setBackgroundDrawable(new BitmapDrawable(getResources(), icon));
        }
    }

    @Override
    public void changeIcons(int resId) 
    {
        TextView iv_on = (TextView)this.findViewById(AppResources.IdRes.sw_value_on);
        TextView iv_off = (TextView)this.findViewById(AppResources.IdRes.sw_value_off);
        if (iv_on == null || iv_off == null) { return; }

        // listIcon index 1 gives the on resource and index 0 the off resource; if either view is
        // missing, neither is changed.
        iv_on.setBackgroundResource(IHMain.listIcon(resId, 1));
        iv_off.setBackgroundResource(IHMain.listIcon(resId, 0));

        int height = this.computeHeight();
        // Both views are resized together whenever either one's height differs from the computed
        // value.
        if (height > 0)
            if ((iv_on.getLayoutParams().height != height) || (iv_off.getLayoutParams().height != height))
            {
                iv_on.getLayoutParams().height = height;
                iv_on.getLayoutParams().width = height;
                iv_on.requestLayout();
                iv_off.getLayoutParams().height = height;
                iv_off.getLayoutParams().width = height;
                iv_off.requestLayout();
            }
    }

    @Override
    protected int getDefaultIconIdx() 
    {
        return mIHm.mCurIcons.DEV_LOCK.list;
    }


    @Override
    public void changeIcons(String uri) 
    {
        BgTextView iv_on = (BgTextView)this.findViewById(AppResources.IdRes.sw_value_on);
        BgTextView iv_off = (BgTextView)this.findViewById(AppResources.IdRes.sw_value_off);
        if (iv_on == null || iv_off == null) { return; }

        // With a positive height both images are scaled to that height, keeping their aspect
        // ratio; otherwise they load at natural size. The same URL goes into both views, so the on
        // and off icons look the same.
        int height = this.computeHeight();
        if (height > 0) {
            Picasso.with(getContext()).load(uri).resize(0,height).into(iv_on);
            Picasso.with(getContext()).load(uri).resize(0,height).into(iv_off);
        } else {
            Picasso.with(getContext()).load(uri).into(iv_on);
            Picasso.with(getContext()).load(uri).into(iv_off);
        }
        // After loading, both views are made square at the computed height if either one differs.
        if (height > 0)
            if ((iv_on.getLayoutParams().height != height) || (iv_off.getLayoutParams().height != height))
            {
                iv_on.getLayoutParams().height = height;
                iv_on.getLayoutParams().width = height;
                iv_on.requestLayout();
                iv_off.getLayoutParams().height = height;
                iv_off.getLayoutParams().width = height;
                iv_off.requestLayout();
            }
    }

}
