/*
 * Static helpers for the camera screens. They pick which camera activity to open for a URL or
 * device and fill its intent extras. They remember or forget the camera chosen for a group in
 * default shared preferences, and start or restart that group's image refresh. They also turn
 * swipes and preset picks into pan-tilt-zoom commands on a device. The device-view and image-view
 * bind and clear calls each go through one private method, so both variants use the same
 * preference key.
 */
package com.galnono.common.camera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevCameraZiBase;
import com.galnono.common.groups.GroupImageView;
import com.galnono.common.groups.GroupedDevicesView;

import java.util.List;

public class CameraUtils {

    public static Intent createStreamIntent(Context ctx, String url, String title) {
        Bundle extras = new Bundle();
        extras.putString("camera_title", title);
        extras.putString("url", url);
        Intent i;
        if ((url.toLowerCase().startsWith("rtsp://")) || (url.toLowerCase().endsWith(".m3u8"))) {
            i = new Intent(ctx, CameraRtspActivity.class);
        } else {
            i = new Intent(ctx, CameraSnapActivity.class);
            extras.putBoolean("camera_norefresh", true);
        }
        i.putExtras(extras);
        return i;
    }

    public static Intent createCameraIntent(Context ctx, DevCamera dev) {
        Intent i;
        boolean doStream;
        if (dev.getStreamCapability()) {
            doStream = true;
        } else if (dev.getSnapshotCapability()) {
            doStream = false;
        } else {
            return null;
        }
        if ((doStream) && ((dev.getURL(false).toLowerCase().startsWith("rtsp://")) || (dev.getURL(false).toLowerCase().endsWith(".m3u8")))) {
            i = new Intent(ctx, CameraRtspActivity.class);
        } else {
            i = new Intent(ctx, (doStream ? CameraActivity.class : CameraSnapActivity.class));
        }
        Bundle extras = new Bundle();
        extras.putString("camera_title", dev.getName());
        extras.putString("camera_cachekey", cacheKeyFor(dev));
        extras.putBoolean("camera_norefresh", dev.getNoRefresh());
        extras.putString("camera_uniqueid", dev.getUniqueId());
        i.putExtras(extras);
        return i;
    }

