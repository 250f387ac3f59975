/*
 * Dashboard widget that shows a variables device as a table, with one row per variable name and
 * its value. setupWidget finds the table, fills it through updateWidget, and then connects the
 * inner layout to the widget's own click handling. In demo mode that is a short click; otherwise
 * it is a long click. Each updateWidget call empties the table and rebuilds it, either with three
 * fixed sample rows in demo mode or from the device's name set. The icon methods pick a custom
 * image first, then a custom URL, and finally the default variable icon index.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevVariables;
import com.galnono.common.devices.IHDevice;

public class WidgetVariablesDash extends IHDashDeviceWidget implements ICustomizableIcon {
    /**
     * Public static resource ids for the widget's layout and its description string.
     */
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_variables_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_variables_dash_desc;

    /**
     * Set in setupWidget by view lookup and null before then; updateWidget fills it.
     */
    private TableLayout mTable;

    public WidgetVariablesDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        // Clearing first stops rows from piling up across repeated updates. Demo rows are added
        // only when the table exists.
        if (mTable != null) {
            mTable.removeAllViews();
            // Demo mode returns here, so the device is never read and no status or UI refresh
            // happens.
            if (isDemoMode) {
                mTable.removeAllViews();
                addRow(mTable, "Variable 1", "Value 1");
                addRow(mTable, "Variable 2", "Value 2");
                addRow(mTable, "Variable 3", "Value 3");
                return;
            }
        }
        try{
            // The cast throws ClassCastException for any other device type. The catch below prints
            // it, just as it prints any exception thrown while rows are added.
            DevVariables mDevice = (DevVariables) this.mDevice;
            if (mDevice != null) {
                // One row per name, in the set's iteration order. An empty set leaves the table
                // empty but still refreshes the UI and status.
                for (String varName : mDevice.getNamesSet()) {
                    addRow(mTable, varName, mDevice.getValueFromName(varName));
                }
                updateUIElements();
                // The status refresh runs after the rows are built, so an unknown state is applied
                // to the finished table.
                this.handleUnknownStatus(mDevice.isStatusUnknown());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one label/value row and appends it to the table. Every view is made non-focusable and
     * non-clickable, so touches reach the listeners set in setupWidget instead of the row.
     */
    private void addRow(TableLayout table, String label, String value) {
        TableRow row = new TableRow(activity);
        TextView labelText = new TextView(activity);
        TextView valueText = new TextView(activity);
        row.setFocusable(false);
        labelText.setFocusable(false);
        valueText.setFocusable(false);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(params);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        row.setClickable(false);
        row.setLongClickable(false);
        labelText.setText(label);
        TableRow.LayoutParams params1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels: 5 left, 3 top, 10 right and 3 bottom, which puts a wider gap
        // between label and value.
        params1.setMargins(5, 3, 10, 3);
        labelText.setLayoutParams(params1);
        labelText.setTextIsSelectable(false);
        labelText.setClickable(false);
        labelText.setLongClickable(false);
        valueText.setText(value);
        TableRow.LayoutParams params2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params2.setMargins(5, 3, 5, 3);
        // Weight 1 makes the value column take the row's spare width, while the label keeps only
        // its content width.
        params2.weight = 1;
        valueText.setLayoutParams(params2);
        valueText.setTextIsSelectable(false);
        valueText.setClickable(false);
        valueText.setLongClickable(false);
        row.addView(labelText);
        row.addView(valueText);
        table.addView(row);
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // The table must be assigned before updateWidget, or the update has nowhere to put its
        // rows.
        mTable = (TableLayout) findViewById(AppResources.IdRes.varTable);
        updateWidget();
        View clickView = findViewById(AppResources.IdRes.linearLayout1);
        if (clickView != null) {
            // In demo mode a short click is forwarded to the widget's performClick. Live widgets
            // forward only long clicks, and returning true consumes the event so no click follows
            // it.
            if (isDemoMode) {
                clickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WidgetVariablesDash.this.performClick();
                    }
                });
            } else {
                clickView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        WidgetVariablesDash.this.performLongClick();
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public void changeIcons(Uri uri, int state) {
        // Nothing is reloaded when iconUnChanged reports the same uri and state as before.
        if (iconUnChanged(uri, state)) return;
        ImageView icon = (ImageView) findViewById(AppResources.IdRes.icon);
        if (icon != null) {
            // Only state 0 loads the uri, and any other state leaves the current icon in place.
            if ((state == 0)) {
                mIHm.getDashIconsPicassoDownloader().load(uri).noFade().into(icon);
            }
        }
    }

    @Override
    public void changeIcons(int state) {
        if (iconUnChanged(state)) return;
        ImageView icon = (ImageView) findViewById(AppResources.IdRes.icon);
        if (icon != null) {
            // dashIcon maps the state to an icon source, which the Picasso loader places with the
            // fade turned off.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(state, 0)).noFade().into(icon);
        }
    }

    @Override
    public void changeIconDefault() {
        // The order is custom image, then custom URL, then the theme's default variable dash icon
        // index.
        if (customDefaultIconImage() != null) {
            this.changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            this.changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_VARIABLE.dash);
        }
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // Only DevVariables devices can be bound, which matches the cast made in updateWidget.
        return (device instanceof DevVariables);
    }

    @Override
    public void enterEditMode(View.OnTouchListener editModeListener) {
        // Click and long-click are turned off on the layout given listeners in setupWidget before
        // the base class enters edit mode, so those listeners stop reacting.
        View irs = findViewById(AppResources.IdRes.linearLayout1);
        if (irs != null) {
            irs.setClickable(false);
            irs.setLongClickable(false);
        }
        super.enterEditMode(editModeListener);
    }
}
