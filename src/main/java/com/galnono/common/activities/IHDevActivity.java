/*
 * Base activity for device screens, built on a shared IHMain taken from the application: it turns
 * IHMain's refresh notifications and its reload checks into connector or full reloads, runs them
 * on background tasks behind a wait dialog, and restarts periodic refresh when they finish. Each
 * resume first looks for a downloaded upgrade package, then a pending config import, then the
 * partner license state, before picking a reload. The public onEulaAgreed starts a chain of
 * startup popups: beta or license notice, then onBetaShown, then onChangeLogShown, which may ask
 * for the local Wi-Fi network. A stopped flag set in onStop and cleared in onResume keeps reload
 * callbacks from acting on a stopped screen.
 */
package com.galnono.common.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnono.common.AppParameters;
import com.galnono.common.AppResources;
import com.galnono.common.EulaDialog;
import com.galnono.common.IHUtils;
import com.galnono.common.VoiceRecoManager;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.LiteVersionDialog;
import com.galnono.common.conf.LocalNetDialog;
import com.galnono.common.connectors.ConnectorError;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.license.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Subclasses get all reload handling from here; overriding refreshActivated or
 * shouldShowReloadProgress, which both return true in this class, turns off periodic refresh after
 * a reload or the modal wait dialog.
 */
public class IHDevActivity extends KioskActivity {
    /**
     * Built from the runtime class, so log lines from each subclass carry that subclass's own
     * name.
     */
    private final String TAG = "IH_DevActivity/" + this.getClass().getSimpleName();

    protected IHApplication mApp;

    /* Popup/dialog counter. */
    private int mCurPopups = 0;

    /**
     * Assigned in onCreate from the application, so every other method needs onCreate to have run
     * first.
     */
    public IHMain mIHm;

    private boolean showLocalNet = true;
    protected boolean showBeta;
    protected boolean showChangeLog;

    /**
     * True from onStop until the next onResume; reload completion callbacks check it so a reload
     * that finishes after the screen stopped saves no prefs, restarts no refresh and shows no
     * error popup.
     */
    private boolean mDestroying = false;
    /**
     * Nesting counter for running actions: the spinner is shown on the step from 0 to 1 and hidden
     * on the step from 1 to 0.
     */
    private int mInProgressActions = 0;
    /**
     * Reloaded from the SPINNER_DISPLAYED preference on each resume, defaulting to true.
     */
    private boolean mShowSpinner = true;
    /**
     * Stays null until a subclass assigns it; while null, updateNetworkState changes nothing.
     */
    protected MenuItem networkStateMenuItem = null;
    /**
     * Non-null only while a connector reload is running; refreshConnectors does nothing while it
     * is set, so requests made during a reload are dropped rather than queued.
     */
    private IHAsyncTask<Boolean, Void, ConnectorErrors> refConnTask = null;
    /**
     * Guards full reloads the same way, independently of refConnTask.
     */
    private IHAsyncTask<Void, Void, ConnectorErrors> refIHMainTask = null;

    /**
     * Holds only the most recent dialog from waitDialogShow; dismissing clears it.
     */
    private ProgressDialog waitDlg;

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The application must be an IHApplication, or this cast throws ClassCastException.
        mApp = (IHApplication) this.getApplication();;

        // Created on the main thread during onCreate, so messages from IHMain are handled there
        // and call refreshConnectors(false), which reloads only if IHMain says it is needed and
        // otherwise just runs the completion step.
        Handler lRefreshHandler = new Handler(){
            public void handleMessage(Message msg) {
                // Reload connectors
                IHUtils.logDebug(TAG, "update request notification");
                refreshConnectors(false);
            }
        };

        mIHm = mApp.getIHMain();
        // Stored on the shared IHMain, so each new instance's onCreate replaces the handler and
        // the newest activity receives the notifications.
        mIHm.mRefreshNeededHdl = lRefreshHandler;

        // After this block showBeta is true on every path; showChangeLog becomes true only when
        // the license check fails, resetChecker succeeds and the changelog is enabled.
        showBeta = true;
        if (mIHm.cl.checkLicense()) {
            showBeta = true;
        } else {
            if(mIHm.cl.resetChecker()) {
                // Read later by onBetaShown to decide whether the license status popup opens.
                showChangeLog = mIHm.isChangelogEnabled();
                showBeta = true;
            }
        }

        // Speech recognition available on this device
        if (getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() > 0)
        {
            // Set only when at least one installed activity can handle a speech recognition
            // intent; it is never cleared here.
            AppParameters.lazyLoadingEnabled = true;
        }

