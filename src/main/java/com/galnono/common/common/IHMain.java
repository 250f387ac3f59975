/*
 * Keeps the configured systems with their groups and devices, and runs their life cycle.
 * performIHMainReload builds the connectors from the comma list pref_connectors.
 * performConnectorsReload then lets each connector fill in its groups and devices.
 * start/stopRefreshConnectors run every connector's refresh, together with a check that the main
 * handler reposts every few seconds. Activities report their resume and pause, so the current one
 * receives progress counts, network changes and reload requests (through mRefreshNeededHdl).
 * Settings live in the default SharedPreferences and in one private preferences file per system
 * id. A dirty flag, or a pref_connectors string that differs from the one loaded, makes
 * shouldReloadIHMain ask for a rebuild.
 */
package com.galnono.common.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Base64;

import com.galnono.common.AppInfo;
import com.galnono.common.AppParameters;
import com.galnono.common.ConfigInfo;
import com.galnono.common.DetailedHAActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.ExecuteShortcutActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.api.IHActionService;
import com.galnono.common.api.objects.SwaggerResources;
import com.galnono.common.common.serializable.HAPIInitialConfResponse;
import com.galnono.common.conf.icons.DefaultIconsTable;
import com.galnono.common.conf.icons.DefaultIconsTableOld;
import com.galnono.common.connectors.ConnectorError;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.connectors.ConnectorException;
import com.galnono.common.connectors.IHConn_Demo;
import com.galnono.common.connectors.IHConn_FlexFitbitJS;
import com.galnono.common.connectors.IHConn_FlowerPowerJS;
import com.galnono.common.connectors.IHConn_HC2;
import com.galnono.common.connectors.IHConn_HUE;
import com.galnono.common.connectors.IHConn_HarmonyJS;
import com.galnono.common.connectors.IHConn_IPCam;
import com.galnono.common.connectors.IHConn_IPX800;
import com.galnono.common.connectors.IHConn_IPX800v4;
import com.galnono.common.connectors.IHConn_ISS;
import com.galnono.common.connectors.IHConn_JawboneJS;
import com.galnono.common.connectors.IHConn_KodiJS;
import com.galnono.common.connectors.IHConn_Koubachi;
import com.galnono.common.connectors.IHConn_LegrandEcoCJS;
import com.galnono.common.connectors.IHConn_LifxJS;
import com.galnono.common.connectors.IHConn_LightManager;
import com.galnono.common.connectors.IHConn_MusaicJS;
import com.galnono.common.connectors.IHConn_MyFox;
import com.galnono.common.connectors.IHConn_MyfoxSecurityJS;
import com.galnono.common.connectors.IHConn_NestJS;
import com.galnono.common.connectors.IHConn_Netatmo;
import com.galnono.common.connectors.IHConn_NetatmoTherm;
import com.galnono.common.connectors.IHConn_NexusBridge;
import com.galnono.common.connectors.IHConn_NexusNero;
import com.galnono.common.connectors.IHConn_QivivoJS;
import com.galnono.common.connectors.IHConn_SBSJS;
import com.galnono.common.connectors.IHConn_SmartThingsJS;
import com.galnono.common.connectors.IHConn_SonosJS;
import com.galnono.common.connectors.IHConn_TellStickJS;
import com.galnono.common.connectors.IHConn_UbiwizzJS;
import com.galnono.common.connectors.IHConn_Ucontrol;
import com.galnono.common.connectors.IHConn_Vera;
import com.galnono.common.connectors.IHConn_VeraUI6;
import com.galnono.common.connectors.IHConn_WinkJS;
import com.galnono.common.connectors.IHConn_WithingsJS;
import com.galnono.common.connectors.IHConn_WizzConso;
import com.galnono.common.connectors.IHConn_XEcoDevices;
import com.galnono.common.connectors.IHConn_XeeJS;
import com.galnono.common.connectors.IHConn_YeeLightJS;
import com.galnono.common.connectors.IHConn_ZNXT;
import com.galnono.common.connectors.IHConn_ZWayJS;
import com.galnono.common.connectors.IHConn_ZiBase;
import com.galnono.common.connectors.IHConn_ZiHomeJS;
import com.galnono.common.connectors.IHConn_Zipabox;
import com.galnono.common.connectors.IHConn_ctrlable;
import com.galnono.common.connectors.IHConn_ctrlableUI6;
import com.galnono.common.connectors.IHConn_eedomus;
import com.galnono.common.connectors.IHConn_klickH;
import com.galnono.common.connectors.A_IHConn_Javascript;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.license.LicenseManager;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.smartwatch.Sw2List;
import com.galnono.common.widgets.WidgetManager;
import com.squareup.picasso.Cache;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The program's core, one per process (held by IHApplication): the registry of the configured
 * systems (connectors), of their groups and devices, their load / reload / refresh cycle, the
 * icon set and theme in use, the current activity, NFC, the kiosk whitelist, the HTTP API server
 * and the installer-cloud (HAPI) calls.
 */
public class IHMain {
    private static final String TAG = "IH_Main";

    /** Group every favourite device also belongs to (IHDevice.setFavorite). */
    public static final String FAVORITES_GROUP_ID = "IH_1_G_1";
    /** Group of the devices a connector puts in no room. */
    public static final String DEFAULT_GROUP_ID = "IH_1_G_0";

    /** Default-prefs flag: the settings changed, IHMain must be rebuilt (setPrefsDirty). */
    private static final String PREF_DIRTY = "IHMAIN_PREFS_DIRTY";
    /** Default-prefs key of the host of the installer cloud (HAPI). */
    public static final String PREF_HAPI_HOST = "HAPI_HOSTNAME";
    public static final String DEFAULT_HAPI_HOST = "hapi.app.example";

    /** Period of the check that asks the current activity for a reload and updates the network state. */
    private static final int RELOAD_CHECK_PERIOD = 5000;

    /**
     * Set as the first step of the constructor, so getInstance() returns the most recently built
     * IHMain, or null before any is built. Static helpers such as iconOf read it to find the
     * current icon table.
     */
    private static IHMain sInstance = null;

    //// Icons ////
    /** Icon index -> drawable of each of its 3 states, in the current icon set. */
    public static Map<Integer, int[]> defaultListIcons = new LinkedHashMap<Integer, int[]>();
    /**
     * Same layout as defaultListIcons, for the dashboard. setIconSet replaces both maps with new
     * ones instead of editing them in place.
     */
    public static Map<Integer, int[]> defaultDashIcons = new LinkedHashMap<Integer, int[]>();
    /**
     * Static list of the names setIconSet accepts. The constructor resets it to DEFAULT alone, so
     * any other name falls back to DEFAULT unless more names are added.
     */
    public static List<String> availableIconsets = new ArrayList<String>();
    /**
     * setIconSet collects icon indexes from the DefaultIcon fields of this table, and iconOf takes
     * the generic icon from it.
     */
    public DefaultIconsTable mCurIcons;
    /**
     * Loaded from CUSTOMICONS_HQ by readDisplayPrefs, at construction and at each reload.
     */
    public boolean isCustomIconsHighQuality = false;

    //// Theme ////
    public ThemeDark mCurTheme;

    //// Run info (first run, what's new) ////
    public final RunInfo appContext;
    /**
     * The same object as appContext under a second name; both run the version checks of RunInfo.
     */
    public final RunInfo cl;

    //// Registry ////
    /** Connector classes by their short name (CONN_SHORTNAME). */
    public Map<String, Class<?>> mCONN_CLASSES = new LinkedHashMap<String, Class<?>>();
    /**
     * Locked by synchronizing on the list itself. Code that calls into connectors for long, such
     * as performConnectorsReload, copies it first.
     */
    private final ArrayList<IHConnector> mConnectors = new ArrayList<IHConnector>();
    /**
     * A synchronized list: single calls are atomic, but iterating it needs the list's lock, which
     * the loops in this class take.
     */
    private final List<IHDevice> mDevices = Collections.synchronizedList(new ArrayList<IHDevice>());
    /**
     * Same locking rule as mDevices. After a reload the favourites group is added first, before
     * any connector can add its own groups.
     */
    private final List<IHGroup> mGroups = Collections.synchronizedList(new ArrayList<IHGroup>());
    /** pref_connectors as it was at the last load. */
    private String mLoadedConnectorsPref = null;

