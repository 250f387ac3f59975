/*
 * Shows a group's icon, or a live camera snapshot while a camera is bound, and supplies the menu
 * items offered for the group. The cameraAttached flag drives everything: setCamera2 sets it and
 * shows a progress placeholder, setImage draws incoming frames only while it is set, and
 * launchRequest clears it, stops refreshing and falls back to updateIcon. updateIcon picks the
 * static icon from default preferences keyed by the group's unique id, so setGroup must be called
 * before any icon or menu work. The configuration items write those same keys, and the
 * hide-global-actions toggle pushes its change to the enclosing GroupedDevicesView.
 */
package com.galnono.common.groups;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import com.galnono.common.DetailedHAActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.DialogItemAdapter;
import com.galnono.common.menu.IconCheckableItem;
import com.galnono.common.menu.IconItem;
import com.galnono.common.camera.CameraSnapActivity;
import com.galnono.common.camera.CameraUtils;
import com.galnono.common.camera.SnapImageView;
import com.galnono.common.common.IHApplication;
import com.galnono.common.conf.GroupIconChooserDialog;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.AppParameters;
import com.galnono.common.IHUtils;
import com.galnono.common.AppResources;
import com.galnono.common.widgets.GroupDetailsDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Group image view, optionally showing a camera snapshot.
 */

public class GroupImageView extends SnapImageView implements View.OnClickListener {

    /**
     * True while a camera is bound; it decides whether frames, clicks and refreshing are honoured
     * or the static icon is shown.
     */
    private boolean cameraAttached;

    public GroupImageView(Context context) {
        super(context);
        // Each constructor registers the view as its own click listener so onClick can open the
        // camera.
        setOnClickListener(this);

    }

