/*
 * Login screen that checks an email and password locally, then passes them to login2, which
 * subclasses provide. attemptLogin validates the fields, disables the button and shows a progress
 * dialog before calling login2. launchMainActivity opens the start screen chosen in preferences
 * and closes this one. onLoginFailed shows a toast and re-enables the button. Both of these
 * dismiss the shared progressDialog field. The base login2 throws, so a subclass has to override
 * it.
 */
package com.galnono.common.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galnono.common.AppResources;
import com.galnono.common.DetailedHAActivity;
import com.galnono.common.activities.DashboardActivity;

public class LoginActivity extends AppCompatActivity {

    @BindView(AppResources.IdRes.input_email)
    protected EditText _emailText;
    @BindView(AppResources.IdRes.input_password)
    protected EditText _passwordText;
    @BindView(AppResources.IdRes.btn_login)
    protected Button _loginButton;
    @BindView(AppResources.IdRes.link_signup)
    protected TextView _signupLink;
    protected ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Binding has to follow setContentView, because the bound fields are looked up in the
        // layout just set; the click listeners below need them to be non-null.
        ButterKnife.bind(this);

        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        _signupLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * The base version throws IllegalStateException, so unless a subclass overrides this,
     * attemptLogin fails after the dialog is already showing.
     */
    public void login2(String username,String password) {
        throw new IllegalStateException("Please override login()");
    }

    /**
     * Subclasses can return a different layout, which must still contain the four ids bound above.
     */
    protected int getLayoutId() {
        return AppResources.LayoutRes.activity_login;
    }

    public void attemptLogin() {
        Log.d("LoginActivity", "Login");

        // Invalid fields end the attempt before the button is disabled or a new dialog appears, so
        // onLoginFailed here mainly shows the toast.
        if (!validateFields()) {
            onLoginFailed("invalid field(s)");
            return;
        }

        // Disabled so a second tap can't start another attempt while one is running; onLoginFailed
        // turns it back on.
        _loginButton.setEnabled(false);

        // Kept in the field so launchMainActivity or onLoginFailed can dismiss it later.
        progressDialog = new ProgressDialog(LoginActivity.this,
                AppResources.StyleRes.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Authenticating...");
        progressDialog.show();

        String email = _emailText.getText().toString();
        String password = _passwordText.getText().toString();

        login2(email,password);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 with RESULT_OK closes this screen; any other result leaves it open.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // send the task to the background instead of going back
        moveTaskToBack(true);
    }

    public void launchMainActivity() {
        // Launch the configured start view
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the exact value "DASH" opens the dashboard; the default "LIST" and any other value
        // open DetailedHAActivity.
        String launchView = prefs.getString("APP_LAUNCHVIEW", "LIST");

        Intent intent = null;
        if (launchView.equals("DASH")) {
            intent = new Intent(this, DashboardActivity.class);
        } else {
            intent = new Intent(this, DetailedHAActivity.class);
        }
        startActivity(intent);
        // Dismissing before finish keeps the dialog from outliving this activity's window; the
        // field is null if no attempt ever got past validation.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finish();
    }

    public void onLoginFailed(String reason) {
        String outputReason = "Login failed";
        // For example, reason "invalid field(s)" gives "Login failed : invalid field(s)", and null
        // gives just "Login failed".
        if (reason != null) {
            outputReason += " : "+reason;
        }
        Toast.makeText(getBaseContext(), outputReason, Toast.LENGTH_LONG).show();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        _loginButton.setEnabled(true);
    }



    /**
     * Both fields are always checked, so errors for both can show at once, and a field that is now
     * valid has its earlier error cleared.
     */
    public boolean validateFields() {
        boolean valid = true;

        String email = _emailText.getText().toString();
        String password = _passwordText.getText().toString();

        if (email.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _emailText.setError("enter a valid email address");
            valid = false;
        } else {
            _emailText.setError(null);
        }

        // Length must be 4 to 10 inclusive: "abc" fails, "abcd" and a 10-character password pass,
        // and 11 characters fail.
        if (password.isEmpty() || password.length() < 4 || password.length() > 10) {
            _passwordText.setError("between 4 and 10 alphanumeric characters");
            valid = false;
        } else {
            _passwordText.setError(null);
        }

        return valid;
    }
}
