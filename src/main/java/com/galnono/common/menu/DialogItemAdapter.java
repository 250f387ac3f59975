/*
 * Turns a list of DialogItem objects into rows for a choice dialog and forwards dialog clicks to
 * the chosen item. getView picks a row layout from the item's interface: plain and icon rows use
 * select_dialog_item, while checkable rows use select_dialog_multichoice with their checked state
 * taken from the item. The activity and view given to the constructor are passed on to each item's
 * isChecked and onClick.
 */
package com.galnono.common.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.galnono.common.activities.IHDevActivity;

import java.util.List;

/**
 * Generic adapter for dialogs with a choice of items.
 */
public class DialogItemAdapter extends BaseAdapter implements DialogInterface.OnClickListener {
    private List<DialogItem> items;
    private IHDevActivity activity;
    /**
     * Not displayed by the adapter; only handed through to the items.
     */
    private View view;

    public DialogItemAdapter(View v, IHDevActivity a, List<DialogItem> i) {
        this.activity = a;
        this.view = v;
        this.items = i;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = null;
        // A new row is inflated on every call; convertView is not reused.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final DialogItem m = items.get(position);

        // Order matters: IconItem extends TextItem and IconCheckableItem extends CheckableItem, so
        // each subtype is tested first or its icon would be skipped.
        if (m instanceof IconItem) {
            tv = (TextView) inflater.inflate(android.R.layout.select_dialog_item, null);
            int icon = ((IconItem) m).getIconResource();
            // A value of 0 or less means no icon; a positive resource is drawn at the left with 5
            // px padding.
            if (icon > 0) {
                tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                tv.setCompoundDrawablePadding(5);
            }
        } else if (m instanceof TextItem) {
            tv = (TextView) inflater.inflate(android.R.layout.select_dialog_item, null);
        } else if (m instanceof IconCheckableItem) {
            tv = (CheckedTextView) inflater.inflate(android.R.layout.select_dialog_multichoice, null);
            int icon = ((IconCheckableItem) m).getIconResource();
            if (icon > 0) {
                tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                tv.setCompoundDrawablePadding(5);
            }
            ((CheckedTextView) tv).setChecked(((CheckableItem) m).isChecked(activity, view));
        } else if (m instanceof CheckableItem) {
            tv = (CheckedTextView) inflater.inflate(android.R.layout.select_dialog_multichoice, null);
            ((CheckedTextView) tv).setChecked(((CheckableItem) m).isChecked(activity, view));
        }

        // Each item is expected to implement TextItem or CheckableItem, since only those branches
        // create a view.
        tv.setText(m.getName(activity));
        return tv;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final DialogItem m = items.get(which);
        // which is the clicked position in items; the item's boolean result is not used here.
        m.onClick(activity, view);
    }
}
