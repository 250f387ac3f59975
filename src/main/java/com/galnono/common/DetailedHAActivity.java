/*
 * Shows the configured groups of devices as swipeable pages and keeps the shown page, list scroll
 * and NFC actions in step with data refreshes and the activity lifecycle. onCreate may hand off at
 * once to the dashboard; otherwise it sets up the pager and reads any saved position or NFC start
 * payload. Each connector or IHMain refresh builds or refreshes GroupPagerAdapter, runs a stored
 * NFC action once and then calls restorePosition. savePosition and restorePosition share
 * pendingGroupIndex, pendingPageIndex and pendingDeviceListState, with -1 meaning nothing is
 * pending. Foreground NFC dispatch is turned on in onResume and off in onPause, and the activity
 * registers itself with mIHm in onCreate and onResume and unregisters in onStop and onDestroy.
 */
package com.galnono.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppResources.IconRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.NavDrawerActivity;
import com.galnono.common.camera.CameraUtils;
import com.galnono.common.common.CallbackHolder;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.GroupIconChooserDialog;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.gcm.GcmRegistration;
import com.galnono.common.groups.GroupDeviceAdapter;
import com.galnono.common.groups.GroupImageView;
import com.galnono.common.groups.GroupedDevicesView;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.groups.SectionedAdapter;
import com.galnono.common.menu.DialogItemAdapter;
import com.galnono.common.widgets.IHWidget;
import com.galnono.lib.licensing.unlocker.ContentLicenseChecker;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Activity that pages through groups, one GroupedDevicesView per group, and drives the options
 * menu for showing hidden items, NFC tag writing and group navigation.
 */
public class DetailedHAActivity extends NavDrawerActivity {

    /**
     * Set in onCreate and looked up again in onRefreshConnectors while still null.
     */
    public ViewPager pager;
    public GroupPagerAdapter pagerAdapter;
    /**
     * Page index waiting for restorePosition, or -1. savePosition only fills it while it is -1, so
     * a value that has not yet been restored is never overwritten.
     */
    private int pendingGroupIndex;
    /**
     * Requested page set from outside; in both savePosition and restorePosition it wins over any
     * other source and is reset to -1 once used.
     */
    public int pendingPageIndex = -1;
    /**
     * Scroll state of the device list, saved next to the group index and applied only when a saved
     * index is restored.
     */
    Parcelable pendingDeviceListState = null;
    /**
     * Kept from onCreateOptionsMenu so onResume can update items; stays null until the menu
     * exists.
     */
    private Menu optionsMenu = null;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState
     *            If the activity is being re-initialized after previously being
     *            shut down then this Bundle contains the data it most recently
     *            supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent startIntent = getIntent();
        String startAction = startIntent.getAction();

