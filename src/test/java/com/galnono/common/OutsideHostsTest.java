package com.galnono.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galnono.common.activities.AboutActivity2;
import com.galnono.common.api.WearListenerService;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.PrefsActivity;
import com.galnono.common.conf.PrefsMainFragment;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.gcm.GcmIntentService;
import com.galnono.common.license.LicenseManager;
import com.galnono.common.smartwatch.IHExtensionService;
import com.galnono.lite.CameraWearActivity;
import com.galnono.lite.MainWearActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.Permission;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.CameraServer;
import standin.HAPIServer;

import static com.galnono.common.SystemSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Outside hosts (job 8): the Sony SmartWatch host app, Play services' wearable data layer between
 * the watch app and the phone's listener service, GCM push messages from the installer cloud, and
 * Google Analytics. The hosts are absent: each test plays the host as it hands its events to the
 * program's own side (manifest receivers and services, the watch app's activities), and checks
 * what the program sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideHostsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // ---------------------------------------------------------------------------------------
    // Sony SmartWatch 2
    // ---------------------------------------------------------------------------------------

    private static final String SONY_HOST = "com.sonyericsson.extras.smartconnect";
    /** The watch's back key, released. */
    private static final Intent BACK = new Intent().putExtra("key_action", 1).putExtra("key_code", 7);
    private static final Intent SWIPE_LEFT = new Intent().putExtra("swipe_direction", 2);
    private ServiceController<IHExtensionService> sonyService;
    private int sonyStarts;

    @Test
    public void sonyWatchShowsTheDeviceListsAndSwitchesADevice() {
        openDeviceList();
        // The host app registers the extension for its SmartWatch 2 (220x176, accelerometer)
        assertFalse(IHUtils.isLiveWareExtensionInstalled(app));
        register(220, 176, "Accelerometer");
        assertTrue(IHUtils.isLiveWareExtensionInstalled(app));

        // Started on the watch: the first device list (one per room, the free version's 3 devices each)
        sony("START");
        sony("RESUME");
        assertEquals(R.layout.smartwatch2_list, last("PROCESS_LAYOUT").getIntExtra("data_xml_layout", 0));
        assertEquals("Living room", text(R.id.title));
        assertEquals(3, last("LIST_COUNT").getIntExtra("list_count", 0));
        sony("LIST_REQUEST_ITEM", item(0));
        assertEquals("Main power meter", layoutText(last("LIST_ITEM"), R.id.notificationHeader));
        int following = ShortcutsTest.device("Main power meter").countObservers();

        // A swipe shows the next room (the first list's items no longer follow their devices); a
        // tap on a light opens it and its On button lights it
        sony("SWIPE_EVENT", SWIPE_LEFT);
        assertEquals("Rooms", text(R.id.title));
        assertEquals(following - 1, ShortcutsTest.device("Main power meter").countObservers());
        sony("LIST_REQUEST_ITEM", item(2));
        assertEquals("Bedroom light", layoutText(last("LIST_ITEM"), R.id.notificationHeader));
        sony("LIST_ITEM_CLICK", item(2).putExtra("list_item_id", 2));
        assertEquals(R.layout.smartwatch2_details_switch, last("PROCESS_LAYOUT").getIntExtra("data_xml_layout", 0));
        assertEquals("Bedroom light", layoutText(last("PROCESS_LAYOUT"), R.id.title));
        DevSwitch light = (DevSwitch) ShortcutsTest.device("Bedroom light");
        assertFalse(light.getStatus());
        sony("OBJECT_CLICK_EVENT", new Intent().putExtra("layout_reference", R.id.butOn));
        assertTrue(light.getStatus());
        assertTrue(last("SEND_IMAGE").getStringExtra("data_uri").endsWith("/" + R.drawable.wid2_light_on));

        // Back returns to the list, back again asks the host to close the extension
        sony("KEY_EVENT", BACK);
        assertEquals(R.layout.smartwatch2_list, last("PROCESS_LAYOUT").getIntExtra("data_xml_layout", 0));
        assertTrue(sent("STOP_REQUEST").isEmpty());
        sony("KEY_EVENT", BACK);
        assertEquals(1, sent("STOP_REQUEST").size());
    }

    @Test
    public void onlyASmartWatch2WithAnAccelerometerGetsTheExtension() {
        openDeviceList();
        // The first SmartWatch's display, then a SmartWatch 2 without the accelerometer
        register(128, 128, "Accelerometer");
        assertFalse(IHUtils.isLiveWareExtensionInstalled(app));
        register(220, 176, "LightSensor");
        assertFalse(IHUtils.isLiveWareExtensionInstalled(app));
    }

    @Test
    public void aSavedWatchListKeepsItsDevicesWithinTheFreeLimit() {
        openDeviceList();
        // The one list left on the phone once the others were deleted, holding 5 lights
        List<String> ids = new ArrayList<>();
        for (IHDevice d : new ArrayList<>(ShortcutsTest.main().getDevices()))
            if (ids.size() < 5 && d instanceof DevSwitch) ids.add("\"" + d.getUniqueId() + "\"");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sw2_screenlist",
                "[{\"name\":\"Lights\",\"devices\":[" + String.join(",", ids) + "]}]").commit();
        register(220, 176, "Accelerometer");
        sony("START");
        for (int load = 0; load < 2; load++) {
            // Each time the watch comes back the lists are read again: the main list first, then
            // the saved one with the 3 devices of the free version
            sony("RESUME");
            assertEquals(app.getString(R.string.sw2_list_main), text(R.id.title));
            sony("SWIPE_EVENT", SWIPE_LEFT);
            assertEquals("Lights", text(R.id.title));
            assertEquals(3, last("LIST_COUNT").getIntExtra("list_count", 0));
            sony("PAUSE");
        }
    }

    /** The host app asks the extension to register for its accessory (display size, a sensor). */
    private void register(int width, int height, String sensor) {
        sony("com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST", new Intent()
                .putExtra("display_width", width).putExtra("display_height", height).putExtra("sensors", new String[]{sensor}));
    }

    private static Intent item(int position) {
        return new Intent().putExtra("layout_reference", R.id.listView).putExtra("list_item_position", position);
    }

    private Intent last(String control) {
        List<Intent> all = sent(control);
        assertFalse("no " + control, all.isEmpty());
        return all.get(all.size() - 1);
    }

    /** The last text the extension sent to a view of the watch's layout. */
    private String text(int view) {
        String text = null;
        for (Intent i : sent("SEND_TEXT"))
            if (i.getIntExtra("layout_reference", 0) == view) text = i.getStringExtra("text_from extension");
        return text;
    }

    private static String layoutText(Intent intent, int view) {
        for (Parcelable p : intent.getParcelableArrayExtra("layout_data"))
            if (((Bundle) p).getInt("layout_reference") == view) return ((Bundle) p).getString("text_from extension");
        return null;
    }

    private void sony(String control) {
        sony(control, null);
    }

    /**
     * The host app's intent (a Control API event, or the full action) reaches the manifest's
     * receiver, which hands it to the extension service.
     */
    private void sony(String action, Intent extras) {
        Intent intent = new Intent(action.contains(".") ? action : "com.sonyericsson.extras.aef.control." + action)
                .putExtra("aha_package_name", SONY_HOST);
        if (extras != null) intent.putExtras(extras);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = ShortcutsTest.nextService(IHExtensionService.class);
        assertNotNull("the receiver starts the extension service", started);
        if (sonyService == null) sonyService = Robolectric.buildService(IHExtensionService.class, started).create();
        sonyService.withIntent(started).startCommand(0, ++sonyStarts);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the extension sent to the host app, by Control API action. */
    private List<Intent> sent(String control) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (SONY_HOST.equals(i.getPackage()) && i.getAction().equals("com.sonyericsson.extras.aef.control." + control))
                found.add(i);
        return found;
    }

    // ---------------------------------------------------------------------------------------
    // Android Wear: the watch app and the phone's listener service over Play services' data layer
    // ---------------------------------------------------------------------------------------

    @Test
    public void watchVoiceCommandIsConfirmedByThePhoneThenRun() {
        openDeviceList();
        DevSwitch garden = (DevSwitch) ShortcutsTest.device("Garden lights");
        assertFalse(garden.getStatus());
        DataLayer layer = new DataLayer();
        WearListenerService phone = phoneService(layer);

        // The watch app: the user speaks, the command goes to the phone for a check
        MainWearActivity watch = watchApp(layer, "turn on Garden lights");
        Message ask = layer.next("watch", "phone", "/IH/speech-command");
        assertEquals("turn on Garden lights", ask.text());

        // The phone names what it would do but runs nothing yet
        phone.onMessageReceived(ask.event());
        Message ack = layer.next("phone", "watch", "/IH/speech-command-ack");
        assertEquals(app.getString(R.string.toast_switch, "Garden lights", "ON"), ack.text());
        assertFalse(garden.getStatus());

        // The watch shows it with a countdown; unless cancelled, it asks the phone to run it
        layer.watch.deliver(ack.event());
        assertEquals(ack.text(), ((TextView) watch.findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, watch.findViewById(R.id.cancelbox).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        phone.onMessageReceived(layer.next("watch", "phone", "/IH/speech-command-go").event());
        assertTrue(garden.getStatus());
        layer.watch.deliver(layer.next("phone", "watch", "/IH/speech-command-ok").event());
        assertEquals(View.VISIBLE, watch.findViewById(R.id.quitbox).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(watch.isFinishing());
    }

    @Test
    public void watchShowsTheCameraImagesThePhoneTakes() throws Exception {
        CameraServer camera = new CameraServer("admin", "cam123").start();
        try {
            openDeviceList();
            addCamera(camera);
            DataLayer layer = new DataLayer();
            MainWearActivity watch = watchApp(layer, "watch Porch camera");

            // Play services starts the phone's service for the message: it is answered once the
            // service has loaded the new camera system
            WearListenerService phone = phoneService(layer);
            phone.onMessageReceived(layer.next("watch", "phone", "/IH/speech-command").event());
            waitFor("the phone's answer", () -> !layer.messages.isEmpty());
            Message ack = layer.next("phone", "watch", "/IH/speech-command-ack");
            assertEquals(app.getString(R.string.toast_watching_camera, "Porch camera"), ack.text());
            layer.watch.deliver(ack.event());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            phone.onMessageReceived(layer.next("watch", "phone", "/IH/speech-command-go").event());

            // The phone sends the camera's id; the watch opens its camera screen for it
            Message cam = layer.next("phone", "watch", "/IH/speech-command-cam");
            layer.watch.deliver(cam.event());
            Intent open = shadowOf(watch).getNextStartedActivity();
            assertEquals(CameraWearActivity.class.getName(), open.getComponent().getClassName());
            assertTrue(watch.isFinishing());
            ActivityController<CameraWearActivity> screen = Robolectric.buildActivity(CameraWearActivity.class, open).create();
            layer.connect(screen.get(), "apiClient", "watch", "phone");
            screen.start();

            // Connected, it asks the phone for an image, which the phone takes and puts in the data layer
            Message update = layer.next("watch", "phone", "/IH/speech-command-updatecam");
            assertEquals(cam.text(), update.text());
            int snapshots = camera.snapshotsSent();
            phone.onMessageReceived(update.event());
            waitFor("the camera image", () -> !layer.items.isEmpty());
            assertEquals(snapshots + 1, camera.snapshotsSent());
            PutDataRequest item = layer.items.get(0);
            assertEquals("/image", item.getUri().getPath());
            assertEquals(1, item.getAssets().size());
            byte[] png = (byte[]) field(item.getAssets().values().iterator().next(), byte[].class);
            assertEquals(CameraServer.WIDTH, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        } finally {
            camera.stop();
        }
    }

    @Test
    public void anImageThatCannotReachTheWatchIsDroppedPlainly() throws Exception {
        CameraServer camera = new CameraServer("admin", "cam123").start();
        try {
            openDeviceList();
            addCamera(camera);
            DataLayer layer = new DataLayer();
            WearListenerService phone = phoneService(layer);
            waitFor("the phone's devices", () -> ReflectionHelpers.getField(phone, "ihMainReady"));
            // The watch went out of reach: Play services fails what the phone puts
            layer.failure = new Status(CommonStatusCodes.API_NOT_CONNECTED);
            phone.onMessageReceived(new Message("watch", "phone", "/IH/speech-command-updatecam",
                    ShortcutsTest.device("Porch camera").getUniqueId()).event());
            waitFor("the refused image", () -> layer.refused > 0);
            assertTrue(layer.items.isEmpty());
        } finally {
            camera.stop();
        }
    }

    @Test
    public void withoutPlayServicesNeitherSideRunsAnything() {
        openDeviceList();
        DevSwitch garden = (DevSwitch) ShortcutsTest.device("Garden lights");
        WearListenerService phone = Robolectric.buildService(WearListenerService.class).create().get();
        phone.onMessageReceived(new Message("watch", "phone", "/IH/speech-command-go", "turn on Garden lights").event());
        idle();
        assertFalse(garden.getStatus());

        // Its connection fails, whether before or after the watch app's layout is up: it stays, sends nothing
        MainWearActivity watch = Robolectric.buildActivity(MainWearActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "turn on Garden lights")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(watch.isFinishing());
        assertFalse(garden.getStatus());
    }

    /** An IP camera system (IHConn_IPCam) taking its snapshots from the stand-in camera. */
    private void addCamera(CameraServer camera) {
        app.getSharedPreferences("IC_porch", 0).edit().putString("pref_systemname", "Porch camera")
                .putString("ipcam_login", "admin").putString("ipcam_password", "cam123")
                .putString("ipcam_imageurl", camera.url(CameraServer.SNAPSHOT_PATH)).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_connectors",
                PreferenceManager.getDefaultSharedPreferences(app).getString("pref_connectors", "") + ",IC_porch").commit();
        IHMain.setPrefsDirty(true, app);
    }

    /** The phone's listener service as Play services starts it (the manifest's filter) for a message of the watch. */
    private WearListenerService phoneService(DataLayer layer) {
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent("com.google.android.gms.wearable.MESSAGE_RECEIVED", Uri.parse("wear://watch/IH/speech-command")), 0);
        assertEquals(WearListenerService.class.getName(), found.get(0).serviceInfo.name);
        WearListenerService phone = Robolectric.buildService(WearListenerService.class).create().get();
        layer.connect(phone, "googleApiClient", "phone", "watch").connected = true;
        return phone;
    }

    /** The watch app started from the watch, its client connected, the recogniser hearing this phrase. */
    private MainWearActivity watchApp(DataLayer layer, String phrase) {
        ActivityController<MainWearActivity> c = Robolectric.buildActivity(MainWearActivity.class).create();
        layer.watch = layer.connect(c.get(), "apiClient", "watch", "phone");
        MainWearActivity watch = c.start().postCreate(null).resume().visible().get();
        Intent reco = shadowOf(watch).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, reco.getAction());
        shadowOf(watch).receiveResult(reco, Activity.RESULT_OK, ShortcutsTest.recognised(phrase));
        assertEquals(phrase, ((TextView) watch.findViewById(R.id.text)).getText().toString());
        return watch;
    }

    /**
     * Play services' wearable data layer between the watch and the phone, as far as the app's calls
     * reach it: it keeps the messages sent and the data items put, and hands a message to the
     * listeners of the node it is sent to.
     */
    static class DataLayer {
        final List<Message> messages = new ArrayList<>();
        final List<PutDataRequest> items = new ArrayList<>();
        /** The watch app's client. */
        NodeClient watch;
        /** When set, Play services fails the calls with this status. */
        Status failure;
        int refused;

        /** Play services connects the client the app built (the field) on this node. */
        NodeClient connect(Object owner, String field, String node, String peer) {
            NodeClient client = new NodeClient(this, node, peer);
            ReflectionHelpers.setField(owner, field, client);
            return client;
        }

        Message next(String from, String to, String path) {
            idle();
            for (Message m : messages)
                if (m.from.equals(from) && m.to.equals(to) && m.path.equals(path)) {
                    messages.remove(m);
                    return m;
                }
            fail("No message " + path + " from " + from + " in " + messages);
            return null;
        }
    }

    static class Message {
        final String from, to, path;
        final byte[] data;

        Message(String from, String to, String path, byte[] data) {
            this.from = from;
            this.to = to;
            this.path = path;
            this.data = data;
        }

        Message(String from, String to, String path, String text) {
            this(from, to, path, text.getBytes(StandardCharsets.UTF_8));
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }

        /** The event Play services hands to the receiving node's listener. */
        MessageEvent event() {
            return answer(MessageEvent.class, "getPath", path, "getData", data, "getSourceNodeId", from, "getRequestId", 1);
        }

        @Override
        public String toString() {
            return from + "->" + to + " " + path + " " + text();
        }
    }

    /** The app's GoogleApiClient on one node of the data layer, once Play services connected it. */
    static class NodeClient extends GoogleApiClient {
        final DataLayer layer;
        final String node, peer;
        final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        final List<Object> listeners = new ArrayList<>();
        boolean connected;

        NodeClient(DataLayer layer, String node, String peer) {
            this.layer = layer;
            this.node = node;
            this.peer = peer;
        }

        /** A message reaches the listeners the app added on this node. */
        void deliver(MessageEvent event) {
            for (Object l : new ArrayList<>(listeners))
                if (l instanceof MessageApi.MessageListener) ((MessageApi.MessageListener) l).onMessageReceived(event);
            idle();
        }

        /** The Wearable API's calls, told apart by what they carry. */
        @Override
        public <A extends Api.AnyClient, R extends Result, T extends BaseImplementation.ApiMethodImpl<R, A>> T enqueue(T call) {
            Object listener = field(call, MessageApi.MessageListener.class);
            if (listener == null) listener = field(call, DataApi.DataListener.class);
            if (layer.failure != null) {
                layer.refused++;
                call.setFailedResult(layer.failure);
            } else if (listener != null) {
                if (field(call, ListenerHolder.class) != null) listeners.add(listener); else listeners.remove(listener);
                resolve(call, Status.RESULT_SUCCESS);
            } else if (field(call, byte[].class) != null) {
                String to = null, path = null;
                for (Field f : call.getClass().getDeclaredFields())
                    if (f.getType() == String.class) {
                        String v = ReflectionHelpers.getField(call, f.getName());
                        if (v != null && v.startsWith("/")) path = v; else to = v;
                    }
                layer.messages.add(new Message(node, to, path, (byte[]) field(call, byte[].class)));
                resolve(call, answer(MessageApi.SendMessageResult.class, "getStatus", Status.RESULT_SUCCESS, "getRequestId", 1));
            } else if (field(call, PutDataRequest.class) != null) {
                PutDataRequest request = (PutDataRequest) field(call, PutDataRequest.class);
                layer.items.add(request);
                resolve(call, answer(DataApi.DataItemResult.class, "getStatus", Status.RESULT_SUCCESS,
                        "getDataItem", answer(DataItem.class, "getUri", request.getUri())));
            } else {
                Node other = answer(Node.class, "getId", peer, "getDisplayName", peer, "isNearby", true);
                resolve(call, answer(NodeApi.GetConnectedNodesResult.class, "getStatus", Status.RESULT_SUCCESS,
                        "getNodes", Collections.singletonList(other)));
            }
            return call;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static void resolve(BaseImplementation.ApiMethodImpl call, Object result) {
            call.setResult(result);
        }

        @Override
        public <L> ListenerHolder<L> registerListener(L listener) {
            return ListenerHolders.createListenerHolder(listener, Looper.getMainLooper(), "wear");
        }

        @Override
        public Looper getLooper() {
            return Looper.getMainLooper();
        }

        @Override
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public void connect() {
            connected = true;
            for (ConnectionCallbacks cb : new ArrayList<>(callbacks)) cb.onConnected(null);
        }

        @Override
        public ConnectionResult blockingConnect() {
            connected = true;
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
            return blockingConnect();
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public void reconnect() {
            connect();
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            return connected;
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void stopAutoManage(androidx.fragment.app.FragmentActivity activity) {
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks cb) {
            callbacks.add(cb);
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks cb) {
            return callbacks.contains(cb);
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks cb) {
            callbacks.remove(cb);
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener l) {
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener l) {
            return false;
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener l) {
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }
    }

    /** The first field of this type in the object (the Wearable API's calls keep their arguments in fields). */
    private static Object field(Object of, Class<?> type) {
        for (Field f : of.getClass().getDeclaredFields())
            if (type.isAssignableFrom(f.getType()))
                return ReflectionHelpers.getField(of, f.getName());
        return null;
    }

    /** An object of a Play services interface answering these method names with these values. */
    @SuppressWarnings("unchecked")
    static <T> T answer(Class<T> type, Object... namesAndValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) values.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            if (values.containsKey(m.getName())) return values.get(m.getName());
            if (m.getName().equals("equals")) return proxy == args[0];
            if (m.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (m.getName().equals("toString")) return type.getSimpleName() + values;
            throw new UnsupportedOperationException(m.getName());
        });
    }

    // ---------------------------------------------------------------------------------------
    // Push messages (GCM) from the installer cloud (HAPI)
    // ---------------------------------------------------------------------------------------

    /** A configuration as the installer uploads it (IHUtils.buildPrefsJson's form): the light theme. */
    private static final String INSTALLER_CONF =
            "{\"prefsArray\":{\"DEFAULT\":{\"intArray\":{},\"strArray\":{\"APP_THEME\":\"LIGHT\"},\"boolArray\":{}}},\"dirsArray\":{}}";

    @Test
    public void pushedConfigurationIsDownloadedFromTheInstallerCloudForImport() throws Exception {
        withInstallerCloud(hapi -> {
            hapi.pushConf("TABLET-1", INSTALLER_CONF);
            push("updateConfig", "7", "Shop tablet", "false", "42");

            // Kept for the import at the next start, with its name, and the user told
            assertEquals(INSTALLER_CONF, new String(Files.readAllBytes(pendingImport().toPath()), StandardCharsets.UTF_8));
            assertEquals("42", IHUtils.getDownloadConf(app).getId());
            assertEquals("Shop tablet", IHUtils.getDownloadConf(app).getName());
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNull(shadowOf(nm).getNotification(13));
            assertEquals(app.getString(R.string.txt_newconfignotif_title),
                    shadowOf(nm).getNotification(12).extras.getString(Notification.EXTRA_TITLE));
        });
    }

    @Test
    public void aFailedDownloadKeepsThePendingConfiguration() throws Exception {
        withInstallerCloud(hapi -> {
            hapi.pushConf("TABLET-1", INSTALLER_CONF);
            push("updateConfig", "7", "Shop tablet", "false", "42");
            // The installer withdrew the next one: the cloud holds no configuration for the device
            hapi.pushConf("TABLET-1", null);
            push("updateConfig", "7", "Shop tablet 2", "false", "43");

            assertEquals(INSTALLER_CONF, new String(Files.readAllBytes(pendingImport().toPath()), StandardCharsets.UTF_8));
            assertEquals("42", IHUtils.getDownloadConf(app).getId());
        });
    }


    /**
     * The partner build, not set up yet: an updateInstaller push names the device, which fetches its
     * installer's details and restarts with them (the title, About) and tells the cloud its infos.
     */
    @Test
    public void installerPushSetsUpThePartnerBuildForItsInstaller() throws Exception {
        HAPIServer hapi = new HAPIServer();
        Runnable distrust = trust(hapi);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        hapi.addDevice("TABLET-9", true);
        hapi.setInstallerDetails("TABLET-9", png.toByteArray(), "name", "Home Installer Ltd", "phone", "+33 1 23 45 67 89",
                "email", "help@installer.example", "appname", "Shop Home");
        // The partner build is this app installed under its own name
        PackageInfo partner = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        partner.packageName = partner.applicationInfo.packageName = PARTNER_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(partner);
        packageName(PARTNER_PACKAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HAPI_HOSTNAME", hapi.hostname()).commit();
        // The app ends its process to start again (IHUtils.restartApplication): here the exit is
        // refused, and the test plays the alarm it set
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            push("updateInstaller", "TABLET-9", null, null, null);
            assertThrows(SecurityException.class, () -> waitFor("the restart with the installer's details", () -> false));
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
            Activity list = partner(DetailedHAActivity.class, restart);
            Start.acceptDialogs();
            assertEquals("Shop Home", list.getTitle().toString());
            waitFor("the device's infos in the cloud", () -> hapi.infos("TABLET-9") != null);
            assertEquals(IHUtils.getVersionName(app), hapi.infos("TABLET-9").get("appVersion"));

            drawer(list, R.id.menu_about);
            Activity about = partner(AboutActivity2.class, shadowOf(list).getNextStartedActivity());
            assertEquals("Home Installer Ltd", ((TextView) about.findViewById(R.id.txt_about_installername)).getText().toString());
        } finally {
            System.setSecurityManager(null);
            packageName("com.galnono.common");
            distrust.run();
            hapi.stop();
        }
    }

    private File pendingImport() {
        return new File(app.getFilesDir(), "ihpro_export.json");
    }

    interface CloudSteps {
        void run(HAPIServer hapi) throws Exception;
    }

    /** This device (TABLET-1, its installer's app name and icon) known to the stand-in cloud that HAPI_HOSTNAME points at. */
    private void withInstallerCloud(CloudSteps steps) throws Exception {
        HAPIServer hapi = new HAPIServer();
        SSLSocketFactory jdkDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(hapi.clientSocketFactory());
        try {
            hapi.addDevice("TABLET-1", false);
            LicenseManager.getInstance().saveDeviceId("TABLET-1");
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HAPI_HOSTNAME", hapi.hostname())
                    .putString("HAPI_COMP_APPNAME", "Shop Home").commit();
            try (OutputStream icon = app.openFileOutput("HAPI_launcher.png", 0)) {
                ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", icon);
            }
            steps.run(hapi);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(jdkDefault);
            hapi.stop();
        }
    }

    /**
     * A HAPI push message as GCM delivers it: to the manifest's receiver, which hands it to
     * GcmIntentService under a wake lock; returns once the service released it.
     */
    private void push(String command, String param1, String param2, String param3, String param4) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(R.class.getPackage().getName())
                .putExtra("msgType", "HAPI").putExtra("command", command).putExtra("param1", param1)
                .putExtra("param2", param2).putExtra("param3", param3).putExtra("param4", param4);
        app.sendOrderedBroadcast(message, null);
        idle();
        Intent started = ShortcutsTest.nextService(GcmIntentService.class);
        assertNotNull("the receiver starts the service", started);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        waitFor("the push to be handled", () -> !lock.isHeld());
    }

    // ---------------------------------------------------------------------------------------
    // Google Analytics (its stand-in sends nothing; the program decides the opt-out)
    // ---------------------------------------------------------------------------------------

    @Test
    public void analyticsSettingOptsTheAppOutAtOnceAndAtTheNextStart() {
        assertFalse(optedOut());
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class, new Intent(app, PrefsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PrefsMainFragment.class.getName())).setup().get();
        settings.getFragmentManager().executePendingTransactions();
        idle();
        PreferenceFragment main = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        CheckBoxPreference analytics = (CheckBoxPreference) main.findPreference("ga.enable");
        assertTrue(analytics.isChecked());
        tap(main, analytics);
        assertTrue(optedOut());
        app.onCreate();
        assertTrue(optedOut());
        tap(main, analytics);
        assertFalse(optedOut());
    }

    private boolean optedOut() {
        return ReflectionHelpers.getField(GoogleAnalytics.getInstance(app), "appOptOut");
    }

    /** A tap on the preference's row. */
    private static void tap(PreferenceFragment f, Preference p) {
        PreferenceScreen screen = f.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) == p) {
                screen.onItemClick(null, null, i, 0);
                idle();
                return;
            }
        fail("no row for " + p);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
