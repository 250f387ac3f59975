/*
 * Builds the dialog for choosing a dashboard page background. It offers three routes: a colour
 * chosen on a HoloColorPicker kept in sync with an 8-digit hex field, an image chosen from an
 * external gallery picker, or a reset that clears the colour. onCreate wires the three buttons,
 * inflates the layout, attaches whichever picker bars the layout contains and seeds both controls
 * with the initial colour, then calls super.onCreate last. The OK and reset buttons write through
 * DashboardActivity.setPageBackgroundColor and notifyDataChanged for the page's DashDefinition.
 * The gallery result goes to the activity, not to this dialog.
 */
package com.galnono.common.dashboards;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.persist.AnalyticsTracker;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

public class DashBackgroundChooserDialog extends AlertDialog 
{
	/**
	 * Host activity, used for resources, for launching the image picker and for applying the
	 * chosen colour to the page definition.
	 */
	private DashboardActivity activity = null;
	private DashPage page = null;
	private ColorPicker colorPicker = null;
	/**
	 * May be null, in which case the picker keeps its own default and the hex field starts with
	 * whatever the layout gives it.
	 */
	private Integer initialColor = null;

	public DashBackgroundChooserDialog(DashboardActivity activity, DashPage page, Integer initialColor) {
		super(activity);
		this.activity = activity;
		this.page = page;
		this.initialColor = initialColor;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		this.setCancelable(true);
    	this.setIcon(AppResources.DrawableRes.ic_landscape_black_48dp);
    	this.setTitle(AppResources.StringRes.menu_changebackground);
		
    	
        // Commits the picker's current ARGB value, including any alpha set on the opacity bar, to
        // this page's definition and refreshes the dashboard.
        this.setButton(DialogInterface.BUTTON_POSITIVE, this.activity.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.getInstance().trackWidgetBg("color");
				activity.setPageBackgroundColor(page.getDashDefinition(), colorPicker.getColor());
				activity.notifyDataChanged();
				dialog.dismiss();
			}
        });
        this.setButton(DialogInterface.BUTTON_NEGATIVE, this.activity.getResources().getString(AppResources.StringRes.button_pickgallery), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The picked image is returned to the activity's onActivityResult under request
				// code 1779, so the activity must handle that code; the dialog is dismissed
				// whether or not a picker could be started.
				Intent selectIntent = new Intent(Intent.ACTION_PICK);
	            selectIntent.setType("image/*");
	            try {
	            	activity.startActivityForResult(selectIntent, 1779);
	            } catch (ActivityNotFoundException e) {
	                IHUtils.logError("IH_DashPageBackgroundChooserDialog", "No image picker activity found");
	                Toast.makeText(activity, AppResources.StringRes.msg_noimagepicker, Toast.LENGTH_LONG).show();
	            }
	            dialog.dismiss();
			}
        });

        this.setButton(DialogInterface.BUTTON_NEUTRAL, this.activity.getResources().getString(AppResources.StringRes.menu_reset), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.getInstance().trackWidgetBg("reset");
				// A null colour clears the stored colour; DashPage.updateBackground treats a null
				// bgColor as unset and falls back to the background file or the theme's page
				// colour.
				activity.setPageBackgroundColor(page.getDashDefinition(), (Integer) null);
				activity.notifyDataChanged();
				dialog.dismiss();
			}
        });

	    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View dialogView = inflater.inflate(AppResources.LayoutRes.dialog_backgroundchooser, null);
	    // The 10 dp margin is converted to pixels and applied only on the left and right of the
	    // custom view.
	    int hMargin = (int) IHUtils.dpToPx(getContext(), 10);
	    this.setView(dialogView, hMargin, 0, hMargin, 0);
	    
	    // Color picker
	    this.colorPicker = (ColorPicker) dialogView.findViewById(AppResources.IdRes.picker);
	    OpacityBar opacityBar = (OpacityBar) dialogView.findViewById(AppResources.IdRes.opacitybar);
	    // Each bar is optional in the layout and is linked to the picker only when present, so the
	    // picker works with any subset of them.
	    if (opacityBar != null) {
	        colorPicker.addOpacityBar(opacityBar);
	    }
	    SaturationBar satBar = (SaturationBar) dialogView.findViewById(AppResources.IdRes.satbar);
	    if (satBar != null) {
	        colorPicker.addSaturationBar(satBar);
	    }
	    ValueBar valBar = (ValueBar) dialogView.findViewById(AppResources.IdRes.valbar);
	    if (valBar != null) {
	        colorPicker.addValueBar(valBar);
	    }
		
	    final EditText colorEdit = (EditText) dialogView.findViewById(AppResources.IdRes.colorcode);

	    // setOldCenterColor keeps the starting colour visible in the picker's centre for
	    // comparison with the new choice.
	    if (this.initialColor != null) {
	        this.colorPicker.setColor(this.initialColor);
	        this.colorPicker.setOldCenterColor(this.initialColor);
	        if (colorEdit != null) {
	        	// %08X prints the int as eight uppercase hex digits in AARRGGBB order, treating
	        	// negative ints as unsigned, e.g. opaque red 0xFFFF0000 becomes "FFFF0000".
	        	colorEdit.setText(String.format("%08X", this.initialColor));
	        }
	    }

        // Picker-to-text sync; the setText here fires afterTextChanged below, which parses the
        // same colour back, finds it equal to getColor and so does not call setColor again.
        this.colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				EditText colorEdit = (EditText) findViewById(AppResources.IdRes.colorcode);
				if (colorEdit != null) {
					colorEdit.setText(String.format("%08X", color));
				}
			}
        });
	    
	    colorEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {	
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				// Reacts only to exactly 8 characters, so partial typing is ignored; "80FF0000"
				// parses via "#80FF0000" to half-transparent red, while non-hex input throws and
				// is silently dropped.
				if (arg0.toString().length() == 8) {
					int selectedColor;
					try {
						selectedColor = Color.parseColor("#"+arg0.toString());
					} catch (IllegalArgumentException e) {
						return;
					}
					// Skipping setColor when the value already matches stops the text and picker
					// listeners from re-triggering each other.
					if (selectedColor != colorPicker.getColor()) {
						colorPicker.setColor(selectedColor);
					}
				}
			}
    	});

	    
        // Buttons and view are all configured before this call, so AlertDialog installs them when
        // it builds its content.
        super.onCreate(savedInstanceState);
    }
}
