/*
 * Joins several adapters into one list, in the order they were added, where each section is a
 * header row followed by its adapter's rows. Every lookup walks the sections, subtracting each
 * size (count plus one), until the position falls inside one. Headers have view type 0 and are
 * disabled.
 */
package com.galnono.common.groups;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.galnono.common.AppResources;

import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedAdapter extends BaseAdapter {
	
    public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
	public final ArrayAdapter<String> headers;

	public SectionedAdapter(Context context) {
	     headers = new ArrayAdapter<String>(context, AppResources.LayoutRes.group_listheader);
	}

	public void addSection(String section, Adapter adapter) {
	    headers.add(section);
	    // Header text and adapter are stored side by side and must stay aligned; adding a name
	    // twice appends a second header but only replaces the adapter in sections.
	    sections.put(section, adapter);
	}

	@Override
	public Object getItem(int position) {
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if(position == 0) return section;
            if(position < size) return adapter.getItem(position - 1);
            // E.g. with sections of 2 and 3 rows, position 4 passes the first (size 3), becomes 1,
            // and returns the second section's item 0.
            position -= size;
        }
        return null;
	}

	@Override
	public int getCount() {
        int total = 0;
        for(Adapter adapter : this.sections.values())
            total += adapter.getCount() + 1;
        return total;
	}

	@Override
	public int getViewTypeCount() {
        int total = 1;
        for(Adapter adapter : this.sections.values())
            total += adapter.getViewTypeCount();
        return total;
	}

	@Override
	public int getItemViewType(int position) {
        int type = 1;
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if(position == 0) return 0;
            // Each section's view types are offset past the earlier ones, e.g. a one-type first
            // section and a two-type second give types 1 and 2-3, total 4.
            if(position < size) return type + adapter.getItemViewType(position - 1);

            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
	}

    @Override
    public boolean isEnabled(int position) {
        return (getItemViewType(position) != 0);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // sectionnum indexes headers, matching the order in which sections were added.
            if(position == 0) return headers.getView(sectionnum, convertView, parent);
            if(position < size) return adapter.getView(position - 1, convertView, parent);

            position -= size;
            sectionnum++;
        }
        return null;
	}

	@Override
	public long getItemId(int position) {
        return position;
	}


}
