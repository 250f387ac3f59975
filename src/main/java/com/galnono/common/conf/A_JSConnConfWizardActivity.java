/*
 * Runs a step-by-step setup for a connector driven by a JavaScript configuration. It builds the
 * connector from the intent's "shortname" extra, and onViewsBound reads the connector's
 * configuration and adds one ScrollView page per entry in its "steps" list. Each time
 * updateButtons runs, only the displayed page is rebuilt, by a JsConnWizardStepBuilder that writes
 * into the shared configValues map. When an existing connection id is given, its stored
 * preferences are loaded into configValues before the base class is created. OAuth results also
 * add entries to configValues and move to the next step, and prepareConnector writes configValues
 * back to the connection's SharedPreferences.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.A_IHConn_Javascript;
import com.galnono.common.connectors.oauth2.OAuthTokens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class A_JSConnConfWizardActivity extends WizardActivity {

    private final String logTag = "IH_A_JSConnConfWizardActivity";

    /**
     * Builder for the step now shown. It is kept so that its message can be handed to the builder
     * that replaces it.
     */
    private JsConnWizardStepBuilder wizardStep;

    /**
     * Values gathered by the steps and by OAuth results, keyed by preference name. They are read
     * from and written to the SharedPreferences file named by connectionId.
     */
    public HashMap configValues = new HashMap();
    /**
     * Connector configuration map, set in onViewsBound. Its "steps" list sets both the page count
     * and the content of each page.
     */
    public HashMap configuration = new HashMap();

    /**
     * Message taken from the previous step builder and passed to the next one. It is null until a
     * step has been built once.
     */
    private String savedStepValue = null;

    IHApplication appContext = null;

    A_IHConn_Javascript connector = null;

    public final int stepResIds[] = { LayoutRes.demo_step1 };

    public void onCreate (Bundle savedInstanceState)
    {
        appContext = (IHApplication) getApplicationContext();
        // The launching intent must carry extras, otherwise getExtras() returns null here.
        shortName = getIntent().getExtras().getString("shortname");
        connectionId = getIntent().getExtras().getString("connid");
        try {
            // The class is resolved by short name and built through its (IHMain) constructor. A
            // failure is only logged and leaves connector null.
            connector = (A_IHConn_Javascript)IHUtils.findConnectorClassByShortName(this, shortName).getConstructor(IHMain.class).newInstance(appContext.getMain());
        } catch (Exception e) {
            IHUtils.logErrorWithThrowable(logTag, "Error building conn wizard", e);
        }

        if (connectionId != null) {
            // A connection with no stored "pref_activated" counts as activated.
            proceedAllowed = this.getSharedPreferences(connectionId, Context.MODE_PRIVATE).getBoolean("pref_activated", true);

            loadPrefsInto(this, connectionId, configValues);
            // The unique id is the text after the first underscore, so "demo_42" gives "42". With
            // no underscore, indexOf returns -1 and the whole id is kept.
            String uid = connectionId.substring(connectionId.indexOf("_") + 1);
            configValues.put("uniqueId", uid);
        }

        // Called last so that the connector and any loaded values exist before the base class sets
        // up its views.
        super.onCreate(savedInstanceState);
    }

    protected void updateButtons() {
        super.updateButtons();

        int currentScreen = wizardFlipper.getDisplayedChild();

        // Current screen cleaning
        ScrollView hostView = (ScrollView)wizardFlipper.getCurrentView();
        // The page is emptied first, so showing a step again does not stack a second copy of its
        // fields.
        hostView.removeAllViews();

        LinearLayout currentPage = new LinearLayout(this);
        currentPage.setOrientation(LinearLayout.VERTICAL);
        currentPage.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        currentPage.setLayoutParams(layoutParams);
        currentPage.setPadding(5, 10, 5, 5);
        hostView.addView(currentPage);

        if (configuration.get("steps") != null) {

            ArrayList <HashMap> steps = (ArrayList <HashMap>)configuration.get("steps");
            // Page index and step index match because onViewsBound adds one page per step. Only
            // the step equal to the displayed child is built.
            for (int i=0; i<steps.size(); i++) {

                HashMap <String, Object> curStep = steps.get(i);

                if (i == currentScreen) {

                    if (wizardStep != null) {
                        // The outgoing builder's message is carried over to the new step. On the
                        // first build it stays null.
                        savedStepValue = wizardStep.getMessage();
                    }

                    wizardStep = new JsConnWizardStepBuilder(this, currentPage, curStep, configValues, connector);
                    wizardStep.setMessage(savedStepValue);
                    wizardStep.build();
                }

            }

        }

    }

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Manage Oauth responses
        if( requestCode == 8469 ) {
            if( resultCode == Activity.RESULT_OK && data != null) {
                //The response came fine
                String response = data.getStringExtra("response");

                // Analyse tokens
                ObjectMapper jsonMapper = IHUtils.createJsonMapper();
                OAuthTokens tok = null;
                try {
                    tok = jsonMapper.readValue(response, OAuthTokens.class);
                    if( tok != null && tok.access_token != null ) {
                        configValues.put("access_token", tok.access_token);
                        if( tok.refresh_token != null ) {
                            configValues.put("refresh_token", tok.refresh_token);
                        }
                        if( tok.expires_in != null ) {
                            configValues.put("expires_in", tok.expires_in);
                        }
                        // Click "next" button
                        findViewById(IdRes.btn_action_next).performClick();
                        // Returning here skips the error toast below.
                        return;
                    }
                } catch( Exception e ) {
                    IHUtils.logErrorWithThrowable(logTag, "Could not finalize oauth2", e);
                }

            }
            // Reached on cancel, on missing data, on a parse failure, or when no access token came
            // back.
            Toast.makeText(this, StringRes.error_oauth_authorization, Toast.LENGTH_LONG).show();
        }
        // Manage OAuth1 return
        else if( requestCode == 8472) {
            if( resultCode == Activity.RESULT_OK && data != null) {
                IHUtils.createJsonMapper();

                try {
                    Bundle params = data.getExtras();
                    for (String key : params.keySet()) {
                        IHUtils.logDebug(logTag, "Oauth1 Return : " + key + " = " + params.getString(key));
                        // Bundle.getString returns null for an extra that is not a String. Such
                        // keys are stored as null and later skipped by savePrefsFrom.
                        configValues.put(key, params.getString(key));
                    }
                    findViewById(IdRes.btn_action_next).performClick();
                    return;
                } catch( Exception e ) {
                    IHUtils.logErrorWithThrowable(logTag, "Could not finalize oauth2", e);
                }

            }
            Toast.makeText(this, StringRes.error_oauth_authorization, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The page starts empty and is filled by updateButtons.
     */
    public View createStepView() {
        ScrollView tmpView = new ScrollView(this);
        return tmpView;
    }

    protected void onViewsBound() {
        // Number of steps to be computed from Conf !

        configuration = connector.getConfiguration();

        int stepCount = getStepCount();

        for( int i=0; i<stepCount; i++) {
            ScrollView currentPage = (ScrollView) createStepView();
            wizardFlipper.addView(currentPage);
        }
    }

    /**
     * The configuration must hold a "steps" list, otherwise this throws.
     */
    public int getStepCount() {
        return ((ArrayList <HashMap>)configuration.get("steps")).size();
    }

    protected int getTitleRes() {
        return StringRes.pref_generic_wizard;
    }

    protected void onLastStepReached() {
        // Do nothing
    }

    @Override
    protected void prepareConnector() {
        // Stores everything gathered in configValues under the current connection id.
        savePrefsFrom(this, connectionId, configValues);
    }

    /**
     * Copies every stored entry into dest, overwriting entries with the same key.
     */
    public static void loadPrefsInto(Context ctx, String connName, HashMap<String, Object> dest) {
        SharedPreferences sPrefs = ctx.getSharedPreferences(connName, Context.MODE_PRIVATE);
        Map <String, ?> values = sPrefs.getAll();
        Set <String> keyset = values.keySet();
        Iterator <String> it = keyset.iterator();
        while( it.hasNext() ) {
            String currentKey = it.next();
            dest.put(currentKey, values.get(currentKey));
        }
    }

    /**
     * Only String, Integer, Boolean, Float and Long values are written. Nulls and any other types
     * are skipped. Keys already in the file but absent from src are left unchanged.
     */
    public static void savePrefsFrom(Context ctx, String connName, HashMap<String, Object> src) {
        SharedPreferences sPrefs = ctx.getSharedPreferences(connName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPrefs.edit();

        Iterator it = src.keySet().iterator();
        while( it.hasNext() ) {
            String key = (String)it.next();
            Object val = src.get(key);
            if( val instanceof String )
                ed.putString(key, (String)val);
            else if( val instanceof Integer )
                ed.putInt(key, (Integer)val);
            else if( val instanceof Boolean )
                ed.putBoolean(key, (Boolean)val);
            else if( val instanceof Float )
                ed.putFloat(key, (Float)val);
            else if( val instanceof Long )
                ed.putLong(key, (Long)val);
        }

        // commit writes synchronously. The dirty flag is raised after the write so that readers
        // see the new values.
        ed.commit();

        IHMain.setPrefsDirty(true, ctx);
    }

    protected String buildConnectionId() {
        // This rebuilds the id that onCreate splits: short name "demo" and uniqueId "42" give
        // "demo_42".
        String connId = connector.getShortName() + "_" + (String) configValues.get("uniqueId");
        IHUtils.logDebug(logTag, "Returned ConnId is : " + connId);
        return connector.getShortName() + "_" + (String) configValues.get("uniqueId");
    }

    /**
     * Next and previous buttons are always enabled or disabled together.
     */
    protected void setNavButtonsEnabled( boolean state ) {
        Button txtNext = (Button) this.findViewById(IdRes.btn_action_next);
        Button txtPrev = (Button) this.findViewById(IdRes.btn_action_prev);
        txtNext.setEnabled(state);
        txtPrev.setEnabled(state);
    }

}
