/*
 * Lets the user refresh a bridge's stored IP address from the preferences screen. A click on the
 * refresh_ip preference shows a cancellable progress dialog and starts BridgeDiscoveryTask, which
 * runs discovery in the background. Back on the UI side, the task dismisses the dialog and writes
 * the matching bridge's address into the SharedPreferences file named after connId. It then marks
 * preferences dirty and reports the outcome in a toast.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_HUE;
import com.galnono.common.connectors.hue.HUEBridge;
import com.galnono.common.connectors.hue.HUEBridges;

public class HUEPrefsFragment extends BoxPrefsFragment
{
	private ProgressDialog mProgressDialog;

	@Override
    public int getPrefsResId() { return AppResources.LayoutIds.prefs_hue; }

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getPreferenceManager().findPreference("refresh_ip").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				startDiscovery();
				return true;
			}
		});
	}

	protected void startDiscovery()
	{
		// The dialog is kept in mProgressDialog so applyDiscoveredBridge can dismiss it, and the
		// final true makes it cancellable while discovery runs.
		mProgressDialog = ProgressDialog.show(getActivity(), "",
	            getResources().getString(AppResources.StringRes.pref_hue_discover_progress), false, true);
		new BridgeDiscoveryTask().launch();
	}

	public class BridgeDiscoveryTask extends IHAsyncTask
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			return discover(params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			applyDiscoveredBridge((HUEBridges)result);
		}

		protected HUEBridges discover(Object... params)
		{
			return IHConn_HUE.discoverBridge();
		}

		protected void applyDiscoveredBridge(HUEBridges bridges)
		{
			if (mProgressDialog != null)
			{
				// Any exception from dismissal is only logged, so the IP update below still runs.
				try
				{
					mProgressDialog.dismiss();
				}
				catch (Exception e)
				{
					IHUtils.logWarningWithThrowable("HUEPreferences", "Error dismissing dialog", e);
				}
			}

			String newIp = null;

			// getActivity() is null once the fragment is detached during discovery; then nothing
			// is written and no toast is shown.
			if ((bridges != null) && (bridges.size() >= 1) && (HUEPrefsFragment.this.getActivity() != null))
			{
				for (HUEBridge bridge: bridges)
				{
					// A bridge matches when "HU_" plus its id equals connId ignoring case, e.g. id
					// "abc" matches connId "HU_ABC". Only the first match is stored; with none,
					// newIp stays null and the failure toast shows.
					if ((bridge.id != null) && (("HU_" + bridge.id).equalsIgnoreCase(connId)))
					{
						SharedPreferences prefs = HUEPrefsFragment.this.getActivity().getSharedPreferences(connId, 0);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("hue_ip", bridge.internalipaddress);
						editor.commit();
						newIp = bridge.internalipaddress;
						IHMain.setPrefsDirty(true, HUEPrefsFragment.this.getActivity());
						break;
					}
				}
			}

			if (HUEPrefsFragment.this.getActivity() != null)
			{
				if (newIp != null)
					Toast.makeText(HUEPrefsFragment.this.getActivity(),
							HUEPrefsFragment.this.getString(AppResources.StringRes.pref_hue_refreship_ok, newIp),
							Toast.LENGTH_LONG).show();
				else
					Toast.makeText(HUEPrefsFragment.this.getActivity(),
							AppResources.StringRes.pref_hue_refreship_ko, Toast.LENGTH_LONG).show();
			}
		}
	}
}
