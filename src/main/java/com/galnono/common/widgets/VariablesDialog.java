/*
 * Builds a read-only dialog listing every name and value held by a DevVariables record as a
 * two-column table. The constructor only stores the record; onCreate reads it, adds one TableRow
 * per name through addRow, wraps the table in a ScrollView and installs a single Close button. All
 * view setup and setView must happen before super.onCreate, which builds the dialog from them.
 */
package com.galnono.common.widgets;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.devices.DevVariables;

/*
 * Variables List Dialog
 */
public class VariablesDialog extends BaseDialog {
    /**
     * Record whose names and values fill the table; it is read only in onCreate, so changes made
     * after the dialog is created are not shown.
     */
    private DevVariables devVariables = null;

    /**
     *
     * Create Custom Variables Dialog
     * @param activity Context
     * @param devVariables Device record
     */
    public VariablesDialog(IHDevActivity activity, DevVariables devVariables) {
        super(activity);
        this.devVariables = devVariables;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Not cancelable, so back or an outside touch does not close it; the Close button is the
        // only way out.
        setCancelable(false);
        setTitle(StringRes.menu_variables);
        setIcon(DrawableRes.wid_variables);

        // Add Table Layout
        TableLayout tableLayout = new TableLayout(activity);
        TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
        tableLayout.setLayoutParams(tableParams);

        // Rows follow the iteration order of getNamesSet, and each value is looked up again by its
        // name; an empty set gives an empty table.
        for(String varName : devVariables.getNamesSet())
            addRow(tableLayout, varName, devVariables.getValueFromName(varName));

        // The negative button only dismisses, because nothing in the dialog can be edited.
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(StringRes.menu_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The table sits inside a ScrollView so a long variable list can scroll instead of growing
        // the dialog past the screen.
        ScrollView scroller = new ScrollView(activity);
        TableRow.LayoutParams scrollerParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        scroller.setLayoutParams(scrollerParams);
        scroller.addView(tableLayout);

        // Ten dp is turned into pixels for the current density, giving equal left and right insets
        // and no top or bottom inset.
        int padd = (int) IHUtils.dpToPxByDensity(10.0f, getContext());
        setView(scroller, padd, 0, padd, 0);
        // Called last so the title, icon, button and view set above are all in place when the base
        // dialog builds itself.
        super.onCreate(savedInstanceState);
    }

    /**
     * Appends one row with the name on the left and the value on the right.
     */
    private void addRow(TableLayout tableLayout, String key, String value) {
        // Create a new row to be added.
        TableRow tableRow = new TableRow(activity);
        TextView nameView = new TextView(activity);
        TextView valueView = new TextView(activity);

        TableRow.LayoutParams trParams = new TableRow.LayoutParams
                (TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        tableRow.setLayoutParams(trParams);
        tableRow.setGravity(Gravity.CENTER_HORIZONTAL);

        nameView.setText(key);
        TableRow.LayoutParams ntrParams = new TableRow.LayoutParams
                (TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // Margins of 15 are raw pixels, not dp, so the spacing changes with screen density.
        ntrParams.setMargins(15, 15, 15, 15);
        nameView.setLayoutParams(ntrParams);
        valueView.setText(value);
        TableRow.LayoutParams vtrParams = new TableRow.LayoutParams
                (TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        vtrParams.setMargins(15, 15, 15, 15);
        // Weight 1 lets the value column take the row's spare width, while the name column keeps
        // its wrapped width.
        vtrParams.weight = 1;
        valueView.setLayoutParams(vtrParams);

        tableRow.addView(nameView);
        tableRow.addView(valueView);
        tableLayout.addView(tableRow);
    }
}
