/*
 * Edits the web page settings kept in a dashboard widget definition's params map through an
 * inflated form. onCreate fills each field from the matching "www…" key when it is present and
 * falls back to defaults. OK writes every field back as a string, clears the saved scroll
 * position, saves all dashboard pages and tells the activity the data changed. Cancel only
 * dismisses.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.galnono.common.IHUtils;
import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.dashboards.DashWidgetDef;

public class WebPageDialog extends BaseDialog {
	/**
	 * May be null; the form then shows its defaults, and OK still saves and notifies without
	 * changing anything.
	 */
	private DashWidgetDef def = null;

	/**
	 * 
	 * Create Web Page Settings Dialog
	 * @param context Dashboard activity
	 * @param def Widget definition
	 */
	public WebPageDialog(DashboardActivity context, DashWidgetDef def) {
		super(context);
		this.def = def;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setCancelable(false);
		setTitle(StringRes.menu_wwwurl); 
		setIcon(DrawableRes.ic_language_black_48dp);
		
		LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflated with no parent; the resulting ScrollView becomes the dialog's content through
    	// setView below.
    	final ScrollView pOptionView = (ScrollView) factory.inflate(LayoutRes.dialog_webpage, null);
    	
        final EditText www_address = (EditText) pOptionView.findViewById(IdRes.www_address);
        final EditText www_address_ext = (EditText) pOptionView.findViewById(IdRes.www_address_ext);
        final EditText www_login = (EditText) pOptionView.findViewById(IdRes.www_login);
        final EditText www_password = (EditText) pOptionView.findViewById(IdRes.www_password);
        final EditText www_refresh = (EditText) pOptionView.findViewById(IdRes.www_refresh);
        final RadioButton memscroll_yes = (RadioButton) pOptionView.findViewById(IdRes.memscroll_yes);
        RadioButton memscroll_no = (RadioButton) pOptionView.findViewById(IdRes.memscroll_no);

        www_address.setText((def == null || def.params == null || def.params.get("www") == null || def.params.get("www").trim().equals(""))?"http://www.":def.params.get("www"));
        if (def != null && def.params != null && def.params.get("www-ext") != null && !def.params.get("www-ext").trim().equals(""))
            www_address_ext.setText(def.params.get("www-ext"));
        if (def != null && def.params != null && def.params.get("www-usr") != null)
        	www_login.setText(def.params.get("www-usr"));
        if (def != null && def.params != null && def.params.get("www-pwd") != null)
        	www_password.setText(def.params.get("www-pwd"));
        if (def != null && def.params != null && def.params.get("www-refresh") != null)
        	www_refresh.setText(def.params.get("www-refresh"));
        // Boolean.valueOf is true only for "true" in any case, so any other stored value, or none,
        // checks the "no" button.
        if (def != null && def.params != null && def.params.get("www-memscroll") != null && Boolean.valueOf(def.params.get("www-memscroll")))
        	memscroll_yes.setChecked(true);
        else
        	memscroll_no.setChecked(true);
        
		
		// Each field is saved even if empty, so clearing a field stores an empty string instead of
		// removing the key.
		setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// This checks only def; params is assumed to be non-null here.
				if (def != null) {
					def.params.put("www", www_address.getText().toString());
					def.params.put("www-ext", www_address_ext.getText().toString());
					def.params.put("www-usr", www_login.getText().toString());
					def.params.put("www-pwd", www_password.getText().toString());
					def.params.put("www-refresh", www_refresh.getText().toString());
					def.params.put("www-memscroll", String.valueOf(memscroll_yes.isChecked()));
	            	// Both scroll keys are set to null, so a changed address or scroll setting
	            	// does not reuse the old scroll position.
	            	def.params.put("www-scrollx", null);
	            	def.params.put("www-scrolly", null);
				}

                ((DashboardActivity) activity).saveAllPages();
				// Called after all pages are saved, so the activity refreshes from the stored
				// settings.
				activity.notifyDataChanged();
			}
		} );
		
		setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}); 
		
		// Ten dp in pixels for the left and right insets of the form.
		int padd = (int) IHUtils.dpToPxByDensity(10.0f, getContext());
		
		setView(pOptionView, padd, 0, padd, 0);		
		
		super.onCreate(savedInstanceState);
	}
}
