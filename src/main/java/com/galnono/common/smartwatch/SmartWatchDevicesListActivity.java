package com.galnono.common.smartwatch;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galnono.common.AppResources;
import com.galnono.common.license.LicenseManager;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.connectors.ConnectorErrors;

/**
 * An activity representing a list of SwItem. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link SmartWatchDevicesDetailActivity} representing item details. On tablets,
 * the activity presents the list of items and item details side-by-side using
 * two vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link SmartWatchDevicesFragment} and the item details (if present) is a
 * {@link SmartWatchDevicesDetailFragment}.
 * <p>
 * This activity also implements the required {@link SmartWatchDevicesFragment.Callbacks}
 * interface to listen for item selections.
 */
public class SmartWatchDevicesListActivity extends IHDevActivity 
implements View.OnClickListener, SmartWatchDevicesFragment.Callbacks {

	private static String TAG = "IH_SmartWatchDevicesListActivity";
	
	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;
	/**
	 * Set only in two-pane mode; kept so forceReloadLeftList can remove it.
	 */
	private SmartWatchDevicesDetailFragment mDetailsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mKioskAllowBack=true;

	    if (!LicenseManager.getInstance().isAlwaysAllowed()) {
	    	finish();
	    	return;
	    }

		setTitle(AppResources.StringRes.sw2_conftitle);
		setContentView(AppResources.LayoutRes.activity_smartwatchdevice_list);

		// The layout decides the mode: two-pane only when the detail container exists.
		if (findViewById(AppResources.IdRes.switem_detail_container) != null) {
			// If the detail container view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((SmartWatchDevicesFragment) getSupportFragmentManager()
					.findFragmentById(AppResources.IdRes.switem_list))
					.setActivateOnItemClick(true);
		}

		((Button) findViewById(AppResources.IdRes.but_add)).setOnClickListener(this);
		((Button) findViewById(AppResources.IdRes.but_autoconf)).setOnClickListener(this);

		// Either reads the defined lists, or create defaults 
		Sw2Utils.loadSw2Defs(mIHm);
	}

	/**
	 * Callback method from {@link SmartWatchDevicesFragment.Callbacks} indicating
	 * that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(int id) {
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			// The id is the row position, i.e. the index in mIHm.sw2lists.
			arguments.putInt(SmartWatchDevicesDetailFragment.ARG_ITEM_ID, id);

			// Every selection creates a new fragment that replaces the current one.
			mDetailsFragment = new SmartWatchDevicesDetailFragment();
			mDetailsFragment.setArguments(arguments);
			mDetailsFragment.removeEnabled = true;
			mDetailsFragment.sortEnabled = true;
			mDetailsFragment.dragEnabled = true;
			getSupportFragmentManager().beginTransaction()
					.replace(AppResources.IdRes.switem_detail_container, mDetailsFragment)
					.commit();

		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this,
					SmartWatchDevicesDetailActivity.class);
			detailIntent.putExtra(SmartWatchDevicesDetailFragment.ARG_ITEM_ID, id);
			startActivity(detailIntent);
		}
	}

	/**
	 * Returns the first list whose name matches exactly, or null; every list must have a non-null
	 * name.
	 */
	private Sw2List findSw2ListFromName(String listName) {
		for (Sw2List swlist: mIHm.sw2lists) {
			if (swlist.name.equals(listName))
				return swlist;
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == AppResources.IdRes.but_add) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AppResources.StringRes.sw2_addlist);
			builder.setMessage(AppResources.StringRes.sw2_addlist_msg);
			// Set an EditText view to get user input 
			final EditText input = new EditText(this);
			String defaultName = "";
			// Candidate names use the numbers 1 to size+1. At most size names are in use, so one
			// of these distinct candidates is free. Example: with 3 lists, numbers 1 to 4 are
			// tried and the first unused one is proposed.
			for (int i = 1; i <= mIHm.sw2lists.size() +1; i++) {
				defaultName = getString(AppResources.StringRes.sw2_list_additional, i);
				Sw2List testArg = findSw2ListFromName(defaultName);
				if (testArg == null)
					break;
			}
			input.setText(defaultName);
			builder.setView(input);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Sw2List swlist = new Sw2List();
					swlist.name = input.getText().toString();
					// Inserts before the last entry, so the last list stays last. This needs a
					// non-empty list. Example: [A, B] plus C gives [A, C, B].
					mIHm.sw2lists.add(mIHm.sw2lists.size() - 1, swlist);
					forceReloadLeftList();
					Sw2Utils.saveSw2Defs(mIHm);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			builder.show();
		}
		else if (v.getId() == AppResources.IdRes.but_autoconf) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AppResources.StringRes.sw2_autoconf);
			builder.setMessage(AppResources.StringRes.sw2_autoconfdialog_text);
			builder.setIcon(AppResources.DrawableRes.ic_help_outline_black_48dp);
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Auto configuration discards all current lists and rebuilds them from the
					// displayed groups. The result is then reloaded and saved.
					Sw2Utils.autoSw2Configuration(SmartWatchDevicesListActivity.this);
					forceReloadLeftList();
					Sw2Utils.saveSw2Defs(mIHm);
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	public void forceReloadLeftList() {
		// The detail pane is dropped because edits can shift positions, so its list may no longer
		// be at the position it was opened with.
		if (mTwoPane && mDetailsFragment != null) {
			getSupportFragmentManager().beginTransaction()
			.remove(mDetailsFragment).commit();
		}
		SmartWatchDevicesFragment listFragment = (SmartWatchDevicesFragment) getSupportFragmentManager()
				.findFragmentById(AppResources.IdRes.switem_list);
		// No row stays activated after the reload.
		listFragment.getListView().clearChoices();
		listFragment.notifyDataChanged();
		listFragment.setSelection(-1);
	}

	@Override
	public void onItemLongClick(int id) {
		// Nothing.
	}

	public void removeSw2Item(int position) {
		try {
			// An out-of-range position throws and is only printed; nothing is reloaded or saved
			// then.
			mIHm.sw2lists.remove(position);
			forceReloadLeftList();
			Sw2Utils.saveSw2Defs(mIHm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefreshConnectors(ConnectorErrors devErrs) {
		super.onRefreshConnectors(devErrs);
		// Lists are reread from preferences after connectors refresh. The list fragment may be
		// absent, hence the null check.
		Sw2Utils.loadSw2Defs(mIHm);
		SmartWatchDevicesFragment frag2 = (SmartWatchDevicesFragment) getSupportFragmentManager().findFragmentById(AppResources.IdRes.switem_list);
		if (frag2 != null)
			frag2.notifyDataChanged();
	}
}
