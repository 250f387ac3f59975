/*
 * Shows a dialog where the user names a new dashboard page and picks its layout from a list of
 * live thumbnails. Each entry in DashPageLayouts.layouts is a class whose static fields
 * PAGE_LAYOUTRESOURCE, PAGE_DESCRESOURCE and PAGE_IFE are read by reflection. These fields supply
 * the thumbnail layout, the description and whether the layout is free. Tapping a row adds the
 * page when the license is unlocked or the layout is free; otherwise it shows the lite version
 * dialog. Either way the dialog then dismisses itself. Show, dismiss and cancel listeners keep the
 * dashboard's popup count and pendingUpdate flag in step with the dialog.
 */
package com.galnono.common.dashboards;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnono.common.DashPageLayouts;
import com.galnono.common.R;
import com.galnono.common.Utils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.AspectLockedFrameLayout;
import com.galnono.common.common.LiteVersionDialog;
import com.galnono.common.license.LicenseManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AddPageDialog extends AlertDialog {

    private DashboardActivity dashboard = null;

    private EditText titleEdit;
    private PageLayoutAdapter layoutAdapter;
    /**
     * List position of the tapped layout, or -1 before any tap.
     */
    private int selectedLayout = -1;

    /**
     * License result cached once in onCreate and shared by the click handler and the adapter's
     * description text.
     */
    private boolean unlocked = false;

    public AddPageDialog(DashboardActivity d) {
        super(d);
        dashboard = d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Back and outside taps do not close the dialog, so it closes only through the Close
        // button or by tapping a layout.
        setCancelable(false);
        setTitle(dashboard.getString(R.string.dash_addpage));
        setIcon(R.drawable.ic_add_circle_outline_black_48dp);
        // Set before any thumbnail is inflated: PlaceHolder reads pendingUpdate in its constructor
        // and draws the plain demo border instead of the themed card.
        dashboard.pendingUpdate = true;

        unlocked = LicenseManager.getInstance().checkLicense();

        setButton(Dialog.BUTTON_NEGATIVE, dashboard.getResources().getString(R.string.menu_close), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Paired with decrementPopups in the dismiss and cancel listeners, so each show is
                // balanced by one decrement.
                dashboard.incrementPopups();
                dashboard.pendingUpdate = true;
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dashboard.decrementPopups();
                dashboard.pendingUpdate = false;
            }
        });
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dashboard.decrementPopups();
                dashboard.pendingUpdate = false;
            }
        });


        // The view must be set before super.onCreate installs the dialog content, and the
        // findViewById calls below work only after that call.
        LayoutInflater inflater = (LayoutInflater) dashboard.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setView(inflater.inflate(R.layout.dialog_dashpagechooser, null));

        super.onCreate(savedInstanceState);

        titleEdit = (EditText)findViewById(R.id.edit_pagetitle);
        // Default title uses the current page count, e.g. 3 existing pages give "Page 3".
        titleEdit.setText("Page " + dashboard.getPages().size());

        ListView listView = (ListView) findViewById(R.id.listView1);
        layoutAdapter = new PageLayoutAdapter(dashboard);
        listView.setAdapter(layoutAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Utils.logDebug("IH_AddDashPageDialog", "Selected dash layout " + position);
                selectedLayout = position;

                // ListView positions are never negative, so this branch runs on every tap.
                if (selectedLayout >= 0) {
                    Class<?> cls = DashPageLayouts.layouts.get(selectedLayout);

                    // Check which layout types are free
                    boolean isFree = false;
                    try {
                        // If the class lacks a static Boolean PAGE_IFE, the exception is logged
                        // and the layout counts as not free.
                        Field freeField = cls.getDeclaredField("PAGE_IFE");
                        isFree = (Boolean)freeField.get(null);
                    } catch (Exception exc) {
                        Utils.logWarningWithThrowable("IH_AddDashPageDialog", "Could not find field", exc);
                    }

                    // Check if license unlocked
                    if (unlocked || isFree) {
                        // Add the page
                        dashboard.pendingUpdate = false;
                        // Cleared first so placeholders created for the real page, which read the
                        // flag in their constructor, get normal theme styling; addPage returns the
                        // new page index, and only a non-negative one is opened.
                        int newPage = dashboard.addPage(titleEdit.getText().toString(), DashPageLayouts.layouts.get(selectedLayout), true);
                        if (newPage >= 0) {
                            dashboard.notifyDataChanged();
                            dashboard.goToPage(newPage);
                        }
                    } else {
                        // Need license
                        LiteVersionDialog lvdlg = new LiteVersionDialog(getContext(), R.string.liteversion_pagetype);
                        lvdlg.show();
                    }

                }
                // Runs on every tap, including after the lite version dialog is shown; a failure
                // is logged instead of crashing the click.
                try {
                    dismiss();
                } catch (Exception e) {
                    Utils.logErrorWithThrowable("IH_AddDashPageDialog", "Could not dismiss dialog", e);
                }
            }
        });
    }


    /**
     * Shows each entry of DashPageLayouts.layouts as a live thumbnail of its inflated
     * page plus a description.
     */
    public class PageLayoutAdapter extends BaseAdapter {
        /**
         * Read once at construction; every row is screen height / 3.5 tall, e.g. 1920 px gives
         * round(548.57) = 549 px.
         */
        private Point screenSize = new Point();
        /**
         * Maps a position to the row view currently showing it; a recycled row's old entry is
         * removed before it is stored under its new position, so a view sits under at most one
         * key.
         */
        private SparseArray<View> viewCache = new SparseArray<View>();

        public PageLayoutAdapter(Context ctx) {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getSize(screenSize);
        }

        @Override
        public int getCount() {
            return DashPageLayouts.layouts.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Rows are identified only by position; the click handler looks up the layout class
            // itself.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Depth-first search below root (root itself is not tested): a child's matching
         * descendants are added before the child, and matching uses equals on the tag object.
         */
        private ArrayList<View> findTaggedViews(ViewGroup root, String tag) {
            ArrayList<View> views = new ArrayList<View>();
            final int childCount = root.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = root.getChildAt(i);
                if (child instanceof ViewGroup) {
                    views.addAll(findTaggedViews((ViewGroup) child, tag));
                }

                final Object tagObj = child.getTag();
                if (tagObj != null && tagObj.equals(tag)) {
                    views.add(child);
                }
            }
            return views;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A fresh row is inflated only when the list has no recycled view to reuse.
            if (v == null) {
                v = dashboard.getLayoutInflater().inflate(R.layout.dashpage_listitem, null);
            } else {
                int idx = viewCache.indexOfValue(v);
                if (idx >= 0) {
                    viewCache.removeAt(idx);
                }
            }

            v.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    (int) Math.round(screenSize.y / 3.5)
            ));
            viewCache.put(position, v);

            AspectLockedFrameLayout b = (AspectLockedFrameLayout) v.findViewById(R.id.alfl);
            // Clears the thumbnail left from the position this recycled row showed before.
            b.removeAllViews();

            Resources res = dashboard.getResources();
            try {
                // Get Layout from DashPageLayouts class
                int rid = (Integer) DashPageLayouts.layouts.get(position).getDeclaredField("PAGE_LAYOUTRESOURCE").get(null);
                boolean isFree = (Boolean) DashPageLayouts.layouts.get(position).getDeclaredField("PAGE_IFE").get(null);

                // Inflate main layout of new page
                View page = dashboard.getLayoutInflater().inflate(rid, null);

                // Make placeholders unclickable
                List<View> spacers = findTaggedViews((ViewGroup)page, "spacer");
                for (View spacer: spacers) {
                    spacer.setClickable(false);
                }

                // Set aspect of thumbnail according to orientation
                if (getContext().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                    b.setAspectRatio(1.3333);
                } else {
                    b.setAspectRatio(3./4.);
                }
                page.setBackgroundResource(R.drawable.square_border);
                b.addView(page);

                // Set description text of image
                TextView t = (TextView) v.findViewById(R.id.text1);
                int did = (Integer)DashPageLayouts.layouts.get(position).getDeclaredField("PAGE_DESCRESOURCE").get(null);
                String s = res.getString(did);

                // Suffix added only when the license is locked and the layout is not free; the
                // combined string is then parsed as HTML.
                if (!unlocked && !isFree) {
                    s +=  res.getString(R.string.dash_limited);
                }

                t.setText(Html.fromHtml(s));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return v;
        }
    }
}
