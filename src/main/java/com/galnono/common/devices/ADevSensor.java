package com.galnono.common.devices;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galnono.common.connectors.IHConnector;
import com.galnono.common.graph.GraphDimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps two Unit maps keyed by unit code: untouched defaults for resetUnit, and current units that
 * may carry the user's name and formula.
 */
public abstract class ADevSensor extends IHDevice {

    private boolean graphable = false;
    private List<GraphDimension> graphDimensions = new ArrayList<>();

    private HashMap<Integer, Unit> defaultUnits = new HashMap<>();
    private HashMap<Integer, Unit> units = new HashMap<>();

    public ADevSensor(IHConnector conn, String id) {
        super(conn, id);
        setType(0);
    }

    /**
     * Returns whether this device is graphable (ie: whether it returns some data that can be graphed)
     * @return true if it is graphable, false otherwise.
     */
    public boolean isGraphable() {
        return graphable;
    }

    /**
     * Adds a new graph dimension (a variable which can be graphed for this sensor)
     * @param dim The dimension to add
     */
    public void addGraphDimension(GraphDimension dim) {
        graphable = true;
        if (graphDimensions != null) graphDimensions.add(dim);
    }

    /**
     * Returns the list of graph dimensions.
     * This is the list of plottable variables/data for this sensor.
     * @return GraphDimension list.
     */
    public List<GraphDimension> getGraphDimensions() {
        return graphDimensions;
    }

    /**
     * Returns the list of Generic graph dimensions as an arraylist.
     * This is the list of plottable variables/data for this device, but only
     * includes dimensions of the generic graph type.
     * Returns null if there are no dimensions.
     * @return GraphDimension list.
     */
    public List<GraphDimension> getGenericGraphDimensions() {
        // The result is null when there are no dimensions at all, and an empty list when
        // dimensions exist but none has graph type 1.
        List<GraphDimension> genericDims = null;
        if (graphDimensions != null && !graphDimensions.isEmpty()) {
            genericDims = new ArrayList<>();
            for (GraphDimension dim : graphDimensions) {
                if (dim.getGraphType() == 1) {
                    genericDims.add(dim);
                }
            }
        }
        return genericDims;
    }

    /**
     * Returns the "main" graph dimension in this sensor.
     * We assume that the dimension marked as 'main' is the most important information
     * returned by a sensor. Sometimes we may have one.
     * If we don't have one, it will return the first dimension found.
     * @return A GraphDimension, if possible.
     */
    public GraphDimension getMainGraphDimension() {
        if (graphDimensions != null && graphDimensions.size() > 0) {
            GraphDimension mainDim = null;
            for (GraphDimension gd : graphDimensions) {
                if (gd.isMain()) {
                    mainDim = gd;
                    break;
                }
            }
            // If no dimension is flagged as main, the first one added stands in for it.
            if (mainDim == null) {
                mainDim = graphDimensions.get(0);
            }
            return mainDim;

        } else return null;
    }

    /**
     * Called after any unit change. Subclasses reapply the conversion to their stored raw values
     * here.
     */
    protected void recomputeValues() {
        // Nothing to do here, to be overridden
    }

    /**
     * Returns the current Unit object corresponding to the specified unit
     * code.
     * @param unitNum Code of the unit we want to return
     * @return The unit object
     */
    public Unit getUnit(int unitNum) {
        // Never returns null. An unknown code gets a fresh Unit(11), which is not stored, so
        // getUnits does not list it.
        Unit u = units.get(unitNum);
        if (u == null) {
            u = new Unit(11);
        }
        return u;
    }

    public List<Unit> getUnits() {
        // The list is a new copy, but the Unit objects in it are the live ones.
        return new ArrayList<>(units.values());
    }