    public GroupImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public GroupImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
    }

    /**
     * The camera is set through setCameraSource with no snapshot activity; if the flag was already
     * set, launchRequest clears it, stops refreshing and redraws the static icon, then the
     * placeholder is shown and the flag is set last so later frames are accepted.
     */
    public void setCamera2(DevCamera camera, Boolean usePtz2) {
        setCameraSource(camera, usePtz2, (CameraSnapActivity) null);
        if(this.cameraAttached)
            launchRequest();
        showProgress();
        this.cameraAttached = true;
    }

    /**
     * The flag is cleared before updateIcon so that call skips its camera branch and only draws
     * the static icon.
     */
    public void launchRequest() {
        cameraAttached = false;
        stopRefreshing();
        updateIcon();
    }

    @Override
    public void setImage(Bitmap image) {
        // A null frame while bound keeps the progress placeholder up; any frame arriving after the
        // camera is detached restores the static icon instead of being drawn.
        if(image == null || !this.cameraAttached) {
        	if(cameraAttached)
        		showProgress();
            else updateIcon();
        } else {
        	setImageBitmap(image);
            hideProgress();
        }
    }
    
    private void showProgress() {
    	// Show progress.
        View progressView = ((View)this.getParent()).findViewById(AppResources.IdRes.icon_progress);
        if(progressView != null) progressView.setVisibility(View.VISIBLE);
        this.setImageResource(AppResources.DrawableRes.room_camera); // Default image during loading.
    }
    
    private void hideProgress() {
        View progressView = ((View)this.getParent()).findViewById(AppResources.IdRes.icon_progress);
        if(progressView != null) progressView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void startRefreshing() {
        // The handler check makes repeated calls post refreshRunnable only once, and nothing is
        // posted while no camera is bound.
        if(this.handler == null && this.cameraAttached) {
            this.handler = new Handler();
            this.handler.post(this.refreshRunnable);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching to a window resumes refreshing for a bound camera, otherwise redraws the
        // static icon.
        if(this.cameraAttached)
            startRefreshing();
        else updateIcon();
    }

    @Override
    public void onClick(View v) {
        if(cameraAttached) {
        	Intent clickIntent;
        	// A null intent from CameraUtils means nothing is started; starting goes through the
        	// main detailed activity and any failure is logged rather than rethrown.
        	clickIntent = CameraUtils.createCameraIntent(this.getContext(), this.camera);
            if(clickIntent != null) {
                IHApplication app = (IHApplication)this.getContext().getApplicationContext();
                try {
                    app.getIHMain().mDetailedHAActivity.startActivity(clickIntent);
                } catch(Exception e) {
                    e.printStackTrace();
                    IHUtils.logWarningWithThrowable("IH_GroupImageView", "Error starting cam intent", e);
                }
            }
        }
    }

    // -- Group --------------------------------------------------------------------------------------

    private void setDefaultIcon() {
        // Needs group to be set; the id comparison ignores case, and every other group gets
        // room_default.
        if(group.getUniqueId().equalsIgnoreCase("IH_1_G_1"))
            setImageResource(AppResources.DrawableRes.favorite);
        else setImageResource(AppResources.DrawableRes.room_default);
    }

    private IHGroup group;

    public void setGroup(IHGroup group) { this.group = group; }
    public IHGroup getGroup() { return this.group; }

    // ---------------------------------------------------------------------------------------------

    public List<DialogItem> getRootMenuItems() {
        // Details is always first; configuration is added only when AppParameters reports the
        // configuration as not locked, so a locked setup gets a one-item list.
        List<DialogItem> list = new ArrayList<>();

        // -- Details -----------------------------------------------------------------------------

        DialogItem dInfo = new IconItem() {
            @Override
            public String getName(Context context) { return context.getString(AppResources.StringRes.menu_details); }

            @Override
            public boolean onClick(IHDevActivity act, View view) {
                // The clicked view is cast back to GroupImageView to read its group, so these
                // items only work when attached to such a view.
                GroupDetailsDialog devDetDialog = new GroupDetailsDialog(act, ((GroupImageView)view).getGroup());
                devDetDialog.show();
                return true;
            }

            @Override
            public int getIconResource() { return AppResources.DrawableRes.ic_info_outline_black_48dp; }
        };
        list.add(dInfo);

        // -- Configuration -----------------------------------------------------------------------

        if(!AppParameters.isConfigLocked(this.getContext())) {
            DialogItem dConf = new IconItem() {

                @Override
                public String getName(Context context) {
                    return context.getString(AppResources.StringRes.menu_configuration_right);
                }

                @Override
                public boolean onClick(IHDevActivity act, View view) {
                    // The submenu items are wrapped in a DialogItemAdapter that serves as both
                    // adapter and click listener, and the builder is passed to
                    // IHUtils.setDialogMargins with 16 and 10.
                    List<DialogItem> items = GroupImageView.this.getConfigurationMenuItems();
                    DialogItemAdapter dad = new DialogItemAdapter(view, act, items);
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(act);

                    alertBuilder.setTitle(AppResources.StringRes.menu_configuration).setAdapter(dad, dad);
                    IHUtils.setDialogMargins(alertBuilder, 16, 10);
                    return true;
                }

                @Override
                public int getIconResource() { return AppResources.DrawableRes.ic_settings_black_48dp; }
            };
            list.add(dConf);
        }

        return list;
    }

    public List<DialogItem> getConfigurationMenuItems() {
        // Returns, in order, change icon, camera as icon and hide global actions.
        List<DialogItem> items = new ArrayList<>();

        // -- Image -------------------------------------------------------------------------------

        DialogItem imgConfItem = new IconItem() {

            @Override
            public String getName(Context context) { return context.getString(AppResources.StringRes.menu_changeicon); }

            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                // Choose icon.
                GroupIconChooserDialog d = new GroupIconChooserDialog((DetailedHAActivity)activity, (GroupImageView)view);
                d.show();
                return true;
            }

            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_image_black_48dp;
            }
        };
        items.add(imgConfItem);

        // -- Camera ------------------------------------------------------------------------------

        DialogItem camConfItem = new IconItem() {

            @Override
            public String getName(Context context) { return context.getString(AppResources.StringRes.menu_camasgroupicon); }

            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(AppResources.StringRes.menu_choosecamera);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                List<IHDevice> cameraList = ((IHApplication)activity.getApplication()).getIHMain()
                        .getDevicesByType(2, false);
                // Names and cameras are filled in parallel so the index the dialog reports in
                // which picks the matching DevCamera; every device returned is cast to DevCamera.
                String[] values = new String[cameraList.size()];
                final DevCamera[] cameras = new DevCamera[cameraList.size()];
                int selected = -1;
                int i = 0;
                for(IHDevice c: cameraList) {
                    values[i] = c.getName();
                    cameras[i] = (DevCamera)c;
                    // The row whose unique id equals the stored "<groupId>_CAM" value, ignoring
                    // case, is pre-checked; with no stored value selected stays -1 and no row is
                    // checked.
                    if(prefs.getString(GroupImageView.this.group.getUniqueId()+"_CAM", "").equalsIgnoreCase(c.getUniqueId())) // Pre-select
                        selected = i;
                    i++;
                }
                builder.setSingleChoiceItems(values, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking a row binds that camera via CameraUtils with true; Reset clears
                        // the binding instead, and both close the dialog.
                        CameraUtils.bindImageCamera(activity, GroupImageView.this, cameras[which], true);
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(AppResources.StringRes.menu_reset, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CameraUtils.clearImageCamera(activity, GroupImageView.this);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(AppResources.StringRes.menu_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
                });
                builder.create().show();
                return true;
            }

            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_videocam_black_48dp;
            }
        };
        items.add(camConfItem);

        // -- Hide Global Actions -----------------------------------------------------------------

        DialogItem hideglobalconfItem = new IconCheckableItem() {
            @Override
            public String getName(Context context) { return context.getString(AppResources.StringRes.menu_hideglobalactions); }

            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                GroupImageView giv = (GroupImageView) view;
                // Flips the stored "<groupId>_HIDDEN_GLOB_ACT" flag, e.g. false becomes true, and
                // commit writes it synchronously so the refresh below reads the new value.
                boolean hidden = prefs.getBoolean(giv.getGroup().getUniqueId() + "_HIDDEN_GLOB_ACT", false);
                SharedPreferences.Editor edit = prefs.edit();
                if (hidden) edit.putBoolean(giv.getGroup().getUniqueId() + "_HIDDEN_GLOB_ACT", false);
                else edit.putBoolean(giv.getGroup().getUniqueId() + "_HIDDEN_GLOB_ACT", true);
                edit.commit();
                // The enclosing GroupedDevicesView is looked for three parents up; if the
                // hierarchy differs, the flag is still saved but the buttons change only on the
                // next updateSwitchButtons call.
                ViewParent p1 = view.getParent();
                if (p1 != null) {
                    ViewParent p2 = p1.getParent();
                    if (p2 != null) {
                        ViewParent p3 = p2.getParent();
                        if (p3 != null && (p3 instanceof GroupedDevicesView))
                            ((GroupedDevicesView) p3).updateSwitchButtons();
                    }
                }
                return true;
            }

            @Override
            public boolean isChecked(Context context, View view) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                GroupImageView giv = (GroupImageView)view;
                // The check mark reads the same key the click toggles, defaulting to unchecked.
                return prefs.getBoolean(giv.getGroup().getUniqueId() + "_HIDDEN_GLOB_ACT", false);
            }

            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_info_outline_black_48dp;
            }
        };
        items.add(hideglobalconfItem);

        return items;
    }

    // ---------------------------------------------------------------------------------------------

    public void updateIcon() {
        // A bound camera is detached and its "<groupId>_CAM" entry removed, so the static icon
        // takes over and that camera is no longer pre-checked in the chooser.
        if(this.cameraAttached) {
            launchRequest();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(this.group.getUniqueId()+"_CAM");
            editor.commit();
        }

        hideProgress();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // "<groupId>_CUSTICON" selects the icon: -1 or no entry gives the default, -2 loads a
        // saved bitmap with index 0 and falls back to the default if none loads, and any other
        // value indexes GroupIconChooserDialog.roomIcons, so it must be a valid index, e.g. 3
        // gives roomIcons[3].
        int restoredIndex = prefs.getInt(this.group.getUniqueId()+"_CUSTICON", -1);
        switch(restoredIndex) {
            case -1:
                setDefaultIcon();
                break;
            case -2:
                Bitmap customIcon = IHUtils.loadCustomIcon(this.getContext(), this.group.getUniqueId(), 0);
                if(customIcon != null) this.setImageBitmap(customIcon);
                else setDefaultIcon();
                break;
            default:
                this.setImageResource(GroupIconChooserDialog.roomIcons[restoredIndex]);
                break;
        }
    }
}
