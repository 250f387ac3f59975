package com.galnono.common.smartwatch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.galnono.common.AppResources;
import com.galnono.common.license.LicenseManager;

/**
 * An activity representing a single SwItem detail screen.
 */
public class SmartWatchDevicesDetailActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // If the license check fails, the activity closes before any layout or fragment is
	    // created.
	    if (!LicenseManager.getInstance().isAlwaysAllowed()) {
	    	finish();
	    	return;
	    }

	    setTitle(AppResources.StringRes.sw2_conftitle);
		setContentView(AppResources.LayoutRes.activity_smartwatchdevice_detail);

		// On re-creation the fragment manager restores the existing fragment, so adding one here
		// again would duplicate it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putInt(SmartWatchDevicesDetailFragment.ARG_ITEM_ID,
							 getIntent().getIntExtra(SmartWatchDevicesDetailFragment.ARG_ITEM_ID, -1));
			SmartWatchDevicesDetailFragment fragment = new SmartWatchDevicesDetailFragment();
			fragment.setArguments(arguments);
			// Same sort, remove and drag options as the two-pane detail in the list activity.
			fragment.sortEnabled = true;
			fragment.removeEnabled = true;
			fragment.dragEnabled = true;
			getSupportFragmentManager().beginTransaction()
					.add(AppResources.IdRes.switem_detail_container, fragment)
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = false;
		
		switch (item.getItemId()) {

		case android.R.id.home:

			// This ID represents the Home or Up button. Use NavUtils to
			// allow users to navigate up one level in the application
			// structure.
			NavUtils.navigateUpTo(this, new Intent(this,
					SmartWatchDevicesListActivity.class));
			rc = true;
			break;
		default:
			rc= super.onOptionsItemSelected(item);
		}
		return rc;
	}
}
