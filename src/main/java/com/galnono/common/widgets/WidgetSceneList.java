/*
 * Shows a scene device as a list row with its name, icon and a launch button. The launch button
 * runs the scene through ActionLauncher, first asking in a dialog when IHMain's mConfirmScene flag
 * is set. The parent's configuration menu and detail map are extended here: a menu item to write
 * an NFC tag in kiosk mode, a menu item to add a home-screen shortcut, and relative times for the
 * last launch and last change. The three changeIcons overloads all target the row's single
 * device_icon view.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppParameters;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.NfcWriteActivity;
import com.galnono.common.activities.CreateSceneShortcutActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.ActionLauncher;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.Task;
import com.galnono.common.devices.DevScene;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * IH list widget implementation: scene.
 */
public class WidgetSceneList extends IHWidget
{
    /**
     * Log tag, used only when dismissing the confirmation dialog fails.
     */
    private static final String TAG = "IH_WidgetSceneList" ;

    public WidgetSceneList(Context context) {
        super(context);
    }

    public WidgetSceneList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Update the widget from the current associated device.
     */
    @Override
    public void updateWidget()
    {		
        // Scenes carry no state to show here, so the update is just the shared UI refresh.
        updateUIElements();
    }
    
    /**
     * Init the widget.
     */
    @Override
    public void setupWidget()
    {		
        // Assumes mDevice is set before setup; the name is written here once, not in updateWidget.
        TextView devname = (TextView) findViewById(AppResources.IdRes.device_name);	
        devname.setText(mDevice.getName());
        // Refreshes the shared UI elements before the button listener is attached.
        updateWidget();
        Button launchButton = (Button) findViewById(AppResources.IdRes.launchButton);
        launchButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v)
            {
                // Casts without a check, so a device that is not a DevScene throws
                // ClassCastException on click. The reference is final so the inner Task classes
                // can capture it.
                final DevScene ds = (DevScene) mDevice;

                // Confirmation message
                if(mDevice.getConnector().getIHMain().mConfirmScene)
                {
                    Context context = getContext();
                    // The dialog is built on the activity held by IHMain, while its strings come
                    // from the widget's own context.
                    AlertDialog.Builder confirmationPopup = new AlertDialog.Builder(mDevice.getConnector().getIHMain().mDetailedHAActivity);
                    confirmationPopup
                            .setMessage(context.getString(AppResources.StringRes.msg_confirmscene_message, ds.getName()))
                            .setCancelable(false)
                            .setIcon(AppResources.DrawableRes.ic_help_outline_black_48dp)
                            .setTitle(context.getString(AppResources.StringRes.msg_confirmscene_title))
                            .setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,int id)
                                {
                                    try
                                    {
                                        // A failed dismissal is only logged, so the scene is still
                                        // launched afterwards.
                                        dialog.cancel();
                                    }
                                    catch(Exception ex)
                                    {
                                        IHUtils.logWarningWithThrowable(TAG, "Could not dismiss dialog", ex);
                                    }
                                    // ActionLauncher runs the Task, whose boolean result comes
                                    // from launchSceneFromUI.
                                    ActionLauncher.launchAction(new Task()
                                    {
                                        public boolean runTask()
                                        {
                                            return ds.launchSceneFromUI();
                                        }
                                    });
                                    // The toast appears as soon as the task is handed over,
                                    // whatever the launch's result.
                                    Toast.makeText(
                                            getContext(),
                                            getContext().getString(AppResources.StringRes.toast_scene, mDevice.getName()),
                                            Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(context.getString(android.R.string.no), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,int id)
                                {
                                    dialog.cancel();
                                }
                            });

                    // create an alert dialog
                    AlertDialog alert = confirmationPopup.create();
                    // Because setCancelable(false) was set, only the Yes or No button closes the
                    // dialog.
                    alert.show();
                }
                else
                {
                    // Without confirmation the scene launches at once, with the same task and
                    // toast as the Yes button.
                    ActionLauncher.launchAction(new Task()
                    {
                        public boolean runTask()
                        {
                            return ds.launchSceneFromUI();
                        }
                    });
                    Toast.makeText(
                            getContext(),
                            getContext().getString(AppResources.StringRes.toast_scene, mDevice.getName()),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // Items are appended after whatever the parent already returned.
        List<DialogItem> list = super.getConfigurationMenuItems();
        // The NFC tag item exists only while kiosk mode is enabled.
        if (AppParameters.kioskModeEnabled) {
            list.add(new IconItem(){
                @Override
                public String getName(Context context) {
                    return context.getString(AppResources.StringRes.nfc_configuretag);
                }
                @Override
                public boolean onClick(IHDevActivity activity, View view) {
                    Intent intentNfc = new Intent(activity, NfcWriteActivity.class);
                    // The extras give NfcWriteActivity an action type and the device's unique id.
                    intentNfc.putExtra("actiontype", 1);
                    intentNfc.putExtra("actionuid", mDevice.getUniqueId());
                    activity.startActivity(intentNfc);
                    return true;
                }
                @Override
                public int getIconResource() {
                    return AppResources.DrawableRes.ic_nfc_black_48dp;
                }
            });
        }
        list.add(new IconItem(){
            @Override
            public String getName(Context context) {
                return context.getString(AppResources.StringRes.menu_addshortcut);
            }
            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                // A null intent means no shortcut is sent, yet the item still reports the click as
                // handled.
                Intent shortcutIntent = CreateSceneShortcutActivity.createSceneShortcutIntent(activity, (DevScene) mDevice);
                if (shortcutIntent != null) {
                    // The shortcut goes out as a broadcast using the launcher's install-shortcut
                    // action.
                    shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    activity.getApplicationContext().sendBroadcast(shortcutIntent);
                }
                return true;
            }
            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_get_app_black_48dp;
            }
        });
        return list;
    }

    /**
     * Get device-specific details.
     * @return LinkedHashMap<String, String> The list of extra device details
     */
    @Override
    public LinkedHashMap<String, String> getCustomDetails()
    {
        // Starts from the parent's details; because the map is a LinkedHashMap, the last-launch
        // entry is listed before the last-change entry.
        LinkedHashMap<String, String> details = super.getCustomDetails();

        // Additional details
        Date dte = ((DevScene) mDevice).getLastLaunch();
        if (dte != null) {
            // Times are formatted relative to now at a minimum resolution of one second. Dates
            // older than one day switch to an absolute form, and abbreviated relative units are
            // used.
            String strDate = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), dte.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
            details.put(getResources().getString(AppResources.StringRes.menu_lastlaunch), strDate);
        }
        dte = mDevice.getLastChanged();
        if (dte != null) {
            String strDate = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), dte.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
            details.put(getResources().getString(AppResources.StringRes.menu_lastchange), strDate);
        }

        return details;
    }

    /**
     * Override default icon setting for this widget type:
     * modify the icon element reference
     * @param bmp Icon bitmap to set
     * @param toDisplay Icon state index; only 0 is handled
     */
    @Override
    public void changeIcons(Bitmap bmp, int toDisplay) {
        // A list row has a single icon view, so bitmaps for any other state index are ignored.
        if (toDisplay == 0) {
            ImageView devIc = (ImageView) findViewById(AppResources.IdRes.device_icon);
            devIc.setImageBitmap(bmp);
        }
    }

    /**
     * Override default icon setting for this widget type:
     * modify the icon element reference
     * @param icon Icon resource to set
     */
    @Override
    public void changeIcons(int icon) {
        ImageView devIc = (ImageView) findViewById(AppResources.IdRes.device_icon);
        // IHMain.listIcon maps the icon index to a drawable resource for state 0.
        devIc.setImageResource(IHMain.listIcon(icon, 0));
    }

    /**
     * Override default icon setting for this widget type:
     * modify the icon element reference
     * @param url Icon url to set
     */
    @Override
    public void changeIcons(String url) {
        ImageView devIc = (ImageView) findViewById(AppResources.IdRes.device_icon);
        // A target width of 0 lets Picasso scale the image to computeHeight() while keeping its
        // aspect ratio.
        Picasso.with(getContext()).load(url).resize(0, computeHeight()).into(devIc);
    }

    /**
     * Get the default icon index for this widget type.
     * @return Default icon resource index
     */
    @Override
    protected int getDefaultIconIdx()
    {
        // The default is the scene list icon from the icon set currently in use.
        return mIHm.mCurIcons.DEV_SCENE.list;
    }
}
