package com.galnono.common.connectors;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.KoubachiPrefsFragment;
import com.galnono.common.conf.KoubachiWizardActivity;
import com.galnono.common.connectors.interfaces.ICustomActionHandler;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.connectors.koubachi.KoubachiDataPoint;
import com.galnono.common.connectors.koubachi.KoubachiDevice;
import com.galnono.common.connectors.koubachi.KoubachiDevicesList;
import com.galnono.common.connectors.koubachi.KoubachiPlant;
import com.galnono.common.connectors.koubachi.KoubachiPlantsList;
import com.galnono.common.connectors.koubachi.KoubachiReadings;
import com.galnono.common.connectors.koubachi.KoubachiUser;
import com.galnono.common.devices.DevPlant;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Koubachi Connector.
 */
public class IHConn_Koubachi extends IHConnector implements ICustomActionHandler, IGraphableHandler {
  /** Connector name. */
  public static final String CONN_NAME = "Koubachi";

  /** Connector short name. */
  public static final String CONN_SHORTNAME = "KO";

  /** Message to help to connect */
  public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_koubachi_description;

  /** Wizard for this connector. */
  public static final Class<?> CONN_WIZARD = KoubachiWizardActivity.class;

  /** Default connector icon */
  public static int CONN_ICON = AppResources.DrawableRes.system_koubachi;

  /** Associated preference layout resource ID */
  public static int CONN_PREFRESOURCE = AppResources.LayoutIds.prefs_koubachi;

  /** Tag for debugging. */
  private final static String TAG = "IH_Conn_Koubachi";

  /** Koubachi user id */
  private String koId;

  /** Koubachi user credentials */
  private String koCreds;

  /** Refresh rate in milliseconds */
  private int refreshRate;

  /** Flag to show devices with no room */
  private boolean koShowNoroom;

  /** KoubachiAPI key */
  private static final String koKey = "YOUR_KOUBACHI_APP_KEY";

  /** JSON PlantsList. */
  private KoubachiPlantsList plantsList = null;

  private String strPlantsList = null; /* A copy of the JSON string */

  /** Refresh objects. */
  private Handler mRefreshHandler = null;

  /** Force a full data reload on next devices load */
  private boolean mForceFullDataReload = false;

  /**
   * Constructor.
   *
   * @param ihm
   *          Main activity.
   */
  public IHConn_Koubachi(IHMain ihm, String uniqueID) {
    // The preferences file is keyed by mUniqueId, so it must be set by the parent constructor
    // before the settings are read below.
    super(ihm, uniqueID);

    this.prefFragmentClass = KoubachiPrefsFragment.class;

    // Read config from preferences
    SharedPreferences settings = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
    // Both credentials default to empty strings rather than null, so they can be appended to
    // request URLs without a null check.
    koCreds = settings.getString("koubachi_creds", "");
    koId = settings.getString("koubachi_id", "");
    koShowNoroom = settings.getBoolean("koubachi_shownoroom", true);
    setCommonParameters(settings);

    // Prefix used for group and device IDs
    mPrefix = CONN_SHORTNAME + "_" + koId + "_";

    // The refresh period defaults to "5 seconds". startRefresh only schedules anything when the
    // value is at least 500 ms.
    this.refreshRate = readRefreshPref(settings, "koubachi_refresh", "5 seconds");
  }

  public IHConn_Koubachi(IHMain ihm) {
    // A null unique ID is handed on to the main constructor unchanged.
    this(ihm, null);
  }

