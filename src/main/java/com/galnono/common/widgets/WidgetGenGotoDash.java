/*
 * A dashboard widget that, outside demo mode, switches the hosting DashboardActivity to another
 * dash page when tapped. The target page is stored as a page id in the "dashid" widget param.
 * setupWidget copies that id into mPageId and labels goto_text with the matching page's name. It
 * also installs a click listener that calls goToPageById after askConfirmationIfNeeded. configure
 * lets the user pick a page from a dialog, stores the chosen id and saves and reloads the dash
 * definitions. The action text and icon can be overridden through the customizable interfaces, and
 * the *Default methods restore the page name and the GEN_GOTO icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.dashboards.DashDefinition;
import com.galnono.common.IHUtils;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.List;

/**
 * Widget that goes to another dash page.
 */
public class WidgetGenGotoDash extends IHDashGenericWidget implements ICustomizableActionText, ICustomizableIcon,
        IWidgetConfigurable {

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_gen_goto_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_gen_goto_dash_desc;

    private static final String TAG = "IH_WidgetGenGotoDash";
    /**
     * Param key whose value is the target page's static id, written by configure and read by
     * setupWidget.
     */
    private static final String PARAM_GOTODASHID = "dashid";

    /**
     * Target page id, null until it is set from the params or picked in configure; the click
     * listener reads it at click time, so a later pick is seen without a new listener.
     */
    private String mPageId;

    public WidgetGenGotoDash(Context context) {
        this(context, null);
    }

    public WidgetGenGotoDash(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPageId = null;
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // Only an existing param overwrites the field, so a widget without "dashid" keeps null and
        // a tap does nothing.
        if (mParams.get(PARAM_GOTODASHID) != null) {
            mPageId = mParams.get(PARAM_GOTODASHID);
        }

        TextView  tv = (TextView)  findViewById(AppResources.IdRes.goto_text);

        // In demo mode, or when the layout has no goto_text view, no label or click listener is
        // set up and the widget stays inert; otherwise activity must be a DashboardActivity or the
        // cast throws.
        if (!isDemoMode() && tv != null) {
            final DashboardActivity dact = (DashboardActivity) activity;
            for (DashDefinition dp : dact.getPages()) {
                // The first page whose id matches ignoring case wins; equalsIgnoreCase(null) is
                // false, so with no page id the layout's own text stays.
                if (dp.getStaticDef().id.equalsIgnoreCase(mPageId)) {
                    tv.setText(dp.getName());
                    break;
                }
            }

            setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    IHUtils.logDebug(TAG, "Going to dash page "+mPageId);
                    // A null or empty id makes the tap only log, and trackWidgetAction is counted
                    // only when there is a target page.
                    if (mPageId != null && !mPageId.equals("")) {
                        trackWidgetAction();
                        askConfirmationIfNeeded(new IDashAction() {
                            @Override
                            public void performAction() {
                                dact.goToPageById(mPageId);
                            }

                            @Override
                            public void cancelAction() {
                            }
                        });
                    }
                }
            });
            // Applied after the page name so that a custom "action-text" param replaces it.
            if (mParams.get("action-text") != null) {
                changeActionText(mParams.get("action-text"));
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
     * Add Goto menu items to the generic widget config menu items.
     * @return    List of config menu items for Goto widgets.
     */
    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // Starts from the generic widget items and appends a single page-choice item that opens
        // configure.
        List<DialogItem> items = super.getConfigurationMenuItems();

        // Choose dash page to go to.
        items.add(new IconItem() {
            @Override
            public String getName(Context context) {
                return context.getString(AppResources.StringRes.menu_dashpage);
            }

            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                configure();
                return true;
            }

            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_directions_black_48dp;
            }
        });

        return items;
    }

    /**
     * Configure goto widget (displays dash page choice).
     */
    @Override
    public void configure() {

        final DashboardActivity dact = (DashboardActivity) activity;

        // Names are filled in getPages() order, so the dialog index "which" maps back to the same
        // page through getPages().get(which).
        String array[] = new String[dact.getPages().size()];
        int i = 0;
        for (DashDefinition dp : dact.getPages()) {
            array[i] = dp.getName();
            i++;
        }


        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setTitle(AppResources.StringRes.menu_choosepage);
        builder.setIcon(AppResources.DrawableRes.ic_directions_black_48dp);
        builder.setItems(array,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, picking the third name (which = 2) stores the static id of
                        // getPages().get(2), not its display name.
                        mPageId = dact.getPages().get(which).getStaticDef().id;
                        // The id is kept in memory and persisted as a widget param before the
                        // definitions are saved and reloaded.
                        setDashWidgetParam(PARAM_GOTODASHID, mPageId);
                        saveAndReloadDashDefs();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(AppResources.StringRes.menu_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();

    }

    /**
     * Change Action Text of the current widget.
     * @param txt    Text to set.
     */
    @Override
    public void changeActionText(String txt) {
        TextView tv = (TextView) findViewById(AppResources.IdRes.goto_text);
        // A null text is ignored and the current label stays.
        if (tv != null && txt != null) {
            tv.setText(txt);
        }
    }

    /**
     * Set Default Action Text for the widget.
     */
    @Override
    public void changeActionTextDefault() {

        final DashboardActivity dact = (DashboardActivity) activity;

        // Restores the target page's name; if no page id matches, the label is left as it is.
        for (DashDefinition dp : dact.getPages()) {
            if (dp.getStaticDef().id.equalsIgnoreCase(mPageId)) {
                changeActionText(dp.getName());
                break;
            }
        }
    }

    /**
     * Change Icon of the current widget.
     * @param uri    Icon URI to get the icon from.
     * @param defaultRes    Icon resource index; the URI is only loaded when it is 0.
     */
    @Override
    public void changeIcons(Uri uri, int defaultRes) {
        // Returns early when the icon is the same as before, so the image is not reloaded.
        if (iconUnChanged(uri, defaultRes)) {
            return;
        }

        ImageView iw = (ImageView) findViewById(AppResources.IdRes.icon);
        if (iw != null) {
            // Only a zero index loads the URI; any non-zero index leaves the image untouched here.
            if (defaultRes == 0) {
                mIHm.getDashIconsPicassoDownloader().load(uri).noFade().into(iw);
            }
        }
    }

    /**
     * Change Icon of the current widget.
     * @param defaultRes    Dash icon index to load.
     */
    @Override
    public void changeIcons(int defaultRes) {
        if (iconUnChanged(defaultRes)) {
            return;
        }

        ImageView iw = (ImageView) findViewById(AppResources.IdRes.icon);
        if (iw != null) {
            // The index is resolved through IHMain.dashIcon and loaded with Picasso without a
            // fade-in.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(defaultRes, 0)).noFade().into(iw);
        }
    }

    /**
     * Change icon to default icon.
     */
    @Override
    public void changeIconDefault() {
        // The default is the GEN_GOTO entry of the current icon set, passed through the
        // index-based changeIcons.
        changeIcons(mIHm.mCurIcons.GEN_GOTO.dash);
    }

    /**
     * Indicate that this widget can perform an action.
     * @return    True if widget can perform action.
     */
    @Override
    public boolean isActionWidget() {
        return true;
    }
}
