/*
 * Bridges a JavaScript connector script, run in the Rhino engine, to the app's device model held
 * by IHMain. The constructor loads the script and its helper files from the Resources assets and
 * exposes this object to the script as the global IH, so each public method here becomes a script
 * callback. Data flows both ways. Java-side requests such as refreshes, UI actions, camera URLs
 * and graph data call named script functions through callStaticFunction. The script pushes results
 * back through IH setters that find devices by prefixed ID and update them. UI actions run their
 * script call in an IHAsyncTask and report through callback, and a Handler loop re-runs
 * refreshDevices at a rate the script supplies; the script can also use a shared HTTP client,
 * preferences, hashing helpers, a raw TCP exchange, DNS-SD and UPnP discovery and a Firebase
 * subscription.
 */
package com.galnono.common.connectors;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;

import com.e.a.e_2;
import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.galnono.common.CustomAction;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.ActionLauncher;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.conf.A_JSConnPrefsFragment;
import com.galnono.common.connectors.interfaces.IAlarmStateHandler;
import com.galnono.common.connectors.interfaces.ICameraHandler;
import com.galnono.common.connectors.interfaces.ICustomActionHandler;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.interfaces.ILockHandler;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;
import com.galnono.common.connectors.interfaces.IPlayerHandler;
import com.galnono.common.connectors.interfaces.IRGBLightHandler;
import com.galnono.common.connectors.interfaces.ISceneHandler;
import com.galnono.common.connectors.interfaces.IShutterPositionHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.connectors.interfaces.IThermostatHandler;
import com.galnono.common.connectors.interfaces.IThermostatModeHandler;
import com.galnono.common.devices.ADevFlexFitbitTracker;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevAlarmState;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevCameraLink;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.DevRemoteRocker1;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevTrackerWeight;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.devices.interfaces.IMultiSensorDevice;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.registry.Registry;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

/**
 * Implements the handler interfaces so the UI can route each kind of device action to this
 * connector. Each such override forwards the action to a script function and returns true at once,
 * before the script has run; the real outcome arrives later through callback.
 */