    public void addUnit(int unitNum) {
        // First of all, define the default
        defaultUnits.put(unitNum, new Unit(unitNum));

        // Get the unit to be added...
        Unit u = new Unit(unitNum);
        // Check if the user has specified a custom unit (from the Unit Detail Dialog)
        Context context = mIHm.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference key is uniqueId + "_UNIT_" + code, e.g. device "d1" with unit 2 gives
        // "d1_UNIT_2".
        String custVal = prefs.getString(getUniqueId()+"_UNIT_"+unitNum,null);
        if (custVal != null) {
            // Check if custVal is the old value or the new one (custom + formula)
            if (!custVal.startsWith("unit=")) {
                u.setValue(custVal);
            } else {
                // Interpret the new format
                String[] parts = custVal.split("##IHSPLIT##");
                u.setValue(parts[0].replace("unit=", ""));
                u.setFormula(parts[1].replace("formula=", ""));
            }
        }

        // Then override values as needed...
        //TODO: Maybe we should use a dedicated key ? ie: DEFAULT + CUSTOM fields ?
        units.put(u.getCode(), u);
    }

    public void removeUnit(int unitNum) {
        defaultUnits.remove(unitNum);
        units.remove(unitNum);
    }

    /**
     * Updates this unit as requested by the user (ie: through the Config Dialog)
     * @param unitNum The unit number
     * @param unitName User string value
     * @param unitFormula User formula value
     */
    public void updateUnitFromUser(int unitNum, String unitName, String unitFormula) {
        updateUnit(unitNum, unitName, unitFormula, true);
    }

    /**
     * Updates this unit as requested by the box.
     * If user has defined custom values, then we won't override them.
     * @param unitNum The unit number
     * @param unitName String value
     */
    public void updateUnitFromBox(int unitNum, String unitName) {
        updateUnitFromBox(unitNum, unitName, null);
    }

    /**
     * Updates this unit as requested by the box.
     * If user has defined custom values, then we won't override them.
     * @param unitNum The unit number
     * @param unitName String value
     * @param unitFormula String value
     */
    public void updateUnitFromBox(int unitNum, String unitName, String unitFormula) {
        // Check if the user has defined custom values using the Unit Dialog.
        Context context = mIHm.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String custVal = prefs.getString(getUniqueId()+"_UNIT_"+unitNum,null);
        // Any stored user value blocks box updates for this unit, even one saved with an empty
        // name, until resetUnit removes it.
        if (custVal == null) {
            // Set value only if the user has not specified a custom value.
            updateUnit(unitNum, unitName, unitFormula,false);
        }
    }

    private void updateUnit(int unitNum, String unitName, String unitFormula, boolean fromUser) {
        // Do it
        Unit u = getUnit(unitNum);
        if (u != null) {
            u.setValue(unitName);
            u.setFormula(unitFormula);
            // Needed when getUnit returned an unstored fallback, so the edited unit is kept under
            // unitNum.
            units.put(unitNum, u);
            // If from the user, save it to prefs
            if (fromUser) {
                Context context = mIHm.getContext();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                StringBuffer arg = new StringBuffer();
                // Null name or formula is written as an empty string, so reading it back yields ""
                // rather than null.
                arg.append("unit=").append((unitName == null ? "" : unitName))
                        .append("##IHSPLIT##formula=").append((unitFormula == null ? "" : unitFormula));
                editor.putString(getUniqueId()+"_UNIT_"+unitNum, arg.toString());
                editor.commit();
            }
            // ...and recompute vals.
            recomputeValues();
        }
    }

    public void resetUnit(int unitNum) {
        Context context = mIHm.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(getUniqueId()+"_UNIT_"+unitNum);
        editor.commit();
        // A clone is stored so later edits to the current unit cannot change the default.
        units.put(unitNum, defaultUnits.get(unitNum).clone());
        // ...and recompute vals.
        recomputeValues();
    }

    /**
     * Returns the device value as a string, given the specified unit.
     * @param u Current unit for the device
     * @return Device value as text.
     */
    public abstract String getValueOfUnit(Unit u);

}
