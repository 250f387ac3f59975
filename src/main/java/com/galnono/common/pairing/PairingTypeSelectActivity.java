/*
 * Lists the kinds of device pairing, read from three parallel string-array resources. Tapping an
 * entry starts the activity whose class name that entry holds, and this screen then closes. Each
 * entry becomes a PairingItem shown by PairingAdapter, which recycles rows through ViewHolder and
 * loads icons with Picasso. A search view in the options menu sends both its search and hint
 * callbacks to the adapter's filter, and PairingItem takes part through its Searchable match
 * method.
 */
package com.galnono.common.pairing;

import android.content.Context;
import android.content.Intent;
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
import com.github.leonardoxh.fakesearchview.Searchable;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.KioskActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PairingTypeSelectActivity extends KioskActivity implements FakeSearchView.OnSearchListener {

    protected ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState)        {
        super.onCreate(savedInstanceState);

        // The toolbar serves as the action bar, and its up arrow is wired below to onBackPressed
        // rather than to parent navigation.
        setContentView(AppResources.LayoutRes.activity_pairingtype);
        Toolbar toolbar = (Toolbar) findViewById(AppResources.IdRes.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(AppResources.StringRes.menu_pairdevice);
        getSupportActionBar().setIcon(AppResources.DrawableRes.ic_add_circle_outline_black_48dp);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PairingTypeSelectActivity.this.onBackPressed();
            }
        });

        listView = (ListView) findViewById(AppResources.IdRes.list);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The three arrays are read by the same index: entry i of the names, descriptions and
        // activity class names forms one item. The descriptions and activities arrays must
        // therefore be at least as long as the names array.
        String[] utilsTypes = getResources().getStringArray(AppResources.ArrayIds.pairing_types_names);
        String[] utilsActivities = getResources().getStringArray(AppResources.ArrayIds.pairing_types_activities);
        String[] utilsDescriptions = getResources().getStringArray(AppResources.ArrayIds.pairing_types_descs);

        List<PairingItem> devices = new ArrayList<PairingItem>();
        for (int i=0; i<utilsTypes.length; i++) {
            // The constructor takes name, description, class, which is not the order the arrays
            // are read in. Items made here have no icon URL.
            PairingItem item = new PairingItem(utilsTypes[i], utilsDescriptions[i], utilsActivities[i]);
            devices.add(item);
        }

        listView.setAdapter(new PairingAdapter(this, devices));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                PairingItem pair = ((PairingAdapter) adapterView.getAdapter()).getItem(i);
                IHUtils.logDebug("IH_PairingTypeSelectActivity", "Selected pairing "+pair.activityClassName);
                try {
                    // Needs a fully qualified class name; a class that fails to load or start is
                    // only logged.
                    Class<?> c = Class.forName(pair.activityClassName);
                    startActivity(new Intent(getBaseContext(), c));
                } catch (Exception e) {
                    IHUtils.logErrorWithThrowable("IH_PairingTypeSelectActivity", "Could not find activity "+pair.activityClassName, e);
                }
                // Runs whether or not the start succeeded, so the screen closes either way.
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // Returning true lets the inflated menu be shown.
        inflater.inflate(AppResources.LayoutRes2.activity_pairingtype, menu);
        setupSearchView(menu);
        return true;
    }

    private void setupSearchView(Menu menu) {
        MenuItem searchItem = menu.findItem(AppResources.IdRes.search_list);
        // The layout set as the action view must have a FakeSearchView root, because it is cast
        // right after. Its EditText with id wrapped_search is the one that receives the hint.
        MenuItemCompat.setActionView(searchItem, AppResources.LayoutRes.fake_search_view2);
        FakeSearchView searchView = (FakeSearchView) MenuItemCompat.getActionView(searchItem);
        EditText txtSearch = ((EditText) searchView.findViewById(AppResources.IdRes.wrapped_search));
        txtSearch.setHint(AppResources.StringRes.searchbar);

        searchView.setOnSearchListener(this);
    }

    /**
     * Both callbacks feed the same filter, so typed text and hint selections narrow the list in
     * the same way.
     */
    @Override
    public void onSearch(FakeSearchView fakeSearchView, CharSequence text) {
        ((PairingAdapter) listView.getAdapter()).getFilter().filter(text);
    }

    @Override
    public void onSearchHint(FakeSearchView fakeSearchView, CharSequence charSequence) {
        ((PairingAdapter) listView.getAdapter()).getFilter().filter(charSequence);
    }


    /**
     * Holds a row's child views, found once when the row is inflated and fetched back from the
     * row's tag when it is recycled.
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
     * Pairs a display name and description with the activity class to start and an optional icon
     * URL.
     */
    class PairingItem implements Searchable {
        public String name;
        public String description;
        public String iconUrl;
        public String activityClassName;

        public PairingItem(String name, String description, String activityClassName, String iconUrl) {
            this.name = name;
            this.description = description;
            this.activityClassName = activityClassName;
            this.iconUrl = iconUrl;
        }

        public PairingItem(String name, String description, String activityClassName) {
            this(name, description, activityClassName, null);
        }

        @Override
        public boolean match(CharSequence charSequence) {
            // Case-insensitive substring test on name or description, skipping null fields. For
            // example, "zig" matches the name "ZigBee", and the empty string matches any item with
            // a non-null name or description.
            return (name != null && name.toLowerCase().contains(charSequence.toString().toLowerCase()))
                    || (
                            description != null && description.toLowerCase().contains(charSequence.toString().toLowerCase())
                    );
        }
    }

    public class PairingAdapter extends FakeSearchAdapter<PairingItem> {
        private final Context context;

        public PairingAdapter(Context context, List<PairingItem> items) {
            super(items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View rowView = convertView;

            // convertView is null when the list has no recycled row to offer, so a new row is
            // inflated and its holder is stored as the tag.
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                rowView = inflater.inflate(AppResources.LayoutRes.pairingtype_item, parent, false);
                holder = new ViewHolder(rowView);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            PairingItem device = getItem(position);

            holder.titleView.setText(device.name);
            holder.subtitleView.setText(device.description);

            // With a URL, the progress bar shows until Picasso succeeds or fails, and on failure
            // the add-circle drawable is loaded instead. Without a URL, the linkdev drawable is
            // used, which is the case for every item built in onPostCreate.
            if (device.iconUrl != null) {
                holder.progressView.setVisibility(View.VISIBLE);
                Picasso.with(PairingTypeSelectActivity.this).load(device.iconUrl).fit().into(holder.iconView, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        holder.progressView.setVisibility(View.GONE);
                        Picasso.with(PairingTypeSelectActivity.this).load(AppResources.DrawableRes.ic_add_circle_outline_black_48dp).centerInside().fit().into(holder.iconView);
                    }
                });
            } else {
                Picasso.with(PairingTypeSelectActivity.this).load(AppResources.DrawableRes.linkdev).centerInside().fit().into(holder.iconView);
            }

            return rowView;
        }
    }
}