    //// State ////
    private final Context mContext;
    /**
     * Posts to the main thread: it runs mReloadCheck and the progress notifications that come from
     * worker threads.
     */
    private final Handler mMainHandler;
    /**
     * Replaced rather than resized when the threading level changes; null while no size is set.
     */
    public ThreadPoolExecutor mIhExecutor = null;
    /**
     * Set by the screen in front. mReloadCheck sends it the empty message 0 when an activated
     * connector wants a reload.
     */
    public Handler mRefreshNeededHdl = null;
    /** 0 = no network, 1 = local network, 2 = remote. */
    public int mCurConnState = 0;
    /** Set when the free version's limit of systems left some out at the last load. */
    public boolean didLimit = false;
    /**
     * Loaded from CONFIRM_SCENE by readDisplayPrefs.
     */
    public boolean mConfirmScene = false;
    private boolean mShowDetailsPopup = true;
    /**
     * Guards mReloadCheck: once stopRefreshConnectors clears it, a check that still runs returns
     * without posting itself again.
     */
    private boolean mRefreshStarted = false;

    /**
     * Kept so that an NFC group action can move its pager.
     */
    public DetailedHAActivity mDetailedHAActivity = null;
    /**
     * Receives the in-progress action counts and the network state changes; it is set by the
     * activity itself.
     */
    private IHDevActivity mCurIHDevActivity = null;
    /**
     * The activity that was resumed last, cleared when that same activity pauses; null while no
     * activity is in front.
     */
    private Activity mCurActivity = null;

    /**
     * Null when the device has no NFC or when the lookup failed.
     */
    public NfcAdapter mNfcAdapter = null;
    public String mNfcAction = null;

    /**
     * Drawables by key, in a synchronized map; emptied at each performIHMainReload.
     */
    public Map<String, Drawable> imgCache = Collections.synchronizedMap(new HashMap<String, Drawable>());
    public ArrayList<Sw2List> sw2lists = new ArrayList<Sw2List>();

    /**
     * A synchronized set of packages kiosk mode lets stay in front besides this app. Nothing in
     * this class removes entries, so it lasts for the life of the process.
     */
    private final Set<String> mKioskWhitelist = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Both Picasso instances are built on first use by their getters and then kept for the
     * process.
     */
    private Picasso mDashIconsPicasso = null;
    private Picasso mDashPicasso = null;

    /**
     * Set while a server thread has been started and not yet stopped; the synchronized start and
     * stop methods read and write it.
     */
    private ApiHttpServer mApiServer = null;

    /**
     * Order matters. The instance is published first, so lookups through getInstance() work during
     * start-up. The thread pool comes before anything that may run tasks. mCurIcons is set before
     * setIconSet reads its fields. The API server starts last, once the registry it serves exists.
     */
    public IHMain(Context appCtx) {
        sInstance = this;
        mContext = appCtx;
        mMainHandler = new Handler(Looper.getMainLooper());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        appContext = new RunInfo(mContext);
        cl = appContext;

        // THREADING_LEVEL is a string preference; e.g. "4" gives four worker threads.
        initializeThreadPool(prefs.getString("THREADING_LEVEL", "0"));
        registerConnectorClasses();

        // Icons and theme
        mCurIcons = new DefaultIconsTableOld();
        // The list is static, so it is rebuilt here rather than appended to each time an IHMain is
        // built.
        availableIconsets.clear();
        availableIconsets.add("DEFAULT");
        setIconSet(prefs.getString("APP_ICONSET", "DEFAULT"));
        mCurTheme = createTheme(prefs.getString("APP_THEME", "DARK"));

        // Any failure while looking up the adapter counts as no NFC.
        try {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        } catch (Exception e) {
            mNfcAdapter = null;
        }

        readDisplayPrefs(prefs);

        // Starts only when enabled in the settings; startApiHTTPServer still checks the licence
        // itself.
        if (prefs.getBoolean("APIHTTPSERVER_ENABLE", false))
            startApiHTTPServer();
    }