public class A_IHConn_Javascript extends IHConnector implements
         IThermostatModeHandler, ISceneHandler,
    //Devices handlers
        ISwitchHandler, ILockHandler, IThermostatHandler, ICameraHandler, IPlayerHandler,
        IRGBLightHandler, IGraphableHandler, IAlarmStateHandler,
        ICustomActionHandler, IShutterPositionHandler, IDimmerHandler,
        IMultiSwitchHandler {

 	/**
	 * Constants
	 */

	// Debug tag
	private static final String TAG = "IH_A_IHConn_Javascript";

	/**
	 * variables
	 */

    /* Javascript engine variables */
	private Context jsRhino;
	/**
	 * Global scope that every script is evaluated in and every script function is looked up from.
	 * It holds the IH binding, polyglot, the _() helper and connector globals such as conn_name
	 * and conn_configuration.
	 */
	private ScriptableObject jsScope;

    /* Connection stuff */
    private Handler mRefreshHandler = null;
    /**
     * Set by getGroups and consumed once by getDevices, which ORs it into its own forced flag and
     * then clears it.
     */
    private boolean nextGetDeviceIsForced = false;

    /* HTTP stuff */
    private IHHttpClient httpClient = null;

    /* Firebase stuff */
    private com.e.a.b_2 mNestApi = null;
    /**
     * Reset at each firebaseStartAndSubscribe and set on the first non-null auth data, so the
     * update subscription is made at most once per start.
     */
    private boolean firebaseAuthOK = false;

    /* SSDP stuff */
    private NsdManager mNsdManager;
    /**
     * Kept so startSSDP can stop exactly the discovery that startDiscoverySSDP started; stopping
     * needs the same listener instance.
     */
    private NsdManager.DiscoveryListener mDiscoveryListener;

    /* UPNP stuff */
    private AndroidUpnpService upnpService;
    /**
     * One listener instance, added to the UPnP registry on connect and removed in getUpnpDevices;
     * removal only works with this same instance.
     */
    private BrowseRegistryListener registryListener = new BrowseRegistryListener();

	/**
	 * Field initializers (refresh runnable, service connection, discovery maps) run after super
	 * and before initJsEngine, so they exist when scripts load. initJsEngine runs before mPrefix
	 * is assigned below, so callbacks made while scripts load or from initConnector see mPrefix as
	 * the super constructor left it. getJsFileName is also called from here, before a subclass's
	 * own field initializers have run.
	 */
	public A_IHConn_Javascript(IHMain ihm, String ID) {

        super(ihm, ID);

        // Initialize the Javascript engine
        initJsEngine();

        // Set default PreferenceFragment class to A_JSConnPrefsFragment
        prefFragmentClass = A_JSConnPrefsFragment.class;

        // Add prefix to prefs if an ID was given
        if (ID != null) {
            // Every IH callback looks devices and groups up as mPrefix + script ID, e.g. ID "c1"
            // and script ID "lamp" give "c1_lamp"; getDevId strips the prefix again before IDs go
            // to the script.
            mPrefix = ID + "_";
            // Uses the preferences file named by mUniqueId, the same file setSetting_Bool and
            // getSetting_Bool open directly.
            setCommonParameters(mIHm.getContext().getSharedPreferences(mUniqueId, 0));
        }
    }

    /**
     * Without an ID, mPrefix is not assigned here, so device IDs carry whatever prefix the super
     * constructor gave.
     */
    public A_IHConn_Javascript(IHMain ihm) {
        this(ihm, null);
    }

    /**
     * Reads the script global conn_configuration through obtainJsObject; a value that does not
     * convert to a HashMap fails the cast, is logged and gives null.
     */
    public HashMap getConfiguration() {

	    HashMap ret = null;
        try {
            ret = (HashMap)obtainJsObject("conn_configuration");
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error creating hashmap !!", e);
        }

        return ret;
    }

    /**
     * Returns false without calling initConnector if the connector file is not listed or any load
     * step throws; scripts evaluated before the failure stay loaded in jsScope. The Context
     * entered here is not exited, and it is the fallback currentContext uses on threads that
     * entered none.
     */
    private boolean initJsEngine() {

        // Initialize Rhino
        jsRhino = Context.enter();
        // Level -1 makes Rhino interpret scripts rather than compile them to JVM bytecode, which
        // the Android runtime cannot load.
        jsRhino.setOptimizationLevel(-1);
        // Creates the global scope with the standard JavaScript built-ins such as Object and
        // Array; IH is added to it next.
        jsScope = jsRhino.initStandardObjects();

        // Initialize common functions
        initializeJSFunctions();

        // Read in the js file
        AssetManager assetManager = mIHm.getContext().getAssets();
        String jsCode;

        try {

            // Check that asset will be found
            String jsFileName = getJsFileName() + ".js";
            // getJsFileName throws in this class, so only a subclass that overrides it gets this
            // far; the throw is caught below and makes the whole load fail.
            if (!checkConnectorFileExists(assetManager, jsFileName)) {
                IHUtils.logError(TAG, "Error : Connector file not found on list in folder asset/resources");
                return false;
            }

            // Load polyglot (i18n library)
            jsCode  = readFile("polyglot.min.js", assetManager);
            // Load order matters: polyglot must exist before the i18n snippet below, and that
            // snippet must run before the connector file so the connector can call _() while it
            // loads.
            jsRhino.evaluateString(jsScope, jsCode, "polyglot.min.js", 0, null);

            // Read & load lang file
            jsCode = readFile(getJsFileName() + "_lang.js", assetManager);
            // A missing lang file makes readFile log and return null, and this step is then
            // skipped.
            if (jsCode != null)
                jsRhino.evaluateString(jsScope, jsCode, getJsFileName() + "_lang.js", 0, null);

            // Initialize i18n
            jsCode = "var p = new Polyglot(); p.extend(i18n['" + Locale.getDefault().getLanguage() + "']); function _(txt) { return p.t(txt); };";
            // The snippet picks the table i18n['<language>'] by the device language code, e.g.
            // i18n['de'], and defines _(txt) as p.t(txt) for scripts to translate strings.
            jsRhino.evaluateString(jsScope, jsCode, "LangInfra.js", 0, null);

            // Read file
            jsCode = readFile(getJsFileName() + ".js", assetManager);

            // Load code into rhino
            jsRhino.evaluateString(jsScope, jsCode, getJsFileName() + ".js", 0, null);

            // Load additional files as configured
            Object additionalFiles = obtainJsObject("conn_additionalFiles");
            // conn_additionalFiles is read only after the connector file ran, so only a list that
            // file defined is honoured. Names come without ".js" and load in list order, e.g.
            // ["helpers"] loads Resources/helpers.js.
            if (additionalFiles instanceof ArrayList) {
                for (String confFileName : (ArrayList<String>)additionalFiles) {
                    jsCode = readFile(confFileName + ".js", assetManager);
                    jsRhino.evaluateString(jsScope, jsCode, confFileName + ".js", 0, null);
                }
            }

        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error loading JS Connector", e);
            return false;
        }

        // Init connector with uniqueID
        callStaticFunction("initConnector", new Object[]{ mUniqueId, Boolean.TRUE });

        // All is well
        return true;
    }

    /**
     * Must run before any script is evaluated, since scripts may call IH while they load. Rhino's
     * wrapper exposes each public method of this object, so a script can call, e.g.,
     * IH.addDevice(...) or IH.httpGetSync(...).
     */
    private void initializeJSFunctions() {

        // Added callbacks
        Object wrappedCallbacks = Context.javaToJS(this, jsScope);
        ScriptableObject.putProperty(jsScope, "IH", wrappedCallbacks);
    }

    /**
     * Check that a file exists in the Resources asset folder
     * @param assetManager asset manager to look into
     * @param fileName name of the file to find
     * @return true if the file is listed
     */
    private boolean checkConnectorFileExists(AssetManager assetManager, String fileName) {

        try {
            // Only names directly under Resources are listed, so a connector file in a subfolder
            // is reported as missing.
            String[] resourceFiles = assetManager.list("Resources");
            for (String resourceFile : resourceFiles) {
                if (fileName.equals(resourceFile)) {
                    return true;
                }
            }
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error reading resource files", e);
        }

        return false;
    }

    /**
     * Read a whole file from the Resources asset folder
     * @param fileName name of the file to read
     * @param assetManager asset manager to read from
     * @return the file content, or null on error
     */
    private String readFile(String fileName, AssetManager assetManager) {

        String ret;
        try {
            // Paths are relative to the Resources asset folder, the same folder
            // checkConnectorFileExists lists.
            InputStream stream = assetManager.open("Resources/" + fileName);
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            // Decoded with the platform default charset, which is UTF-8 on Android.
            ret = new String(buffer);
        } catch (IOException e) {
            IHUtils.logErrorWithThrowable(TAG, "Error buffer read !!", e);
            ret = null;
        }

        return ret;
    }

    /**
     * Call static fucntion stored in JS virtual machine with single HashMap argument
     * @param  functionName name of function to call
     * @param arg HashMap to be passed as an argument
     * @return the result of the javascript call
     */
    public Object callStaticFunction(String functionName, HashMap arg) {

        Object ret;
        try {
            MapScriptable map = new MapScriptable(arg);
            map.setParentScope(jsScope);
            map.setPrototype(ScriptableObject.getObjectPrototype(jsScope));
            Function testFunction = (Function)jsScope.get(functionName, jsScope);
            Object[] params1 = new Object[]{map};
            Object result = testFunction.call(currentContext(), jsScope, jsScope, params1);
            ret = Context.jsToJava(result, Object.class);
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error executing : " + functionName + "() in javascript rhino", e);
            ret = null;
        }
        return ret;
    }

    /**
     * Array form used by every Java-to-script call in this class. Results pass through
     * Context.jsToJava. A missing function or a thrown script error is logged and returns null
     * rather than propagating.
     */
    public Object callStaticFunction(String functionName, Object[] params1) {

        Object ret;
        try {
            Function testFunction = (Function)jsScope.get(functionName, jsScope);
            Object result = testFunction.call(currentContext(), jsScope, jsScope, params1);
            ret = Context.jsToJava(result, Object.class);
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error executing : " + functionName + "() in javascript rhino", e);
            ret = null;
        }

        return ret;
    }

    /** The Rhino context the calling thread entered (a context serves one thread), else the loading one. */
    private Context currentContext() {
        // Callers such as getDevices and callOneJsFunction enter a Context on their own thread
        // before calling in, so this returns theirs. The camera queries and getRefreshRate do not
        // enter one themselves, so on a thread with none they use jsRhino.
        Context cx = Context.getCurrentContext();
        return cx != null ? cx : jsRhino;
    }

    public Object obtainJsObject(String parameter) {
        // Reads a script global by name and converts it with ConvertJsValueForJava, the same
        // conversion applied to script arguments such as headers and value maps.
        return ConvertJsValueForJava.convertValueForJava(Context.jsToJava(jsScope.get(parameter, jsScope), Object.class));
    }

    /**
     * Functions available to Javascript connectors
     */

    public void ih_log(String msg) {
		// Log lines are prefixed with the connector ID, or with STATIC when this instance has
		// none.
		if (this.mUniqueId != null)
			IHUtils.logDebug(TAG, mUniqueId + " - " + msg);
		else
			IHUtils.logDebug(TAG, "STATIC - " + msg);

	}

    public boolean isRemote() { return isRemoteImpl(); }

    public String sha1(String data) {

        // Hex-encodes the SHA-1 digest in lowercase, always 40 characters; DigestUtils hashes the
        // string's UTF-8 bytes.
        return new String(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.sha1(data)));
    }

    public String md5(String data) {
        // Same as sha1 but with MD5, giving 32 lowercase hex characters.
        return new String(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.md5(data)));
    }

    public String UTF8toISO(String data) {
        String result = data;
        try {
            // Reinterprets the UTF-8 bytes as Latin-1 characters, one per byte, e.g. "é" (bytes C3
            // A9) becomes the two characters "Ã©". On an encoding error the input comes back
            // unchanged.
            result = new String(data.getBytes("UTF-8"), "ISO-8859-1");
        } catch (Exception ignored) {
        }

        return result;
    }

    public String decodeBase64(String inputStr) {

        String ret;
        // Malformed Base64 throws IllegalArgumentException from this call, outside the try, so the
        // exception reaches the script; only the UTF-8 decoding step is caught and turned into
        // null.
        byte[] input = Base64.decode(inputStr, Base64.DEFAULT);

        try {
            ret = new String(input, "UTF-8");
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Could not decode b64", e);
            ret = null;
        }

        return ret;
    }

    /**
     * Decode HTML entities in a string
     * @param input String that potentially contains HTML entities
     * @return String with HTML entities replaced by their normal representation
     */
    public String decodeHtmlEntities(String input) {
        return IHUtils.decodeHtmlEntities(input);
    }

    public boolean addGroup(String name, String uniqueID) {

        // Group IDs get the same prefix as device IDs, so addDevice finds the group from the bare
        // groupID. A group this connector added already is kept (its devices stay in it) and
        // renamed. Always returns true.
        IHGroup grp = mIHm.findGroupFromUniqueID(mPrefix + uniqueID);
        // A group found under the same ID but owned by another connector is not reused; a new
        // group with that ID is made for this connector instead.
        if (grp == null || grp.getConnector() != this)
            grp = new IHGroup(mIHm, mPrefix + uniqueID, this);

        grp.setName(name);

        mIHm.addGroup(grp);

        return true;
    }

    /**
     * Creates a device from the simple name of a class in com.galnono.common.devices that has
     * an (IHConnector, String) constructor, e.g. "DevSwitch". Returns the stored ID with the
     * prefix, e.g. "c1_lamp", while every other callback expects the bare "lamp". Returns "" on
     * any failure, which is only logged.
     */
    public String addDevice(String type, String name, String uniqueID, String groupID) {

        String ret = "";

        try {

            // Find the target group
            IHGroup group = mIHm.findGroupFromUniqueID(mPrefix + groupID);

            // Get the device class from type
            Class<?> androidClass = Class.forName("com.galnono.common.devices." + type);

            // Get the right constructor
            Constructor<?> ctor = androidClass.getConstructor(new Class[]{ IHConnector.class, String.class });

            // Create object
            IHDevice newDev = (IHDevice)ctor.newInstance(this, mPrefix + uniqueID);

            // Set system name
            newDev.setSystemName(name);

            // Add to group list
            newDev.addGroup(group);

            // Add to device mgr
            mIHm.addDevice(newDev);

            // Return the uniqueID of the new object
            ret = newDev.getUniqueId();

        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error instanciating device : " + type, e);
        }

        return ret;
    }

    /**
     * Returns the bare script ID on success, unlike addDevice, which returns the prefixed one. It
     * returns "" when the ID is unknown or mIHm.delDevice returns false.
     */
    public String delDevice(String uniqueID) {

        String ret = "";

        IHDevice targetDevice = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);
        if (targetDevice != null)
            if (mIHm.delDevice(targetDevice)) {
                ret = uniqueID;
            }

        return ret;
    }

    private int dataTypeConvertJs(String dataType) {

        int ret = 0;
        // Must stay the reverse of the switch in getGraphableValues. Unknown names map to 0.
        // "uv" (15) exists only there. A null dataType throws.
        if (dataType.equals("temp")) ret = 1;
        else if (dataType.equals("hygro")) ret = 4;
        else if (dataType.equals("co2")) ret = 2;
        else if (dataType.equals("luminosity")) ret = 13;
        else if (dataType.equals("rain")) ret = 7;
        else if (dataType.equals("rainacc")) ret = 8;
        else if (dataType.equals("curpower")) ret = 3;
        else if (dataType.equals("totalpower")) ret = 12;
        else if (dataType.equals("noise")) ret = 5;
        else if (dataType.equals("pressure")) ret = 6;
        else if (dataType.equals("wind")) ret = 9;
        else if (dataType.equals("calories")) ret = 22;
        else if (dataType.equals("steps")) ret = 21;
        else if (dataType.equals("distance")) ret = 23;
        else if (dataType.equals("weight")) ret = 24;
        else if (dataType.equals("floors")) ret = 25;

        return ret;
    }

    /**
     * Unknown IDs are ignored without a log, unlike the typed setters below, which log their
     * errors.
     */
    public void setDeviceParam(String uniqueID, String paramName, String paramValue) {

        IHDevice targetDevice = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);
        if (targetDevice != null)
            targetDevice.setParam(paramName, paramValue);
    }

    /**
     * Returns null for an unknown ID, as well as whatever getParam returns for an unset name.
     */
    public String getDeviceParam(String uniqueID, String paramName) {

        IHDevice targetDevice = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if (targetDevice != null) {
            return targetDevice.getParam(paramName);
        } else {
            return null;
        }
    }

    /**
     * The type name goes through dataTypeConvertJs, so an unrecognised name such as "uv" is stored
     * as type 0. An unknown ID lands in the error branch, since instanceof is false for null.
     */
    public void addDeviceGraphDimension(String uniqueID, String dataType, boolean scatterPlot) {

        // Find device
        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if (targetDev instanceof ADevSensor) {

            // Add graph dimension
            GraphDimension graphD = new GraphDimension((ADevSensor)targetDev, 1, dataTypeConvertJs(dataType),
                    scatterPlot);

            ((ADevSensor)targetDev).addGraphDimension(graphD);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for addDeviceGraphDimension");
        }
    }

    /**
     * Script-facing short form. This and the other short forms below pass 0 as the time argument
     * and route to the longer overload.
     */
    public void setSimpleSensorValue(String uniqueID, Object value) {
        setSimpleSensorValue(uniqueID, value, 0l);
    }

    /**
     * Only a Double is accepted. A String such as "21.5", or any other type, is logged and never
     * parsed. The ID must name a device implementing ISimpleSensorDevice.
     */
    public void setSimpleSensorValue(String uniqueID, Object value, Long time) {

        if (value == null) {
            IHUtils.logError(TAG, "Error : null value for setSimpleSensorValue");
        } else if (value instanceof Double) {
            IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

            if (targetDev != null) {

                if (targetDev instanceof ISimpleSensorDevice) {
                    ((ISimpleSensorDevice)targetDev).setSensorValue((Double)value);
                } else {
                    IHUtils.logError(TAG, "Error : bad device type for setSimpleSensorValue " + targetDev.getClass().getSimpleName() + " / " + targetDev.getUniqueId());
                }
            } else {
                IHUtils.logError(TAG, "Error : bad device id for setSimpleSensorValue " + uniqueID);
            }
        } else {
            IHUtils.logError(TAG, "Error : bad value type for setSimpleSensorValue " + value.getClass().getSimpleName());
        }

    }

    public void setStringSensorValue(String uniqueID, String value) {
        setStringSensorValue(uniqueID, value, 0l);
    }

    /**
     * Only DevGenericSensor takes string values here; numeric sensors go through
     * setSimpleSensorValue instead.
     */
    public void setStringSensorValue(String uniqueID, String value, Long time) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof DevGenericSensor)) {
            ((DevGenericSensor)targetDev).setValue(value);
        } else if (targetDev == null) {
            IHUtils.logError(TAG, "Error : bad device ID for setStringSensorValue " + uniqueID);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for setStringSensorValue " + targetDev.getClass().getSimpleName() + " / " + targetDev.getUniqueId());
        }
    }

    public void setMultiSensorValue(String uniqueID, String name, Object value) {
        setMultiSensorValue(uniqueID, name, value, 0l);
    }

    /**
     * Like setSimpleSensorValue, the value must be a Double; name is handed unchanged to the
     * device's setMultiSensorValue as its key.
     */
    public void setMultiSensorValue(String uniqueID, String name, Object value, Long time) {

        if (value instanceof Double) {
            IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

            if (targetDev instanceof IMultiSensorDevice) {
                ((IMultiSensorDevice)targetDev).setMultiSensorValue(name, (Double)value);
            } else if (targetDev == null) {
                IHUtils.logError(TAG, "Error : bad device ID for setMultiSensorValue " + uniqueID);
            } else {
                IHUtils.logError(TAG, "Error : bad device type for setMultiSensorValue " + targetDev.getClass().getSimpleName() + " / " + targetDev.getUniqueId());
            }

        } else {
            IHUtils.logError(TAG, "Error : bad value type for setMultiSensorValue");
        }
    }

    public void setMultiSensorStringValue(String uniqueID, String name, String value) {
        setMultiSensorStringValue(uniqueID, name, value, 0l);
    }

    /**
     * String values need no type check, so any value including null is passed through to the
     * device.
     */
    public void setMultiSensorStringValue(String uniqueID, String name, String value, Long time) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if (targetDev instanceof IMultiSensorDevice) {
            ((IMultiSensorDevice)targetDev).setMultiSensorStringValue(name, value);
        } else if (targetDev == null) {
            IHUtils.logError(TAG, "Error : bad device ID for setMultiSensorStringValue " + uniqueID);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for setMultiSensorStringValue " + targetDev.getClass().getSimpleName() + " / " + targetDev.getUniqueId());
        }
    }

    /**
     * Checks ISimpleSensorDevice first, so a device of both kinds only gets setSensorUnit. A
     * DevGenericSensor receives the unit through updateUnitFromBox instead.
     */
    public void setSimpleSensorUnit(String uniqueID, String unit) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if (targetDev == null) {
            IHUtils.logError(TAG, "Error : bad device ID for setSimpleSensorValue " + uniqueID);
        } else if (targetDev instanceof ISimpleSensorDevice) {
            ((ISimpleSensorDevice)targetDev).setSensorUnit(unit);
        } else if (targetDev instanceof DevGenericSensor) {
            ((DevGenericSensor)targetDev).updateUnitFromBox(11, unit);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for setSimpleSensorValue " + targetDev.getClass().getSimpleName() + " / " + targetDev.getUniqueId());
        }
    }

    /**
     * Same key names as setMultiSensorValue, so a unit attaches to the value stored under the same
     * sensorName.
     */
    public void setMultiSensorUnit(String uniqueID, String sensorName, String unit) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if (targetDev == null) {
            IHUtils.logError(TAG, "Error : bad device ID for setMultiSensorUnit " + uniqueID);
        } else if (targetDev instanceof IMultiSensorDevice) {
            ((IMultiSensorDevice)targetDev).setMultiSensorUnit(sensorName, unit);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for setMultiSensorUnit " + targetDev.getClass().getSimpleName() + " / " + targetDev.getUniqueId());
        }
    }

    /**
     * Script-facing overload that only updates the local DevSwitch. The UI path is the
     * setSwitchStatus(DevSwitch, boolean) override further down, which calls the script instead.
     */
    public void setSwitchStatus(String uniqueID, Boolean value) {
        setSwitchStatus(uniqueID, value, 0l);
    }

    /**
     * A null value throws on equals, and the exception surfaces in the script call that made it.
     */
    public void setSwitchStatus(String uniqueID, Boolean value, Long time) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof DevSwitch)) {
            ((DevSwitch)targetDev).setStatus(value.equals(Boolean.TRUE), false);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for setSwitchStatus");
        }
    }

    public void setLockStatus(String uniqueID, Boolean value) {
        setLockStatus(uniqueID, value, 0l);
    }

    /**
     * Passes the Boolean straight to DevLock.setStatus, while setSwitchStatus compares with TRUE
     * first.
     */
    public void setLockStatus(String uniqueID, Boolean value, Long time) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof DevLock)) {
            ((DevLock)targetDev).setStatus(value, false);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for setLockStatus");
        }
    }

    /**
     * Unknown IDs are ignored without a log; any device type is accepted, since setStatusUnknown
     * is on IHDevice.
     */
    public void device_setStatusUnknown(String uniqueID, boolean value) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if (targetDev != null) {
            targetDev.setStatusUnknown(value);
        }
    }

    public void device_setShutterPosition(String uniqueID, Integer value) {
        device_setShutterPosition(uniqueID, value, 0l);
    }

    /**
     * Scripts report positions here. The UI-side setShutterPosition(DevShutter, Integer) sends
     * positions the other way, to the script.
     */
    public void device_setShutterPosition(String uniqueID, Integer value, Long time) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof DevShutter)) {
            ((DevShutter)targetDev).setPosition(value, false);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for device_setShutterPosition");
        }
    }

    public void device_setGoalValue(String uniqueID, Double value) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof ADevFlexFitbitTracker)) {
            ((ADevFlexFitbitTracker) targetDev).setGoalValue(value);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for device_setGoalValue");
        }
    }

    public void device_setGoalType(String uniqueID, String value) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof ADevFlexFitbitTracker)) {
            ((ADevFlexFitbitTracker) targetDev).setGoalType(value);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for device_setGoalType");
        }
    }

    /**
     * Only the weight tracker type accepts a start weight; other tracker devices are logged as a
     * bad type.
     */
    public void device_setStartWeight(String uniqueID, Double value) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof DevTrackerWeight)) {
            ((DevTrackerWeight) targetDev).setStartWeight(value);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for device_setStartWeight");
        }
    }

    public void setDimmerLevel(String uniqueID, Integer value) {
        setDimmerLevel(uniqueID, value, 0l);
    }

    /**
     * Accepts any IDimmableDevice rather than one class, so every dimmable device type can be
     * updated through this one callback.
     */
    public void setDimmerLevel(String uniqueID, Integer value, Long time) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof IDimmableDevice)) {
            ((IDimmableDevice)targetDev).setDimValue(value, false);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for setDimmerLevel");
        }
    }

    public void setSecuritySensorTripped(String uniqueID, Boolean value) {
        setSecuritySensorTripped(uniqueID, value, 0l);
    }

    public void setSecuritySensorTripped(String uniqueID, Boolean value, Long time) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof ASecuritySensor)) {
            ((ASecuritySensor)targetDev).setTripped(value);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for setSecuritySensorTripped");
        }
    }

    public void setSecuritySensorArmed(String uniqueID, Boolean value) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof ASecuritySensor)) {
            ((ASecuritySensor)targetDev).setArmed(value);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for setSecuritySensorArmed");
        }
    }

    /**
     * Scales the script's value by 1000 before storing it, e.g. 1500000000 becomes 1500000000000.
     * A value already scaled by the script would be multiplied again, and a null value throws on
     * unboxing.
     */
    public void setSecuritySensorLastTrip(String uniqueID, Long value) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof ASecuritySensor)) {
            ((ASecuritySensor)targetDev).setLastTrip(value * 1000);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for setSecuritySensorLastTrip");
        }
    }

    public void device_setThermostatMode(String uniqueID, String value) {
        device_setThermostatMode(uniqueID, value, 0l);
    }

    /**
     * Returns the id of the current mode, the same id setThermostatAvailableModeValues uses as
     * key. It returns null when no mode is set or the device is not a thermostat.
     */
    public String device_getThermostatMode(String uniqueID) {
        String ret = null;
        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof DevThermostat)) {
            DevThermostat targetDev2 = (DevThermostat)targetDev;
            if (targetDev2.getMode() != null) {
                ret = targetDev2.getMode().getId();
            }
        } else {
            IHUtils.logError(TAG, "Error : bad device type for device_getThermostatMode");
        }

        return ret;
    }

    /**
     * Sets the mode by its id string; setThermostatMode, the UI path, puts back the previous id
     * when the script reports failure.
     */
    public void device_setThermostatMode(String uniqueID, String value, Long time) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof DevThermostat)) {
            ((DevThermostat)targetDev).setMode(value, false);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for device_setThermostatMode");
        }
    }

    public void device_setThermostatSetPoint(String uniqueID, Double value, int setpointIndex) {
        device_setThermostatSetPoint(uniqueID, value, setpointIndex, 0l);
    }

    /**
     * setpointIndex chooses which set point to update. DevThermostat.setSetPoint takes the index
     * first and the value second.
     */
    public void device_setThermostatSetPoint(String uniqueID, Double value, int setpointIndex, Long time) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof DevThermostat)) {
            ((DevThermostat)targetDev).setSetPoint(setpointIndex, value, false);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for device_setThermostatSetPoint");
        }

    }

    /**
     * Expects a map of maps, each inner map with "id" and "name". Outer keys are ignored and each
     * inner id becomes the key, so a repeated id keeps only the last entry, and an entry missing
     * id or name throws. E.g. {a:{id:"eco",name:"Eco"}} yields the mode "eco" named "Eco", stored
     * in the iteration order of the converted map; the thermostat is also flagged mode-capable.
     */
    public void device_setThermostatAvailableModeValues(String uniqueID, Object values) {

        HashMap<String, HashMap<String, String>> values2 = (HashMap<String, HashMap<String, String>>)ConvertJsValueForJava.convertValueForJava(values);

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof DevThermostat)) {
            DevThermostat targetDev2 = (DevThermostat) targetDev;

            LinkedHashMap<String, CustomAction> caVals = new LinkedHashMap<>();
            for (String key : values2.keySet()) {

                CustomAction thisVal = new CustomAction(values2.get(key).get("id").toString(),
                        values2.get(key).get("name").toString());
                caVals.put(values2.get(key).get("id").toString(), thisVal);
            }

            targetDev2.setModeCapable(true);
            targetDev2.setAvailableModes(caVals);

        } else {
            IHUtils.logError(TAG, "Error : bad device type for device_setThermostatAvailableModeValues");
        }
    }

    /**
     * Returns null for an unknown or non-thermostat ID, and otherwise whatever getSetPoint returns
     * for that index.
     */
    public Double device_getThermostatSetPoint(String uniqueID, int setpointIndex) {
        Double ret = null;
        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev != null) && (targetDev instanceof DevThermostat)) {
            DevThermostat devThermo = (DevThermostat)targetDev;
            ret = devThermo.getSetPoint(setpointIndex);
        }

        return ret;
    }

    /**
     * Returns false for an unknown or non-switch ID, which the script cannot tell apart from a
     * switch that is off.
     */
    public boolean device_getSwitchStatus(String uniqueID) {

        boolean ret = false;
        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev != null) && (targetDev instanceof DevSwitch)) {
            DevSwitch devSwitch = (DevSwitch)targetDev;
            ret = devSwitch.getStatus().booleanValue();
        }

        return ret;
    }

    /**
     * Same map-of-maps shape as the mode list: each inner map needs "id" and "name". Actions are
     * added one by one to the device and nothing is cleared first. An unknown ID is logged before
     * any action is built.
     */
    public void device_setCustomActions(String uniqueID, Object actions) {

        HashMap<String, HashMap<String, String>> actionsArray = (HashMap<String, HashMap<String, String>>)ConvertJsValueForJava.convertValueForJava(actions);

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);
        if (targetDev == null) {
            IHUtils.logError(TAG, "Error : bad device ID for device_setCustomActions " + uniqueID);
            return;
        }
        for (String key : actionsArray.keySet()) {
            HashMap<String, String> actionMap = actionsArray.get(key);
            CustomAction newCustomAction = new CustomAction(actionMap.get("id").toString(), actionMap.get("name").toString());

            targetDev.addCustomAction(newCustomAction);
        }

        IHUtils.logDebug(TAG, "Added " + actionsArray.keySet().size() + " customActions for dev " + uniqueID);
    }

    /**
     * Builds the value list with the same id/name shape, plus optional subtitle, duration, icon,
     * timestamp, desc and link. The map's values are only nominally Strings. If one has another
     * type, the implicit cast at its setter throws, and the surrounding try skips just that field.
     */
    public void setMultiSwitchAvailableValues(String uniqueID, Object values) {

        HashMap<String, HashMap<String, String>> values2 = (HashMap<String, HashMap<String, String>>)ConvertJsValueForJava.convertValueForJava(values);

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof DevMultiSwitch)) {
            DevMultiSwitch targetDev2 = (DevMultiSwitch) targetDev;

            LinkedHashMap<String, CustomAction> caVals = new LinkedHashMap<>();
            for (String key : values2.keySet()) {

                CustomAction thisVal = new CustomAction(values2.get(key).get("id").toString(),
                        values2.get(key).get("name").toString());

                try {
                    thisVal.setSubtitle(values2.get(key).get("subtitle"));
                } catch (Exception ignored) {}
                try {
                    thisVal.setDuration(values2.get(key).get("duration"));
                } catch (Exception ignored) {}
                try {
                    thisVal.setThumbnail(values2.get(key).get("icon"));
                } catch (Exception ignored) {}
                // timestamp, desc and link share one try, so a failure on timestamp also skips
                // desc and link. A missing timestamp becomes the text "null" through
                // String.valueOf.
                try {
                    thisVal.setTimestamp(String.valueOf(values2.get(key).get("timestamp")));
                    thisVal.setDesc(values2.get(key).get("desc"));
                    thisVal.setLink(values2.get(key).get("link"));
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error setting CA val", e);
                }

                caVals.put(values2.get(key).get("id").toString(), thisVal);
            }

            targetDev2.setAvailableValues(caVals);

        } else {
            IHUtils.logError(TAG, "Error : bad device type for setMultiSwitchAvailableValues");
        }
    }

    public void setMultiSwitchValue(String uniqueID, String value) {
        setMultiSwitchValue(uniqueID, value, 0l);
    }

    public void setMultiSwitchValue(String uniqueID, String value, Long nothing) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof DevMultiSwitch)) {
            ((DevMultiSwitch)targetDev).setStatus(value);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for setMultiSwitchValue");
        }
    }

    public void device_setRGBColor(String uniqueID, String colorARGB) {
        device_setRGBColor(uniqueID, colorARGB, 0l);
    }

    /**
     * colorARGB is hex without '#', either RRGGBB or AARRGGBB, e.g. "ff336699". This is the form
     * setColorValue sends to the script, so a value can round-trip; Color.parseColor throws
     * IllegalArgumentException for other forms.
     */
    public void device_setRGBColor(String uniqueID, String colorARGB, Long time) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof DevRGBLight)) {
            ((DevRGBLight)targetDev).setColorARGBValue(Color.parseColor("#" + colorARGB));
        } else {
            IHUtils.logError(TAG, "Error : bad device type for device_setRGBColor");
        }
    }

    /**
     * URLs are stored only when autoUpdate is true; with false the call changes nothing on the
     * camera.
     */
    public void setCameraUrls(String uniqueID, String snapshotURL, String streamURL, boolean autoUpdate) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof DevCamera)) {
            DevCamera targetTyped = (DevCamera)targetDev;
            if (autoUpdate) {
                targetTyped.setSnapshotURL(snapshotURL);
                targetTyped.setURL(streamURL);
            }
        } else {
            IHUtils.logError(TAG, "Error : bad device type for setCameraUrls");
        }
    }

    public void setCameraLinkUrl(String uniqueID, String link) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof DevCameraLink)) {
            DevCameraLink targetTyped = (DevCameraLink)targetDev;
            ((DevCameraLink)targetDev).setLinkURL(link);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for setCameraLinkUrl");
        }
    }

    /**
     * Preferences go through getSharedPreferences() and are saved with commit, which writes
     * synchronously before returning.
     */
    public void removeSetting(String key) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();

        editor.remove(key);
        editor.commit();
    }

    public void setSetting_Str(String key, String value) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Reads through getAll() so any stored scalar comes back as text, e.g. a stored Boolean true
     * gives "true" and an Integer 42 gives "42". String sets and missing keys both give null.
     */
    public String getSetting_Str(String key) {
        SharedPreferences settings = getSharedPreferences();
        Object thisPref = settings.getAll().get(key);

        if (thisPref == null) {
            // No such preference
            return null;

        } else if (thisPref instanceof String) {
            // Return a string
            return (String)thisPref;

        } else if (thisPref instanceof Long || thisPref instanceof Integer || thisPref instanceof Boolean || thisPref instanceof Float) {
            // Return a string representation of the object
            return String.valueOf(thisPref);

        } else {
            // Unimplemented for sets
            return null;
        }
    }

    /**
     * Opens the preferences file named mUniqueId directly rather than through
     * getSharedPreferences(), as the constructor does for setCommonParameters.
     */
    public void setSetting_Bool(String key, boolean value) {
        SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * A missing key, or a file that was never written, reads as false.
     */
    public boolean getSetting_Bool(String key) {

        SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, 0);

        return settings.getBoolean(key, false);
    }

    /**
     * The 60000 ms default is passed as a Double because the full overload takes the timeout in
     * the form scripts send numbers.
     */
    public String httpGetSync(String urlStr) {
        return httpGetSync(urlStr, null, 60000d);
    }

    public String httpGetSync(String urlStr, Object headers) {
        return httpGetSync(urlStr, headers, 60000d);
    }

    /**
     * Headers arrive as a script object and are converted to a map, each value added via toString.
     * The client is shared: getClient resets its timeout and the URL is handed to
     * setCredentialsFromUrl before every request, so each call sets its own. It returns
     * executeForResponse's result, or null on any failure.
     */
    public String httpGetSync(String urlStr, Object headers, Double timeout) {
        // Convert JS parameters to maps
        HashMap<String, String> headers2 = (HashMap<String, String>) ConvertJsValueForJava.convertValueForJava(headers);

        // Debug
        IHUtils.logDebug(TAG, "httpGetSync : " + urlForLog(urlStr));

        // Get the shared HTTP client
        IHHttpClient httpClient = getClient(timeout.intValue());
        httpClient.setCredentialsFromUrl(urlStr);
        httpClient.setPreemtiveBasicAuth(true);

        // Launch request and return
        String ret;

        try {

            // Initialize request
            HttpGet request = new HttpGet(urlStr);

            // Headers
            if (headers2 != null) {
                for (String hd_key : headers2.keySet()) {
                    request.addHeader(hd_key, headers2.get(hd_key).toString());
                }
            }

            // Any exception here, including a header value that fails toString, is logged with the
            // stripped URL and turns into a null result.
            ret = httpClient.executeForResponse(request);


        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error calling URL " + urlForLog(urlStr), e);
            ret = null;
        }

        return ret;
    }

    /**
     * Same flow as httpGetSync but with a DELETE request. There is no overload with a default
     * timeout, so a null timeout throws on intValue before the request.
     */
    public String httpDeleteSync(String urlStr, Object headers, Double timeout) {
        // Convert JS parameters to maps
        HashMap<String, String> headers2 = (HashMap<String, String>) ConvertJsValueForJava.convertValueForJava(headers);

        // Debug
        IHUtils.logDebug(TAG, "httpDeleteSync : " + urlForLog(urlStr));

        // Get the shared HTTP client
        IHHttpClient httpClient = getClient(timeout.intValue());
        httpClient.setCredentialsFromUrl(urlStr);
        httpClient.setPreemtiveBasicAuth(true);

        // Launch request and return
        String ret;

        try {

            // Initialize request
            HttpDelete request = new HttpDelete(urlStr);

            // Headers
            if (headers2 != null) {
                for (String hd_key : headers2.keySet()) {
                    request.addHeader(hd_key, headers2.get(hd_key).toString());
                }
            }

            ret = httpClient.executeForResponse(request);


        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error calling URL " + urlForLog(urlStr), e);
            ret = null;
        }

        return ret;
    }

    /**
     * Remove the user info (credentials) from an URL so it can be logged
     * @param urlStr URL that may contain credentials
     * @return URL without credentials
     */
    private String urlForLog(String urlStr) {
        if (urlStr == null) {
            return null;
        }
        return urlStr.replaceFirst("://[^/@]*@", "://");
    }

    /**
     * Get an existing http client or create one if none exists
     * @param timeout Timeout for the http client
     * @return HttpClient instance (existing or newly created)
     */
    private IHHttpClient getClient(int timeout) {

        if (this.httpClient != null) {
            this.httpClient.setTimeout(timeout);
        } else {
            this.httpClient = new IHHttpClient(timeout, false, false);
        }

        return this.httpClient;
    }

    public String httpPutHeadSync(String urlStr, String body, Object headers) {
        return httpPutHeadSync(urlStr, body, headers, 60000d);
    }

    /**
     * Unlike the other verbs, header values are added without toString, and ret starts as null so
     * any failure also returns null. A null body makes StringEntity throw, which is caught and
     * logged.
     */
    public String httpPutHeadSync(String urlStr, String body, Object headers, Double timeout) {

        // Convert JS parameters to maps
        HashMap<String, String> headers2 = (HashMap<String, String>) ConvertJsValueForJava.convertValueForJava(headers);

        // Debug
        IHUtils.logDebug(TAG, "httpPutHeadSync : " + urlForLog(urlStr) + " / Body = " + body);

        //initialize the global client
        IHHttpClient httpClient = getClient(timeout.intValue());
        httpClient.setCredentialsFromUrl(urlStr);
        httpClient.setPreemtiveBasicAuth(true);

        String ret = null;

        try {

            // Add headers to request
            HttpPut request = new HttpPut(urlStr);
            if (headers2 != null) {
                for (String key : headers2.keySet()) {
                    request.addHeader(key, headers2.get(key));
                }
            }

            // Add body to request
            request.setEntity(new StringEntity(body));

            // Execute request
            ret = httpClient.executeForResponse(request);

            IHUtils.logDebug(TAG, "httpPutHeadSync ret : " + ret);

        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error calling URL " + urlForLog(urlStr), e);
        }

        return ret;
    }

    public String httpPostHeadRawSync(String urlStr, String body, Object headers) {
        // Default form with a 60000 ms timeout as an Integer, unlike the Double timeouts of GET,
        // PUT and DELETE.
        return httpPostHeadRawSync(urlStr, body, headers, 60000);
    }

    /**
     * Sends body unchanged as the request entity, which StringEntity encodes with its default
     * charset, ISO-8859-1. Headers are added with toString as in httpGetSync; any failure is
     * logged and gives null.
     */
    public String httpPostHeadRawSync(String urlStr, String body, Object headers, Integer timeout) {

        // Convert JS parameters to maps
        HashMap<String, String> headers2 = (HashMap<String, String>)ConvertJsValueForJava.convertValueForJava(headers);

        // Debug
        IHUtils.logDebug(TAG, "httpPostHeadRawSync : " + urlForLog(urlStr) + " / Body = " + body);

        IHHttpClient httpClient = getClient(timeout);
        httpClient.setCredentialsFromUrl(urlStr);
        httpClient.setPreemtiveBasicAuth(true);

        // Launch request and return
        String ret;

        try {

            // Initialize request
            HttpPost request = new HttpPost(urlStr);

            // Headers
            if (headers2 != null) {
                for (String hd_key : headers2.keySet()) {
                    request.addHeader(hd_key, headers2.get(hd_key).toString());
                }
            }

            // Body
            request.setEntity(new StringEntity(body));

            ret = httpClient.executeForResponse(request);

        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error calling URL " + urlForLog(urlStr), e);
            ret = null;
        }

        return ret;
    }

    public String httpPostHeadSync(String urlStr, Object bodyParams, Object headers) {
        return httpPostHeadSync(urlStr, bodyParams, headers, 60000);
    }

    /**
     * Form POST without extra headers, delegating to httpPostHeadSync.
     */
    public String httpPostSync(String urlStr, Object bodyParams, Integer timeout) {
        return httpPostHeadSync(urlStr, bodyParams, null, timeout);
    }

    /**
     * Form-encodes the converted params and sends them through httpPostHeadRawSync, e.g. {a:"1",
     * b:"x y"} gives "a=1&b=x+y" in the map's iteration order. An encoding failure is logged and
     * sends an empty body rather than aborting.
     */
    public String httpPostHeadSync(String urlStr, Object bodyParams, Object headers, Integer timeout) {

        // Convert JS parameters to maps
        HashMap<String, String> params = (HashMap<String, String>)ConvertJsValueForJava.convertValueForJava(bodyParams);
        ArrayList<NameValuePair> post_params = new ArrayList<NameValuePair>();
        for(String param_key : params.keySet()) {
            post_params.add(new BasicNameValuePair(param_key, params.get(param_key)));
        }

        String bodyStr;
        try {
            bodyStr = EntityUtils.toString(new UrlEncodedFormEntity(post_params));
        } catch (Exception e) {
            bodyStr = "";
            IHUtils.logWarningWithThrowable(TAG, "Could not encode", e);
        }

        return httpPostHeadRawSync(urlStr, bodyStr, headers, timeout);
    }

    /**
     * The Integer from the script is widened to Double for the player.
     */
    public void setPlayerVolumeValue(String uniqueID, Integer value) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof DevPlayer)) {
            ((DevPlayer)targetDev).setPlayerVolumeValue(Double.valueOf(value.doubleValue()));
        } else {
            IHUtils.logError(TAG, "Error : bad device type for setPlayerVolumeValue");
        }
    }

    public void setPlayerMutedValue(String uniqueID, String value) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        // Only the exact string "true" mutes; "TRUE" or "1" count as unmuted.
        if ((targetDev instanceof DevPlayer)) {
            ((DevPlayer)targetDev).setMuted(value.equals("true"));
        } else {
            IHUtils.logError(TAG, "Error : bad device type for setPlayerMutedValue");
        }
    }

    public void setStatusPlayer(String uniqueID, boolean status) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof DevPlayer)) {
            ((DevPlayer)targetDev).setStatusPlayer(status);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for setStatusPlayer");
        }
    }

    /**
     * Both the position and the maximum are passed, so the device gets progress relative to a
     * total, e.g. 30 of 120.
     */
    public void setPlayerProgressValue(String uniqueID, Integer value, Integer maxValue) {

        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof DevPlayer)) {

            ((DevPlayer)targetDev).setPlayerProgressValue(Double.valueOf(value.doubleValue()), Double.valueOf(maxValue.doubleValue()));
        } else {
            IHUtils.logError(TAG, "Error : bad device type for setPlayerProgressValue");
        }
    }

    /**
     * Passes the whole converted info map to the player as its current item.
     */
    public void setinfosPlayer(String uniqueID, Object infos) {

        HashMap<String, Object> myInfo = (HashMap<String, Object>)ConvertJsValueForJava.convertValueForJava(infos);
        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        if ((targetDev instanceof DevPlayer)) {
            ((DevPlayer)targetDev).setItem(myInfo);
        } else {
            IHUtils.logError(TAG, "Error : bad device type for setPlayerProgressValue");
        }
    }

    public void setRemoteState(String uniqueID, int index) {
        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);
        if ((targetDev instanceof DevRemoteRocker1)) {
            ((DevRemoteRocker1)targetDev).setRemoteState(index);
        }
        else {
            IHUtils.logError(TAG, "Error : bad device type for setRemoteState");
        }
    }

    public void device_setUsage(String uniqueID, String usage) {

    }

    /**
     * Blocks the calling thread for timeout ms, 10000 when null or not positive, while the bound
     * service reports devices to registryListener. Android delivers onServiceConnected on the main
     * thread, so this must run on another thread for devices to arrive during the wait. Call
     * getUpnpDevices afterwards; it returns the results and unbinds.
     */
    public void startUPNP(Integer timeout) {

        // Start UPNP service intent
        mIHm.getContext().bindService(
                new Intent(mIHm.getContext(), AndroidUpnpServiceImpl.class),
                serviceConnection,
                android.content.Context.BIND_AUTO_CREATE
        );

        // Wait for getting devices and sleep
        Integer waitLength = (timeout != null && timeout > 0) ? timeout : 10000;
        try {
            Thread.sleep(waitLength, 0);
        } catch (Exception e) {
            IHUtils.logWarningWithThrowable(TAG, "Interrupted", e);
        }
    }

    /**
     * Sleep the current thread
     * @param length sleep length in milliseconds
     */
    public void sleepThread(int length) {
        try {
            Thread.sleep(length, 0);
        } catch (Exception e) {
            IHUtils.logWarningWithThrowable(TAG, "Interrupted", e);
        }
    }

    /**
     * Returns the collected UPnP devices as a JSON array string, e.g.
     * [{"udn":"uuid:…","friendlyName":"Living room",…}], then removes the listener and unbinds.
     * Entries from earlier scans stay in upnpDevices and are returned again. Calling this without
     * a prior startUPNP makes unbindService throw IllegalArgumentException.
     */
    public Object getUpnpDevices() {

        // Convert HashMaps to Json
        String jsonStr;
        try {

            JSONArray jsonArray = new JSONArray();
            for(String upnpIndex : upnpDevices.keySet()) {
                HashMap<String, Object> upnpDevice = upnpDevices.get(upnpIndex);
                jsonArray.put(new JSONObject(upnpDevice));
            }
            jsonStr = jsonArray.toString();
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error converting to json", e);
            jsonStr = "[]";
        }

        // Unregister UPNP stuff
        if (this.upnpService != null) {
            // Skipped when the service never connected, in which case the listener was never added
            // either.
            this.upnpService.getRegistry().removeListener(registryListener);
        }
        mIHm.getContext().unbindService(serviceConnection);

        return jsonStr;
    }

    /**
     * Outside javascript functions
     * */

    public Object internalParam(String parameter){
        return mIHm.getInternalParam(parameter);
    }
    /**
     * Returns the device's simple class name, e.g. "DevSwitch", the same form addDevice takes as
     * type. It returns null for an unknown ID.
     */
    public String getDeviceType(String uniqueID) {
        IHDevice targetDev = mIHm.findDeviceFromUniqueID(mPrefix + uniqueID);

        return (targetDev != null) ? targetDev.getClass().getSimpleName() : null;
    }

    /**
     *  Overriden methods
     *
     */

    @Override
    public void deleteConnector() {

        // Enters a Context on the calling thread for the script call and exits it in finally, so
        // each enter is paired with an exit even when the call throws.
        IHUtils.logInfo(TAG, "Deleting connector...");

        Context.enter();

        try {
            callStaticFunction("deleteConnector", new Object[]{});
        } catch (Exception e) {
            IHUtils.logWarningWithThrowable(TAG, "Error deleting connector", e);
        }
        finally {
            Context.exit();
        }
    }
    /**
     * Asks the script to build or update its devices through getDevices, then records how many
     * devices mIHm holds for this connector and resets mShouldReload.
     */
    @Override
    public void getDevices(boolean forced) {

        IHUtils.logInfo(TAG, "Getting devices...");

        Context.enter();

        try {
            // The script receives true when either the caller or a preceding getGroups asked for a
            // forced reload.
            callStaticFunction("getDevices", new Object[]{forced || nextGetDeviceIsForced});

            // Update the last number of devices
            setLastNbDevices(mIHm.getDevicesFromConnector(this).size());

            // We have loaded the devices, reset reload variable
            mShouldReload = false;

        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error refreshing devices status", e);
        }
        finally {
            Context.exit();
        }

        // Cleared after every attempt, so a forced flag from getGroups applies to one getDevices
        // call only.
        nextGetDeviceIsForced = false;
    }

    @Override
    public String getName() {
        // Name, short name and description come from the script globals conn_name, conn_shortname
        // and conn_desc; a non-string value fails the cast.
        return (String) obtainJsObject("conn_name");
    }

    @Override
    public String getShortName() {
        return (String) obtainJsObject("conn_shortname");
    }

    @Override
    public String getDescription() {
        return (String) obtainJsObject("conn_desc");
    }

    @Override
    public Bitmap getIconBitmap() {

        Bitmap ret = null;

        // conn_icon names a drawable and is lowercased first, e.g. "MyIcon" looks up
        // R.drawable.myicon in this app's package. Any failure is logged and gives null.
        try {
            // Find icon using resources
            int res_id = mIHm.getContext().getResources().getIdentifier(obtainJsObject("conn_icon").toString().toLowerCase(),
                    "drawable", mIHm.getContext().getPackageName());

            // Load bitmap
            ret = BitmapFactory.decodeResource(mIHm.getContext().getResources(), res_id);
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Could not read connector icon", e);
        }

        return ret;
    }

    @Override
    public Class<?> getWizardClass() {

        return A_JSConnConfWizardActivity.class;
    }

    @Override
    public void getGroups(boolean forced) {
        // Does not call the script; it only records the forced flag, which the next getDevices
        // passes on.
        nextGetDeviceIsForced = forced;
    }

    @Override
    public void clearCache() {

    }

    /**
     * Name of the javascript connector file, to be implemented by sub-classes
     * @return file name without extension
     * @throws Exception if not implemented
     */
    public String getJsFileName() throws Exception {
        // A subclass returns the base name under Resources, e.g. "foo" for Resources/foo.js, with
        // Resources/foo_lang.js as its optional translations. It is called from the constructor,
        // before the subclass's own field initializers run.
        throw new Exception("Please implement getJsFileName");
    }


        /*
         * Start refresh method - call access layer then loop
         */
        @Override
        public void startRefresh() {

            // Start refresh if not already refreshing and refresh rate is positive
            if (!mRefreshing && getRefreshRate() > 0) {

                // Instantiate handle stuff if needed
                if (mRefreshHandler == null) {
                    // new Handler() binds to the calling thread's Looper, so the first
                    // startRefresh must run on a thread that has one, and every later tick is
                    // posted back to that thread.
                    mRefreshHandler = new Handler();
                }

                // Launch refresh with small delay
                mRefreshHandler.postDelayed(mRefreshRunnable, 500);

                // Flag that we are refreshing
                mRefreshing = true;
            }

        }

        /*
         * Internal refresh service - launch connector specific refresh method and loop
         */
        private Runnable mRefreshRunnable = new Runnable() {

            // Non-null while a refresh task runs. It is checked at the start of run and cleared in
            // onPostExecute, so this runnable never starts a second refresh while one is in
            // progress.
            IHAsyncTask<Void, Void, Boolean> refreshThread = null;

            // Each tick runs one refresh task and, when it ends, posts the next tick after
            // getRefreshRate() ms. The disabled branch returns without posting again while
            // mRefreshing stays true, so startRefresh does nothing until stopRefresh clears the
            // flag. The focus branch calls stopRefresh, so a later startRefresh restarts the loop.
            @Override
            public void run() {
                // Abort if a refresh is already running
                if (refreshThread != null) {
                    IHUtils.logWarning(TAG, "Skipped refresh runnable cause already running");
                    return;
                }
                // Don't refresh if refresh has been disabled
                else if (mRefreshDisabled) {
                    IHUtils.logWarning(TAG, "Skipped refresh runnable cause refreshing has been disabled");
                    return;
                }

                // Abort if focusLock disabled refresh
                else if (!focusCountAllowsRefresh()) {
                    IHUtils.logWarning(TAG, "Skipped refresh runnable cause focusCount locks refresh");
                    stopRefresh();
                    return;
                }

                refreshThread = new IHAsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected void onPreExecute() {
                        // Notify start of action
                        mIHm.notifyStartAction();
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Refresh devices through the javascript connector
                        refreshDevicesStatus();
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        // Notify end of action
                        mIHm.notifyEndAction();

                        // If refresh is still flagged as being started, re-start the handler
                        if (mRefreshing) {
                            // The rate is read from the script on every cycle, so a script can
                            // change it between refreshes. stopRefresh clears mRefreshing, so a
                            // task still running when it is called posts nothing more.
                            mRefreshHandler.postDelayed(mRefreshRunnable, getRefreshRate());
                        }

                        // Mark as complete
                        refreshThread = null;
                    }
                };

                // Execute thread
                refreshThread.launch();
            };
        };

        /**
         * Enters its own Context because it runs on whatever thread IHAsyncTask gives
         * doInBackground, not the one that loaded the scripts.
         */
        private void refreshDevicesStatus() {

            IHUtils.logInfo(TAG, "Refreshing devices...");

            Context.enter();

            try {
                callStaticFunction("refreshDevices", new Object[]{});
            } catch (Exception e) {
                IHUtils.logErrorWithThrowable(TAG, "Error refreshing devices status", e);
            }
            finally {
                Context.exit();
            }
        }

        /*
         * Stop refresh method
         */
        @Override
        public void stopRefresh() {
            // removeCallbacks only drops ticks still waiting in the queue; a task already running
            // is stopped from reposting by the cleared flag.
            if (mRefreshHandler != null && mRefreshRunnable != null) {
                mRefreshHandler.removeCallbacks(mRefreshRunnable);
            }
            mRefreshing = false;
        }

        /**
         * A string with a space is read as seconds before the first space and rounded, e.g. "30
         * sec" gives 30000 and "1.6 s" gives 2000. A string without a space is milliseconds, e.g.
         * "2500" gives 2500, and a number is milliseconds too, e.g. 60000.0 gives 60000. Any other
         * type, a parse error or a failed call gives 5000; a result of 0 or less keeps
         * startRefresh from starting.
         */
        private int getRefreshRate() {

            Object ret = callStaticFunction("getRefreshRate", new Object[]{});

            try {
                // If return is a string
                if (ret instanceof String) {
                    // If refresh rate is a complex string, split on spaces and take the first element as rate in seconds
                    if (((String) ret).contains(" ")) {
                        return (int) (Math.round(Double.parseDouble(((String) ret).split(" ", 2)[0])) * 1000l);
                    } else {
                        return (int) Math.round(Double.parseDouble((String) ret));
                    }
                }
                // If return is a double, the number is in milliseconds
                else if (ret instanceof Double) {
                    return ((Double)ret).intValue();
                }
            } catch(Exception e) {
                IHUtils.logErrorWithThrowable(TAG, "Error decoding refresh rate", e);
            }

            // Default value
            return 5000;
        }

        /*
         * Graphable methods
         */
        @Override
        public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice forDevice, int graphableType, Date startDate, Date endDate) {

            // Enter context
            Context.enter();

            // An unlisted type such as 0 leaves graphType as "", and the script is still called
            // with it.
            String graphType = "";
            switch (graphableType) {
                case 1:
                    graphType = "temp";
                    break;
                case 4:
                    graphType = "hygro";
                    break;
                case 2:
                    graphType = "co2";
                    break;
                case 13:
                    graphType = "luminosity";
                    break;
                case 7:
                    graphType = "rain";
                    break;
                case 8:
                    graphType = "rainacc";
                    break;
                case 3:
                    graphType = "curpower";
                    break;
                case 12:
                    graphType = "totalpower";
                    break;
                case 5:
                    graphType = "noise";
                    break;
                case 6:
                    graphType = "pressure";
                    break;
                case 9:
                    graphType = "wind";
                    break;
                case 22:
                    graphType = "calories";
                    break;
                case 21:
                    graphType = "steps";
                    break;
                case 23:
                    graphType = "distance";
                    break;
                case 24:
                    graphType = "weight";
                    break;
                case 25:
                    graphType = "floors";
                    break;
                case 15:
                    graphType = "uv";
                    break;
            }

            // Call getGraphableValues function
            Object graphValues;
            // Start and end are passed as epoch milliseconds from Date.getTime().
            Object[] params = new Object[]{
                getDevId(forDevice),
                graphType,
                startDate.getTime(),
                endDate.getTime()
            };
            try {
                graphValues = callStaticFunction("getGraphableValues", params);
                // The script returns [time, value] pairs or {date, value} objects.
                List<Map.Entry<Long, Double>> points = new ArrayList<Map.Entry<Long, Double>>();
                // Each point is read as [time, value] or {date, value} and converted through
                // Number, so integer or fractional numbers both work, e.g. [1500000000000, 21.5]
                // becomes the entry (1500000000000L, 21.5). A non-list result or a malformed point
                // throws, which is logged and gives null instead of a partial list.
                for (Object pt : (ArrayList) ConvertJsValueForJava.convertValueForJava(graphValues)) {
                    Object t = (pt instanceof List) ? ((List) pt).get(0) : ((Map) pt).get("date");
                    Object v = (pt instanceof List) ? ((List) pt).get(1) : ((Map) pt).get("value");
                    points.add(new java.util.AbstractMap.SimpleEntry<Long, Double>(((Number) t).longValue(), ((Number) v).doubleValue()));
                }
                return points;
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error launching getGraphableValues");
            }
            finally {
                Context.exit();
            }

            // Reached only after a caught exception; the finally block has already exited the
            // Context.
            return null;
        }

        /**
         * Runs one script function inside its own Context and reduces the result to a success
         * flag. It is false only when the script returns false, and true for true, any other
         * value, no value, or a failure that callStaticFunction already turned into null.
         */
        private boolean callOneJsFunction(String jsFunction, Object[] params) {

            boolean ret;

            Context.enter();

            Object execRet = Boolean.FALSE;
            try {
                execRet = callStaticFunction(jsFunction, params);
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error launching " + jsFunction);
            }
            finally {
                Context.exit();
            }

            // Non-boolean returns count as success
            ret = (execRet instanceof Boolean) ? (boolean) execRet : true;

            return ret;
        }

        /*
         * Action methods
         */
        @Override
        public boolean launchScene(final DevScene sc) {
            // Returns true as soon as the task is launched. The script's outcome is reported later
            // through callback.deviceActionFeedback, and every UI action below follows this
            // pattern.
            new IHAsyncTask<Object, Void, Boolean>(){
                @Override
                protected Boolean doInBackground(Object... params) {

                    Object[] params2 = new Object[]{getDevId(sc)};

                    return callOneJsFunction("launchScene", params2);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (callback != null) {
                        callback.deviceActionFeedback(result, null);
                    }
                }
            }.launch();

            return true;
        }

        @Override
        public boolean setSwitchStatus(final DevSwitch sw, final boolean status) {

            // The script function called is setSwitchStatusFromUI; the IH.setSwitchStatus callback
            // of the same Java name only updates the local device.
            new IHAsyncTask<Object, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... params) {

                    Object[] params2 = new Object[]{getDevId(sw), status};

                    return callOneJsFunction("setSwitchStatusFromUI", params2);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (callback != null) {
                        callback.deviceActionFeedback(result, null);
                    }
                }
            }.launch();

            return true;
        }

        @Override
        public boolean setDimmerValue(final IDimmableDevice sw, final int dim) {

            new IHAsyncTask<Object, Void, Boolean>(){
                @Override
                protected Boolean doInBackground(Object... params) {

                    // IDimmableDevice is cast to IHDevice for getDevId, so any dimmable passed
                    // here must also be an IHDevice or the task throws.
                    Object[] params2 = new Object[]{getDevId((IHDevice) sw), dim};

                    return callOneJsFunction("setDimmerValue", params2);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (callback != null) {
                        callback.deviceActionFeedback(result, null);
                    }
                }
            }.launch();

            return true;
        }

        @Override
        public boolean setLockStatusFromUI(final DevLock sw, final boolean status) {

            new IHAsyncTask<Object, Void, Boolean>(){
                @Override
                protected Boolean doInBackground(Object... params) {

                    Object[] params2 = new Object[]{getDevId(sw), status};

                    return callOneJsFunction("setLockStatusFromUI", params2);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (callback != null) {
                        callback.deviceActionFeedback(result, null);
                    }
                }
            }.launch();

            return true;
        }

        @Override
        public boolean setShutterPosition(final DevShutter sh, final Integer posValue) {

            new IHAsyncTask<Object, Void, Boolean>(){
                @Override
                protected Boolean doInBackground(Object... params) {

                    Object[] params2 = new Object[]{getDevId(sh), posValue};

                    return callOneJsFunction("setShutterPosition", params2);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (callback != null) {
                        callback.deviceActionFeedback(result, null);
                    }
                }
            }.launch();

            return true;
        }

        @Override
        public boolean setColorValue(final DevRGBLight device, final int colorARGBValue) {

            new IHAsyncTask<Object, Void, Boolean>(){
                @Override
                protected Boolean doInBackground(Object... params) {

                    // Formats the ARGB int as eight lowercase hex digits, e.g. 0xFF336699 gives
                    // "ff336699", the form device_setRGBColor accepts back from the script.
                    String strColor = String.format("%08X", (0xFFFFFFFF & colorARGBValue)).toLowerCase();
                    Object[] params2 = new Object[]{getDevId(device), strColor};

                    return callOneJsFunction("setRGBColor", params2);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (callback != null) {
                        callback.deviceActionFeedback(result, null);
                    }
                }
            }.launch();

            return true;
        }

        /**
         * Launch the setAlarmStateStatus javascript function
         *
         * @param device the device to act on
         * @param state state to be set
         */
        @Override
        public boolean setAlarmStateStatus(final DevAlarmState device, final CustomAction state, final String pincode) {

            new IHAsyncTask<Object, Void, Boolean>(){
                @Override
                protected Boolean doInBackground(Object... params) {

                    // The script gets the state's id and the pincode as given, which may be null
                    // when no code was entered.
                    Object[] params2 = new Object[]{getDevId(device), state.getId(), pincode};

                    return callOneJsFunction("setAlarmStateStatus", params2);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (callback != null) {
                        callback.deviceActionFeedback(result, null);
                    }
                }
            }.launch();

            return true;
        }

        /**
         * Launch the launchCustomAction javascript function
         * @param ca custom action to be launched
         * @return true if action was launched asynchronously
         */
        @Override
        public boolean launchCustomAction(final IHDevice device, final CustomAction ca) {

            new IHAsyncTask<Object, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... params) {

                    // Only the action id is sent, so the script must recognise actions by the ids
                    // it gave in device_setCustomActions.
                    Object[] params2 = new Object[]{getDevId(device), ca.getId()};

                    return callOneJsFunction("launchCustomAction", params2);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (callback != null) {
                        callback.deviceActionFeedback(result, null);
                    }
                }
            }.launch();

            return true;
        }

        @Override
        public boolean setMultiSwitchStatus(final DevMultiSwitch sw, final CustomAction status) {

            new IHAsyncTask<Object, Void, Boolean>(){
                @Override
                protected Boolean doInBackground(Object... params) {

                    // Sends only the chosen CustomAction's id, not its name or other fields.
                    Object[] params2 = new Object[]{getDevId(sw), status.getId()};

                    return callOneJsFunction("setMultiSwitchStatus", params2);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (callback != null) {
                        callback.deviceActionFeedback(result, null);
                    }
                }
            }.launch();

            return true;
        }

        /**
         * Check if current camera can stream
         * @param camera the camera to check
         * @return true if a stream URL is available
         */
        @Override
        public boolean getCameraStreamCapability(DevCamera camera) {

            // A stream counts as available only when getCameraMjpegUrl returns a non-empty string.
            String streamURL = getCameraURL(camera);
            return streamURL != null && streamURL.length() > 0;
        }

        /**
         * Check if camera can give snapshots
         * @param camera camera to check
         * @return true if a snapshot URL is available
         */
        @Override
        public boolean getCameraSnapshotCapability(DevCamera camera) {

            // Calls the script through getCameraSnapshotURL, so any string result counts, while
            // the stream check also requires it to be non-empty.
            return getCameraSnapshotURL(camera) != null;
        }

        /**
         * Snapshot functions
         * */

        /**
         * Call the getCameraSnapshotUrl javascript function and extract a HTTPGet object
         * @param camera camera to get URL from
         * @return The http get request if found, or null otherwise
         */
        @Override
        public HttpGet getCameraSnapshotURL(DevCamera camera) {

            HttpGet ret = null;
            Object getCameraUrlRet;

            Object[] params = new Object[] { getDevId(camera) };
            try {
                // Non-string results, including null from a failed call, give null. A string
                // result is parsed by HttpGet, which throws for an invalid URI.
                getCameraUrlRet = callStaticFunction("getCameraSnapshotUrl", params);
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error launching getCameraSnapshotCapability");
                getCameraUrlRet = null;
            }

            if (getCameraUrlRet instanceof String) {
                ret = new HttpGet((String) getCameraUrlRet);
            }

            return ret;
        }

        /**
         * Call the getCameraMjpegUrl javascript function to return URL as string
         * @param camera camera to get URL from
         * @return The stream URL if found, or null otherwise
         */
        @Override
        public String getCameraURL(DevCamera camera) {

            String ret = null;
            Object getCameraUrlRet;

            Object[] params = new Object[] { getDevId(camera) };
            try {
                getCameraUrlRet = callStaticFunction("getCameraMjpegUrl", params);
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error launching getCameraSnapshotCapability");
                getCameraUrlRet = null;
            }

            if (getCameraUrlRet instanceof String) {
                ret = (String)getCameraUrlRet;
            }

            return ret;
        }

        /**
         * Call the getCameraSnapshotHeaders javascript function and return headers as hashmap
         * @param camera camera to get headers from
         * @return Hashmap of headers
         */
        @Override
        @SuppressWarnings("unchecked")
        public HashMap<String, String> getCameraSnapshotHeaders(DevCamera camera) {

            // A missing function or a non-map result gives an empty map, so callers need no null
            // check.
            Object ret = null;
            Object[] params = new Object[] { getDevId(camera) };
            try {
                ret = callStaticFunction("getCameraSnapshotHeaders", params);
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error launching getCameraSnapshotCapability");
            }

            ret = ConvertJsValueForJava.convertValueForJava(ret);
            return (ret instanceof HashMap) ? (HashMap<String, String>)ret : new HashMap<String, String>();
        }

        @Override
        public boolean setThermostatSetPoint(final DevThermostat th, final int setpointidx, final Double setpoint) {

            // The current set point is captured before the request so it can be put back if the
            // script reports failure.
            Double prevValue = th.getSetPoint(setpointidx);

            new IHAsyncTask<Object, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... params) {

                    Object[] params2 = new Object[]{getDevId(th), setpoint.doubleValue(), setpointidx};

                    return callOneJsFunction("system_setThermostatSetPoint", params2);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (callback != null) {
                        callback.deviceActionFeedback(result, null);
                    }

                    // callOneJsFunction's boolean is boxed with Boolean.valueOf, which returns the
                    // cached Boolean.FALSE, so this identity check matches a false result.
                    if ((result == Boolean.FALSE) && (prevValue != null)) {
                        th.setSetPoint(setpointidx, prevValue);
                    }
                }
            }.launch();

            return true;
        }

        @Override
        public boolean setThermostatMode(final DevThermostat th, final CustomAction mode) {

            // Same restore pattern as the set point: the mode captured here is set back by id when
            // the script returns false.
            CustomAction prevMode = th.getMode();

            new IHAsyncTask<Object, Void, Boolean>(){
                @Override
                protected Boolean doInBackground(Object... params) {

                    Object[] params2 = new Object[]{getDevId(th), mode.getId()};

                    return callOneJsFunction("system_setThermostatMode", params2);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (callback != null) {
                        callback.deviceActionFeedback(result, null);
                    }

                    if ((result == Boolean.FALSE) && (prevMode != null)) {
                        th.setMode(prevMode.getId());
                    }
                }
            }.launch();

            return true;
        }

        @Override
        public boolean setPlayerVolumeSliderValue(final DevPlayer sw, final Double val) {

            new IHAsyncTask<Object, Void, Boolean>(){
                @Override
                protected Boolean doInBackground(Object... params) {

                    // Math.round on a Double yields a long, so the script gets a whole number,
                    // e.g. 42.6 becomes 43.
                    Object[] params2 = new Object[]{getDevId(sw), Math.round(val)};

                    return callOneJsFunction("setPlayerVolumeSliderValue", params2);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (callback != null) {
                        callback.deviceActionFeedback(result, null);
                    }
                }
            }.launch();

            return true;
        }

        @Override
        public boolean setPlayerAction(final DevPlayer sw, final String action) {

            new IHAsyncTask<Object, Void, Boolean >(){
                @Override
                protected Boolean doInBackground(Object... params) {

                    Object[] params2 = new Object[]{getDevId(sw), action};

                    return callOneJsFunction("setPlayerAction", params2);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (callback != null) {
                        callback.deviceActionFeedback(result, null);
                    }
                }
            }.launch();

            return true;
        }

    @Override
    public boolean setPlayerProgressSliderValue(final DevPlayer sw, final Double val) {

        new IHAsyncTask<Object, Void, Boolean >(){
            @Override
            protected Boolean doInBackground(Object... params) {

                // Rounded the same way as the volume slider before it reaches the script.
                Object[] params2 = new Object[]{getDevId(sw), Math.round(val)};

                return callOneJsFunction("setPlayerProgressSliderValue", params2);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    callback.deviceActionFeedback(result, null);
                }
            }
        }.launch();

        return true;
    }

    /**
     * Reverse of the mPrefix + ID lookups: removes the first match of mPrefix, e.g. "c1_lamp"
     * becomes "lamp". replaceFirst reads mPrefix as a regular expression, which a plain prefix
     * like "c1_" matches literally.
     */
    private String getDevId(IHDevice device) {
        return device.getUniqueId().replaceFirst(mPrefix, "");
    }

    public String encodeBase64(String str) {
        // getBytes() uses the platform default charset, UTF-8 on Android. NO_WRAP keeps the output
        // on one line, e.g. "hi" gives "aGk=".
        return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
    }

    /**
     * The same language code that picked the i18n table at load, e.g. "en".
     */
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Nest functions
     * ------------------
     * */

    public void firebaseStartAndSubscribe(final String instr, String ignored) {

        // Set status var
        firebaseAuthOK = false;

        // Reuse the existing client or create one
        if (mNestApi != null) {
            mNestApi.a();
        } else {
            mNestApi = new com.e.a.b_2(mIHm.getContext());
        }

        IHUtils.logDebug(TAG, "NESTT Created");

        // Try to authenticate using token
        new ActionLauncher() {

            @Override
            protected Boolean doInBackground(Void... params) {

                // A non-zero return code shows the re-authenticate message. The listener passed
                // here handles every auth state change that follows.
                int returnCode = mNestApi.a(instr, new Firebase.AuthStateListener() {
                    @Override
                    public void onAuthStateChanged(AuthData authData) {
                        IHUtils.logError(TAG, "Auth state changed !!! " + ((authData != null) ? authData.toString() : "null"));

                        // No auth data, mark all devices unknown
                        if (authData == null) {
                            // Show error message
                            showErrorMessage(mIHm.getContext().getString(R.string.auth_lost));

                            // Set all devices to unknown !
                            for (IHDevice curDev : mIHm.getDevicesFromConnector(A_IHConn_Javascript.this)) {
                                // Every device of this connector is flagged unknown until
                                // authentication succeeds again.
                                curDev.setStatusUnknown(true);
                            }
                        }
                        // First successful authentication
                        else if (!firebaseAuthOK) {

                            // Mark auth ok
                            firebaseAuthOK = true;

                            // Now that we are logged in, launch update !
                            if (mIHm.getCurrentIHDevActivity() != null) {

                                // Runs only when an activity is on screen. If none is, the auth
                                // flag is still set, so later auth changes skip this branch and no
                                // subscription is made until firebaseStartAndSubscribe runs again.
                                mIHm.getCurrentIHDevActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Subscribe to updates on the main thread
                                        mNestApi.a(new e_2.b_2() {
                                            @Override
                                            public void onUpdate(String json) {
                                                Object[] param = new Object[]{json};
                                                // Updates reach the script through
                                                // callOneJsFunction, which enters a Context on
                                                // whichever thread delivers them.
                                                callOneJsFunction("firebaseCallback", param);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                });

                if (returnCode != 0) {
                    showErrorMessage("Error during authentication. Please try to re-authenticate from the preferences screen.");
                }

                return null;
            }
        }.launch();
    }

    public void firebaseStopClient() {

        if (mNestApi != null) {
            mNestApi.b();
            mNestApi.a();
        }
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();

        // Closes the shared HTTP client when the connector is garbage-collected.
        if (httpClient != null) {
            httpClient.close();
            httpClient = null;
        }
    }

    /**
     * END Nest fucntions
     */


    /**
     *  More crypto functions
     */
    public String hmacsha1(String value, String key) {

        // Returns the Base64 of the 20-byte HMAC-SHA1, always 28 characters, computed over the
        // UTF-8 bytes of key and value. Any failure gives "" rather than null.
        String type = "HmacSHA1";
        String ret = "";

        try {
            SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8"), type);
            Mac mac = Mac.getInstance(type);
            mac.init(secret);
            byte[] bytes = mac.doFinal(value.getBytes("UTF-8"));

            ret = new String(Base64.encodeToString(bytes, Base64.NO_WRAP));
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error computing hmacsha1", e);
        }

        return ret;
    }

    public void device_setBatteryLevel(String uniqueID, Integer value) {

        // Find target device
       IHDevice targetDev = mIHm.findDeviceFromUniqueID(this.mPrefix + uniqueID);

        if (targetDev != null) {
            targetDev.setBatteryLevel(value);
        } else {
            IHUtils.logError(TAG, "Could not find device " + uniqueID);
        }
    }

    /**
     * Sends property followed by CRLF over a new TCP connection and returns the first reply line
     * that checkJsonResultYeelight accepts. Each readLine may block up to timeoutMS, so with
     * timeoutMS 2000 a read started just before the 2000 ms mark can keep the call going until
     * about 4000 ms, plus up to 2000 ms of connecting. On timeout outStr holds the last line read,
     * possibly one the check rejected; an I/O failure gives "".
     */
    public String sendOverTCP(String ipAddress, int port, String property, int timeoutMS) {
        IHUtils.logError(TAG,"sendOverTCP");
        IHUtils.logError(TAG,"message = "+property);
        Socket socket = null;
        String outStr = "";
        try {
            socket = new Socket();
            // The same timeoutMS bounds the connect, each single read, and the overall read loop.
            socket.connect(new InetSocketAddress(ipAddress, port), timeoutMS);
            socket.setSoTimeout(timeoutMS);
            PrintWriter out = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(socket.getOutputStream())), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            if (out != null && !out.checkError()) {
                out.print(property);
                out.print("\r\n");
                out.flush();
                // Start of the read deadline, taken after the message is sent, so connecting time
                // is not counted against it.
                long date = new Date().getTime();
                while (true) {
                    try {
                        if(new Date().getTime() > date + timeoutMS){
                            IHUtils.logError(TAG,"Timeout loop readLine -> break loop");
                            break;
                        }
                        outStr = in.readLine();
                        if (checkJsonResultYeelight(outStr)) {
                            break;
                        }
                    } catch (SocketTimeoutException e) {
                        // A single read timing out is not fatal; the loop reads again until the
                        // deadline check above breaks it.
                        IHUtils.logError(TAG,"Timeout socket readLine -> new readLine");
                    }
                }
            } else {
                IHUtils.logError(TAG,"Error sendOverTCP : out is null");
            }
            socket.close();
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG,"Error Send Command Socket : ",e);
            outStr = "";
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        return outStr;
    }
    /**
     * Accepts a line that parses as a JSON object with an "id" or "result" key, error replies
     * included, e.g. {"id":1,"result":["ok"]} or {"id":1,"error":{}}. Lines that do not parse, or
     * objects with neither key such as {"foo":1}, are rejected, so the read loop keeps going.
     */
    private boolean checkJsonResultYeelight(String result){
        JSONObject j;
        try {
            j = new JSONObject(result);
        } catch (JSONException e) {
            IHUtils.logErrorWithThrowable(TAG,"Error reponse JSON : ",e);
            return false;
        }
        if (!j.has("id") && !j.has("result")) {
            IHUtils.logError(TAG, "Error JSON : id or/and result key not exist = " + j.toString());
            return false;
        } else if (j.has("error")) {
            IHUtils.logError(TAG, "Error reponse = " + j.toString());
            return true;
        } else {
            return true;
        }
    }

    /**
     * Blocks the calling thread for timeout ms, 10000 when null or not positive, while DNS-SD
     * discovery of serviceType, e.g. "_http._tcp.", fills ssdpDevices through NsdManager. It then
     * stops the discovery; getSSDPDevices returns the results.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startSSDP(Integer timeout, String serviceType) {

        // Launch discovery
        startDiscoverySSDP(serviceType);

        // Wait for getting devices and sleep
        Integer waitLength = (timeout != null && timeout > 0) ? timeout : 10000;
        try {
            Thread.sleep(waitLength, 0);
        } catch (Exception e) {
            IHUtils.logWarningWithThrowable(TAG, "Interrupted", e);
        }

        // Stop service
        mNsdManager.stopServiceDiscovery(mDiscoveryListener);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void startDiscoverySSDP(String serviceType) {

        // Below API 16 nothing is started and neither mNsdManager nor mDiscoveryListener is set
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            // Init manager
            mNsdManager = (NsdManager) mIHm.getContext().getSystemService(android.content.Context.NSD_SERVICE);

            // A new listener is made on every call and stored in mDiscoveryListener, which
            // startSSDP uses to stop this discovery.
            mDiscoveryListener = new NsdManager.DiscoveryListener() {

                @Override
                public void onDiscoveryStarted(String regType) {
                    IHUtils.logDebug(TAG, "Service discovery started");
                }

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void onServiceFound(NsdServiceInfo service) {

                    try {
                        // Each found service is resolved to get its host and port; addDeviceSSDP
                        // records it once resolved.
                        startResolveService(service);

                    } catch (final Exception e) {
                        IHUtils.logDebug(TAG, "Unknown service");
                    }
                }

                public void onServiceLost(NsdServiceInfo service) {
                    IHUtils.logDebug(TAG, "service lost " + service);
                }

                @Override
                public void onDiscoveryStopped(String serviceType) {
                    IHUtils.logInfo(TAG, "Discovery stopped : "+serviceType);
                }

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    IHUtils.logError(TAG, "Discovery failed: Error code : "+errorCode);
                    mNsdManager.stopServiceDiscovery(this);
                }

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                    IHUtils.logError(TAG, "Discovery failed: Error code : "+errorCode);
                    mNsdManager.stopServiceDiscovery(this);
                }
            };

            this.mNsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void startResolveService(final NsdServiceInfo service){
        // Results arrive on the listener callbacks. A FAILURE_ALREADY_ACTIVE reply is retried
        // after 100 ms until newTryResolve's count passes NB_TRY; other failure codes are only
        // logged.
        this.mNsdManager.resolveService(service, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                IHUtils.logDebug(TAG, "onResolveFailed");
                switch (errorCode) {
                    case NsdManager.FAILURE_INTERNAL_ERROR:
                        IHUtils.logDebug(TAG, "FAILURE_INTERNAL_ERROR");
                        break;
                    case NsdManager.FAILURE_ALREADY_ACTIVE:
                        IHUtils.logDebug(TAG, "FAILURE_ALREADY_ACTIVE");
                        try {
                            IHUtils.logDebug(TAG, "Service name = " + serviceInfo.getServiceName());
                            newTryResolve(serviceInfo);
                            // newTryResolve stores 2 on a name's first failure, so with NB_TRY 3 a
                            // service is retried after its first and second failures and given up
                            // after its third. Counts are never reset, so a name that used its
                            // retries gets none in later scans.
                            if (nbTryServiceResolve.get(serviceInfo.getServiceName()) <= NB_TRY) {
                                try {
                                    // Sleeps the thread that delivers the resolve callback for 100
                                    // ms before retrying.
                                    Thread.sleep(100, 0);
                                } catch (Exception e) {
                                    IHUtils.logWarningWithThrowable(TAG, "Interrupted", e);
                                }
                                startResolveService(serviceInfo);
                            }
                        } catch (Exception e2) {
                            IHUtils.logDebug(TAG, "Unknown service");
                        }
                        break;
                    case NsdManager.FAILURE_MAX_LIMIT:
                        IHUtils.logDebug(TAG, "FAILURE_MAX_LIMIT");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                addDeviceSSDP(serviceInfo);
            }
        });
    }

    /**
     * Resolve failures per service name, kept for the connector's lifetime.
     */
    private HashMap<String, Integer> nbTryServiceResolve = new HashMap<>();
    /**
     * Retry limit compared in startResolveService; see the worked count there.
     */
    private int NB_TRY = 3;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void newTryResolve(NsdServiceInfo service){
        // A missing name starts at 1 and is incremented at once, so the first recorded failure
        // stores 2.
        Integer nb = nbTryServiceResolve.get(service.getServiceName());
        if (nb == null) {
            nb = 1;
        }
        nb++;
        nbTryServiceResolve.put(service.getServiceName(), nb);
    }

    /**
     * Discovered services keyed by service name, so a later service with the same name replaces
     * the earlier one. Entries are never removed, so getSSDPDevices also returns services from
     * earlier scans.
     */
    private HashMap<String,HashMap> ssdpDevices = new HashMap<>();

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addDeviceSSDP(NsdServiceInfo serviceInfo) {
        HashMap<String,String> hashDataDevice = new HashMap<>();

        try {
            hashDataDevice.put("name", serviceInfo.getServiceName());
            hashDataDevice.put("host", ""+serviceInfo.getHost());
            hashDataDevice.put("port", ""+serviceInfo.getPort());
            hashDataDevice.put("type", ""+serviceInfo.getServiceType());
            ssdpDevices.put(hashDataDevice.get("name"),hashDataDevice);

            IHUtils.logDebug(TAG, "SSDP Device discovered : " + serviceInfo.toString());

        } catch (Exception e) {
            IHUtils.logWarning(TAG, "Could not add discovered SSDP device " + serviceInfo.toString());
        }
    }

    /**
     * Get all found SSDP devices as JSON
     * @return JSON encoded string of discovered SSDP devices in the local area network
     */
    public Object getSSDPDevices() {

        // Each entry becomes a JSON object with name, host, port and type; a conversion error
        // gives the script "[]".
        String jsonStr;

        try {

            JSONArray jsonArray = new JSONArray();
            for(String ssdpIndex : ssdpDevices.keySet()) {
                HashMap<String, Object> ssdpDevice = ssdpDevices.get(ssdpIndex);
                jsonArray.put(new JSONObject(ssdpDevice));
            }
            jsonStr = jsonArray.toString();

        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(TAG, "Error converting to json", e);
            jsonStr = "[]";
        }

        return jsonStr;
    }

    /**
     * Upnp Device stuff
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Android calls this on the main thread after bindService in startUPNP. Devices already in
        // the registry are replayed to the listener first so none are missed, then a search asks
        // devices on the network to announce themselves.
        public void onServiceConnected(ComponentName className, IBinder service) {

            upnpService = (AndroidUpnpService) service;

            // Refresh the list with all known devices
            upnpService.getRegistry().addListener(registryListener);
            for (org.fourthline.cling.model.meta.Device device : upnpService.getRegistry().getDevices()) {
                registryListener.deviceAdded(device);
            }

            // Getting ready for future device advertisements
            upnpService.getControlPoint().search();
        }

        public void onServiceDisconnected(ComponentName className) {
            // With upnpService cleared, getUpnpDevices skips removing the listener but still
            // unbinds.
            upnpService = null;
        }
    };

    /**
     * UPnP devices keyed by UDN. Entries are only added, never removed, so a device seen in an
     * earlier scan stays in the list.
     */
    private HashMap<String,HashMap> upnpDevices = new HashMap<>();

    /**
     * Routes Cling registry events to deviceAdded and deviceRemoved; the start of a remote
     * discovery counts as an add and a failed discovery as a removal.
     */
    protected class BrowseRegistryListener extends org.fourthline.cling.registry.DefaultRegistryListener {

        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex) {
            deviceRemoved(device);
        }

        @Override
        public void remoteDeviceAdded(Registry registry, final RemoteDevice device) {
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, final RemoteDevice device) {
            deviceRemoved(device);
        }

        @Override
        public void localDeviceAdded(Registry registry, final org.fourthline.cling.model.meta.LocalDevice device) {
            deviceAdded(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, final org.fourthline.cling.model.meta.LocalDevice device) {
            deviceRemoved(device);
        }

        /**
         * Copies descriptive fields into a map keyed by the device's UDN, replacing any earlier
         * entry for it. The identity is cast to RemoteDeviceIdentity to read the descriptor URL,
         * so a local device fails that cast and is only logged. baseURL falls back to the details'
         * base URL, then to "".
         */
        public void deviceAdded(final org.fourthline.cling.model.meta.Device device) {

            HashMap<String, Object> hashDataDevice = new HashMap<>();

            try {
                hashDataDevice.put("modelDescription", device.getDetails().getModelDetails().getModelDescription());
                hashDataDevice.put("modelNumber", device.getDetails().getModelDetails().getModelNumber());
                hashDataDevice.put("manufacturer", device.getDetails().getManufacturerDetails().getManufacturer());

                // Manufacturer URL may be null in some cases!
                if (device.getDetails().getManufacturerDetails().getManufacturerURI() != null) hashDataDevice.put("manufacturerURL", device.getDetails().getManufacturerDetails().getManufacturerURI().toString());

                hashDataDevice.put("deviceType", device.getType().toString());
                hashDataDevice.put("udn", device.getIdentity().getUdn().toString());

                // Model URL may be null in some cases!
                if (device.getDetails().getModelDetails().getModelURI() != null) hashDataDevice.put("modelURL", device.getDetails().getModelDetails().getModelURI().toString());

                hashDataDevice.put("friendlyName", device.getDetails().getFriendlyName());
                hashDataDevice.put("modelName", device.getDetails().getModelDetails().getModelName());

                // Try to get the BaseURL
                RemoteDeviceIdentity mediaDevice = (RemoteDeviceIdentity)device.getIdentity();
                if (mediaDevice.getDescriptorURL() != null) {
                    hashDataDevice.put("baseURL", mediaDevice.getDescriptorURL().toString());

                } else if (device.getDetails().getBaseURL() != null) {
                    hashDataDevice.put("baseURL", device.getDetails().getBaseURL().toString());

                } else {
                    hashDataDevice.put("baseURL", "");
                }

                // Add device !
                upnpDevices.put((String)hashDataDevice.get("udn"), hashDataDevice);

                IHUtils.logDebug(TAG, "UPNP Device discovered : " + device.toString());

            } catch (Exception e) {
                IHUtils.logWarning(TAG, "Could not add discovered UPNP device " + device.toString());
            }
        }

        /**
         * Only logs; a removed device keeps its entry in upnpDevices.
         */
        public void deviceRemoved(final org.fourthline.cling.model.meta.Device device) {
            IHUtils.logDebug(TAG, "Device removed");
        }

    }
}
