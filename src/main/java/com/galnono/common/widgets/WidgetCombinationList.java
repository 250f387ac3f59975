/*
 * Drives a list row for a combination device. updateWidget maps the device's boolean status onto a
 * two-child icon switcher and sets the label. setupWidget shows the device name, refreshes the
 * row, and then wires and reveals a pulse button that sends a pulse on each click. Icons for the
 * on and off states can come from a bitmap, a theme index or an image URL.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galnono.common.AppResources;
import com.galnono.common.common.BgTextView;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCombination;
import com.squareup.picasso.Picasso;

/**
 *
 * Graphical user interface controller for Combination (pulse button).
 * Displays the on/off state and a button that triggers a pulse.
 *
 */
public class WidgetCombinationList extends IHWidget {
    /**
     * Holds the status read by the last updateWidget; it is true only when the device reported a
     * non-null true.
     */
    protected boolean valueToUse = false;

    /*****************************************************************************************************
     *-----------------------------------------CONSTRUCTORS-------------------------------------------*
     ****************************************************************************************************/
    // Constructor called by code
    public WidgetCombinationList(Context context) {
        super(context);
    }

    // Constructor called by XML
    public WidgetCombinationList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*****************************************************************************************************
     *--------------------------------------VIEW MANAGEMENT-------------------------------------------*
     ****************************************************************************************************/
    /**
     * Update the widget based on the device.
     */
    @Override
    public void updateWidget() {
        // A DevCombination must already be bound when this runs, because the cast and the
        // getStatus calls use it directly.
        DevCombination mDevice = (DevCombination)this.mDevice;
        // A null status counts as off.
        if (mDevice.getStatus() != null && mDevice.getStatus()) {
            valueToUse = true;
        }
        else {
            valueToUse = false;
        }

        // Display the correct icon
        final TextView btnOff = ((TextView)this.findViewById(AppResources.IdRes.sw_value_off));
        ViewSwitcher switcher = ((ViewSwitcher)this.findViewById(AppResources.IdRes.iconswitcher));
        if (switcher != null) {
            // Switcher
            int neededChild = 0;
            if (valueToUse) {
                // Child 1 shows on and child 0 shows off; hasInvertedIcon swaps them, so true with
                // inversion gives 0.
                neededChild = hasInvertedIcon() ? 0 : 1;
            } else {
                neededChild = hasInvertedIcon() ? 1 : 0;
            }

            if (switcher.getDisplayedChild() != neededChild) {
                switcher.setDisplayedChild(neededChild);
            }
        }

        // Set label
        TextView tvLabel = ((TextView)this.findViewById(AppResources.IdRes.label));
        if (tvLabel != null) {
            tvLabel.setText(mDevice.getLabel());
        }

        // UI elements
        this.updateUIElements();

        // For unknown status
        this.handleUnknownStatus();
    }

    /**
     * This method needs a device_name view and a bound device, both used without null checks. The
     * name is set before the first refresh.
     */
    @Override
    public void setupWidget() {
        // Device name label
        ((TextView)this.findViewById(AppResources.IdRes.device_name)).setText(mDevice.getName());

        // Update the widget
        updateWidget();

        // Set on click listener
        final Button btnPulse = (Button)this.findViewById(AppResources.IdRes.buttonPulse);
        if (btnPulse != null) {
            // The click sends the pulse at once, with no confirmation step. The cast is repeated
            // on each click, so it uses whichever device is bound at that moment.
            btnPulse.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DevCombination ds = (DevCombination) mDevice;
                    ds.sendPulseToBox();
                    Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_pulse, ds.getName()), Toast.LENGTH_SHORT).show();


                }
            });
            // The button is made visible only after its listener is attached.
            btnPulse.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void changeIcons(Bitmap bm, int which) {
        TextView tv = null;
        // which 0 targets the off view and 2 the on view; any other value changes nothing.
        if (which == 0) {
            tv = (TextView) this.findViewById(AppResources.IdRes.sw_value_off);
        } else if (which == 2) {
            tv = (TextView) this.findViewById(AppResources.IdRes.sw_value_on);
        }

        if (tv != null) {
            BitmapDrawable d = new BitmapDrawable(this.getResources(), bm);
            // The bitmap becomes the view's background, replacing the previous one.
            tv.setBackgroundDrawable(d);
        }
    }

    @Override
    public void changeIcons(int theme) {
        TextView tvOn = ((TextView)this.findViewById(AppResources.IdRes.sw_value_on));
        TextView tvOff = ((TextView)this.findViewById(AppResources.IdRes.sw_value_off));
        if (tvOn != null && tvOff != null) {
            // Both views must exist, or neither changes; listIcon receives 1 for the on image and
            // 0 for the off image.
            tvOn.setBackgroundResource(IHMain.listIcon(theme, 1));
            tvOff.setBackgroundResource(IHMain.listIcon(theme, 0));
        }
    }

    @Override
    public void changeIcons(String theme) {
        // Set icons
        BgTextView tvOn = ((BgTextView)this.findViewById(AppResources.IdRes.sw_value_on));
        BgTextView tvOff = ((BgTextView)this.findViewById(AppResources.IdRes.sw_value_off));
        if (tvOn != null && tvOff != null) {
            int imageHeight = this.computeHeight();
            // The same image is loaded into both state views, so on and off look alike. A width of
            // 0 in resize lets Picasso keep the aspect ratio at the computed height.
            Picasso.with(this.getContext()).load(theme).resize(0, imageHeight).into(tvOn);
            Picasso.with(this.getContext()).load(theme).resize(0, imageHeight).into(tvOff);
        }
    }

    @Override
    protected int getDefaultIconIdx() {
        // Supplies the list entry of the current switch icon set as this row's default icon index.
        return mIHm.mCurIcons.DEV_SWITCH.list;
    }
}