        // Goes to the dashboard when started with ACTION_MAIN or with the config locked, and
        // APP_LAUNCHVIEW is "DASH" (default "LIST"). Example: a launcher start with "DASH"
        // redirects, while a start with another action and an unlocked config stays here.
        if (((startAction != null && startAction.equals(Intent.ACTION_MAIN)) || AppParameters.isConfigLocked(this)) &&
            PreferenceManager.getDefaultSharedPreferences(this).getString("APP_LAUNCHVIEW", "LIST").equals("DASH")) {
            // We should instead start the home dashboard ...
            setTheme(android.R.style.Theme_Translucent_NoTitleBar);
            // super.onCreate must still run before finish; the translucent theme set just above
            // keeps this short-lived activity from drawing anything.
            super.onCreate(savedInstanceState);
            startActivity(new Intent(getBaseContext(), DashboardActivity.class));
            finish();
        } else {
            super.onCreate(savedInstanceState);
            IHUtils.logDebug("IH_DetailedHA", "onCreate()");

            setContentView(LayoutRes.activity_detailed_ha);

            setupNavigationDrawer();

            // Register this activity with IHMain
            this.mIHm.setDetailedHAActivity(this);

            // Setup page pager
            pager = (ViewPager) findViewById(IdRes.pager);

            // Starts at -1 so restorePosition falls back to the FIRST_GROUP preference unless
            // saved state supplies an index.
            pendingGroupIndex = -1;

            // Reads the keys written by onSaveInstanceState; a missing "cur_group" key yields -1.
            if (savedInstanceState != null) {
                pendingGroupIndex = savedInstanceState.getInt("cur_group", -1);
                pendingDeviceListState = savedInstanceState.getParcelable("cur_devlist");
            }

            // Only an intent with this MIME type is read for an NDEF payload; the payload is kept
            // on mIHm and run by the next refresh, after data has loaded.
            if (startIntent.getType() != null && startIntent.getType().equals("application/com.ih.nfc")) {
                // Store action for later
                mIHm.mNfcAction = readNfcPayload(startIntent);
            }

            //Initialize GCM
            GcmRegistration.getInstance().register(this);
        }
    }

    /**
     * Records where to come back to. The index comes from pendingPageIndex if set, otherwise from
     * the pager's current page. Example: both fields -1 and the pager on page 2 gives
     * pendingGroupIndex 2, and that group's id is stored as LAST_GROUP.
     */
    private void savePosition() {
        if (pendingGroupIndex == -1) {
            if (pendingPageIndex != -1) {
                // Consumed here and reset so the same request is not applied twice.
                pendingGroupIndex = pendingPageIndex;
                pendingPageIndex = -1;
            } else {
                if (pager != null) {
                    pendingGroupIndex = pager.getCurrentItem();
                } else {
                    pendingGroupIndex = -1;
                }
            }

            // Save device scroll position
            GroupedDevicesView gdv = (GroupedDevicesView) findViewById(IdRes.listdev_gdv);
            // When no such list view is found, the earlier scroll state stays as it was.
            if (gdv != null) {
                pendingDeviceListState = gdv.listView.onSaveInstanceState();
            }

            // Save current position as last group
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // "LAST_ONE" is the default, so the last group is remembered unless FIRST_GROUP names
            // something else.
            if (sp.getString("FIRST_GROUP", "LAST_ONE").equals("LAST_ONE")) {
                // "Remember Last Group" option is on
                IHGroup curGroup = mIHm.findGroupFromPosition(pendingGroupIndex);
                // With no group at that position, LAST_GROUP keeps its earlier value.
                if (curGroup != null) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("LAST_GROUP", curGroup.getUniqueId());
                    // commit writes synchronously, so the value is stored before the activity can
                    // be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies a pending position or, if there is none, picks a start page from preferences. Both
     * pending fields are reset to -1 after use, so a later refresh does not jump back and the next
     * savePosition records afresh.
     */
    private void restorePosition() {
        if (pendingPageIndex >= 0) {
            pendingGroupIndex = pendingPageIndex;
            pendingPageIndex = -1;
        }

        // The list scroll state is restored only on this branch, together with a saved index.
        if (pendingGroupIndex >= 0) {
            // Restore saved position requested
            if (pager != null) {
                pager.setCurrentItem(pendingGroupIndex);
            }
            pendingGroupIndex = -1;

            // Restore scroll position
            if (pendingDeviceListState != null) {
                GroupedDevicesView gdv = (GroupedDevicesView) findViewById(IdRes.listdev_gdv);
                if (gdv != null) {
                    gdv.listView.onRestoreInstanceState(pendingDeviceListState);
                }
            }
        } else {
            // FIRST_GROUP is either "LAST_ONE", meaning the id stored under LAST_GROUP, or taken
            // directly as a group unique id.
            if (pager != null) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

                // Setup initial position if needed
                String selType = sp.getString("FIRST_GROUP", "LAST_ONE");
                String targetGroup = selType;
                if (selType.equals("LAST_ONE"))
                    targetGroup = sp.getString("LAST_GROUP", null);

                // i ends as the position of the first group whose id matches case-insensitively.
                // Example: groups [A, B, C] with target "b" gives 1; with no match, i equals the
                // list size, hence the reset below.
                int i = 0;
                boolean found = false;
                if (targetGroup != null) {
                    for (IHGroup group : mIHm.getGroupsToDisplay()) {
                        if (group.getUniqueId().equalsIgnoreCase(targetGroup)) {
                            found = true;
                            break;
                        }
                        i++;
                    }
                }
                // Fall back to the first group when no match was found
                if (!found) {
                    i = 0;
                }

                // false jumps without the smooth-scroll animation.
                pager.setCurrentItem(i, false);
            }
        }
    }

    /**
     * Refresh all connector data, get groups & devices from the connectors and reload the interface.
     */
    @Override
	public void onRefreshConnectors(ConnectorErrors errors) {
        // Saved first, while the pager still shows the old page, so that page can be put back
        // after the reload.
        this.savePosition();

        // Refresh view after base refresh
        super.onRefreshConnectors(errors);
        try {
            // When onCreate took the dashboard branch, no layout was set, so this stays null and
            // the adapter steps below are skipped.
            if (pager == null) pager = (ViewPager) findViewById(IdRes.pager);
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable("IH_DetailedHA", "Error getting viewpager", e);
        }
        if (pager != null) {
            // The first refresh creates the adapter from a snapshot of the groups; later ones
            // re-read the groups, and because getItemPosition returns POSITION_NONE, every page is
            // rebuilt.
            if (pagerAdapter == null) {
                pagerAdapter = new GroupPagerAdapter(this);
                pager.setAdapter(pagerAdapter);
            } else {
                pagerAdapter.notifyDataSetChanged();
            }
        }

        // Launch nfc action if any
        if (mIHm.mNfcAction != null) {
            // A payload stored in onCreate runs only here, once data is loaded, and is cleared so
            // it runs a single time.
            mIHm.launchNfcAction(mIHm.mNfcAction);
            // Reset
            mIHm.mNfcAction = null;
        }

        // Runs last so the pager already has its adapter and pages.
        this.restorePosition();
    }

    /**
     * Same steps as onRefreshConnectors but without saving first, so only what an earlier save or
     * saved state left pending is restored; otherwise the FIRST_GROUP preference decides.
     */
    @Override
    public void onRefreshIHMain(ConnectorErrors errors) {
        super.onRefreshIHMain(errors);

        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        } else {
            pagerAdapter = new GroupPagerAdapter(this);
            pager.setAdapter(pagerAdapter);
        }

        // Launch nfc action if any
        if (mIHm.mNfcAction != null) {
            mIHm.launchNfcAction(mIHm.mNfcAction);
            // Reset
            mIHm.mNfcAction = null;
        }

        this.restorePosition();
    }

    @Override
    public void onResume() {
        IHUtils.logDebug("IH_DetailedHA", "onResume()");

        // Set this activity as foreground NFC handler
        if (mIHm.mNfcAdapter != null) {
            // The PendingIntent targets this same class with SINGLE_TOP, so a discovered tag
            // reaches onNewIntent of the running instance; the filter accepts only
            // ACTION_TAG_DISCOVERED and no tech lists are given.
            PendingIntent p = PendingIntent.getActivity(this, 0, new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            IntentFilter[] f = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED) };
            mIHm.mNfcAdapter.enableForegroundDispatch(this, p, f, null);
        }

        // Register this activity with IHMain
        this.mIHm.setDetailedHAActivity(this);

        // The menu may already exist from an earlier start; updateMenuItems returns at once while
        // it is still null.
        updateMenuItems(optionsMenu);

        super.onResume();
    }

    @Override
    public void onPause() {
        IHUtils.logDebug("IH_DetailedHA", "onPause() p");

        // Disable foreground NFC dispatch
        if (mIHm.mNfcAdapter != null) {
            try {
                // A failure here is logged as a warning so the pause continues.
                mIHm.mNfcAdapter.disableForegroundDispatch(this);
            } catch (Exception e) {
                IHUtils.logWarningWithThrowable("IH_DetailedHA", "Could not disable fg dispatch", e);
            }
        }

        // The base pause runs before the position is saved.
        super.onPause();

        // Save position now
        this.savePosition();
    }

    @Override
	public void onStop() {
        super.onStop();
        IHUtils.logDebug("IH_DetailedHA", "onStop()");
        // Unregistered here and again in onDestroy; onCreate and onResume register it again.
        this.mIHm.setDetailedHAActivity(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IHUtils.logDebug("IH_DetailedHA", "onDestroy()");

        this.mIHm.setDetailedHAActivity(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // mIHm supplies the menu resource to inflate.
        inflater.inflate(mIHm.detailedHAMenu(), menu);
        optionsMenu = menu;

        updateMenuItems(menu);
        return true;
    }

    /**
     * Hides the dashboard item when the config is locked. The inherited networkStateMenuItem is
     * shown only when DASH_SHOWNETWORK is true (default false); otherwise it is hidden and set to
     * null.
     */
    private void updateMenuItems(Menu menu) {
        if (menu == null)
            return;

        if (AppParameters.isConfigLocked(this)) {
            MenuItem dashItem = menu.findItem(IdRes.menu_dashboard);
            dashItem.setVisible(false);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        networkStateMenuItem = optionsMenu.findItem(IdRes.menu_networkstate);
        if (networkStateMenuItem != null) {
            if (!sp.getBoolean("DASH_SHOWNETWORK", false)) {
                networkStateMenuItem.setVisible(false);
                networkStateMenuItem = null;
            } else {
                networkStateMenuItem.setVisible(true);
                // Brings the shown item up to date with the current connection state.
                updateNetworkState(mIHm.mCurConnState);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The voice item stays visible only when lazyLoadingEnabled is set.
        if (!AppParameters.lazyLoadingEnabled) {
            // Hide voice recognition menu
            MenuItem item = menu.findItem(IdRes.menu_speech);
            item.setVisible(false);
        }

        if (mIHm.mNfcAdapter == null) {
            // Remove nfc menu for devices that dont have NFC.
            MenuItem item = menu.findItem(IdRes.menu_nfcgroup);
            item.setVisible(false);
        }

        // Take care of some menu items
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        MenuItem mi_shownodes = menu.findItem(IdRes.menu_showallgrps);
        // The check state follows the stored flag, so the toggle in onOptionsItemSelected flips
        // the real value.
        mi_shownodes.setChecked(sp.getBoolean("SHOW_HIDDEN_GROUPS", false));
        ArrayList<String> hiddenNodes = IHUtils.loadStringList(this, sp, "HIDDEN_GROUPS");
        // Starts at the number of stored ids and drops one for each id whose group is not found or
        // whose connector is deactivated; a group without a connector still counts. Example: 3
        // ids, one unknown and one on a disabled connector, gives a title count of 1.
        int localHiddenNodes = hiddenNodes.size();
        for (String gid : hiddenNodes) {
            IHGroup node = mIHm.findGroupFromUniqueID(gid);
            if (node != null && (node.getConnector() == null || node.getConnector().isActivated())) {
                // Group not from a disabled connector
            } else {
                localHiddenNodes--;
            }
        }
        mi_shownodes.setTitle(getString(StringRes.menu_showallgroups, localHiddenNodes));

        MenuItem mi_showall = menu.findItem(IdRes.menu_showall);
        mi_showall.setChecked(sp.getBoolean("SHOW_HIDDEN_DEVICES", false));
        ArrayList<String> hiddenDevices = IHUtils.loadStringList(this, sp, "HIDDEN_DEVICES");
        int localHiddenDevices = hiddenDevices.size();
        for (String did : hiddenDevices) {
            IHDevice device = mIHm.findDeviceFromUniqueID(did);
            // A hidden device counts only when it is found and its connector reports
            // isActivated().
            if (device != null && device.getConnector().isActivated()) {
                // Device not from a disabled connector
            } else {
                localHiddenDevices--;
            }
        }
        mi_showall.setTitle(getString(StringRes.menu_showalldevices, localHiddenDevices));

        // The base class prepares the menu after these items are set.
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /** Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Branches that handle an id set processed; any id left unhandled goes to the base class.
        boolean processed = false;
        int id = item.getItemId();
        if (id == IdRes.menu_networkstate) {
            showNetworkStatePopup();

            processed = true;
        } else if (id == IdRes.menu_reload) {
            // Logs the unlocker status at error level, then reloads all connectors.
            IHUtils.logError("IH_DetailedHA", "UNLOCKER : " + ContentLicenseChecker.getUnlockerStatus(this.getContentResolver()));

            this.refreshConnectors(true);

            processed = true;
        } else if (id == IdRes.menu_dashboard) {
            // As the drawer's Dashboard entry: this list is finished before the dashboard starts
            finish();
            startActivity(new Intent(getBaseContext(), DashboardActivity.class));

            processed = true;
        } else if (id == IdRes.menu_speech) {
            // Start speech reco
            VoiceRecoManager.showVoiceIntro(this);

            processed = true;
        } else if (id == IdRes.menu_nfcgroup) {
            // The current page position is turned into a group, whose unique id is passed with the
            // action type to NfcWriteActivity; nothing starts when no group is found.
            int curGroup = pager.getCurrentItem();
            IHUtils.logDebug("IH_DetailedHA", "CurItem is " + curGroup);
            IHGroup group = mIHm.findGroupFromPosition(curGroup);
            if (group != null) {
                Intent intent = new Intent(this, NfcWriteActivity.class);
                intent.putExtra("actiontype", 3);
                intent.putExtra("actionuid", group.getUniqueId());
                startActivity(intent);
            }

            processed = true;
        } else if (id == IdRes.menu_showallgrps) {
            // ---- Show hidden groups ----
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DetailedHAActivity.this);
            SharedPreferences.Editor editor = sp.edit();
            // Flips both the item and the stored flag. notifyDataSetChanged then rebuilds every
            // page, and instantiateItem reads the new SHOW_HIDDEN_* value when it builds each
            // list.
            if (item.isChecked()) {
                item.setChecked(false);
                editor.putBoolean("SHOW_HIDDEN_GROUPS", false);
            } else {
                item.setChecked(true);
                editor.putBoolean("SHOW_HIDDEN_GROUPS", true);
            }
            editor.commit();
            pagerAdapter.notifyDataSetChanged();
            processed = true;
        } else if (id == IdRes.menu_showall) {
            // ---- Show hidden devices ----
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DetailedHAActivity.this);
            SharedPreferences.Editor editor = sp.edit();
            if (item.isChecked()) {
                item.setChecked(false);
                editor.putBoolean("SHOW_HIDDEN_DEVICES", false);
            } else {
                item.setChecked(true);
                editor.putBoolean("SHOW_HIDDEN_DEVICES", true);
            }
            editor.commit();
            pagerAdapter.notifyDataSetChanged();
            processed = true;
        } else if (id == IdRes.menu_goto) {
            // ---- Goto group ----
            String[] groups_names = new String[mIHm.getGroupsToDisplay().size()];
            int curWidx = 0;
            for (IHGroup g : mIHm.getGroupsToDisplay()) {
                groups_names[curWidx] = g.getName();
                curWidx++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringRes.menu_goto);
            builder.setIcon(IconRes.ic_directions_black_48dp);
            builder.setItems(groups_names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Jump to group
                    pager.setCurrentItem(item, true);
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton(StringRes.menu_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel
                    dialog.dismiss();
                }
            });

            IHUtils.showDialogAt(builder, 10, 10);
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1759 handles a widget icon result and 1760 a group icon result.
        if (requestCode == 1759) {
            // Custom widget icon picked
            if (resultCode == RESULT_OK) {
                data.getData();
                View widgetIcon = findViewById(IdRes.widget_list_line);
                if (widgetIcon != null) {
                }
                Toast.makeText(this, getString(StringRes.msg_err_customicon), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1760) {
            // Custom group icon picked
            if (resultCode == RESULT_OK && data != null) {
                // The picked image is decoded at the group icon's width and saved under
                // GroupIconChooserDialog.uniqueId. A null bitmap, a failed save or any exception
                // leaves err true, which shows the error toast.
                final Uri uri = data.getData();
                // The icon of the page shown (the pager keeps its neighbours too, each with a groupIcon)
                View shownPage = (pagerAdapter != null && pagerAdapter.currentView != null) ? pagerAdapter.currentView : getWindow().getDecorView();
                final GroupImageView grpIcon = (GroupImageView) shownPage.findViewById(IdRes.groupIcon);
                boolean err = true;
                try {
                    // Process input image
                    Bitmap bmp = IHUtils.decodeSampledUri(this, uri, grpIcon.getWidth(), 0, mIHm.isCustomIconsHighQuality);
                    if (bmp != null) {
                        err = !IHUtils.saveCustomIcon(this, bmp, GroupIconChooserDialog.uniqueId);
                        // The bitmap is recycled right after saving; updateIcon runs only when the
                        // save reported success.
                        bmp.recycle();
                        if (!err) {
                            grpIcon.updateIcon();
                        }
                    }
                } catch (Exception e) {
                    IHUtils.logErrorWithThrowable("IH_DetailedHA", "Exception while configuring group custom icon", e);
                }
                if (err) Toast.makeText(this, getString(StringRes.msg_err_customicon), Toast.LENGTH_SHORT).show();
            }
        }

        // The base class always gets the result, including for other request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Call super class
        super.onSaveInstanceState(outState);

        // Fills pendingGroupIndex if it is still -1. Example: after a rotation with the pager on
        // page 4, "cur_group" holds 4, onCreate reads it back, and the next refresh shows page 4.
        this.savePosition();

        // Save our specific variables
        outState.putInt("cur_group", pendingGroupIndex);
        outState.putParcelable("cur_devlist", pendingDeviceListState);
    }

    /**
     * Returns the payload of the first record of the first NDEF message, decoded with the platform
     * default charset, or null when there is no message or record.
     */
    private String readNfcPayload(Intent intent) {
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES);
        // only one message sent during the beam
        intent.removeExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // The extra was removed above, so a later read of the same Intent object finds no message
        // and returns null.
        if (rawMsgs != null && rawMsgs.length > 0) {
            NdefMessage msg = (NdefMessage) rawMsgs[0];
            if (msg.getRecords() != null && msg.getRecords().length > 0) {
                NdefRecord ndefRecord = msg.getRecords()[0];
                return new String(ndefRecord.getPayload());
            }
        }
        return null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only tag intents delivered by foreground dispatch are handled. The action runs at once,
        // and any payload stored at startup is cleared so a later refresh does not run it.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            String action = readNfcPayload(intent);
            mIHm.launchNfcAction(action);

            // Reset
            mIHm.mNfcAction = null;
        }
    }

    @Override
    public void notifyDataChanged() {
        // Does nothing before the first refresh has created the adapter.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds one page per group from a snapshot of getGroupsToDisplay, or a single placeholder page
     * when there are none. Built views are cached by position and dropped in destroyItem.
     * POSITION_NONE makes every notifyDataSetChanged rebuild all pages.
     */
    public class GroupPagerAdapter extends PagerAdapter {
        Activity activity;
        /**
         * The last container given to instantiateItem.
         */
        ViewGroup container;
        /**
         * The page the pager marks as primary; onActivityResult looks up the group icon on it.
         */
        public GroupedDevicesView currentView = null;

        public SparseArray<GroupedDevicesView> viewCache;
        private LinkedList<IHGroup> groups = null;

        public GroupPagerAdapter(Activity act) {
            activity = act;
            viewCache = new SparseArray<GroupedDevicesView>();
            // A copy, so changes to the source list reach the pages only through
            // notifyDataSetChanged.
            groups = new LinkedList<IHGroup>(mIHm.getGroupsToDisplay());
        }

        @Override
        public void notifyDataSetChanged() {
            groups.clear();
            // The new snapshot is taken before the base call so getCount already sees the new
            // size.
            groups = new LinkedList<IHGroup>(mIHm.getGroupsToDisplay());

            super.notifyDataSetChanged();
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is kept; the activity restores the position itself through
            // savePosition and restorePosition.
            return null;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            super.setPrimaryItem(container, position, object);

            // With no groups the page is the placeholder layout, so no cast is tried; a failed
            // cast is caught and currentView keeps its previous value.
            if (groups.size() > 0) {
                try {
                    currentView = (GroupedDevicesView) object;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            this.container = container;

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

            View ic;

            // With no groups, a single placeholder is shown. Its texts take the theme's text
            // color, and two of them carry clickable links.
            if (groups.size() == 0) {
                // No groups defined
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ic = inflater.inflate(LayoutRes.layout_nogroup, null);

                TextView txt = (TextView) ic.findViewById(IdRes.textView1);
                txt.setTextColor(mIHm.mCurTheme.getTextColor());

                txt = (TextView) ic.findViewById(IdRes.textView2);
                txt.setTextColor(mIHm.mCurTheme.getTextColor());
                IHUtils.makeTextLinkClickable(txt, getString(StringRes.msg_nogroupdefined2), new CallbackHolder.SimpleCallback() {
                    @Override
                    public void onClick() {
                        showMysystems();
                    }
                });

                txt = (TextView) ic.findViewById(IdRes.textView3);
                txt.setTextColor(mIHm.mCurTheme.getTextColor());

                txt = (TextView) ic.findViewById(IdRes.textView4);
                txt.setTextColor(mIHm.mCurTheme.getTextColor());
                IHUtils.makeTextLinkClickable(txt, getString(StringRes.msg_nogroupdefined4), new CallbackHolder.SimpleCallback() {
                    @Override
                    public void onClick() {
                        // Add default connector and reload stuff
                        IHUtils.ensureDefaultConnector(getApplicationContext(), true);
                        // Runs in this order: add the default connector, mark prefs dirty, reload
                        // IHMain, then refresh the connectors.
                        IHMain.setPrefsDirty(true, getApplicationContext());
                        mIHm.performIHMainReload();
                        refreshConnectors(true);
                    }
                });

                // The placeholder is added here because this branch returns before the common
                // addView below.
                container.addView(ic);
            } else if (position >= groups.size()) {
                // Error in getCount()
                ic = new View(getApplicationContext());
            } else {
                // Get the group for this icon
                IHGroup group = groups.get(position);
                // A null entry gives an empty View that is still added to the container; an
                // out-of-range position gets one that is not added.
                if (group == null) {
                    ic = new View(getApplicationContext());
                } else {
                    // Inflate the icon
                    ic = viewCache.get(position);

                    // A cached view for this position is reused; otherwise a new list is inflated
                    // and set up.
                    if (ic == null) {
                        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        ic = (GroupedDevicesView) inflater.inflate(LayoutRes.group_listdev, null);
                        GroupedDevicesView gdv = (GroupedDevicesView) ic;

                        gdv.setGroup(group);
                        // Cached by position until destroyItem deletes the entry.
                        viewCache.put(position, gdv);

                        // Setup devices list
                        SectionedAdapter sa = new SectionedAdapter(activity);

                        // Hidden devices are listed only when SHOW_HIDDEN_DEVICES is on; the flag
                        // is read each time a page is built.
                        boolean showHiddenDevices = settings.getBoolean("SHOW_HIDDEN_DEVICES", false);

                        ArrayList<IHDevice> devices;
                        // Add cameras
                        devices = gdv.getGroup().getDevicesByType(2, showHiddenDevices);
                        if (devices.size() > 0) {
                            GroupDeviceAdapter cameras = new GroupDeviceAdapter(activity, 0, devices, mIHm);
                            sa.addSection(getString(StringRes.devgroup_cameras), cameras);
                        }
                        // Add sensors
                        devices = gdv.getGroup().getDevicesByType(0, showHiddenDevices);
                        if (devices.size() > 0) {
                            GroupDeviceAdapter sensors = new GroupDeviceAdapter(activity, 0, devices, mIHm);
                            sa.addSection(getString(StringRes.devgroup_sensors), sensors);
                        }
                        // Add actuators
                        devices = gdv.getGroup().getDevicesByType(1, showHiddenDevices);
                        if (devices.size() > 0) {
                            GroupDeviceAdapter actuators = new GroupDeviceAdapter(activity, 0, gdv.getGroup().getDevicesByType(1, showHiddenDevices), mIHm);
                            sa.addSection(getString(StringRes.devgroup_actuators), actuators);

                            // Update actuator buttons
                            gdv.updateSwitchButtons();
                        }
                        // Add events handler
                        AdapterView.OnItemClickListener myOnItemClickListener = new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                    long id) {
                                // Only IHWidget rows react to a tap; other row views are ignored.
                                if (view instanceof IHWidget) {
                                    ((IHWidget) view).onItemClick(DetailedHAActivity.this);
                                }
                            }
                        };
                        gdv.listView.setOnItemClickListener(myOnItemClickListener);

                        AdapterView.OnItemLongClickListener myOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
                            // For an IHWidget row, a dialog of its root menu items is shown only
                            // if there is at least one item. true is still returned, which
                            // consumes the long press.
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int arg2, long arg3) {
                                boolean processed = false;
                                if (view instanceof IHWidget) {
                                    DialogItemAdapter adapter = new DialogItemAdapter(view, DetailedHAActivity.this, ((IHWidget) view).getRootMenuItems());
                                    if (adapter.getCount() > 0) {
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(DetailedHAActivity.this);
                                        builder1.setTitle(((IHWidget) view).getDevice().getName())
                                                .setAdapter(adapter, adapter);

                                        // Show dialog
                                        IHUtils.showDialogAt(builder1, 16, 5);
                                    }
                                    processed = true;
                                }
                                return processed;
                            }
                        };
                        gdv.listView.setOnItemLongClickListener(myOnItemLongClickListener);

                        // Add scenes
                        devices = gdv.getGroup().getDevicesByType(4, showHiddenDevices);
                        if (devices.size() > 0) {
                            GroupDeviceAdapter scenes = new GroupDeviceAdapter(activity, 0, devices, mIHm);
                            sa.addSection(getString(StringRes.devgroup_scenes), scenes);
                        }

                        // The adapter is set only after every section has been added.
                        gdv.listView.setAdapter(sa);

                        // Group name
                        TextView groupNameView = (TextView) gdv.findViewById(IdRes.groupName);
                        if (groupNameView != null) {
                            groupNameView.setText(gdv.getGroup().getName());
                            // setTextAppearance applies the platform Large text style to the name.
                            groupNameView.setTextAppearance(DetailedHAActivity.this, android.R.style.TextAppearance_Large);
                        }

                        // Group icon
                        GroupImageView iconView = (GroupImageView) gdv.findViewById(IdRes.groupIcon);
                        if (iconView != null) {
                            iconView.setGroup(group);

                            // Test if linked to camera
                            String camuid = settings.getString(group.getUniqueId() + "_CAM", null);
                            if (camuid != null) {
                                // Find camera and bind
                                IHDevice cam = mIHm.findDeviceFromUniqueID(camuid);
                                if (cam != null && cam instanceof DevCamera) {
                                    CameraUtils.bindImageCamera(activity, iconView, (DevCamera) cam, false);
                                }
                            }

                            // Add event adapter
                            iconView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    boolean processed = false;
                                    // Unlike device rows, the group icon dialog is shown without
                                    // checking how many items it holds.
                                    DialogItemAdapter adapter = new DialogItemAdapter(v, DetailedHAActivity.this, ((GroupImageView) v).getRootMenuItems());
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(DetailedHAActivity.this);
                                    builder1.setTitle(((GroupImageView) v).getGroup().getName())
                                            .setAdapter(adapter, adapter);

                                    // Show dialog
                                    IHUtils.showDialogAt(builder1, 16, 5);
                                    processed = true;

                                    return processed;
                                }
                            });
                        }
                    }

                    // Add the icon to the layout
                    container.addView(ic);
                }
            }

            return ic;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                // Each step has its own try, so a failed removeView still clears the cache entry.
                container.removeView((View) object);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                viewCache.delete(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public int getCount() {
            int nb = 0;
            try {
                nb = groups.size();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Never below 1, so the placeholder page has a slot. Example: 0 groups gives 1 page
            // and 3 groups give 3.
            return nb == 0 ? 1 : nb;
        }

        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself, so identity comparison is enough.
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page counts as changed, so the pager destroys and rebuilds them all, which
            // also empties viewCache through destroyItem.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside the list, such as the placeholder page, get an empty title.
            if (position < groups.size()) {
                try {
                    return groups.get(position).getName();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return "";
        }
    }
}