  /**
   * Load the devices associated to this connector.
   */
  @Override
  public void getDevices(boolean forceReload) throws ConnectorException {
    // Koubachi PlantsList
    if ((plantsList == null) || (forceReload) || (mForceFullDataReload)) {
      // mForceFullDataReload only triggers a reload here. getGroups ignores it.
      getPlantsList(forceReload);
    }

    // Info found ?
    if (plantsList == null) {
      // getPlantsList either leaves a list or throws, so this is reached only when the list could
      // not be built at all.
      throw new ConnectorException(this, "Koubahci : Could not get plants infos.");
    }

    // Build the devices list
    for (KoubachiPlant p : plantsList) {
      IHGroup g = null;

      // A blank location counts as no room. The group lookup below only succeeds if getGroups
      // already created that group, otherwise the plant is skipped.
      if ((p.getLocation() != null) && (!p.getLocation().trim().equals(""))) {
        g = mIHm.findGroupFromUniqueID(mPrefix + "G_" + p.getLocation());
      } else if (koShowNoroom) {
        // Devices with no room go to the default group if allowed
        g = mIHm.getOrCreateDefaultGroup();
      }

      if (g != null) {
        // This "D_" + plant id form must match the lookup in refreshDevicesStatus, or the device
        // never gets advices or sensor values.
        DevPlant d = new DevPlant(this, mPrefix + "D_" + String.valueOf(p.getId()));
        d.setSystemName(p.getName());
        d.setRawId(String.valueOf(p.getId()));

        // Description and raw plant data
        d.setDescription(p.getNote());
        // The device keeps the plant object from the current list, not a copy rebuilt on refresh.
        d.setCustomData(p);

        // Add to group
        d.addGroup(g);

        // Graphable dimensions
        d.addGraphDimension(new GraphDimension(d, 1, 14));
        // Dimensions 14, 1 and 13 are the only ones getGraphableValues maps to a reading type. A
        // new dimension needs a matching branch there.
        d.addGraphDimension(new GraphDimension(d, 1, 1));
        d.addGraphDimension(new GraphDimension(d, 1, 13));

        // Custom Actions
        d.addCustomAction(new CustomAction("water.performed", AppResources.StringRes.koubachi_action_water_performed));
        // Each action id is sent verbatim as action_type by launchCustomAction, so it must be a
        // value the Koubachi API accepts.
        d.addCustomAction(new CustomAction("mist.skipped", AppResources.StringRes.koubachi_action_mist_skipped));
        d.addCustomAction(new CustomAction("mist.performed", AppResources.StringRes.koubachi_action_mist_done));
        d.addCustomAction(new CustomAction("fertilize.skipped", AppResources.StringRes.koubachi_action_fertilize_skipped));
        d.addCustomAction(new CustomAction("fertilize.performed", AppResources.StringRes.koubachi_action_fertilize_done));
        d.addCustomAction(new CustomAction("put_into_light.performed", AppResources.StringRes.koubachi_action_put_into_light));
        d.addCustomAction(new CustomAction("put_into_shade.performed", AppResources.StringRes.koubachi_action_put_into_shade));
        d.addCustomAction(new CustomAction("heat_plant.performed", AppResources.StringRes.koubachi_action_heated));
        d.addCustomAction(new CustomAction("cool_plant.performed", AppResources.StringRes.koubachi_action_cooled));

        mIHm.addDevice(d);
      }
    }

    // This counts every device registered for this connector, including ones added by earlier
    // calls.
    setLastNbDevices(mIHm.getDevicesFromConnector(IHConn_Koubachi.this).size());
    mShouldReload = false;
  }

  /**
   * Load the groups (plant locations) associated to this connector.
   */
  @Override
  public void getGroups(boolean forceReload) throws ConnectorException {

    IHUtils.logInfo(TAG, "getGroups " + plantsList + " - " + forceReload);

    // Koubachi PlantsList
    if ((plantsList == null) || (forceReload)) {
      // Groups are built from whatever list is at hand, cached or fetched, and only when the list
      // is non-empty.
      getPlantsList(forceReload);
    }

    // Info found ?
    if ((plantsList != null) && (plantsList.size() > 0)) {
      for (KoubachiPlant p : plantsList) {
        if (p.getLocation() != null) {
          // We have a location (G_ for Group)
          String groupId = mPrefix + "G_" + p.getLocation();
          // A group is created once per distinct location, so plants that share a location share a
          // group. A whitespace-only location still gets a group here, although getDevices never
          // uses it.
          if (mIHm.findGroupFromUniqueID(groupId) == null) {
            IHUtils.logInfo(TAG, "getGroups found location '" + p.getLocation() + "'");
            IHGroup g = new IHGroup(mIHm, mPrefix + "G_" + p.getLocation(), this);
            g.setName(p.getLocation());
            this.mIHm.addGroup(g);
          }
        }
      }
    }
  }

