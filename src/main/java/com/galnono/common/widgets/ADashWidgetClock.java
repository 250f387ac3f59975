/*
 * Abstract base for dashboard clock widgets that adds three configuration menu entries to the
 * parent's list: a timezone picker, a show-date toggle and a show-timezone toggle. Each choice is
 * written into the params map of the widget's DashWidgetDef, found by id, and is then persisted
 * through saveAllPages. A timezone pick also updates the timezone field, clears mTime and calls
 * the subclass's onTimeChanged. The toggles instead call notifyDataChanged. updateWidget does
 * nothing at this level.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconCheckableItem;
import com.galnono.common.menu.IconItem;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public abstract class ADashWidgetClock extends IHDashGenericWidget {
    public ADashWidgetClock(Context context) {
        this(context, null);
    }

    public ADashWidgetClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected static final String TAG = "IH_WidgetClock";
    /**
     * These are keys into the params maps. The toggles store the strings "true" or "false" from
     * Boolean.toString, and the timezone key stores a platform zone ID or "AUTO".
     */
    protected static final String PARAM_SHOWTZ = "showtz";
    protected static final String PARAM_SHOWDATE = "showdate";
    protected static final String PARAM_TZ = "tz";

    /**
     * mTime starts null and is set back to null on every timezone pick. The timezone field is only
     * assigned in that pick, to the chosen ID, including "AUTO".
     */
    protected Calendar mTime = null;
    protected String timezone = null;

    @Override
    public void setupWidget() {
        super.setupWidget();
    }

    /**
     * Called after a timezone pick, with mTime already null. It runs even when the widget
     * definition could not be found.
     */
    protected abstract void onTimeChanged();

    @Override
    public void updateWidget() {}

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // New entries are appended to the list the parent returns, so that list must be mutable.
        List<DialogItem> dialogItemList = super.getConfigurationMenuItems();

        dialogItemList.add(new IconItem() {
            @Override
            public String getName(Context context) {
                return context.getString(AppResources.StringRes.menu_settimezone);
            }

            @Override
            public boolean onClick(final IHDevActivity activity, View v) {
                final DashboardActivity act = (DashboardActivity) activity;
                AlertDialog.Builder builder = new AlertDialog.Builder(ADashWidgetClock.this.getContext());
                builder.setTitle(AppResources.StringRes.timezone);

                // The current choice is read from mParams, and a missing entry counts as "AUTO".
                String tz = mParams.get(PARAM_TZ);
                if (tz == null) { tz = "AUTO"; }
                final String[] tzIDs;

                String[] tzIDl = TimeZone.getAvailableIDs();
                // Both arrays are one longer than the platform ID list. Slot 0 is the "AUTO"
                // choice with a localized label, and slot i holds platform ID i-1, so 600 IDs give
                // 601 entries. Each label is the zone's own ID.
                tzIDs = new String[tzIDl.length + 1];
                final String[] tzIDn = new String[tzIDl.length + 1];
                tzIDs[0] = "AUTO";
                tzIDn[0] = activity.getString(AppResources.StringRes.automatic);
                for (int i = 0; i < tzIDl.length; i++) {
                    TimeZone t = TimeZone.getTimeZone(tzIDl[i]);
                    tzIDs[i+1] = tzIDl[i];
                    tzIDn[i+1] = t.getID();
                }

                int selected = 0;
                // A linear match on stored IDs; an unknown or stale ID leaves slot 0, AUTO,
                // preselected.
                for (int i = 0; i < tzIDs.length; i++) {
                    if (tzIDs[i].equals(tz)) { selected = i; break; }
                }

                builder.setSingleChoiceItems(tzIDn, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        // If no definition has this id, nothing is written to params or to the
                        // timezone field. Pages are still saved, mTime is still cleared and
                        // onTimeChanged still runs.
                        DashWidgetDef wd = act.findWidgetDefById(id);
                        if (wd != null) {
                            wd.params.put(PARAM_TZ, tzIDs[i]);
                            timezone = tzIDs[i];
                        } else {
                            IHUtils.logError(TAG, "Could not save timezone pref");
                        }
                        act.saveAllPages();
                        mTime = null; onTimeChanged();
                        dialog.dismiss();
                    }
                });

                AlertDialog tzDialog = builder.create();
                // incrementPopups is called just before show, and the parent's
                // dialogDismissListener is attached so it fires when the dialog closes.
                tzDialog.setOnDismissListener(dialogDismissListener);
                activity.incrementPopups();
                tzDialog.show();

                return true;
            }

            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_edit_location_black_48dp;
            }
        });

        dialogItemList.add(new IconCheckableItem() {
            @Override
            public String getName(Context context) {
                return context.getString(AppResources.StringRes.menu_showdate);
            }

            @Override
            public boolean onClick(IHDevActivity activity, View v) {
                // Reverse currentState
                DashboardActivity act = (DashboardActivity) ADashWidgetClock.this.activity;
                DashWidgetDef wd = act.findWidgetDefById(id);
                if (wd != null) {
                    // Stores the opposite of the current state. Unset counts as checked, so the
                    // first click writes "false" and hides the date.
                    wd.params.put(PARAM_SHOWDATE, (isChecked(activity, v) ? Boolean.FALSE.toString() : Boolean.TRUE.toString()));
                }
                act.saveAllPages();
                act.notifyDataChanged();
                return true;
            }

            @Override
            public boolean isChecked(Context context, View v) {
                DashWidgetDef wd = ((DashboardActivity)activity).findWidgetDefById(id);
                if (wd != null) {
                    String checked = wd.params.get(PARAM_SHOWDATE);
                    // The date shows by default. Only an explicit "false" unchecks it, and a
                    // missing definition reads as checked.
                    if (checked != null && checked.equals(Boolean.FALSE.toString())) return false;
                }
                return true;
            }

            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_event_available_black_48dp;
            }
        });

        dialogItemList.add(new IconCheckableItem() {
            @Override
            public String getName(Context context) {
                return context.getString(AppResources.StringRes.menu_showtz);
            }

            @Override
            public boolean onClick(IHDevActivity activity, View v) {
                // Reverse currentState
                DashboardActivity act = (DashboardActivity) ADashWidgetClock.this.activity;
                DashWidgetDef wd = act.findWidgetDefById(id);
                if (wd != null) {
                    // Stores the opposite of the current state. Unset reads as unchecked, so the
                    // first click writes "true".
                    wd.params.put(PARAM_SHOWTZ, (isChecked(activity, v) ? Boolean.FALSE.toString() : Boolean.TRUE.toString()));
                }
                act.saveAllPages();
                act.notifyDataChanged();
                return true;
            }

            @Override
            public boolean isChecked(Context context, View v) {
                DashWidgetDef wd = ((DashboardActivity)activity).findWidgetDefById(id);
                if (wd != null) {
                    String checked = wd.params.get(PARAM_SHOWTZ);
                    // This is the reverse default of the date toggle: only an explicit "true"
                    // checks it, so an unset value or missing definition means the timezone is not
                    // shown.
                    if (checked != null && checked.equals(Boolean.TRUE.toString())) return true;
                }
                return false;
            }

            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_place_black_48dp;
            }
        });

        return dialogItemList;
    }
}
