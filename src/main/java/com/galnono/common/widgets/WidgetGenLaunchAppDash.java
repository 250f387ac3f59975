/*
 * A dashboard widget that launches another installed app. setupWidget reads the app name and
 * package from the params, resolves the package's launch intent and adds the package to the kiosk
 * whitelist. It then labels the widget and installs a click listener that, after optional
 * confirmation, starts that intent. If starting fails it logs the error and shows a toast.
 * configure lists launcher activities sorted by label in a dialog showing each label and icon.
 * Picking one stores its name and package in mParams and saves and reloads the dash definitions.
 * The action text and icon can be customized; the default icon is the app's own icon when the
 * launch intent is known.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Widget that launches a third party app.
 */
public class WidgetGenLaunchAppDash extends IHDashGenericWidget implements ICustomizableActionText, ICustomizableIcon,
        IWidgetConfigurable {

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_gen_launchapp_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_gen_launchapp_dash_desc;

    private static final String TAG = "IH_WidgetGenLaunchAppDash";

    /**
     * Param keys for the chosen app's display label and package name; both must be set for the
     * widget to do anything.
     */
    private static final String PARAM_APPNAME = "appname";
    private static final String PARAM_APPPKG = "apppkg";

    private String mAppName;
    private String mAppPkg;
    /**
     * Launch intent for mAppPkg, null when the params are missing or the package manager finds no
     * launch intent for the package.
     */
    private Intent launchApp;


    public WidgetGenLaunchAppDash(Context context) {
        this(context, null);
    }

    public WidgetGenLaunchAppDash(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAppName    = null;
        mAppPkg     = null;
        launchApp = null;
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // Both params are needed; with only one of them set, nothing is resolved and setup returns
        // below.
        if (mParams.get(PARAM_APPNAME) != null && mParams.get(PARAM_APPPKG) != null) {
            mAppName = mParams.get(PARAM_APPNAME);
            mAppPkg = mParams.get(PARAM_APPPKG);
            launchApp = activity.getPackageManager().getLaunchIntentForPackage(mAppPkg);
            // The package is whitelisted even when no launch intent was found for it.
            mIHm.kioskAddWhitelist(mAppPkg);
        }

        TextView  tv = (TextView)  findViewById(AppResources.IdRes.goto_text);
        ImageView iv = (ImageView) findViewById(AppResources.IdRes.icon);


        // Do nothing in demo mode, or if the views or the launch intent are missing
        if (isDemoMode() || tv == null || iv == null || launchApp == null) {
            // Returning here also skips the "action-text" override at the end of this method.
            return;
        }

        try {
            tv.setText(mAppName);
            updateUIElements();

            setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    askConfirmationIfNeeded(new IDashAction() {
                    @Override
                    public void performAction() {
                        // The action is counted only once the launch is confirmed.
                        trackWidgetAction();
                        try {
                            // Starting can throw, for example when the app was removed after
                            // setup; the error is logged and the user gets a toast instead of a
                            // crash.
                            activity.startActivity(launchApp);
                        } catch (Exception e) {
                            IHUtils.logErrorWithThrowable(TAG, "Could not start third party activity", e);
                            Toast.makeText(activity, AppResources.StringRes.error_launchthirdapp, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void cancelAction() {

                    }
                });

                }
            });
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "App not found", e);
        }

        // Applied after the app name is set, so a custom text replaces it.
        if (mParams.get("action-text") != null) {
            changeActionText(mParams.get("action-text"));
        }
    }

    @Override
    public void updateWidget() {

    }

    /* ************************************************************************************
     * START: Configuration functions
     */

    /**
     * Add app choice menu item to the generic widget config menu items.
     * @return    List of config menu items for this widget.
     */
    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // Starts from the generic widget items and appends a single app-choice item that opens
        // configure.
        List<DialogItem> items = super.getConfigurationMenuItems();

        // Choose app to launch.
        items.add(new IconItem() {
            @Override
            public String getName(Context context) {
                return context.getString(AppResources.StringRes.menu_chooseapp);
            }

            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                configure();
                return true;
            }

            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_folder_black_48dp;
            }
        });
        return items;
    }

    /**
     * Configure widget (displays installed app choice).
     */
    @Override
    public void configure() {

        final ArrayList<PInfo> apps = getInstalledApps();
        // Sorting uses PInfo.compareTo, so the list is ordered by label ignoring case; the names
        // array, the adapter positions and the click index "which" all refer to this sorted list.
        Collections.sort(apps);

        String array[] = new String[apps.size()];
        int i = 0;
        for (PInfo dp : apps) {
            array[i] = dp.getName();
            i++;
        }

        // The adapter is given the names array, but getView below sets each row's text and icon
        // from the apps list itself.
        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(activity,
                AppResources.LayoutRes.dep_selectlist,
                android.R.id.text1,
                array) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = convertView;

                // A recycled row is reused as it is; only a null convertView is inflated through
                // the superclass.
                if (view == null) {
                    view = super.getView(position, convertView, parent);
                }

                TextView txt = (TextView) view.findViewById(android.R.id.text1);
                ImageView icon = (ImageView) view.findViewById(android.R.id.icon);

                // Text and icon are set for every position, so recycled rows show the right app; a
                // missing view or a failing label or icon load is logged and the row is still
                // returned.
                try {
                    txt.setText(apps.get(position).getName());
                    icon.setImageDrawable(apps.get(position).getIcon());
                } catch (Exception e) {
                    // Don't crash if the app view cannot be displayed.
                    e.printStackTrace();
                    IHUtils.logWarningWithThrowable(TAG, "Error while displaying app view", e);
                }

                return view;
            }
        };



        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setTitle(AppResources.StringRes.menu_chooseapp)
                .setIcon(AppResources.DrawableRes.ic_folder_black_48dp)
                .setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice goes into mParams, and saveAndReloadDashDefs persists it and
                        // rebuilds the widgets.
                        mParams.put(PARAM_APPNAME, apps.get(which).getName());
                        mParams.put(PARAM_APPPKG, apps.get(which).getPackage());
                        saveAndReloadDashDefs();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton( AppResources.StringRes.menu_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }) ;

        builder.create().show();

    }


    /**
     * Wraps a ResolveInfo; a null info gives an empty name and package and a null icon. The label
     * and icon are loaded from the PackageManager on each call, so sorting loads labels
     * repeatedly. compareTo casts its argument, so comparing with anything but a PInfo throws
     * ClassCastException.
     */
    class PInfo implements Comparable<Object> {
        private ResolveInfo info = null;

        @Override
        public int compareTo(Object arg0) {
            PInfo ai2 = (PInfo) arg0;
            return this.getName().compareToIgnoreCase(ai2.getName());
        }

        public String getName() {
            return this.info != null ? this.info.loadLabel(activity.getPackageManager()).toString() : "";
        }

        public String getPackage() {
            return this.info != null ? this.info.activityInfo.packageName : "";
        }

        public Drawable getIcon() {
            return this.info != null ? this.info.loadIcon(activity.getPackageManager()) : null;
        }
    }

    /**
     * Get list of apps installed on device.
     * @return    List of installed apps.
     */
    private ArrayList<PInfo> getInstalledApps() {
        ArrayList<PInfo> installedApps = new ArrayList<PInfo>();
        // ACTION_MAIN with CATEGORY_LAUNCHER matches activities shown in the launcher;
        // queryIntentActivities returns one entry per activity, so an app with two launcher
        // activities is listed twice.
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        final List<ResolveInfo> pkgAppsList = activity.getPackageManager().queryIntentActivities(mainIntent, 0);

        for (ResolveInfo resInfo : pkgAppsList) {
            PInfo info = new PInfo();
            info.info = resInfo;
            installedApps.add(info);
        }

        return installedApps;
    }


    /**
     * Change Action Text of the current widget.
     * @param txt    Text to set.
     */
    @Override
    public void changeActionText(String txt) {
        TextView tv = (TextView) findViewById(AppResources.IdRes.goto_text);
        if (tv != null && txt != null) {
            tv.setText(txt);
        }
    }

    /**
     * Set Default Action Text for the widget.
     */
    @Override
    public void changeActionTextDefault() {
        // mAppName is null when no app is configured, and changeActionText then keeps the current
        // text.
        changeActionText(mAppName);
    }

    /**
     * Change Icon of the current widget.
     * @param uri    Icon URI to get the icon from.
     * @param defaultRes    Icon resource index; the URI is only loaded when it is 0.
     */
    @Override
    public void changeIcons(Uri uri, int defaultRes) {
        // Returns early when the icon is the same as before, so the image is not reloaded.
        if (iconUnChanged(uri, defaultRes)) {
            return;
        }

        ImageView iw = (ImageView) findViewById(AppResources.IdRes.icon);
        if (iw != null) {
            // Only a zero index loads the URI; any non-zero index leaves the image untouched here.
            if (defaultRes == 0) {
                mIHm.getDashIconsPicassoDownloader().load(uri).noFade().into(iw);
            }
        }
    }

    /**
     * Change Icon of the current widget.
     * @param defaultRes    Dash icon index to load.
     */
    @Override
    public void changeIcons(int defaultRes) {
        if (iconUnChanged(defaultRes)) {
            return;
        }

        ImageView iw = (ImageView) findViewById(AppResources.IdRes.icon);
        if (iw != null) {
            // The index is resolved through IHMain.dashIcon and loaded with Picasso without a
            // fade-in.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(defaultRes, 0)).noFade().into(iw);
        }
    }

    /**
     * Change icon to default icon.
     */
    @Override
    public void changeIconDefault() {
        try {
            ImageView iw = (ImageView) findViewById(AppResources.IdRes.icon);
            // With a resolved launch intent the app's own activity icon is shown; otherwise the
            // GEN_LAUNCHAPP icon of the current set is used.
            if (iw != null && activity != null && launchApp != null) {
                iw.setImageDrawable(activity.getPackageManager().getActivityIcon(launchApp));
            } else if (iw != null) {
                iw.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.GEN_LAUNCHAPP.dash, 0));
            }
        } catch (PackageManager.NameNotFoundException e) {
            IHUtils.logErrorWithThrowable(TAG, "App not found", e);
        }
    }

    /**
     * Indicate that this widget can perform an action.
     * @return    True if widget can perform action.
     */
    @Override
    public boolean isActionWidget() {
        return true;
    }
}
