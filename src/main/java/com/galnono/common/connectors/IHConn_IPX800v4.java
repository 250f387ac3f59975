/*
 * Connects the app to a networked controller box: it maps the XML status document the box
 * publishes into switch, door, sensor and temperature devices, polls that document to keep device
 * states current, and sends switch commands and history queries over HTTP. The configuration is
 * fetched once, merged with the analog-input document, and cached as a string in the connector's
 * SharedPreferences so later starts can build devices without the network. getGroups must run
 * before getDevices, because devices are only created when the connector's group already exists.
 * Timed refresh runs on an Android Handler, and each refresh does its network work on an
 * IHAsyncTask.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.IPX800v4ConfWizardActivity;
import com.galnono.common.conf.IPX800v4PrefsFragment;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevIntensity;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * IPX800v4 Connector
 */
public class IHConn_IPX800v4 extends IHConnector implements IGraphableHandler, ISwitchHandler {
    /**
     * Returned by getName and used as the default group name when no custom name is saved.
     */
    public static final String CONN_NAME = "IPX800 V4";
    public static final String CONN_SHORTNAME = "X4";
    /**
     * Log tag for every log call in the connector, including those made from the static helpers.
     */
    private final static String TAG = "IH_Conn_IPX800v4";

    // Connector Specifications:
    public static final String minimumFirmwareVersion = "4.00.25";
    public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_ipx800v4_description;
    public static final Class<?> CONN_WIZARD = IPX800v4ConfWizardActivity.class;
    public static final int CONN_ICON = AppResources.DrawableRes.system_gce;
    public static int CONN_PREFRESOURCE = AppResources.LayoutIds.prefs_ipx800v4;

    // Preferences:
    private String ipxIp, ipxHost, ipxLogin, ipxPass, ipxKey, ipxMac, ipxGroupName;
    /**
     * Input options: inputSwitch makes virtual inputs toggleable switches instead of read-only
     * ones, and inputSecurity turns physical and virtual inputs into door sensors.
     */
    private boolean ipxInputSwitch, ipxInputSecurity;
    /**
     * Extension counts read from preferences: each ipxExtX8R unit admits 8 more led entries and
     * each ipxExtX24D unit admits 24 more btn entries.
     */
    private int ipxExtX8R, ipxExtX24D;

    // Local Config:
    private Element xmlConfig = null;
    /**
     * Serialized form of the merged configuration, without newlines; savePrefs persists it and
     * clearCache erases it.
     */
    private String strXmlConfig = null;

    // Refresh:
    private Handler mRefreshHandler = null;
    /**
     * xmlConfigLock guards building and iterating the cached configuration; refreshConfigLock
     * serializes status updates pushed into devices.
     */
    private Object xmlConfigLock, refreshConfigLock;
    /**
     * Polling period in milliseconds as passed to postDelayed; values under 500 disable timed
     * refresh.
     */
    private int refreshRate;
    /**
     * Poll loop: each pass runs one status refresh in the background and only re-posts itself
     * after that refresh finishes, so the next pass starts refreshRate after the previous one
     * ended.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        // Non-null while a refresh task is in flight; it keeps passes from overlapping when the
        // runnable is posted again early.
        IHAsyncTask<Void, Void, Boolean> refreshThread = null;
        @Override
        public void run() {
            // A pass that arrives while a task is still running is dropped rather than queued.
            if (refreshThread != null) {
                IHUtils.logWarning(TAG, "Skipped refresh runnable cause already running");
                return;
            }

            // When focusCountAllowsRefresh() forbids refreshing, the whole loop is stopped, not
            // just this pass, so startRefresh is needed to resume it.
            if (!focusCountAllowsRefresh()) {
                IHUtils.logWarning(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                stopRefresh();
                return;
            }

            // The task returns FALSE on any exception from the refresh, so a failed poll never
            // throws out of the background thread.
            refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    // notifyStartAction here is paired with notifyEndAction in onPostExecute, once
                    // per refresh.
                    mIHm.notifyStartAction();
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // Pushes the latest status values into the devices already registered with
                        // mIHm.
                        refreshDevicesStatus();
                    } catch (Exception ex) {
                        return Boolean.FALSE;
                    }

                    return Boolean.TRUE;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Re-posting happens only while mRefreshing is set, so stopRefresh called
                    // during a running task ends the loop after that task completes.
                    mIHm.notifyEndAction();

                    // Restart Timer:
                    if (mRefreshing && refreshRate >= 500)
                        mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);

                    // Cleared last so that a later pass is accepted again.
                    refreshThread = null;
                }
            };

            refreshThread.launch();
        }
    };

    /**
     * Constructor
     *
     * @param ihm
     */
    public IHConn_IPX800v4(IHMain ihm) {
        this(ihm, null);
    }

