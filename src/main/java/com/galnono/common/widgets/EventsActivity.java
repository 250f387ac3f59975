/*
 * Shows the events of one device. onCreate looks the device up by the "devid" extra, sets the
 * playlist layout, the toolbar and an empty-list text. onPostCreate relies on the list found in
 * onCreate: it copies the device's events, sorts them by timeOf and attaches the adapter and click
 * handler. timeOf is shared by the sort and the adapter, so order and displayed time agree. A
 * missing extra or an id that is not a DevEvents device leaves devEvents null, so the list stays
 * empty and shows the empty text.
 */
package com.galnono.common.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.KioskActivity;
import com.galnono.common.common.IHApplication;
import com.galnono.common.devices.DevEvents;
import com.galnono.common.devices.IHDevice;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Lists the events of a DevEvents device (given by the "devid" extra), newest first: name,
 * description, time and thumbnail. An event with a link opens it.
 */
public class EventsActivity extends KioskActivity {
    private static final String TAG = "IH_EventsActivity";

    /**
     * Stays null when the extra is missing or the id does not resolve to a DevEvents device.
     */
    private DevEvents devEvents = null;
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String devUniqueID = getIntent().getStringExtra("devid");
        if (devUniqueID != null) {
            IHDevice dev = ((IHApplication) getApplicationContext()).getIHMain().findDeviceFromUniqueID(devUniqueID);
            // instanceof is false for null, so an unknown id leaves the default title.
            if (dev instanceof DevEvents) {
                devEvents = (DevEvents) dev;
                setTitle(devEvents.getName());
            }
        }

        // The playlist screen's layouts: a toolbar and a list of entries with thumbnails
        setContentView(AppResources.LayoutRes.activity_playlist);

        Toolbar toolbar = (Toolbar) findViewById(AppResources.IdRes.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(AppResources.DrawableRes.wid2_events);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow acts like the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventsActivity.this.onBackPressed();
            }
        });

        list = (ListView) findViewById(AppResources.IdRes.list);
        TextView empty = new TextView(this);
        empty.setText(AppResources.StringRes.events_empty);
        ((ViewGroup) list.getParent()).addView(empty);
        list.setEmptyView(empty);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sorting this copy leaves the order of the device's own values untouched.
        ArrayList<CustomAction> events = new ArrayList<CustomAction>();
        if (devEvents != null && devEvents.getAvailableValues() != null) {
            events.addAll(devEvents.getAvailableValues().values());
        }
        Collections.sort(events, new Comparator<CustomAction>() {
            @Override
            public int compare(CustomAction lhs, CustomAction rhs) {
                long l = timeOf(lhs);
                long r = timeOf(rhs);
                // Compares instead of subtracting, so large long values cannot overflow. Newest
                // comes first, and events without a usable time (0) sort last.
                return (l < r) ? 1 : ((l > r) ? -1 : 0);
            }
        });

        list.setAdapter(new EventsAdapter(this, events));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taken from the adapter, so the position matches the sorted order shown.
                CustomAction event = (CustomAction) parent.getAdapter().getItem(position);
                // Events with a null or empty link do nothing when tapped.
                if (event.getLink() != null && event.getLink().length() > 0) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(event.getLink())));
                    } catch (ActivityNotFoundException e) {
                        // With no app able to open the link, the tap is only logged.
                        IHUtils.logWarningWithThrowable(TAG, "No application for " + event.getLink(), e);
                    }
                }
            }
        });
    }

    /**
     * The event time in ms, from a timestamp in seconds or ms; 0 when there is none.
     */
    private static long timeOf(CustomAction event) {
        try {
            // A null timestamp throws a NullPointerException and a non-numeric one throws a
            // NumberFormatException; both are caught and give 0.
            long t = Long.parseLong(event.getTimestamp().trim());
            // Values below 100000000000 are taken as seconds: 1700000000 becomes 1700000000000 ms,
            // while 1700000000000 is kept as ms.
            return (t < 100000000000L) ? t * 1000 : t;
        } catch (Exception e) {
            return 0;
        }
    }

    private class EventsAdapter extends ArrayAdapter<CustomAction> {
        EventsAdapter(Context context, List<CustomAction> events) {
            // The layout id is 0 because getView inflates its own row layout.
            super(context, 0, events);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; every field is set again below so nothing from a previous
            // event remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.playlist_item, parent, false);
            }
            CustomAction event = getItem(position);
            TextView title = (TextView) convertView.findViewById(AppResources.IdRes.firstLine);
            TextView subtitle = (TextView) convertView.findViewById(AppResources.IdRes.secondLine);
            TextView when = (TextView) convertView.findViewById(AppResources.IdRes.duration);
            ImageView thumbnail = (ImageView) convertView.findViewById(AppResources.IdRes.icon);
            final ProgressBar progress = (ProgressBar) convertView.findViewById(AppResources.IdRes.progressbar);

            title.setText(event.getName());
            // The description falls back to the subtitle, then to an empty string.
            String desc = (event.getDesc() != null) ? event.getDesc() : event.getSubtitle();
            subtitle.setText(desc != null ? desc : "");
            long t = timeOf(event);
            // With a time, the date and time are shown in the device's locale formats; without
            // one, the duration text or an empty string is shown.
            if (t > 0) {
                Date d = new Date(t);
                when.setText(DateFormat.getDateFormat(getContext()).format(d) + " "
                        + DateFormat.getTimeFormat(getContext()).format(d));
            } else {
                when.setText(event.getDuration() != null ? event.getDuration() : "");
            }

            Uri thumb = event.getThumbnailUri(getContext());
            if (thumb != null) {
                // The spinner stays visible until the load ends; both callbacks hide it, whether
                // it succeeds or fails.
                progress.setVisibility(View.VISIBLE);
                Picasso.with(getContext()).load(thumb).fit().centerInside().into(thumbnail, new Callback() {
                    @Override
                    public void onSuccess() {
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        progress.setVisibility(View.GONE);
                    }
                });
            } else {
                progress.setVisibility(View.GONE);
                // Cancels a load still pending from a recycled row, so it cannot later replace the
                // default icon.
                Picasso.with(getContext()).cancelRequest(thumbnail);
                thumbnail.setImageResource(AppResources.DrawableRes.wid2_events);
            }
            return convertView;
        }
    }
}
