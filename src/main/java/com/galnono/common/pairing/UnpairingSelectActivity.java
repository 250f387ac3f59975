/*
 * Shows the devices that the main application object reports as deletable, and unpairs the one
 * tapped. onPostCreate copies the deletable devices into a list under the device list's lock and
 * gives that list to DeviceAdapter. A tap shows a progress dialog and runs unPairDevice through an
 * IHAsyncTask. On success the screen closes, connector refreshing stops, the device's connector
 * loses its saved setting and is marked to reload, and the current device screen, if any,
 * refreshes its connectors. Search works as on the pairing-type screen, through the adapter's
 * filter.
 */
package com.galnono.common.pairing;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.leonardoxh.fakesearchview.FakeSearchView;
import com.github.leonardoxh.fakesearchview.FakeSearchAdapter;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.activities.KioskActivity;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_UbiwizzJS;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;
import java.util.List;

public class UnpairingSelectActivity extends KioskActivity implements FakeSearchView.OnSearchListener  {

    /**
     * Snapshot taken once in onPostCreate and not refreshed afterwards; the screen closes after a
     * successful unpair.
     */
    List<IHDevice> devices;
    protected ListView listView;
    /**
     * Set on each tap and dismissed in onUnpaired whatever the result.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)        {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutRes.activity_unpairing);
        Toolbar toolbar = (Toolbar) findViewById(AppResources.IdRes.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(AppResources.StringRes.menu_unpairdevice);
        getSupportActionBar().setIcon(AppResources.DrawableRes.ic_delete_black_48dp);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnpairingSelectActivity.this.onBackPressed();
            }
        });

        listView = (ListView) findViewById(AppResources.IdRes.list);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The application context must be an IHApplication for this cast to hold.
        final IHMain mainApp = ((IHApplication) getApplicationContext()).getIHMain();
        // Get the devices that can be unpaired
        devices = new LinkedList<>();
        List<IHDevice> allDevices = mainApp.getDevices();
        // Ensure nothing can be deleted while we get our deletable device list
        synchronized (allDevices) {
            // Only this filtering loop runs under the lock; the adapter and later clicks work on
            // the copy in devices.
            for (IHDevice dev : allDevices) {
                if (mainApp.isDeviceDeletable(dev)) {
                    devices.add(dev);
                }
            }
        }


        listView.setAdapter(new DeviceAdapter(this, devices));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Declared final so the anonymous task below can still reach it after the click
                // handler returns.
                final IHDevice device = ((DeviceAdapter) adapterView.getAdapter()).getItem(i);
                IHUtils.logDebug("IH_PairingTypeSelectActivity", "Selected unpairing "+device.getName());
                // Shown before the task starts, so it covers the whole unpair call.
                progressDialog = ProgressDialog.show(UnpairingSelectActivity.this,"",getString(AppResources.StringRes.unpairing_wait),false);
                new IHAsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        // The String[] cast matches doUnpair's varargs; doUnpair ignores the
                        // arguments and uses the device captured from the click.
                        return doUnpair((String[])params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        // The result is what unPairDevice returned; null and false are both
                        // treated as failure below.
                        onUnpaired((Boolean) result);
                    }

                    protected Boolean doUnpair(String... params) {
                        return mainApp.unPairDevice(device);
                    }

                    // When unPairDevice returned false, the screen stays open and the connector
                    // setting is kept.
                    protected void onUnpaired(Boolean result) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (result == null || !result) {
                            return;
                        }
                        // finish only schedules the close, so the cleanup after it still runs in
                        // this call.
                        UnpairingSelectActivity.this.finish();

                        // Refreshing is stopped before the connector setting changes, and the
                        // device screen refreshes only after setShouldReload(true) has been set.
                        mainApp.stopRefreshConnectors();
                        // Remove from saved devices
                        IHConn_UbiwizzJS conn = (IHConn_UbiwizzJS) device.getConnector();
                        conn.removeSetting("ubiwizz_devices");
                        conn.setShouldReload(true);

                        // Update device list
                        IHDevActivity devActivity = mainApp.getCurrentIHDevActivity();
                        // No refresh happens when there is no current device activity.
                        if (devActivity != null) {
                            devActivity.refreshConnectors(false);
                        }
                    }
                }.launch(new String[0]);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // Reuses the pairing-type menu, which supplies the search_list item that setupSearchView
        // looks up.
        inflater.inflate(AppResources.LayoutRes2.activity_pairingtype, menu);
        setupSearchView(menu);
        return true;
    }

    private void setupSearchView(Menu menu) {
        MenuItem searchItem = menu.findItem(AppResources.IdRes.search_list);
        MenuItemCompat.setActionView(searchItem, AppResources.LayoutRes.fake_search_view2);
        FakeSearchView searchView = (FakeSearchView) MenuItemCompat.getActionView(searchItem);
        EditText txtSearch = ((EditText) searchView.findViewById(AppResources.IdRes.wrapped_search));
        txtSearch.setHint(AppResources.StringRes.searchbar);

        searchView.setOnSearchListener(this);
    }

    @Override
    public void onSearch(FakeSearchView fakeSearchView, CharSequence text) {
        ((DeviceAdapter) listView.getAdapter()).getFilter().filter(text);
    }

    @Override
    public void onSearchHint(FakeSearchView fakeSearchView, CharSequence charSequence) {
        ((DeviceAdapter) listView.getAdapter()).getFilter().filter(charSequence);
    }


    /**
     * Holds a row's child views, found once at inflation and reused through the row's tag.
     */
    class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        TextView durationView;
        ImageView iconView;
        ProgressBar progressView;

        ViewHolder(View pRow) {
            titleView = (TextView) pRow.findViewById(AppResources.IdRes.firstLine);
            subtitleView = (TextView) pRow.findViewById(AppResources.IdRes.secondLine);
            durationView = (TextView) pRow.findViewById(AppResources.IdRes.duration);
            iconView = (ImageView) pRow.findViewById(AppResources.IdRes.icon);
            progressView = (ProgressBar) pRow.findViewById(AppResources.IdRes.progressbar);

        }
    }

    /**
     * Uses the same row layout and holder as the pairing-type screen, filled from IHDevice data.
     */
    public class DeviceAdapter extends FakeSearchAdapter<IHDevice> {
        private final Context context;

        public DeviceAdapter(Context context, List<IHDevice> items) {
            super(items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View rowView = convertView;

            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                rowView = inflater.inflate(AppResources.LayoutRes.pairingtype_item, parent, false);
                holder = new ViewHolder(rowView);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            IHDevice device = getItem(position);

            // Any exception here, such as a device with no groups, skips the remaining text. The
            // subtitle is then cleared.
            try {
                holder.titleView.setText(device.getName());
                // The subtitle is the name of the device's first group, cast to IHGroup.
                holder.subtitleView.setText(((IHGroup) device.getGroups().get(0)).getName());
            } catch (Exception e) {
                // no group found
                holder.subtitleView.setText("");
            }
            // Runs after the try in every case, so each row gets the device's default icon; the
            // progress bar is left as it was inflated.
            Picasso.with(UnpairingSelectActivity.this).load(device.getDefaultDeviceIcon()).centerInside().fit().into(holder.iconView);

            return rowView;
        }
    }
}
