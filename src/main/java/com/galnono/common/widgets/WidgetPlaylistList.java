/*
 * Shows a playlist device as a list row with its name, an icon and a button labelled with the
 * number of playlist entries. Tapping the button opens PlaylistActivity for the device.
 * setupWidget sets the name, fills the button through updateWidget and then attaches the click
 * handler. The launch goes straight to the activity with no confirmation step.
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
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevPlaylist;
import com.squareup.picasso.Picasso;

public class WidgetPlaylistList extends IHWidget {
    private static final String TAG = "IH_WidgetPlaylistList";

    public WidgetPlaylistList(Context ctx) {
        super(ctx);
    }

    public WidgetPlaylistList(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void updateWidget() {
        DevPlaylist dk = (DevPlaylist) this.mDevice;
        Button btn = (Button) this.findViewById(AppResources.IdRes.msw_button);
        // Starts as the empty-playlist text, which is kept when the available-values map is null
        // or counting fails.
        String btnTxt = getContext().getString(AppResources.StringRes.playlist_empty);

        if (dk.getAvailableValues() != null) {
            try {
                // A non-zero key count fills the button format; for example, 5 entries pass 5 as
                // its argument.
                int size = dk.getAvailableValues().keySet().size();
                if (size == 0) {
                    btnTxt = getContext().getString(AppResources.StringRes.playlist_empty);
                } else {
                    btnTxt = getContext().getString(AppResources.StringRes.playlist_button, size);
                }
            } catch (Exception e) {
                IHUtils.logWarningWithThrowable(TAG, "Problem getting button text", e);
            }
        }
        btn.setText(btnTxt);
        updateUIElements();
    }

    @Override
    public void setupWidget() {
        DevPlaylist dk = (DevPlaylist) this.mDevice;
        TextView tv = (TextView) this.findViewById(AppResources.IdRes.device_name);
        tv.setText(dk.getName());

        final Button btn = (Button) this.findViewById(AppResources.IdRes.msw_button);
        // The button text is filled before the click handler is attached.
        updateWidget();

        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showButtonPopup();
            }
        });
    }

    public void showButtonPopup() {
        // Uses the application's IHMain to start the activity from whichever IHDevActivity is
        // current, passing the device's unique id as the devid extra.
        final IHApplication app = (IHApplication) getContext().getApplicationContext();

        Intent i = new Intent(app, PlaylistActivity.class);
        i.putExtra("devid", this.mDevice.getUniqueId());
        app.getIHMain().getCurrentIHDevActivity().startActivity(i);
    }

    @Override
    public void changeIcons(Bitmap image, int state) {
        // Only state 0 takes a bitmap.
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
    public void changeIcons(String imageUrl) {
        ImageView iconImage = (ImageView) findViewById(AppResources.IdRes.device_icon);

        // A width of 0 keeps the aspect ratio while fitting the height from computeHeight.
        Picasso.with(getContext()).load(imageUrl).resize(0, this.computeHeight()).into(iconImage);
    }

    @Override
    protected int getDefaultIconIdx() {
        // Index of the playlist list icon in the current icon set.
        return this.mIHm.mCurIcons.DEV_PLAYLIST.list;
    }
}
