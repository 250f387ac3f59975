/*
 * Shows a media player device as a row in the device list, with its name, an icon and a button
 * that opens the player dialog. The same dialog also opens through onItemClick. getCustomDetails
 * adds the time of the device's last change to the details the parent builds.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevPlayer;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

public class WidgetPlayerList extends IHWidget {

    public WidgetPlayerList(Context ctx) {
        super(ctx);
    }

    public WidgetPlayerList(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void updateWidget() {
        updateUIElements();
    }

    @Override
    public void setupWidget() {
        TextView tv = (TextView) this.findViewById(AppResources.IdRes.device_name);
        // The name is set once at setup; updateWidget only refreshes the shared UI elements.
        tv.setText(this.mDevice.getName());

        updateWidget();

        Button playerButton = (Button) findViewById(AppResources.IdRes.playerButton);
        playerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlayerDialog();

            }
        });
    }
    public void showPlayerDialog() {
        DevPlayer mDevice = (DevPlayer) this.mDevice;
        PlayerDeviceDialog playerDialog = new PlayerDeviceDialog(
                this.mDevice.getConnector().getIHMain().mDetailedHAActivity,mDevice);
        try {
            // Errors from show are printed and otherwise ignored.
            playerDialog.show();
        } catch (Exception e)  {
            e.printStackTrace();
        }
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String, String> details = super.getCustomDetails();

        Date last = this.mDevice.getLastChanged();
        if (last != null) {
            // Relative time at second resolution, switching to an absolute date and time once the
            // change is more than a day old, in abbreviated form. For example, a change 90 seconds
            // ago is reported in minutes relative to now.
            String val = String.valueOf(DateUtils.getRelativeDateTimeString(this.getContext(),
                            last.getTime(),
                            DateUtils.SECOND_IN_MILLIS,
                            DateUtils.DAY_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE));
            // Stored under the localized last-change label. With no last-change date, the parent's
            // details are returned unchanged.
            details.put(this.getResources().getString(AppResources.StringRes.menu_lastchange), val);
        }

        return details;
    }

    @Override
    public void onItemClick(IHDevActivity act) {
        this.showPlayerDialog();
    }

    @Override
    public void changeIcons(Bitmap image, int state) {
        // Only state 0 applies a bitmap; other states leave the icon as it is.
        if (state == 0) {
            ((ImageView) findViewById(AppResources.IdRes.device_icon)).setImageBitmap(image);
        }
    }

    @Override
    public void changeIcons(int state) {
        ((ImageView) findViewById(AppResources.IdRes.device_icon)).setImageResource(
                IHMain.listIcon(state, 0));
    }

    @Override
    protected int getDefaultIconIdx() {
        return this.mIHm.mCurIcons.DEV_PLAYER.list;
    }

    @Override
    public void changeIcons(String imageUrl) {
        ImageView iconImage = (ImageView) findViewById(AppResources.IdRes.device_icon);

        // A width of 0 lets Picasso scale the image to computeHeight while keeping its aspect
        // ratio.
        Picasso.with(getContext()).load(imageUrl).resize(0, this.computeHeight()).into(iconImage);
    }
}
