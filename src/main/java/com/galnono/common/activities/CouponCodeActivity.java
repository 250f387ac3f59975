/*
 * Verifies a coupon code, typed or scanned from a QR code, together with a Google account.
 * Submitting or scanning leads to pickGoogleAccount, whose result comes back to onActivityResult
 * under request code 193. The chosen account name is kept in accountEmail and passed with the code
 * to LicenseManager.verifyCodeAsync, which answers through onResult because this activity is the
 * LicenseListener. progressDialog covers the wait between those calls, and a validated code is
 * stored in default preferences and forwarded to the LicenseManager singleton before the screen
 * closes.
 */
package com.galnono.common.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.license.LicenseListener;
import com.galnono.common.license.LicenseManager;

public class CouponCodeActivity extends KioskActivity implements LicenseListener {
    /**
     * Assigned at the end of onCreate; the listeners only read it when clicked, which is after
     * onCreate returns.
     */
    private EditText codeInput;
    private ProgressDialog progressDialog = null;
    private String accountEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_couponcode);

        Button buttonSubmit = (Button) findViewById(AppResources.IdRes.button_submit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty field shows a toast, while any non-empty text, even whitespace, moves
                // on to account selection.
                if(codeInput.getText().toString().length() > 0) {
                    // Everything OK, pick Account
                    pickGoogleAccount();
                } else {
                    // You need to enter something
                    Toast.makeText(CouponCodeActivity.this, AppResources.StringRes.err_entercode, Toast.LENGTH_LONG).show();
                }
            }
        });

        Button scanQRCode = (Button)findViewById(AppResources.IdRes.scanqrcode);
        scanQRCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts the ZXing scanner limited to QR codes; its result returns through
                // onActivityResult with the scanner's own request code, not 193.
                new IntentIntegrator(CouponCodeActivity.this).initiateScan(IntentIntegrator.QR_CODE_TYPES);
            }
        });

        codeInput = (EditText) findViewById(AppResources.IdRes.edit_coupon);
    }

    private void pickGoogleAccount() {
        // Limits the picker to "com.google" accounts and always prompts, even when only one
        // account exists. Any launch failure is logged and reported with the no-account toast.
        Intent accountPicker = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true,
                null, null, null, null);
        try {
            startActivityForResult(accountPicker, 193);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Toast - You have no account
            Toast.makeText(CouponCodeActivity.this, AppResources.StringRes.code_noaccount, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 193 && resultCode == RESULT_OK) {
            // "authAccount" carries the chosen account name; names of three characters or fewer
            // start no verification and show no message.
            accountEmail = data.getStringExtra("authAccount");
            if(accountEmail != null && accountEmail.length() > 3) {
                // The progress dialog cannot be cancelled and stays until onResult dismisses it.
                progressDialog = ProgressDialog.show(this, "",
                        getResources().getString(AppResources.StringRes.msg_checkcode), false);
                LicenseManager.verifyCodeAsync(this, accountEmail, codeInput.getText().toString(), this);
            }
        } else if(resultCode == RESULT_OK) {
            // Other successful results go to the scanner parser, which returns null for results
            // that are not its scan, so those are ignored.
            IntentResult xxx = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            if (xxx != null) {
                String barcodeString = xxx.getContents();
                String barcodeType   = xxx.getFormatName();

                // The code is the text after "?code=". For example, "x?code=ABC12" gives pos 1 and
                // code "ABC12"; it is put in the field and account selection starts at once.
                int pos = barcodeString.indexOf("?code=");
                String codeonly = barcodeString.substring(pos + 6);

                IHUtils.logDebug("IH_CouponCodeActivity", "Barcode Result " + barcodeString + " / " + barcodeType);
                codeInput.setText(codeonly);
                pickGoogleAccount();
            }
        }
    }

    /**
     * Resolves a string resource by name at runtime, so each error code needs a matching string;
     * for example, code 4 reads "codecheck_err_4".
     */
    private String getStringByName(String name) {
        String packageName = getPackageName();
        return getString(getResources().getIdentifier(name, "string", packageName));
    }

    @Override
    public void onResult(boolean success, boolean validated, Integer errorcode) {
        // Dismiss failures are only logged, and the reference is cleared either way.
        if(progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch(Exception e) {
                e.printStackTrace();
            }
            progressDialog = null;
        }

        if(success && validated) {
            // Save data
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("L_EMAIL", accountEmail);
            editor.putString("L_CODE", codeInput.getText().toString());
            editor.commit();

            LicenseManager.getInstance().onResult(success, validated, errorcode);

            Toast.makeText(this, AppResources.StringRes.code_valid, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // Error code 0 keeps the generic invalid-code text; any other code replaces it with
            // the error label followed by the code-specific string.
            String errStr = getString(AppResources.StringRes.code_invalid);
            if(errorcode != 0) {
                String code = getString(AppResources.StringRes.error) + " : ";
                code += getStringByName("codecheck_err_" + errorcode.toString());
                errStr = code;
            }
            // Toast - Invalid code
            Toast.makeText(CouponCodeActivity.this, errStr, Toast.LENGTH_LONG).show();
        }
    }
}