    /**
     * Constructor with saved UniqueID
     *
     * @param ihm
     * @param uniqueId
     */
    public IHConn_IPX800v4(IHMain ihm, String uniqueId) {
        // All settings come from the SharedPreferences file named after mUniqueId, so each
        // connector instance keeps its own settings and cached configuration.
        super(ihm, uniqueId);
        this.prefFragmentClass = IPX800v4PrefsFragment.class;

        // Preferences:
        SharedPreferences prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE);
        // Missing connection settings default to empty strings, which later code treats as not
        // configured (no credentials, no API key, no remote host).
        ipxIp = prefs.getString("ipx800v4_ip", "");
        ipxHost = prefs.getString("ipx800v4_host", "");
        ipxLogin = prefs.getString("ipx800v4_login", "");
        ipxPass = prefs.getString("ipx800v4_password", "");
        ipxKey = prefs.getString("ipx800v4_apikey", "");
        ipxMac = prefs.getString("ipx800v4_mac", "");
        ipxGroupName = prefs.getString("ipx800v4_groupname", CONN_NAME);
        ipxInputSwitch = prefs.getBoolean("ipx800v4_inputswitch", true);
        ipxInputSecurity = prefs.getBoolean("ipx800v4_inputsecurity", false);
        // Extension counts are stored as strings and parsed here; a non-numeric value throws
        // NumberFormatException from the constructor.
        ipxExtX8R = Integer.parseInt(prefs.getString("ipx800v4_extensions_x8r", "0"));
        ipxExtX24D = Integer.parseInt(prefs.getString("ipx800v4_extensions_x24d", "0"));

        // Lets the base class read the settings shared by all connectors from the same
        // preferences.
        setCommonParameters(prefs);

