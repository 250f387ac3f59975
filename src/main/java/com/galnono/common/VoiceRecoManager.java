/*
 * Turns speech-recognizer results into device actions and learns custom phrases for scenes. The
 * general flow runs showVoiceIntro, then launchSpeechRecognizer with request code 1754, then
 * handleActivityResult, which hands the alternatives to executeCommands. The learning flow runs
 * showCustomizeVoiceDialog, then launchSpeechRecognizerForDevice with request code 3965, keeping
 * the device id in the static pendingDeviceId until showTermChooser stores an
 * "EXTRA_VOICE_RECO_<term>" preference. executeCommands consults those stored mappings first, then
 * spoken verb prefixes, then the whole phrase as a scene name. The activity's popup counter is
 * raised on every launch and lowered in handleActivityResult or when the launch fails, so each
 * recognizer result must be forwarded there.
 */
package com.galnono.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.api.TaskerIntent;
import com.galnono.common.api.WearListenerService;
import com.galnono.common.camera.CameraUtils;
import com.galnono.common.common.ActionLauncher;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.Task;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.persist.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage Voice recognition.
 */                                                  
public class VoiceRecoManager {
            
    /**
     * Set when a per-device recognition is launched and cleared when a term is picked; being
     * static it survives the round trip through the recognizer activity, and a second launch
     * before a pick overwrites it.
     */
    public static String pendingDeviceId = null;
    
