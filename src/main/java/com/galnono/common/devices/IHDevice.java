/*
 * Abstract base for devices: an Observable that carries the connector, identity, names, group
 * membership, parameters, battery level and custom actions. The constructor reads the hidden and
 * favorite device lists and the custom name from the default SharedPreferences. Observers are
 * notified through setChanged, which is overridden here so that a change first clears the
 * unknown-status flag. changedByUI and changedByBox let subclasses ignore one box update that
 * follows a user change. Actions go through the connector only when it implements the needed
 * handler interface.
 */
package com.galnono.common.devices;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.github.leonardoxh.fakesearchview.Searchable;
import com.galnono.common.AppResources;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.ICustomActionHandler;
import com.galnono.common.groups.IHGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

abstract public class IHDevice extends Observable implements Searchable {
    public static final int DEVTYPE_SENSOR = 0;
    public static final int DEVTYPE_ACTUATOR = 1;
    public static final int DEVTYPE_CAMERA = 2;
    public static final int DEVTYPE_SECURITY = 3;
    public static final int DEVTYPE_SCENE = 4;

    private static final String TAG = "IH_IHDevice";

    private HashMap<String, String> devParams = new HashMap<>();
    protected int mDefaultDeviceIcon = AppResources.DrawableRes.wid_outlet;

    protected IHConnector mConn;
    IHMain mIHm;
    private int mDevType = -1;
    private String mUniqueId = "";
    private String systemName = "";
    private String customName = "";
    private String description = null;
    private String mRawId = "";
    private List<IHGroup> mGroups = new ArrayList<>();
    private Object customData = null;
    /**
     * Box timestamp in milliseconds; zero or negative means none, and getLastChanged then returns
     * null.
     */
    protected long lastChanged = 0;
    private boolean hidden = false;
    /**
     * Starts true; the first setChanged call turns it false.
     */
    private boolean statusUnknown = true;
    private List<CustomAction> customActions = new ArrayList<>();
    /**
     * Time of the last UI change while anti flip-flop is on; null means no box update is waiting
     * to be ignored.
     */
    protected Long mLastUIChange = null;
    protected boolean mAntiFlipFlop = false;
    private boolean mSetStatusOnUI = true;
    protected int batteryLevel = -1;