        // Local Config
        xmlConfigLock = new Object();
        // Created before any refresh can be started, since both runnable and getDevices
        // synchronize on these objects.
        refreshConfigLock = new Object();
        // Every group and device unique id begins with this prefix, for example "X4_<mac>_D_led0",
        // which keeps ids from two boxes apart.
        this.mPrefix = CONN_SHORTNAME + "_" + ipxMac + "_";
        // Falls back to "5 seconds" when no rate is saved; readRefreshPref converts the stored
        // label to a number.
        this.refreshRate = readRefreshPref(prefs, "ipx800v4_refresh", "5 seconds");
    }

    /**
     * Fetch latest Devices
     *
     * @param refreshConfig
     * @throws ConnectorException
     */
    @Override
    public void getDevices(boolean refreshConfig) throws ConnectorException {
        // Configuration is loaded on first use or when a reload is forced; otherwise the cached
        // element is reused.
        if (xmlConfig == null || refreshConfig) {
            getIPXConfig(refreshConfig);
        }
        // getIPXConfig throws on network failure, but this check also covers a cached string that
        // could not be parsed.
        if (xmlConfig == null) {
            throw new ConnectorException(this, "IPX800 V4 : Could not get devices infos.");
        }

        // Devices are attached to the group that getGroups registered; if that group is missing,
        // no devices are created and the reload flag is left unchanged.
        IHGroup hGroup = mIHm.findGroupFromUniqueID(mPrefix + "G_IPX800v4");
        if (hGroup != null) {
            IHDevice ihCurDevice;

            if (xmlConfig != null && xmlConfig.getChildNodes() != null) {
                // The loop holds the config lock so getIPXConfig cannot reset xmlConfig while its
                // children are being read.
                synchronized (xmlConfigLock) {
                    // Each child element of the root is a candidate device; its tag name is the
                    // raw id, and tags matching no prefix below produce no device.
                    for (int i = 0; i < xmlConfig.getChildNodes().getLength(); i++) {
                        ihCurDevice = null;
                        // For example a child <led3> yields rawId "led3", a device id of prefix +
                        // "D_led3", and system name "led03".
                        String rawId = xmlConfig.getChildNodes().item(i).getNodeName();
                        String displayName = rawId;
                        if (rawId.startsWith("led")) {
                            // Relay outputs are kept only within the range allowed by the
                            // extensions: with ipxExtX8R = 1, "led5" passes since 5 < 16, while
                            // "led16" is skipped.
                            if (Integer.parseInt(rawId.substring(3)) < (8 + (8 * ipxExtX8R))) {
                                ihCurDevice = new DevSwitch(this, mPrefix + "D_" + rawId);
                                ((DevSwitch) ihCurDevice).setPulseable(false);
                                displayName = "led" + String.format("%02d", Integer.parseInt(rawId.substring(3)));
                            }
                        } else if (rawId.startsWith("btn")) {
                            // Digital inputs use a base range of 8 widened by 24 per extension, so
                            // with ipxExtX24D = 0 only btn0 to btn7 become devices.
                            if (Integer.parseInt(rawId.substring(3)) < (8 + (24 * ipxExtX24D))) {
                                // Inputs are either read-only switches or, with the security
                                // option, door sensors that cannot be acknowledged or armed.
                                if (!ipxInputSecurity) {
                                    ihCurDevice = new DevSwitch(this, mPrefix + "D_" + rawId);
                                    ((DevSwitch) ihCurDevice).setActionnable(false);
                                } else {
                                    ihCurDevice = new DevDoor(this, mPrefix + "D_" + rawId);
                                    ((DevDoor) ihCurDevice).setAckable(false);
                                    ((DevDoor) ihCurDevice).setArmable(false);
                                }
                                displayName = "btn" + String.format("%02d", Integer.parseInt(rawId.substring(3)));
                            }
                        } else if (rawId.startsWith("vout")) {
                            ihCurDevice = new DevSwitch(this, mPrefix + "D_" + rawId);
                            ((DevSwitch) ihCurDevice).setPulseable(false);
                            // Virtual outputs get a three-digit display number, for example
                            // "vout7" becomes "vout007".
                            displayName = "vout" + String.format("%03d", Integer.parseInt(rawId.substring(4)));
                        } else if (rawId.startsWith("vin")) {
                            // Virtual inputs follow the same security choice as btn; otherwise
                            // inputSwitch decides between a toggle-controlled switch and a
                            // read-only one.
                            if (!ipxInputSecurity) {
                                ihCurDevice = new DevSwitch(this, mPrefix + "D_" + rawId);
                                if (ipxInputSwitch) {
                                    ((DevSwitch) ihCurDevice).setToggleControl(true);
                                    ((DevSwitch) ihCurDevice).setPulseable(false);
                                } else
                                    ((DevSwitch) ihCurDevice).setActionnable(false);
                            } else {
                                ihCurDevice = new DevDoor(this, mPrefix + "D_" + rawId);
                                ((DevDoor) ihCurDevice).setAckable(false);
                                ((DevDoor) ihCurDevice).setArmable(false);
                            }
                            displayName = "vin" + String.format("%03d", Integer.parseInt(rawId.substring(3)));
                        } else if (rawId.startsWith("cpt")) {
                            // Counters have no conversion formula, so refreshes store their raw
                            // text value.
                            ihCurDevice = new DevGenericSensor(this, mPrefix + "D_" + rawId);
                            displayName = "cpt" + String.format("%02d", Integer.parseInt(rawId.substring(3)));
                        } else if (rawId.startsWith("analogV")) {
                            // The formula tag is built by left-padding the index to three digits:
                            // "analogV3" gives "3", then "0003", then "003", so the node read is
                            // AVirtoV003; this branch must come before the "analog" branch because
                            // "analogV" names also start with "analog".
                            Node AXNode = xmlConfig.getElementsByTagName("AVirtoV" + ("000" + rawId.substring(7)).substring(rawId.substring(7).length())).item(0);
                            if (AXNode != null) {
                                String AXFunc = AXNode.getTextContent();
                                // The device class is picked by exact match of the formula text
                                // from the analog document; any other formula falls back to a
                                // generic sensor.
                                if (AXFunc.equals("x * 0.000050354")) {
                                    ihCurDevice = new DevIntensity(this, mPrefix + "D_" + rawId);
                                } else if (AXFunc.equals("((x * 0.000050354) - 1.63) / 0.0326")
                                        || AXFunc.equals("((x * 0.000050354) - 0.25) / 0.028")
                                        || AXFunc.equals("(x * 0.0050354) - 50")) {
                                    ihCurDevice = new DevTemperature(this, mPrefix + "D_" + rawId);
                                } else {
                                    ihCurDevice = new DevGenericSensor(this, mPrefix + "D_" + rawId);
                                }
                                // The formula string is kept as custom data so refreshes and graph
                                // queries can evaluate it against raw readings.
                                ihCurDevice.setCustomData(AXFunc);

                                displayName = "analogV" + String.format("%02d", Integer.parseInt(rawId.substring(7)));
                            }
                        } else if (rawId.startsWith("analog")) {
                            // Physical analog inputs read their formula from AtoV00 plus the
                            // suffix, so "analog1" reads AtoV001; an input without such a node
                            // gets no device.
                            Node AXNode = xmlConfig.getElementsByTagName("AtoV00" + (rawId.substring(6))).item(0);
                            if (AXNode != null) {
                                String AXFunc = AXNode.getTextContent();
                                if (AXFunc.equals("x * 0.000050354")) {
                                    ihCurDevice = new DevIntensity(this, mPrefix + "D_" + rawId);
                                } else if (AXFunc.equals("((x * 0.000050354) - 1.63) / 0.0326")
                                        || AXFunc.equals("((x * 0.000050354) - 0.25) / 0.028")
                                        || AXFunc.equals("(x * 0.0050354) - 50")) {
                                    ihCurDevice = new DevTemperature(this, mPrefix + "D_" + rawId);
                                } else {
                                    ihCurDevice = new DevGenericSensor(this, mPrefix + "D_" + rawId);
                                }
                                ihCurDevice.setCustomData(AXFunc);
                            }
                            // Only physical analog inputs get a graph dimension, which makes them
                            // graphable through getGraphableValues.
                            if (ihCurDevice != null)
                                ((ADevSensor) ihCurDevice).addGraphDimension(new GraphDimension((ADevSensor) ihCurDevice, 1, 11, true));
                        }

                        // Now common:
                        if (ihCurDevice != null) {
                            // The raw id is what setSwitchStatus and getGraphableValues later
                            // parse back into command and tag numbers.
                            ihCurDevice.setRawId(rawId);
                            ihCurDevice.setSystemName(displayName);
                            ihCurDevice.addGroup(hGroup);
                            ihCurDevice.setAntiFlipFlop(true);
                            mIHm.addDevice(ihCurDevice);
                        }
                    }
                }
            }

            // Common:
            this.setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
            // Cleared only when the group existed and devices were processed.
            this.mShouldReload = false;
        }
    }

    /**
     * Refresh Devices' status
     *
     */
    private void refreshDevicesStatus() {
        // Each poll re-downloads the full status document and walks all of its children.
        String resp = sendRequestToIPX800(new HttpGet(constructURL(STATUS_XML)));

        // Line breaks are removed before parsing so they do not turn into extra text-node children
        // of the root.
        Element respElem = getRootElement(resp.replaceAll("[\n\r]", "")).getDocumentElement();

        // Calculate last update time from IPX:
        Date ipxLastUpdate = null;
        try {
            // The box's own date and time elements are combined into one timestamp used as every
            // device's last-changed time.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyy HH:mm:ss", Locale.getDefault());
            Node ipxDate = respElem.getElementsByTagName("date").item(0);
            Node ipxHeure = respElem.getElementsByTagName("heure").item(0);
            // If either element is missing or parsing fails, the timestamp stays null and
            // last-changed times are not updated in this pass.
            if (ipxDate != null && ipxHeure != null)
                ipxLastUpdate = sdf.parse(ipxDate.getTextContent().trim() + " " + ipxHeure.getTextContent().trim());
        } catch (Exception ex) {
            IHUtils.logError(TAG, "Unable to parse last update date: " + ex.getMessage());
        }

        // Status writes are serialized so two refresh paths cannot interleave their updates.
        synchronized (refreshConfigLock) {
            // Refresh Devices status:
            for (int i = 0; i < respElem.getChildNodes().getLength(); i++) {
                Node curNode = respElem.getChildNodes().item(i);
                String rawId = curNode.getNodeName();
                String value = curNode.getTextContent();
                // Nodes with no matching registered device, such as date or mac, are skipped by
                // this lookup.
                IHDevice curDevice = mIHm.findDeviceFromUniqueID(mPrefix + "D_" + rawId);
                if (curDevice != null) {
                    // Value "1" means on for switches but not tripped for security sensors, so a
                    // door reports tripped for any other value.
                    if (curDevice instanceof DevSwitch) {
                        ((DevSwitch) curDevice).setStatus(value.equals("1"));
                    } else if (curDevice instanceof ASecuritySensor) {
                        ((ASecuritySensor) curDevice).setTripped(!value.equals("1"));
                    } else if (curDevice instanceof ADevSensor) {
                        String conversionFunc = (String) curDevice.getCustomData();
                        // A null formula or the identity formula "x" stores the raw text; any
                        // other formula is evaluated.
                        if (conversionFunc != null && !conversionFunc.equals(("x"))) {
                            try {
                                Integer intValue = Integer.parseInt(value);
                                // exp4j evaluates the stored formula with x bound to the integer
                                // reading; a non-integer value or a bad formula is logged and the
                                // device keeps its previous value.
                                Double convertedValue = new de.congrace.exp4j.ExpressionBuilder(conversionFunc).withVariable("x", intValue.doubleValue()).build().calculate();
                                // Intensity and temperature devices take the number directly;
                                // generic sensors get text with one decimal, so 21.46 becomes
                                // "21.5".
                                if (curDevice instanceof ISimpleSensorDevice)
                                    ((ISimpleSensorDevice) curDevice).setSensorValue(convertedValue);
                                else
                                    ((DevGenericSensor) curDevice).setValue(String.format("%.1f", convertedValue));
                            } catch (Exception ex) {
                                IHUtils.logErrorWithThrowable(TAG, "Error in conversion : " + conversionFunc, ex);
                            }
                        } else
                            ((DevGenericSensor) curDevice).setValue(value);
                    }

                    // Applied to every matched device whatever its value, so last-changed reflects
                    // the box's report time.
                    if (ipxLastUpdate != null)
                        curDevice.setLastChanged(ipxLastUpdate.getTime());
                }
            }
        }
    }

    /**
     * Fetch latest Groups
     *
     * @param refreshConfig
     */
    @Override
    public void getGroups(boolean refreshConfig) {
        IHUtils.logInfo(TAG, "Getting groups...");
        this.mShouldReload = false;

        // This unique id is the one getDevices looks up, so this method must have run first.
        IHGroup hGroup = new IHGroup(mIHm, mPrefix + "G_IPX800v4", this);
        hGroup.setName(ipxGroupName);

        mIHm.addGroup(hGroup);
    }

    /**
     * Get the IPX Configuration
     *
     * @param forceRefresh
     * @return did an actual refresh occurred
     */
    private boolean getIPXConfig(boolean forceRefresh) throws ConnectorException {
        Document newConfig = null;
        boolean gotConfig = false;

        // The whole load runs under the config lock; xmlConfig is cleared first so a failed load
        // leaves no stale configuration behind.
        synchronized (xmlConfigLock) {
            xmlConfig = null;
            // First try getting from Preferences (don't do if forceRefresh):
            if (!forceRefresh) {
                // Without a forced refresh, the string saved by savePrefs is tried first; an empty
                // string means nothing was cached.
                strXmlConfig = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE)
                        .getString("ipx800v4_ipxconfig", "");
                if (!strXmlConfig.equals("")) {
                    IHUtils.logInfo(TAG, "Getting Config from prefs...");
                    try {
                        // A cached string that fails to parse is logged and falls through to
                        // fetching from the box.
                        xmlConfig = getRootElement(strXmlConfig).getDocumentElement();
                    } catch (Exception e) {
                        IHUtils.logErrorWithThrowable(TAG, "Error getting config from preference", e);
                    }
                }
            }

            // If could not get from Preferences, fetch from IPX:
            if (xmlConfig == null) {
                // Set before the fetch, so the return value reports that a network load was
                // attempted; a failed attempt ends in the exception below instead.
                gotConfig = true;

                try {
                    // The status document is the device list; its root becomes xmlConfig.
                    newConfig = getRootElement(sendRequestToIPX800(new HttpGet(constructURL(STATUS_XML))).replaceAll("[\n\r]", ""));
                    xmlConfig = newConfig.getDocumentElement();

                    // Also fetch the analog inputs config
                    Document analogNamesReq = getRootElement(sendRequestToIPX800(new HttpGet(constructURL(ANALOG_XML))).replaceAll("[\n\r]", ""));
                    // The analog document holds the conversion formulas that getDevices looks up
                    // by tag name.
                    Element analogNames = analogNamesReq.getDocumentElement();

                    // Merge them as childNodes of the root node.
                    NodeList destNodes = xmlConfig.getChildNodes();
                    // The analog children are copied under the status root so that
                    // getElementsByTagName on xmlConfig finds the formula tags.
                    NodeList sourcesNodes = analogNames.getChildNodes();
                    for (int i = 0; i < sourcesNodes.getLength(); i++) {
                        // importNode is needed because these nodes belong to another Document and
                        // cannot be appended to this one directly.
                        Node src = newConfig.importNode(sourcesNodes.item(i), true);
                        // The first child's parent is the status root element, so each imported
                        // node is appended there.
                        destNodes.item(0).getParentNode().appendChild(src);
                    }
                } catch (Exception e) {
                    IHUtils.logErrorWithThrowable(TAG, "Error getting config from IPX800", e);
                }

                // Any failure in fetching or merging leaves xmlConfig null only if the status
                // document itself was not loaded; then a ConnectorException is thrown.
                if (xmlConfig != null) {
                    // Generate XML from fetched config
                    try {
                        // The merged Document is serialized without an XML declaration so
                        // savePrefs can store it and a later start can reparse it.
                        Transformer transformer = TransformerFactory.newInstance().newTransformer();
                        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                        StringWriter sw = new StringWriter();
                        transformer.transform(new DOMSource(newConfig), new StreamResult(sw));
                        // Line breaks are removed to match how fetched documents are cleaned
                        // before parsing.
                        strXmlConfig = sw.getBuffer().toString().replaceAll("[\n\r]", "");
                    } catch (Exception e) {
                        IHUtils.logErrorWithThrowable(TAG, "Error parsing config from IPX800", e);
                    }
                } else
                    throw new ConnectorException(this, "Error getting config from IPX800");
            }
        }

        return gotConfig;
    }

    @Override
    public String getName() {
        return CONN_NAME;
    }

    @Override
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public Bitmap getIconBitmap() {
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
    }

    @Override
    public Class<?> getWizardClass() {
        return CONN_WIZARD;
    }

    @Override
    public void clearCache() {
        // Clearing both fields forces the next getDevices call to fetch from the box, since the
        // saved copy is also removed.
        xmlConfig = null;
        strXmlConfig = null;
        // Also delete from prefs
        SharedPreferences.Editor prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE).edit();
        prefs.remove("ipx800v4_ipxconfig");
        // commit writes the removal synchronously before returning.
        prefs.commit();
    }

    @Override
    public void savePrefs() {
        super.savePrefs();
        // The configuration is saved only when both parsed and serialized forms exist, so a failed
        // load never overwrites a good saved copy.
        if (xmlConfig != null && strXmlConfig != null) {
            SharedPreferences.Editor prefs = mIHm.getContext().getSharedPreferences(mUniqueId, Context.MODE_PRIVATE).edit();
            prefs.putString("ipx800v4_ipxconfig", strXmlConfig);
            prefs.commit();
        }
    }

    // URL and network related:
    private String sendRequestToIPX800(HttpRequestBase request) {
        // Uses the login and password stored in this connector's preferences.
        return sendRequestToIPX800(ipxLogin, ipxPass, request);
    }

    /**
     * Returns the response body only for HTTP 200; any other status or any exception gives null,
     * so callers must handle a null result.
     */
    private static String sendRequestToIPX800(String login, String password, HttpRequestBase request) {
        String result = null;
        // Init HTTPClient:
        IHHttpClient httpclient = new IHHttpClient(10000, false);
        // Credentials are sent only when both login and password are non-empty, and then as
        // preemptive Basic authentication on the first request.
        if (login != null && password != null && !login.equals("") && !password.equals("")) {
            httpclient.setCredentials(login, password);
            httpclient.setPreemtiveBasicAuth(true);
        }
        try {
            // Execute and catch result (API key masked in logs)
            IHUtils.logDebug(TAG, "Sending req to ipx800v4 " + request.getURI().toString().replaceAll("key=[^&]*", "key=***"));
            // The logged URI has its key parameter masked, so the API key does not appear in logs.
            HttpResponse response = httpclient.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } catch (Exception e) {
            IHUtils.logError(TAG, "Error executing request");
        } finally {
            if (httpclient != null)
                try {
                    httpclient.close();
                } catch (Exception ex) {
                    IHUtils.logErrorWithThrowable(TAG, "issue while closing resources", ex);
                }
        }

        // A fresh client is made and closed for every request, so no connection state is shared
        // between calls.
        return result;
    }

    /**
     * Paths relative to the box root that constructURL and testConnection append to the address.
     */
    private static final String STATUS_XML = "admin/status.xml";
    private static final String ANALOG_XML = "admin/analog.xml";
    private static final String GRAPH_XML = "admin/graph.xml";

    /**
     * Test the connection to the IPX800
     *
     * @param ipxIp
     * @param login
     * @param password
     * @return the MAC address if no error
     */
    public static String testConnection(String ipxIp, String login, String password) {
        String mac = null;

        try {
            // Static and called before any preferences exist, so it builds the URL from the given
            // address instead of using constructURL.
            HttpGet get = new HttpGet("http://" + ipxIp + "/" + STATUS_XML);
            String resp = sendRequestToIPX800(login, password, get);
            if (resp != null) {
                Element root = getRootElement(resp).getDocumentElement();

                // Then see if we got the MAC to test:
                if (root != null) {
                    // Success is judged by finding a mac element; its text is returned, and the
                    // constructor later uses that value in the id prefix.
                    NodeList macTag = root.getElementsByTagName("mac");
                    if (macTag != null && macTag.getLength() > 0) {
                        if (macTag.item(0) != null) {
                            mac = macTag.item(0).getTextContent();
                        }
                    }
                }
            }
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error testing connection", e);
        }

        return mac;
    }

    private String constructURL(String urlPart) {
        String ip = ipxIp; // Fall back to IP.
        // The host name replaces the IP only for remote use and only when one is set; for example
        // a remote session with no host still uses ipxIp.
        if (isRemoteImpl() && ipxHost != null && !ipxHost.equals("")) {
            ip = ipxHost;
        }
        return "http://" + ip + "/" + urlPart;
    }

    @Override
    public boolean setSwitchStatus(DevSwitch dev, boolean status) {
        // The API key, when set, is sent as the first query parameter, with "&" leaving room for
        // the command parameter.
        String url = "api/xdevices.json?";
        if (ipxKey != null && !ipxKey.equals("")) {
            url = "api/xdevices.json?key=" + ipxKey + "&";
        }

        // Then try to execute the command:
        boolean allOK = false;

        // Set turns the output on and Clear turns it off.
        String cmd = "Set";
        if (!status)
            cmd = "Clear";

        String cmdId = dev.getRawId();
        // Raw ids are zero-based while commands are one-based: "led0" with status true gives
        // "SetR=01", and "vout7" with status false gives "ClearVO=008".
        if (cmdId.startsWith("led")) {
            cmd += "R=" + String.format("%02d", Integer.parseInt(cmdId.substring(3)) + 1);
        } else if (cmdId.startsWith("vout")) {
            cmd += "VO=" + String.format("%03d", Integer.parseInt(cmdId.substring(4)) + 1);
        } else if (cmdId.startsWith("vin")) {
            cmd += "VI=" + String.format("%03d", Integer.parseInt(cmdId.substring(3)) + 1);
        } else
            cmd = null;

        // Devices whose raw id matches none of the three prefixes send nothing and report false.
        if (url != null && cmd != null)
            allOK = sendCommandToBox(url + cmd);

        return allOK;
    }

    /**
     * Send Command to IPXBox.
     *
     * @param cmd
     * @return success
     */
    private boolean sendCommandToBox(String cmd) {
        // The request runs on an IHAsyncTask, so this method returns before the box has answered.
        IHAsyncTask<Object, Void, Boolean> commandTask = new IHAsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                String cmd = (String) params[0];
                boolean success = false;
                String request = "";

                // In the background task, the relative command is turned into a full URL with the
                // same local or remote choice as other requests.
                if (cmd != null) {
                    request = constructURL(cmd);
                    IHUtils.logInfo(TAG, "Action " + request.replaceAll("key=[^&]*", "key=***"));

                    // Then send request:
                    try {
                        HttpGet get = new HttpGet(request);
                        // Success means only that the box answered with HTTP 200; the body is not
                        // inspected.
                        String resp = sendRequestToIPX800(get);
                        if (resp != null)
                            success = true;
                    } catch (Exception ex) {
                        success = false;
                        IHUtils.logErrorWithThrowable(TAG, "Error while sendCommandToBox", ex);
                    }
                }

                return Boolean.valueOf(success);
            }
        };

        commandTask.launch(cmd);
        return true;
    }

    @Override
    public void startRefresh() {
        // Calling this again while refreshing does nothing, so polls are never doubled.
        if (!mRefreshing) {
            if (mRefreshHandler == null) {
                // Handler() binds to the calling thread's Looper, so the first call must come from
                // a thread that has one.
                mRefreshHandler = new Handler();
            }
            // The first poll runs after 500 ms; later ones are spaced by refreshRate from
            // onPostExecute.
            if (refreshRate >= 500)
                mRefreshHandler.postDelayed(mRefreshRunnable, 500);
            mRefreshing = true;
        }
    }

    @Override
    public void stopRefresh() {
        // Removes any pending poll; a task already in flight finishes, but it does not re-post
        // since mRefreshing is false.
        if (mRefreshHandler != null && mRefreshRunnable != null) {
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }
        mRefreshing = false;
    }

    /**
     * Parses an XML string into a DOM Document, returning null instead of throwing when parsing
     * fails.
     */
    private static Document getRootElement(String xml) {
        Document doc = null;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setIgnoringElementContentWhitespace(true);
            // Do not resolve external entities where the parser allows it
            try {
                // Setting these features can throw on parsers that lack them; that error is
                // ignored and parsing still proceeds.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // Feature not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();

            // The string is read through a StringReader so no character decoding step is involved.
            doc = db.parse(new InputSource(new StringReader(xml)));

        } catch (final Exception e) {
            IHUtils.logError(TAG, "Parsing error: " + e.getMessage());
        }

        return doc;
    }

    @Override
    public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice device, int dimensionIndex, Date from, Date to) {
        // Stays null when the box does not answer, which callers see as no data.
        List<Map.Entry<Long, Double>> resList = null;
        String conversionFunc = (String) device.getCustomData();

        // Query and parse XML:
        String resp = sendRequestToIPX800(new HttpGet(constructURL(GRAPH_XML)));
        // The history document is fetched once per call, whatever the requested range.
        if (resp == null)
            return resList;
        Document respDoc = getRootElement(resp.replaceAll("[\n\r]", ""));
        Element respElem = respDoc.getDocumentElement();

        // Get fetched values:
        if (respElem != null) {
            // From here the result is an empty list when no slot falls in the range.
            resList = new ArrayList<>();
            // The box reports 24 values, read as one per hour, with index 0 the most recent.
            for (int i = 0; i < 24; i++) {
                // Tags combine the raw id suffix with the slot index: for "analog1" and slot 0 the
                // tag is "ana1val0".
                Node curNode = respElem.getElementsByTagName("ana" + device.getRawId().substring(6) + "val" + i).item(0);
                String value = curNode.getTextContent();
                // Slot i is stamped (i + 1) hours before now, so slot 0 is one hour ago and slot
                // 23 is 24 hours ago.
                long itemTime = System.currentTimeMillis() - (3600000 * (i + 1));

                // Check if value is relevant for what asked:
                if ((new Date(itemTime)).after(from) && (new Date(itemTime)).before(to)) {
                    // Do Conversion:
                    Double convertedValue;
                    // Only slots strictly inside the from-to range are parsed and converted.
                    Integer intValue = Integer.parseInt(value);
                    // The same stored formula as in live refreshes is applied, so graph values use
                    // the same units as the device value.
                    if (conversionFunc != null && !conversionFunc.equals(("x"))) {
                        try {
                            convertedValue = new de.congrace.exp4j.ExpressionBuilder(conversionFunc).withVariable("x", intValue.doubleValue()).build().calculate();
                        } catch (Exception ex) {
                            // A formula that fails to evaluate falls back to the raw reading for
                            // that slot, and the error is logged.
                            convertedValue = intValue.doubleValue();
                            IHUtils.logErrorWithThrowable(TAG, "Error in conversion : " + conversionFunc, ex);
                        }
                    } else
                        convertedValue = intValue.doubleValue();

                    // Each entry pairs the slot's timestamp in milliseconds with the converted
                    // value.
                    resList.add(new AbstractMap.SimpleEntry<>(itemTime, convertedValue));
                }
            }
        }

        return resList;
    }
}
