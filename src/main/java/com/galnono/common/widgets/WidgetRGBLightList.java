/*
 * Shows an RGB light as a row of a switch list: after the base switch-list refresh it picks the on
 * or off icon in a ViewSwitcher and tints a color indicator in the device's color. Tapping the row
 * opens an RGBLightDialog for the device. Icons, built-in or loaded from a URL, are applied to
 * both the on and off color views and made square at computeHeight when that is positive.
 */
package com.galnono.common.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galnono.common.AppResources;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BgTextView;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevRGBLight;
import com.squareup.picasso.Picasso;

/**
 * List widget for RGB lights.
 */
public class WidgetRGBLightList extends WidgetSwitchList
{
    /**
     * Constructor
     *
     * @param context Android context.
     */
    public WidgetRGBLightList(final Context context)
    {
        super(context);
    }

    /**
     * Constructor.
     *
     * @param context Android context.
     * @param attrs Android attributes.
     */
    public WidgetRGBLightList(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Update widgets values.
     */
    @SuppressLint("CutPasteId")
    @Override
    public void updateWidget()
    {
        // The base refresh runs first; the icon choice below then reads the inherited valueToUse
        // flag.
        super.updateWidget();

        // Cast device to right type
        DevRGBLight dl = (DevRGBLight) mDevice;

        // Retrieve views
        ViewSwitcher vs = (ViewSwitcher) findViewById(AppResources.IdRes.iconswitcherdim);

        // Update icons
        if(vs != null)
        {
            // Child 1 is shown for on and child 0 for off, swapped when icons are inverted: on
            // with inverted icons shows child 0.
            int newChild = 0;
            if(valueToUse)
            {
                newChild = hasInvertedIcon() ? 0 : 1;
            }
            else
            {
                newChild = hasInvertedIcon() ? 1 : 0;
            }
            // Switching only on a change keeps an unchanged state from replaying the switcher's
            // animation.
            if (vs.getDisplayedChild() != newChild)
            {
                vs.setDisplayedChild(newChild);
            }
        }

        // Update color
        Integer rgbColor = dl.getColor();
        String character = "";
        // A known color draws the indicator character in that color; with no color the text is
        // empty and white is only a fallback tint.
        if(rgbColor != null)
        {
            character = getContext().getString(AppResources.StringRes.color_indicator_character);
        }
        else
        {
            rgbColor = Color.WHITE;
        }
        TextView bgTextView = (TextView) findViewById(AppResources.IdRes.color_value_on);
        bgTextView.setText(character);
        // OR with 0xFF000000 makes the text fully opaque whatever the top byte holds, e.g.
        // 0x00FF0000 becomes opaque red; both views get the same text and tint so the indicator
        // matches whichever child is displayed.
        bgTextView.setTextColor(rgbColor | 0xFF000000);
        bgTextView = (TextView) findViewById(AppResources.IdRes.color_value_off);
        bgTextView.setText(character);
        bgTextView.setTextColor(rgbColor | 0xFF000000);
    }

    /**
     * Respond to item click.
     *
     * @param a Activity.
     */
    @Override
    public void onItemClick(IHDevActivity a)
    {
        DevRGBLight d = (DevRGBLight) mDevice;
        new RGBLightDialog(a, d).show();
    }

    /**
     * Change widget icon to a built-in icon.
     *
     * @param newIcons New icons id.
     */
    @Override
    public void changeIcons(final int newIcons)
    {
        TextView icon = (TextView) findViewById(AppResources.IdRes.color_value_on);
        TextView icon2 = (TextView) findViewById(AppResources.IdRes.color_value_off);
        if(icon != null && icon2 != null)
        {
            // Icon level 1 goes on the on view and 0 on the off view; both are resized to a square
            // of computeHeight only when it is positive and either height differs, avoiding
            // needless layout passes.
            icon.setBackgroundResource(IHMain.listIcon(newIcons, 1));
            icon2.setBackgroundResource(IHMain.listIcon(newIcons, 0));
            int preferredSize = computeHeight();
            if(preferredSize > 0 && (icon.getLayoutParams().height != preferredSize || icon2.getLayoutParams().height != preferredSize))
            {
                icon.getLayoutParams().height = preferredSize;
                icon.getLayoutParams().width = preferredSize;
                icon.requestLayout();
                icon2.getLayoutParams().height = preferredSize;
                icon2.getLayoutParams().width = preferredSize;
                icon2.requestLayout();
            }
        }
    }

    /**
     * Change widget icon to a custom icon.
     *
     * @param newIcons New icons URL.
     */
    @Override
    public void changeIcons(final String newIcons)
    {
        BgTextView icon = (BgTextView) findViewById(AppResources.IdRes.color_value_on);
        BgTextView icon2 = (BgTextView) findViewById(AppResources.IdRes.color_value_off);
        if(icon != null && icon2 != null)
        {
            int preferredSize = computeHeight();
            if(preferredSize > 0)
            {
                // A width of 0 makes Picasso keep the image's aspect ratio while scaling to the
                // preferred height; a non-positive height loads the image at its natural size.
                Picasso.with(getContext()).load(newIcons).resize(0, preferredSize).into(icon);
                Picasso.with(getContext()).load(newIcons).resize(0, preferredSize).into(icon2);
            }
            else
            {
                Picasso.with(getContext()).load(newIcons).into(icon);
                Picasso.with(getContext()).load(newIcons).into(icon2);
            }
            // Squares both views to the preferred size with the same check as the built-in icon
            // case.
            if(preferredSize > 0 && (icon.getLayoutParams().height != preferredSize || icon2.getLayoutParams().height != preferredSize))
            {
                icon.getLayoutParams().height = preferredSize;
                icon.getLayoutParams().width = preferredSize;
                icon.requestLayout();
                icon2.getLayoutParams().height = preferredSize;
                icon2.getLayoutParams().width = preferredSize;
                icon2.requestLayout();
            }
        }
    }

    /**
     * Get the built-in icons set by default for this widget.
     *
     * @return Default icon.
     */
    @Override
    protected int getDefaultIconIdx()
    {
        // The dimmer icon set's list entry is the default.
        return mIHm.mCurIcons.DEV_DIMMER.list;
    }
}