  /**
   * Get JSON plants list.
   *
   * @return True if the list was loaded from Koubachi.
   */
  private boolean getPlantsList(boolean forceReload) throws ConnectorException {
    final ObjectMapper om = IHUtils.createJsonMapper();

    // Clearing first means that when getPlantsListImpl throws, no stale list survives from an
    // earlier load.
    plantsList = null;

    SharedPreferences settings;

    // Search for Koubachi plantsList already saved in preferences
    if (!forceReload) {
      settings = mIHm.getContext().getSharedPreferences(mUniqueId, 0);
      // The cache is read only when the reload is not forced. A corrupt cached string is logged
      // and falls through to a network fetch.
      strPlantsList = settings.getString("koubachi_plantslist", "");
      if (!strPlantsList.equals("")) {
        IHUtils.logDebug(TAG, "Getting Config from prefs...");
        try {
          plantsList = om.readValue(strPlantsList, KoubachiPlantsList.class);
        } catch (Exception e) {
          IHUtils.logError(TAG, "Error getting PlantsList from preference");
        }
      }
    }

    // Koubachi Plants
    if (plantsList == null) {
      // getPlantsListImpl never returns null on failure, it throws, so the exception reaches the
      // caller with plantsList still null.
      plantsList = getPlantsListImpl();
      if (plantsList != null) {
        // Save content in memory to avoid unuseful reload
        strPlantsList = plantsList.jsonContent;
        // The full-reload flag is cleared only by a successful network fetch, not by a cache hit.
        mForceFullDataReload = false;
        // True means fetched from Koubachi. False means taken from the stored cache.
        return true;
      }
    }

    return false;
  }

