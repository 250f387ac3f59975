/*
 * Represents a group of devices: its id, name, sort key, connector and hidden flag, plus queries
 * over the device list held by IHMain. The hidden flag starts from the saved HIDDEN_GROUPS list.
 * Each query returns a new list of the devices whose group list contains this group, filtered by
 * type or class, leaving out hidden devices unless force is true.
 */
package com.galnono.common.groups;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;

import java.util.ArrayList;
import java.util.List;

public class IHGroup implements Comparable<IHGroup> {
	private int mSortId = 0;
	private String mUniqueId = "";
	private String mName = "";
	private boolean hidden = false;
	IHMain mIHm;
	IHConnector mConn;
	
	public IHGroup(IHMain main, String id, IHConnector conn) {
		mIHm = main;
		mUniqueId = id;
		mConn = conn;

        // Hidden groups
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mIHm.getContext());
        ArrayList<String> hiddenGroups = IHUtils.loadStringList(mIHm.getContext(), prefs, "HIDDEN_GROUPS");
        // Only an id present in the saved list marks the group hidden; a missing list leaves it
        // visible.
        if(hiddenGroups != null && hiddenGroups.contains(mUniqueId)) setHidden(true);
    }
	
	public IHConnector getConnector() { return mConn; }
	
	public void setName(String name) { mName = name; }
	public String getName() { return mName; }
	public String getUniqueId() { return mUniqueId; }
	public int getSortId() { return mSortId; }
	
	// Required for sorting.
	@Override
	public int compareTo(IHGroup another) {
		int a = another.getSortId();
		// Orders by descending sort id, e.g. this 5 against 3 gives -1, so higher values come
		// first.
		return ((this.mSortId > a) ? -1 : ((this.mSortId == a) ? 0 : 1));
	}

    public ArrayList<IHDevice> getDevices(boolean force) {
        List<IHDevice> li = mIHm.getDevices();
        ArrayList<IHDevice> ret = new ArrayList<IHDevice>();
        ret.clear();
        // Iterates while holding the list's lock, so other code locking the same list cannot
        // change it mid-scan.
        synchronized (li) {
            for (IHDevice dev : li) {
                // A device that throws while being checked is skipped rather than failing the
                // query; the type and class queries have no such guard.
                try {
                    if ((dev.getGroups().contains(this)) && (!dev.isHidden() || force)) {
                        ret.add(dev);
                    }
                } catch (Exception e) { }
            }
        }
        return ret;
    }

	public ArrayList<IHDevice> getDevicesByType(int type, boolean force) {
        List<IHDevice> li = mIHm.getDevices();
        ArrayList<IHDevice> ret = new ArrayList<IHDevice>();
        ret.clear();
        synchronized (li) {
            for(IHDevice dev : li) {
                if((dev.getGroups().contains(this)) && (dev.getType() == type)
                        && (!dev.isHidden() || force)) {
                    ret.add(dev);
                }
            }
        }
        return ret;
    }

    public ArrayList<IHDevice> getDevicesByClass(Class<?> classDef, boolean force) {
        List<IHDevice> li = mIHm.getDevices();
        ArrayList<IHDevice> ret = new ArrayList<IHDevice>();
        ret.clear();
        synchronized (li) {
            for (IHDevice dev : li) {
                // A null class matches every device, leaving only the group and hidden filters.
                if ((dev.getGroups().contains(this)) && (classDef == null || classDef.isInstance(dev))
                        && (!dev.isHidden() || force)) {
                    ret.add(dev);
                }
            }
        }
        return ret;
    }

	public boolean isHidden() { return hidden; }

	public void setHidden(boolean hidden) { this.hidden = hidden; }
}
