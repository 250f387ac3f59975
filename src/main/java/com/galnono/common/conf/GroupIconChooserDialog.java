/*
 * Shows a non-cancelable icon picker for a group shown in a GroupImageView. The user can choose
 * one of the built-in room icons from a grid, open the system image picker, or reset to the
 * default icon. A grid choice deletes the group's custom icon files and stores the chosen position
 * under the group's unique id plus "_CUSTICON" in the default shared preferences. Reset removes
 * that key and the custom icon files. Both then call updateIcon on the view so the change shows at
 * once.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnono.common.DetailedHAActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.groups.GroupImageView;

public class GroupIconChooserDialog extends AlertDialog {
    /**
     * The integer stored for a grid choice is the clicked position, which equals the index in this
     * array, so reordering the array changes which icon an existing stored position points to.
     */
    public static final Integer[] roomIcons = {DrawableRes.room_living,
            DrawableRes.room_outdoor,
            DrawableRes.room_bed1,
            DrawableRes.room_bed2,
            DrawableRes.room_kitchen,
            DrawableRes.room_bath,
            DrawableRes.room_desk};
    /**
     * Static and overwritten by every new dialog. The reset button reads it, while the grid click
     * reads the id from groupView directly.
     */
    public static String uniqueId = null;
    private DetailedHAActivity activity = null;
    private GroupImageView groupView = null;

    public GroupIconChooserDialog(final DetailedHAActivity dha, final GroupImageView view) {
        super(dha);
        activity = dha;
        groupView = view;
        uniqueId = view.getGroup().getUniqueId();
    }

    public void onCreate(Bundle savedInstanceState) {
        // The dialog cannot be cancelled, so it closes only through a button or a grid choice.
        setCancelable(false);
        setIcon(DrawableRes.ic_image_black_48dp);
        setTitle(StringRes.menu_chooseicon);
        // Buttons and the content view are set before super.onCreate, which builds the dialog from
        // them. findViewById for the grid works only after that call.
        setButton(Dialog.BUTTON_POSITIVE,activity.getResources().getString(StringRes.menu_close),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        setButton(Dialog.BUTTON_NEGATIVE,activity.getResources().getString(StringRes.button_pickgallery),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                try {
                    // Request code 1760 tags this pick for the activity's result handling. The
                    // dialog is dismissed even when no picker exists and only the toast appears.
                    activity.startActivityForResult(photoPickerIntent, 1760);
                } catch (ActivityNotFoundException e) {
                    IHUtils.logError("IH_GroupIconChooserDialog", "No image picker activity found");
                    Toast.makeText(activity, StringRes.msg_noimagepicker, Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        });
        setButton(Dialog.BUTTON_NEUTRAL,activity.getResources().getString(StringRes.menu_reset),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                        // Uses the static uniqueId, which belongs to the most recently constructed
                        // dialog.
                        editor.remove(uniqueId + "_CUSTICON");
                        editor.commit();
                        IHUtils.deleteAllCustomIcons(activity, uniqueId);
                        groupView.updateIcon();
                        dialog.dismiss();
                    }
                });
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(LayoutRes.dialog_iconchooser, null);
        // Converts 10 dp to pixels for the left, top and right insets of the content view; the
        // bottom inset is zero.
        int dp5 = (int) IHUtils.dpToPxByDensity(10.0F, getContext());
        setView(layout, dp5, dp5, dp5, 0);
        super.onCreate(savedInstanceState);

        GridView gridView = (GridView) findViewById(IdRes.gridview);
        gridView.setAdapter(new IconGridAdapter(activity));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Custom icon files are removed first, so the stored position and the group's
                // custom icon files are not kept together for the same group.
                IHUtils.deleteAllCustomIcons(activity, groupView.getGroup().getUniqueId());
                Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                editor.putInt(groupView.getGroup().getUniqueId() + "_CUSTICON", position);
                editor.commit();
                groupView.updateIcon();
                dismiss();
            }
        });
    }

    public class IconGridAdapter extends BaseAdapter {
        private Context context;

        public IconGridAdapter(Context c) {
            context = c;
        }

        public int getCount() {
            // One grid cell for each entry in roomIcons.
            return roomIcons.length;
        }

        public Object getItem(int position) {
            // getItem and getItemId return fixed placeholders, because the click listener uses
            // only the position.
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // A new view gets fixed 85 by 85 pixel cell bounds and 8 pixel padding, which are
            // pixels and not dp. A recycled view keeps the ones it already has.
            if (convertView == null) {
                    imageView = new ImageView(context);
                    imageView.setLayoutParams(new GridView.LayoutParams(85, 85));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }
            // The image is set on every call, so a recycled view shows the icon for its new
            // position.
            imageView.setImageResource(roomIcons[position]);
            return imageView;
        }
    }
}
