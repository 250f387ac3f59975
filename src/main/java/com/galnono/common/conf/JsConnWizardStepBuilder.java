/*
 * Builds the Android views for one step of a JavaScript-driven connector setup wizard from a map
 * that describes the step, and records the user's answers in a shared values map. build() chooses
 * by the step's "type". Standard steps get a title, one widget per field entry, then a subtitle
 * and a description. Progress steps run a named JS handler through an async task, then advance the
 * wizard or show an error. OAuth steps add a button that launches a login activity. Every field
 * widget writes into the same values map that is passed to each JS call, so handlers and later
 * steps see earlier answers.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.oauth1.OAuth1Activity;
import com.galnono.common.connectors.A_IHConn_Javascript;
import com.galnono.common.connectors.ConvertJsValueForJava;
import com.galnono.common.connectors.oauth2.OAuthLoginActivity;
import com.galnono.common.persist.AnalyticsTracker;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Javascript Connector Configuration Wizard's Step Builder. Takes Json instructions and build UI elements accordingly.
 */
public class JsConnWizardStepBuilder {

    /**
     * Text shown by infoMessage fields. It is set through setMessage or by a successful progress
     * handler's "message" entry, and it must be in place before build() for an infoMessage field
     * to show it.
     */
    private String message = null;
    private Context context;
    /**
     * Connector whose static JS functions run progress handlers and list getValues calls. It also
     * supplies the unique id used for deletion and the class of its own wizard.
     */
    private A_IHConn_Javascript connector;
    /**
     * Raw map for this step. The keys read here are type, title, fields, subtitle, description,
     * handler, oauth2 and oauth1.
     */
    public HashMap step;
    /**
     * Answers keyed by field id. Widgets, putValues and the progress handler's payload mutate it,
     * and it is handed unchanged to every JS call.
     */
    public HashMap<String,Object> values;
    /**
     * Parent view. Every widget is appended to it in the order the add methods run, which sets the
     * on-screen order.
     */
    public ViewGroup container;

    /** Constructor. */
    public JsConnWizardStepBuilder(Context c, ViewGroup container, HashMap step, HashMap values, A_IHConn_Javascript conn) {
        // Both maps are stored by reference, not copied, so every answer written here also lands
        // in the caller's map.
        this.step = step;
        this.values = values;
        this.container = container;
        this.context = c;
        this.connector = conn;
    }

    public void setMessage(String msg) {
        this.message = msg;
    }

    public String getMessage() {
        return this.message;
    }

    /** Build the step. */
    public void build() {
        // The "type" entry must be present, since equals is called on it. A type other than
        // standard, progress, oauth2 or oauth1 adds no views at all.
        if (this.step.get("type").equals("standard")) {

            // For standard, oauth2 and oauth1 steps a title entry is required, because toString is
            // called on it before addTitle's null check.
            addTitle(this.step.get("title").toString());

            // Widgets are added in list order. A missing list skips straight to subtitle and
            // description, and an entry with no type or an unrecognised type adds nothing.
            ArrayList<HashMap> fields = (ArrayList<HashMap>) this.step.get("fields");
            if (fields != null) {
                for (int i = 0; i < fields.size(); i++) {
                    final HashMap field = fields.get(i);
                    if (field.get("type") != null) {
                        if (field.get("type").equals("infoMessage")) {
                            addInfoMessage(field);
                        }
                        else if (field.get("type").equals("text"))
                            addTextField(field);
                        else if (field.get("type").equals("password"))
                            addPasswordField(field);
                        else if (field.get("type").equals("switch"))
                            addSwitchField(field);
                        else if (field.get("type").equals("list"))
                            addListField(field);
                        else if (field.get("type").equals("delete"))
                            addDeleteButton(field);
                        else if (field.get("type").equals("wizard"))
                            addWizardButton(field);
                    }
                }
            }

            // The subtitle and description are added after the fields, so they appear below them.
            // A null value for either adds no view.
            addSubtitle((String)this.step.get("subtitle"));

            addDescription((String) this.step.get("description"));

        }
        else if (this.step.get("type").equals("progress")) {
            addProgress(this.step);
        }
        else if (this.step.get("type").equals("oauth2")) {
            addTitle(this.step.get("title").toString());
            addOAuth2Button();
        }
        else if (this.step.get("type").equals("oauth1")) {
            addTitle(this.step.get("title").toString());
            addOAuth1Button();
        }
    }

