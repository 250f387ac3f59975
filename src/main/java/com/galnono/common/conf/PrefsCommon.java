/*
 * Static helpers that bind Android preference screens to the application's IHMain object. Each
 * setup method looks preferences up by key, so it must run after the screen's XML has been
 * inflated. They then fill list entries from live groups, devices, dashboard definitions and
 * connectors, and attach listeners. Those listeners forward changes to IHMain, call
 * IHMain.setPrefsDirty, record analytics, or open dialogs. State is shared through the default
 * SharedPreferences, the private "DASH" store and AppParameters. clearConnectorsList empties the
 * category that populateConnectorsList appends to, so refreshing the connector rows needs a clear
 * before each repopulation.
 */
package com.galnono.common.conf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashreport.client.CrashReporter;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.AccountPicker;
import com.galnono.common.AppParameters;
import com.galnono.common.R;
import com.galnono.common.Utils;
import com.galnono.common.activities.UploadConfActivityHAPI;
import com.galnono.common.activities.KioskLauncherActivity;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.LiteVersionDialog;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.dashboards.DashStaticDef;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.license.LicenseManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds no fields: every method receives the context, preference manager, activity or IHMain it
 * works on as a parameter, so calls from different screens share nothing except the stored
 * preferences.
 */
public class PrefsCommon {