    /**
     * mIHm is assigned first because the preference reads and setFavorite reach the context and
     * the favorite group through it.
     */
    public IHDevice(IHConnector pConn, String pUniqueID) {
        mIHm = pConn.getIHMain();
        mConn = pConn;
        mUniqueId = pUniqueID;
        mGroups.clear();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mIHm.getContext());
        ArrayList<String> hiddenDevices = IHUtils.loadStringList(mIHm.getContext(), settings, "HIDDEN_DEVICES");
        if (hiddenDevices != null && hiddenDevices.contains(mUniqueId)) {
            setHidden(true);
        }
        ArrayList<String> favDevices = IHUtils.loadStringList(mIHm.getContext(), settings, "FAV_DEVICES");
        if (favDevices != null && favDevices.contains(mUniqueId)) {
            setFavorite(true);
        }
        this.customName = retrieveCustomName(settings);
    }

    private String retrieveCustomName(SharedPreferences settings) {
        this.customName = settings.getString(mUniqueId + "_CUSTOM_NAME", null);
        // Example: id "IC_5" with no "IC_5_CUSTOM_NAME" entry falls back to "IC_IC_5_CUSTOM_NAME".
        // Ids already starting with "IC_IC_" skip this fallback. The method sets the field as well
        // as returning it.
        if (this.customName == null && mUniqueId.startsWith("IC_") && !mUniqueId.startsWith("IC_IC_")) {
            // Retro-compat: name stored under the old key with an extra "IC_" prefix
            this.customName = settings.getString("IC_" + this.mUniqueId + "_CUSTOM_NAME", null);
            if (this.customName != null) {
                // Persist the custom name in new style
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(mUniqueId + "_CUSTOM_NAME", this.customName);
                editor.remove("IC_" + mUniqueId + "_CUSTOM_NAME");
                // commit writes synchronously, so the moved name is stored before the constructor
                // goes on.
                editor.commit();
            }
        }
        return this.customName;
    }

    public void setAntiFlipFlop(boolean pFF) {
        mAntiFlipFlop = pFF;
    }

    /**
     * Stamps the time only when anti flip-flop is on; otherwise box updates are never suppressed.
     */
    protected void changedByUI() {
        if (mAntiFlipFlop) {
            mLastUIChange = new Date().getTime();
        }
    }

    /**
     * Returns true unless a UI stamp is pending. A pending stamp makes this call return false once
     * and clears it, so only the first box update after a UI change is ignored. Only the stamp's
     * presence is checked, not its age.
     */
    protected boolean changedByBox() {
        boolean result = false;
        if (!mAntiFlipFlop || mLastUIChange == null) {
            result = true;
        } else {
            mLastUIChange = null;
            IHUtils.logDebug(TAG, "IGNORING Changed value on device " + getName());
        }
        return result;
    }

    public abstract int getDefaultDeviceIcon();

    /**
     * @return the mConn
     */
    public IHConnector getConnector() {
        return mConn;
    }

    /**
     * @param mDevType the Device Type
     */
    public void setType(int mDevType) {
        this.mDevType = mDevType;
    }

    /**
     * @return the Device Type: 0=Sensor, 1=Actuator, 2=Camera
     */
    public int getType() {
        return mDevType;
    }

    /**
     * @param mRawId the ID of the device in the box master json
     */
    public void setRawId(String mRawId) {
        this.mRawId = mRawId;
    }

    /**
     * @param pLastChanged last change of device in box.
     */
    public void setLastChanged(long pLastChanged) {
        lastChanged = pLastChanged;
    }

    public Date getLastChanged() {
        return (lastChanged <= 0) ? null : new Date(lastChanged);
    }

    /**
     * @return the ID of the device in the box master json
     */
    public String getRawId() {
        return mRawId;
    }

    /**
     * @return Name as displayed in the app.
     */
    public String getName() {
        // A custom local name, when set, takes precedence over the box name.
        return customName != null ? customName : systemName;
    }

    /**
     * @return Name as displayed in the box.
     */
    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String pName) {
        systemName = pName;
    }

    /**
     * @return Custom/local name as displayed in the app.
     */
    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @param description Device description if available from box/device.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return Internal Unique ID
     */
    public String getUniqueId() {
        return mUniqueId;
    }

    /**
     * @return Hidden status
     */
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * @return FavoriteStatus (from the Favorite group)
     */
    public boolean isFavorite() {
        return isMemberOf("IH_1_G_1");
    }

    /*
     * Set or unset favorite status
     */
    public void setFavorite(boolean pFav) {
        // The group is looked up by this id and then added or removed. addGroup skips duplicates
        // and removeGroup skips absent groups.
        IHGroup favGroup = mIHm.findGroupFromUniqueID("IH_1_G_1");
        if (pFav) {
            this.addGroup(favGroup);
        } else {
            this.removeGroup(favGroup);
        }
    }

    /**
     * set device hidden
     */
    public void setHiddenFromBox() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mIHm.getContext());
        ArrayList<String> hiddenDevices = IHUtils.loadStringList(mIHm.getContext(), settings, "HIDDEN_DEVICES");
        // Does nothing when the id is already in the stored list, even if the hidden flag is
        // false. Otherwise the list is saved before the flag is set.
        if (!hiddenDevices.contains(getUniqueId())) {
            hiddenDevices.add(getUniqueId());
            IHUtils.saveStringList(mIHm.getContext(), settings, "HIDDEN_DEVICES", hiddenDevices);
            setHidden(true);
        }
    }

    /**
     * Returns true only when the group was not yet present, so each group appears at most once.
     */
    public Boolean addGroup(IHGroup pGroup) {
        Boolean result = false;
        if (mGroups.contains(pGroup)) {
            result = false;
        } else {
            mGroups.add(pGroup);
            result = true;
        }
        return result;
    }

    public Boolean removeGroup(IHGroup pGroup) {
        Boolean result = false;
        if (!mGroups.contains(pGroup)) {
            result = false;
        } else {
            mGroups.remove(pGroup);
            result = true;
        }
        return result;
    }

    public List<IHGroup> getGroups() {
        return mGroups;
    }

    public boolean isMemberOf(String pGrId) {
        boolean result = false;
        // Yields false when IHMain knows no group with this id.
        IHGroup mGroup = mIHm.findGroupFromUniqueID(pGrId);
        if (mGroup != null) {
            result = mGroups.contains(mGroup);
        }
        return result;
    }

    public boolean isStatusUnknown() {
        return statusUnknown;
    }

    public void setStatusUnknown(boolean statusUnknown) {
        // Only a real flip marks the Observable changed and notifies at once. This goes straight
        // to Observable.setChanged, so it does not call back into the override below.
        if (this.statusUnknown != statusUnknown) {
            this.statusUnknown = statusUnknown;
            super.setChanged();
            if (super.hasChanged()) notifyObservers();
        }
    }

    @Override
    public void setChanged() {
        // If device changes status, it's not unknown anymore.
        this.setStatusUnknown(false);
        super.setChanged();
    }

    public Object getCustomData() {
        return customData;
    }

    public void setCustomData(Object pCustomData) {
        customData = pCustomData;
    }

    /**
     * @param cls the Class to check the IHConnector for.
     */
    protected boolean checkConnector(Class<?> cls) {
        // False when no connector is set, so the casts that follow this check run only on a
        // matching connector.
        return mConn != null && cls.isInstance(mConn);
    }

    public void addCustomAction(CustomAction customAction) {
        if (this.customActions != null){
            this.customActions.add(customAction);
        }
    }

    public List<CustomAction> getCustomActions() {
        return this.customActions;
    }

    public boolean hasCustomActions(){
        return this.customActions != null && this.customActions.size() > 0;
    }

    /**
     * Returns false without tracking when the connector lacks ICustomActionHandler. Otherwise it
     * records analytics and returns the connector's result.
     */
    public boolean launchCustomAction(CustomAction customAction) {
        boolean result = false;
        if (checkConnector(ICustomActionHandler.class)) {
            AnalyticsTracker.getInstance().trackCustom(this);
            result = ((ICustomActionHandler) mConn).launchCustomAction(this, customAction);
        }
        return result;
    }

    public void setSetStatusOnUI(boolean pSetStatusOnUI) {
        mSetStatusOnUI = pSetStatusOnUI;
    }

    public boolean isSetStatusOnUI() {
        return mSetStatusOnUI;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Negative levels are logged and ignored, and levels over 100 are clamped (120 becomes 100).
     * setChanged here is the override, so a battery update also clears the unknown status.
     */
    public void setBatteryLevel(Integer pBatLevel) {
        if (pBatLevel < 0) {
            IHUtils.logError(TAG, "Battery level < 0 !!!");
        } else {
            if (pBatLevel > 100) pBatLevel = 100;
            if (pBatLevel != batteryLevel) {
                batteryLevel = pBatLevel;
                setChanged();
            }
            if (super.hasChanged()) notifyObservers();
        }
    }

    /**
     * Every call is logged, and the pair is stored even when the key or value is null.
     * antiFlipFlop also sets the field; defaultIcon marks a change only when it differs from the
     * stored value.
     */
    public void setParam(String pKey, String pValue) {
        IHUtils.logWarning(TAG, "Setting property " + pKey + " = " + pValue);
        if (pKey != null && pValue != null) {
            if (pKey.equals("antiFlipFlop")) {
                this.setAntiFlipFlop(pValue.equals("true"));
            }
            if (pKey.equals("defaultIcon")) {
                if (!pValue.equals(devParams.get("defaultIcon"))) {
                    setChanged();
                }
            }
        }
        devParams.put(pKey, pValue);
        if (super.hasChanged()) notifyObservers();
    }

    public String getParam(String pKey) {
        String result = null;
        // antiFlipFlop is answered from the current field, not from the stored map.
        if (pKey != null && pKey.equals("antiFlipFlop")) {
            result = mAntiFlipFlop ? "true" : "false";
        } else if (devParams.containsKey(pKey)) {
            result = devParams.get(pKey);
        }
        return result;
    }

    @Override
    public boolean match(CharSequence inputText) {
        String deviceName = this.getName();
        return deviceName != null
                && deviceName.toLowerCase().contains(inputText.toString().toLowerCase());
    }
}
