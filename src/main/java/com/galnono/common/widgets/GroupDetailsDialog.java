/*
 * Fills the details table of one group with its name, id, system (when it has a connector) and the
 * number of devices returned by getDevices(false), in that order; a null group leaves the table
 * empty.
 */
package com.galnono.common.widgets;

import android.widget.TableLayout;

import com.galnono.common.AppResources.StringRes;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.groups.IHGroup;

/**
 * Details of a group (room): its name, id, system and number of devices.
 */
public class GroupDetailsDialog extends DetailsDialog {

    private final IHGroup group;

    public GroupDetailsDialog(IHDevActivity context, IHGroup group) {
        super(context);
        this.group = group;
    }

    @Override
    protected void fillRows(TableLayout tableLayout) {
        if (group == null) {
            return;
        }
        addRow(tableLayout, activity.getString(StringRes.details_name), group.getName());
        addRow(tableLayout, activity.getString(StringRes.details_id), group.getUniqueId());
        if (group.getConnector() != null) {
            addRow(tableLayout, activity.getString(StringRes.details_system),
                    group.getConnector().getName() + " (" + group.getConnector().getInstanceName() + ")");
        }
        // The count is taken when the dialog is filled and is not updated afterwards.
        addRow(tableLayout, activity.getString(StringRes.details_devices),
                String.valueOf(group.getDevices(false).size()));
    }
}