        // Enable progress bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Check for update
        IHUtils.checkForUpdate(this);

        // The custom title and title color apply only when the license manager reports it is
        // configured.
        if(LicenseManager.getInstance().isConfigured())
        {
            // Set customized title
            setTitle(hid.appname);

            // Get customized color
            String color = hid.getTitleColor(this);
            if( color != null ) {
                // The platform action bar title view is looked up by name; 0 means no such id, and
                // findViewById may still return null, so both are checked before Color.parseColor,
                // which throws on a string it can't parse.
                int lIHTitle = getResources().getIdentifier("action_bar_title", "id", "android");
                if( lIHTitle > 0 ) {
                    TextView actionBarTitle = (TextView) findViewById(lIHTitle);
                    if( actionBarTitle != null )
                        actionBarTitle.setTextColor(Color.parseColor(color));
                }
            }
        }
    }

    /**
     * saveToCache true forces a reload even if IHMain reports none is needed; otherwise, with
     * nothing to reload, onRefreshConnectors(null) still runs, which dismisses any dialog, saves
     * prefs and restarts refresh without showing errors.
     */
    public void refreshConnectors(boolean saveToCache)
    {
        if(refConnTask == null) {
            // Reload only when needed or forced, otherwise just notify
            if (mIHm.shouldReloadConnectors() || saveToCache) {
                // Periodic refresh is stopped before the reload starts; onRefreshConnectors starts
                // it again afterwards.
                mIHm.stopRefreshConnectors();

                waitDialogShow(this.getResources().getString(AppResources.StringRes.msg_reloadingdevices));

                // The work runs in doInBackground and its errors go to onPostExecute, which hands
                // them to onRefreshConnectors.
                refConnTask = new IHAsyncTask<Boolean, Void, ConnectorErrors>() {
                    @Override
                    protected ConnectorErrors doInBackground(Boolean... params) {
                        return reloadConnectors(params);
                    }

                    @Override
                    protected void onPostExecute(ConnectorErrors lCErr) {
                        onReloadFinished(lCErr);
                    }

                    protected ConnectorErrors reloadConnectors(Boolean... params) {
                        // The array always holds exactly the one flag passed to launch below.
                        Boolean saveToCache = params[0];
                        return mIHm.performConnectorsReload(saveToCache);
                    }

                    protected void onReloadFinished(ConnectorErrors lCErr) {
                        IHUtils.logDebug(TAG, "Calling onRefreshConnectors()");
                        onRefreshConnectors(lCErr);
                        // The field is cleared only after onRefreshConnectors returns, so any
                        // refreshConnectors call made during that callback is ignored.
                        refConnTask = null;
                    }
                };
                refConnTask.launch(new Boolean[]{saveToCache});
            } else {
                onRefreshConnectors(null);
            }
        }
    }

    /**
     * lCErr is null when no reload ran and otherwise holds the errors collected during the reload.
     */
    public void onRefreshConnectors(ConnectorErrors lCErr)
    {
        // The wait dialog is dismissed even when the screen has stopped, so it is never left
        // showing.
        waitDialogDismiss();

        if( mDestroying == false ) {
            mIHm.saveConnectorsPrefs();
            if(refreshActivated())
                mIHm.startRefreshConnectors();
            displayConnectorErrors(lCErr);
        }
    }

    /**
     * Full reload: in the background it runs the IHMain reload and then a connector reload, and
     * hands the connector errors to onRefreshIHMain.
     */
    public void refreshIHMain()
    {
        IHUtils.logWarning(TAG, "refreshIHMain starting...");

        // A second call while this task runs returns without showing a dialog or starting work.
        if( refIHMainTask == null ) {
            waitDialogShow(this.getResources().getString(AppResources.StringRes.msg_loadingdevices));

            refIHMainTask = new IHAsyncTask<Void, Void, ConnectorErrors>() {
                @Override
                protected ConnectorErrors doInBackground(Void... params) {
                    return reloadIHMain(params);
                }

                @Override
                protected void onPostExecute(ConnectorErrors lCErr) {
                    IHUtils.logDebug(TAG, "Calling onRefreshIHMain()");
                    onRefreshIHMain(lCErr);
                    refIHMainTask = null;
                }

                protected ConnectorErrors reloadIHMain(Void... voids)
                {
                    // Order matters: the main reload runs first and the connector reload follows
                    // it, and the connector reload uses the overload without the cache flag.
                    mIHm.performIHMainReload();
                    return mIHm.performConnectorsReload();
                }
            };
            refIHMainTask.launch(new Void[] {});
        }
    }

    /**
     * Runs after a full reload: shows the limit notice if IHMain flagged one, clears the
     * dirty-prefs mark, then restarts refresh unless the screen has stopped.
     */
    public void onRefreshIHMain(ConnectorErrors lCErr)
    {
        waitDialogDismiss();

        if(mIHm.didLimit) {
            try {
                // A failure to show the limit dialog is only logged, so the rest of the completion
                // still runs.
                LiteVersionDialog liteDlg = new LiteVersionDialog(this, AppResources.StringRes.liteversion_nbconn);
                liteDlg.show();
            } catch( Exception e ) {
                IHUtils.logWarningWithThrowable(TAG, "Error showing limit dialog", e);
            }
            // Reset after showing, so the notice appears once per reload that set the flag.
            mIHm.didLimit = false;
        }

        // Reset ihmain reloading flag to false
        IHMain.setPrefsDirty(false, this);

        if( mDestroying == false ) {
            mIHm.saveConnectorsPrefs();
            if(refreshActivated())
                mIHm.startRefreshConnectors();
        }
    }

    /**
     * Builds one line per error and shows them in a single popup; nothing is shown for null or
     * empty input.
     */
    private void displayConnectorErrors(ConnectorErrors lCErr)
    {
        if( lCErr != null && lCErr.size() > 0 ) {
            String error = "";
            for(ConnectorError lCurErr: lCErr) {
                // For example, connectorName "Alarm", connector "C1", message "timeout" and code
                // 12 give "Alarm (C1) : timeout - ERR12".
                error += lCurErr.connectorName + " (" + lCurErr.connector + ") : " + lCurErr.errorMessage;

                // If there is an error Code, show it on the popup
                if( lCurErr.errorCode != 0 ) {
                    // A code of 0 means none, so no suffix is added.
                    error += " - ERR" + lCurErr.errorCode;
                }

                // Every line ends with a newline; trim below removes the final one.
                error += "\n";
            }

            // The popup can't be cancelled by back or an outside tap, so only the close button
            // dismisses it.
            AlertDialog.Builder errBuilder = new AlertDialog.Builder(this);
            errBuilder.setMessage(error.trim())
                    .setCancelable(false)
                    .setIcon(AppResources.DrawableRes.ic_block_black_48dp)
                    .setTitle(getString(AppResources.StringRes.error))
                    .setNegativeButton(AppResources.StringRes.menu_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // A failure to show the popup is logged, not rethrown, so the reload completion still
            // finishes.
            try {
                errBuilder.create().show();
            } catch( Exception e ) {
                e.printStackTrace();
                IHUtils.logWarningWithThrowable(TAG, "Error showing error popup", e);
            }
        }
    }

    /**
     * Example: two nested actions go 0 to 1 (spinner shown if enabled), 1 to 2, back to 1 (no
     * change), then to 0 (spinner hidden).
     */
    public void increaseInProgressActions()
    {
        // Only the first action shows the spinner, and only when the preference allows it.
        if( mInProgressActions == 0 ) {
            try {
                showOrHideProgressBar(mShowSpinner);
            } catch(Exception e) {
                e.printStackTrace();
                IHUtils.logErrorWithThrowable(TAG, "Error setting progress bar on", e);
            }
        }
        mInProgressActions++;
    }

    public void decreaseInProgressActions()
    {
        // Only the last running action hides the spinner.
        if( mInProgressActions == 1 ) {
            try {
                showOrHideProgressBar(false);
            } catch( Exception e ) {
                e.printStackTrace();
                IHUtils.logErrorWithThrowable(TAG, "Error setting progress bar off", e);
            }
        }
        mInProgressActions--;
    }

    /**
     * The spinner view may be absent from a subclass's layout, so a null view is skipped.
     */
    private void showOrHideProgressBar(boolean status)
    {
        ProgressBar progBar = (ProgressBar) findViewById(AppResources.IdRes.progress_spinner);
        if( progBar != null ) {
            progBar.setVisibility(status ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registers this screen as IHMain's current activity before any reload is started.
        mIHm.setCurrentIHDevActivity(this);

        // Cleared here so reload callbacks act again after an earlier onStop.
        mDestroying = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Always hide progress bar at onResume()
        showOrHideProgressBar(false);

        // Read after the spinner is hidden; it only affects spinners shown from now on.
        mShowSpinner = prefs.getBoolean("SPINNER_DISPLAYED", true);

        // Try to install any downloaded app upgrade
        File upgradeFile = new File(Environment.getExternalStorageDirectory() + "/download/haappdl.apk");
        // Upgrade handling runs only on partner builds with a downloaded package present; any
        // older renamed package is deleted first so the rename can take its name.
        if( upgradeFile.exists() && upgradeFile.isFile() && IHUtils.isPartnerBuild(this) ) {
            IHUtils.logInfo(TAG, "Installing new version !");
            File newFile = new File(Environment.getExternalStorageDirectory() + "/download/haappinst.apk");
            newFile.delete();
            upgradeFile.renameTo(newFile);

            // A package whose name or signatures differ from this app's is deleted, not installed.
            if( !isSignedUpgradeOfThisApp(newFile) ) {
                IHUtils.logWarning(TAG, "App upgrade package does not match installed application, ignoring");
                newFile.delete();
            } else try {
                Intent intent;
                // From Android N on, the package is shared through a FileProvider content URI with
                // authority packageName + ".provider" and a read grant for the installer; earlier
                // versions use a plain file URI with the APK MIME type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri = android.support.v4.content.FileProvider.getUriForFile(this, this.getPackageName() + ".provider", newFile);
                    intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(apkUri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                else {
                    intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(newFile), "application/vnd.android.package-archive");
                }

                // The installer is started but onResume carries on with the steps below.
                startActivity(intent);
            } catch( Exception e ) {
                IHUtils.logWarningWithThrowable(TAG, "Could not install app upgrade", e);
            }
        }

        // Check if there is a config import
        // First test if the file exists, then import config
        File importFile = new File(this.getFilesDir(), "ihpro_export.json");
        // Config import runs only on partner builds when the export file exists in app-private
        // storage.
        if( importFile.exists() && importFile.isFile() && IHUtils.isPartnerBuild(this) ) {
            IHUtils.logInfo(TAG, "Importing new conf file !");
            String importStr = null;

            try {
                // The whole file is read as one UTF-8 string.
                importStr = org.apache.commons.io.IOUtils.toString(importFile.toURI(), "UTF-8");
                // The file is deleted only after a successful import, so a failed import is tried
                // again on the next resume.
                if (IHUtils.importConfigFromJson(this, importStr, true)) {
                    // Remove the import file once the configuration is imported
                    IHUtils.logError(TAG, "Deleting conffile " + importFile.getName());
                    boolean deleted = importFile.delete();
                    IHUtils.logError(TAG, "Deleted " + importFile.getName() + "-" + deleted);

                    // The downloaded config, when present, is stored as the installed config.
                    if (IHUtils.getDownloadConf(this) != null) IHUtils.storeInstalledConf(this, IHUtils.getDownloadConf(this));

                    // Mark device list as dirty and reload devices list
                    IHMain.setPrefsDirty(true, this);

                    // Run directly on this thread here, unlike refreshIHMain, which runs it on a
                    // background task.
                    mIHm.performIHMainReload();

                    SharedPreferences.Editor editor = prefs.edit();
                    // Written with commit rather than apply so the flag is on disk before the app
                    // restarts.
                    editor.putBoolean("HAPI_FORCE_UPDATE", true);
                    editor.commit();

                    // Import is now complete, close app and restart it
                    finish();
                    IHUtils.restartApplication(this);

                    // Returning skips the license check, the reload and the EULA for this
                    // finishing screen.
                    return ;
                } else {
                    IHUtils.logError(TAG, "Could not import config file");
                }
            } catch( IOException e) {
                e.printStackTrace();
                IHUtils.logWarningWithThrowable(TAG, "Could not import conf file", e);
            }
        }

        // On partner builds without a configured license, another package's launch intent is
        // started and this screen finishes.
        if( IHUtils.isPartnerBuild(this) ) {
            // Check if HAPI is enabled
            if (!LicenseManager.getInstance().isConfigured()) {
                IHUtils.logError(TAG, "HAPI Version is disabled. exiting");

                Intent intent = getPackageManager().getLaunchIntentForPackage("com.evertygo.homeautomation.app");
                startActivity(intent);
                finish();
                return;
            } else {
                // Update HAPI infos
                mIHm.startUpdateHAPIInfos();
            }
        }

        // A full reload covers connectors too, so only one of the two reload paths runs.
        if( mIHm.shouldReloadIHMain() || mIHm.shouldReloadConnectors() ) {
            IHUtils.logDebug(TAG, "refreshIHMain requested");
            refreshIHMain();
        } else {
            refreshConnectors(false);
        }

        // Both run on every resume, after the reload task has been started.
        EulaDialog.showEula(this);
        updateNetworkState(mIHm.mCurConnState);
    }

    /**
     * Pairs with the refresh restart after reloads: periodic refresh stops while paused, and prefs
     * are saved before local failure counts are reset.
     */
    @Override
    public void onPause() {
        super.onPause();

        IHUtils.logInfo(TAG, "onPause() p");

        mIHm.stopRefreshConnectors();
        mIHm.saveConnectorsPrefs();

        mIHm.resetConnectorsLocalFails();
    }

    @Override
    public void onStop() {
        super.onStop();

        IHUtils.logInfo(TAG, "onStop()");

        // Set before dismissing, so reload callbacks arriving later skip their work.
        mDestroying = true;
        waitDialogDismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only these two request codes go to VoiceRecoManager; super still receives every result.
        if( requestCode == 1754 || requestCode == 3965 )
            VoiceRecoManager.handleActivityResult(this, requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    public int getCurPopups() { return mCurPopups; }
    /**
     * Empty hook for subclasses.
     */
    public void notifyDataChanged() { }
    public void incrementPopups() { mCurPopups++; }
    /**
     * The counter never drops below zero; extra decrements are ignored.
     */
    public void decrementPopups() { if( mCurPopups > 0 ) mCurPopups--; }

    /**
     * Beta builds: an expired beta shows a blocking popup whose button finishes the activity.
     * Other builds: an expired license does the same, otherwise the chain goes straight to
     * onBetaShown.
     */
    public void onEulaAgreed() {
        if( LicenseManager.getInstance().isBetaVersion2() ) {
            boolean hasExpired = LicenseManager.getInstance().isBetaExpired2();
            if( hasExpired ) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(AppResources.StringRes.betapopup_title)
                        .setCancelable(false)
                        .setIcon(AppResources.DrawableRes.ic_launcher)
                        .setMessage(hasExpired ? mIHm.betaExpired_getTextResource() : mIHm.betaPopup_getTextResource())
                        .setNegativeButton(AppResources.StringRes.menu_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                IHDevActivity.this.finish();
                            }
                        });

                dialogBuilder.create().show();
            } else {
                // The beta notice shows at most once per instance because showBeta is cleared;
                // when it is already false, this path ends here without calling onBetaShown.
                if( showBeta == true ) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setTitle(AppResources.StringRes.betapopup_title)
                            .setCancelable(false)
                            .setIcon(AppResources.DrawableRes.ic_launcher)
                            .setMessage(hasExpired ? mIHm.betaExpired_getTextResource() : mIHm.betaPopup_getTextResource())
                            .setNegativeButton(AppResources.StringRes.menu_close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Runs before the dismiss, so the chain continues even if
                                    // dismissing throws.
                                    onBetaShown();
                                    try {
                                        dialog.dismiss();
                                    } catch( Exception e ) {
                                        IHUtils.logErrorWithThrowable(TAG, "Error closing beta dialog", e);
                                    }
                                }
                            });

                    dialogBuilder.create().show();
                    showBeta = false;
                }
            }

        } else {
            // If license has expired, show message
            LicenseManager lm = LicenseManager.getInstance();
            boolean hasExpired = lm.isLicenseExpired2();
            if( hasExpired ) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(AppResources.StringRes.licensepopup_title)
                        .setCancelable(false)
                        .setIcon(AppResources.DrawableRes.ic_launcher)
                        .setMessage(mIHm.licenseExpired_getTextResource())
                        .setNegativeButton(AppResources.StringRes.menu_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                IHDevActivity.this.finish();
                            }
                        });

                dialogBuilder.create().show();
            } else {
                onBetaShown();
            }
        }
    }

    /**
     * The license status popup opens only when the changelog flag is set and this is not a partner
     * build; otherwise the flag is cleared and the chain moves straight to onChangeLogShown.
     */
    public void onBetaShown()
    {
        if (showChangeLog && !IHUtils.isPartnerBuild(this)) {
            // Cleared before showing, so the popup appears at most once per instance.
            showChangeLog = false;
            mIHm.cl.setContext(this);
            mIHm.cl.getLicenseStatus().show();
            mIHm.cl.isRevalidationDue(mIHm.cl.getInstance());
        } else {
            showChangeLog = false;
            onChangeLogShown();
        }
    }

    public void onChangeLogShown() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Skipped for good once LOCAL_SSID_DONOTASK is set; otherwise it asks once per instance,
        // only while on Wi-Fi, and only when no local SSID is saved.
        if( !prefs.getBoolean("LOCAL_SSID_DONOTASK", false) ) {
            if( showLocalNet == true ) {
                if( mIHm.isNetworkPopupEnabled() ) {
                    // Only ask for the local SSID when connected to Wifi and none is set yet
                    showLocalNet = false;
                    String curLocalSSID = prefs.getString("LOCAL_SSID", null);
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    boolean connected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
                    if( connected ) {
                        if( curLocalSSID == null || curLocalSSID.equals("") ) {
                            WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                            // The SSID is passed to the dialog as the platform returns it, wrapped
                            // in double quotes when it is a UTF-8 name.
                            String ssid = wifiInfo.getSSID();
                            LocalNetDialog lndlg = new LocalNetDialog(this, ssid);
                            lndlg.show();
                        }
                    }
                }
            }
        }
    }



    /**
     * Accepts the package only if its name matches this app and its signature set equals the
     * installed one; an unreadable package or any exception gives false.
     */
    private boolean isSignedUpgradeOfThisApp(File apk)
    {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if( archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null || archive.signatures.length == 0 )
                return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if( installed.signatures == null || installed.signatures.length == 0 )
                return false;
            // Compared as sets, so order doesn't matter: archive {A, B} against installed {B, A}
            // is true, while {A} against {A, B} is false.
            return new HashSet<Signature>(Arrays.asList(archive.signatures)).equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch( Exception e ) {
            IHUtils.logWarningWithThrowable(TAG, "Could not read app upgrade package", e);
            return false;
        }
    }

    /**
     * Hook: returning false keeps periodic refresh stopped after a reload completes.
     */
    public boolean refreshActivated()
    {
        return true;
    }

    /**
     * Hook: returning false makes waitDialogShow do nothing.
     */
    public boolean shouldShowReloadProgress()
    {
        return true;
    }


    /**
     * The reference is cleared even if dismiss throws, so a broken dialog isn't dismissed twice.
     */
    public void waitDialogDismiss()
    {
        if( waitDlg != null ) {
            try {
                waitDlg.dismiss();
            } catch( Exception e ) {
                IHUtils.logErrorWithThrowable(TAG, "Exception during ProgressDialog dismiss", e);
            }
            waitDlg = null;
        }
    }

    public void waitDialogShow(String msg)
    {
        if( shouldShowReloadProgress() ) {
            try {
                // Shown with an empty title and not cancelable; a failed creation leaves the field
                // null so dismiss skips it.
                waitDlg = ProgressDialog.show(this, "", msg, false);
            } catch( Exception e ) {
                IHUtils.logErrorWithThrowable(TAG, "Exception during ProgressDialog creation ", e);
                waitDlg = null;
            }
        }
    }

    public void updateNetworkState(int state)
    {
        if( networkStateMenuItem != null ) {
            // State 1 gets the online icon; 0 and every other value get the offline icon.
            switch( state ) {
                case 0:
                    networkStateMenuItem.setIcon(AppResources.DrawableRes.ic_menu_network_offline);
                    break;
                case 1:
                    networkStateMenuItem.setIcon(AppResources.DrawableRes.ic_menu_network_online);
                    break;
                default:
                    networkStateMenuItem.setIcon(AppResources.DrawableRes.ic_menu_network_offline);
                    break;
            }
        }
    }

    protected void showNetworkStatePopup()
    {
        AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
        // 0 means no connection and 1 local; any other value shows the remote message.
        switch( mIHm.mCurConnState ) {
            case 0:
                lBuilder.setMessage(AppResources.StringRes.network_state_noconn);
                break;
            case 1:
                lBuilder.setMessage(AppResources.StringRes.network_state_local);
                break;
            default:
                lBuilder.setMessage(AppResources.StringRes.network_state_remote);
                break;
        }
        lBuilder.setCancelable(true)
                .setIcon(AppResources.DrawableRes.ic_menu_network_online)
                .setTitle(getString(AppResources.StringRes.network_state))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        try {
            lBuilder.create().show();
        } catch (Exception e) {
            // A failure to show is logged and not rethrown.
            IHUtils.logWarningWithThrowable(TAG, "Error showing error popup", e);
        }
    }
}