    /*
     * Adds a "progress" type step, where a function is called in the background, followed by either a step change
     * or a message, or an error.
     */
    private void addProgress(HashMap step) {
        // Build and show progress view
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent and attached to the container below.
        RelativeLayout progressView = (RelativeLayout) inflater.inflate(AppResources.LayoutRes.wizard_progress, null);

        TextView progressTitle = (TextView)progressView.findViewById(AppResources.IdRes.title);
        String title = (String)step.get("title");
        // The title is set only when the inflated layout actually holds a view with that id.
        if (progressTitle != null) {
            if (progressTitle != null) {
                progressTitle.setText(title);
            }
        }

        // The navigation buttons are disabled while the handler runs. Each branch of onResult
        // (success, error, and missing status) turns them back on.
        if (this.context instanceof A_JSConnConfWizardActivity) {
            A_JSConnConfWizardActivity wiz = (A_JSConnConfWizardActivity)this.context;
            wiz.setNavButtonsEnabled(false);
        }

        this.container.addView(progressView);

        // Run async stuff and report to wizard when stuff's done.
        final HashMap progress = step;
        // launch() starts the task. doInBackground returns the handler's converted result, which
        // onPostExecute passes to onResult.
        IHAsyncTask<Void,Void,HashMap> handlerTask = new IHAsyncTask<Void, Void, HashMap>() {

            @Override
            protected HashMap doInBackground(Void ... whatever) {
                return runHandler(whatever);
            }

            @Override
            protected void onPostExecute(HashMap hashMap) {
                onResult(hashMap);
            }

            protected HashMap runHandler(Void ... whatever) {
                // Rhino needs a Context entered on the thread that runs script code. The exit in
                // finally releases it even when the JS call throws.
                org.mozilla.javascript.Context.enter();
                try {
                    // The handler named by the step gets the live values map, so it can read every
                    // answer given on earlier steps.
                    String handlerName = (String)progress.get("handler");
                    HashMap result = callJsFunction(handlerName, values);
                    return result;
                }
                finally {
                    org.mozilla.javascript.Context.exit();
                }
            }

            protected void onResult(HashMap result) {
                // The result must be a map with a "status" entry. "success" advances the wizard,
                // and any other status is treated as an error that shows the result's "message".
                if (result != null && result.get("status") != null) {
                    // This cast happens before any instanceof check, so this path expects the
                    // context to be the wizard activity.
                    A_JSConnConfWizardActivity wiz = (A_JSConnConfWizardActivity)JsConnWizardStepBuilder.this.context;
                    if (result.get("status").equals("success")) {
                        // The success message is kept for infoMessage fields. The payload is
                        // merged into values before advancing, so the next step starts with it.
                        message = (String) result.get("message");
                        if (result.get("payload") != null) {
                            HashMap<String,?> payload = (HashMap<String,?>)result.get("payload");
                            putValues(payload);
                        }
                        if (JsConnWizardStepBuilder.this.context instanceof A_JSConnConfWizardActivity) {
                            try {
                                // Clicking the wizard's next button programmatically moves to the
                                // following step. Any exception from it or from re-enabling the
                                // buttons is swallowed.
                                wiz.nextButton.performClick();
                                wiz.setNavButtonsEnabled(true);
                            }
                            catch (Exception e) { }
                        }
                    }
                    else {
                        // error
                        AlertDialog.Builder builder = new AlertDialog.Builder(JsConnWizardStepBuilder.this.context);
                        builder.setTitle(AppResources.StringRes.error);
                        builder.setMessage((String) result.get("message"));
                        builder.setIcon(AppResources.DrawableRes.wid_alert_on);
                        // Closing the error dialog steps the flipper back to the previous page and
                        // refreshes the buttons, returning the user to the step that fed the
                        // handler.
                        builder.setNeutralButton(AppResources.StringRes.menu_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (JsConnWizardStepBuilder.this.context instanceof A_JSConnConfWizardActivity) {
                                    ((A_JSConnConfWizardActivity)JsConnWizardStepBuilder.this.context).wizardFlipper.showPrevious();
                                    ((A_JSConnConfWizardActivity)JsConnWizardStepBuilder.this.context).updateButtons();
                                }
                            }
                        });
                        try {
                            builder.create().show();
                            wiz.setNavButtonsEnabled(true);
                        }
                        catch (Exception e) { }
                    }
                }
                else {
                    // A missing result or missing status logs a warning. The navigation
                    // buttons disabled when the step started are re-enabled on this path.
                    IHUtils.logWarning("IH_A_JSConnWizardStepBuilder", "Warning : wrong return from function call " + (String)progress.get("handler"));
                    // Only a wizard activity has navigation buttons, so the re-enable is guarded
                    // by the same type check used when they were disabled.
                    if (JsConnWizardStepBuilder.this.context instanceof A_JSConnConfWizardActivity)
                        ((A_JSConnConfWizardActivity)JsConnWizardStepBuilder.this.context).setNavButtonsEnabled(true);
                }
            }
        };
        handlerTask.launch();
    }

    /**
     * Copies every payload entry into values and overwrites keys that already exist. For example,
     * values {a:1} merged with {a:2, b:3} gives {a:2, b:3}.
     */
    public void putValues(HashMap<String,?> values) {
        for (String k:values.keySet()) {
            Object v = values.get(k);
            this.values.put(k,v);
        }
    }

    /**
     * Adds a centred 20dip light line with 15dp of padding above and below. A null subtitle adds
     * nothing.
     */
    private void addSubtitle(String subtitle) {
        if (subtitle != null) {
            TextView tv = new TextView(this.context);
            tv.setText(subtitle);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            tv.setGravity(Gravity.CENTER);
            int dp15 = dpToPx(15);
            tv.setPadding(0, dp15, 0, dp15);
            this.container.addView(tv);
        }
    }

    /**
     * Works like addSubtitle, but the text is 15dip and italic.
     */
    private void addDescription(String desc) {
        if (desc != null) {
            TextView tv = new TextView(this.context);
            tv.setText(desc);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            tv.setTypeface(Typeface.create("sans-serif-light", Typeface.ITALIC));
            tv.setGravity(Gravity.CENTER);
            int dp15 = dpToPx(15);
            tv.setPadding(0, dp15, 0, dp15);
            this.container.addView(tv);
        }
    }

    /**
     * Adds a row with the label "name : " and, when the field names a "getValues" JS function, a
     * spinner of its choices. Without getValues only the label appears.
     */
    private void addListField(final HashMap field) {
        final LinearLayout rL = new LinearLayout(this.context);
        rL.setOrientation(LinearLayout.HORIZONTAL);
        rL.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        int dp10 = dpToPx(10);
        rL.setPadding(0,dp10, 0, dp10);
        this.container.addView(rL);
        final TextView tv = new TextView(this.context);
        tv.setText(field.get("name") + " : ");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        rL.addView(tv);
        if (field.get("getValues") != null) {
            // The JS function gets the live values and must return a map. Its "values" entry is a
            // list of maps with "id" and optional "name", and a missing list gives an empty
            // spinner.
            HashMap valuesMap = callJsFunction((String)field.get("getValues"), this.values);
            ArrayList<HashMap> values = (ArrayList<HashMap>)valuesMap.get("values");
            if (values == null)
                values = new ArrayList<HashMap>();
            // The stored answer for this field must be a String, or null when nothing is stored
            // yet.
            String current = (String)this.values.get(field.get("id"));
            int currentIndex = -1;
            // ids and texts are parallel arrays indexed by spinner position. An entry without a
            // name shows a null label, but every entry must have an id.
            final String[] ids = new String[values.size()];
            String[] texts = new String[values.size()];
            for (int j = 0; j < values.size(); j++) {
                HashMap m = values.get(j);
                if (m.get("name") != null)
                    texts[j] = m.get("name").toString();
                ids[j] = m.get("id").toString();
                // This finds the position of the stored id. For example, stored "b" with entries
                // a, b, c gives currentIndex 1, which is then selected.
                if (m.get("id").equals(current))
                    currentIndex = j;
            }
            Spinner spinner = new Spinner(this.context);
            final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this.context,
                    android.R.layout.simple_spinner_item, new ArrayList<String>(Arrays.asList(texts)));
            spinnerArrayAdapter.setDropDownViewResource(AppResources.LayoutRes.simple_spinner_dropdown_item_bigger);
            spinner.setGravity(Gravity.CENTER);
            spinner.setClickable(true);
            spinner.setAdapter(spinnerArrayAdapter);
            if (current != null)
                spinner.setSelection(currentIndex);
            else {
                spinner.setSelection(0);
                // With no stored value, the first entry, if any, is selected and stored straight
                // away, so the step keeps a value even if the user never touches the spinner.
                if (ids.length > 0)
                    this.values.put(field.get("id").toString(), ids[0]);
            }
            // Each selection stores the id at the chosen position, not the displayed name, under
            // the field's id.
            spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    JsConnWizardStepBuilder.this.values.put(field.get("id").toString(),ids[pos]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            rL.addView(spinner);
        }
    }

    /**
     * Adds a row with the label "name : " and a switch bound to a boolean answer under the field's
     * id.
     */
    private void addSwitchField(final HashMap field) {
        final LinearLayout rL = new LinearLayout(this.context);
        rL.setOrientation(LinearLayout.HORIZONTAL);
        rL.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        int dp10 = dpToPx(10);
        rL.setPadding(0, dp10, 0, dp10);
        this.container.addView(rL);
        final TextView tv = new TextView(this.context);
        tv.setText(field.get("name") + " : ");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        tv.setGravity(Gravity.LEFT);
        rL.addView(tv);
        final Switch toggle = new Switch(this.context);
        // A value must already be stored for this field, since equals is called on it. Only
        // Boolean false leaves the switch off, so any other value, such as the string "false" or
        // true, turns it on.
        if (this.values.get(field.get("id")).equals(false)) {
            toggle.setChecked(false);
        }
        else {
            toggle.setChecked(true);
        }
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggle.setChecked(isChecked);
                // Each toggle stores a Boolean, so later reads of this field see true or false.
                values.put((String) field.get("id"), isChecked ? true : false);
            }
        });
        toggle.setGravity(Gravity.CENTER_HORIZONTAL);
        rL.addView(toggle);
    }

    /**
     * Inflates the shared edit-text layout and makes it a masked password input. The field must
     * provide "placeholder" and "name", because toString is called on both.
     */
    private void addPasswordField(final HashMap field) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout editTextView = (LinearLayout) inflater.inflate(AppResources.LayoutRes.wizard_field_edittext, null);
        this.container.addView(editTextView);
        EditText editText = (EditText)editTextView.findViewById(AppResources.IdRes.edittext);
        FloatLabeledEditText floatLabel = (FloatLabeledEditText)editTextView.findViewById(AppResources.IdRes.floatlabel);
        // The stored value is shown before the watcher is attached, so prefilling does not write
        // back into values.
        if (this.values.get(field.get("id")) != null)
            editText.setText(this.values.get(field.get("id")).toString());
        editText.setHint(field.get("placeholder").toString());
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        floatLabel.setHint(field.get("name").toString());
        // After every edit the whole current text replaces the field's entry in values. Clearing
        // the box stores an empty string, not null.
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                values.put(field.get("id").toString(), s.toString());
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    /**
     * Works like addPasswordField, but leaves the layout's own input type so the text stays
     * visible. Both "placeholder" and "name" are required as well.
     */
    private void addTextField(final HashMap field) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout editTextView = (LinearLayout) inflater.inflate(AppResources.LayoutRes.wizard_field_edittext, null);
        this.container.addView(editTextView);
        EditText editText = (EditText)editTextView.findViewById(AppResources.IdRes.edittext);
        FloatLabeledEditText floatLabel = (FloatLabeledEditText)editTextView.findViewById(AppResources.IdRes.floatlabel);
        if (this.values.get(field.get("id")) != null)
            editText.setText(this.values.get(field.get("id")).toString());
        editText.setHint(field.get("placeholder").toString());
        floatLabel.setHint(field.get("name").toString());
        // Every change stores the full text under the field's id, so values always holds what is
        // on screen.
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                values.put(field.get("id").toString(), s.toString());
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    /**
     * The field's own entries are ignored. The text shown is the builder's current message, fixed
     * at build time, so it stays empty if no message was set by then.
     */
    private void addInfoMessage(final HashMap field) {
        TextView tv = new TextView(this.context);
        tv.setText(this.message);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        tv.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
        tv.setGravity(Gravity.CENTER);
        int dp15 = dpToPx(15);
        tv.setPadding(0, dp15, 0, dp15);
        this.container.addView(tv);
    }

    /**
     * Adds the step heading in large 50dip text with 15dp of padding above and below. A null title
     * adds nothing.
     */
    private void addTitle(String title) {
        if (title != null) {
            TextView tv = new TextView(this.context);
            tv.setText(title);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
            tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            tv.setGravity(Gravity.CENTER);
            int dp15 = dpToPx(15);
            tv.setPadding(0, dp15, 0, dp15);
            this.container.addView(tv);
        }
    }

    /**
     * Adds a row with the label "name : " and a delete button. The button asks for confirmation
     * before removing this builder's connector.
     */
    public void addDeleteButton(final HashMap field) {
        final LinearLayout layout = new LinearLayout(this.context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        int dp10 = dpToPx(10);
        layout.setPadding(0,dp10, 0, dp10);
        this.container.addView(layout);
        final TextView tv = new TextView(this.context);
        tv.setText(field.get("name") + " : ");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        tv.setGravity(Gravity.LEFT);
        tv.setPadding(0, 0, dpToPx(10), 0);
        layout.addView(tv);
        final Button delButton = new Button(this.context);
        delButton.setText(AppResources.StringRes.menu_delete);
        delButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // This second setText, with the resolved string, replaces the text set a few lines
        // earlier.
        delButton.setText(this.context.getString(AppResources.StringRes.menu_delete));
        delButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        delButton.setGravity(Gravity.CENTER);
        delButton.setClickable(true);
        layout.addView(delButton);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(AppResources.StringRes.prefs_delsystem_title);
                builder.setIcon(AppResources.DrawableRes.ic_delete_black_48dp);
                builder.setMessage(AppResources.StringRes.msg_confirmredeletesystem)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only the "yes" answer removes the connector. The "no" answer
                                // just closes the dialog.
                                removeConnector(connector.getUniqueId());
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {}
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Adds an instructions row, then a separate row holding a bold white authorize button on the
     * flat selector background.
     */
    public void addOAuth2Button() {
        final LinearLayout layout = new LinearLayout(this.context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        int dp10 = dpToPx(10);
        layout.setPadding(0, dp10, 0, dp10);
        this.container.addView(layout);
        final TextView tv = new TextView(this.context);
        tv.setText(this.context.getString(AppResources.StringRes.oauth_instructions));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 0, dpToPx(10), 0);
        layout.addView(tv);
        final LinearLayout layout2 = new LinearLayout(this.context);
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        layout2.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        layout2.setPadding(0, dp10, 0, dp10);
        this.container.addView(layout2);
        final Button authButton = new Button(this.context);
        authButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        authButton.setText(this.context.getString(AppResources.StringRes.authorize));
        authButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        authButton.setGravity(Gravity.CENTER);
        authButton.setClickable(true);
        authButton.setBackgroundResource(AppResources.DrawableRes.flat_selector);
        authButton.setTextColor(Color.WHITE);
        authButton.setTypeface(null, Typeface.BOLD);
        int dp = dpToPx(30);
        authButton.setPadding(dp, 0, dp, 0);
        layout2.addView(authButton);
        authButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The login screen is started only when the context is an Activity, because
                // startActivityForResult needs one. Otherwise the click does nothing.
                if (JsConnWizardStepBuilder.this.context instanceof Activity) {
                    Intent oauthIntent = new Intent(JsConnWizardStepBuilder.this.context,OAuthLoginActivity.class);

                    // The step's "oauth2" map must hold client_id, client_secret, authorize_uri,
                    // token_uri and redirect_uri, because toString is called on each.
                    HashMap oauthData = (HashMap) JsConnWizardStepBuilder.this.step.get("oauth2");

                    oauthIntent.putExtra("client_id", oauthData.get("client_id").toString());
                    oauthIntent.putExtra("client_secret", oauthData.get("client_secret").toString());
                    oauthIntent.putExtra("authorize_uri", oauthData.get("authorize_uri").toString());
                    oauthIntent.putExtra("token_uri", oauthData.get("token_uri").toString());
                    oauthIntent.putExtra("redirect_uri", oauthData.get("redirect_uri").toString());
                    // The scope is optional and is added only when present.
                    if (oauthData.get("scope") != null)
                        oauthIntent.putExtra("scope", oauthData.get("scope").toString());
                    // secret_in_body must be a Boolean, since it is cast and passed as an extra.
                    oauthIntent.putExtra("secret_in_body", (Boolean)oauthData.get("secret_in_body"));

                    ((Activity) JsConnWizardStepBuilder.this.context).startActivityForResult(oauthIntent,8469);
                }
            }
        });
    }

    /**
     * Same layout as addOAuth2Button. The click reads the step's "oauth1" map, which needs
     * gettoken_uri and accesstoken_uri instead of token_uri, and starts OAuth1Activity with
     * request code 8472 in place of 8469.
     */
    public void addOAuth1Button() {
        final LinearLayout layout = new LinearLayout(this.context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        int dp10 = dpToPx(10);
        layout.setPadding(0, dp10, 0, dp10);
        this.container.addView(layout);
        final TextView tv = new TextView(this.context);
        tv.setText(this.context.getString(AppResources.StringRes.oauth_instructions));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 0, dpToPx(10), 0);
        layout.addView(tv);
        final LinearLayout layout2 = new LinearLayout(this.context);
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        layout2.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        layout2.setPadding(0, dp10, 0, dp10);
        this.container.addView(layout2);
        final Button authButton = new Button(this.context);
        authButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        authButton.setText(this.context.getString(AppResources.StringRes.authorize));
        authButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        authButton.setGravity(Gravity.CENTER);
        authButton.setClickable(true);
        authButton.setBackgroundResource(AppResources.DrawableRes.flat_selector);
        authButton.setTextColor(Color.WHITE);
        authButton.setTypeface(null, Typeface.BOLD);
        int dp = dpToPx(30);
        authButton.setPadding(dp, 0, dp, 0);
        layout2.addView(authButton);
        authButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (JsConnWizardStepBuilder.this.context instanceof Activity) {
                    Intent oauthIntent = new Intent(JsConnWizardStepBuilder.this.context, OAuth1Activity.class);

                    HashMap oauthData = (HashMap) JsConnWizardStepBuilder.this.step.get("oauth1");

                    // Every key read here is required, because toString is called on each. The
                    // oauth1 flow passes no scope or secret_in_body extras.
                    oauthIntent.putExtra("client_id", oauthData.get("client_id").toString());
                    oauthIntent.putExtra("client_secret", oauthData.get("client_secret").toString());
                    oauthIntent.putExtra("authorize_uri", oauthData.get("authorize_uri").toString());
                    oauthIntent.putExtra("gettoken_uri", oauthData.get("gettoken_uri").toString());
                    oauthIntent.putExtra("accesstoken_uri", oauthData.get("accesstoken_uri").toString());
                    oauthIntent.putExtra("redirect_uri", oauthData.get("redirect_uri").toString());

                    ((Activity) JsConnWizardStepBuilder.this.context).startActivityForResult(oauthIntent,8472);
                }
            }
        });
    }

    /**
     * Adds a row with a button that opens the connector's own configuration wizard. The field map
     * passed in is not read.
     */
    public void addWizardButton(HashMap field) {
        final LinearLayout layout = new LinearLayout(this.context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        int dp10 = dpToPx(10);
        layout.setPadding(0,dp10, 0, dp10);
        this.container.addView(layout);
        final TextView tv = new TextView(this.context);
        tv.setText(this.context.getString(AppResources.StringRes.pref_wizard_title));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 0, dpToPx(10), 0);
        layout.addView(tv);
        final Button wizardButton = new Button(this.context);
        wizardButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        wizardButton.setText(this.context.getString(AppResources.StringRes.menu_configuration));
        wizardButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        wizardButton.setGravity(Gravity.CENTER);
        wizardButton.setClickable(true);
        layout.addView(wizardButton);
        wizardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A connector with no wizard class makes the click do nothing. Any exception
                    // from building or starting the intent is logged, not thrown.
                    Class<?> clazz = connector.getWizardClass();
                    if (clazz != null) {
                        Intent wizIntent = new Intent(context, clazz);
                        // The started activity receives this connector's unique id and short name
                        // as extras.
                        wizIntent.putExtra("connid", connector.getUniqueId());
                        wizIntent.putExtra("shortname", connector.getShortName());
                        context.startActivity(wizIntent);
                    }
                }
                catch (Exception ex) {
                    IHUtils.logErrorWithThrowable("IH_A_JSConnWizardStepBuilder", "Error starting wizard again for " + connector.getShortName(), ex);
                }
            }
        });
    }

    /**
     * Removes the connector everywhere this code tracks it. It edits the comma-separated id list,
     * clears the connector's own preferences, records the deletion, marks the preferences dirty,
     * reloads the main object and then leaves the screen.
     */
    private void removeConnector(String connId) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String connectorsStr = settings.getString("pref_connectors", "");
        String[] conns = connectorsStr.split(",");
        String newConnectorsStr = "";
        // Every occurrence of the id is dropped and the rest are rejoined with commas. For
        // example, "a,b,c" without "b" becomes "a,c", and "b" alone becomes "".
        for(String c:conns) {
            if (!c.equals(connId)) {
                if (!newConnectorsStr.equals("")) {
                    newConnectorsStr = newConnectorsStr + ",";
                }
                newConnectorsStr = newConnectorsStr + c;
            }
        }
        SharedPreferences.Editor commonPrefsEditor = settings.edit();
        commonPrefsEditor.putString("pref_connectors", newConnectorsStr);
        // commit writes synchronously, so the updated list is on disk before the reload below
        // reads it.
        commonPrefsEditor.commit();

        // clear shared prefs for that connector
        SharedPreferences connSettings = context.getSharedPreferences(connId,0);
        // Each connector keeps its settings in a preferences file named by its id, and that whole
        // file is emptied here.
        connSettings.edit().clear().commit();

        AnalyticsTracker.getInstance().trackConnectorDeletion(IHUtils.getConnectorCode(connId));

        // The preferences are flagged dirty before the reload, so the main object picks up the
        // shortened connector list.
        IHMain.setPrefsDirty(true, context);

        ((IHApplication)context.getApplicationContext()).getIhMain().performIHMainReload();

        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            // Acting as a back press leaves the wizard screen once its connector no longer exists.
            activity.onBackPressed();
        }
    }

    /**
     * Runs a static JS function on the connector and converts the Rhino result into Java objects.
     * The converted value must be a HashMap, since it is cast directly.
     */
    private HashMap callJsFunction(String name, HashMap values) {

        Object result = this.connector.callStaticFunction(name, values);
        Object javaRes = ConvertJsValueForJava.convertValueForJava(result);
        return (HashMap)javaRes;
    }

    /**
     * Converts density-independent pixels to pixels using the screen density and rounds to the
     * nearest int. For example, 15dp at density 2.0 gives 30px, and 10dp at 1.5 gives 15px.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.context.getResources().getDisplayMetrics()));
    }

}
