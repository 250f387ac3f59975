/*
 * Lists one checkable row per unit of each matching sensor device, with the selection string for
 * row i kept at entries[i]. The click listener enforces maxSelection while the user checks rows.
 * OK collects the checked rows into selection, and isConfirmed and getSelection then tell the
 * caller whether anything was chosen and what.
 */
package com.galnono.common.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks sensor values: each entry is one unit of one sensor device, among the devices of the
 * given class and the unit codes of the filter (all units with an empty filter). The selection
 * is a list of "deviceUniqueId##IHSPLIT##unitCode" strings, at most maxSelection of them.
 */
public class UnitSelectionDialog extends BaseDialog {

    /**
     * Joins device id and unit code; for example, unique id 7 and unit code 3 give 7##IHSPLIT##3.
     */
    private static final String SEPARATOR = "##IHSPLIT##";

    /**
     * Null accepts every sensor device.
     */
    private final Class<?> deviceFilter;
    /**
     * Null or empty accepts every unit.
     */
    private final List<Integer> unitFilter;
    private final List<String> initialSelection;
    /**
     * No limit unless setMaxSelection is called.
     */
    private int maxSelection = Integer.MAX_VALUE;

    /**
     * Filled in onCreate in step with the adapter's labels, so one list position indexes both.
     */
    private final List<String> entries = new ArrayList<>();
    private ListView listView;
    private ArrayList<String> selection = null;
    private boolean confirmed = false;

    public UnitSelectionDialog(Activity activity, Class<?> deviceFilter, List<Integer> unitFilter, List<String> initialSelection) {
        super(activity);
        this.deviceFilter = deviceFilter;
        this.unitFilter = unitFilter;
        this.initialSelection = initialSelection != null ? initialSelection : new ArrayList<String>();
    }

    public void setMaxSelection(int max) {
        this.maxSelection = max;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(AppResources.StringRes.menu_confunits);

        // Expects the application object to be an IHApplication; otherwise the cast fails.
        IHMain ihm = ((IHApplication) getContext().getApplicationContext()).getIHMain();
        List<String> labels = new ArrayList<>();
        for (IHDevice dev : ihm.getDevices()) {
            // Only ADevSensor devices have units, so other devices are skipped even when there is
            // no device filter.
            if (!(dev instanceof ADevSensor) || (deviceFilter != null && !deviceFilter.isInstance(dev))) continue;
            for (Unit u : ((ADevSensor) dev).getUnits()) {
                if (unitFilter != null && !unitFilter.isEmpty() && !unitFilter.contains(u.getCode())) continue;
                entries.add(dev.getUniqueId() + SEPARATOR + u.getCode());
                labels.add(dev.getName() + " - " + getContext().getString(u.getDisplay()));
            }
        }

        listView = new ListView(getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < entries.size(); i++) {
            // Stored selections whose device or unit is no longer listed match no row, so OK drops
            // them. The limit is not applied here, so more than maxSelection rows can start
            // checked.
            listView.setItemChecked(i, initialSelection.contains(entries.get(i)));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Over the maximum, the item just checked is unchecked again.
                if (listView.isItemChecked(position) && listView.getCheckedItemCount() > maxSelection) {
                    // The list has already toggled the row when this runs. With a maximum of 2 and
                    // two rows checked, clicking a third gives a count of 3, so that row is
                    // unchecked. Unchecking a row is never undone.
                    listView.setItemChecked(position, false);
                }
            }
        });
        int pad = (int) IHUtils.dpToPxByDensity(10, getContext());
        setView(listView, pad, 0, pad, 0);

        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selection = new ArrayList<>();
                // The order follows the list, not the order of the clicks.
                for (int i = 0; i < entries.size(); i++) {
                    if (listView.isItemChecked(i)) selection.add(entries.get(i));
                }
                confirmed = true;
                dialog.dismiss();
            }
        });
        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        super.onCreate(savedInstanceState);
    }

    /** The chosen "id##IHSPLIT##unitCode" entries; null until OK is pressed. */
    public ArrayList<String> getSelection() {
        return selection;
    }

    public ArrayList<String> getSelectedItems() {
        return getSelection();
    }

    /** True once the dialog was closed with OK. */
    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isValidated() {
        return isConfirmed();
    }
}
