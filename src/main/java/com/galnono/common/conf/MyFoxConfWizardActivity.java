package com.galnono.common.conf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources;
import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_MyFox;
import com.galnono.common.connectors.myfox.MyFoxLoginActivity;
import com.galnono.common.connectors.myfox.MyFoxSite;
import com.galnono.common.connectors.myfox.MyFoxSitesPayload;

import java.util.Date;
import java.util.HashMap;

/**
 * MyFox Wizard class
 */
public class MyFoxConfWizardActivity extends ConfWizardActivity implements AdapterView.OnItemSelectedListener {
	/**
	 * Wizard pages in display order. updateButtons keeps Next disabled on the first page until an
	 * access token exists.
	 */
	public static final int[] stepLayouts = new int[] {
			LayoutRes.myfox_step1,
			LayoutRes.myfox_step2
	};

	private Spinner siteSpinner;
	private ArrayAdapter<CharSequence> siteAdapter;
	private MyFoxSite selectedSite;
	private String accessToken;
	private String refreshToken;
	/**
	 * Keyed by the exact spinner text "label (siteId)", so a spinner selection maps back to its
	 * site.
	 */
	private HashMap<String, MyFoxSite> sitesByLabel = new HashMap<String, MyFoxSite>();
	/**
	 * Token expiry as epoch milliseconds. It stays 0 until sites are discovered.
	 */
	private long expiresAt = 0;
	private ProgressDialog progressDialog;
	private Button authorizeButton;
	private String loginResponse;

	/**
	 * Activity on-create actions
	 * @param savedInstanceState saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Init UI elements
		siteSpinner = (Spinner) findViewById(AppResources.IdRes.myfox_wiz_names);
		siteAdapter =
				new ArrayAdapter<CharSequence>(this, AppResources.LayoutRes.simple_spinner_item_bigger);
		siteAdapter.setDropDownViewResource(AppResources.LayoutRes.simple_spinner_dropdown_item_bigger);
		siteSpinner.setAdapter(siteAdapter);
		siteSpinner.setOnItemSelectedListener(this);

		// Read the activation state of the connector
		if (connId != null) {
			SharedPreferences settings = getSharedPreferences(connId, 0);
			// Defaults to activated when the connector has no stored value, and is saved back
			// unchanged in prepareConnector.
			connLimitOk = settings.getBoolean("pref_activated", true);
		}

		// Authorize button
		authorizeButton = (Button) findViewById(AppResources.IdRes.but_authorize);
		authorizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				Intent launchBrowser = new Intent(MyFoxConfWizardActivity.this,
						MyFoxLoginActivity.class);
				// This request code must match the check in onActivityResult.
				startActivityForResult(launchBrowser, 1234);
			}
		});
	}

	/**
	 * On-activity result
	 * @param requestCode request code
	 * @param resultCode result code
	 * @param data intent data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored without any message.
		if (requestCode == 1234) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				loginResponse = data.getStringExtra("response");
				if (loginResponse != null) {
					nextButton.setEnabled(true);
					authorizeButton.setEnabled(false);
					authorizeButton.setText(StringRes.authorize_ok);

					return;
				}
			}

			// Login failed
			Toast.makeText(this, StringRes.error_myfox_authorization, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Return page layouts
	 * @return 	Page layouts
	 */
	@Override
	protected int[] getPageLayouts() {
		return stepLayouts;
	}

	/**
	 * Return name resource to use as title
	 * @return 	Name resource
	 */
	@Override
	protected int getTitleRes() {
		return StringRes.pref_myfox_wizard;
	}

	/**
	 * Setup connector with selected item from combobox
	 */
	@Override
	protected void prepareConnector() {
		// Nothing is saved unless a connector id exists and a site was chosen.
		if ((connId != null) && (selectedSite != null)) {
			SharedPreferences settings = getSharedPreferences(connId, 0);
			ObjectMapper mapper = IHUtils.createJsonMapper();

			// Save preferences
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("myfox_accesstoken", accessToken);
			editor.putString("myfox_refreshtoken", refreshToken);
			editor.putString("myfox_siteid", selectedSite.siteId);
			editor.putString("myfox_name", selectedSite.label);
			editor.putLong("myfox_expiretime", expiresAt);
			editor.putBoolean("pref_activated", connLimitOk);

			// Serialize the selected site object
			try {
				// If serialization fails, the method returns before commit, so none of the edits
				// above are stored.
				editor.putString("myfox_site", mapper.writeValueAsString(selectedSite));
			}
			catch (Exception e) {
				IHUtils.logErrorWithThrowable("IH_MyFoxWizard", "Could not serialize myfix site", e);
				return;
			}

			// Use the site label as system name for a new connector
			if (isNewConnector) {
				// Only a new connector takes the site label as its name, so an existing connector
				// keeps its name.
				editor.putString("pref_systemname", selectedSite.label);
			}

			// commit writes synchronously, so the values are stored before the prefs are marked
			// dirty for reload.
			editor.commit();

			// Force reloading preferences
			IHMain.setPrefsDirty(true, this);
		}
		else {
			IHUtils.logWarning("IH_MyFoxWizard", "Site ID or device not found");
		}
	}