    public static IHMain getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The worker pool IHAsyncTask uses: "0" (or anything not a number) gives the standard
     * executor, n gives a pool of n threads.
     */
    public void initializeThreadPool(String size) {
        // E.g. " 3 " trims to 3 and gives a fixed pool of three threads (core and maximum) with an
        // unbounded queue, so extra tasks wait instead of being rejected. With core equal to
        // maximum, the 30-second keep-alive never stops a thread. "abc", "0" and "-2" all leave
        // the field null.
        int n = 0;
        try {
            n = Integer.parseInt(size.trim());
        } catch (Exception e) {
            n = 0;
        }
        // The old pool is shut down only after the swap. Tasks already queued on it still finish,
        // and new tasks go to the new pool.
        ThreadPoolExecutor old = mIhExecutor;
        if (n > 0) {
            mIhExecutor = new ThreadPoolExecutor(n, n, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        } else {
            mIhExecutor = null;
        }
        if (old != null)
            old.shutdown();
        IHUtils.logDebug(TAG, "Thread pool size " + n);
    }

    /**
     * Called at construction and at each performIHMainReload, so changed display settings take
     * effect at the next rebuild.
     */
    private void readDisplayPrefs(SharedPreferences prefs) {
        mConfirmScene = prefs.getBoolean("CONFIRM_SCENE", false);
        mShowDetailsPopup = prefs.getBoolean("DEVICE_DETAILS_POPUP", true);
        isCustomIconsHighQuality = prefs.getBoolean("CUSTOMICONS_HQ", false);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // First run and "what's new"
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * What the program knows of its past runs: the version seen at the last run. `appContext`
     * answers "first run ever", `cl` (the same object) drives the what's-new (changelog) popup of
     * IHDevActivity: checkLicense() = first run ever (nothing new to show; the version is noted),
     * resetChecker() = a newer version than the one last seen, getLicenseStatus() = the changelog
     * dialog, isRevalidationDue() = notes the version as seen.
     */
    public static class RunInfo {
        /**
         * Version code of the last run. Absent (read as -1) means no version was ever noted, which
         * isFirstRun treats as a first run.
         */
        private static final String PREF_LASTVERSION = "IH_LAST_VERSIONCODE";
        private Context context;

        RunInfo(Context c) {
            context = c;
        }

        /**
         * Read through the application context, so the same default preferences are reached
         * whatever context was set.
         */
        private SharedPreferences prefs() {
            return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }

        public RunInfo getInstance() {
            return this;
        }

        /**
         * Lets an activity become the context, which getLicenseStatus needs to call back
         * onChangeLogShown.
         */
        public void setContext(Context c) {
            context = c;
        }

        public boolean isFirstRun() {
            return prefs().getInt(PREF_LASTVERSION, -1) == -1;
        }

        /**
         * Notes the version only on a first run, so a second call in the same run returns false.
         */
        public boolean checkLicense() {
            if (isFirstRun()) {
                markSeen();
                return true;
            }
            return false;
        }

        /**
         * Also true on a first run, since the absent value -1 differs from the current version
         * code.
         */
        public boolean resetChecker() {
            return prefs().getInt(PREF_LASTVERSION, -1) != IHUtils.getVersionCode(context);
        }

        /** Notes the current version as seen; true when it was not yet. */
        public boolean isRevalidationDue(RunInfo info) {
            // Reads before writing: calling markSeen first would make resetChecker false. The
            // version is noted on the passed info, which may be this object.
            boolean due = resetChecker();
            info.markSeen();
            return due;
        }

        private void markSeen() {
            // commit() writes synchronously, so a check later in the same run already sees the new
            // version.
            prefs().edit().putInt(PREF_LASTVERSION, IHUtils.getVersionCode(context)).commit();
        }

        /** The changelog; closing it goes on with the start chain of the activity. */
        public Dialog getLicenseStatus() {
            Dialog dlg = new AppInfo(context).getChangeLogDialog();
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Only an IHDevActivity context goes on with its start chain; with any other
                    // context, closing the dialog does nothing more.
                    if (context instanceof IHDevActivity)
                        ((IHDevActivity) context).onChangeLogShown();
                }
            });
            return dlg;
        }
    }

    /**
     * First start after installation: a demo system so that the lists show something.
     */
    public void doFirstRunOperations(Context c) {
        // The dirty flag makes shouldReloadIHMain true, so the next rebuild loads the system just
        // added.
        IHUtils.logInfo(TAG, "First run operations");
        IHUtils.ensureDefaultConnector(c, false);
        setPrefsDirty(true, c);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Icons and theme
    /////////////////////////////////////////////////////////////////////////////////////////////

    /** Drawable of icon iconIdx in state (0..2) in the list icon set. */
    public static int listIcon(int iconIdx, int state) {
        return iconOf(defaultListIcons, iconIdx, state);
    }

    /** Drawable of icon iconIdx in state (0..2) in the dashboard icon set. */
    public static int dashIcon(int iconIdx, int state) {
        return iconOf(defaultDashIcons, iconIdx, state);
    }

    /**
     * Lookup order: the index's own states, then the generic icon in the same table (its list or
     * dash index, chosen by which map was passed), then the launcher icon. The state is clamped:
     * state 5 on a 3-entry array gives entry 2, and -1 gives entry 0. Without an instance or icon
     * table, the generic lookup uses index 0.
     */
    private static int iconOf(Map<Integer, int[]> table, int iconIdx, int state) {
        int[] states = table.get(iconIdx);
        if (states == null) {
            // Unknown index: the generic icon
            states = table.get(sInstance != null && sInstance.mCurIcons != null && sInstance.mCurIcons.DEV_GENERIC != null
                    ? (table == defaultListIcons ? sInstance.mCurIcons.DEV_GENERIC.list : sInstance.mCurIcons.DEV_GENERIC.dash) : 0);
            if (states == null)
                return R.drawable.ic_launcher;
        }
        if (state < 0)
            state = 0;
        if (state >= states.length)
            state = states.length - 1;
        return states[state];
    }

    /**
     * Loads the icon set: the icon indexes are those the default icons table uses; the drawables
     * are named iconset_<set>_<list|dash>_<index>_<state>, a state the set lacks shows the one
     * before.
     */
    public void setIconSet(String name) {
        // A null or unknown name becomes DEFAULT, and that accepted name is what gets saved.
        if (name == null || !availableIconsets.contains(name))
            name = "DEFAULT";
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("APP_ICONSET", name).commit();

        // TreeSets keep an index shared by several icons only once and keep the indexes ascending.
        // That becomes the insertion order of the LinkedHashMaps built below.
        TreeSet<Integer> listIdx = new TreeSet<Integer>();
        TreeSet<Integer> dashIdx = new TreeSet<Integer>();
        // Reflection over every field of type DefaultIcon, read from mCurIcons, so the index sets
        // are whatever those fields hold. A field that can't be read is logged and skipped, and a
        // null field adds nothing.
        for (Field f : DefaultIconsTable.class.getDeclaredFields()) {
            if (f.getType() != DefaultIconsTable.DefaultIcon.class)
                continue;
            try {
                DefaultIconsTable.DefaultIcon ic = (DefaultIconsTable.DefaultIcon) f.get(mCurIcons);
                if (ic != null) {
                    listIdx.add(ic.list);
                    dashIdx.add(ic.dash);
                }
            } catch (Exception e) {
                IHUtils.logWarningWithThrowable(TAG, "Could not read icon " + f.getName(), e);
            }
        }
        defaultListIcons = buildIconTable(name, "list", listIdx);
        defaultDashIcons = buildIconTable(name, "dash", dashIdx);
    }

    /**
     * For each state, tries the set's own drawable, then the default set's, then the previous
     * state's id, then the launcher icon for state 0. E.g. set "Blue", list index 7, state 1:
     * iconset_blue_list_7_1 is tried, then iconset_default_list_7_1, and if both are missing state
     * 1 takes state 0's id.
     */
    private Map<Integer, int[]> buildIconTable(String set, String kind, Set<Integer> indexes) {
        Map<Integer, int[]> table = new LinkedHashMap<Integer, int[]>();
        String setName = set.toLowerCase();
        for (Integer idx : indexes) {
            int[] states = new int[3];
            for (int s = 0; s < 3; s++) {
                int id = IHUtils.getDrawableResId(mContext, "iconset_" + setName + "_" + kind + "_" + idx + "_" + s);
                // For the default set the first lookup already was the default name, so it is not
                // tried twice.
                if (id == 0 && !setName.equals("default"))
                    id = IHUtils.getDrawableResId(mContext, "iconset_default_" + kind + "_" + idx + "_" + s);
                if (id == 0)
                    id = (s > 0) ? states[s - 1] : R.drawable.ic_launcher;
                states[s] = id;
            }
            table.put(idx, states);
        }
        return table;
    }

    /**
     * Any other name, null included, gives ThemeDark; every other theme here is returned as a
     * ThemeDark.
     */
    private ThemeDark createTheme(String name) {
        if ("LIGHT".equals(name))
            return new ThemeLight(mContext);
        if ("DARK2".equals(name))
            return new ThemeDark2(mContext);
        if ("TRANSPARENT".equals(name))
            return new ThemeTransparent(mContext);
        return new ThemeDark(mContext);
    }

    /**
     * A separate instance with a memory LRU cache that Picasso sizes from the context, for icons
     * that are drawn again and again.
     */
    public Picasso getDashIconsPicassoDownloader() {
        if (mDashIconsPicasso == null) {
            mDashIconsPicasso = new Picasso.Builder(mContext).memoryCache(new LruCache(mContext)).build();
        }
        return mDashIconsPicasso;
    }

    public Picasso getDashPicassoDownloader() {
        if (mDashPicasso == null) {
            // Camera snapshots: never served from memory; the URL carries the request headers as
            // "::HDR::name=value" parts and the camera's login as its user info (HTTP Basic).
            UrlConnectionDownloader downloader = new UrlConnectionDownloader(mContext) {
                @Override
                protected HttpURLConnection openConnection(Uri uri) throws IOException {
                    String[] parts = uri.toString().split("::HDR::");
                    HttpURLConnection conn = super.openConnection(Uri.parse(parts[0]));
                    for (int i = 1; i < parts.length; i++) {
                        String[] hdr = parts[i].split("=", 2);
                        conn.setRequestProperty(URLDecoder.decode(hdr[0], "UTF-8"),
                                hdr.length > 1 ? URLDecoder.decode(hdr[1], "UTF-8") : "");
                    }
                    // User info is taken from the URL that was actually opened. Splitting happens
                    // before decoding, so an encoded ':' in the user name survives, and a missing
                    // password becomes empty. NO_WRAP keeps the header value on one line.
                    String userInfo = conn.getURL().getUserInfo();
                    if (userInfo != null) {
                        String[] login = userInfo.split(":", 2);
                        String creds = URLDecoder.decode(login[0], "UTF-8") + ":"
                                + (login.length > 1 ? URLDecoder.decode(login[1], "UTF-8") : "");
                        conn.setRequestProperty("Authorization",
                                "Basic " + Base64.encodeToString(creds.getBytes("UTF-8"), Base64.NO_WRAP));
                    }
                    return conn;
                }
            };
            mDashPicasso = new Picasso.Builder(mContext).memoryCache(Cache.NONE).downloader(downloader).build();
        }
        return mDashPicasso;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Activities
    /////////////////////////////////////////////////////////////////////////////////////////////

    public Activity getCurrentActivity() {
        return mCurActivity;
    }

    public IHDevActivity getCurrentIHDevActivity() {
        return mCurIHDevActivity;
    }

    public void setCurrentIHDevActivity(IHDevActivity activity) {
        mCurIHDevActivity = activity;
    }

    public void setDetailedHAActivity(DetailedHAActivity activity) {
        mDetailedHAActivity = activity;
    }

    /**
     * Runs at every resume: the kiosk flag is recomputed from the resumed activity. While kiosk
     * mode is on the service is started each time, and a running service just gets another start
     * command.
     */
    public void activityResumed(Activity activity) {
        mCurActivity = activity;
        // The kiosk watchdog runs while kiosk mode is on; the widgets' menus read the flag
        AppParameters.kioskModeEnabled = AppParameters.isKioskMode(activity);
        if (AppParameters.kioskModeEnabled) {
            try {
                activity.startService(new Intent(activity, KioskService.class));
            } catch (Exception e) {
                IHUtils.logWarningWithThrowable(TAG, "Could not start kiosk service", e);
            }
        }
    }

    public void activityPaused(Activity activity) {
        // Only the activity that is current clears the field, so the late pause of an older
        // activity can't undo a newer resume.
        if (mCurActivity == activity)
            mCurActivity = null;
    }

    public WidgetManager getWidgetManager(Context c) {
        return WidgetManager.getWidgetManager(c);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Devices and groups
    /////////////////////////////////////////////////////////////////////////////////////////////

    public List<IHDevice> getDevices() {
        return mDevices;
    }

    /**
     * Linear scan under the list lock; the first device with an equal id wins.
     */
    public IHDevice findDeviceFromUniqueID(String uid) {
        if (uid == null)
            return null;
        synchronized (mDevices) {
            for (IHDevice dev : mDevices) {
                if (uid.equals(dev.getUniqueId()))
                    return dev;
            }
        }
        return null;
    }

    /** Adds a device; one already there under the same id is replaced. */
    public void addDevice(IHDevice dev) {
        // Replacing in place keeps the device's position, so the list order stays as it was; only
        // a new id is appended at the end.
        if (dev == null)
            return;
        synchronized (mDevices) {
            for (int i = 0; i < mDevices.size(); i++) {
                if (mDevices.get(i).getUniqueId().equals(dev.getUniqueId())) {
                    mDevices.set(i, dev);
                    return;
                }
            }
            mDevices.add(dev);
        }
    }

    /**
     * A single remove on the synchronized list, so no explicit lock is needed; the list matches
     * the device with equals().
     */
    public boolean delDevice(IHDevice dev) {
        return mDevices.remove(dev);
    }

    /**
     * Matches the connector object by identity, so devices of another instance of the same system
     * are not returned. The result is a new list the caller may change freely.
     */
    public List<IHDevice> getDevicesFromConnector(IHConnector conn) {
        List<IHDevice> ret = new ArrayList<IHDevice>();
        synchronized (mDevices) {
            for (IHDevice dev : mDevices) {
                if (dev.getConnector() == conn)
                    ret.add(dev);
            }
        }
        return ret;
    }

    /** All devices of a type (0 sensor, 1 actuator, 2 camera, 3 security, 4 scene); force includes hidden ones. */
    public List<IHDevice> getDevicesByType(int type, boolean force) {
        List<IHDevice> ret = new ArrayList<IHDevice>();
        synchronized (mDevices) {
            for (IHDevice dev : mDevices) {
                // force only skips the hidden test; the type must still match exactly.
                if (dev.getType() == type && (!dev.isHidden() || force))
                    ret.add(dev);
            }
        }
        return ret;
    }

    /** A device can be removed from its box when its connector can un-pair devices. */
    public boolean isDeviceDeletable(IHDevice dev) {
        return dev != null && dev.getConnector() instanceof IDevicePairing;
    }

    public boolean unPairDevice(IHDevice dev) {
        if (!isDeviceDeletable(dev))
            return false;
        // The device leaves the registry only when the connector reports that the un-pairing
        // succeeded.
        boolean ok = ((IDevicePairing) dev.getConnector()).unPairDevice(dev);
        if (ok)
            delDevice(dev);
        return ok;
    }

    /**
     * A device may take a custom name when it is one of the registry (the name is kept locally,
     * under <id>_CUSTOM_NAME, by the caller).
     */
    public boolean renameDeviceHandler(IHDevice dev, String newName) {
        // An identity check: a copy with the same id that is not the registered object is refused.
        // Nothing is renamed here.
        return dev != null && findDeviceFromUniqueID(dev.getUniqueId()) == dev;
    }

    /**
     * Connectors that can remove a device from their box implement this (no connector of this
     * build can, so no device is offered for un-pairing).
     */
    public interface IDevicePairing {
        boolean unPairDevice(IHDevice dev);
    }

    public List<IHGroup> getGroups() {
        return mGroups;
    }

    public IHGroup findGroupFromUniqueID(String uid) {
        if (uid == null)
            return null;
        synchronized (mGroups) {
            for (IHGroup g : mGroups) {
                if (uid.equals(g.getUniqueId()))
                    return g;
            }
        }
        return null;
    }

    /**
     * Adds a group. A group of the same id from the same connector is replaced (the connector
     * loads its groups again); one from another connector stays first, so lookups by id share it.
     */
    public void addGroup(IHGroup group) {
        if (group == null)
            return;
        synchronized (mGroups) {
            for (int i = 0; i < mGroups.size(); i++) {
                IHGroup g = mGroups.get(i);
                if (g == group)
                    return;
                // E.g. two connectors both reporting group "G1": the second is appended after the
                // first, and findGroupFromUniqueID goes on returning the first.
                if (g.getUniqueId().equals(group.getUniqueId()) && g.getConnector() == group.getConnector()) {
                    mGroups.set(i, group);
                    return;
                }
            }
            mGroups.add(group);
        }
    }

    /**
     * Holding mGroups across the lookup and the add makes check-then-create one step, so
     * concurrent callers get a single default group. The lock taken again inside
     * findGroupFromUniqueID is reentrant.
     */
    public IHGroup getOrCreateDefaultGroup() {
        synchronized (mGroups) {
            IHGroup g = findGroupFromUniqueID(DEFAULT_GROUP_ID);
            if (g == null) {
                g = new IHGroup(this, DEFAULT_GROUP_ID, null);
                g.setName(mContext.getString(R.string.ihmain_group_default));
                mGroups.add(g);
            }
            return g;
        }
    }

    /**
     * The groups the list shows: not hidden (unless "show hidden groups"), of an activated
     * system, holding at least one shown device; by name when DISPLAY_ORDER is "NAME".
     */
    public List<IHGroup> getGroupsToDisplay() {
        // Preferences are read on every call, so the list always follows the current settings.
        // findGroupFromPosition and the NFC group action rely on its indexes matching the pages
        // shown.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean showHiddenGroups = prefs.getBoolean("SHOW_HIDDEN_GROUPS", false);
        boolean showHiddenDevices = prefs.getBoolean("SHOW_HIDDEN_DEVICES", false);
        List<IHGroup> ret = new ArrayList<IHGroup>();
        synchronized (mGroups) {
            for (IHGroup g : mGroups) {
                if (g.isHidden() && !showHiddenGroups)
                    continue;
                // Groups without a connector, such as favourites and the default group, are kept
                // whether or not any system is activated.
                if (g.getConnector() != null && !g.getConnector().isActivated())
                    continue;
                // An empty group is dropped; this also hides the favourites group while it holds
                // no shown device.
                if (g.getDevices(showHiddenDevices).isEmpty())
                    continue;
                ret.add(g);
            }
        }
        if ("NAME".equals(prefs.getString("DISPLAY_ORDER", "SYSTEM"))) {
            Collections.sort(ret, new Comparator<IHGroup>() {
                @Override
                public int compare(IHGroup a, IHGroup b) {
                    // String.valueOf turns a null name into "null", so the comparison never
                    // throws.
                    return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
                }
            });
        } else {
            // Otherwise the natural order that IHGroup's compareTo defines.
            Collections.sort(ret);
        }
        return ret;
    }

    public IHGroup findGroupFromPosition(int position) {
        List<IHGroup> groups = getGroupsToDisplay();
        // Null for a position outside the displayed groups, e.g. -1 or one past the end.
        if (position < 0 || position >= groups.size())
            return null;
        return groups.get(position);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Connectors
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Every connector class, by its short name. Where a Java and a script class answer the same
     * short name (DE, ISS, NM, WZC, ZP) the Java class, the fullest, is registered.
     */
    private void registerConnectorClasses() {
        // The order of the array settles collisions, because the first class registered under a
        // short name is kept.
        Class<?>[] classes = new Class<?>[] {
                IHConn_Demo.class, IHConn_IPCam.class, IHConn_IPX800.class, IHConn_IPX800v4.class,
                IHConn_LightManager.class, IHConn_XEcoDevices.class, IHConn_WizzConso.class,
                IHConn_HC2.class, IHConn_HUE.class, IHConn_ISS.class,
                IHConn_Vera.class, IHConn_NexusBridge.class, IHConn_ctrlable.class,
                IHConn_VeraUI6.class, IHConn_Ucontrol.class, IHConn_klickH.class, IHConn_ZNXT.class,
                IHConn_ctrlableUI6.class, IHConn_NexusNero.class,
                IHConn_ZiBase.class, IHConn_eedomus.class, IHConn_Zipabox.class, IHConn_Koubachi.class,
                IHConn_MyFox.class, IHConn_Netatmo.class, IHConn_NetatmoTherm.class,
                IHConn_FlexFitbitJS.class, IHConn_FlowerPowerJS.class, IHConn_HarmonyJS.class,
                IHConn_JawboneJS.class, IHConn_KodiJS.class, IHConn_LegrandEcoCJS.class, IHConn_LifxJS.class,
                IHConn_MusaicJS.class, IHConn_MyfoxSecurityJS.class, IHConn_NestJS.class, IHConn_QivivoJS.class,
                IHConn_SBSJS.class, IHConn_SmartThingsJS.class, IHConn_SonosJS.class, IHConn_TellStickJS.class,
                IHConn_UbiwizzJS.class, IHConn_WinkJS.class, IHConn_WithingsJS.class, IHConn_XeeJS.class,
                IHConn_YeeLightJS.class, IHConn_ZWayJS.class, IHConn_ZiHomeJS.class
        };
        for (Class<?> cls : classes) {
            String sn = shortNameOf(cls);
            if (sn == null) {
                IHUtils.logWarning(TAG, "No short name for " + cls.getSimpleName());
                continue;
            }
            // Later classes with a short name that is already taken are dropped without a log
            // line.
            if (!mCONN_CLASSES.containsKey(sn))
                mCONN_CLASSES.put(sn, cls);
        }
    }

    /**
     * Reads the public static CONN_SHORTNAME. A class without it, or whose value isn't a String,
     * gives null and is skipped by the caller.
     */
    private static String shortNameOf(Class<?> cls) {
        try {
            return (String) cls.getField("CONN_SHORTNAME").get(null);
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList<IHConnector> getIHConnectors() {
        return mConnectors;
    }

    /** The kinds of systems the user can add (those with a wizard; a script kind with its script), by name. */
    public LinkedList<Class<? extends IHConnector>> getConnectorsToDisplay() {
        // Keys come straight from mCONN_CLASSES, so isConnectorInvisible passes for each of them.
        // The tests that filter are a non-null CONN_WIZARD and, for script kinds, a configuration.
        LinkedList<Class<? extends IHConnector>> ret = new LinkedList<Class<? extends IHConnector>>();
        for (Map.Entry<String, Class<?>> e : mCONN_CLASSES.entrySet()) {
            if (isConnectorInvisible(e.getKey()))
                continue;
            // For script kinds a throwaway instance is built only to ask for its configuration.
            // Any reflection or constructor failure drops the kind as well.
            try {
                if (e.getValue().getField("CONN_WIZARD").get(null) == null)
                    continue;
                // A script kind whose script is not shipped has no configuration: not offered
                if (A_IHConn_Javascript.class.isAssignableFrom(e.getValue()) && ((A_IHConn_Javascript) e.getValue()
                        .getConstructor(IHMain.class).newInstance(this)).getConfiguration() == null)
                    continue;
            } catch (Exception ex) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends IHConnector> cls = (Class<? extends IHConnector>) e.getValue();
            ret.add(cls);
        }
        Collections.sort(ret, new Comparator<Class<? extends IHConnector>>() {
            @Override
            public int compare(Class<? extends IHConnector> a, Class<? extends IHConnector> b) {
                // By CONN_NAME, ignoring case, with the simple class name used when the field
                // can't be read.
                return connName(a).compareToIgnoreCase(connName(b));
            }
        });
        return ret;
    }

    private static String connName(Class<?> cls) {
        try {
            return String.valueOf(cls.getField("CONN_NAME").get(null));
        } catch (Exception e) {
            return cls.getSimpleName();
        }
    }

    /** A system of a kind this build has no class for is not shown. */
    public boolean isConnectorInvisible(String shortName) {
        return shortName == null || !mCONN_CLASSES.containsKey(shortName);
    }

    /** Systems the installer configured (managed configuration) can't be deleted by the user. */
    public boolean isConnectorDeletable(String shortName) {
        return !IHUtils.isManagedBuild(mContext) && !AppParameters.isConfigLocked(mContext);
    }

    /**
     * Counts only activated connectors; prepareAddConnector compares this count with the licence
     * limit.
     */
    public int getActiveConnectorsCount() {
        int n = 0;
        synchronized (mConnectors) {
            for (IHConnector c : mConnectors) {
                if (c.isActivated())
                    n++;
            }
        }
        return n;
    }

    /**
     * E.g. " A, ,B,A" gives [A, B]: blank entries are dropped, spaces trimmed, and a repeated id
     * is kept once, at its first place.
     */
    private List<String> getConfConnectorIds() {
        String conns = PreferenceManager.getDefaultSharedPreferences(mContext).getString("pref_connectors", "");
        List<String> ret = new ArrayList<String>();
        for (String id : conns.split(",")) {
            if (!id.trim().equals("") && !ret.contains(id.trim()))
                ret.add(id.trim());
        }
        return ret;
    }

    public int getConfConnectorNumber() {
        return getConfConnectorIds().size();
    }

    /** The kinds of the configured systems, e.g. "DE,HC". */
    public String getConfConnectorStr() {
        // Each kind is kept once, in first-seen order: ids of kinds DE, HC and DE give "DE,HC".
        // Ids without a code are skipped.
        LinkedHashSet<String> codes = new LinkedHashSet<String>();
        for (String id : getConfConnectorIds()) {
            String code = IHUtils.getConnectorCode(id);
            if (code != null)
                codes.add(code);
        }
        StringBuilder sb = new StringBuilder();
        for (String c : codes) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Before the wizard of a new system starts: the free version's limit of systems applies.
     */
    public boolean prepareAddConnector(Context c, Class<?> cls) {
        // getLicenseStatus() is read as the number of systems allowed: with n active systems,
        // adding is refused once n reaches that value.
        if (getActiveConnectorsCount() >= LicenseManager.getInstance().getLicenseStatus()) {
            new LiteVersionDialog(c, R.string.liteversion_nbconn).show();
            return false;
        }
        return true;
    }

    /** Removes a system: its connector, devices, groups, settings file and its place in pref_connectors. */
    public void deleteSystem(String systemId) {
        // The connector is taken out of the list under its lock, but deleted and emptied after the
        // lock is released, so deleteConnector doesn't hold up other users of mConnectors.
        IHConnector conn = null;
        synchronized (mConnectors) {
            for (IHConnector c : mConnectors) {
                if (systemId.equals(c.getUniqueId()))
                    conn = c;
            }
            if (conn != null)
                mConnectors.remove(conn);
        }
        if (conn != null) {
            try {
                conn.deleteConnector();
            } catch (Exception e) {
                IHUtils.logWarningWithThrowable(TAG, "Error deleting connector " + systemId, e);
            }
            removeConnectorContent(conn);
        }

        // pref_connectors is rewritten even when no connector was loaded for this id. A system
        // skipped at load, e.g. beyond the limit of systems, can still be deleted.
        List<String> ids = getConfConnectorIds();
        ids.remove(systemId);
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(id);
        }
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("pref_connectors", sb.toString()).commit();
        // Each system keeps its own settings in a private preferences file named by its id.
        // Clearing it means a later system with the same id doesn't inherit them.
        mContext.getSharedPreferences(systemId, Context.MODE_PRIVATE).edit().clear().commit();
        setPrefsDirty(true, mContext);
    }

    private void removeConnectorContent(IHConnector conn) {
        synchronized (mDevices) {
            // getDevicesFromConnector returns a new list, so removing from mDevices while walking
            // it is allowed. The outer lock makes the lookup and the removals one step for other
            // users of the list.
            for (IHDevice d : getDevicesFromConnector(conn))
                mDevices.remove(d);
        }
        // Its groups go too, unless devices of other connectors are in them
        synchronized (mGroups) {
            // Walks a copy, so groups can be removed from mGroups inside the loop.
            for (IHGroup g : new ArrayList<IHGroup>(mGroups)) {
                if (g.getConnector() == conn && g.getDevices(true).isEmpty())
                    mGroups.remove(g);
            }
        }
    }

    /**
     * Keys and endpoints of the outside services the connectors sign in to. A value set in the
     * settings (key INTERNAL_<name>) wins; else the service's public endpoint where one is known.
     */
    public String getInternalParam(String key) {
        if (key == null)
            return null;
        // An empty setting counts as unset. Between the setting and the built-in endpoints, a
        // string resource named internal_<key> is tried. A key none of the three knows gives null.
        String v = PreferenceManager.getDefaultSharedPreferences(mContext).getString("INTERNAL_" + key, null);
        if (v != null && !v.equals(""))
            return v;
        int resId = mContext.getResources().getIdentifier("internal_" + key, "string", mContext.getPackageName());
        if (resId != 0)
            return mContext.getString(resId);
        if (key.equals("netatmo_token_uri"))
            return "https://api.netatmo.net/oauth2/token";
        if (key.equals("myfox_token_uri"))
            return "https://api.myfox.me/oauth2/token";
        if (key.equals("myfox_api"))
            return "https://api.myfox.me/v2";
        if (key.equals("netatmo_api"))
            return "https://api.netatmo.net/api/";
        if (key.equals("koubachi_api"))
            return "https://api.koubachi.com/v2/";
        if (key.equals("smartthings_api"))
            return "https://api.smartthings.com/v1";
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Load / reload / refresh
    /////////////////////////////////////////////////////////////////////////////////////////////

    /** Marks the settings as changed: IHMain is rebuilt at the next resume. */
    public static void setPrefsDirty(boolean dirty, Context c) {
        // Static, so any screen can set the flag with its own context; commit() writes
        // synchronously, so a check right after sees it.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(PREF_DIRTY, dirty).commit();
    }

    /**
     * True when the flag is set, before the first load (mLoadedConnectorsPref is null), or when
     * pref_connectors differs from the string loaded, e.g. after a system id was added. Nothing in
     * this class clears the flag; setPrefsDirty(false, c) does.
     */
    public boolean shouldReloadIHMain() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.getBoolean(PREF_DIRTY, false))
            return true;
        return mLoadedConnectorsPref == null || !mLoadedConnectorsPref.equals(prefs.getString("pref_connectors", ""));
    }

    /**
     * Checked by mReloadCheck every period; a deactivated connector never asks for a reload.
     */
    public boolean shouldReloadConnectors() {
        synchronized (mConnectors) {
            for (IHConnector c : mConnectors) {
                if (c.isActivated() && c.shouldReload())
                    return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the registry from the settings: the connectors of pref_connectors (within the free
     * version's limit of systems), the favourites group; the devices come with
     * performConnectorsReload.
     */
    public void performIHMainReload() {
        // Order matters. Refreshes stop before anything is cleared. The old connectors save their
        // settings before they are dropped. The lists are emptied and the favourites group is
        // added back before any new connector is created.
        IHUtils.logInfo(TAG, "Reloading IHMain");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        stopRefreshConnectors();

        synchronized (mConnectors) {
            for (IHConnector c : mConnectors) {
                try {
                    c.savePrefs();
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error saving connector", e);
                }
            }
            mConnectors.clear();
        }
        mDevices.clear();
        mGroups.clear();
        imgCache.clear();

        readDisplayPrefs(prefs);
        mCurTheme = createTheme(prefs.getString("APP_THEME", "DARK"));

        IHGroup fav = new IHGroup(this, FAVORITES_GROUP_ID, null);
        fav.setName(mContext.getString(R.string.ihmain_group_favorites));
        mGroups.add(fav);

        String connPref = prefs.getString("pref_connectors", "");
        // Only activated systems count toward the limit, so a deactivated one is still created.
        // E.g. limit 2 and ids A, B and C, all activated: A and B load, C is skipped and didLimit
        // becomes true.
        int limit = LicenseManager.getInstance().getLicenseStatus();
        didLimit = false;
        int active = 0;
        for (String id : getConfConnectorIds()) {
            String code = IHUtils.getConnectorCode(id);
            // An id whose kind has no registered class is skipped, but it stays in
            // pref_connectors.
            Class<?> cls = (code != null) ? mCONN_CLASSES.get(code) : null;
            if (cls == null) {
                IHUtils.logWarning(TAG, "No connector class for " + id);
                continue;
            }
            boolean activated = mContext.getSharedPreferences(id, Context.MODE_PRIVATE).getBoolean("pref_activated", true);
            if (activated && active >= limit) {
                didLimit = true;
                IHUtils.logWarning(TAG, "Limit of systems reached, " + id + " not loaded");
                continue;
            }
            try {
                // Each connector class needs a public constructor taking (IHMain, String id). A
                // class without one, or a constructor that throws, is logged and left out.
                Constructor<?> ctor = cls.getConstructor(IHMain.class, String.class);
                IHConnector conn = (IHConnector) ctor.newInstance(this, id);
                synchronized (mConnectors) {
                    mConnectors.add(conn);
                }
                if (conn.isActivated())
                    active++;
            } catch (Exception e) {
                IHUtils.logErrorWithThrowable(TAG, "Could not create connector " + id, e);
            }
        }
        // Saved as read at the start of this load, so shouldReloadIHMain compares later changes
        // with it.
        mLoadedConnectorsPref = connPref;
        updateConnState();
    }

    public ConnectorErrors performConnectorsReload() {
        return performConnectorsReload(false);
    }

    /**
     * Loads the groups then the devices of each activated connector that needs it (all of them
     * when force: their caches are dropped first). Returns the errors met.
     */
    public ConnectorErrors performConnectorsReload(boolean force) {
        // Works on a copy of the connector list, so the network calls of getGroups and getDevices
        // run without holding mConnectors.
        ConnectorErrors errors = new ConnectorErrors();
        ArrayList<IHConnector> conns;
        synchronized (mConnectors) {
            conns = new ArrayList<IHConnector>(mConnectors);
        }
        for (IHConnector conn : conns) {
            if (!conn.isActivated())
                continue;
            if (!force && !conn.shouldReload())
                continue;
            try {
                if (force)
                    conn.clearCache();
                // The connector's old devices, and its groups that become empty, are removed
                // first, so what it reports now replaces them instead of piling up beside them.
                removeConnectorContent(conn);
                conn.getGroups(force);
                conn.getDevices(force);
            } catch (ConnectorException e) {
                IHUtils.logWarningWithThrowable(TAG, "Error loading " + conn.getUniqueId(), e);
                ConnectorError err = e.getConnectorError();
                if (err != null)
                    errors.add(err);
            } catch (Exception e) {
                IHUtils.logErrorWithThrowable(TAG, "Error loading " + conn.getUniqueId(), e);
                errors.add(new ConnectorError(conn.getName(), conn.getUniqueId(), conn.getInstanceName(), String.valueOf(e.getMessage())));
            }
        }
        updateConnState();
        return errors;
    }

    /**
     * Safe to call again: removeCallbacks drops a queued check before a new one is posted, so only
     * one check chain runs.
     */
    public void startRefreshConnectors() {
        synchronized (mConnectors) {
            for (IHConnector c : mConnectors) {
                if (c.isActivated()) {
                    try {
                        c.startRefresh();
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "Error starting refresh of " + c.getUniqueId(), e);
                    }
                }
            }
        }
        mRefreshStarted = true;
        mMainHandler.removeCallbacks(mReloadCheck);
        mMainHandler.postDelayed(mReloadCheck, RELOAD_CHECK_PERIOD);
    }

    /**
     * Stops the check chain and the refresh of every connector, deactivated ones included.
     */
    public void stopRefreshConnectors() {
        mRefreshStarted = false;
        mMainHandler.removeCallbacks(mReloadCheck);
        synchronized (mConnectors) {
            for (IHConnector c : mConnectors) {
                try {
                    c.stopRefresh();
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error stopping refresh of " + c.getUniqueId(), e);
                }
            }
        }
    }

    /**
     * While the refresh runs: follows the network state, and asks the current activity for a
     * reload (mRefreshNeededHdl) when a connector needs one.
     */
    private final Runnable mReloadCheck = new Runnable() {
        @Override
        public void run() {
            if (!mRefreshStarted)
                return;
            // Runs on the main thread. E.g. moving from the home Wi-Fi (state 1) to mobile data
            // (state 2) resets the connectors' local failures and tells the current activity the
            // new state.
            int old = mCurConnState;
            updateConnState();
            if (old != mCurConnState) {
                // Local <-> remote: the connectors try their local access again
                resetConnectorsLocalFails();
                if (mCurIHDevActivity != null)
                    mCurIHDevActivity.updateNetworkState(mCurConnState);
            }
            if (shouldReloadConnectors() && mRefreshNeededHdl != null)
                mRefreshNeededHdl.sendEmptyMessage(0);
            // Posts itself again, so the chain lasts until stopRefreshConnectors removes it or
            // clears the flag.
            mMainHandler.postDelayed(this, RELOAD_CHECK_PERIOD);
        }
    };

    public void saveConnectorsPrefs() {
        synchronized (mConnectors) {
            for (IHConnector c : mConnectors) {
                try {
                    c.savePrefs();
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Error saving prefs of " + c.getUniqueId(), e);
                }
            }
        }
    }

    public void resetConnectorsLocalFails() {
        synchronized (mConnectors) {
            for (IHConnector c : mConnectors)
                c.resetLocalFails();
        }
    }

    /** A connector starts a request: the current activity shows its progress. */
    public void notifyStartAction() {
        // Each start is meant to be matched by notifyEndAction. The counter lives in the activity,
        // so a start or end sent while no IHDevActivity is current isn't counted.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mCurIHDevActivity != null)
                    mCurIHDevActivity.increaseInProgressActions();
            }
        });
    }

    public void notifyEndAction() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mCurIHDevActivity != null)
                    mCurIHDevActivity.decreaseInProgressActions();
            }
        });
    }

    /**
     * Runs inline when already on the main thread, else posts. A posted runnable sees the activity
     * that is current when it runs, not when it was posted.
     */
    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            mMainHandler.post(r);
    }

    /**
     * On an exception the previous state is kept.
     */
    private void updateConnState() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
            // E.g. on mobile data only: connected, but isRemote() is true with no Wi-Fi, so the
            // state is 2. On a listed home Wi-Fi it is 1.
            if (ni == null || !ni.isConnected())
                mCurConnState = 0;
            else
                mCurConnState = isRemote() ? 2 : 1;
        } catch (Exception e) {
            IHUtils.logWarningWithThrowable(TAG, "Could not read network state", e);
        }
    }

    /**
     * True when the device is not on the home network: not on Wi-Fi, or on a Wi-Fi other than
     * the local SSIDs of the settings (none set: any Wi-Fi counts as home).
     */
    public boolean isRemote() {
        // A failure while reading the Wi-Fi state answers false, which counts as local.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String ssid1 = unquote(prefs.getString("LOCAL_SSID", ""));
        String ssid2 = unquote(prefs.getString("LOCAL_SSID2", ""));
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = (cm != null) ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
            if (wifi == null || !wifi.isConnected())
                return true;
            if (ssid1.equals("") && ssid2.equals(""))
                return false;
            WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = (wm != null) ? wm.getConnectionInfo() : null;
            String cur = (info != null) ? unquote(info.getSSID()) : "";
            // Both sides are unquoted, because Android can report the current SSID in double
            // quotes. E.g. "\"Home\"" matches a setting of Home.
            return !(cur.equals(ssid1) || cur.equals(ssid2));
        } catch (Exception e) {
            IHUtils.logWarningWithThrowable(TAG, "Could not read Wi-Fi state", e);
            return false;
        }
    }

    /**
     * E.g. " \"Home\" " gives Home; a lone quote character is left as it is, and null gives the
     * empty string.
     */
    private static String unquote(String s) {
        if (s == null)
            return "";
        s = s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
            s = s.substring(1, s.length() - 1);
        return s;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // UI settings and flavour hooks
    /////////////////////////////////////////////////////////////////////////////////////////////

    public boolean showDeviceDetailsPopup() {
        return mShowDetailsPopup;
    }

    /** The dashboard widgets this build offers (all of them). */
    public ArrayList<Class<?>> filterWidgets(ArrayList<Class<?>> widgets) {
        // Returns a copy, so the caller's list is left unchanged.
        return new ArrayList<Class<?>>(widgets);
    }

    public int detailedHAMenu() {
        return R.menu.activity_detailed_ha;
    }

    /** Drawer "scenes": the list of the scenes of all systems; a pick launches it. */
    public void displaySceneActivity(final Activity activity) {
        // The scenes are copied under the lock, so the click handler maps a row back to the same
        // device even if mDevices changes while the dialog is open.
        final List<IHDevice> scenes = new ArrayList<IHDevice>();
        synchronized (mDevices) {
            for (IHDevice d : mDevices) {
                if (d instanceof DevScene && !d.isHidden())
                    scenes.add(d);
            }
        }
        String[] names = new String[scenes.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = scenes.get(i).getName();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.ihmain_scenes_title);
        // With no scenes, the dialog shows a message and only the close button.
        if (names.length == 0)
            builder.setMessage(R.string.ihmain_scenes_none);
        else
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IHActionService.launchScene(activity, scenes.get(which).getUniqueId());
                }
            });
        builder.setNegativeButton(R.string.menu_close, null);
        builder.show();
    }

    /**
     * Drawer "log out": forgets the installer account of a managed build (its configuration and
     * licence owner) and restarts.
     */
    public void menuLogout(Activity activity) {
        // Every default preference whose key starts with HAPI_ is removed, PREF_HAPI_HOST
        // included, so the host also falls back to DEFAULT_HAPI_HOST.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor ed = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("HAPI_"))
                ed.remove(key);
        }
        ed.commit();
        activity.finish();
        IHUtils.restartApplication(activity);
    }

    /** Drawer "synchronize": reloads the installer's configuration from the cloud. */
    public void menuSynchronize(final Activity activity) {
        // On failure nothing happens. The restart comes only after the new configuration was saved
        // in the background.
        startGetInitialConfiguration(new OnResultListener() {
            @Override
            public void onResult(boolean success, Object resObj) {
                if (success)
                    IHUtils.restartApplication(activity);
            }
        });
    }

    public boolean isChangelogEnabled() {
        return !IHUtils.isPartnerBuild(mContext);
    }

    public boolean isNetworkPopupEnabled() {
        return true;
    }

    public int betaExpired_getTextResource() {
        return R.string.ihmain_beta_expired;
    }

    public int betaPopup_getTextResource() {
        return R.string.ihmain_beta_text;
    }

    public int licenseExpired_getTextResource() {
        return R.string.ihmain_license_expired;
    }

    /** The EULA shown at first start (0 = none). */
    public int licencePopup_getEulaRawResource() {
        return R.raw.eula;
    }

    /** Name of the exported configuration file (without extension). */
    public String exportFileName() {
        return "ihdashboard_export";
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // NFC and kiosk
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Runs the action read from an NFC tag: "<type>:<uid>" (NfcWriteActivity's actiontype and
     * actionuid). Type 1 runs a scene, 2 opens a camera, 3 shows a group in the list.
     */
    public void launchNfcAction(String action) {
        // E.g. "1:SC7" launches scene SC7 and "2:CAM1" opens camera CAM1. A tag without ':', or
        // one starting with it, is taken whole as the id of a group (type 3).
        if (action == null)
            return;
        int sep = action.indexOf(':');
        String type = (sep > 0) ? action.substring(0, sep) : "3";
        String uid = (sep > 0) ? action.substring(sep + 1) : action;
        IHUtils.logInfo(TAG, "NFC action " + type + " on " + uid);
        AnalyticsTracker.getInstance().trackNfcScan();
        if ("3".equals(type)) {
            // The group is looked for among the displayed groups, whose index is the pager page,
            // so a hidden or empty group can't be reached this way.
            List<IHGroup> groups = getGroupsToDisplay();
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getUniqueId().equals(uid)) {
                    if (mDetailedHAActivity != null) {
                        // Kept for restorePosition(), which runs after a start intent's action
                        mDetailedHAActivity.pendingPageIndex = i;
                        ViewPager pager = (ViewPager) mDetailedHAActivity.findViewById(R.id.pager);
                        if (pager != null)
                            pager.setCurrentItem(i);
                    }
                    return;
                }
            }
            IHUtils.logWarning(TAG, "NFC group not found " + uid);
        } else if ("1".equals(type) || "2".equals(type)) {
            // A scene or a camera: run like the home-screen shortcuts
            Intent intent = new Intent(mContext, ExecuteShortcutActivity.class);
            // startActivity from a context that isn't an activity requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if ("1".equals(type)) {
                intent.putExtra("TYPE", "LAUNCH_SCENE");
                intent.putExtra("SCENE_ID", uid);
            } else {
                intent.putExtra("TYPE", "LAUNCH_CAMERA");
                intent.putExtra("CAM_ID", uid);
            }
            mContext.startActivity(intent);
        } else {
            IHUtils.logWarning(TAG, "Unknown NFC action " + action);
        }
    }

    /** An app the dashboard launched may stay in front in kiosk mode. */
    public void kioskAddWhitelist(String pkg) {
        if (pkg != null)
            mKioskWhitelist.add(pkg);
    }

    /**
     * This app's own package always passes, whether or not it was added.
     */
    public boolean kioskIsPackageWhitelisted(String pkg) {
        if (pkg == null)
            return false;
        return pkg.equals(mContext.getPackageName()) || mKioskWhitelist.contains(pkg);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Installer cloud (HAPI)
    /////////////////////////////////////////////////////////////////////////////////////////////

    public String getHAPIHostname() {
        return getHAPIHostname(mContext);
    }

    /**
     * Static, so updateHAPIInfos can run with any context, without an IHMain.
     */
    private static String getHAPIHostname(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_HAPI_HOST, DEFAULT_HAPI_HOST);
    }

    /** Sends this device's ids to the installer cloud, in the background. */
    public void startUpdateHAPIInfos() {
        // Nothing is sent until the licence manager has a non-empty device id.
        final String devId = LicenseManager.getInstance().getDeviceId();
        if (devId == null || devId.equals(""))
            return;
        final String regId = PreferenceManager.getDefaultSharedPreferences(mContext).getString("registration_id", "");
        // The network call runs off the UI thread; its result is only logged.
        new IHAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                updateHAPIInfos(mContext, devId, regId, "");
                return null;
            }
        }.launch();
    }

    /**
     * Tells the installer cloud this device's id, push registration id, app version and the
     * configuration installed. Blocking: call it off the UI thread.
     */
    public static void updateHAPIInfos(Context c, String devId, String regId, String extra) {
        // Form fields devId, regId, appVersion, confId and extra; a missing configuration or extra
        // is sent as an empty string. Failures are logged, not thrown.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("devId", devId));
        params.add(new BasicNameValuePair("regId", regId));
        params.add(new BasicNameValuePair("appVersion", IHUtils.getVersionName(c)));
        ConfigInfo conf = IHUtils.getInstalledConf(c);
        params.add(new BasicNameValuePair("confId", conf != null ? conf.getId() : ""));
        params.add(new BasicNameValuePair("extra", extra != null ? extra : ""));
        try {
            String res = IHHttpClient.executeRawPostForResult("https://" + getHAPIHostname(c) + "/api/device/updateinfos", params);
            IHUtils.logDebug(TAG, "HAPI update infos: " + res);
        } catch (Exception e) {
            IHUtils.logWarningWithThrowable(TAG, "Could not update HAPI infos", e);
        }
    }

    /**
     * Gets the installer's details (name, contact, app name, icons...) from the installer cloud
     * and stores them; the listener gets (success, HAPIInitialConf).
     */
    public void startGetInitialConfiguration(final OnResultListener listener) {
        // A null device id is sent as an empty string here, unlike startUpdateHAPIInfos, which
        // sends nothing in that case.
        final String devId = LicenseManager.getInstance().getDeviceId();
        new IHAsyncTask<Void, Void, HAPIInitialConfResponse>() {
            @Override
            protected HAPIInitialConfResponse doInBackground(Void... params) {
                List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
                urlParams.add(new BasicNameValuePair("devId", devId != null ? devId : ""));
                try {
                    String res = IHHttpClient.executeRawPostForResult("https://" + getHAPIHostname() + "/api/device/getinitialconf", urlParams);
                    if (res == null || res.equals(""))
                        return null;
                    HAPIInitialConfResponse resp = IHUtils.createJsonMapper().readValue(res, HAPIInitialConfResponse.class);
                    // The payload is saved on the worker thread, before the listener is called,
                    // and only when success is true and a payload came back.
                    if (resp != null && Boolean.TRUE.equals(resp.success) && resp.payload != null)
                        resp.payload.savePrefs(mContext);
                    return resp;
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Could not get initial configuration", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(HAPIInitialConfResponse resp) {
                // The listener gets the payload on success; otherwise the response's error field,
                // or null when no answer could be read.
                boolean ok = resp != null && Boolean.TRUE.equals(resp.success) && resp.payload != null;
                if (listener != null)
                    listener.onResult(ok, ok ? resp.payload : (resp != null ? resp.error : null));
            }
        }.launch();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // HTTP API server
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Starts the local HTTP API (port APIHTTPSERVER_PORT): a feature of the full version.
     */
    public synchronized void startApiHTTPServer() {
        // Synchronized with stopApiHTTPServer, so two starts can't create two servers; a server
        // that exists is left alone.
        if (!LicenseManager.getInstance().isFullVersion()) {
            IHUtils.logWarning(TAG, "API server is a feature of the full version");
            return;
        }
        if (mApiServer != null)
            return;
        // A missing or non-numeric APIHTTPSERVER_PORT falls back to 8080.
        int port = 8080;
        try {
            port = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString("APIHTTPSERVER_PORT", "8080").trim());
        } catch (Exception e) {
            port = 8080;
        }
        mApiServer = new ApiHttpServer(port);
        mApiServer.start();
    }

    public synchronized void stopApiHTTPServer() {
        if (mApiServer != null) {
            mApiServer.shutdown();
            mApiServer = null;
        }
    }

    /**
     * The API: GET /api-docs (what it offers), /api/groups, /api/devices, /api/scenes/<id>
     * (launches the scene). Answers JSON.
     */
    private class ApiHttpServer extends Thread {
        private final int port;
        private ServerSocket socket;
        /**
         * Volatile: written by the thread that stops the server and read by the server thread.
         */
        private volatile boolean running = true;

        ApiHttpServer(int port) {
            super("IH_ApiHttpServer");
            this.port = port;
            // A daemon thread, so it doesn't keep the process's VM running.
            setDaemon(true);
        }

        /**
         * Closing the socket makes a blocked accept() throw, which ends the loop in run().
         */
        void shutdown() {
            running = false;
            try {
                if (socket != null)
                    socket.close();
            } catch (Exception e) {
                // closing
            }
        }

        @Override
        public void run() {
            try {
                // ServerSocket(port) listens on every interface of the device.
                socket = new ServerSocket(port);
                IHUtils.logInfo(TAG, "API server on port " + port);
                while (running) {
                    // One client at a time: each connection is handled and closed before the next
                    // accept.
                    Socket client = socket.accept();
                    try {
                        // A 10-second read timeout, so a client that never sends a line can't
                        // block the loop for good.
                        client.setSoTimeout(10000);
                        handle(client);
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "API request error", e);
                    } finally {
                        client.close();
                    }
                }
            } catch (Exception e) {
                // After shutdown, the exception is the expected result of closing the socket, so
                // it isn't logged.
                if (running)
                    IHUtils.logErrorWithThrowable(TAG, "API server stopped", e);
            } finally {
                try {
                    if (socket != null)
                        socket.close();
                } catch (Exception e) {
                    // closing
                }
            }
        }

        /**
         * Reads only the request line; the method and the headers are ignored, so every method
         * gets the same answer.
         */
        private void handle(Socket client) throws Exception {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            String line = in.readLine();
            if (line == null)
                return;
            String[] parts = line.split(" ");
            // E.g. "GET /api/scenes/S%201?x=1 HTTP/1.1" is decoded to "/api/scenes/S 1?x=1" and
            // cut at '?' to "/api/scenes/S 1". A line without a path is served as "/", which gets
            // the 404 answer.
            String path = (parts.length > 1) ? URLDecoder.decode(parts[1], "UTF-8") : "/";
            int q = path.indexOf('?');
            if (q >= 0)
                path = path.substring(0, q);

            int status = 200;
            Object body;
            if (path.equals("/api-docs")) {
                SwaggerResources res = new SwaggerResources();
                res.apiVersion = IHUtils.getVersionName(mContext);
                res.swaggerVersion = "1.2";
                res.apis = new ArrayList<SwaggerResources.SwaggerResourceApi>();
                // The three routes, listed as a Swagger 1.2 resource list.
                String[][] apis = {{"/api/groups", "Groups (rooms)"}, {"/api/devices", "Devices"}, {"/api/scenes/{id}", "Launch a scene"}};
                for (String[] a : apis) {
                    SwaggerResources.SwaggerResourceApi api = res.new SwaggerResourceApi();
                    api.path = a[0];
                    api.description = a[1];
                    res.apis.add(api);
                }
                body = res;
            } else if (path.equals("/api/groups")) {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                // The same groups, filters and order as the app's own list.
                for (IHGroup g : getGroupsToDisplay()) {
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put("id", g.getUniqueId());
                    m.put("name", g.getName());
                    list.add(m);
                }
                body = list;
            } else if (path.equals("/api/devices")) {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                // The lock is held while each device's groups are read too, so the list can't
                // change during the response.
                synchronized (mDevices) {
                    for (IHDevice d : mDevices) {
                        Map<String, Object> m = new LinkedHashMap<String, Object>();
                        m.put("id", d.getUniqueId());
                        m.put("name", d.getName());
                        m.put("kind", d.getClass().getSimpleName());
                        m.put("type", d.getType());
                        List<String> groups = new ArrayList<String>();
                        for (IHGroup g : d.getGroups())
                            if (g != null)
                                groups.add(g.getUniqueId());
                        m.put("groups", groups);
                        list.add(m);
                    }
                }
                body = list;
            } else if (path.startsWith("/api/scenes/")) {
                String id = path.substring("/api/scenes/".length());
                IHDevice dev = findDeviceFromUniqueID(id);
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                // Only a scene is launched; any other id, a device that isn't a scene included,
                // gets 404.
                if (dev instanceof DevScene) {
                    IHActionService.launchScene(mContext, id);
                    m.put("success", true);
                } else {
                    status = 404;
                    m.put("success", false);
                    m.put("error", "no such scene");
                }
                body = m;
            } else {
                status = 404;
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("error", "not found");
                body = m;
            }

            byte[] data = IHUtils.createJsonMapper().writeValueAsString(body).getBytes("UTF-8");
            OutputStream out = client.getOutputStream();
            // Every status other than 200 is labelled Not Found. The HTTP/1.0 answer carries its
            // Content-Length, and run() closes the socket after this returns.
            String head = "HTTP/1.0 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\n"
                    + "Content-Length: " + data.length + "\r\n\r\n";
            out.write(head.getBytes("UTF-8"));
            out.write(data);
            out.flush();
        }
    }
}
