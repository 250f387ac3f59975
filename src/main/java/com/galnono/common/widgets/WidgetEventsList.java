/*
 * Shows an events device as a list row: its name, plus a "View" button that opens EventsActivity
 * for the device through the current IHDevActivity. The icon overloads write straight to the
 * device_icon view, from a bitmap, a list icon index, or a URL loaded with Picasso.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevEvents;
import com.squareup.picasso.Picasso;

public class WidgetEventsList extends IHWidget {
    private final static String TAG = "IH_WidgetEventsList";

    public WidgetEventsList(Context context) {
        super(context);
    }

    public WidgetEventsList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        updateUIElements();
    }

    @Override
    public void setupWidget() {
        // The cast assumes the bound device is a DevEvents, and the name lookup requires it to be
        // non-null before setup.
        final DevEvents dev = (DevEvents) mDevice;
        ((TextView) findViewById(AppResources.IdRes.device_name)).setText(dev.getName());

        Button btn = (Button) findViewById(AppResources.IdRes.msw_button);
        updateWidget();
        btn.setText("View");

        // Set action on click
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showButtonPopup();
            }
        });
    }

    public void showButtonPopup() {
        // The intent is built from the application context, but it is started from the current
        // IHDevActivity, with the device's unique id in "devid".
        IHApplication app = (IHApplication) getContext().getApplicationContext();
        Intent i = new Intent(app, EventsActivity.class);
        i.putExtra("devid", mDevice.getUniqueId());
        app.getIHMain().getCurrentIHDevActivity().startActivity(i);
    }

    @Override
    public void changeIcons(Bitmap bm, int iconState) {
        // Only state 0 updates the row icon; bitmaps for other states are dropped.
        if (iconState == 0) {
            ImageView icon = (ImageView) findViewById(AppResources.IdRes.device_icon);
            icon.setImageBitmap(bm);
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
        // Passing 0 as the width tells Picasso to keep the aspect ratio and scale the image to
        // computeHeight().
        Picasso.with(getContext())
                .load(url)
                .resize(0, computeHeight())
                .into(icon);
    }

    @Override
    protected int getDefaultIconIdx() {
        // The list default comes from the DEV_EVENTS entry of the active icon set.
        return mIHm.mCurIcons.DEV_EVENTS.list;
    }
}
