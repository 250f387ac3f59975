/*
 * Builds an about screen from installer configuration stored in preferences, the app's version
 * info and several resource arrays. onCreate reads a HAPIInitialConf once and decodes its icon
 * streams through decodeAndClose. It then fills the version, debug id, configuration name and
 * installer contact views, and wires buttons to the change log, sendContactEmail, showDependencies
 * and the read-only license dialog. sendContactEmail loads its own HAPIInitialConf on each click,
 * so it sees the preferences as they are at that moment.
 */
package com.galnono.common.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppInfo;
import com.galnono.common.AppResources;
import com.galnono.common.ConfigInfo;
import com.galnono.common.EulaDialog;
import com.galnono.common.IHUtils;
import com.galnono.common.common.serializable.HAPIInitialConf;

import java.io.IOException;
import java.io.InputStream;

public class AboutActivity2 extends KioskActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKioskAllowBack = true;
        setContentView(AppResources.LayoutRes.activity_about_hapi);

        Toolbar toolbar = (Toolbar) findViewById(AppResources.IdRes.my_toolbar);

        // The toolbar must become the support action bar before getSupportActionBar() is used. The
        // up arrow is routed to onBackPressed, so it behaves like the back key rather than
        // navigating to a parent activity.
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        setTitle(AppResources.StringRes.menu_about);

        // The configuration read here feeds both icons and the five installer text fields at the
        // end of onCreate.
        HAPIInitialConf hapiConf = new HAPIInitialConf();
        hapiConf.initFromPrefs(this);

        ImageView imgLogo = (ImageView) findViewById(AppResources.IdRes.imageLogo);
        // decodeAndClose yields null when the configuration has no stream or its data cannot be
        // decoded, so the logo may get no bitmap.
        Bitmap bmpAbout = decodeAndClose(hapiConf.getAboutIcon(this));
        imgLogo.setImageBitmap(bmpAbout);

        Bitmap bmpTitle = decodeAndClose(hapiConf.getTitleIcon(this));
        // The bitmap is wrapped with this activity's Resources so the drawable is scaled for the
        // screen density.
        getSupportActionBar().setIcon(new BitmapDrawable(getResources(), bmpTitle));

        // Final because the change-log and contact listeners capture it, and both share this
        // instance.
        final AppInfo appInfo = new AppInfo(this);

        TextView txtVersion = (TextView) findViewById(AppResources.IdRes.app_version_text);
        txtVersion.setText(appInfo.getVersion());

        Button buttonViewChangeLog = (Button) findViewById(AppResources.IdRes.button_viewChangeLog);
        buttonViewChangeLog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appInfo.getChangeLogDialog().show();
            }
        });

        TextView debugId = (TextView) findViewById(AppResources.IdRes.debugid);
        // The debug id view is optional in the layout; it shows the "debugid" preference, or the
        // literal "unknown" if that key was never written.
        if (debugId != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String debugIdTxt = prefs.getString("debugid", "unknown");
            debugId.setText(debugIdTxt);
        }

        TextView txtConfName = (TextView) findViewById(AppResources.IdRes.confname);
        if (txtConfName != null) {
            ConfigInfo conf = IHUtils.getInstalledConf(this);
            String txtConfNameStr = (conf != null) ? conf.toString() : getString(AppResources.StringRes.unknown);
            txtConfName.setText(txtConfNameStr);
        }

        Button buttonContactUs = (Button) findViewById(AppResources.IdRes.button_contactus);
        buttonContactUs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendContactEmail(appInfo.getVersion());
            }
        });

        Button buttonDependencies = (Button) findViewById(AppResources.IdRes.button_dependencies);
        buttonDependencies.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDependencies();
            }
        });

        Button buttonLicense = (Button) findViewById(AppResources.IdRes.button_license);
        buttonLicense.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EulaDialog.showEulaReadOnly(AboutActivity2.this);
            }
        });

        // These five views are used without null checks, so the layout must define them all; a
        // null configuration field shows as empty text.
        TextView tvName = (TextView) findViewById(AppResources.IdRes.txt_about_installername);
        tvName.setText(hapiConf.name);
        TextView tvAddr = (TextView) findViewById(AppResources.IdRes.txt_about_installeraddr);
        tvAddr.setText(hapiConf.address);
        TextView tvPhone = (TextView) findViewById(AppResources.IdRes.txt_about_installerphone);
        tvPhone.setText(hapiConf.phone);
        TextView tvEmail = (TextView) findViewById(AppResources.IdRes.txt_about_installeremail);
        tvEmail.setText(hapiConf.email);
        TextView tvWeb = (TextView) findViewById(AppResources.IdRes.txt_about_installerweb);
        tvWeb.setText(hapiConf.url);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns null for a null stream. Otherwise the finally block closes the stream whether
     * decoding returned a bitmap, returned null for undecodable data, or threw. A failing close is
     * only logged, so it never replaces the decoded result.
     */
    private static Bitmap decodeAndClose(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Addresses the mail to the installer email from freshly loaded configuration, and
     * "message/rfc822" limits the chooser to mail-capable apps. For example, version "2.1" gives a
     * subject starting "[APP 2.1] - " followed by the localized subject. If no app can take the
     * intent, the ActivityNotFoundException becomes a short toast.
     */
    private void sendContactEmail(String version) {
        HAPIInitialConf hapiConf = new HAPIInitialConf();
        hapiConf.initFromPrefs(this);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        String[] emailList = new String[1];
        emailList[0] = hapiConf.email;
        intent.putExtra(Intent.EXTRA_EMAIL, emailList);
        intent.putExtra(Intent.EXTRA_SUBJECT, "[APP " + version + "] - " + getResources().getString(AppResources.StringRes.msg_contact_subject));
        try {
            startActivity(Intent.createChooser(intent,
                            getResources().getString(AppResources.StringRes.msg_contact_title)
                    )
            );
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(AboutActivity2.this,
                    getResources().getString(AppResources.StringRes.error_no_mail_client),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rows are counted from dep_name, and each row is filled from dep_name, dep_license and
     * dep_icon at the same position; a click opens dep_url at that position. All four arrays must
     * therefore share order and length.
     */
    private void showDependencies() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                AppResources.LayoutRes.dep_selectlist, android.R.id.text1, getResources().getStringArray(AppResources.ArrayIds.dep_name)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView text1 = (TextView) v.findViewById(android.R.id.text1);
                TextView text2 = (TextView) v.findViewById(android.R.id.text2);
                ImageView icon = (ImageView)v.findViewById(android.R.id.icon);

                // A TypedArray is obtained per row and recycled after use; getResourceId returns
                // -1 when the entry is not a resource reference.
                TypedArray icons = getResources().obtainTypedArray(AppResources.ArrayIds.dep_icon);

                try {
                    text1.setText(getResources().getStringArray(AppResources.ArrayIds.dep_name)[position]);
                    text2.setText(getResources().getStringArray(AppResources.ArrayIds.dep_license)[position]);
                    icon.setImageResource(icons.getResourceId(position, -1));
                } catch(Exception e) {
                    e.printStackTrace();
                }
                icons.recycle();
                return v;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppResources.StringRes.button_dependencies).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The clicked index selects the matching dep_url entry, which is opened with
                // ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources().getStringArray(AppResources.ArrayIds.dep_url)[which]));
                startActivity(browserIntent);
            }
        }).setNeutralButton(AppResources.StringRes.menu_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
