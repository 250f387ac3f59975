/*
 * Full-screen list of a playlist device's available entries from which the user picks one.
 * onCreate resolves the device from the "devid" intent extra and sets up the layout and toolbar;
 * onPostCreate, which runs after it, sorts the device's entries and attaches PlaylistAdapter plus
 * a click handler that sends the chosen entry to the device and closes the activity. The search
 * field in the options menu feeds its text into the adapter's filter, and getView fills each row
 * from a CustomAction, loading thumbnails with Picasso.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.galnono.common.CustomAction;
import com.galnono.common.R;
import com.galnono.common.activities.KioskActivity;
import com.galnono.common.common.IHApplication;
import com.galnono.common.devices.DevPlaylist;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaylistActivity extends KioskActivity implements FakeSearchView.OnSearchListener
{
    /**
     * Null when the intent has no "devid" or no device matches it; the list then never gets an
     * adapter.
     */
    private DevPlaylist devPlaylist;
    protected ListView list;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Retrieve device unique ID from intent
        String devUniqueID = getIntent().getStringExtra("devid");
        if (devUniqueID != null)
        {
            // Looked up in the application-wide device registry by the unique ID passed in the
            // intent.
            devPlaylist = (DevPlaylist)((IHApplication)getApplicationContext()).getDevices().findDeviceFromUniqueID(devUniqueID);
            if (devPlaylist != null)
            {
                setTitle(devPlaylist.getName());
            }
        }
        
        setContentView(R.layout.activity_playlist);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.wid_playlist);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The toolbar's up arrow behaves exactly like the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                PlaylistActivity.this.onBackPressed();
            }
        });
        
        // Stays empty here; onPostCreate attaches the adapter once the device's entries are
        // sorted.
        list = (ListView)findViewById(R.id.list);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        
        if (devPlaylist != null)
        {
            if (devPlaylist.getAvailableValues() != null)
            {
                // Copies the map's values, so sorting reorders this list and not the device's map.
                ArrayList<CustomAction> actualList = new ArrayList<CustomAction>(devPlaylist.getAvailableValues().values());
                
                // Ids of the form "<prefix>/<number>" are sorted numerically, others by plain id
                Collections.sort(actualList, new Comparator<CustomAction>()
                {
                    @Override
                    public int compare(CustomAction lhs, CustomAction rhs)
                    {
                        // The limit of 2 splits only at the first slash, so "a/b/3" gives "a" and
                        // "b/3"; "b/3" fails to parse and the pair falls back to comparing whole
                        // ids.
                        String[] lhsParts = lhs.getId().split("/", 2);
                        String[] rhsParts = rhs.getId().split("/", 2);
                        
                        if ((lhsParts.length == 2) && (rhsParts.length == 2))
                        {
                            try
                            {
                                // "album/2" against "album/10" compares 2 with 10, putting
                                // "album/2" first, where a string comparison would put "album/10"
                                // first.
                                Integer lhsInt = Integer.parseInt(lhsParts[1]);
                                Integer rhsInt = Integer.parseInt(rhsParts[1]);
                                
                                // Only the numbers decide here; the prefixes are ignored, so "b/1"
                                // sorts before "a/2".
                                return lhsInt.compareTo(rhsInt);
                            }
                            catch (Exception ex) {}
                        }
                        // Used when either id has no slash or a suffix that is not an integer.
                        return lhs.getId().compareTo(rhs.getId());
                    }
                });
                
                list.setAdapter(new PlaylistAdapter(this, actualList));
                
                list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id)
                    {
                        // The item is taken from the adapter the list currently uses, not from
                        // actualList.
                        CustomAction selectedVal = ((PlaylistAdapter)parent.getAdapter()).getItem(position);
                        devPlaylist.setStatusFromUI(selectedVal);
                        // The activity closes right after the choice is sent to the device.
                        finish();
                    }
                });
            }
        }
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_playlist, menu);
        
        // Returning true shows the menu with its search field.
        initSearchView(menu);
        return true;
    }
    
    private void initSearchView(Menu menu)
    {
        final MenuItem item = menu.findItem(R.id.search_list);
        // Replaces the menu item's action view with the search layout, then finds the wrapped text
        // field to set its hint.
        MenuItemCompat.setActionView(item, R.layout.fake_search_view2);
        final FakeSearchView fakeSearchView = (FakeSearchView) MenuItemCompat.getActionView(item);
        final EditText editText = (EditText) fakeSearchView.findViewById(R.id.wrapped_search);
        editText.setHint(R.string.searchbar);
        fakeSearchView.setOnSearchListener(this);
    }
    
    @Override
    public void onSearch(FakeSearchView view, CharSequence keyword)
    {
        // The adapter is null when no device or no entries were found, and searching then does
        // nothing.
        if (list.getAdapter() != null)
            ((PlaylistAdapter)list.getAdapter()).getFilter().filter(keyword);
    }
    
    @Override
    public void onSearchHint(FakeSearchView view, CharSequence keyword)
    {
        // The hint callback filters too, so the list follows the typed text as well as submitted
        // searches.
        if (list.getAdapter() != null)
            ((PlaylistAdapter)list.getAdapter()).getFilter().filter(keyword);
    }
    

    
    /**
     * Caches a row's child views and is stored in the row's tag, so recycled rows skip the
     * lookups.
     */
    class ViewHolder
    {
        TextView title, subtitle, duration;
        ImageView thumbnail;
        ProgressBar progress;
        
        ViewHolder(View root)
        {
            title = (TextView) root.findViewById(R.id.firstLine);
            subtitle = (TextView) root.findViewById(R.id.secondLine);
            duration = (TextView) root.findViewById(R.id.duration);
            thumbnail = (ImageView) root.findViewById(R.id.icon);
            progress = (ProgressBar) root.findViewById(R.id.progressbar);
        }
    }
    
    public class PlaylistAdapter extends FakeSearchAdapter<CustomAction>
    {
        private final Context context;
        
        public PlaylistAdapter(Context context, List<CustomAction> ml) {
            super(ml);
            this.context = context;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A null convertView means no row to recycle: inflate one and attach a new holder;
            // otherwise reuse the holder stored in its tag.
            if(convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.playlist_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.title.setText(((CustomAction)getItem(position)).getName());
            
            CustomAction action = (CustomAction)getItem(position);
            
            // A missing subtitle or duration is written as empty text so a recycled row never
            // shows the previous entry's values.
            if (action.getSubtitle() != null) {
                holder.subtitle.setText(action.getSubtitle());
            } else {
                holder.subtitle.setText("");
            }
            
            if (action.getDuration() != null) {
                holder.duration.setText(action.getDuration());
            } else {
                holder.duration.setText("");
            }
            
            // A non-empty thumbnail address shows the spinner until Picasso's callback hides it.
            if (action.getThumbnail() != null && action.getThumbnail().length() > 0) {
                holder.progress.setVisibility(View.VISIBLE);
                final ViewHolder viewHolder = holder;
                
                Picasso.with(PlaylistActivity.this).load(action.getThumbnail()).fit().into(holder.thumbnail, new Callback()
                {
                    @Override
                    public void onSuccess()
                    {
                        viewHolder.progress.setVisibility(View.GONE);
                    }
                    
                    @Override
                    public void onError()
                    {
                        viewHolder.progress.setVisibility(View.GONE);
                        // A failed load falls back to the default player image, centred and
                        // fitted.
                        Picasso.with(PlaylistActivity.this).load(R.drawable.wid2_player).centerInside().fit().into(viewHolder.thumbnail);
                    }
                });
            } else {
                // Entries without a thumbnail get the default image at once, with the spinner
                // hidden.
                holder.progress.setVisibility(View.GONE);
                Picasso.with(PlaylistActivity.this).load(R.drawable.wid2_player).centerInside().fit().into(holder.thumbnail);
            }
            
            return convertView;
        }
    }
}
