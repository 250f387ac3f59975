/*
 * Models a device built from virtual elements (buttons, sliders and labels), each placed at a line
 * and column and holding an optional string value. addElement registers elements and also
 * publishes each button as a custom action. Elements are then found by id, by name, or by name and
 * type. Slider levels flow two ways: setDimValueFromUI updates the local slider, stamps the UI
 * change and sends the level to the connector, while setDimValue applies box updates that
 * changedByBox may suppress once. Changes reach observers through the inherited Observable flag.
 */
package com.galnono.common.devices;

import com.galnono.common.CustomAction;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.IVirtualHandler;

import java.util.ArrayList;
import java.util.Iterator;

public class DevVirtual extends DevMultiSwitch {
    public static final int VIRTUAL_BUTTON = 1;
    public static final int VIRTUAL_SLIDER = 2;
    public static final int VIRTUAL_LABEL = 3;
    private static final String TAG = "DevVirtual";
    /**
     * Created by the first addElement call, so it stays null until then. Insertion order is kept
     * and duplicates are allowed, so every lookup returns the first match.
     */
    protected ArrayList<VirtualElement> elements;


    public DevVirtual(IHConnector conn, String uniqueID) {
        super(conn, uniqueID);
    }

    public void addElement(int line, int column, int type, String id, String name,
                           String caption) {
        // If needed, create list of elements
        if (elements == null) {
            elements = new ArrayList<>();
        }
        // Store element
        VirtualElement element = new VirtualElement(line, column, type, id, name, caption);
        elements.add(element);
        // If it is a button, also add it to action list.
        if (type == VIRTUAL_BUTTON) {
            // The action is built from the element id and caption and stored under the action's
            // own getId() key.
            CustomAction a = new CustomAction(id, caption);
            addAvailableValue(a.getId(), a);
        }
    }

    /**
     * Matches ignoring case. Returns null when there are no elements or no match, including a null
     * id, since equalsIgnoreCase(null) is false.
     */
    public VirtualElement getElementById(String id) {
        VirtualElement result = null;
        if (elements != null && !elements.isEmpty()) {
            for (VirtualElement element : elements) {
                if (element.getId().equalsIgnoreCase(id)) {
                    result = element;
                    break;
                }
            }
        }
        return result;
    }

    public VirtualElement getElementByName(String name) {
        return getElementByNameAndType(name, -1);
    }

    /**
     * Type -1 is a wildcard, which is how getElementByName searches every type. Example: with a
     * label and a slider both named "Level", VIRTUAL_SLIDER skips the label and returns the
     * slider.
     */
    public VirtualElement getElementByNameAndType(String name, int type) {
        VirtualElement result = null;
        if (elements != null && !elements.isEmpty()) {
            for (VirtualElement element : elements) {
                if (element.getName().equalsIgnoreCase(name)) {
                    if (type == -1 || element.getType() == type) {
                        result = element;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns a new filtered list, which is empty when no element has the type but null when no
     * element was ever added.
     */
    public ArrayList<VirtualElement> getElements(int type) {
        ArrayList<VirtualElement> result = null;
        if (elements != null) {
            result = new ArrayList<>();
            for (VirtualElement e : elements) {
                if (e.getType() == type) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    /**
     * Returns the backing list itself, null before the first addElement.
     */
    public ArrayList<VirtualElement> getElements() {
        return elements;
    }

    /**
     * The order of steps matters. The local slider is stored first with pFromUI true, so the box
     * check is bypassed. Then changedByUI stamps the change, so that with anti flip-flop on, the
     * next differing level echoed by the box is ignored once. Only then is the level sent.
     */
    public void setDimValueFromUI(String name, Integer pNewValNum) {
        setDimValue(name, pNewValNum, true);
        this.changedByUI();
        VirtualElement e = getElementByNameAndType(name, VIRTUAL_SLIDER);
        this.sendDimlevelToBox(e, pNewValNum);
    }


    public void setDimValue(String name, Integer pNewValNum) {
        this.setDimValue(name, pNewValNum, false);
    }
    /**
     * A missing slider value counts as level 0, so a first 0 is not a change. A differing UI value
     * is always stored; a differing box value only when changedByBox allows it. Through &&
     * short-circuiting, changedByBox runs, and uses up its one-shot ignore, only when the value
     * differs. Example: "40" stored, box sends 60 just after a UI change with anti flip-flop on:
     * 60 is dropped and the stamp cleared.
     */
    public void setDimValue(String name, Integer pNewValNum, boolean pFromUI) {
        VirtualElement e = getElementByNameAndType(name, VIRTUAL_SLIDER);
        String vv = e != null ? e.getValue() : null;
        int curDimLevel = 0;
        if (vv != null) {
            curDimLevel = Integer.parseInt(vv);
        }
        if (pNewValNum != null && e != null) {
            if (!pNewValNum.equals(curDimLevel) && pFromUI) {
                e.setValue(String.valueOf(pNewValNum));
                super.setChanged();
            } else if (!pNewValNum.equals(curDimLevel) && this.changedByBox()) {
                e.setValue(String.valueOf(pNewValNum));
                super.setChanged();
            }
            if (super.hasChanged()) notifyObservers();
        }
    }

    /**
     * The compare ignores case, so a value differing only in letter case is not stored. Nothing
     * happens when no label has that name.
     */
    public void setLabelValue(String name, String val) {
        VirtualElement e = getElementByNameAndType(name, VIRTUAL_LABEL);
        if (e != null) {
            if (!val.equalsIgnoreCase(e.getValue())) {
                e.setValue(val);
                super.setChanged();
            }
            if (super.hasChanged()) notifyObservers();
        }
    }

    /**
     * @param tgt      Slider to set the new value to, on the box
     */
    public boolean sendDimlevelToBox(VirtualElement tgt, Integer pNewVal) {
        // Returns false without sending when the connector is not a virtual handler. Otherwise it
        // returns the connector's result.
        boolean result = false;
        if (checkConnector(IVirtualHandler.class)) {
            // Dimmer analytics are recorded before the send, whatever the connector returns.
            AnalyticsTracker.getInstance().trackDimmer(this);
            result = ((IVirtualHandler) mConn).setVirtualSliderValue(this, tgt, pNewVal);
        }
        return result;
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_VIRTUAL.list, 0);
    }

    /**
     * A non-static inner class, so each element belongs to a DevVirtual instance. value starts
     * null; for sliders, setDimValue stores the level as a decimal integer string and parses it
     * back.
     */
    public class VirtualElement {
        private int line;
        private int column;
        private int type;
        private String id;
        private String name;
        private String caption;
        private String value;


        public VirtualElement(int pLine, int pColumn, int pType, String pId, String pName, String pCaption) {
            line = pLine;
            column = pColumn;
            type = pType;
            id = pId;
            name = pName;
            caption = pCaption;
        }

        public int getLine() {
            return line;
        }

        public void setLine(int line) {
            this.line = line;
        }

        public int getColumn() {
            return column;
        }

        public void setColumn(int column) {
            this.column = column;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String pValue) {
            value = pValue;
        }


    }
}
