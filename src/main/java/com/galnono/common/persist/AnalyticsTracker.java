/*
 * Sends usage events and screen views to Google Analytics through the application's tracker.
 * setHost must come before initTracker, which enables sending only if a hash code of one of the
 * app's signing signatures equals one of two fixed values, then applies the user's opt-out
 * preference. Every event method funnels into trackEventWithValue, which returns silently while
 * signatureValid is false and logs rather than throws on library errors. Device-action events use
 * the device's connector code as label; most others pair a fixed category and action with a
 * caller-supplied or "N/A" label.
 */
package com.galnono.common.persist;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.license.LicenseManager;

public class AnalyticsTracker {

	/**
	 * Created lazily on the first getInstance call.
	 */
	private static AnalyticsTracker instance = null;
	
	/**
	 * Static, so it is shared by all instances; it stays false until initTracker finds a match,
	 * and every send checks it first.
	 */
	private static boolean signatureValid = false;

    /**
     * Null until setHost. trackScreen and the event senders dereference it inside try blocks, so a
     * missing host is logged instead of thrown.
     */
    private IHApplication host;

	/**
	 * Get singleton instance
	 */
	public static AnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new AnalyticsTracker();
		}
		return instance;
	}

    public AnalyticsTracker() {
        host = null;
    }

    /**
     * Must be called before initTracker and before any tracking call reaches the tracker.
     */
    public void setHost(IHApplication host) {
        this.host = host;
    }

    public void trackSwitch(IHDevice device) {
        trackDeviceAction(device, "switch");
    }

    public void trackLock(IHDevice device) {
        trackDeviceAction(device, "lock");
    }

    public void trackPulse(IHDevice device) {
        trackDeviceAction(device, "pulse");
    }

    public void trackPilotWire(IHDevice device) {
        trackDeviceAction(device, "pilotwire");
    }

    public void trackAlarmState(IHDevice device) {
        trackDeviceAction(device, "alarmstate");
    }

    public void trackDimmer(IHDevice device) {
        trackDeviceAction(device, "dimmer");
    }

    public void trackRgb(IHDevice device) {
        trackDeviceAction(device, "rgb");
    }

    public void trackKarotzSay(IHDevice device) {
        trackDeviceAction(device, "karotzsay");
    }

    public void trackShutter(IHDevice device) {
        trackDeviceAction(device, "shutter");
    }

    public void trackThermostat(IHDevice device) {
        trackDeviceAction(device, "thermostat");
    }

    public void trackMultiSwitch(IHDevice device) {
        trackDeviceAction(device, "multiswitch");
    }

    public void trackScene(IHDevice device) {
        trackDeviceAction(device, "scene");
    }

    public void trackCustom(IHDevice device) {
        trackDeviceAction(device, "custom");
    }

    public void trackArm(IHDevice device) {
        trackDeviceAction(device, "arm");
    }

    public void trackPlayer(IHDevice device) {
        trackDeviceAction(device, "player");
    }

    public void trackPlaylist(IHDevice device) {
        trackDeviceAction(device, "playlist");
    }

    /**
     * The label is the connector code of the device's connector. Unlike trackDeviceDetails,
     * nothing here checks for a null device or connector. Example: trackSwitch sends category
     * "action", action "switch", label the connector code.
     */
    private void trackDeviceAction(IHDevice device, String action) {
        // Tracking is done at the connector level
        String boxType = IHUtils.getConnectorCode(device.getConnector().getUniqueId());
        if (boxType != null)
            trackEvent("action", action, boxType);
        else
            IHUtils.logWarning("IH_LoggerManager", "trackDeviceAction called with a null boxType");
    }

    public void trackDeviceEvent(IHDevice device, String event) {
    }

    public void trackDeviceIgnored(IHDevice device) {

    }

    /**
     * Steps in order: check the signatures, request the app tracker if they matched, then apply
     * the enable preference.
     */
    public void initTracker(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            // Stops at the first signature whose hash code equals either constant; with no match,
            // signatureValid keeps its previous value, and once true it stays true.
            for (Signature signature : info.signatures) {
                if ((signature.hashCode() == 835990859) || (signature.hashCode() == -1164874731)) {
                    signatureValid = true;
                    break;
                }
            }
        } catch(Exception ex) {
            IHUtils.logErrorWithThrowable("IH_LoggerManager", "Error setting ga tracker context", ex);
        }

        if (signatureValid) {
            try {
                host.getTracker(IHApplication.TrackerType.APP_TRACKER);
            } catch (Exception ex) {
                IHUtils.logErrorWithThrowable("IH_LoggerManager", "Issue using GA library", ex);
            }
        } else {
            IHUtils.logWarning("IH_LoggerManager", "Disabling GA tracking");
        }

        // Enable/disable analytics based on settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        setAnalyticsEnabled(context, prefs.getBoolean("ga.enable", true));
    }

    /**
     * The screen name is the activity's fully qualified class name. Custom dimensions 1 to 3 carry
     * the license tier ("Pro" or "Free"), the connector count and the connector string.
     */
    public void trackScreen(Activity activity) {
    	if (!signatureValid)
    		return;
    	try {
            Tracker gaTracker = host.getTracker(IHApplication.TrackerType.APP_TRACKER);
            gaTracker.setScreenName(activity.getClass().getName());
            gaTracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(1, (LicenseManager.getInstance().checkLicense()) ? "Pro" : "Free")
                    .setCustomDimension(2, String.valueOf(host.getIHMain().getConfConnectorNumber()))
                    .setCustomDimension(3, host.getIHMain().getConfConnectorStr())
                    .build());
        } catch (Exception ex) {
            IHUtils.logErrorWithThrowable("IH_LoggerManager", "Issue using GA library", ex);
        }
    }

    public void trackVoiceCommand() {
        trackEvent("wear", "voicecommand", "N/A");
    }

    public void trackViewCam() {
        trackEvent("wear", "viewcam", "N/A");
    }

    public void trackSmartwatchStart() {
        trackEvent("smartwatch2", "startextension", "N/A");
    }

    /**
     * The label is the device class's simple name, or "N/A" for a null device.
     */
    public void trackSmartwatchDeviceAction(IHDevice device) {
        if (device != null)
            trackEvent("smartwatch2", "deviceaction", device.getClass().getSimpleName());
        else
            trackEvent("smartwatch2", "deviceaction", "N/A");
    }

    public void trackSmartwatchViewDetails(IHDevice device) {
        if (device != null)
            trackEvent("smartwatch2", "viewdetails", device.getClass().getSimpleName());
        else
            trackEvent("smartwatch2", "viewdetails", "N/A");
    }

    public void trackConnectorCreation(String boxType) {
        if (boxType != null) {
            trackEvent("configuration", "add_connector", boxType);
        } else {
            IHUtils.logWarning("IH_LoggerManager", "trackConnectorCreation called with a null boxType");
        }
    }

    public void trackConnectorDeletion(String boxType) {
        if (boxType != null) {
            trackEvent("configuration", "del_connector", boxType);
        } else {
            IHUtils.logWarning("IH_LoggerManager", "trackConnectorDeletion called with a null boxType");
        }
    }

    /**
     * Starts from "xxxx", so a null device or connector still sends an event with that label. A
     * null connector code sends nothing and logs a warning that names trackDeviceAction.
     */
    public void trackDeviceDetails(IHDevice device) {
        String boxType = "xxxx";
        // Tracking is done at the connector level
        if ((device != null) && (device.getConnector() != null)) {
            boxType = IHUtils.getConnectorCode(device.getConnector().getUniqueId());
        }
        if (boxType != null)
            trackEvent("action", "details", boxType);
        else
            IHUtils.logWarning("IH_LoggerManager", "trackDeviceAction called with a null boxType");
    }

    public void trackSwitchAll() {
        trackEvent("action", "switchall", "N/A");
    }

    public void trackSpeech() {
        trackEvent("action", "speech", "N/A");
    }

    public void trackNfcScan() {
        trackEvent("action", "nfcscan", "N/A");
    }

    /**
     * The boolean becomes the label "true" or "false".
     */
    public void trackNfcWrite(boolean val) {
        trackEvent("action", "nfcwrite", String.valueOf(val));
    }

    /**
     * The label is the isMulti flag as "true" or "false".
     */
    public void trackHide(IHDevice device, boolean isMulti) {
        trackEvent("customization", "hide", String.valueOf(isMulti));
    }

    public void trackFavorite(IHDevice device, boolean set) {
        trackEvent("customization", "favorite", String.valueOf(set));
    }

    public void trackAddShortcut() {
        trackEvent("customization", "addshortcut", "N/A");
    }

    public void trackStatusBar(String show) {
        trackEvent("customization", "statusbar", show);
    }

    public void trackThemeChange(String theme) {
        trackEvent("customization", "themechange", theme);
    }

    public void trackIconSetChange(String iconSet) {
        trackEvent("customization", "iconsetchange", iconSet);
    }

    public void trackLanguageChange(String lang) {
        trackEvent("customization", "languagechange", lang);
    }

    public void trackDisplayMode(String mode) {
        trackEvent("customization", "displaymode", mode);
    }

    public void trackHttpServer(String enable) {
        trackEvent("customization", "api_httpserver", enable);
    }

    public void trackLockConf(String enable) {
        trackEvent("customization", "lock_conf", enable);
    }

    public void trackWidgetAdd(String widgetType) {
        trackEvent("dashboard", "widget_add", widgetType);
    }

    public void trackWidgetDel(String widgetType) {
        trackEvent("dashboard", "widget_del", widgetType);
    }

    public void trackPageAdd(String pageType) {
        trackEvent("dashboard", "page_add", pageType);
    }

    public void trackPageDel(String pageType) {
        trackEvent("dashboard", "page_del", pageType);
    }

    public void trackWidgetAction(String widgetType) {
        trackEvent("dashboard", "widget_action", widgetType);
    }

    public void trackWidgetIcon(String widgetType) {
        trackEvent("dashboard", "widget_icon", widgetType);
    }

    public void trackWidgetBg(String widgetType) {
        trackEvent("dashboard", "widget_bg", widgetType);
    }

    public void trackPageBg(String pageType) {
        trackEvent("dashboard", "page_bg", pageType);
    }

    public void trackWidgetFc(String widgetType) {
        trackEvent("dashboard", "widget_fc", widgetType);
    }

    public void trackPageRename() {
        trackEvent("dashboard", "page_rename", "N/A");
    }

    public void trackPageClone() {
        trackEvent("dashboard", "page_clone", "N/A");
    }

    public void trackPageType() {
        trackEvent("dashboard", "page_type", "N/A");
    }

    public void trackPageOrder() {
        trackEvent("dashboard", "page_order", "N/A");
    }

    public void trackScreenUnlock(String type) {
        trackEvent("dashboard", "screen_unlock", type);
    }

    public void trackTts(String type) {
        trackEvent("api", "tts", type);
    }

    public void trackGotoPage(String type) {
        trackEvent("api", "gotopage", type);
    }

    public void trackLaunchVoice(String type) {
        trackEvent("api", "launchvoice", type);
    }

    /**
     * Overload of trackScene(IHDevice) that logs under category "api" with the caller's source as
     * label; the fire receiver's call gives ("api", "scene", "tasker").
     */
    public void trackScene(String type) {
        trackEvent("api", "scene", type);
    }

    /**
     * A null value means the event is sent without a value field.
     */
    private void trackEvent(String category, String action, String label) {
    	trackEventWithValue(category, action, label, null);
    }
    
    /**
     * A null category or action sends nothing, and a null label becomes "N/A".
     */
    private void trackEventWithValue(String category, String action, String label, Long value) {
    	if (!signatureValid)
    		return;
    	try {
            Tracker gaTracker = host.getTracker(IHApplication.TrackerType.APP_TRACKER);
            if (category != null && action != null) {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory(category)
                        .setAction(action);
                builder.setLabel((label != null) ? label : "N/A");
                if (value != null)
                    builder.setValue(value);
                gaTracker.send(builder.build());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            IHUtils.logErrorWithThrowable("IH_LoggerManager", "Issue using GA library", ex);
        }
    }

    /**
     * enable false sets app opt-out true on the GoogleAnalytics instance of the application
     * context, which affects all its trackers.
     */
    public void setAnalyticsEnabled(Context host, boolean enable) {
        GoogleAnalytics.getInstance(host.getApplicationContext()).setAppOptOut(!enable);
    }

}
