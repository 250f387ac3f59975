/*
 * Lists the devices of IHMain that match an optional class filter as a multiple-choice list, and
 * pre-checks those whose unique id the caller passed. OK copies the ids of the checked rows into a
 * new list, sets the confirmed flag and dismisses. Cancel only dismisses, so selectedIds stays
 * null and confirmed stays false. The caller reads isConfirmed() and getSelectedIds() once the
 * dialog is gone; the other getters return the same two values.
 */
package com.galnono.common.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks several devices of one kind (class or interface) among all the devices known to IHMain,
 * for the composite widgets. After dismissal, isConfirmed() tells whether OK was pressed and
 * getSelectedIds() gives the unique ids of the checked devices, in list order.
 */
public class DeviceSelectDialog extends BaseDialog {

    /**
     * Null lists every device; otherwise only instances of this class or interface are listed.
     */
    private final Class<?> deviceFilter;
    private final List<String> initialIds;
    private final String title;

    /**
     * The filtered devices in adapter order: row i of the list is devices.get(i). The OK handler
     * relies on this to map checked positions back to unique ids.
     */
    private final List<IHDevice> devices = new ArrayList<>();
    private ListView listView;
    private ArrayList<String> selectedIds = null;
    private boolean confirmed = false;

    public DeviceSelectDialog(Activity activity, Class<?> deviceFilter, List<String> selectedIds) {
        this(activity, deviceFilter, selectedIds, null);
    }

    public DeviceSelectDialog(Activity activity, Class<?> deviceFilter, List<String> selectedIds, String title) {
        super(activity);
        this.deviceFilter = deviceFilter;
        // A null selection becomes an empty list, so nothing is pre-checked and the contains()
        // calls below never run on null.
        this.initialIds = selectedIds != null ? selectedIds : new ArrayList<String>();
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (title != null) setTitle(title);
        else setTitle(AppResources.StringRes.menu_associateddevices);

        // The application context must be the IHApplication, or the cast fails. The device list is
        // read once here, so devices added while the dialog is open are not shown.
        IHMain ihm = ((IHApplication) getContext().getApplicationContext()).getIHMain();
        List<String> names = new ArrayList<>();
        for (IHDevice dev : ihm.getDevices()) {
            if (deviceFilter == null || deviceFilter.isInstance(dev)) {
                devices.add(dev);
                names.add(dev.getName());
            }
        }

        listView = new ListView(getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < devices.size(); i++) {
            // Pre-checks by unique id; passed ids that match no listed device are ignored.
            listView.setItemChecked(i, initialIds.contains(devices.get(i).getUniqueId()));
        }
        int pad = (int) IHUtils.dpToPxByDensity(10, getContext());
        setView(listView, pad, 0, pad, 0);

        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A new list on each OK, so a second OK replaces the earlier selection instead of
                // adding to it.
                selectedIds = new ArrayList<>();
                for (int i = 0; i < devices.size(); i++) {
                    if (listView.isItemChecked(i)) selectedIds.add(devices.get(i).getUniqueId());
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
        // Called after setView and setButton, so the dialog it builds already has the list and
        // both buttons.
        super.onCreate(savedInstanceState);
    }

    /** Unique ids of the checked devices; null until OK is pressed. */
    public ArrayList<String> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Same value as getSelectedIds(), as are getSelectedDevices() and getSelection().
     */
    public ArrayList<String> getSelectedDeviceIds() {
        return getSelectedIds();
    }

    public ArrayList<String> getSelectedDevices() {
        return getSelectedIds();
    }

    public ArrayList<String> getSelection() {
        return getSelectedIds();
    }

    /** True once the dialog was closed with OK. */
    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isValidated() {
        return isConfirmed();
    }

    public boolean isOk() {
        return isConfirmed();
    }
}