  /**
   * Get PlantsList.
   *
   * @return PlantsList object.
   */
  private KoubachiPlantsList getPlantsListImpl() throws ConnectorException {
    final ObjectMapper om = IHUtils.createJsonMapper();
    KoubachiPlantsList plantsList = null;
    IHUtils.logDebug(TAG, "Getting PlantsList...");

    try {
      String plantsListStr = sendRequestToKoubachi("plants");
      if (plantsListStr == null) {
        throw new Exception(mIHm.getContext().getString(AppResources.StringRes.error_koubachi_data));
      }
      plantsList = om.readValue(plantsListStr, KoubachiPlantsList.class);
      if (plantsList != null) {
        // The raw JSON is kept so savePrefs can store exactly what the server sent.
        plantsList.jsonContent = plantsListStr;
      }
    } catch (Exception e) {
      e.printStackTrace();
      IHUtils.logError(TAG, "Error getting plants list");
      // Any failure, a null body, an HTTP error or bad JSON, ends up as the same localized
      // ConnectorException.
      throw new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_koubachi_data));
    }

    return plantsList;
  }

  /**
   * Get Devices List.
   *
   * @return KoubachiDevicesList object.
   */
  private KoubachiDevicesList getDevicesListImpl() throws ConnectorException {
    final ObjectMapper om = IHUtils.createJsonMapper();
    KoubachiDevicesList devicesList = null;
    IHUtils.logInfo(TAG, "Getting DevicesList...");

    try {
      String devicesListStr = sendRequestToKoubachi("user/smart_devices");
      if (devicesListStr == null) {
        throw new Exception(mIHm.getContext().getString(AppResources.StringRes.error_koubachi_data));
      }
      devicesList = om.readValue(devicesListStr, KoubachiDevicesList.class);
    } catch (Exception e) {
      e.printStackTrace();
      IHUtils.logError(TAG, "Error getting devices list");
      throw new ConnectorException(this, mIHm.getContext().getString(AppResources.StringRes.error_koubachi_data));
    }

    return devicesList;
  }

  /**
   * Search and refresh the status associated to all the IHDevices.<br>
   * This method is called regularly to refresh the whole list or status.
   */
  private void refreshDevicesStatus() throws Exception {
    try {
      // Refresh all data (there are 2 calls for this one, the first one provide Advices & has the SensorID, second has the Sensors Measures)

      // Get the PlantsList & DevicesList
      KoubachiPlantsList p = getPlantsListImpl();
      // Both lists are fetched fresh on every refresh. Neither updates plantsList nor the cache
      // saved by savePrefs.
      KoubachiDevicesList d = getDevicesListImpl();

      if ((p != null) && (d != null)) {
        // Traverse all devices to see if a update can be done
        for (KoubachiPlant pl : p) {
          IHDevice iDev = this.mIHm.findDeviceFromUniqueID(mPrefix + "D_" + String.valueOf(pl.getId()));
          // Plants without a device created by getDevices are ignored until the next device load.
          if (iDev != null) {
            DevPlant dev = (DevPlant) iDev;

            // Advice
            ArrayList<DevPlant.PlantAdvice> advices = new ArrayList<DevPlant.PlantAdvice>();
            // The advice list is rebuilt from scratch each time, so pending flags that were
            // cleared on the server disappear here too.
            advices.add(dev.new PlantAdvice(6, pl.isCalibrationPending(), (pl.isCalibrationPending() ? "Calibration needed" : "Calibration OK")));
            advices.add(dev.new PlantAdvice(1, pl.isWaterPending(), pl.getWaterInstruction()));
            advices.add(dev.new PlantAdvice(2, pl.isMistPending(), pl.getMistInstruction()));
            advices.add(dev.new PlantAdvice(3, pl.isFertilizerPending(), pl.getFertilizerInstruction()));
            advices.add(dev.new PlantAdvice(4, pl.isTemperaturePending(), pl.getTemperatureInstruction()));
            advices.add(dev.new PlantAdvice(5, pl.isLightPending(), pl.getLightInstruction()));
            dev.setAdvices(advices);

            // Search for informations in the DevicesList
            KoubachiDevice kd = d.findAssociatedDevice(pl.getId());
            if (kd != null) {
              dev.setSensorAttached(kd.getMacAddress());

              // Values
              String moisture = kd.getMoisture().replaceAll("[^0-9\\.]", "");
              String temperature = kd.getTemperature().replaceAll("[^0-9\\.]", "");
              String light = kd.getLight().replaceAll("[^0-9\\.]", "");
              dev.setSensorValues(Double.valueOf(temperature), Double.valueOf(moisture), Double.valueOf(light));

              dev.setAssociatedSince(kd.getAssociatedSince());
              dev.setLastTransmission(kd.getLastTramsmission());
              dev.setNextTransmission(kd.getNextTramsmission());
            } else {
              // No device associated...
              dev.setSensorAttached(null);
              // Values are reset explicitly when the sensor is unlinked, so old readings are not
              // shown.
              dev.setSensorValues(null, null, null);
              dev.setAssociatedSince(null);
              dev.setLastTransmission(null);
              dev.setNextTransmission(null);
            }
          }
        }
      } else {
        throw new Exception(mIHm.getContext().getString(AppResources.StringRes.error_koubachi_data));
      }
    } catch (Exception e) {
      e.printStackTrace();
      IHUtils.logError(TAG, "Error getting last status");
      // Every failure is rethrown as one generic exception. The refresh runnable only sees it as a
      // false result.
      throw new Exception(mIHm.getContext().getString(AppResources.StringRes.error_koubachi_data));
    }
  }

  /**
   * Get the main name of this Connector.<br>
   * This one is not translated
   *
   * @return Main name of this Connector.
   */
  @Override
  public String getName() {
    return CONN_NAME;
  }

  /**
   * Get the short name of this Connector.
   *
   * @return Short name of this Connector.
   */
  @Override
  public String getShortName() {
    return CONN_SHORTNAME;
  }

  /**
   * Get the message to help to connect to this Connector.<br>
   * Description stored in the StringResources file.
   *
   * @return Description of this Connector, in localized string.
   */
  @Override
  public String getDescription() {
    // Connection description
    return mIHm.getContext().getString(CONN_DESCRIPTION);
  }

  /**
   * Get a Bitmap object containing a drawable picture characterizing this Connector.<br>
   * The Bitmap object is ready to be used in a view.
   *
   * @return Drawable picture characterizing this Connector, ready to be used.
   */
  @Override
  public Bitmap getIconBitmap() {
    return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
  }

  /**
   * Get the Wizard class associated to this Connector.
   *
   * @return Wizard class associated to this Connector.
   */
  @Override
  public Class<?> getWizardClass() {
    return CONN_WIZARD;
  }

  /**
   * Start the refresh timer for the devices states.
   */
  @Override
  public void startRefresh() {

    if (!mRefreshing) {
      if (mRefreshHandler == null) {
        mRefreshHandler = new Handler();
      }
      // When the rate is below 500 ms nothing is scheduled, yet mRefreshing still becomes true, so
      // a later call will not start refresh either.
      if (refreshRate >= 500) {
        // Refresh only if rate is at least 500 ms
        mRefreshHandler.postDelayed(mRefreshRunnable, 500);
      }
      mRefreshing = true;
    }
  }

  /**
   * Stop the refresh timer for the devices states.
   */
  @Override
  public void stopRefresh() {
    if ((mRefreshHandler != null) && (mRefreshRunnable != null)) {
      // Only a pending run is removed. A task already running still finishes, then skips
      // rescheduling because mRefreshing is false.
      mRefreshHandler.removeCallbacks(mRefreshRunnable);
    }
    mRefreshing = false;
  }

  /**
   * Save preferences.
   */
  @Override
  public void savePrefs() {
    super.savePrefs();

    // Persist Koubachi struct
    if ((plantsList != null) && (strPlantsList != null)) {
      SharedPreferences.Editor editor = mIHm.getContext().getSharedPreferences(mUniqueId, 0).edit();
      // The cached JSON written here is what getPlantsList reads back when the reload is not
      // forced.
      editor.putString("koubachi_plantslist", strPlantsList);
      editor.commit();
    }
  }

  /**
   * Clear the cache (PlantsList).
   */
  @Override
  public void clearCache() {
    plantsList = null;
    strPlantsList = null;
    SharedPreferences.Editor editor = mIHm.getContext().getSharedPreferences(mUniqueId, 0).edit();
    // The stored copy must be removed too, or the next unforced load would bring the old list
    // back.
    editor.remove("koubachi_plantslist");
    editor.commit();
  }

  /**
   * Runnable thread to manage the IHDevice states refresh.<br>
   */
  private Runnable mRefreshRunnable = new Runnable() {
    IHAsyncTask<Void, Void, Boolean> refreshThread = null;

    @Override
    public void run() {
      // refreshThread stays set until onPostExecute, so a refresh never overlaps a previous one.
      if (refreshThread != null) {
        IHUtils.logWarning(TAG, "Skipped refresh runnable cause already running");
      } else if (!focusCountAllowsRefresh()) {
        IHUtils.logWarning(TAG, "Skipped refresh runnable cause focusCount locks refresh");
        // While focus is locked, refresh stops completely and is not rescheduled, so startRefresh
        // must be called again.
        stopRefresh();
      } else {
        refreshThread = new IHAsyncTask<Void, Void, Boolean>() {
          @Override
          protected void onPreExecute() {
            mIHm.notifyStartAction();
          }

          @Override
          protected Boolean doInBackground(Void... arg0) {
            try {
              refreshDevicesStatus();
            } catch (Exception e) {
              IHUtils.logErrorWithThrowable(TAG, "Error refreshing devices status", e);
              return false;
            }
            return true;
          }

          @Override
          protected void onPostExecute(Boolean res) {
            mIHm.notifyEndAction(); // Hide progress bar

            if (mRefreshing) {
              // Restart after refreshRate (refresh is on)
              if (refreshRate >= 500) {
                // Refresh only if rate is at least 500 ms
                mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
              }
            }
            refreshThread = null;
          }
        };
        refreshThread.launch();
      }
    }
  };

  /**
   * Try to connect to Koubachi with specified login/password.
   *
   * @param email
   *          Koubachi email
   * @param password
   *          Koubachi password
   * @return User info.
   */
  public static KoubachiUser testConnection(String email, String password) {
    String url;
    String jsonStr;
    final ObjectMapper om = IHUtils.createJsonMapper();
    KoubachiUser u = null;

    try {
      // Email and password are URL-encoded here. Stored requests use user_credentials instead,
      // which is appended as stored.
      url = IHMain.getInstance().getInternalParam("koubachi_api") + "user?app_key=" + koKey + "&email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
      HttpGet obj = new HttpGet(url);
      jsonStr = sendRequestToKoubachi(obj);
      u = om.readValue(jsonStr, KoubachiUser.class);
    } catch (Exception e) {
      e.printStackTrace();
      IHUtils.logErrorWithThrowable(TAG, "Error trying to connect to Koubachi", e);
    }

    // Null means any failure: a bad request, a status other than 200 or unparsable JSON.
    return u;
  }

  private static String stripKoubachiUrl(String url) {
    return url.replaceFirst("email=([^&]+)", "email=XXXXX").replaceFirst("password=([^&]+)", "password=XXXXX").replaceFirst("user_credentials=([^&]+)", "user_credentials=XXXXX");
  }

  /**
   * General method : Send an HTTP GET request to Koubachi, with the user credentials.
   *
   * @param url
   *          API path, relative to the Koubachi API root.
   * @return JSON result, or null in case of problem.
   */
  private String sendRequestToKoubachi(String url) {
    String fullUrl = mIHm.getInternalParam("koubachi_api") + url;

    // Add credentials to URL
    String appendText = "app_key=" + koKey + "&user_credentials=" + koCreds;

    // A path that already has a query string gets '&', otherwise '?'. For example "plants" becomes
    // ".../v2/plants?app_key=...&user_credentials=...".
    if (fullUrl.indexOf("?") != -1) {
      fullUrl += "&" + appendText;
    } else {
      fullUrl += "?" + appendText;
    }

    IHUtils.logDebug(TAG, "Sending req koubachi " + stripKoubachiUrl(fullUrl));

    HttpGet obj;

    try {
      obj = new HttpGet(fullUrl);
    } catch (Exception e) {
      IHUtils.logWarningWithThrowable(TAG, "Error talking to koubachi", e);
      return null;
    }

    // A URL that HttpGet rejects is logged and returns null, like any other request failure.
    return sendRequestToKoubachi(obj);
  }

  /**
   * General method : Send an HTTP request to Koubachi.
   *
   * @param req
   *          Pre-built request to send.
   * @return JSON result, or null in case of problem.
   */
  private static String sendRequestToKoubachi(HttpRequestBase req) {
    String resultStr = null;
    IHHttpClient client = new IHHttpClient(20 * 1000, true);

    req.setHeader("Accept", "application/json");

    try {
      HttpResponse resp = client.execute(req);
      // Only status 200 returns a body. Every other status and every exception yields null.
      if (resp.getStatusLine().getStatusCode() == 200) {
        resultStr = EntityUtils.toString(resp.getEntity(), "UTF-8");
      } else {
        IHUtils.logWarning(TAG, "Error executing request");
      }
    } catch (Exception e) {
      e.printStackTrace();
      IHUtils.logError(TAG, "Error executing request");
    } finally {
      if (client != null) {
        // A new client is created and closed for every request, so no connection is reused between
        // calls.
        client.close();
      }
    }

    return resultStr;
  }

  @Override
  public List<Map.Entry<Long, Double>> getGraphableValues(IHDevice device, int dimens, Date dateFrom, Date dateTo) {
    final ObjectMapper om = IHUtils.createJsonMapper();
    String strDS;
    int kType = 0;

    // Map the graph dimension to a Koubachi reading type
    if (dimens == 14) {
      // A dimension not listed here leaves kType at 0.
      kType = 12;
    } else if (dimens == 1) {
      kType = 7;
    } else if (dimens == 13) {
      kType = 8;
    }

    List<Map.Entry<Long, Double>> res = null;
    try {
      String url = "plants/" + device.getRawId() + "/readings";
      // 691200 s is 8 × 86400 s. Times 1000 gives 691,200,000 ms, which still fits in an int.
      if (dateFrom.getTime() > (new Date().getTime() - (691200 * 1000))) {
        // Start date within the last 8 days : recent readings are enough
        url += "?only_recent_readings=true";
      }
      strDS = sendRequestToKoubachi(url);

      // Build object from JSON explanations
      KoubachiReadings kReadings = om.readValue(strDS, KoubachiReadings.class);

      if (kReadings != null) {
        // Search pairs to return accordingly
        ArrayList<KoubachiDataPoint> kDPoints = kReadings.getDataPoints(kType);

        if (kDPoints != null) {
          res = new ArrayList<Map.Entry<Long, Double>>();
          for (KoubachiDataPoint kP : kDPoints) {
            Double value = kP.getValue();
            if (dimens == 1) {
              // Offset applied to readings of this dimension
              value -= 273.15;
            }
            res.add(new AbstractMap.SimpleEntry<Long, Double>(kP.getTime(), value));
          }
        }
      }
    } catch (Exception e) {
      IHUtils.logErrorWithThrowable(TAG, "Error parsing KoubachiReadings data", e);
    }

    // Null means failure or no readings. An empty list means readings exist but none of this type.
    return res;
  }

  @Override
  public boolean launchCustomAction(IHDevice device, CustomAction action) {
    new IHAsyncTask<Object, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Object... arg) {
        IHDevice d = (IHDevice) arg[0];
        CustomAction a = (CustomAction) arg[1];
        String jsonStr = null;

        // The plant raw id comes from setRawId in getDevices.
        HttpPut obj = new HttpPut(mIHm.getInternalParam("koubachi_api") + "plants/" + d.getRawId() + "/tasks?app_key=" + koKey + "&user_credentials=" + koCreds);
        obj.addHeader("Content-Type", "application/json");

        // The action id is inserted without JSON escaping, so ids must stay plain tokens like
        // those registered in getDevices.
        String json = "{\"care_action\":{\"action_type\":\"" + a.getId() + "\"}}";

        try {
          obj.setEntity(new StringEntity(json));
          jsonStr = sendRequestToKoubachi(obj);
        } catch (Exception e) {
          e.printStackTrace();
          IHUtils.logErrorWithThrowable(TAG, "Issue sending action to Koubachi", e);
        }

        return (jsonStr != null);
      }
    }.launch(device, action);

    // Always reports success at once. The result of the PUT is only logged and never reaches the
    // caller.
    return true;
  }
}