    /**
     * Initialize all preferences.
     *
     * @param screen Screen to init
     */
    public static void initPreferences(PreferenceScreen screen,
                                       PreferenceManager prefMgr,
                                       final Context context,
                                       final IHMain main,
                                       final Activity activity) {

        // The port field is the one lookup here guarded against null, so screens without it still
        // initialise. TYPE_CLASS_NUMBER makes the soft keyboard offer digits, while the value is
        // still stored as a string.
        EditTextPreference httpsrvport = (EditTextPreference) prefMgr.findPreference("APIHTTPSERVER_PORT");
        if (httpsrvport != null) {
            httpsrvport.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        CheckBoxPreference enable = (CheckBoxPreference) prefMgr.findPreference("APIHTTPSERVER_ENABLE");
        // In lite mode the warning text is appended to the summary already set on the preference,
        // so the row reads as the normal summary followed by the warning.
        if (!LicenseManager.getInstance().isFullVersion()) {
            enable.setSummary(enable.getSummary() + context.getString(R.string.liteversion_prefwarning));
        }
        // A CheckBoxPreference delivers a Boolean, so newValue.toString() is "true" or "false".
        // The string compare starts the API HTTP server on "true" and stops it otherwise, then
        // returns true so the framework stores the new state.
        enable.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AnalyticsTracker.getInstance().trackHttpServer(newValue.toString());
                if ("true".equals(newValue.toString()))
                    main.startApiHTTPServer();
                else
                    main.stopApiHTTPServer();

                return true;
            }
        });

        // The chosen entry value is handed as a string straight to main.initializeThreadPool, so
        // the pool is rebuilt as soon as the user picks a level.
        ListPreference threadLevel = (ListPreference) prefMgr.findPreference("THREADING_LEVEL");
        threadLevel.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                main.initializeThreadPool(newValue.toString());
                return true;
            }
        });

        CheckBoxPreference statusbar = (CheckBoxPreference) prefMgr.findPreference("STATUSBAR_DISPLAYED");
        statusbar.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AnalyticsTracker.getInstance().trackStatusBar(newValue.toString());
                // setPrefsDirty(true, context) is the same flag the other display-affecting
                // listeners in this class raise, telling IHMain that stored preferences have
                // changed.
                IHMain.setPrefsDirty(true,context);
                return true;
            }
        });
        // Values and display names come from two parallel resource arrays. The loop finds the
        // index whose value matches the stored one, ignoring case, and shows the name at that
        // index; a stored value equal to values[2] yields names[2]. With no match the summary is
        // left as it was. The arrays are final so the listener below can reuse them.
        final String[] orientationValues =
                context.getResources().getStringArray(R.array.pref_apporientation_values);
        final String[] orientationNames =
                context.getResources().getStringArray(R.array.pref_apporientation_entries);
        final ListPreference orientationPref = (ListPreference) prefMgr.findPreference("APP_ORIENTATION");
        for (int i = 0; i < orientationValues.length; i++) {
            if (orientationValues[i].equalsIgnoreCase(orientationPref.getValue()))
                orientationPref.setSummary(orientationNames[i]);
        }
        orientationPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AnalyticsTracker.getInstance().trackDisplayMode(newValue.toString());
                IHMain.setPrefsDirty(true, context);
                // newValue is used instead of getValue() because onPreferenceChange runs before
                // the preference stores the new value, so getValue() would still return the old
                // selection.
                for (int i = 0; i < orientationValues.length; i++) {
                    if (orientationValues[i].equalsIgnoreCase(newValue.toString()))
                        orientationPref.setSummary(orientationNames[i]);
                }
                return true;
            }
        });


        // Unlike orientation, the launch-view list is optional: every step, including its summary
        // lookup and listener, is skipped when the key is absent.
        final ListPreference launchviewPref = (ListPreference) prefMgr.findPreference("APP_LAUNCHVIEW");
        if (launchviewPref != null) {
            final String[] launchviewValues =
                    context.getResources().getStringArray(R.array.pref_launchview_values);
            final String[] launchviewNames =
                    context.getResources().getStringArray(R.array.pref_launchview_entries);
            for (int i = 0; i < launchviewValues.length; i++) {
                if (launchviewValues[i].equalsIgnoreCase(launchviewPref.getValue()))
                    launchviewPref.setSummary(launchviewNames[i]);
            }
            launchviewPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    IHMain.setPrefsDirty(true, context);
                    for (int i = 0; i < launchviewValues.length; i++) {
                        if (launchviewValues[i].equalsIgnoreCase(newValue.toString()))
                            launchviewPref.setSummary(launchviewNames[i]);
                    }
                    return true;
                }
            });
        }

        // --- Configuration ---
        PreferenceCategory prefConfiguration = (PreferenceCategory) prefMgr
                .findPreference("prefs_configuration");
        // Remove this preference if necessary
        PreferenceCategory prefNavigation = (PreferenceCategory) prefMgr
                .findPreference("prefs_display");
        ListPreference localSSIDPref1 = (ListPreference) prefMgr.findPreference("LOCAL_SSID");
        EditTextPreference localSSIDPref2 = (EditTextPreference) prefMgr.findPreference("LOCAL_SSID2");

        // With GET_ACCOUNTS granted, an account chooser limited to "com.google" accounts is
        // launched; the chosen account returns to the activity's onActivityResult under request
        // code 193. Without the permission, forceCrash runs at once with a null email, so no email
        // is stored.
        Preference forcesend = prefMgr.findPreference("prefs_acrasend");
        forcesend.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Utils.logDebug("IH_PrefsCommon", "Selecting email account");

                if (context.checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    Intent pickerIntent = AccountPicker.newChooseAccountIntent(null, null,
                            new String[]{"com.google"}, true,
                            context.getString(R.string.crash_accountpick), null, null, null);
                    activity.startActivityForResult(pickerIntent, 193);
                } else {
                    forceCrash(context, null);
                }

                return true;
            }
        });

        Preference ssidpref = prefMgr.findPreference("prefs_ssid");

        ssidpref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The SSID dialog is built on the activity rather than the plain context, since a
                // dialog needs a window to attach to.
                new MainSsidDialog(activity).show();
                return true;
            }
        });


        ListPreference appTheme = (ListPreference) prefMgr.findPreference("APP_THEME");
        appTheme.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Theme and language changes share the restart dialog. Returning true stores the
                // new value whether the user restarts now or cancels.
                showRestartDialog(context);
                AnalyticsTracker.getInstance().trackThemeChange(newValue.toString());
                return true;
            }
        });

        ListPreference appIconset = (ListPreference) prefMgr.findPreference("APP_ICONSET");
        // The icon-set choice is kept only when IHMain.availableIconsets holds more than one set.
        // With zero or one set the preference is removed from the display category, because
        // nothing could be chosen.
        if (IHMain.availableIconsets.size() > 1) {
            appIconset.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    main.setIconSet(newValue.toString());
                    AnalyticsTracker.getInstance().trackIconSetChange(newValue.toString());
                    return true;
                }
            });
        } else {
            prefNavigation.removePreference(appIconset);
        }

        ListPreference appLang = (ListPreference) prefMgr.findPreference("APP_LANGUAGE");
        appLang.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                showRestartDialog(context);
                AnalyticsTracker.getInstance().trackLanguageChange(newValue.toString());
                return true;
            }
        });

        // Declared final so the dialog button handlers below can pass it to showLockConfigDialog,
        // which unchecks it when PIN entry is abandoned.
        final CheckBoxPreference lockconf =
                (CheckBoxPreference) prefMgr.findPreference("LOCK_CONFIG");
        lockconf.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The explanatory dialog appears only when the configuration is not managed and
                // the box is being checked. Unchecking, or any change on a managed configuration,
                // goes straight to the analytics call.
                if (!Utils.isManagedConfig(context) && newValue.equals(Boolean.TRUE)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setIcon(R.drawable.ic_lock_outline_black_48dp);
                    alert.setTitle(R.string.dialog_lockcode_title);
                    alert.setMessage(R.string.dialog_conflockcode_message);
                    // When an unlock code already exists there are three buttons. Neutral keeps
                    // the existing code, positive opens the PIN dialog to replace it, and negative
                    // clears the stored code with setUnlockCode(null).
                    if (AppParameters.getUnlockCode(context) != null) {
                        alert.setNeutralButton(R.string.dialog_lockcode_reuse, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.setPositiveButton(R.string.dialog_lockcode_define, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showLockConfigDialog(activity, lockconf);
                                dialog.dismiss();
                            }
                        });
                        alert.setNegativeButton(R.string.dialog_lockcode_reset, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppParameters.setUnlockCode(context, null);
                                dialog.dismiss();
                            }
                        });
                    } else {
                        // Without a stored code, positive opens PIN entry, and negative only
                        // dismisses, leaving the box checked with no code set.
                        alert.setPositiveButton(R.string.dialog_lock_code, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showLockConfigDialog(activity, lockconf);
                                dialog.dismiss();
                            }
                        });
                        alert.setNegativeButton(R.string.dialog_lock_normal, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                    }
                    // show() does not block, so the listener returns true right away and the box
                    // is already checked while the dialog is open. Only the PIN dialog's dismiss
                    // handler can revert it.
                    alert.create().show();
                }
                AnalyticsTracker.getInstance().trackLockConf(newValue.toString());
                return true;
            }
        });

        CheckBoxPreference gatracker = (CheckBoxPreference) prefMgr.findPreference("ga.enable");
        gatracker.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The checkbox state is passed as a boolean to the tracker together with the
                // context, so opting in or out takes effect on the spot.
                AnalyticsTracker.getInstance().setAnalyticsEnabled(context, "true".equals(newValue.toString()));
                return true;
            }
        });

        final Preference sendconf = prefMgr.findPreference("prefs_confupload");
        // Configuration upload applies only to managed configurations. Otherwise the row is
        // removed from the configuration category and no click handler is attached.
        if (!Utils.isManagedConfig(context)) {
            prefConfiguration.removePreference(sendconf);
        } else {
            sendconf.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, UploadConfActivityHAPI.class);
                    context.startActivity(intent);
                    return true;
                }
            });
        }

        Preference confexport = prefMgr.findPreference("prefs_confexport");
        confexport.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Export is a full-version feature; lite users see the LiteVersionDialog instead.
                // When write-storage permission is held, the activity is cast to PrefsActivity, so
                // this click works only when initPreferences was given a PrefsActivity.
                if (LicenseManager.getInstance().isFullVersion()) {
                    int hasWriteStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (hasWriteStoragePermission == android.content.pm.PackageManager.PERMISSION_GRANTED)
                        ((PrefsActivity)activity).exportConfig();
                    else {
                        Utils.logInfo("IH_PrefsCommon", "Requestiong permission...");
                        // The permission request is asynchronous, and its answer arrives at the
                        // activity's onRequestPermissionsResult with request code 5215. This click
                        // does not export anything after asking.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                5215);
                    }
                } else {
                    new LiteVersionDialog(context, R.string.liteversion_feature).show();
                }
                return true;
            }
        });
        if (!LicenseManager.getInstance().isFullVersion()) {
            confexport.setSummary(confexport.getSummary() + context.getString(R.string.liteversion_prefwarning));
        }

        CheckBoxPreference confirmScene = (CheckBoxPreference) prefMgr.findPreference("CONFIRM_SCENE");
        confirmScene.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                IHMain.setPrefsDirty(true,context);
                return true;
            }
        });

        // Build hidden groups list
        IHMultiSelectPreference hiddenGroups = (IHMultiSelectPreference) prefMgr.findPreference("HIDDEN_GROUPS");
        // Both arrays are one longer than the group list because slot 0 holds a synthetic "check
        // all" entry with id "IH_CHECK_ALL" and a quoted label. With three groups, the arrays have
        // length 4 and the groups fill slots 1 to 3 in list order.
        List<IHGroup> groups = main.getGroups();

        String[] groupIds = new String[groups.size()+1];
        String[] groupNames = new String[groups.size()+1];
        groupNames[0] = "\""+context.getString(R.string.menu_checkall)+"\"";
        groupIds[0] = "IH_CHECK_ALL";
        int index = 1;
        // Iteration locks the list object itself, so it is protected only against writers that
        // also synchronize on that same list.
        synchronized(groups) {
            for (IHGroup group : groups) {
                IHConnector grpConn = group.getConnector();
                String grpName = group.getName();
                // Appending the connector name in parentheses tells apart groups that share a name
                // on different connectors, giving labels such as "Kitchen (Box1)". Groups with no
                // connector keep their bare name.
                if (grpConn != null)
                    grpName += " (" + grpConn.getName() + ")";
                groupNames[index] = grpName;
                groupIds[index] = group.getUniqueId();
                index++;
            }
        }
        hiddenGroups.setEntries(groupNames);
        hiddenGroups.setEntryValues(groupIds);
        hiddenGroups.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                IHMain.setPrefsDirty(true, context);
                return true;
            }
        });

        // Build hidden devices list
        IHMultiSelectPreference hiddenDevices = (IHMultiSelectPreference) prefMgr.findPreference("HIDDEN_DEVICES");
        // Built exactly like the hidden-groups list: slot 0 is the "IH_CHECK_ALL" entry, and each
        // device from main.getDevices() follows with its connector name appended when present.
        List<IHDevice> devices = main.getDevices();
        String[] deviceIds = new String[devices.size() + 1];
        String[] deviceNames = new String[devices.size() + 1];
        deviceNames[0] = "\""+context.getString(R.string.menu_checkall)+"\"";
        deviceIds[0] = "IH_CHECK_ALL";
        int index2 = 1;
        synchronized (devices) {
            for (IHDevice device : devices) {
                IHConnector devConn = device.getConnector();
                String devName = device.getName();
                if (devConn != null)
                    devName += " (" + devConn.getName() + ")";
                deviceNames[index2] = devName;
                deviceIds[index2] = device.getUniqueId();
                index2++;
            }
        }
        hiddenDevices.setEntries(deviceNames);
        hiddenDevices.setEntryValues(deviceIds);
        hiddenDevices.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                IHMain.setPrefsDirty(true, context);
                return true;
            }
        });

    }

    /**
     * Open lock code configuration dialog
     */
    private static void showLockConfigDialog(Activity activity, final CheckBoxPreference lockconf) {
        // PinDialog exposes the entered code through its enteredCode field, which the dismiss
        // handler reads. A non-null code is saved as the unlock code; null is treated as abandoned
        // entry.
        final com.galnono.common.common.PinDialog pd = new com.galnono.common.common.PinDialog(activity);
        final Activity act = activity;
        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (pd.enteredCode != null)
                    AppParameters.setUnlockCode(act, pd.enteredCode);
                else {
                    PreferenceManager.getDefaultSharedPreferences(act).edit()
                            .putBoolean("LOCK_CONFIG", false);
                    // setChecked(false) on the preference both updates the visible box and stores
                    // false, reverting the check that the change listener already accepted.
                    lockconf.setChecked(false);
                }
            }
        });

        pd.show();
    }

    /**
     * Display a dialog explaining that the application needs to be
     * restarted to apply the new setting
     */
    private static void showRestartDialog(final Context context) {
        // OK dismisses the dialog and then calls Utils.restartApplication with the same context.
        // Cancel only dismisses, leaving the newly stored value in place.
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(R.string.restart_required_title)
                .setMessage(R.string.restart_required_message)
                .setIcon(R.drawable.ic_refresh_black_48dp)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Utils.restartApplication(context);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert.create().show();
    }

    /**
     * Setup dashboard preferences.
     */
    public static void setupDashPreferences(PreferenceManager prefMgr, final Context context,
                                            final IHMain main) {

        // This lookup has no null check, so every screen passed to setupDashPreferences must
        // define the motion-threshold preference.
        EditTextPreference motionThreshpref =
                (EditTextPreference) prefMgr.findPreference("dash_motionthreshold");
        motionThreshpref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);


        final SharedPreferences dashPrefs =
                context.getSharedPreferences("DASH", Context.MODE_PRIVATE);
        // Dashboard definitions are read as a JSON array from the private "DASH" store. A missing
        // key falls back to "[]", which parses to an empty list. A parse error is logged and
        // leaves defs null, which the next check turns into an empty list. In both cases the page
        // choice then offers only the default entry.
        String json = dashPrefs.getString("DASH_DEFS", "[]");
        ArrayList<DashStaticDef> defs = null;
        ObjectMapper mapper = Utils.createJsonMapper();
        try {
            defs =	mapper.readValue(json,
                    new TypeReference<ArrayList<DashStaticDef>>() {});
        } catch (Exception e) {
            Utils.logErrorWithThrowable("IH_PrefsCommon", "Could not read dashdefs", e);
        }
        if (defs == null) {
            defs = new ArrayList<DashStaticDef>();
        }

        // Slot 0 is the default "LAST_ONE" entry with a quoted label; each definition then adds
        // its name and id. Two definitions give arrays of length 3.
        String[] dashIds = new String[defs.size()+1];
        String[] dashNames = new String[defs.size()+1];

        dashNames[0] = "\""+context.getString(R.string.pref_general_firstpage_default)+"\"";
        dashIds[0] = "LAST_ONE";
        int index = 1;
        for (DashStaticDef dashdef : defs) {
            dashNames[index] = dashdef.name;
            dashIds[index] = dashdef.id;
            index++;
        }

        ListPreference firstgrouppref = (ListPreference)
                prefMgr.findPreference("FIRST_PAGE");
        firstgrouppref.setEntries(dashNames);
        firstgrouppref.setEntryValues(dashIds);
        firstgrouppref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                IHMain.setPrefsDirty(true, context);
                return true;
            }
        });

        PreferenceCategory prefNavigation = (PreferenceCategory) prefMgr
                .findPreference("prefs_display");

        CheckBoxPreference kioskmode =
                (CheckBoxPreference) prefMgr.findPreference("DASH_KIOSKMODE");
        // When the license does not offer kiosk mode, the checkbox is removed from the display
        // category and no listener is attached.
        if (!LicenseManager.getInstance().isKioskModeAvailable()) {
            prefNavigation.removePreference(kioskmode);
        } else {
            kioskmode.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    PackageManager p = context.getPackageManager();
                    ComponentName componentName = new ComponentName(context, KioskLauncherActivity.class);
                    Utils.logDebug("IH_PrefsCommon", "Kiosk pref changed " + newValue);
                    // The new state is written to the "DASH" store with commit(), which writes
                    // synchronously, and mirrored in the static AppParameters.kioskModeEnabled
                    // before the home intent is launched below.
                    SharedPreferences.Editor edit = dashPrefs.edit();
                    edit.putBoolean("DASH_KIOSKMODE", newValue.equals(Boolean.TRUE));
                    edit.commit();
                    AppParameters.kioskModeEnabled = newValue.equals(Boolean.TRUE);

                    // The same sequence runs whether kiosk mode is turned on or off.
                    // KioskLauncherActivity is disabled, re-enabled, a HOME intent is started
                    // while it is enabled, and then it is disabled again. DONT_KILL_APP keeps the
                    // process running through each component state change.
                    p.setComponentEnabledSetting(componentName,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);

                    p.setComponentEnabledSetting(componentName,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);

                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    context.startActivity(startMain);

                    p.setComponentEnabledSetting(componentName,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);

                    return true;
                }
            });
        }
    }

    /**
     * Setup display related preferences.
     */
    public static void setupDisplayPreferences(PreferenceManager prefMgr, final Context context,
                                               final IHMain main) {

        // Display order, first group and favourites all only raise the dirty flag when changed.
        ListPreference displayOrder = (ListPreference) prefMgr.findPreference("DISPLAY_ORDER");
        displayOrder.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                IHMain.setPrefsDirty(true, context);
                return true;
            }
        });

        // Build FIRST GROUP list
        List<IHGroup> groups = main.getGroupsToDisplay();
        // The groups come from main.getGroupsToDisplay() rather than getGroups(). Slot 0 is the
        // "LAST_ONE" default with a quoted label, so two displayable groups give arrays of length
        // 3.
        String[] groupIds = new String[groups.size() + 1];
        String[] groupNames = new String[groups.size() + 1];
        groupNames[0] = "\""+context.getString(R.string.pref_general_firstgroup_default)+"\"";
        groupIds[0] = "LAST_ONE";
        int i = 1;
        for (IHGroup group : groups) {
            IHConnector grpConn = group.getConnector();
            String grpName = group.getName();
            if (grpConn != null)
                grpName += " (" + grpConn.getName() + ")";
            groupNames[i] = grpName;
            groupIds[i] = group.getUniqueId();
            i++;
        }

        ListPreference firstgrouppref = (ListPreference)
                prefMgr.findPreference("FIRST_GROUP");
        firstgrouppref.setEntries(groupNames);
        firstgrouppref.setEntryValues(groupIds);
        firstgrouppref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                IHMain.setPrefsDirty(true, context);
                return true;
            }
        });

        // Build favorite devices list
        IHMultiSelectPreference favDevices = (IHMultiSelectPreference) prefMgr.findPreference("FAV_DEVICES");
        // Favourites use the same layout as the hidden-device list: slot 0 is "IH_CHECK_ALL", then
        // each device from main.getDevices(), read while holding the list's lock.
        List<IHDevice> devices = main.getDevices();
        String[] deviceIds = new String[devices.size() + 1];
        String[] deviceNames = new String[devices.size() + 1];
        deviceNames[0] = "\""+context.getString(R.string.menu_checkall)+"\"";
        deviceIds[0] = "IH_CHECK_ALL";
        int index2 = 1;
        synchronized (devices) {
            for (IHDevice device : devices) {
                IHConnector devConn = device.getConnector();
                String devName = device.getName();
                if (devConn != null)
                    devName += " (" + devConn.getName() + ")";
                deviceNames[index2] = devName;
                deviceIds[index2] = device.getUniqueId();
                index2++;
            }
        }
        favDevices.setEntries(deviceNames);
        favDevices.setEntryValues(deviceIds);
        favDevices.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                IHMain.setPrefsDirty(true,context);
                return true;
            }
        });

    }

    /**
     * Populates the list of connectors in settings
     */
	@SuppressWarnings("deprecation")
    public static void populateConnectorsList(PreferenceManager prefMgr, IHMain main, Context context) {
        // Adds one plain Preference row for each connector that main does not report as invisible.
        // Rows are appended without clearing, so a second call without clearConnectorsList repeats
        // them.
        PreferenceCategory connList = (PreferenceCategory) prefMgr.findPreference("prefs_connectorslist");
		ArrayList<IHConnector> connectors = main.getIHConnectors();
		synchronized (connectors) {
            for (IHConnector conn : connectors) {
                if (!main.isConnectorInvisible(conn.getShortName())) {
                    Preference prefCategory = new Preference(context);
                    prefCategory.setIntent(null);
                    // The title is the instance name, followed by the localized "disabled" text in
                    // parentheses when the connector is not activated.
                    prefCategory
                            .setTitle(conn.getInstanceName() + (conn.isActivated() ? "" :
                                    " (" + context.getString(R.string.text_disabled) + ")"));
                    Drawable iconDrawable =
                            new BitmapDrawable(main.getContext().getResources(), conn.getIconBitmap());
                    prefCategory.setIcon(iconDrawable);
                    String summary = conn.getName();
                    // The device count is appended only when getLastNbDevices() is zero or more,
                    // giving a summary such as "Name / 4 devices". A negative count leaves just
                    // the connector name.
                    if (conn.getLastNbDevices() >= 0) {
                        summary += " / " + conn.getLastNbDevices() + " " +
                                context.getString(R.string.text_devices);
                    }
                    prefCategory.setSummary(summary);
                    // Tapping the row opens the connector's preferences fragment, which receives
                    // the connector's short name and unique id through the "shortname" and
                    // "connid" extras.
                    prefCategory.setFragment(conn.getPrefsFragmentClass().getName());
                    prefCategory.getExtras().putString("shortname", conn.getShortName());
                    prefCategory.getExtras().putString("connid", conn.getUniqueId());
                    connList.addPreference(prefCategory);
                }
            }
        }
	}

	public static void forceCrash(Context context, String email) {
        Utils.logWarning("IH_PrefsCommon", "Sending force Crash for "+email);
		// A non-null email is committed under "crashemail" in the default preferences and passed
		// to CrashReporter before the report is sent. With a null email both steps are skipped.
		if (email != null) {
			Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
			edit.putString("crashemail", email);
			edit.commit();
            CrashReporter.setUserEmail(email);
		}

		// The exception is thrown and caught on the spot, so CrashReporter.logException gets a
		// real exception while the app keeps running. A toast and the restart dialog follow.
		try {
			throw new RuntimeException("ForceCrash");
		} catch (Exception e) {
            CrashReporter.logException(e);
			Toast.makeText(context, "Sending debuglog...", Toast.LENGTH_LONG).show();
            showRestartDialog(context);
		}
		
	}

    /**
     * Clear preferences list.
     * @param prefscreen
     */
    public static void clearConnectorsList(PreferenceScreen prefscreen) {
        PreferenceCategory prefCatList = (PreferenceCategory) 
                prefscreen.findPreference("prefs_connectorslist");
        // Tolerates screens without the connector category; removeAll drops every row that
        // populateConnectorsList added.
        if (prefCatList != null)
            prefCatList.removeAll();
    }

    /**
     * Prepare the pref to display the connector addition menu
     */
    public static void setupAddConnector(PreferenceManager prefmgr, final Context context) {

        // IHMain is taken from the application object, not passed in, and the displayable
        // connector classes are captured once, so the click handler shows the list as it was when
        // this method ran.
        IHMain main = ((IHApplication) context.getApplicationContext()).getMain();
        Preference prefAddConn = prefmgr.findPreference("prefs_addconnector");
        final LinkedList<Class<? extends IHConnector>> connectors = main.getConnectorsToDisplay();

        prefAddConn.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ArrayAdapter adapter =
                        new ArrayAdapter(context, R.layout.system_selectlist, android.R.id.text1, connectors.toArray()) {
                            // The adapter holds connectors.toArray(), but each row reads the class
                            // back from connectors.get(position); both follow the list order.
                            // Name, icon and description are read by reflection from the public
                            // static fields CONN_NAME, CONN_ICON and CONN_DESCRIPTION. If a field
                            // is missing, the error is logged and "" or 0 is used.
                            public View getView(int position, View convertView, ViewGroup parent) {
                                Class<? extends IHConnector> cls = connectors.get(position);
                                String connName = "";
                                int icon = 0;
                                int description = 0;
                                try {
                                    Field connNameField = cls.getField("CONN_NAME");
                                    connName = (String) connNameField.get(null);
                                    Field connIconField = cls.getField("CONN_ICON");
                                    icon = connIconField.getInt(null);
                                    Field connDescField = cls.getField("CONN_DESCRIPTION");
                                    description = connDescField.getInt(null);
                                } catch (Exception e) {
                                    Utils.logErrorWithThrowable("IH_PrefsCommon", "Error getting conn fields", e);
                                }

                                View view = super.getView(position, convertView, parent);
                                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                                TextView subTextView = (TextView) view.findViewById(android.R.id.text2);
                                ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
                                // setText with the int description resolves a string resource, so
                                // an id of 0 throws. The second catch logs that error, and the
                                // name already set on the first line stays visible.
                                try {
                                    textView.setText(connName);
                                    subTextView.setText(description);
                                    imageView.setImageResource(icon);
                                } catch (Exception e) {
                                    Utils.logErrorWithThrowable("IH_PrefsCommon", "Error reading conn properties", e);
                                }

                                return view;
                            }
                        };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.title_boxtypes)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            // The clicked class is read by reflection: CONN_SHORTNAME supplies the
                            // intent extra and CONN_WIZARD the wizard activity. A null wizard does
                            // nothing. Otherwise the wizard starts only when prepareAddConnector
                            // returns true, and any reflection error is logged.
                            public void onClick(DialogInterface dialog, int which) {
                                Class<?> cls = connectors.get(which);
                                try {
                                    String shortName = (String) cls.getField("CONN_SHORTNAME").get(null);
                                    Class<? extends Activity> wizCls =
                                            (Class<? extends Activity>) cls.getField("CONN_WIZARD").get(null);
                                    if (wizCls != null) {
                                        IHMain galnono = ((IHApplication) context.getApplicationContext()).getMain();
                                        if (galnono.prepareAddConnector(context, cls)) {
                                            Intent intent = new Intent(context, wizCls);
                                            intent.putExtra("shortname", shortName);
                                            context.startActivity(intent);
                                        }
                                    }
                                } catch (Exception e) {
                                    Utils.logErrorWithThrowable("IH_PrefsCommon", "Error starting wizard", e);
                                }
                            }
                        }
                ).setNegativeButton(R.string.menu_close,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                Utils.showDialog(builder);

                return true;
            }
        });
    }

    /**
     * Add a connector pref in GalnoNo prefs - returns 1 if the conn was already present, 0 otherwise.
     */
    public static int addConnectorPref(Context context, String id, boolean isLiteMode) {

        // "pref_connectors" holds connector ids joined by commas. The id counts as present when it
        // equals any piece after splitting. An empty stored string splits into a single "" piece,
        // so id "" is reported as present.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        boolean alreadyPresent = false;
        if (id != null) {
            String[] connectorsList = sp.getString("pref_connectors", "").split(",");
            for (String aConn : connectorsList) {
                if (aConn.equals(id)) {
                    alreadyPresent = true;
                    break;
                }
            }
        }

        // Present ids return 1. A new id is added only when it is non-empty and not in lite mode,
        // and both the added and the skipped case return 0.
        if (alreadyPresent)
            return 1;
        else if (!(id == null || "".equals(id) || isLiteMode)) {
            // Try to add it !
            String savedConns = sp.getString("pref_connectors", "");
            // A comma is added only before non-first entries, so stored "a,b" plus id "c" becomes
            // "a,b,c", while an empty store becomes just "c".
            if (!"".equals(savedConns)) {
                savedConns += ",";
            }
            savedConns += id;
            Editor editor = sp.edit();
            editor.putString("pref_connectors", savedConns);
            editor.commit();

            AnalyticsTracker.getInstance().trackConnectorCreation(Utils.connectorTypeFromId(id));

            // After the committed write, the dirty flag is raised and the application's IHMain
            // reloads, so the new connector is picked up right away.
            IHMain.setPrefsDirty(true,context);
            ((IHApplication)(context.getApplicationContext())).getMain().performIHMainReload();
            return 0;
        }
        return 0;
    }

}
