/*
 * A dashboard widget showing a user-editable text label that auto-fits its view. The text comes
 * from the "text" widget param and is applied in onAttachedToWindow, not in setupWidget, with a
 * fixed fallback when the param is missing. configure opens a dialog whose text field is prefilled
 * from the widget's stored definition. On OK it writes the entered text into that definition's
 * params, then saves all pages and tells the activity that its data changed.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.galnono.common.AppResources;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.AutoFitTextView;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.List;

/**
 * Widget that shows a simple text label.
 */
public class WidgetGenLabelDash extends IHDashGenericWidget implements IWidgetConfigurable {

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_gen_label_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_gen_label_dash_desc;

    /**
     * Param key holding the label text, read from mParams on attach and written into the stored
     * DashWidgetDef by configure.
     */
    private static final String PARAM_TEXT = "text";

    /**
     * Label view, looked up again each time the widget is attached to a window.
     */
    private AutoFitTextView mText;

    public WidgetGenLabelDash(Context context) {
        this(context, null);
    }

    public WidgetGenLabelDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

    }

    /**
     * Called when widget is attached to the window, to finish widget setup.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The lookup is done on attach, when the inflated label view can be found.
        mText = (AutoFitTextView) findViewById(AppResources.IdRes.labeltext);

        if (mText != null) {
            // mParams is checked for null here as well, and a missing text falls back to the fixed
            // placeholder.
            if (mParams != null && mParams.get(PARAM_TEXT) != null) {
                mText.setText(mParams.get(PARAM_TEXT));
            } else {
                mText.setText("My Text");
            }
        }

    }

    @Override
    public void updateWidget() {

    }

    /* ************************************************************************************
     * START: Configuration functions
     */

    /**
     * Get configuration menu items, to setup this widget.
     * @return    Menu item list (to be added to the view menu).
     */
    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> items = super.getConfigurationMenuItems();

        // Edit label text
        items.add(new IconItem() {
            @Override
            public String getName(Context context) {
                return context.getString(AppResources.StringRes.menu_labeltext);
            }

            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                configure();
                return true;
            }

            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_mode_edit_black_48dp;
            }
        });
        return items;
    }

    /**
     * Configure widget (display text input field).
     */
    @Override
    public void configure() {

        // Display text input dialog
        final DashboardActivity act = (DashboardActivity) activity;
        // The stored definition is found by this widget's id; when none is found the field starts
        // empty and OK stores no text, though pages are still saved and listeners notified.
        final DashWidgetDef dwd = act.findWidgetDefById(id);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setTitle(AppResources.StringRes.menu_labeltext);
        builder.setMessage(AppResources.StringRes.msg_labeltext);
        builder.setIcon(AppResources.DrawableRes.ic_mode_edit_black_48dp);
        final EditText input = new EditText(activity);
        // TextView.setText treats null as empty text, so a definition without "text" gives an
        // empty field.
        input.setText(dwd != null ? dwd.params.get(PARAM_TEXT) : null);
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                if (dwd != null) {
                    // The text goes into the activity's stored definition rather than into
                    // mParams, so it is saved by saveAllPages.
                    dwd.params.put(PARAM_TEXT, input.getText().toString());
                }
                act.saveAllPages();
                act.notifyDataChanged();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

}
