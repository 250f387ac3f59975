/*
 * Fills the details table of one device in a fixed order: name, system name, description, id,
 * system, rooms, then the handler's extra rows. When the device is null, only the handler rows
 * appear; when the handler or its map is null, only the device rows appear. Each row is a label
 * from the string resources and a value taken from the device at the moment fillRows runs.
 */
package com.galnono.common.widgets;

import android.widget.TableLayout;

import com.galnono.common.AppResources.StringRes;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Details of a device: its names, id, system and rooms, followed by the rows its widget adds
 * (battery level, last change, ...).
 */
public class DeviceDetailsDialog extends DetailsDialog {

    private final ICustomDetailsHandler handler;
    private final IHDevice device;

    public DeviceDetailsDialog(IHDevActivity context, ICustomDetailsHandler handler, IHDevice device) {
        super(context);
        this.handler = handler;
        this.device = device;
    }

    @Override
    protected void fillRows(TableLayout tableLayout) {
        if (device != null) {
            addRow(tableLayout, activity.getString(StringRes.details_name), device.getName());
            // The system name is shown only when it differs from the display name, so it is not
            // shown twice.
            if (device.getSystemName() != null && !device.getSystemName().equals(device.getName())) {
                addRow(tableLayout, activity.getString(StringRes.details_systemname), device.getSystemName());
            }
            // A null or empty description produces no row.
            if (device.getDescription() != null && !device.getDescription().equals("")) {
                addRow(tableLayout, activity.getString(StringRes.details_description), device.getDescription());
            }
            addRow(tableLayout, activity.getString(StringRes.details_id), device.getUniqueId());
            if (device.getConnector() != null) {
                // Shown as "connector name (instance name)", for example "Box (Home)".
                addRow(tableLayout, activity.getString(StringRes.details_system),
                        device.getConnector().getName() + " (" + device.getConnector().getInstanceName() + ")");
            }
            // Group names are joined with ", ", so rooms "Kitchen" and "Hall" give "Kitchen,
            // Hall"; the separator is added only before the second and later names.
            StringBuilder rooms = new StringBuilder();
            for (IHGroup group : device.getGroups()) {
                if (rooms.length() > 0) {
                    rooms.append(", ");
                }
                rooms.append(group.getName());
            }
            // A device in no group gets no rooms row instead of an empty one.
            if (rooms.length() > 0) {
                addRow(tableLayout, activity.getString(StringRes.details_rooms), rooms.toString());
            }
        }

        if (handler != null) {
            // A LinkedHashMap keeps the handler's insertion order, and its keys are used as labels
            // as they stand, without any resource lookup.
            LinkedHashMap<String, String> custom = handler.getCustomDetails();
            if (custom != null) {
                for (Map.Entry<String, String> row : custom.entrySet()) {
                    addRow(tableLayout, row.getKey(), row.getValue());
                }
            }
        }
    }
}
