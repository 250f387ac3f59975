/*
 * Edits the launch-URL settings held in a dashboard widget definition's params map, under the keys
 * www, www-ext, www-usr, www-pwd and www-method. onCreate prefills the text fields and the
 * GET/POST radio buttons from the map. OK writes all five keys back, then asks the
 * DashboardActivity to save every page and refreshes it. Cancel only dismisses, and
 * setCancelable(false) stops the back key from closing the dialog.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.dashboards.DashWidgetDef;

public class LaunchURLDialog extends BaseDialog {

    private DashWidgetDef def = null;

    /**
     * The activity passed in must be a DashboardActivity, because the OK handler casts activity to
     * it to call saveAllPages.
     */
    public LaunchURLDialog(DashboardActivity c, DashWidgetDef _def) {
        super(c);
        def = _def;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setCancelable(false);
        this.setTitle(AppResources.StringRes.menu_wwwlaunchurl);
        this.setIcon(AppResources.DrawableRes.ic_http_black_48dp);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView scroll = (ScrollView) inflater.inflate(AppResources.LayoutRes.dialog_launchurl, null);

        final EditText www_address = (EditText) scroll.findViewById(AppResources.IdRes.www_address);
        final EditText www_address_ext = (EditText) scroll.findViewById(AppResources.IdRes.www_address_ext);
        final EditText www_login = (EditText) scroll.findViewById(AppResources.IdRes.www_login);
        final EditText www_password = (EditText) scroll.findViewById(AppResources.IdRes.www_password);

        final RadioButton get_method = (RadioButton) scroll.findViewById(AppResources.IdRes.method_get);
        final RadioButton post_method = (RadioButton) scroll.findViewById(AppResources.IdRes.method_post);
        
        if(def != null && def.params != null && def.params.get("www") != null && !def.params.get("www").trim().equals("")) {
            www_address.setText(def.params.get("www"));
        }
        else {
            www_address.setText("http://www.");
        }
        if(def != null && def.params != null && def.params.get("www-ext") != null &&
                !def.params.get("www-ext").trim().equals("")) {
            www_address_ext.setText(def.params.get("www-ext"));
        }
        if(def != null && def.params != null && def.params.get("www-usr") != null)
            www_login.setText(def.params.get("www-usr"));
        if(def != null && def.params != null && def.params.get("www-pwd") != null)
            www_password.setText(def.params.get("www-pwd"));
        // Only a stored method equal to "post", ignoring case, selects POST. Any other value, or
        // no value, selects GET.
        if(def != null && def.params != null && def.params.get("www-method")!= null) {
            if(def.params.get("www-method").equalsIgnoreCase("post")) {
                post_method.setChecked(true);
            }
            else {
                get_method.setChecked(true);
            }
        }
        else {
            get_method.setChecked(true);
        }

        this.setButton(BUTTON_POSITIVE, activity.getResources().getString(android.R.string.ok),
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface _dlg, int which) {
                        // Values are stored exactly as typed, without trimming, and the method is
                        // saved as "POST" or "GET". Pages are saved and the activity refreshed
                        // even when def is null.
                        if(def != null) {
                            def.params.put("www", www_address.getText().toString());
                            def.params.put("www-ext", www_address_ext.getText().toString());
                            def.params.put("www-usr", www_login.getText().toString());
                            def.params.put("www-pwd", www_password.getText().toString());
                            if(post_method.isChecked()) {
                                def.params.put("www-method", "POST");
                            }
                            else {
                                def.params.put("www-method", "GET");
                            }
                        }

                        ((DashboardActivity)activity).saveAllPages();
                        activity.notifyDataChanged();
                    }
                });

        this.setButton(BUTTON_NEGATIVE, activity.getResources().getString(android.R.string.cancel),
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface _dlg, int which) {
                        _dlg.dismiss();
                    }
                });

        // Left and right padding of 10 dp, converted to pixels for the screen density. The view
        // and buttons are set before delegating to super.onCreate.
        int padding = (int) IHUtils.dpToPxByDensity(10, getContext());
        this.setView(scroll, padding, 0, padding, 0);
        super.onCreate(savedInstanceState);
    }
}
