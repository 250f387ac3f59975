/*
 * Walks the user through setting up a Zipabox connector: the two wizard pages collect a login and
 * password, which onCreate prefills from the SharedPreferences file named by connId. When the
 * wizard is ready to finish, ConnectionTestTask checks the credentials off the UI thread and fills
 * the spinner with one label per returned box. boxesByLabel maps each label back to its box, so
 * showBoxes and onItemSelected can both set selectedBox. prepareConnector then writes the
 * credentials, the chosen serial and a display name into that same preferences file. A separate
 * runnable browses the network over mDNS and collects resolved addresses in resolvedServices.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_Zipabox;
import com.galnono.common.connectors.zipabox.Zipabox;

import java.util.ArrayList;
import java.util.HashMap;

public class ZipaboxConfWizardActivity extends ConfWizardActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Page layouts in display order, handed to the base wizard by getPageLayouts.
     */
    public static final int[] wizardSteps = new int[] { AppResources.LayoutRes.zipabox_step1,
                                                        AppResources.LayoutRes.zipabox_step3 };
    private EditText loginInput;
    private EditText passwordInput;
    private Spinner serialSpinner;
    private ArrayAdapter<CharSequence> boxAdapter;
    /**
     * Keyed by the exact spinner label built in showBoxes; two boxes that give the same label
     * leave only the later one in the map.
     */
    private HashMap<String, Zipabox> boxesByLabel = new HashMap<String, Zipabox>();
    /**
     * Null until a box list has been shown and picked; prepareConnector and getEnteredName skip
     * serial-based values while it is null.
     */
    private Zipabox selectedBox;

    ProgressDialog progressDialog;
    private javax.jmdns.ServiceListener discoveryListener;
    private WifiManager.MulticastLock multicastLock = null;
    private Handler handler = null;
    private javax.jmdns.JmDNS discoveryService = null;
    /**
     * Maps a service name to a "host:port" string and also serves as the lock for listener
     * updates, so it must exist before any discovery runs.
     */
    private HashMap<String,String> resolvedServices = null;

    // Browses the local network for Zipabox services and records the address of each resolved one
    private Runnable discoveryTask = new Runnable() {
        @Override
        public void run() {
            new IHAsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return startDiscovery((Void[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    onDiscoveryStarted((Boolean) result);
                }

                // Reuses one JmDNS instance across runs and returns true on every path; exceptions
                // are only printed, so onDiscoveryStarted logs the same message even when setup
                // failed.
                protected Boolean startDiscovery(Void... params) {
                    try {
                        if (discoveryService == null) {
                            discoveryService = javax.jmdns.JmDNS.create();
                        }
                        // A listener left from an earlier run is removed with the same
                        // service type before it is replaced. The one-second pause runs on the
                        // background thread, not the UI thread.
                        if (discoveryListener != null) {
                            discoveryService.removeServiceListener("_zipabox._tcp.local.", discoveryListener);
                            Thread.sleep(1000L, 0);
                        }
                        discoveryListener = new javax.jmdns.ServiceListener() {
                            @Override
                            public void serviceResolved(javax.jmdns.ServiceEvent event) {
                                String address = null;
                                try {
                                    address = event.getInfo().getHostAddresses()[0] + ":" + String.valueOf(event.getInfo().getPort());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                synchronized (resolvedServices) {
                                    // The first address per event.getName() key wins; later resolutions
                                    // of the same key are ignored.
                                    if (address != null && !resolvedServices.containsKey(event.getName())) {
                                        resolvedServices.put(event.getName(), address);
                                    }
                                }
                                // This log line reads getHostAddresses()[0] again outside the try,
                                // so for an event with no addresses the exception leaves this
                                // method; serviceAdded catches it.
                                IHUtils.logWarning("IH_ZipaboxWizard",
                                        "Service resolved: " + event.getInfo().getName() + " / " + event.getInfo().getHostAddresses()[0] + " port:"
                                        + event.getInfo().getPort());
                            }

                            @Override
                            public void serviceRemoved(javax.jmdns.ServiceEvent event) {
                            }

                            @Override
                            public void serviceAdded(javax.jmdns.ServiceEvent event) {
                                // Errors from serviceResolved() are only logged, so the call to
                                // requestServiceInfo below still runs.
                                try {
                                    serviceResolved(event);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Asks JmDNS to resolve the full service info, waiting up to 5000
                                // ms.
                                discoveryService.requestServiceInfo(event.getType(), event.getName(), 5000L);
                            }
                        };
                        // Registers for the same service type string that is used for removal
                        // above, so the two must change together.
                        discoveryService.addServiceListener("_zipabox._tcp.local.", discoveryListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                protected void onDiscoveryStarted(Boolean started) {
                    IHUtils.logInfo("IH_ZipaboxWizard", "discovery started");
                }
            }.launch(new Void[0]);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because serviceResolved synchronizes on this map, and a null map would
        // throw there.
        resolvedServices = new HashMap<String,String>();

        loginInput = (EditText) findViewById(AppResources.IdRes.zipabox_wiz_login);
        passwordInput = (EditText) findViewById(AppResources.IdRes.zipabox_wiz_password);
        serialSpinner = (Spinner) findViewById(AppResources.IdRes.zipabox_wiz_serial);
        boxAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        boxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serialSpinner.setAdapter(boxAdapter);
        serialSpinner.setOnItemSelectedListener(this);

        // Load existing connector params from prefs
        if (connId != null) {
            // For an existing connector the fields start from the saved values, with empty text
            // and activated=true as defaults.
            SharedPreferences sharedPref = getSharedPreferences(connId, MODE_PRIVATE);
            loginInput.setText(sharedPref.getString("zipabox_login", ""));
            passwordInput.setText(sharedPref.getString("zipabox_password", ""));
            connLimitOk = sharedPref.getBoolean("pref_activated", true);
        }
    }

    @Override
    protected int[] getPageLayouts() {
        return wizardSteps;
    }

    @Override
    protected int getTitleRes() {

        return AppResources.StringRes.pref_zipabox_wizard;
    }

    @Override
    protected void prepareConnector() {
        // Without connId there is no preferences file to write to, so nothing is saved.
        if (connId == null) {
            IHUtils.logWarning("IH_ZipaboxWizard", "boxUniqueId not found");
        } else {
            SharedPreferences sharedPref = getSharedPreferences(connId, MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("zipabox_login", loginInput.getText().toString());
            editor.putString("zipabox_password", passwordInput.getText().toString());
            // The serial is written only when a box was picked; otherwise any earlier saved serial
            // is kept.
            if (selectedBox != null)
                editor.putString("zipabox_serial", selectedBox.serial);
            editor.putBoolean("pref_activated", connLimitOk);
            // Only a new connector gets a display name, taken from the box name or, if that is
            // empty, from its serial.
            if (isNewConnector && selectedBox != null) {
                String connName;
                if (selectedBox.name != null && !selectedBox.name.equals(""))
                    connName = selectedBox.name;
                else
                    connName = selectedBox.serial;
                editor.putString("pref_systemname", connName);
            }
            // commit writes synchronously, so the values are stored before IHMain is told the
            // prefs changed.
            editor.commit();
            IHMain.setPrefsDirty(true, this);
        }
    }

    @Override
    protected void onReadyToFinish() {
        // Shows a cancelable progress dialog, which showBoxes dismisses when the test returns.
        progressDialog = ProgressDialog.show(this, "",
                getResources().getString(AppResources.StringRes.msg_zipaboxtestconnection), false, true);

        // Arguments go in as login then password, matching args[0] and args[1] in fetchBoxes.
        new ConnectionTestTask().launch(loginInput.getText().toString(), passwordInput.getText().toString());
    }

    public class ConnectionTestTask extends IHAsyncTask<Object, Void, Object> {

        private boolean ready;
        public ConnectionTestTask() {
            ready = false;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchBoxes(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showBoxes((ArrayList<Zipabox>)o);
        }

        protected ArrayList<Zipabox> fetchBoxes(Object... args) {
            // Runs on the background thread; showBoxes treats a null result the same way as an
            // empty list.
            return IHConn_Zipabox.testConnectionAndGetBoxes((String)args[0], (String)args[1]);
        }

        protected void showBoxes(ArrayList<Zipabox> boxes) {
            try {
                // Any exception from dismiss is ignored, so the list is still refreshed.
                progressDialog.dismiss();
            } catch (Exception e) {}

            boxAdapter.clear();
            boxesByLabel.clear();
            if (boxes == null || boxes.isEmpty()) {
                // With no boxes the spinner holds a single not-found message that has no entry in
                // boxesByLabel, so selecting it changes nothing.
                boxAdapter.add(getResources().getString(AppResources.StringRes.pref_zipabox_discover_notfound));
                selectedBox = null;
            } else {
                for(Zipabox t : boxes) {
                    // The label is "name - serial", or just the serial when the name is empty;
                    // e.g. name Kitchen and serial 123 give "Kitchen - 123".
                    String label = "";
                    if (t.name != null && !t.name.equals(""))
                        label = t.name + " - ";
                    label += t.serial;
                    boxesByLabel.put(label, t);
                    boxAdapter.add(label);
                }
                // After a refresh with fewer boxes the old position can lie past the end, so the
                // selection falls back to the first entry.
                if (serialSpinner.getSelectedItemPosition() >= boxAdapter.getCount())
                    serialSpinner.setSelection(0);
                // Sets selectedBox straight from the current label instead of relying on an
                // onItemSelected callback.
                String selectedSerial = (String) serialSpinner.getSelectedItem();
                if (selectedSerial != null)
                    selectedBox = boxesByLabel.get(selectedSerial);


            }

        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String label = parent.getItemAtPosition(position).toString();
        // Labels with no box behind them, such as the not-found message, leave the previous
        // selection in place.
        if (boxesByLabel.get(label) != null)
            selectedBox = boxesByLabel.get(label);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected String getEnteredName() {
        // Returns e.g. "ZP_123" for serial 123, or null when no box is selected.
        if (selectedBox != null)
            return "ZP_" + selectedBox.serial;
        else
            return null;
    }

}
