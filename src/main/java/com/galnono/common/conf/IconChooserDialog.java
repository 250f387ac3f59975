/*
 * Shows a non-cancelable dialog where the user picks the icon set for one widget's device from a
 * grid, resets it, or hands off to a gallery picker. The constructor captures the device id and a
 * sorted list of icon keys. onCreate then sets the three buttons and the content view before
 * calling the superclass, and only afterwards looks up the grid and checkbox. Every choice is
 * written to the default shared preferences under keys prefixed with the device id, and each
 * handler dismisses the dialog once its change is written.
 */
package com.galnono.common.conf;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.DetailedHAActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.widgets.IHWidget;

import java.util.ArrayList;
import java.util.Collections;

public class IconChooserDialog extends BaseDialog {

    /**
     * Grid adapter whose cells are flippers, each cycling through three variants of the icon at
     * the same position in the sorted key list.
     */
    public class IconAdapter extends BaseAdapter {
        private Context context;

        public IconAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The count comes from the same key set the constructor copied into iconIds, so every
            // position from 0 to count-1 indexes a valid entry of that list.
            return IHMain.defaultListIcons.keySet().size();
        }

        @Override
        public Object getItem(int i) {
            // getView reads iconIds directly and never goes through the adapter's items, so
            // getItem and getItemId return placeholders.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            IHViewFlipper flipper;

            // A new flipper is sized from the grid item dimensions only when no recycled view is
            // offered. A recycled view keeps its size, padding and 1000 ms interval and is simply
            // cast back.
            if (view == null) {
                flipper = new IHViewFlipper(this.context);
                flipper.setLayoutParams(new GridView.LayoutParams((int) context.getResources().getDimension(AppResources.DimenRes.griditem_width), (int) context.getResources().getDimension(AppResources.DimenRes.griditem_height)));
                flipper.setPadding(8, 8, 8, 8);
                flipper.setFlipInterval(1000);
            } else {
                flipper = (IHViewFlipper) view;
            }

            // A recycled flipper still holds the images of its previous position, so it is emptied
            // first; without this a reused cell would keep growing by three images each time.
            flipper.removeAllViews();
            for (int i = 0; i < 3; i++) {
                ImageView imageView = new ImageView(this.context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The variant index runs 0, 1, 2, so with the 1000 ms interval each cell shows
                // each variant for one second in turn.
                imageView.setImageResource(IHMain.listIcon(iconIds.get(position), i));
                flipper.addView(imageView);
            }

            flipper.startFlipping();
            return flipper;
        }
    }

    /**
     * Static, so it holds the device id of the most recently constructed dialog; the handlers
     * build preference keys such as "<id>_CUSTICON" from it.
     */
    public static String deviceId = null;
    private IHWidget widget = null;
    private ArrayList<Integer> iconIds;

    public IconChooserDialog(DetailedHAActivity activity, IHWidget widget) {
        super(activity);
        this.widget = widget;
        this.deviceId = widget.getDevice().getUniqueId();

        // Sorting the keys ascending fixes the grid order regardless of the map's iteration order;
        // for example, keys {7, 2, 5} appear as 2, 5, 7.
        iconIds = new ArrayList<Integer>(IHMain.defaultListIcons.keySet());
        Collections.sort(iconIds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        this.setIcon(AppResources.DrawableRes.ic_image_black_48dp);
        this.setCancelable(false);
        this.setTitle(AppResources.StringRes.menu_chooseicon);

        // Close only dismisses; nothing is written.
        this.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(AppResources.StringRes.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        this.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(AppResources.StringRes.button_pickgallery), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent i = new Intent(activity, CustomIconSelectorActivity.class);
                    i.putExtra("deviceId", widget.getDevice().getUniqueId());
                    // The chosen image is delivered to the hosting activity's onActivityResult
                    // under request code 1761; the dialog does not wait for it and dismisses right
                    // away.
                    activity.startActivityForResult(i, 1761);

                } catch (ActivityNotFoundException e) {
                    IHUtils.logErrorWithThrowable("IH_IconChooserDialog", "Problem starting CustomIcon", e);
                    // If no activity can handle the intent, the error is logged and a toast is
                    // shown, and the dialog still dismisses below.
                    Toast.makeText(activity, AppResources.StringRes.msg_noimagepicker, Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        });
        this.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getResources().getString(AppResources.StringRes.menu_reset), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Remove prefs
                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                ed.remove(deviceId + "_CUSTICON");
                ed.remove(deviceId + "_INVERTICON");
                // commit writes synchronously, so both keys are gone before the pager redraws
                // below.
                ed.commit();
                // Reset image
                ((DetailedHAActivity) activity).pagerAdapter.notifyDataSetChanged();
                // Clean up any stored image
                IHUtils.deleteAllCustomIcons(activity, deviceId);

                dialog.dismiss();
            }
        });

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View reviewView = inflater.inflate(AppResources.LayoutRes.dialog_iconchooser, null);

        // 10 dp converted to pixels for the screen density; the bottom padding stays 0.
        int padding = (int) IHUtils.dpToPxByDensity(10, this.getContext());
        this.setView(reviewView, padding, padding, padding, 0);
        // AlertDialog builds its layout from the buttons and view in this call, so they must be
        // set first, and findViewById only finds the grid and checkbox afterwards.
        super.onCreate(savedInstanceState);

        GridView gridview = (GridView) findViewById(AppResources.IdRes.gridview);
        gridview.setAdapter(new IconAdapter(activity));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // Change device's icons to selected image
                widget.changeIcons(position);

                // Clean up any stored image
                IHUtils.deleteAllCustomIcons(activity, deviceId);
                // Update prefs
                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                // The grid position is what gets stored, so the stored value follows the sorted
                // order of iconIds. Any stored custom image is deleted first, and
                // widget.changeIcons receives the same position.
                ed.putInt(deviceId + "_CUSTICON", position);
                ed.commit();

                dismiss();
            }
        });


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean inverticon = prefs.getBoolean(deviceId+"_INVERTICON", false);
        CheckBox inverticonCb = (CheckBox)this.findViewById(AppResources.IdRes.checkbox_inverticons);
        // The stored flag is applied before the listener is attached, so this initial setChecked
        // does not write prefs, refresh the widget or dismiss the dialog.
        inverticonCb.setChecked(inverticon);
        inverticonCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                ed.putBoolean(deviceId+"_INVERTICON", b);
                ed.commit();

                // The flag is committed before the widget refresh, so the refresh can read it. Any
                // toggle also closes the dialog.
                widget.updateWidget();
                dismiss();
            }
        });

    }
}
