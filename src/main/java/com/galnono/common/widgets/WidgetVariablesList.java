/*
 * List-row widget for a variables device that shows the device name and a button which opens a
 * VariablesDialog for that device. The icon overloads set the row icon from a bitmap, from a
 * list-icon resource chosen by state, or from a URL loaded with Picasso to the height given by
 * computeHeight.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevVariables;
import com.squareup.picasso.Picasso;

public class WidgetVariablesList extends IHWidget {
    public WidgetVariablesList(Context context) {
        super(context);
    }

    public WidgetVariablesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        updateUIElements();
    }

    @Override
    public void setupWidget() {
        // mDevice must already be set, and the views are not null-checked, so a missing view or
        // device throws here.
        TextView mainText = (TextView) findViewById(AppResources.IdRes.device_name);
        mainText.setText(this.mDevice.getName());
        updateWidget();
        // Add event listener
        Button btn = (Button) findViewById(AppResources.IdRes.showButton);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DevVariables dev = (DevVariables) WidgetVariablesList.this.mDevice;
                // The dialog is attached to the detailed activity reached through the device's
                // connector, and an exception thrown by show is printed instead of propagated.
                VariablesDialog dial = new VariablesDialog(WidgetVariablesList.this.mDevice.getConnector().getIHMain().mDetailedHAActivity, dev);
                try {
                    dial.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void changeIcons(Bitmap img, int state) {
        // Only state 0 applies the bitmap; other states leave the icon unchanged.
        if (state == 0) {
            ImageView icon = (ImageView) findViewById(AppResources.IdRes.device_icon);
            icon.setImageBitmap(img);
        }
    }

    @Override
    public void changeIcons(int state) {
        ImageView icon = (ImageView) findViewById(AppResources.IdRes.device_icon);
        icon.setImageResource(IHMain.listIcon(state, 0));
    }

    @Override
    public void changeIcons(String url) {
        ImageView icon = (ImageView) findViewById(AppResources.IdRes.device_icon);
        // A target width of 0 lets Picasso derive the width from the requested height, which keeps
        // the image's aspect ratio.
        Picasso.with(getContext()).load(url).resize(0, computeHeight()).into(icon);
    }

    @Override
    protected int getDefaultIconIdx() {
        // The default icon index comes from the current icon set's variable-list entry.
        return mIHm.mCurIcons.DEV_VARIABLE.list;
    }
}
