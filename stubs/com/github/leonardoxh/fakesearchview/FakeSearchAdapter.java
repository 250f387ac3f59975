// Stand-in for FakeSearchView's FakeSearchAdapter (com.github.leonardoxh.fakesearchview, not served by
// any registry): a list adapter over Searchable items whose filter keeps the items matching the text.
// Subclasses draw the rows (getView).
package com.github.leonardoxh.fakesearchview;

import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public abstract class FakeSearchAdapter<T extends Searchable> extends BaseAdapter implements Filterable {

    private final List<T> allItems;
    private List<T> shownItems;

    public FakeSearchAdapter(List<T> items) {
        allItems = items;
        shownItems = items;
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public T getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<T> matching = new ArrayList<T>();
                for (T item : allItems) {
                    if (constraint == null || item.match(constraint)) {
                        matching.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matching;
                results.count = matching.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shownItems = (List<T>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
