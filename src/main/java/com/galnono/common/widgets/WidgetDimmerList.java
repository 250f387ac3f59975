/*
 * List row for a dimmer device, built on the switch list row. The row shows the dim percentage as
 * text over an on icon and an off icon, with a switcher choosing between them from the switch
 * state. It also shows the current power when the layout has a field for it. Each changeIcons
 * variant accepts a bitmap, an icon-set index or an image URL and applies it as the background of
 * the percentage text views, sizing them as squares of computeHeight(). Tapping the row opens a
 * dimmer dialog.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BgTextView;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevDimmer;
import com.squareup.picasso.Picasso;

public class WidgetDimmerList extends WidgetSwitchList {

    public WidgetDimmerList(Context context) {
        super(context);
    }

    public WidgetDimmerList(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    @Override
    public void updateWidget() {
        super.updateWidget();
        DevDimmer cDev = (DevDimmer) mDevice;
        TextView elecValue = (TextView) findViewById(AppResources.IdRes.elec_value);
        ViewSwitcher iconSwitcher = (ViewSwitcher) findViewById(AppResources.IdRes.iconswitcherdim);
        if (iconSwitcher != null) {
            // The selection works like an exclusive-or of the switch state and the inverted-icon
            // flag. Child 1 is shown when exactly one of them is true; for example, on with an
            // inverted icon gives child 0.
            int expectedSwitcherPos = 0;
            if (valueToUse==true) {
                if (hasInvertedIcon() == false) {
                    expectedSwitcherPos = 1;
                }
            }
            else {
                if (hasInvertedIcon() == true) {
                    expectedSwitcherPos = 1;
                }
            }
            // The child is switched only when it differs, so a repeated update does not flip the
            // switcher.
            if (iconSwitcher.getDisplayedChild() != expectedSwitcherPos) {
                iconSwitcher.setDisplayedChild(expectedSwitcherPos);
            }
        }
        Integer toValue = cDev.getDimValue();
        // The same text goes on both the on view and the off view, so whichever one is showing has
        // the current value. A null level reads "N/A" and 40 reads "40%".
        String txtVal = (toValue == null ? "N/A" : toValue + "%");
        ((TextView) findViewById(AppResources.IdRes.dim_value_on)).setText(txtVal);
        ((TextView) findViewById(AppResources.IdRes.dim_value_off)).setText(txtVal);
        Double curPower = cDev.getCurPower();
        // With no power reading the power field is cleared rather than keeping an old value.
        String curPowerTxt = (curPower != null ? IHUtils.formatValueWithUnit(curPower, cDev.getEnergyUnit()) : "");
        if (elecValue != null) {
            elecValue.setText(curPowerTxt);
        }
    }

    @Override
    public void setupWidget(){
        super.setupWidget();
    }

    @Override
    public void onItemClick(IHDevActivity curActivity) {
        new DimmerDialog(curActivity, (DevDimmer) mDevice).show();
    }

    @Override
    public void changeIcons(Bitmap newImg, int idx) {
        TextView v = null;
        // Only index 0 (off view) and index 2 (on view) are applied. Any other index leaves v null
        // and changes nothing.
        if (idx==0) {
            v = (TextView) findViewById(AppResources.IdRes.dim_value_off);
        }
        else if (idx==2) {
            v = (TextView) findViewById(AppResources.IdRes.dim_value_on);
        }
        if (v != null) {
            int computedHeight = computeHeight();
            // Layout is requested only when the size actually changes, which avoids a relayout on
            // every icon refresh. A height of 0 or less leaves the size alone.
            if (computedHeight > 0 && v.getLayoutParams().height != computedHeight) {
                v.getLayoutParams().height = computedHeight;
                v.getLayoutParams().width = computedHeight;
                v.requestLayout();
            }


            BitmapDrawable bd = new BitmapDrawable(getResources(), newImg);
            v.setBackgroundDrawable(bd);
        }
    }

    @Override
    public void changeIcons(int newIconRes) {
        TextView onImg = (TextView) findViewById(AppResources.IdRes.dim_value_on);
        TextView offImg = (TextView) findViewById(AppResources.IdRes.dim_value_off);
        if (onImg != null && offImg != null) {
            // The second argument selects the on (1) or off (0) form of the same icon-set entry.
            onImg.setBackgroundResource(IHMain.listIcon(newIconRes, 1));
            offImg.setBackgroundResource(IHMain.listIcon(newIconRes, 0));

            int computedHeight = computeHeight();
            if (computedHeight > 0 && (onImg.getLayoutParams().height != computedHeight || offImg.getLayoutParams().height != computedHeight)) {
                onImg.getLayoutParams().height = computedHeight;
                onImg.getLayoutParams().width = computedHeight;
                onImg.requestLayout();
                offImg.getLayoutParams().height = computedHeight;
                offImg.getLayoutParams().width = computedHeight;
                offImg.requestLayout();
            }
        }
    }

    @Override
    public void changeIcons(String imageUrl) {
        BgTextView onImg = (BgTextView) findViewById(AppResources.IdRes.dim_value_on);
        BgTextView offImg = (BgTextView) findViewById(AppResources.IdRes.dim_value_off);
        if (onImg != null && offImg != null) {
            int computedHeight = computeHeight();

            if (computedHeight > 0) {
                // Picasso's resize with a width of 0 scales the image to computedHeight and keeps
                // its aspect ratio.
                Picasso.with(getContext())
                        .load(imageUrl)
                        .resize(0, computedHeight)
                        .into(onImg);
                Picasso.with(getContext())
                        .load(imageUrl)
                        .resize(0, computedHeight)
                        .into(offImg);
            } else {
                // With no usable height the image loads at its natural size.
                Picasso.with(getContext()).load(imageUrl).into(onImg);
                Picasso.with(getContext()).load(imageUrl).into(offImg);
            }
            if (computedHeight > 0 && (onImg.getLayoutParams().height != computedHeight || offImg.getLayoutParams().height != computedHeight)) {
                onImg.getLayoutParams().height = computedHeight;
                onImg.getLayoutParams().width = computedHeight;
                onImg.requestLayout();
                offImg.getLayoutParams().height = computedHeight;
                offImg.getLayoutParams().width = computedHeight;
                offImg.requestLayout();
            }
        }
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_DIMMER.list;
    }
}
