/*
 * Adapter that shows preference headers either as category titles or as rows with an icon, title
 * and summary. getItemType classes a header with neither a fragment nor an intent as a category
 * (0) and any other header as an item (1), and getView inflates the matching layout for each.
 * Convert views are not reused, so each call inflates a fresh view.
 */
package com.galnono.common.conf;

import android.content.Context;
import android.preference.PreferenceActivity.Header;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources;

import java.util.List;

public class PreferenceHeaderAdapter extends ArrayAdapter<Header> {
	
    private LayoutInflater inflater;
    
	public PreferenceHeaderAdapter(Context context, List<Header> objects) {
		// Resource id 0 is passed because getView inflates its own layouts and never relies on the
		// default one.
		super(context, 0, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Header header = getItem(position);
        // getItemType returns only 0 or 1, so the switch covers every header and view is never
        // left null.
        int headerType = getItemType(header);
        View view = null;
        TextView titleTextView;

        switch (headerType) {
            case 0: // Category
                view = inflater.inflate(android.R.layout.preference_category, parent, false);
                titleTextView = (TextView) view.findViewById(android.R.id.title);
                titleTextView.setText(header.getTitle(getContext().getResources()));
                break;

            case 1: // Preference
                view = inflater.inflate(AppResources.LayoutRes.preference_header_item, parent, false);
                ImageView iconView = (ImageView) view.findViewById(android.R.id.icon);
                iconView.setImageResource(header.iconRes);
                titleTextView = (TextView) view.findViewById(android.R.id.title);
                titleTextView.setText(header.getTitle(getContext().getResources()));
                TextView summaryTextView = (TextView) view.findViewById(android.R.id.summary);
                summaryTextView.setText(header.getSummary(getContext().getResources()));
                break;
        }

        return view;
    }
	
	/**
	 * A header that only labels a section, with neither a fragment nor an intent, gives 0; one
	 * with a fragment or an intent gives 1.
	 */
	public static int getItemType(Header header) {
		return 
				(header.fragment == null && header.intent == null) ? 0 : 1;
	}
}
