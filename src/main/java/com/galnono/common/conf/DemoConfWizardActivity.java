/*
 * A one-step configuration wizard for a demo connector with a single name field. When editing
 * (connId set), the saved name and activated flag are loaded from the SharedPreferences file named
 * by connId; a new connector gets a random proposed name. prepareConnector writes the name and
 * flag back and marks preferences dirty, and getEnteredName returns the name with a DE_ prefix.
 */
package com.galnono.common.conf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;

import java.util.Random;

public class DemoConfWizardActivity extends ConfWizardActivity {

    private TextView nameText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nameText = (TextView) findViewById(AppResources.IdRes.demo_wiz_name);

        if (connId != null) {
            // Load values
            SharedPreferences prefs = getSharedPreferences(connId, MODE_PRIVATE);

            nameText.setText(prefs.getString("pref_systemname", ""));

            connLimitOk = prefs.getBoolean("pref_activated", true); // load activated flag
        }
        else {
            // nextInt(999) yields 0 to 998, so proposed names run from Demo-0 to Demo-998.
            Random rand = new Random();
            nameText.setText("Demo-" + rand.nextInt(999));
        }
    }


    @Override
    protected int[] getPageLayouts() {
        return stepIds;
    }

    @Override
    protected int getTitleRes() {
        return AppResources.StringRes.pref_demo_wizard;
    }

    @Override
    protected void prepareConnector() {
        // An empty name is only logged: nothing is written and preferences are not marked dirty.
        if (nameText.getText().toString().equals("")) {
            IHUtils.logError("IH_DemoWizard", "Empty demo name");
        }
        else {
            IHUtils.logDebug("IH_DemoWizard", "Saving Demo "+nameText.getText().toString());

            SharedPreferences prefs = getSharedPreferences(connId, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("pref_systemname", nameText.getText().toString());

            editor.putBoolean("pref_activated", connLimitOk);  // Note : if demo -> activated = default TRUE ?
            editor.commit();

            IHMain.setPrefsDirty(true, this);
        }
    }

    @Override
    protected void onReadyToFinish() {
    }

    @Override
    protected String getEnteredName() {
        // For example, the name Demo-42 gives DE_Demo-42.
        return "DE_" + nameText.getText().toString();
    }

    public static final int[] stepIds = {
        AppResources.LayoutRes.demo_step1
    };

}
