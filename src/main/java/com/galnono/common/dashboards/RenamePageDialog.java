/*
 * Asks for a new name for one dashboard page, in a text field prefilled with its current name. On
 * OK the input is trimmed and passed to DashboardActivity.renamePage unless it is blank. Cancel
 * and a blank name both leave the page unchanged.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ScrollView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.persist.AnalyticsTracker;

public class RenamePageDialog extends AlertDialog {

    private DashboardActivity dashActivity = null;
    private DashDefinition page = null;

    public RenamePageDialog(DashboardActivity activity, DashDefinition page) {
        super(activity);
        this.dashActivity = activity;
        this.page = page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Not cancelable, so only Cancel or OK closes the dialog.
        setCancelable(false);
        setTitle(AppResources.StringRes.dash_renamepage);
        setIcon(AppResources.DrawableRes.ic_mode_edit_black_48dp);

        LayoutInflater inflater = (LayoutInflater) dashActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ScrollView layout = (ScrollView) inflater.inflate(AppResources.LayoutRes.dialog_renamedashpage, null);
        final EditText nameEdit = (EditText) layout.findViewById(AppResources.IdRes.new_name);
        nameEdit.setText(this.page.getName());
        // Plain text input without the multi-line flag keeps the name on a single line.
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        setButton(DialogInterface.BUTTON_NEGATIVE, dashActivity.getResources().getString(android.R.string.cancel), new OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        setButton(DialogInterface.BUTTON_POSITIVE, "OK", new OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Recorded on every OK, even when blank input leads to no rename.
                AnalyticsTracker.getInstance().trackPageRename();
                String name = nameEdit.getText().toString().trim();
                // "  Home " becomes "Home"; input made only of spaces trims to "" and becomes
                // null.
                if (name.equals(""))
                    name = null;

                renamePage(name);
                dialog.dismiss();
            }
        });

        int padding = (int) IHUtils.dpToPxByDensity(10, getContext());
        setView(layout, padding, 0, padding, 0);
        super.onCreate(savedInstanceState);
    }

    private void renamePage(String name) {
        // A null name means the user left the field blank, so the activity is not called and the
        // old name stays.
        if (name != null) {
            dashActivity.renamePage(this.page, name);
        }
    }
}
