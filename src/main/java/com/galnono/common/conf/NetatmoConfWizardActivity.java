/*
 * Runs a two-page wizard that collects a Netatmo login and password, finds the account's stations
 * in the background and lets the user pick one from a spinner. onCreate fills the fields from the
 * SharedPreferences file named by connId. onReadyToFinish shows a progress dialog and launches
 * NetatmoDiscoverTask, whose result fills devicesByName and the spinner and sets the tokens.
 * Spinner selection sets selectedDevice, which prepareConnector writes, with the tokens, into the
 * same preferences file. getScope decides both the discovery scope and which progress and
 * not-found strings appear, so subclasses change behaviour by overriding it.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.Utils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_NetatmoBase;
import com.galnono.common.connectors.netatmo.NetatmoDevice;
import com.galnono.common.connectors.netatmo.NetatmoDevices;

import java.util.Date;
import java.util.HashMap;

public class NetatmoConfWizardActivity extends ConfWizardActivity implements AdapterView.OnItemSelectedListener {
	
	/**
	 * Layouts of the wizard pages, in order, returned by getPageLayouts.
	 */
	public static final int[] netatmoSteps = 
            new int[]{
                AppResources.LayoutRes.netatmo_step1,
                AppResources.LayoutRes.netatmo_step2,
            };
	
	private Spinner deviceSpinner;
    private ArrayAdapter<CharSequence> deviceAdapter;
    private EditText loginField;
    private EditText passwordField;
    private TextView locationView;
    private ProgressDialog progressDialog;
    
    private String accessToken;
    private String refreshToken;
    /**
     * Absolute expiry time in epoch milliseconds; it stays 0 until a discovery returns tokens.
     */
    private long tokenExpireTime = 0;
    /**
     * Protected so subclasses can build their connector name from the chosen station's id.
     */
    protected NetatmoDevice selectedDevice;
    /**
     * Maps each spinner label, "station_name (_id)", to its device; the id in the label keeps two
     * stations with the same name apart.
     */
    private HashMap<String, NetatmoDevice> devicesByName = new HashMap<String, NetatmoDevice>();
    
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        loginField = (EditText) findViewById(AppResources.IdRes.netatmo_wiz_login);
        passwordField = (EditText) findViewById(AppResources.IdRes.netatmo_wiz_password);
        deviceSpinner = (Spinner) findViewById(AppResources.IdRes.netatmo_wiz_names);
        deviceAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceSpinner.setAdapter(deviceAdapter);
        deviceSpinner.setOnItemSelectedListener(this);
        locationView = (TextView) findViewById(AppResources.IdRes.netatmo_wiz_location);
        
        // When editing an existing connector, reload the saved credentials and activation flag; a
        // missing activation key counts as activated.
        if(connId != null) {
        	SharedPreferences settings = getSharedPreferences(connId, Context.MODE_PRIVATE);
        	loginField.setText(settings.getString("netatmo_login", ""));
        	passwordField.setText(settings.getString("netatmo_password", ""));
        	connLimitOk = settings.getBoolean("pref_activated", true);
        }
    }
	
	@Override
	protected int getTitleRes() {
		return AppResources.StringRes.pref_netatmo_wizard;
	}

	@Override
	protected int[] getPageLayouts() {
		return netatmoSteps;
	}
	
    @Override
    protected void prepareConnector() {
    	// Nothing is written unless a station is selected, so a failed or empty discovery leaves
    	// the stored settings as they were.
    	if(connId != null && selectedDevice != null) {
    		SharedPreferences settings = getSharedPreferences(connId, Context.MODE_PRIVATE);
    		
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putString("netatmo_login", loginField.getText().toString());
    		editor.putString("netatmo_password", passwordField.getText().toString());
    		editor.putString("netatmo_accesstoken", accessToken);
    		editor.putString("netatmo_refreshtoken", refreshToken);
    		editor.putString("netatmo_deviceid", selectedDevice._id);
    		editor.putString("netatmo_name", selectedDevice.station_name);
    		editor.putString("netatmo_scope", getScope());
    		
    		editor.putLong("netatmo_expiretime", tokenExpireTime);
    		editor.putBoolean("pref_activated", connLimitOk);
    		
    		// The system name is set only for a new connector, so an existing connector keeps its
    		// stored system name.
    		if(isNewConnector)
    			editor.putString("pref_systemname", selectedDevice.station_name);
    		
    		editor.commit();
    		IHMain.setPrefsDirty(true, this);
    	}
        else
        	Utils.logWarning("IH_NetatmoWizard", "Device ID or device not found");
    }


    /**
     * Discovery scope sent to the Netatmo API; the thermostat subclass returns "app_thermostat",
     * which also switches the progress and not-found strings.
     */
    protected String getScope() {
    	return "app_station";
    }

	@Override
	protected void onReadyToFinish() {
		// The dialog is cancelable by the user (last argument true) and is dismissed in
		// onDevicesFound.
		progressDialog = ProgressDialog.show(this, "", getResources().getString(getScope().equalsIgnoreCase("app_thermostat") ? AppResources.StringRes.pref_netatmotherm_discover_progress : AppResources.StringRes.pref_netatmo_discover_progress), false, true);
		new NetatmoDiscoverTask().launch(loginField.getText().toString(), passwordField.getText().toString());
	}
	
	@Override
	public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
		// A label with no device, such as the not-found message, only clears the location and
		// leaves selectedDevice as it was.
		String deviceName = spinner.getItemAtPosition(position).toString();
		if(devicesByName.get(deviceName) != null) {
			selectedDevice = devicesByName.get(deviceName);
			locationView.setText(selectedDevice.place.country);
		}
		else
			locationView.setText("");
	}
	@Override
	public void onNothingSelected(AdapterView<?> spinner) { }
	
    public class NetatmoDiscoverTask extends IHAsyncTask {
    	@Override
    	protected Object doInBackground(Object[] params) {
    		return discoverDevices(params);
    	}
    	
    	protected NetatmoDevices discoverDevices(Object... params) {
    		// params[0] is the login and params[1] the password, in the order onReadyToFinish
    		// passes them.
    		return IHConn_NetatmoBase.discoverNetatmo(((IHApplication) getApplicationContext()).getMain(), (String) params[0], (String) params[1], getScope());
    	}
    	
        @Override
        protected void onPostExecute(Object ndevs) {
        	onDevicesFound((NetatmoDevices) ndevs);
        }
        
        protected void onDevicesFound(NetatmoDevices devices) {
        	// A failure to dismiss is only logged, so the list still gets filled.
        	if(progressDialog != null)
        		try {progressDialog.dismiss();} catch(Exception e) { Utils.logWarningWithThrowable("IH_NetatmoWizard", "Error dismissing dialog", e); }
        	
        	// Clear the lists and the selection so that a repeated discovery never mixes old and new stations.
        	deviceAdapter.clear();
        	devicesByName.clear();
        	selectedDevice = null;
        	// Tokens are taken only when at least one station came back; otherwise the previous
        	// token values stay.
        	if(devices != null && devices.devices != null && devices.devices.size() >= 1) {
        		accessToken = devices.tokens.access_token;
        		refreshToken = devices.tokens.refresh_token;
        		Date now = new Date();
        		// expire_in is multiplied by 1000 to get milliseconds, so 10800 sets the expiry to
        		// now plus 10,800,000 ms.
        		tokenExpireTime = now.getTime() + (devices.tokens.expire_in*1000L);
        		
        		for(NetatmoDevice device: devices.devices) {
        			// The same string is both the map key and the list entry, so the lookup by
        			// label in onItemSelected finds the device.
        			devicesByName.put(device.station_name+" ("+device._id+")", device);
	        		deviceAdapter.add(device.station_name+" ("+device._id+")");
        		}
        		
        		
        		// Keeps the spinner's position if it still falls inside the new list and otherwise
        		// returns to the first entry; for example, position 2 after a refresh that returns
        		// two stations resets to 0.
        		if (deviceSpinner.getSelectedItemPosition() >= deviceAdapter.getCount())
        			deviceSpinner.setSelection(0);
        		// Reads the selection here so selectedDevice and the location are set without
        		// waiting for onItemSelected.
        		String deviceName = (String) deviceSpinner.getSelectedItem(); 
        		if(deviceName != null) {
        			selectedDevice = devicesByName.get(deviceName);
        			locationView.setText(selectedDevice.place.country);
        		}
        	}
        	else {
        		// With no station, the spinner shows one not-found label that has no map entry, so
        		// selectedDevice stays null and prepareConnector writes nothing.
        		deviceAdapter.add(getResources().getString(getScope().equalsIgnoreCase("app_thermostat") ? AppResources.StringRes.pref_netatmotherm_discover_notfound : AppResources.StringRes.pref_netatmo_discover_notfound));
        		locationView.setText("");
        	}
        }
    }

	@Override
	protected String getEnteredName() {
		// The connector name is "NM_" plus the station id, or null while no station is chosen.
		return selectedDevice != null ? "NM_"+selectedDevice._id : null;
	}
}