	/**
	 * On-ready-to-finish callback
	 */
	@Override
	protected void onReadyToFinish() {
		// The dialog is cancelable: back dismisses it, but the discovery task keeps running.
		progressDialog = ProgressDialog.show(
				this,
				"",
				getResources().getString(StringRes.pref_myfox_discover_progress),
				false, true);
		DiscoverSitesTask discoverSitesTask = new DiscoverSitesTask();
		discoverSitesTask.launch();
	}

	/**
	 * Task to discover Myfox sites accessible with the specified credentials
	 */
	public class DiscoverSitesTask extends IHAsyncTask {
		/**
		 * Async part of the async task
		 * @param params    Task parameters
		 * @return Discovered sites
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return discoverSites(params);
		}

		/**
		 * Complete the async task (on UI thread)
		 */
		@Override
		protected void onPostExecute(Object result) {
			MyFoxSitesPayload discoverResult = (MyFoxSitesPayload) result;
			applySites(discoverResult);
		}

		// ---------------------------------------
		// Internal methods
		// ---------------------------------------

		protected MyFoxSitesPayload discoverSites(Object... params) {
			MyFoxSitesPayload result = null;

			try {
				// Any exception becomes an error payload. If its message is null, errormsg stays
				// null and the empty-items branch reports the failure instead.
				result = IHConn_MyFox.discoverMyfox(loginResponse);
			}
			catch (Exception e) {
				result = new MyFoxSitesPayload();
				result.errormsg = e.getMessage();
			}

			return result;
		}

		protected void applySites(MyFoxSitesPayload result) {
			// Close the progress dialog
			if (progressDialog != null) {
				try {
					// The activity may be gone by now, so a failed dismiss is only logged.
					progressDialog.dismiss();
				}
				catch (Exception e) {
					IHUtils.logWarningWithThrowable("IH_MyFoxWizard", "Error dismissing dialog", e);
				}
			}

			String errorMsg = null;
			// Both are cleared so that sites from an earlier discovery cannot linger.
			siteAdapter.clear();
			sitesByLabel.clear();

			// Each failure branch adds a placeholder entry. It has no map entry, so it never
			// selects a site.
			if (result == null) {
				siteAdapter.add(getResources().getString(StringRes.pref_myfox_discover_notfound));
				errorMsg = "Error : could not decode sites list from Myfox API";
			}
			else if (result.errormsg != null) {
				siteAdapter.add(getResources().getString(StringRes.pref_myfox_discover_notfound));
				errorMsg = result.errormsg;
			}
			else if (result.items == null || result.items.size() < 1) {
				siteAdapter.add(getResources().getString(StringRes.pref_myfox_discover_notfound));
				errorMsg = "Error : No site associated to your Myfox account";
			}
			else {
				// Save tokens
				accessToken = result.tokens.access_token;
				refreshToken = result.tokens.refresh_token;

				// Compute time the token expires
				Date nowDate = new Date();
				// expires_in is in seconds, and 1000L keeps the product in long. Example:
				// expires_in 3600 gives now + 3,600,000 ms.
				expiresAt = nowDate.getTime() + (result.tokens.expires_in * 1000L);

				// Append to site spinner
				for (MyFoxSite site : result.items) {
					// The id suffix keeps sites with the same label apart, e.g. "Home (12)" and
					// "Home (34)".
					sitesByLabel.put(site.label + " (" + site.siteId + ")", site);
					siteAdapter.add(site.label + " (" + site.siteId + ")");
				}

				// Pick the default site
				if (siteSpinner.getSelectedItemPosition() >= siteAdapter.getCount())
					siteSpinner.setSelection(0);
				String label = (String) siteSpinner.getSelectedItem();
				if (label != null) {
					selectedSite = sitesByLabel.get(label);
				}
			}

			if (errorMsg != null) {
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MyFoxConfWizardActivity.this);
				builder.setTitle(StringRes.error);
				builder.setIcon(DrawableRes.ic_error_outline_black_48dp);
				builder.setMessage(errorMsg);
				builder.setNeutralButton(StringRes.menu_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}
	}

	// ----------------------------------
	// Event handling
	// ----------------------------------

	/**
	 * On item selected callback
	 * @param parent Parent widget
	 * @param view Selected view
	 * @param position Selected item position
	 * @param id Item ID
	 */
	@Override
	public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view,
							   int position, long id) {
		String selected = parent.getItemAtPosition(position).toString();
		// Placeholder entries are not in the map, so selecting one keeps the previously chosen
		// site.
		if (sitesByLabel.get(selected) != null) {
			selectedSite = sitesByLabel.get(selected);
		}
	}

	/**
	 * On nothing selected callback
	 */
	@Override
	public void onNothingSelected(android.widget.AdapterView<?> parent) {
		// Do nothing.
	}

	/**
	 * Get connector name for the selected site
	 * @return 	Connector name, or null if no site is selected
	 */
	@Override
	protected String getEnteredName() {
		// Example: site id 1234 gives "MF_1234".
		return (selectedSite != null) ? "MF_" + selectedSite.siteId : null;
	}

	/**
	 * Update button status
	 */
	@Override
	protected void updateButtons() {
		super.updateButtons();

		// Myfox-specific behavior: disable next button if not authorized
		if (isFirstPage() && accessToken == null) {
			// Runs after super so it overrides the generic enable state.
			nextButton.setEnabled(false);
		}
	}
}
