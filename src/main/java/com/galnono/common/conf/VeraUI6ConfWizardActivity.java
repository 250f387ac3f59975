/*
 * Runs the two-page Vera UI6 setup wizard: it finds units, lets the user pick one in a spinner,
 * and saves the choice to the connector's SharedPreferences. onReadyToFinish shows a progress
 * dialog and starts DiscoverTask. A non-empty login logs in remotely and fetches details for each
 * unit, while an empty login searches the local network. The worker thread writes identity,
 * identitySignature, errorMessageId and the found details. The UI thread reads them after the
 * task, refills the adapter and map, and fills the IP, name and serverDevice. prepareConnector
 * then writes whatever those fields and the spinner hold.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_VeraUI6;
import com.galnono.common.connectors.vera.DiscoverResponseUI6;
import com.galnono.common.connectors.vera.DiscoveredUnitDetailsUI6;
import com.galnono.common.connectors.vera.DiscoveredUnitUI6;
import com.galnono.common.connectors.vera.VeraUserAuthUI6;

import java.util.HashMap;

public class VeraUI6ConfWizardActivity extends ConfWizardActivity implements AdapterView.OnItemSelectedListener {

	/**
	 * Returned by getPageLayouts, so the base wizard builds exactly these two pages.
	 */
	public static final int[] stepIds = {AppResources.LayoutRes.veraui6_step1, AppResources.LayoutRes.veraui6_step2} ;
	
	private EditText ipInput, loginInput, passwordInput;
	private Spinner serialSpinner2;
	/**
	 * Not private, so the ZNXT subclass in this package shows and dismisses its validation dialog
	 * through this same field.
	 */
	ProgressDialog progressDialog2;
	/**
	 * Holds either the PK_Device string of each discovered unit or one "not found" message;
	 * showDiscoveryResult is the only place it is refilled.
	 */
	private ArrayAdapter<CharSequence> deviceAdapter;
	/**
	 * Both maps are keyed by PK_Device, the same text the spinner shows, so a spinner item maps
	 * straight back to its unit. unitDetails is filled only by remote discovery and is replaced
	 * by each remote run that fetches details.
	 */
	private HashMap<String,DiscoveredUnitUI6> discoveredUnits = new HashMap<String,DiscoveredUnitUI6>();
	private HashMap<String,DiscoveredUnitDetailsUI6> unitDetails = new HashMap<String,DiscoveredUnitDetailsUI6>();
	private TextView nameView;
	/**
	 * Server_Device of the selected unit, or an empty string when nothing valid is selected; it
	 * stays null until a selection or a discovery result sets it.
	 */
	private String serverDevice;
	
	/**
	 * identity and identitySignature are set only by a successful remote login, and are needed
	 * both for the per-unit sessions and for saving.
	 */
	private String identity = null;
	private String identitySignature = null;
	/**
	 * Zero means no error to report; showDiscoveryResult opens the error dialog only when this is
	 * above zero.
	 */
	private int errorMessageId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        loginInput = (EditText) findViewById(AppResources.IdRes.vera_wiz_login);
        passwordInput = (EditText) findViewById(AppResources.IdRes.vera_wiz_password);
        serialSpinner2 = (Spinner) findViewById(AppResources.IdRes.vera_wiz_serial);
        
    	// The adapter starts empty; the spinner gets items only after a discovery run.
    	deviceAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
    	deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		serialSpinner2.setAdapter(deviceAdapter);
		serialSpinner2.setOnItemSelectedListener(this);
        
        ipInput = (EditText) findViewById(AppResources.IdRes.vera_wiz_ip);
        nameView = (TextView) findViewById(AppResources.IdRes.vera_wiz_name);
        
        // Only login and password are restored here; the IP, name and unit must come from a fresh
        // discovery.
        if (connId != null) {
        	// Load values if found, for later reconfiguration.
        	SharedPreferences prefs = getSharedPreferences(connId, Context.MODE_PRIVATE);
        	// A connector with no stored flag counts as activated.
        	connLimitOk = prefs.getBoolean("pref_activated", true);
        	
        	loginInput.setText(prefs.getString("vera_login", ""));
        	passwordInput.setText(prefs.getString("vera_password", ""));
        }
    }
    
    @Override
    protected int[] getPageLayouts() {
    	return stepIds;
    }
    
    @Override
    protected int getTitleRes() {
    	return AppResources.StringRes.pref_vera_wizard;
    }

    // Subclass API //
    
    @Override
    protected void prepareConnector() {   
        // Without a connector id nothing is written, and the change is not flagged to IHMain.
        if (connId == null) {
        	IHUtils.logWarning("IH_VeraUI6Wizard", "Vera serial not found");
        }
        else {
            // Save connector settings.
        	SharedPreferences.Editor editor = getSharedPreferences(connId, Context.MODE_PRIVATE).edit();
        	
        	editor.putString("vera_login", loginInput.getText().toString());
        	editor.putString("vera_password", passwordInput.getText().toString());
        	// After a failed discovery the only spinner item is the not-found message, so that
        	// text is what lands in vera_PKDevice.
        	if (serialSpinner2 != null && serialSpinner2.getSelectedItem() != null) {
        		editor.putString("vera_PKDevice", serialSpinner2.getSelectedItem().toString());
        	}
        	else {
        		editor.putString("vera_PKDevice", "unknown");
        	}
        	editor.putString("vera_deviceserver", serverDevice);
        	
            if (ipInput.getText() != null) {
            	editor.putString("vera_ip", ipInput.getText().toString());
            }
        	
            if (nameView.getText() != null) {
            	editor.putString("vera_name", nameView.getText().toString());
            }
            
            // Identity values and the relay server are stored only when the last discovery logged
            // in remotely and a unit is selected.
            if (identitySignature != null && identity != null && serialSpinner2 != null && serialSpinner2.getSelectedItem() != null) {
            	editor.putString("vera_identity", identity);
            	editor.putString("vera_identitysign", identitySignature);
            	
                try {
                	// unitDetails has no entry after a local-only discovery or when fetching that
                	// unit's details failed; the resulting exception is logged and
                	// vera_relayserver is simply not written.
                	editor.putString("vera_relayserver", unitDetails.get(serialSpinner2.getSelectedItem().toString()).Server_Relay);
                } catch (Exception ex2) {
                	IHUtils.logWarningWithThrowable("IH_VeraUI6Wizard", "Failed saving the relay server", ex2);
                }
            }
        	
            
            editor.putBoolean("pref_activated", connLimitOk);
            
            // Reconfiguring an existing connector keeps its current system name; only a new one
            // takes the displayed unit name.
            if (isNewConnector) {
            	editor.putString("pref_systemname", nameView.getText().toString());
            }
            
            // commit writes synchronously, so the values are on disk before IHMain is flagged on
            // the next line.
            editor.commit();
            
            IHMain.setPrefsDirty(true, this);
        }
    }
    
    
    
    /**
     * The finish step does not save; it starts discovery, and the list arrives later through
     * DiscoverTask.
     */
    @Override
    protected void onReadyToFinish() {
    	// Start discovery with the given login/password
    	progressDialog2 = ProgressDialog.show(VeraUI6ConfWizardActivity.this, "", 
                getResources().getString(AppResources.StringRes.pref_vera_discover_progress), false, true); 
    	
    	// Parameter order matters: runDiscovery reads index 0 as the login and index 1 as the
    	// password.
    	new DiscoverTask().launch(loginInput.getText().toString(), passwordInput.getText().toString());
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Spinner text is the PK_Device key, so it indexes both maps directly.
		String selectedId = parent.getItemAtPosition(pos).toString();
				
		// A selection that is not a discovered unit, such as the not-found message, clears the IP,
		// name and server fields.
		if (discoveredUnits.get(selectedId) != null) {
			// The IP from the remote details wins over the one in the discovery list when both
			// exist.
			if (unitDetails.get(selectedId) != null) {
				ipInput.setText(unitDetails.get(selectedId).InternalIP);
			}
			else {
				ipInput.setText(discoveredUnits.get(selectedId).InternalIP);
			}
			
			if (discoveredUnits.get(selectedId).Name != null) {
				nameView.setText(discoveredUnits.get(selectedId).Name);
			}
			else {
				// With no unit name, the PK_Device id is shown as the name instead.
				nameView.setText(discoveredUnits.get(selectedId).PK_Device);
			}
			
			serverDevice = discoveredUnits.get(selectedId).Server_Device;
		}
		else {
			ipInput.setText("");
			nameView.setText("");
			serverDevice = "";
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		ipInput.setText("");
		nameView.setText("");
		serverDevice = "";
	}
	
	@Override
	protected String getEnteredName() {
		IHConn_VeraUI6 connector = new IHConn_VeraUI6(((IHApplication) getApplicationContext()).getIHMain());
		
		// With spinner item 45012345 this returns the short name followed by "_45012345"; with no
		// selection it uses the IP text instead, and null only when the IP text is null.
		if (serialSpinner2 != null && serialSpinner2.getSelectedItem() != null) {
			return getConnectorShortName() + "_" + serialSpinner2.getSelectedItem().toString();
		}
		else if (ipInput.getText() != null) {
			return getConnectorShortName() + "_" + ipInput.getText().toString();
		}
		
		return null;
	}
	/**
	 * ZNXTConfWizardActivity overrides this, so getEnteredName builds names with the right prefix
	 * for each subclass.
	 */
	protected String getConnectorShortName() {
		return new IHConn_VeraUI6(((IHApplication) getApplicationContext()).getIHMain()).getShortName();
	}
	
	// ============ Discovery ============
	
	public class DiscoverTask extends IHAsyncTask {
		
		// Details collected on the worker thread, published to unitDetails in onPostExecute.
		private HashMap<String,DiscoveredUnitDetailsUI6> foundDetails = null;
		
		@Override
		protected Object doInBackground(Object... params) {
			// runDiscovery is the only step that runs off the UI thread; it touches no views.
			return runDiscovery(params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// foundDetails stays null on the local path and when login fails, so the earlier
			// unitDetails then stay in place.
			if (foundDetails != null) {
				unitDetails = foundDetails;
			}
			showDiscoveryResult((DiscoverResponseUI6) result);
		}
		
		protected DiscoverResponseUI6 runDiscovery(Object... params) {
			// Expects exactly two String parameters, the login and the password, as given by
			// onReadyToFinish.
			String login = (String) params[0];
			String pwd = (String) params[1];
            
            DiscoverResponseUI6 response = null;
            
            // Cleared first so an error from an earlier run does not show after this one.
            errorMessageId = 0;

            if (login.length() > 0) {
                // Login on remote server
            	VeraUserAuthUI6 auth = IHConn_VeraUI6.getUserAuth(login, pwd);
            	
            	if (auth != null) {
            		identity = auth.Identity;
            		identitySignature = auth.IdentitySignature;
            		
                    // Discover remote vera units
                    response = IHConn_VeraUI6.discoverVeraRemote(auth);
                    
                    if (response == null) {
                    	errorMessageId = AppResources.StringRes.error_vera_remotediscoverfailed;
                    }
            	}
            	else { 
                	IHUtils.logWarning("IH_VeraUI6Wizard", "Error logging in before the UI6 discovery");
            		
            		errorMessageId = AppResources.StringRes.error_vera_loginpass;
                    // Returning here skips the details loop, leaving foundDetails null and the
                    // login error to report.
                    return null;
                }
            }
            else {
            	// Just get the list of devices on the network.
            	response = IHConn_VeraUI6.discoverVera(null);
                
            	if (response == null) {
                	errorMessageId = AppResources.StringRes.error_vera_localdiscoverfailed;
                }
            }
            
            // Details are gathered only for a remote run that returned a device list.
            if (login.length() > 0 && response != null && response.Devices != null) {
                foundDetails = new HashMap<String,DiscoveredUnitDetailsUI6>();
	            // Auth to list available devices
                for (DiscoveredUnitUI6 unit : response.Devices) {
                	// Each unit gets its own session from its Server_Device, signed with the
                	// identity from the login above.
                	String session = IHConn_VeraUI6.getMMSSession(unit.Server_Device, identity, identitySignature);
                	
                	// A session is used only when it is non-null and exactly 38 characters long;
                	// anything else fails the whole run.
                	if (session != null && session.length() == 38) {
	                	DiscoveredUnitDetailsUI6 details = IHConn_VeraUI6.getVeraDetails(unit.Server_Device, unit.PK_Device, session);
	                	
	                	if (details != null) {
	                		foundDetails.put(unit.PK_Device, details);
	                	}
                	}
                	else {
                    	IHUtils.logWarning("IH_VeraUI6Wizard", "Error getting MMSSession for getting box details");
                		
                		errorMessageId = AppResources.StringRes.error_vera_authsessionerror;
                        // One failed session drops the entire list, not just that unit.
                        response = null;
                        break;
                	}
                }
                
                // If every details lookup returns null, the list is dropped while errorMessageId
                // stays 0, so "not found" appears with no error popup.
                if (foundDetails.size() <= 0)
                	response = null; // Reset to null if we could not get details.
            }
            
            return response;
		}
		
		/**
		 * Runs on the UI thread, after doInBackground.
		 */
		protected void showDiscoveryResult(DiscoverResponseUI6 response) {
			
			if (progressDialog2 != null) {
				try {
					progressDialog2.dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			// Reset adapter
			for (int i = deviceAdapter.getCount() - 1; i >= 0; i--) deviceAdapter.remove(deviceAdapter.getItem(i));
			// The map is cleared along with the adapter so that the two always describe the same
			// units.
			discoveredUnits.clear();
			
			// A null response, a missing device list and an empty list all lead to the single
			// not-found item.
			if (response == null || response.Devices == null || response.Devices.size() < 1) {
				deviceAdapter.add(getResources().getString(AppResources.StringRes.pref_vera_discover_notfound));
				ipInput.setText("");
				nameView.setText("");
				serverDevice = "";
				
				// Show an error.
				if (errorMessageId > 0) {
					// Only built when runDiscovery recorded a specific error id.
					android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(
							VeraUI6ConfWizardActivity.this);
					dialogBuilder.setIcon(AppResources.DrawableRes.ic_block_black_48dp).setTitle(AppResources.StringRes.error)
							.setMessage(errorMessageId).setCancelable(true)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
					
					// A failure to show the popup is logged rather than thrown.
					try {
						dialogBuilder.create().show();
					}
					catch (Exception ex) {
						ex.printStackTrace();
						IHUtils.logError("IH_VeraUI6Wizard", "Could not show popup");
					}
				}
				
			} else {
				// Spinner order follows the order of the response's device list.
				for (DiscoveredUnitUI6 unit : response.Devices) {
					discoveredUnits.put(unit.PK_Device, unit);
					deviceAdapter.add(unit.PK_Device);
				}
			
				// Update IP, etc.
				if (serialSpinner2.getSelectedItemPosition() >= deviceAdapter.getCount())
					serialSpinner2.setSelection(0);
				// The fields are filled here straight from the current selection rather than
				// waiting for onItemSelected.
				String selectedId = (String) serialSpinner2.getSelectedItem();
				if (selectedId != null) {
					if (unitDetails.get(selectedId) != null) {
						ipInput.setText(unitDetails.get(selectedId).InternalIP);
					}
					else {
						// This lookup always finds a unit, because the loop above put every
						// adapter item into discoveredUnits.
						ipInput.setText(discoveredUnits.get(selectedId).InternalIP);
					}
					
					if (discoveredUnits.get(selectedId).Name != null) {
						nameView.setText(discoveredUnits.get(selectedId).Name);
					}
					else {
						nameView.setText(discoveredUnits.get(selectedId).PK_Device);
					}
					
					serverDevice = discoveredUnits.get(selectedId).Server_Device;
				}
			}
			
		}
	}

}
