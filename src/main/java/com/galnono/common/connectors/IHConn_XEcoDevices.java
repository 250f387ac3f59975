/*
 * Talks to an energy-metering box over HTTP by fetching three XML documents (teleinfo1.xml,
 * teleinfo2.xml and status.xml). It keeps their parsed roots in fields and their raw text for
 * saving in this connector's SharedPreferences. getGroups registers the single group
 * "XE_G_XEcoDev", and getDevices adds devices only when that group is already known, so groups
 * must be loaded first. getDevices builds up to two teleinfo devices and two counters from the
 * documents. While refresh is started, a Handler-posted runnable launches an async task that
 * fetches all three documents again and pushes their values into the devices already registered.
 * savePrefs stores the raw XML and clearCache deletes it, so the next load goes back to the
 * network.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.EcoDevicesPrefsFragment;
import com.galnono.common.conf.EcoDevicesWizard;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.DevTeleInfo;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.AppResources;
import com.galnono.common.groups.IHGroup;

import java.io.StringReader;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IHConn_XEcoDevices extends IHConnector implements IGraphableHandler {
    // static values
    public static final String CONN_NAME = "Eco-Devices";
    public static final String CONN_SHORTNAME = "XE";
    public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_ecodev_description;
    public static final String minimumFirmwareVersion = "1.04.60";

    public static final Class<?> CONN_WIZARD = EcoDevicesWizard.class;
    public static int CONN_ICON = AppResources.DrawableRes.system_gce;
    public static int CONN_PREFRESOURCE = AppResources.LayoutIds.prefs_ecodev;
    /**
     * Used both as the default request host and inside mPrefix, so changing it changes the unique
     * ID of every device this connector creates.
     */
    protected String ecodevIp;
    private String ecodevHost;
    private String ecodevLogin;
    private String ecodevPass;
    private String ecodevGroupName;
    /**
     * Counter type codes: "0" means the counter is not created; "1" to "4" choose units, name and
     * icon in adaptCounter, and any other value creates a counter named after its raw ID.
     */
    private String ecodevCounterType1;
    private String ecodevCounterType2;
    /**
     * Read through readRefreshPref and passed straight to postDelayed, so it is a delay in
     * milliseconds; any value under 500 disables periodic refresh.
     */
    private int refreshRate;

    private static final String TAG = "ConnXEcoDev";
    // XE firmware version
    private int version = -1;
    /**
     * Parsed roots of the three documents; null means not loaded. getEcoDevConfig sets all three
     * to null before reloading, so after a failed fetch some of them stay null.
     */
    private Element xmlConfigT1 = null;
    private Element xmlConfigT2 = null;
    private Element xmlConfigCounter = null;
    /**
     * Raw XML text matching the parsed roots, kept only so that savePrefs can store it and a later
     * load can skip the network.
     */
    private String strXmlConfigT1 = null;
    private String strXmlConfigT2 = null;
    private String strXmlConfigCounter = null;

    // Refresh stuff
    private Handler mRefreshHandler = null;
    /**
     * Runs on the Handler's thread and reschedules itself from onPostExecute, so the next refresh
     * is timed from the end of the previous one rather than from its start.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        // Non-null while a refresh task is running; a run posted during that time returns at once,
        // so two fetches never overlap.
        IHAsyncTask<Void, Void, Boolean> refreshThread = null;
        @Override
        public void run() {
            // If thread already started, exit
            if (refreshThread != null) {
                IHUtils.logWarning(TAG, "Skipped refresh runnable cause already running");
                return;
            }

            // If refresh is locked, exit
            if (!focusCountAllowsRefresh()) {
                IHUtils.logWarning(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                // Stopping clears mRefreshing and removes pending posts, so the loop does not
                // resume on its own; startRefresh has to be called again.
                stopRefresh();
                return;
            }

            // Else, start refresh thread
            refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    mIHm.notifyStartAction();
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        refreshDevicesStatus();
                    } catch (Exception e) {
                        IHUtils.logErrorWithThrowable(TAG, "Error refreshing devices status", e);
                        // A failure still reaches onPostExecute, so one failed fetch does not end
                        // the refresh loop.
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    mIHm.notifyEndAction();
                    // Rescheduling checks mRefreshing at completion time, so a stopRefresh call
                    // made while the task runs ends the loop after that task.
                    if (mRefreshing && refreshRate >= 500)
                        mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);

                    // Invalidate thread
                    refreshThread = null;
                }
            };
            refreshThread.launch();
        }
    };

    /**
     * Constructor
     * @param ihm main ref
     */
    public IHConn_XEcoDevices(IHMain ihm, String uniqueId) {
        super(ihm, uniqueId);
        prefFragmentClass = EcoDevicesPrefsFragment.class;

        // Settings are read from a preference file named after the unique ID, so several instances
        // keep separate addresses, credentials and cached XML.
        SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        ecodevIp = prefs.getString("ecodev_ip", "");
        ecodevHost = prefs.getString("ecodev_host", "");
        ecodevLogin = prefs.getString("ecodev_login", "");
        ecodevPass = prefs.getString("ecodev_password", "");
        ecodevGroupName = prefs.getString("ecodev_groupname", mIHm.getContext().getString(AppResources.StringRes.pref_ecodev_groupname_default));

        ecodevCounterType1 = prefs.getString("ecodev_countertype1", "0");
        ecodevCounterType2 = prefs.getString("ecodev_countertype2", "0");

        setCommonParameters(prefs);
        // With ecodevIp "A", mPrefix is "XE_A_", counter 1 gets the ID "XE_A_D_Counter1", and a
        // teleinfo device gets "XE_A_D_" followed by its ADCO text.
        mPrefix = CONN_SHORTNAME + "_" + ecodevIp + "_";
        refreshRate = readRefreshPref(prefs, "ecodev_refresh", "5 seconds");
    }

    public IHConn_XEcoDevices(IHMain ihm) {
        this(ihm, null);
    }

    /**
     * Action
     * @throws com.galnono.common.connectors.IHConnector.ConnectorException if problem
     */
    @Override

    public void getDevices(boolean fetchRemote) throws ConnectorException {
        // With fetchRemote false, getEcoDevConfig first tries the XML stored in preferences, and
        // it only goes to the network for documents it could not restore.
        if (xmlConfigT1 == null || xmlConfigT2 == null || xmlConfigCounter == null || fetchRemote)
            getEcoDevConfig(fetchRemote);

        if (xmlConfigT1 == null || xmlConfigT2 == null || xmlConfigCounter == null) {
            throw new ConnectorException(this, "EcoDevices : Could not get devices infos.");
        }

        // If the group is not registered yet, nothing is added and the method returns without
        // updating the device count or mShouldReload.
        IHGroup ihGroup = mIHm.findGroupFromUniqueID("XE_G_XEcoDev");
        if (ihGroup != null) {
            // Add T1 and T2 teleinfo devices
            Node node;
            node = xmlConfigT1.getElementsByTagName("T1_ADCO").item(0);
            // The teleinfo device is skipped when its ADCO text starts with "--"; otherwise that
            // text becomes both its raw ID and part of its unique ID, and refreshDevicesStatus
            // finds the device again by rebuilding the same ID.
            if (node != null && !node.getTextContent().startsWith("--")) {
                IHDevice ihDevice = new DevTeleInfo(this, mPrefix + "D_" + node.getTextContent());
                ihDevice.setRawId(node.getTextContent());
                ihDevice.setSystemName("TeleInfo 1");
                ihDevice.addGroup(ihGroup);
                ((DevTeleInfo) ihDevice).setMeterMin(0);
                ((DevTeleInfo) ihDevice).setMeterMax(8);
                ((DevTeleInfo) ihDevice).updateUnitFromBox(12, "Wh");
                mIHm.addDevice(ihDevice);
            }
            node = xmlConfigT2.getElementsByTagName("T2_ADCO").item(0);
            if (node != null && !node.getTextContent().startsWith("--")) {
                IHDevice ihDevice = new DevTeleInfo(this, mPrefix + "D_" + node.getTextContent());
                ihDevice.setRawId(node.getTextContent());
                ihDevice.setSystemName("TeleInfo 2");
                ihDevice.addGroup(ihGroup);
                ((DevTeleInfo) ihDevice).setMeterMin(0);
                ((DevTeleInfo) ihDevice).setMeterMax(8);
                ((DevTeleInfo) ihDevice).updateUnitFromBox(12, "Wh");
                mIHm.addDevice(ihDevice);
            }

            // Add Counters 1 & 2
            if (!ecodevCounterType1.equalsIgnoreCase("0")) {
                IHDevice ihDevice = new DevCounter(this, mPrefix + "D_" + "Counter1");
                ihDevice.setRawId("Counter1");
                ihDevice.addGroup(ihGroup);
                adaptCounter((DevCounter) ihDevice, ecodevCounterType1);
                mIHm.addDevice(ihDevice);
            }
            if (!ecodevCounterType2.equalsIgnoreCase("0")) {
                IHDevice ihDevice = new DevCounter(this, mPrefix + "D_" + "Counter2");
                ihDevice.setRawId("Counter2");
                ihDevice.addGroup(ihGroup);
                adaptCounter((DevCounter) ihDevice, ecodevCounterType2);
                mIHm.addDevice(ihDevice);
            }

            // Get firmware version
            try {
                NodeList versionNode = xmlConfigCounter.getElementsByTagName("version");
                if (versionNode != null && versionNode.getLength() > 0) {
                    // The version text loses its dots and lowercase letters and is read as an
                    // integer, so "1.04.60" becomes 10460. Text that is still not a number is
                    // logged and leaves version unchanged, which is -1 until a parse succeeds.
                    String strVersion = versionNode.item(0).getTextContent().replace(".", "").replaceAll("[a-z]", "");
                    version = Integer.parseInt(strVersion);
                }
            } catch (Exception e) {
                IHUtils.logError(TAG, "Unable to get firmware version: " + e.getMessage());
            }

            // Log number of devices
            setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
            mShouldReload = false;
            return;
        }
    }

    /**
     * For codes "1" to "4", sets three units (box indexes 16, 17 and 18), a localized name and an
     * icon. Any other code only sets the name to the raw ID, such as "Counter1", and leaves the
     * units alone.
     */
    private void adaptCounter(DevCounter device, String typeId) {
        device.setCounterType(typeId);
        if (typeId.equalsIgnoreCase("1")) { // Water
            device.updateUnitFromBox(16, "L/min");
            device.updateUnitFromBox(17, "L");
            device.updateUnitFromBox(18, "m3");
            device.setSystemName(mIHm.getContext().getString(AppResources.StringRes.ecodev_countertype_water));
            device.setDefaultDeviceIcon(mIHm.mCurIcons.DEV_HYGRO);
        } else if (typeId.equalsIgnoreCase("2")) { // Gas
            device.updateUnitFromBox(16, "dm3/min");
            device.updateUnitFromBox(17, "dm3");
            device.updateUnitFromBox(18, "m3");
            device.setSystemName(mIHm.getContext().getString(AppResources.StringRes.ecodev_countertype_gaz));
            device.setDefaultDeviceIcon(mIHm.mCurIcons.DEV_GAS);
        } else if (typeId.equalsIgnoreCase("3")) { // Electricity
            device.updateUnitFromBox(16, "Wh");
            device.updateUnitFromBox(17, "W");
            device.updateUnitFromBox(18, "kWh");
            device.setSystemName(mIHm.getContext().getString(AppResources.StringRes.ecodev_countertype_electricity));
            device.setDefaultDeviceIcon(mIHm.mCurIcons.DEV_ELEC);
        } else if (typeId.equalsIgnoreCase("4")) { // Fuel
            device.updateUnitFromBox(16, "L/min");
            device.updateUnitFromBox(17, "L");
            device.updateUnitFromBox(18, "m3");
            device.setSystemName(mIHm.getContext().getString(AppResources.StringRes.ecodev_countertype_fuel));
            device.setDefaultDeviceIcon(mIHm.mCurIcons.DEV_FUEL);
        } else {
            device.setSystemName(device.getRawId());
        }
    }

    /**
     * Refresh devices statuses
     */
    private void refreshDevicesStatus() throws ConnectorException {
        // Fetch status again
        getEcoDevConfig(true);

        // Refresh T1
        Node node = xmlConfigT1.getElementsByTagName("T1_ADCO").item(0);
        // The device is found by the ADCO value in the new data; if the meter reports a different
        // ADCO than when devices were built, no device matches and this block is skipped.
        DevTeleInfo device = (node == null) ? null : (DevTeleInfo) mIHm.findDeviceFromUniqueID(mPrefix + "D_" + node.getTextContent());
        if (device != null) {
            LinkedHashMap<String, String> vars = new LinkedHashMap<String, String>();
            // Child nodes include whitespace text nodes named "#text"; the prefix test drops them.
            // Each "T1_" element is stored without its 3-character prefix, so "T1_ADCO" becomes
            // the key "ADCO", and LinkedHashMap keeps document order.
            for (int i = 0; i < xmlConfigT1.getChildNodes().getLength(); i++) {
                node = xmlConfigT1.getChildNodes().item(i);
                String nodeName = node.getNodeName();
                if (nodeName.startsWith("T1_")) {
                    String value = node.getTextContent();
                    vars.put(nodeName.substring(3), value);
                }
            }
            device.setTeleinfoValues(vars);
            //Refresh Meter
            node = xmlConfigCounter.getElementsByTagName("meter0").item(0);
            if (node != null) {
                // T1 takes its meter value from "meter0" and T2 from "meter1" in status.xml.
                // Integer.parseInt throws on non-integer text, which ends the whole refresh, and
                // the async task logs the error.
                device.setMeter(Integer.parseInt(node.getTextContent()));
            }
        }

        // Refresh T2
        node = xmlConfigT2.getElementsByTagName("T2_ADCO").item(0);
        device = (node == null) ? null : (DevTeleInfo) mIHm.findDeviceFromUniqueID(mPrefix + "D_" + node.getTextContent());
        if (device != null) {
            LinkedHashMap<String, String> vars = new LinkedHashMap<String, String>();
            for (int i = 0; i < xmlConfigT2.getChildNodes().getLength(); i++) {
                node = xmlConfigT2.getChildNodes().item(i);
                String nodeName = node.getNodeName();
                if (nodeName.startsWith("T2_")) {
                    String value = node.getTextContent();
                    vars.put(nodeName.substring(3), value);
                }
            }
            device.setTeleinfoValues(vars);
            //Refresh Meter
            node = xmlConfigCounter.getElementsByTagName("meter1").item(0);
            if (node != null) {
                device.setMeter(Integer.parseInt(node.getTextContent()));
            }
        }

        // Refresh Counter 1
        DevCounter dev = (DevCounter) mIHm.findDeviceFromUniqueID(mPrefix + "D_" + "Counter1");
        if (dev != null) {
            // Index 0 reads the tags for counter 1 and index 1 the tags for counter 2; see
            // refreshCounter for the tag names.
            refreshCounter(dev, 0);
        }

        // Refresh Counter 2
        dev = (DevCounter) mIHm.findDeviceFromUniqueID(mPrefix + "D_" + "Counter2");
        if (dev != null) {
            refreshCounter(dev, 1);
        }
    }

    /**
     * Refresh counter devices
     *
     * @param device counter device
     * @param index  0 for first, 1 for 2nd
     */
    private void refreshCounter(DevCounter device, int index) {
        // Refresh current
        Node node = xmlConfigCounter.getElementsByTagName("meter" + (index + 2)).item(0);
        // The current value is in tag "meter" + (index + 2), so counter 1 reads meter2 and counter
        // 2 reads meter3; today's value is in "c0day" or "c1day".
        if (node != null) {
            device.setCurrent(Double.parseDouble(node.getTextContent()));
        }
        // Refresh today
        node = xmlConfigCounter.getElementsByTagName("c" + (index + 0) + "day").item(0);
        if (node != null) {
            device.setToday(Double.parseDouble(node.getTextContent()));
        }
        // Refresh total
        NodeList nodesCountM = xmlConfigCounter.getElementsByTagName("countm" + index);
        NodeList nodesCountL = xmlConfigCounter.getElementsByTagName("countl" + index);
        if (nodesCountM != null && nodesCountM.getLength() > 0 && nodesCountL != null && nodesCountL.getLength() > 0) {
            Node nCountM = nodesCountM.item(0);
            Node nCountL = nodesCountL.item(0);

            if (nCountM != null && nCountL != null) {
                // Joins countm and countl after left-padding them with zeros to 6 and 3
                // characters, so "123" and "45" give "000123045". Longer values are kept whole,
                // not cut.
                device.setTotal(String.format("%6s", nCountM.getTextContent()).replaceAll(" ", "0") + String.format("%3s", nCountL.getTextContent()).replaceAll(" ", "0"));
            }
        }
        // When a plain "count" + index tag exists, its text replaces the total built from countm
        // and countl just above.
        NodeList nodes = xmlConfigCounter.getElementsByTagName("count" + index);
        if (nodes != null && nodes.getLength() > 0) {
            node = nodes.item(0);
            if (node != null) {
                device.setTotal(node.getTextContent());
            }
        }
    }

    /**
     * Action
     */
    @Override
    public void getGroups(boolean fetchRemote) {
        IHUtils.logInfo(TAG, "Getting groups...");

        mShouldReload = false;
        // The fixed ID does not include the device address, and getDevices looks the group up by
        // this same string.
        IHGroup group = new IHGroup(mIHm, "XE_G_XEcoDev", this);
        group.setName(ecodevGroupName);
        mIHm.addGroup(group);
    }

    /**
     * Returns true when at least one document came from the network. It loads T1, then T2, then
     * the counter document, and throws ConnectorException at the first one it cannot get, which
     * leaves the later fields null.
     */
    private boolean getEcoDevConfig(boolean fetchRemote) throws ConnectorException {
        String xmlString;
        boolean hasChanged = false;

        xmlConfigT1 = null;
        xmlConfigT2 = null;
        xmlConfigCounter = null;

        // Fetch stored devices (to limit traffic)
        if (!fetchRemote) {
            // A stored string that fails to parse leaves its field null, so that document is
            // fetched from the network below instead.
            SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
            strXmlConfigT1 = prefs.getString("ecodev_configT1","");
            if (!strXmlConfigT1.equals("")) {
                IHUtils.logInfo(TAG, "Getting Config from prefs...");
                try {
                    xmlConfigT1 = getRootElement(strXmlConfigT1);
                } catch (Exception e) {
                    IHUtils.logErrorWithThrowable(TAG, "Error getting config from preference", e);
                }
            }
            strXmlConfigT2 = prefs.getString("ecodev_configT2","");
            if (!strXmlConfigT2.equals("")) {
                IHUtils.logInfo(TAG, "Getting Config from prefs...");
                try {
                    xmlConfigT2 = getRootElement(strXmlConfigT2);
                } catch (Exception e) {
                    IHUtils.logErrorWithThrowable(TAG, "Error getting config from preference", e);
                }
            }
            strXmlConfigCounter = prefs.getString("ecodev_configCounter","");
            if (!strXmlConfigCounter.equals("")) {
                IHUtils.logInfo(TAG, "Getting Config from prefs...");
                try {
                    xmlConfigCounter = getRootElement(strXmlConfigCounter);
                } catch (Exception e) {
                    IHUtils.logErrorWithThrowable(TAG, "Error getting config from preference", e);
                }
            }
        }

        // Else, fetch EcoDevices config
        if (xmlConfigT1 == null) {
            // A failed request or a status other than 200 gives a null body; getRootElement then
            // returns null and the ConnectorException below is thrown.
            xmlString = "";
            try {
                HttpGet httpGet = new HttpGet(constructURL("protect/settings/teleinfo1.xml"));
                xmlString = sendRequestToEcoDevices(httpGet);
                xmlConfigT1 = getRootElement(xmlString);
            } catch (Exception e) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting config from EcoDevices", e);
            }
            if (xmlConfigT1 == null) {
                throw new ConnectorException(this, "Error getting config from EcoDevices");
            }
            hasChanged = true;
            // Saving the raw text lets savePrefs store exactly what was parsed.
            strXmlConfigT1 = xmlString;
        }
        if (xmlConfigT2 == null) {
            xmlString = "";
            try {
                HttpGet httpGet = new HttpGet(constructURL("protect/settings/teleinfo2.xml"));
                xmlString = sendRequestToEcoDevices(httpGet);
                xmlConfigT2 = getRootElement(xmlString);
            } catch (Exception e) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting config from EcoDevices", e);
            }
            if (xmlConfigT2 == null) {
                throw new ConnectorException(this, "Error getting config from EcoDevices");
            }
            hasChanged = true;
            strXmlConfigT2 = xmlString;
        }
        if (xmlConfigCounter == null) {
            xmlString = "";
            try {
                HttpGet httpGet = new HttpGet(constructURL("status.xml"));
                xmlString = sendRequestToEcoDevices(httpGet);
                xmlConfigCounter = getRootElement(xmlString);
            } catch (Exception e) {
                IHUtils.logErrorWithThrowable(TAG, "Error getting config from EcoDevices", e);
            }
            if (xmlConfigCounter == null) {
                throw new ConnectorException(this, "Error getting config from EcoDevices");
            }
            strXmlConfigCounter = xmlString;
            hasChanged = true;
        }

        return hasChanged;
    }

    /**
     * Gets name
     *
     * @return Name
     */
    @Override
    public String getName() {
        return CONN_NAME;
    }

    @Override
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    /**
     * Get icon bitmap.
     *
     * @return proper icon bitmap, or null if error loading...
     */
    @Override
    public Bitmap getIconBitmap() {
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
    }

    @Override
    public Class<?> getWizardClass() {
        return CONN_WIZARD;
    }

    /**
     * Gets description
     *
     * @return Description
     */
    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    /**
     * Clears cache, and retrieve again informations
     */
    @Override
    public void clearCache() {
        // Deletes both the in-memory and the stored copies, so the next getDevices call has to
        // fetch all three documents from the device.
        xmlConfigT1 = null;
        xmlConfigT2 = null;
        xmlConfigCounter = null;
        strXmlConfigT1 = null;
        strXmlConfigT2 = null;
        strXmlConfigCounter = null;
        SharedPreferences.Editor prefsedit = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE).edit();
        prefsedit.remove("ecodev_configT1");
        prefsedit.remove("ecodev_configT2");
        prefsedit.remove("ecodev_configCounter");
        prefsedit.commit();
    }

    @Override
    public void savePrefs() {
        // Only documents that are present both parsed and as text are written. commit() writes
        // synchronously on the calling thread.
        super.savePrefs();
        SharedPreferences.Editor prefsedit = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE).edit();
        // Save fetched configs
        if (xmlConfigT1 != null && strXmlConfigT1 != null) {
            prefsedit.putString("ecodev_configT1", strXmlConfigT1);
        }
        if (xmlConfigT2 != null && strXmlConfigT2 != null) {
            prefsedit.putString("ecodev_configT2", strXmlConfigT2);
        }
        if (xmlConfigCounter != null && strXmlConfigCounter != null) {
            prefsedit.putString("ecodev_configCounter", strXmlConfigCounter);
        }
        prefsedit.commit();
    }

    private String sendRequestToEcoDevices(HttpRequestBase httpReq) {
        return sendRequestToEcoDevices(this.ecodevLogin, this.ecodevPass, httpReq);
    }

    /**
     * Credentials and preemptive basic auth are set only when both login and password are
     * non-empty. The body is returned only for status 200; any other status, or any exception,
     * gives null after logging, and the client is always closed.
     */
    private static String sendRequestToEcoDevices(String login, String password, HttpRequestBase httpReq) {
        String response = null;
        IHHttpClient httpClient = new IHHttpClient(6000, false);
        if (login != null && password != null && !login.equals("") && !password.equals("")) {
            httpClient.setCredentials(login, password);
            httpClient.setPreemtiveBasicAuth(true);
        }
        try {
            HttpResponse httpResponse = null;

            httpResponse = httpClient.execute(httpReq);

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            }
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error executing request");
        } finally {
            try {
                if (httpClient != null) httpClient.close();
            } catch (Exception e) {
                IHUtils.logErrorWithThrowable(TAG, "issue while closing resources", e);
            }
        }
        return response;
    }

    /**
     * Builds the URL from the given address directly instead of using constructURL, and reports
     * success for any status-200 reply to status.xml. An IllegalArgumentException from a malformed
     * address is logged and gives false.
     */
    public static boolean testConnection(String ip, String login, String password) {
        boolean result = false;

        try {
            HttpGet httpGet = new HttpGet("http://" + ip + "/status.xml");
            String response = sendRequestToEcoDevices(login, password, httpGet);
            if (response != null) result = true;
        } catch (IllegalArgumentException e) {
            IHUtils.logErrorWithThrowable(TAG, "Invalid URI: " + ip, e);
        }

        return result;
    }

    private String constructURL(String path) {
        String host = ecodevIp;
        if (isRemoteImpl() && ecodevHost != null && !ecodevHost.equals(""))
            host = ecodevHost;
        return "http://" + host + "/" + path;
    }

    @Override
    public void startRefresh() {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one. The first run comes 500 ms later. mRefreshing is set even when refreshRate
        // is under 500, although nothing is scheduled then.
        if (!mRefreshing) {
            if (mRefreshHandler == null)
                mRefreshHandler = new Handler();
            if (refreshRate >= 500)
                mRefreshHandler.postDelayed(mRefreshRunnable, 500);
            mRefreshing = true;
        }
    }

    @Override
    public void stopRefresh() {
        // A task already running still finishes, but it does not reschedule because mRefreshing is
        // now false.
        if (mRefreshHandler != null && mRefreshRunnable != null)
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        mRefreshing = false;
    }

    @Override
    public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice device, int type, Date startDate, Date endDate) {
        // This connector provides no graph data and always returns null.
        return null;
    }

    /**
     * Parses a complete XML string and returns its document element. Any error, including a null
     * string, is logged and gives null, so callers only check for null.
     */
    private static Element getRootElement(String strData) {
        Element root = null;
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setIgnoringElementContentWhitespace(true);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(strData));
            Document doc = docBuilder.parse(is);
            root = doc.getDocumentElement();
        } catch (Exception e) {
            IHUtils.logError(TAG, "Parsing error: " + e.getMessage());
        }
        return root;
    }
}