    /**
     * ZiBase cameras open their own activity, with only the title and unique id as extras.
     */
    public static Intent createZibaseIntent(Context ctx, DevCameraZiBase dev) {
        Intent i = new Intent(ctx, CameraZibaseActivity.class);
        Bundle extras = new Bundle();
        extras.putString("camera_title", dev.getName());
        extras.putString("camera_uniqueid", dev.getUniqueId());
        i.putExtras(extras);
        return i;
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so its single button decides the
     * outcome: it finishes the activity when closeOnOK is true, and otherwise only closes itself.
     * Any exception while building or showing the dialog is swallowed.
     */
    public static void showCameraError(final Activity a, final boolean closeOnOK) {
        try {
            android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(a);
            alertDialogBuilder.setIcon(AppResources.DrawableRes.ic_block_black_48dp)
                    .setTitle(AppResources.StringRes.error)
                    .setMessage(AppResources.StringRes.msg_cameraissue)
                    .setCancelable(false)
                    .setNeutralButton(AppResources.StringRes.menu_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (closeOnOK) a.finish();
                            else dialog.dismiss();
                        }
                    });
            alertDialogBuilder.create().show();
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the group's icon view by id and binds through it. The group itself is also passed,
     * so the preference key can still be found if the lookup yields null.
     */
    public static void bindDeviceCamera(Activity act, GroupedDevicesView group, DevCamera dev, boolean rememberChoice) {
        GroupImageView giv = (GroupImageView) group.findViewById(AppResources.IdRes.groupIcon);
        applyCameraBinding(act, group, giv, dev, rememberChoice);
    }

    public static void bindImageCamera(Activity act, GroupImageView group, DevCamera dev, boolean rememberChoice) {
        applyCameraBinding(act, null, group, dev, rememberChoice);
    }

    /**
     * The key is the owning group's unique id plus '_CAM', taken from the image view when there is
     * one and from the devices view otherwise. For group 'g1', the device uid is stored under
     * 'g1_CAM'. The image view only starts refreshing when the device can take snapshots.
     */
    private static void applyCameraBinding(Activity act, GroupedDevicesView group, GroupImageView giv, DevCamera dev, boolean rememberChoice) {
        if (rememberChoice) {
            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(act);
            String newUid = dev.getUniqueId();
            String key = (giv != null) ? giv.getGroup().getUniqueId() : group.getGroup().getUniqueId();
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            prefsEditor.putString(key + "_CAM", newUid);
            prefsEditor.commit();
        }

        if ((dev != null) && (dev.getSnapshotCapability())) {
            if (giv != null) {
                giv.setCamera2(dev, dev.getNoRefresh());
                giv.startRefreshing();
            }
        }
    }

    public static void clearDeviceCamera(Activity act, GroupedDevicesView group) {
        GroupImageView giv = (GroupImageView) group.findViewById(AppResources.IdRes.groupIcon);
        removeCameraBinding(act, group, giv);
    }

    public static void clearImageCamera(Activity act, GroupImageView group) {
        removeCameraBinding(act, null, group);
    }

    /**
     * Removes the same '<group uid>_CAM' entry that applyCameraBinding writes, then has the image
     * view launch a new request.
     */
    private static void removeCameraBinding(Activity act, GroupedDevicesView group, GroupImageView giv) {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(act);
        String key = (giv != null) ? giv.getGroup().getUniqueId() : group.getGroup().getUniqueId();
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.remove(key + "_CAM");
        prefsEditor.commit();
        if (giv != null) {
            giv.launchRequest();
        }
    }

    /**
     * The key is the device uid prefixed with 'CAM_', so uid '42' gives 'CAM_42'.
     * createCameraIntent passes it in the camera_cachekey extra.
     */
    public static String cacheKeyFor(DevCamera dev) {
        String uid = dev.getUniqueId();
        return "CAM_" + uid;
    }

    /**
     * Nothing is sent, and false is returned, unless a PTZ-capable camera and both events are
     * present. The larger absolute velocity picks the axis, and a tie goes to the vertical one.
     * Horizontal drags send 1 (left) or 2 (right) by raw X. Vertically, a growing raw Y sends 3
     * with the move-up text, and anything else sends 4. Example: velocityX 800, velocityY -300 and
     * a finger moving right sends 2.
     */
    public static boolean handlePtzSwipe(Context ctx, final DevCamera camInCtx, final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        boolean acceptable;
        if (camInCtx != null) {
            acceptable = camInCtx.isPTZCapable() && (e1 != null) && (e2 != null);
        } else {
            acceptable = false;
        }
        if (acceptable) {
            int direction;
            int msg;
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                if (e1.getRawX() < e2.getRawX()) {
                    direction = 2;
                    msg = AppResources.StringRes.ptz_moveright;
                } else {
                    direction = 1;
                    msg = AppResources.StringRes.ptz_moveleft;
                }
            } else {
                if (e1.getRawY() < e2.getRawY()) {
                    direction = 3;
                    msg = AppResources.StringRes.ptz_moveup;
                } else {
                    direction = 4;
                    msg = AppResources.StringRes.ptz_movedown;
                }
            }
            camInCtx.movePTZCamera(direction);
            Toast.makeText(ctx, ctx.getString(msg), Toast.LENGTH_SHORT).show();
        }
        return acceptable;
    }

    /**
     * Shows the preset names in a dialog. Tapping an entry sends its zero-based position as the
     * preset number, and only while the camera still reports preset capability.
     */
    public static void showPresetDialog(final Activity act, final DevCamera camInCtx, final List<String> presets) {
        ArrayAdapter listAdapter = new ArrayAdapter<String>(act, android.R.layout.select_dialog_item, android.R.id.text1, presets) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                try {
                    tv.setText(presets.get(position));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return view;
            }
        };

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(act);
        builder.setTitle(AppResources.StringRes.menu_campresets);
        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (camInCtx != null) {
                    if (camInCtx.isPresetsCapable()) {
                        camInCtx.movePTZPreset(which);
                    }
                }
            }
        });
        builder.create().show();

    }

}