    public static void showVoiceIntro(final IHDevActivity activity) {
        // Show the explanation popup only the first time
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // The default of true means the intro shows on the first call only; the flag is cleared
        // before the dialog appears.
        if (sp.getBoolean("SPEECH_COMMAND_POPUP", true)) {
            // Remove popup next time
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean("SPEECH_COMMAND_POPUP", false);
            e.commit();
            // Show popup
            LayoutInflater inflater = LayoutInflater.from(activity);
            View item_menu = inflater.inflate(AppResources.LayoutRes.voice_explanations, null);
            android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(activity);
            alert.setTitle(activity.getString(AppResources.StringRes.speech_help_title));
            alert.setIcon(AppResources.DrawableRes.ic_mic_black_48dp);
            alert.setCancelable(false);
            alert.setView(item_menu);
            alert.setNeutralButton(AppResources.StringRes.menu_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Closing the intro goes straight on to the recognizer, so the first-time path
                    // ends in the same place as later calls.
                    launchSpeechRecognizer(activity);
                }
            });
            alert.create().show();
        } else {
            launchSpeechRecognizer(activity);
        }
    }
    
    public static void showCustomizeVoiceDialog(final IHDevActivity activity, final IHDevice d) {
        android.support.v7.app.AlertDialog.Builder alertDelete = new android.support.v7.app.AlertDialog.Builder(activity);
        alertDelete.setTitle(activity.getString(AppResources.StringRes.menu_customizevoice));
        alertDelete.setMessage(activity.getString(AppResources.StringRes.speech_custo));
        alertDelete.setPositiveButton(activity.getString(AppResources.StringRes.menu_record), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                launchSpeechRecognizerForDevice(activity, d);
            }
        });
        alertDelete.setNegativeButton(activity.getString(AppResources.StringRes.menu_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); 
            }
        });
        
        android.support.v7.app.AlertDialog customizeDialog = alertDelete.create();
        // Android calls the dismiss listener on cancel too, so both buttons lower the counter
        // raised just before show.
        customizeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.decrementPopups();
            }
        });
        activity.incrementPopups(); 
        customizeDialog.show();
    }

    private static void launchSpeechRecognizer(IHDevActivity activity) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(AppResources.StringRes.speech_hint));
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Up to three alternatives are requested; executeCommands tries them in order until one
        // resolves.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        try {
            // Raised before the launch so it counts the pending recognizer; handleActivityResult
            // lowers it again on return.
            activity.incrementPopups();
            activity.startActivityForResult(intent, 1754);
        } catch (ActivityNotFoundException anfe) {
            // Undoes the increment when no recognizer activity is installed, since no result will
            // ever come back.
            activity.decrementPopups();
            Log.e("IH_VoiceRecoManager", "Unable to launch intent", anfe);
            Toast.makeText(activity, AppResources.StringRes.speech_error, Toast.LENGTH_SHORT).show();
        }
    }
    
    private static void launchSpeechRecognizerForDevice(IHDevActivity activity, IHDevice d) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(AppResources.StringRes.speech_hint));
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Remember the device until the recognizer returns
        pendingDeviceId = d.getUniqueId();
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        try {
            activity.incrementPopups();
            // Request code 3965 routes the result to the term chooser instead of running a
            // command.
            activity.startActivityForResult(intent, 3965);
        } catch (ActivityNotFoundException anfe) {
            activity.decrementPopups();
            Log.e("IH_VoiceRecoManager", "Unable to launch intent", anfe);
            Toast.makeText(activity, AppResources.StringRes.speech_error, Toast.LENGTH_SHORT).show();
        }
    }    
    
    /**
     * Interprets the recognizer result, reports failures with a toast, lowers the popup counter,
     * then broadcasts the outcome as two variables through a TaskerIntent.
     */
    public static void handleActivityResult(IHDevActivity activity, int requestCode, int resultCode, Intent data) {
        String recoResult = "Executed voice command OK";
        boolean success = true;
        // Any result other than OK, such as a cancelled recognition, is reported as an
        // unrecognized command.
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // With an empty match list nothing runs and the feedback still reads as success.
            if (!matches.isEmpty()) {
    
                if (requestCode == 1754) {
                    String retCommand = runCommands(activity, matches);
                    if (retCommand == null) {
                        // The message quotes the first alternative returned by the recognizer.
                        recoResult = activity.getString(AppResources.StringRes.speech_notfound) + " :\n'" + matches.get(0) + "'";
                        Toast.makeText(activity, recoResult, Toast.LENGTH_SHORT).show();
                        success = false;
                    }
                } else if (requestCode == 3965) {
                    // Let the user select the term corresponding to selected scene
                    showTermChooser(activity, matches);
                }
                
            }
        } else {
            IHUtils.logError("IH_VoiceRecoManager", "Speech Recog error");
            Toast.makeText(activity, activity.getString(AppResources.StringRes.speech_notfound), Toast.LENGTH_SHORT).show();
            recoResult = "Unrecognized voice command";
            success = false;
        }
        // Balance the popup counter incremented when the recognizer was launched
        activity.decrementPopups();
     // Send feedback to Tasker via vars
        try {
            // One SET_VARS intent carries two actions, each with a variable name, its value and
            // two false flags: %GALNONO_ERROR holds "TRUE" on failure and %GALNONO_MESSAGE holds
            // the result text.
            TaskerIntent intent = new TaskerIntent("SET_VARS");
            // Error code
            intent.addAction(547).addStringArg("%GALNONO_ERROR").addStringArg(success ? "FALSE" : "TRUE").addBooleanArg(false).addBooleanArg(false);
            // Reco result
            intent.addAction(547).addStringArg("%GALNONO_MESSAGE").addStringArg(recoResult).addBooleanArg(false).addBooleanArg(false);
            activity.sendBroadcast(intent);
        } catch (Exception e) {
            // Broadcast failures are logged and never reach the caller.
            IHUtils.logWarningWithThrowable("IH_VoiceRecoManager", "Could not send tasker feedback vars", e);
        }

    }

    /**
     * Activate various actions depending on spoken command
     * @param context Context
     * @param command Spoken command
     * @return Text describing action (or null if no action found)
     */
    public static String runCommandText(Context context, String command, boolean loosePermissions) {
        // Wraps the single phrase so it follows the same path as recognizer alternatives.
        List<String> commands = new ArrayList<String>();
        commands.add(command);
        return executeCommands(context, commands, loosePermissions);
    }
    
    /**
     * Activate various actions depending on spoken command
     * @param context Context
     * @param commands List of spoken commands
     * @return Text describing action (or null if no action found)
     */
    public static String runCommands(Context context, List<String> commands) {
        // Passes loosePermissions as false, so a matched command is actually performed.
        return executeCommands(context, commands, false);
    }
    
    /**
     * Activate various actions depending on spoken command
     * @param context Context
     * @param commands List of spoken commands
     * @return Text describing action (or null if no action found)
     */
    public static String executeCommands(Context context, List<String> commands, boolean loosePermissions) {
        // Returns the description of the first alternative that resolves, or null. With
        // loosePermissions true a match is only described: nothing is launched and no toast
        // appears.
        String retText = null;
        String act = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        for (String match : commands) {
            // Accents are stripped so the lookup key matches the keys that showTermChooser stores,
            // which are stripped the same way.
            match = IHUtils.removeAccents(match);
            // Try exact string recognition from learning maps
            String deviceUUID = sp.getString("EXTRA_VOICE_RECO_" + match, null);
            IHMain IHm = ((IHApplication) context.getApplicationContext()).getIHMain();
            // A stored mapping outranks verb parsing, but only a DevScene target acts; a mapping
            // to a missing or non-scene device leaves act null, so the phrase falls through to
            // scene-name matching.
            if (deviceUUID != null) {
                // Trying exact string recognition
                final IHDevice device = IHm.findDeviceFromUniqueID(deviceUUID);
                if (device != null && device instanceof DevScene) {
                    act = context.getString(AppResources.StringRes.toast_scene, device.getName());
                    if (!loosePermissions) {
                        ActionLauncher.launchAction(new Task() {
                            @Override 
                            public boolean runTask() { 
                                return ((DevScene) device).launchSceneFromUI();
                            }});
                        // Toasts are skipped when running inside the wear listener service.
                        if (!(context instanceof WearListenerService)) Toast.makeText(context, act, Toast.LENGTH_SHORT).show();
                    }
                }
                
            // Else try to parse phrase to recognize the intent
            } else if (match.startsWith(context.getString(AppResources.StringRes.speech_scene))) {
                // The first matching verb prefix wins, and the prefix plus one space is cut off;
                // if the verb resource were "turn on", "turn on kitchen" would search for
                // "kitchen".
                act = runSceneCommand(context, match.replaceFirst(context.getString(AppResources.StringRes.speech_scene) + " ", ""), loosePermissions);
            } else if (match.startsWith(context.getString(AppResources.StringRes.speech_turnon))) {
                act = runSwitchCommand(context, match.replaceFirst(context.getString(AppResources.StringRes.speech_turnon) + " ", ""), true, loosePermissions);
            } else if (match.startsWith(context.getString(AppResources.StringRes.speech_turnoff))) {
                act = runSwitchCommand(context, match.replaceFirst(context.getString(AppResources.StringRes.speech_turnoff) + " ", ""), false, loosePermissions);
            } else if (match.startsWith(context.getString(AppResources.StringRes.speech_open))) {
                act = runShutterOrLockCommand(context, match.replaceFirst(context.getString(AppResources.StringRes.speech_open) + " ", ""), true, loosePermissions);
            } else if (match.startsWith(context.getString(AppResources.StringRes.speech_close))) {
                act = runShutterOrLockCommand(context, match.replaceFirst(context.getString(AppResources.StringRes.speech_close) + " ", ""), false, loosePermissions);
            } else if (match.startsWith(context.getString(AppResources.StringRes.speech_watch))) {
                act = runCameraCommand(context, match.replaceFirst(context.getString(AppResources.StringRes.speech_watch) + " ", ""), loosePermissions);
            }

            // Fall back to matching the whole phrase against scene names
            if (act == null) {
                // Also covers a verb branch that found no device, so the whole phrase is then
                // tried as a scene name.
                act = runSceneCommand(context, match, loosePermissions);
            }
            
            if (act != null) {
                // Usage is tracked only once, for the alternative that resolved.
                AnalyticsTracker.getInstance().trackSpeech();
                retText = act;
                break;
            }
        }
        return retText;
    }

    /**
     * Linear search for the first scene whose accent-stripped name equals the phrase exactly, case
     * included.
     */
    private static String runSceneCommand(Context context, String match, boolean loosePermissions) {
        IHMain IHm = ((IHApplication) context.getApplicationContext()).getIHMain();
        List<IHDevice> devices = IHm.getDevices();
        String ret = null;
        String matchLit = IHUtils.removeAccents(match);
        // The list's monitor is held while iterating, so code that also synchronizes on this list
        // cannot change it mid-loop.
        synchronized (devices) {
            for (IHDevice d : devices) {
                if (d instanceof DevScene) {
                    final DevScene ds = (DevScene) d; 
                    if (IHUtils.removeAccents(ds.getName()).equals(matchLit)) {
                        ret = context.getString(AppResources.StringRes.toast_scene, ds.getName());
                        if (!loosePermissions) {
                            // The scene launch is handed to ActionLauncher as a Task rather than
                            // run inline.
                            ActionLauncher.launchAction(new Task() {
                                @Override 
                                public boolean runTask() { 
                                    return ds.launchSceneFromUI();
                                }});
                            if (!(context instanceof WearListenerService)) Toast.makeText(context, ret, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Same exact-name search over switches; on chooses the "ON" or "OFF" text and the status set.
     */
    private static String runSwitchCommand(Context context, String match, boolean on, boolean loosePermissions) {
        IHMain IHm = ((IHApplication) context.getApplicationContext()).getIHMain();
        String matchLit = IHUtils.removeAccents(match);
        List<IHDevice> devices = IHm.getDevices();
        String ret = null;
        synchronized (devices) {
            for (IHDevice d : devices) {
                if (d instanceof DevSwitch) {
                    DevSwitch ds = (DevSwitch) d;
                    if (IHUtils.removeAccents(ds.getName()).equals(matchLit)) {
                        ret = context.getString(AppResources.StringRes.toast_switch, ds.getName(), (on ? "ON" : "OFF"));
                        if (!loosePermissions) {
                            ds.setStatusFromUI(on);
                            if (!(context instanceof WearListenerService)) Toast.makeText(context, ret, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                }
            }
        }
        return ret;
    }
        
    /**
     * For a matching camera, the wear service is sent the camera id, while other contexts toast
     * and start the camera intent.
     */
    private static String runCameraCommand(Context context, String match, boolean loosePermissions) {
        IHMain IHm = ((IHApplication) context.getApplicationContext()).getIHMain();
        String matchLit = IHUtils.removeAccents(match);
        List<IHDevice> devices = IHm.getDevices();
        String ret = null;
        synchronized (devices) {
            for (IHDevice d : devices) {
                if (d instanceof DevCamera) {
                    DevCamera dc = (DevCamera) d;
                    if (IHUtils.removeAccents(dc.getName()).equals(matchLit)) {
                        ret = context.getString(AppResources.StringRes.toast_watching_camera, dc.getName());
                        if (!loosePermissions) {
                            if (context instanceof WearListenerService) {
                                ((WearListenerService) context).sendCameraCommand(dc.getUniqueId());
                            } else {
                                Toast.makeText(context, ret, Toast.LENGTH_SHORT).show();
                                Intent i = CameraUtils.createCameraIntent(context, dc);
                                if (i != null) {
                                    context.startActivity(i);
                                } else if (context instanceof Activity) {
                                    CameraUtils.showCameraError((Activity) context, false);
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Searches shutters and locks in one pass, and the first device of either kind whose name
     * matches wins.
     */
    private static String runShutterOrLockCommand(Context context, String match, boolean open, boolean loosePermissions) {
        IHMain IHm = ((IHApplication) context.getApplicationContext()).getIHMain();
        String matchLit = IHUtils.removeAccents(match);
        List<IHDevice> devices = IHm.getDevices();
        String ret = null;
        synchronized (devices) {
            for (IHDevice d : devices) {
                if (d instanceof DevShutter) {
                    DevShutter dt = (DevShutter) d;
                    if (IHUtils.removeAccents(dt.getName()).equals(matchLit)) {
                        ret = context.getString(open ? AppResources.StringRes.toast_shutter_opening : AppResources.StringRes.toast_shutter_closing, dt.getName());
                        if (!loosePermissions) {
                            // Opening drives a shutter to position 100 and closing to 0.
                            dt.setPositionFromUI(open ? 100 : 0);
                            if (!(context instanceof WearListenerService)) Toast.makeText(context, ret, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                } else if (d instanceof DevLock) {
                    DevLock dl = (DevLock) d;
                    if (IHUtils.removeAccents(dl.getName()).equals(matchLit)) {
                        ret = context.getString(open ? AppResources.StringRes.toast_unlocked : AppResources.StringRes.toast_locked, dl.getName());
                        if (!loosePermissions) {
                            // The lock status is the inverse of open: "open" calls
                            // setStatusFromUI(false) and shows the unlocked text.
                            dl.setStatusFromUI(!open);
                            if (!(context instanceof WearListenerService)) Toast.makeText(context, ret, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Lists the recognizer alternatives so the user can pick the phrase to bind to the pending
     * device.
     */
    private static void showTermChooser(final IHDevActivity activity, ArrayList<String> matches) {
        final String[] terms = matches.toArray(new String[matches.size()]);
        android.support.v7.app.AlertDialog.Builder alertTerms = new android.support.v7.app.AlertDialog.Builder(activity);
        alertTerms.setTitle(AppResources.StringRes.menu_chooseterm);
        alertTerms.setItems(terms, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor e = sp.edit();
                String deviceUniqueId = pendingDeviceId; 
                // Maps the accent-stripped term to the pending device id; picking "Movie Night"
                // for device X stores "EXTRA_VOICE_RECO_Movie Night" as X, replacing any earlier
                // mapping for that key.
                e.putString("EXTRA_VOICE_RECO_" + IHUtils.removeAccents(terms[which]), deviceUniqueId);
                e.commit();
                pendingDeviceId = null;
                dialog.dismiss();
            }
        });
        // Closing without a pick leaves pendingDeviceId set until the next launch overwrites it.
        alertTerms.setNeutralButton(AppResources.StringRes.menu_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); 
            }
        });
        alertTerms.create().show();
    }
    
}
