/*
 * Hosts the app's settings as a header-based preference activity. onCreate wraps the
 * framework-built content in a layout with a toolbar. onBuildHeaders and setListAdapter build the
 * header list, dropping the SmartWatch header when the LiveWare extension is missing, and
 * isValidFragment limits which fragment classes a header may open. The headers field is shared
 * between the two header methods: onBuildHeaders normally fills it, and setListAdapter only builds
 * its own filtered copy while it is still null. exportConfig lets the user pick settings groups to
 * mail, and runs once permission request 5215 is granted; request 193 results are handled in
 * onActivityResult.
 */
package com.galnono.common.conf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutIds;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.KioskPreferenceActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * IH Preferences activity
 *
 */
public class PrefsActivity extends KioskPreferenceActivity {
	/**
	 * Header list actually shown; set by onBuildHeaders, possibly replaced there by a filtered
	 * copy, and read by setListAdapter, which fills it from the adapter only while it is null.
	 */
	private List<Header> headers;

    // --------------------------------------------
	// Initialization, overridden methods
	// --------------------------------------------

    /**
     * On-create actions
     *
     * @param savedInstanceState saved instance state
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run first: the superclass builds the default content view that the steps below move
		// into the toolbar layout.
		super.onCreate(savedInstanceState);

        // Dynamically include the Toolbar to this activity
        ViewGroup root = (ViewGroup) this.findViewById(android.R.id.content);
        // The framework's own preference layout is the first child of the content frame; it is
        // kept and moved, not recreated.
        View content = root.getChildAt(0);
        // Inflated with no parent, so the wrapper is not attached to anything until it is added to
        // the root below.
        LinearLayout toolbarContainer = (LinearLayout) View.inflate(this, LayoutRes.activity_prefs, null);

        // The old content must be detached first, because a view that still has a parent cannot be
        // added to another ViewGroup (addView throws IllegalStateException).
        root.removeAllViews();
        ((ViewGroup) toolbarContainer.findViewById(IdRes.pref_content)).addView(content);
        // The wrapper becomes the only child of the content frame, so the toolbar sits above the
        // moved preference content.
        root.addView(toolbarContainer);

        // Looked up only after the wrapper is attached, since findViewById searches the activity's
        // current view tree.
        Toolbar toolbar = (Toolbar) findViewById(IdRes.my_toolbar);
        setSupportToolbar(toolbar);
        getSupportDelegate().setHomeButtonEnabled(true);
        getSupportDelegate().setDisplayHomeAsUpEnabled(true);

        // Setup back action when back button is clicked
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The toolbar's up arrow acts exactly like the system back button.
                onBackPressed();
            }
        });
	}

    /**
     * On resume actions
     */
    @Override
	public void onResume() {
		super.onResume();
        // Set on every resume, not only at creation, so the settings title is applied each time
        // the activity returns to the foreground.
        setTitle(StringRes.menu_settings);
	}

    /**
     * On building headers
     *
     * @param target preferences headers target
     */
    @Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(LayoutIds.prefs_root, target);
		// At first this aliases target; the filtering below assigns a new list, so target keeps
		// the SmartWatch header and only the headers field loses it.
		headers = target;

