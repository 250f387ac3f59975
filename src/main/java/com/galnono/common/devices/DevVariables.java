/*
 * Stores named string variables keyed by id, in the order ids were first added. setNameForId
 * creates entries with a null value, setValueForId updates only existing ids, and both notify
 * observers when something changed. Reads go by id or by name, with name lookups scanning entries
 * in insertion order.
 */
package com.galnono.common.devices;

import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeSet;

/**
 * Variables storage device.
 */
public class DevVariables extends IHDevice {
    private static final String TAG = "IH_DevVariables";
    /**
     * Keyed by variable id; LinkedHashMap keeps the order in which ids were first added.
     */
    private LinkedHashMap<String,IHVariable> mVariables;

    public DevVariables(IHConnector aConn, String aName)
    {
        super(aConn, aName);
        mVariables = new LinkedHashMap<String, IHVariable>();
        setType(0);
    }

    public LinkedHashMap<String, String> getKeyValues()
    {
        LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>();
        Collection<IHVariable> allValues = mVariables.values();
        for (IHVariable v : allValues) {
            // Keyed by name, so two variables sharing a name collapse into one entry holding the
            // later value at the earlier position.
            ret.put(v.name, v.value);
        }
        return ret;
    }


    /**
     * @return The set of all variables IDs
     */
    public Set<String> getIdKeys() {
        // Backed by the map, so it reflects later additions and removing from it removes
        // variables.
        return mVariables.keySet();
    }

    /**
     * @return The set of all variable names
     */
    public Set<String> getNamesSet() {
        // Sorted alphabetically, with repeated names appearing once.
        TreeSet<String> names = new TreeSet<String>();
        Collection<IHVariable> allValues = mVariables.values();
        for (IHVariable v : allValues) {
            names.add(v.name);
        }
        return names;
    }

    public String getValueFromId(String varId) {
        // The id must exist; an unknown id throws NullPointerException.
        return mVariables.get(varId).value;
    }

    /**
     * @param varName Name to search for
     * @return The value for the given name (or <code>null</code> if not found)
     */
    public String getValueFromName(String varName) {
        if (varName != null) {
            Collection<IHVariable> allValues = mVariables.values();
            for (IHVariable v : allValues) {
                // When names repeat, the first match in insertion order wins.
                if (varName.equals(v.name)) {
                    return v.value;
                }
            }
        }
        // Not found, return null
        return null;
    }

    public String getNameFromId(String varId) {
        return mVariables.get(varId).name;
    }

    public void setValueForId(String varId, String newValue) {
        IHVariable v = mVariables.get(varId);
        if (v == null) {
            IHUtils.logWarning(TAG, "Tried to set value on unexistant variableId " + varId );
        } else {
            String curValue = v.value;
            v.value = newValue;
            // The value is stored before the comparison; a change is flagged when there was no
            // previous value or it differs.
            if (curValue == null || !(newValue.equals(curValue))) {
                setChanged();
            }
            if (hasChanged()) {
                notifyObservers();
            }
        }
    }

    public void setNameForId(String varId, String newName) {
        IHVariable v = mVariables.get(varId);
        if (v == null) {
            // An unknown id creates a new variable with no value yet and always flags a change.
            v = new IHVariable();
            v.name = newName;
            v.value = null;
            mVariables.put(varId, v);
            setChanged();
        } else {
            // Renaming to the same name leaves the changed flag as it was.
            if (!(v.name.equals(newName))) {
                setChanged();
            }
            v.name = newName;
        }
        if (hasChanged()) {
            notifyObservers();
        }
    }

    @Override
    public int getDefaultDeviceIcon()
    {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_VARIABLE.list, 0);
    }

    private class IHVariable {
        public String name;
        public String value;
    }
}
