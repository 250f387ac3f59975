/*
 * Shows the dashboard pages in a drag-sort list so the user can reorder or remove them, then
 * renumbers and saves them on OK. The adapter is built on the same List the caller passed in, so
 * the drop and remove listeners change that list as the user works. OK gives each page its list
 * position as its index, then asks DashboardActivity to refresh and save all pages. Cancel only
 * dismisses.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.persist.AnalyticsTracker;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

public class PageReorderDialog extends AlertDialog {

    private DashboardActivity dashActivity = null;
    private List<DashDefinition> pages;
    private PageMoveAdapter adapter;

    public PageReorderDialog(DashboardActivity activity, List<DashDefinition> pages) {
        super(activity);
        dashActivity = activity;
        this.pages = pages;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Not cancelable, so neither back nor a touch outside closes the dialog; only the two
        // buttons do.
        setCancelable(false);
        setTitle(AppResources.StringRes.dash_reorgpages);
        setIcon(AppResources.DrawableRes.ic_screen_share_black_48dp);

        LayoutInflater inflater = (LayoutInflater) dashActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout layout = (LinearLayout) inflater.inflate(AppResources.LayoutRes.dialog_movedashpage, null);
        DragSortListView list = (DragSortListView)layout.findViewById(android.R.id.list);
        // Both listeners read the adapter field when they are invoked, which happens only after it
        // is assigned below.
        list.setDropListener(dropListener);
        list.setRemoveListener(removeListener);

        setButton(DialogInterface.BUTTON_NEGATIVE, dashActivity.getResources().getString(android.R.string.cancel), new OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        setButton(DialogInterface.BUTTON_POSITIVE, "OK", new OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AnalyticsTracker.getInstance().trackPageOrder();
                // Renumber the pages in their new list order
                int index = 0;
                for (DashDefinition page : pages) {
                    // A list reordered to [B, C, A] ends with B at 0, C at 1 and A at 2, so
                    // removed pages leave no gaps.
                    page.setIndex(index++);
                }
                dashActivity.refreshPages();
                dashActivity.saveAllPages();
                dialog.dismiss();
            }
        });

        int padding = (int) IHUtils.dpToPxByDensity(10, getContext());
        setView(layout, padding, 0, padding, 0);

        adapter = new PageMoveAdapter(pages);
        list.setAdapter(adapter);

        // AlertDialog.onCreate builds its content from the buttons and view set above, so it is
        // called after them.
        super.onCreate(savedInstanceState);
    }

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Moves by removing and then inserting at the target position. For [A, B, C], drop(0,
            // 2) removes A to give [B, C], then inserts it at 2 to give [B, C, A].
            DashDefinition item = adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);
        }
    };

    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // The page is taken out of the shared list, so it is missing when OK renumbers and
            // saves.
            adapter.remove(adapter.getItem(which));
        }
    };

    private class PageMoveAdapter extends ArrayAdapter<DashDefinition> {
        /**
         * This is the same list the adapter works on, so a position here refers to the same page
         * as in the adapter.
         */
        List<DashDefinition> items = null;

        public PageMoveAdapter(List<DashDefinition> items) {
            super(dashActivity, AppResources.LayoutRes.dashpage_moveitem, AppResources.IdRes.text, items);
            this.items = items;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // super builds or reuses a dashpage_moveitem row and fills its text view; the text is
            // then replaced with the page name. Any exception is printed, and the row keeps the
            // text super set.
            View itemView = super.getView(position, convertView, parent);

            TextView textView = (TextView) itemView.findViewById(AppResources.IdRes.text);
            try {
                textView.setText(items.get(position).getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return itemView;
        }
    }
}