		// Unless LiveWare extension is installed, SmartWatch settings make no sense
		if (!IHUtils.isLiveWareExtensionInstalled(this)) {
			List<Header> filteredHeaders = new ArrayList<Header>();
			for (Header header : headers) {
				// Headers are matched by title string resource, so every header using this title
				// is dropped, whatever fragment it opens.
				if (header.titleRes != StringRes.pref_header_smartwatch_title) {
					filteredHeaders.add(header);
				}
			}

			headers = filteredHeaders;
		}
	}

    /**
     * Set list adapter for provided headers
     *
     * @param adapter list adapter
     */
    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Fallback when onBuildHeaders has not set the field: the adapter's headers are filtered
        // by the same rule. Once set, the field is reused and the passed adapter's items are
        // ignored.
        if (headers == null) {
            headers = new ArrayList<Header>();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Unless LiveWare extension is installed, SmartWatch settings make no sense
                if ((((Header)adapter.getItem(i)).titleRes != StringRes.pref_header_smartwatch_title) ||
                        IHUtils.isLiveWareExtensionInstalled(this)) {
                    headers.add((Header) adapter.getItem(i));
                }
            }
        }
        // The given adapter is always replaced by a PreferenceHeaderAdapter over the headers
        // field.
        super.setListAdapter(new PreferenceHeaderAdapter(this, headers));
    }

    /**
     * Let the user choose which settings to export
     */
    protected void exportConfig() {
        // Build drop-down entries for user to choose what to export
        final ArrayList<String> keys = new ArrayList<String>();
        // Parallel to keys: the label at index i is what the dialog shows for keys[i].
        ArrayList<String> values = new ArrayList<String>();
        // Positions in keys of the ticked entries; every entry is added, matching the all-true
        // checkedArray the dialog opens with.
        final ArrayList<Integer> selectedIndices = new ArrayList<Integer>();

        final SharedPreferences exportSettings = PreferenceManager.getDefaultSharedPreferences(this);

        // Add fixed choices
        keys.add("DEFAULT");
        // indexOf right after add gives the new entry's position, here 0 for DEFAULT and 1 for
        // DASH.
        selectedIndices.add(keys.indexOf("DEFAULT"));
        values.add(getString(StringRes.pref_header_main_title));
        keys.add("DASH");
        selectedIndices.add(keys.indexOf("DASH"));
        values.add(getString(StringRes.pref_header_dashboard_title));

        // Add connectors
        String connList = exportSettings.getString("pref_connectors", "");
        // pref_connectors is a comma-separated list of connector IDs, each also the name of that
        // connector's preferences file. For "a,,b" the split gives a, "", b, and the check below
        // keeps only a and b; an empty setting splits to a single "" and adds no connectors.
        String[] connArr = connList.split(",");
        for (String connId : connArr) {
            SharedPreferences settings = getSharedPreferences(connId, 0);

            if (connId != null && !connId.equals("")) {
                keys.add(connId);
                selectedIndices.add(keys.indexOf(connId));
                // The label embeds the connector's pref_systemname, or an empty name if it is
                // unset.
                values.add(getString(StringRes.confimport_system, settings.getString("pref_systemname", "")));
            }
        }

        // Add files choice
        keys.add("FILES");
        selectedIndices.add(keys.indexOf("FILES"));
        values.add(getString(StringRes.confimport_files));

        // Prepare for display
        String[] valuesArray = values.toArray(new String[keys.size()]);
        // Same length as keys, so every dialog row has a checked state; all start ticked.
        boolean[] checkedArray = new boolean[keys.size()];
        for (int i = 0; i < checkedArray.length; i++) {
            checkedArray[i] = true; // By default all choices are selected
        }

        // Build alert box
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(StringRes.confimport_exporttitle)
                .setMultiChoiceItems(valuesArray, checkedArray, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int which, boolean isChecked) {
                        // Keeps selectedIndices in step with the ticks: a newly ticked row's
                        // position is appended.
                        if (isChecked) {
                            selectedIndices.add(which);
                        }
                        else {
                            // indexOf boxes which and finds where it sits, then remove(int) drops
                            // that position, not the value. For [0,1,2,3], unticking 2 gives
                            // [0,1,3]; ticking it again gives [0,1,3,2].
                            selectedIndices.remove(selectedIndices.indexOf(which));
                        }
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deal with user's choice
                dialog.dismiss();
                ArrayList<String> targetKeys = new ArrayList<String>();

                // Keys follow selectedIndices order, which after any change is tick order rather
                // than display order.
                for (Integer index : selectedIndices) {
                    targetKeys.add(keys.get(index));
                }

                // If every box was unticked, nothing is exported.
                if (targetKeys.size() > 0) {
                    IHUtils.exportPrefsByMail(PrefsActivity.this, targetKeys);
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 193 is handled; results for other request codes are ignored.
		switch (requestCode) {
			case 193:
				if (resultCode == RESULT_OK) {
					// On success the chosen account name comes from the authAccount extra and is
					// passed to PrefsCommon.forceCrash.
					String selectedUser = data.getStringExtra("authAccount");
					PrefsCommon.forceCrash(this, selectedUser);
				}
				break;

			default:
				break;
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request 5215 is handled. Export runs only when the first permission was granted; a
        // denial or an empty result (a cancelled request) does nothing.
        switch (requestCode) {
            case 5215:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Export Android settings
                    exportConfig();
                }
        }
    }

	/**
	 * Our own fragment loader
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Checked before a header's fragment is attached: true for any listed class name,
		// otherwise the superclass decides. A new preferences fragment must be added here or its
		// header cannot open it.
		return PrefsAddConnFragment.class.getName().equals(fragmentName) ||
				PrefsDashboardFragment.class.getName().equals(fragmentName) ||
				PrefsMainFragment.class.getName().equals(fragmentName) ||
				PrefsUsageFragment.class.getName().equals(fragmentName) ||
				BoxPrefsFragment.class.getName().equals(fragmentName) ||
				DemoPrefsFragment.class.getName().equals(fragmentName) ||
				A_JSConnPrefsFragment.class.getName().equals(fragmentName) ||
				EcoDevicesPrefsFragment.class.getName().equals(fragmentName) ||
				EedomusPrefsFragment.class.getName().equals(fragmentName) ||
				HUEPrefsFragment.class.getName().equals(fragmentName) ||
				IPCamPrefsFragment.class.getName().equals(fragmentName) ||
				IPX800PrefsFragment.class.getName().equals(fragmentName) ||
				ISSPrefsFragment.class.getName().equals(fragmentName) ||
				KoubachiPrefsFragment.class.getName().equals(fragmentName) ||
				LightManagerPrefsFragment.class.getName().equals(fragmentName) ||
				NetatmoPrefsFragment.class.getName().equals(fragmentName) ||
				VeraPrefsFragment.class.getName().equals(fragmentName) ||
				VeraUI6PrefsFragment.class.getName().equals(fragmentName) ||
				ZibasePrefsFragment.class.getName().equals(fragmentName) ||
				ZipaboxPrefsFragment.class.getName().equals(fragmentName) ||
				NexusBridgePrefsFragment.class.getName().equals(fragmentName) ||
				MyFoxPrefsFragment.class.getName().equals(fragmentName) ||
				NetatmoThermPrefsFragment.class.getName().equals(fragmentName) ||
				HC2PrefsFragment.class.getName().equals(fragmentName) ||
				CtrlablePrefsFragment.class.getName().equals(fragmentName) ||
				CtrlableUI6PrefsFragment.class.getName().equals(fragmentName) ||
				KlickHPrefsFragment.class.getName().equals(fragmentName) ||
				NexusNeroPrefsFragment.class.getName().equals(fragmentName) ||
				UcontrolPrefsFragment.class.getName().equals(fragmentName) ||
				IPX800v4PrefsFragment.class.getName().equals(fragmentName) ||
				WizzConsoPrefsFragment.class.getName().equals(fragmentName) ||
				ZNXTPrefsFragment.class.getName().equals(fragmentName) ||
				super.isValidFragment(fragmentName);
	}
}
