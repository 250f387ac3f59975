/*
 * Handles incoming push messages on the IntentService worker thread. onHandleIntent filters by
 * message type and passes data messages to handleNotification, which dispatches on the "command"
 * extra of "HAPI" messages. The commands re-register the installer and refetch the initial
 * configuration, broadcast activation, download a new app package or configuration over HTTPS, log
 * a crash report and restart, or reinstall the home shortcut. The three show methods post
 * notifications under ids 13, 15 and 12. The download branches cancel their own id when done.
 * handleNotification stores the NotificationManager field that those helpers and cancel calls
 * read.
 */
package com.galnono.common.gcm;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galnono.common.AppResources;
import com.galnono.common.ConfigInfo;
import com.galnono.common.DetailedHAActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.license.LicenseManager;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.OnResultListener;
import com.galnono.common.common.serializable.HAPIInitialConf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

    /**
     * Set at the start of each handleNotification call and read by the three show methods and the
     * cancel calls, so none of them may run before that assignment.
     */
    private NotificationManager notificationManager;

    /**
     * The name given to IntentService labels its worker thread. Intents are handled one at a time
     * on that thread, so the blocking downloads in handleNotification stay off the main thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        IHUtils.logError("IH_GcmIntentService", "handling Intent... " + intent.toString());
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            // Send errors and deleted-message notices are only logged. Only regular data messages
            // reach handleNotification, and any other type is dropped without a log.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                IHUtils.logError("IH_GcmIntentService", "Got a message type send error");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                IHUtils.logError("IH_GcmIntentService", "Got a message deleted error");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                handleNotification(extras);
                IHUtils.logInfo("IH_GcmIntentService", "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    /**
     * Handles a GCM Notification
     * and perform the required actions
     */
    private void handleNotification(Bundle payload) {
        // Fetched on every call so the field is ready before any branch posts or cancels a
        // notification.
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        IHUtils.logDebug("IH_GcmIntentService", "Received notif " + payload.getString("msgType") + " - " + payload.getString("command"));
        // With the constant on the left, a missing msgType falls through to the error log instead
        // of throwing. A command that matches none of the branches, including null, does nothing.
        if ("HAPI".equals(payload.getString("msgType"))) {
            String command = payload.getString("command");
            if ("updateInstaller".equals(command)) {
                String checked = payload.getString("param1");
                // A non-empty param1 is stored as the new device id, and the disable and
                // check-count preferences are cleared. With a null or empty param1 this block is
                // skipped and only the configuration fetch below runs.
                if (checked != null && checked.length() > 0) {
                    LicenseManager.getInstance().resetChecker();

                    LicenseManager.getInstance().saveDeviceId(checked);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.remove("HAPIAPPDISABLED");
                    editor.remove("HAPICHECKNB");
                    // commit writes synchronously, so the cleared keys are on disk before the
                    // configuration request starts.
                    editor.commit();
                    IHUtils.logDebug("IH_GcmIntentService", "Reinit hapi vars");
                    LicenseManager.getInstance().resetChecker();
                }
                // Restarts only when the initial configuration fetch reports success; on failure
                // the result is just logged.
                OnResultListener handler = new OnResultListener() {
                    @Override
                    public void onResult(boolean isOk, final Object status) {
                        IHUtils.logWarning("IH_GcmIntentService", "Finished getting initial conf : " + isOk);
                        if (isOk) {
                            // Restart the application and reload conf.
                            IHUtils.restartApplication(getApplicationContext());
                        }
                    }
                };
                ((IHApplication) getApplicationContext()).getIHMain().startGetInitialConfiguration(handler);

            } else if ("activateDone".equals(command)) {
                // Tells in-process receivers that device activation finished;
                // LocalBroadcastManager keeps the broadcast inside this app.
                Intent intent = new Intent("com.evertygo.homeautomation.HAPI_DEVACTIVATE");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else if ("upgradeApp".equals(command)) {
                // Posted first so the ongoing notification 15 is visible during the download; the
                // finally block below removes it whatever the outcome.
                showDownloadAppNotification();
                try {
                    final IHMain ih = ((IHApplication) getApplicationContext()).getIHMain();

                    // The download is written to a .tmp file and renamed to haappdl.apk only after
                    // executeRawPostForFile returns true, so a failed request leaves an existing
                    // haappdl.apk untouched.
                    File file = new File(Environment.getExternalStorageDirectory() + "/download/haappdl.apk.tmp");
                    List<NameValuePair> params = new ArrayList<NameValuePair>(1);
                    params.add(new BasicNameValuePair("devId", LicenseManager.getInstance().getDeviceId()));
                    // param1 carries the requested app version for this command.
                    params.add(new BasicNameValuePair("appver", payload.getString("param1")));
                    if (IHHttpClient.executeRawPostForFile("https://" + ih.getHAPIHostname() + "/api/device/downloadapp", params, file)) {
                        File file2 = new File(Environment.getExternalStorageDirectory() + "/download/haappdl.apk");
                        if (file2.exists()) {
                            file2.delete();
                        }
                        file.renameTo(file2);
                        IHUtils.logInfo("IH_GcmIntentService", "Saved new app file to " + file2.getPath());
                        this.notificationManager.cancel(15);

                        // Delete last check date
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.remove("HAPICHECK");
                        editor.commit();

                        IHUtils.restartApplication(getApplicationContext());
                    } else {
                        IHUtils.logError("IH_GcmIntentService", "Could not save new app file to " + file.getPath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    IHUtils.logWarningWithThrowable("IH_GcmIntentService", "Problem downloading app apk", e);
                } finally {
                    this.notificationManager.cancel(15);
                }
            } else if ("updateConfig".equals(command)) {
                // Shows the ongoing notification 13 while the configuration downloads; the finally
                // block cancels it on success, failure or exception.
                showDownloadConfigNotification();
                String restart = payload.getString("param3");
                // Only the exact string "true" in param3 requests a restart. Null, "TRUE" or any
                // other value falls back to showing the new-config notification.
                boolean restartApp = (restart != null && restart.equals("true"));
                try {
                    IHMain ih = ((IHApplication) getApplicationContext()).getIHMain();

                    // The configuration goes to the app's private files directory under the fixed
                    // name ihpro_export.json.
                    File file = new File(getFilesDir(), "ihpro_export.json");
                    List<NameValuePair> params = new ArrayList<NameValuePair>(1);
                    params.add(new BasicNameValuePair("devId", LicenseManager.getInstance().getDeviceId()));
                    IHUtils.logDebug("IH_GcmIntentService", "Downloading conf for devId : " + LicenseManager.getInstance().getDeviceId());
                    if (IHHttpClient.executeRawPostForFile("https://" + ih.getHAPIHostname() + "/api/device/downloadconf", params, file)) {
                        IHUtils.logInfo("IH_GcmIntentService", "Saved new config file to " + file.getName());
                        // Config info is saved only when both param2 and param4 are present. Note
                        // that the constructor receives param4 first, then param2.
                        if (payload.getString("param2") != null && payload.getString("param4") != null) {
                            ConfigInfo confInfo = new ConfigInfo(payload.getString("param4"), payload.getString("param2"));
                            IHUtils.saveConfigInfo(this, confInfo);
                        }
                        // Save customerId if sent.
                        if (LicenseManager.getInstance().hasInstallerFlag()) {
                            // param1 must hold a decimal integer here. A null or non-numeric value
                            // makes Integer.valueOf throw, which the catch below logs, skipping
                            // both the restart and the new-config notification.
                            IHUtils.storeCustomerId(this, Integer.valueOf(payload.getString("param1")));
                        }

                        if (restartApp) {
                            this.notificationManager.cancel(13);

                            // Restart the application and reload conf.
                            IHUtils.restartApplication(getApplicationContext());
                        } else {
                            // Posted under id 12, separate from the download id 13, so the
                            // cancel(13) in finally leaves this notification showing.
                            showNewConfigNotification();
                        }
                    } else {
                        IHUtils.logError("IH_GcmIntentService", "Could not save new config file to " + file.getName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    IHUtils.logWarningWithThrowable("IH_GcmIntentService", "Problem downloading configuration", e);
                } finally {
                    this.notificationManager.cancel(13);
                }
            } else if ("sendDebug".equals(command)) {
                try {
                    // The exception is thrown and caught on purpose so that Crashlytics records a
                    // non-fatal report with a stack trace. The toast then shows, the thread waits
                    // two seconds, and the app is restarted.
                    throw new RuntimeException("ForceCrash");
                } catch (Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                    Toast toast = Toast.makeText(this, "Sending debuglog...", Toast.LENGTH_LONG);
                    toast.show();
                    try {
                        Thread.sleep(2000, 0);
                    } catch (Exception m) {
                        m.printStackTrace();
                    }
                    IHUtils.restartApplication(this);
                }
            } else if ("reinstallShortcut".equals(command)) {
                // Recreates the launcher shortcut and tells the user with a toast.
                IHUtils.addHomeShortcut(this);
                Toast toast = Toast.makeText(this, "Reinstalling launcher icon", Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            IHUtils.logError("IH_GcmIntentService", "Wrong msgType received : " + payload.getString("msgType"));
        }
    }

    /**
     * Show a notification letting the user know that a new config is here
     */
    @SuppressLint("InlinedApi")
    private void showNewConfigNotification() {
        // Loads the stored app name and launcher icon from preferences; conf.appname fills the
        // message text below.
        HAPIInitialConf conf = new HAPIInitialConf();
        conf.initFromPrefs(this);

        java.io.InputStream icon = conf.getLauncherIcon(this);
        // decodeStream returns null when the icon cannot be decoded, so scaling is skipped and the
        // notification gets no large icon.
        Bitmap logo = BitmapFactory.decodeStream(icon);
        org.apache.commons.io.IOUtils.closeQuietly(icon);
        Resources resources = this.getResources();
        // Platform dimensions come back as pixel floats, and the int cast truncates them: 64.0
        // becomes 64 and 95.9 becomes 95.
        int largeIconHeight = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
        int largeIconWidth = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);

        if (logo != null) {
            logo = Bitmap.createScaledBitmap(logo, largeIconWidth, largeIconHeight, false);
        }

        Intent resultIntent = new Intent(this, DetailedHAActivity.class);
        // With SINGLE_TOP, a tap while DetailedHAActivity is already on top reuses that instance
        // instead of stacking a new one.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_IMMUTABLE keeps whoever fires this PendingIntent from filling in or changing the
        // wrapped intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes this notification once the user taps it.
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this)
                .setLargeIcon(logo)
                .setSmallIcon(AppResources.DrawableRes.ic_menu_home)
                .setContentTitle(getString(AppResources.StringRes.txt_newconfignotif_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(AppResources.StringRes.txt_newconfignotif_message, conf.appname)))
                .setAutoCancel(true)
                .setContentText(getString(AppResources.StringRes.txt_newconfignotif_message, conf.appname));
        mBuilder.setContentIntent(contentIntent);
        this.notificationManager.notify(12, mBuilder.build());
    }

    /**
     * Displays a notification explaining that the configuration is downloading in the background
     */
    @SuppressLint("InlinedApi")
    private void showDownloadConfigNotification() {
        HAPIInitialConf conf = new HAPIInitialConf();
        conf.initFromPrefs(this);

        java.io.InputStream icon = conf.getLauncherIcon(this);
        Bitmap logo = BitmapFactory.decodeStream(icon);
        org.apache.commons.io.IOUtils.closeQuietly(icon);

        if (logo != null) {
            Resources resources = this.getResources();
            int largeIconHeight = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
            int largeIconWidth = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
            logo = Bitmap.createScaledBitmap(logo, largeIconWidth, largeIconHeight, false);
        }
        // Indeterminate progress ignores the 100 and 50 values and shows an animated bar. Being
        // ongoing, with auto-cancel off, keeps it visible until cancel(13) in handleNotification.
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this)
                .setLargeIcon(logo)
                .setSmallIcon(AppResources.DrawableRes.ic_menu_home)
                .setContentTitle(getString(AppResources.StringRes.txt_dlconfignotif_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(AppResources.StringRes.txt_dlconfignotif_message, conf.appname)))
                .setAutoCancel(false)
                .setProgress(100, 50, true)
                .setOngoing(true)
                .setContentText(getString(AppResources.StringRes.txt_dlconfignotif_message, conf.appname));
        this.notificationManager.notify(13, mBuilder.build());
    }

    /**
     * Displays a notification explaining that the application is downloading in the background
     */
    @SuppressLint("InlinedApi")
    private void showDownloadAppNotification() {
        HAPIInitialConf conf = new HAPIInitialConf();
        conf.initFromPrefs(this);

        java.io.InputStream icon = conf.getLauncherIcon(this);
        Bitmap logo = BitmapFactory.decodeStream(icon);
        org.apache.commons.io.IOUtils.closeQuietly(icon);
        Resources resources = this.getResources();
        int largeIconHeight = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
        int largeIconWidth = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
        if (logo != null) {
            logo = Bitmap.createScaledBitmap(logo, largeIconWidth, largeIconHeight, false);
        }
        // Indeterminate and ongoing like notification 13, this one stays until the upgradeApp
        // branch cancels id 15.
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this)
                .setLargeIcon(logo)
                .setSmallIcon(AppResources.DrawableRes.ic_menu_home)
                .setContentTitle(getString(AppResources.StringRes.txt_dlappnotif_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(AppResources.StringRes.txt_dlappnotif_message, conf.appname)))
                .setAutoCancel(false)
                .setProgress(100, 50, true)
                .setOngoing(true)
                .setContentText(getString(AppResources.StringRes.txt_dlappnotif_message, conf.appname));
        this.notificationManager.notify(15, mBuilder.build());
    }
}
