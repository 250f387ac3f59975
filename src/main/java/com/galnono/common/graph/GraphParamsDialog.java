/*
 * Dialog for choosing a graph timeframe and, for the custom timeframe at spinner position 4, a
 * start and an end date. When Update is pressed it writes the choice into the owning
 * GraphActivity's curPeriod, customStart and customEnd, then calls loadGraph. The two date pickers
 * report changes to onDateChanged, which keeps the start date no later than the end date. The
 * spinner shows or hides the custom date block. Two checkboxes save their graph options to default
 * shared preferences as soon as they are toggled.
 */
package com.galnono.common.graph;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;

import java.util.Date;
import java.util.GregorianCalendar;

@SuppressWarnings("deprecation")
public class GraphParamsDialog extends AlertDialog implements AdapterView.OnItemSelectedListener, DatePicker.OnDateChangedListener {
    private Spinner timeframeSpinner;
    private DatePicker refDatePicker, startDatePicker;
    /**
     * Owning activity whose period fields the Update button overwrites before asking it to reload.
     */
    private GraphActivity activity;
    
    public GraphParamsDialog(GraphActivity activity) {
      super(activity);
      this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setIcon(DrawableRes.ic_insert_chart_black_48dp);
        setCancelable(true);
        setTitle(StringRes.menu_graphparams);
        // Only the custom period (4) rebuilds customStart and customEnd; other periods leave the
        // previous custom dates untouched. The dialog is dismissed before loadGraph runs.
        setButton(BUTTON_POSITIVE, (CharSequence)getContext().getText(StringRes.graph_update), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              activity.curPeriod = timeframeSpinner.getSelectedItemPosition();
              if ( activity.curPeriod==4 ) {
                  // Compute custom date
                  activity.customStart = new GregorianCalendar(startDatePicker.getYear(),startDatePicker.getMonth(),startDatePicker.getDayOfMonth(), 0, 0, 0);
                  activity.customEnd = new GregorianCalendar(refDatePicker.getYear(),refDatePicker.getMonth(),refDatePicker.getDayOfMonth(), 0, 0, 0);
              } 
              GraphParamsDialog.this.dismiss();
              activity.loadGraph();
            }});
        setButton(BUTTON_NEGATIVE, (CharSequence)getContext().getText(android.R.string.cancel), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
              GraphParamsDialog.this.dismiss();
            }});

        // Init view
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        // The view must be set before super.onCreate builds the dialog content; findViewById only
        // finds the inflated widgets after that call.
        setView(inflater.inflate(LayoutRes.graph_leftmenu, null));
        // Calls super to get the view instanciated
        super.onCreate(savedInstanceState);
        
        // Get current date
        GregorianCalendar curdate = new GregorianCalendar();
        // Both pickers start on the activity's current reference date, not on today's date.
        curdate.setTime(activity.refDate);
          
        // Timeframe spinner
        timeframeSpinner = (Spinner) findViewById(IdRes.timeframe_spinner);
        // The listener is registered before the selection is restored, so the saved period can
        // drive the visibility of the custom dates.
        timeframeSpinner.setOnItemSelectedListener(this);        
        timeframeSpinner.setSelection(activity.curPeriod);

        // Reference date picker (ending date)
        long maxDateLimit = new Date().getTime();
        refDatePicker = (DatePicker) findViewById(IdRes.refDatePicker);
        refDatePicker.init(curdate.get(GregorianCalendar.YEAR), curdate.get(GregorianCalendar.MONTH), curdate.get(GregorianCalendar.DAY_OF_MONTH), this);
        // Stops the picker's child fields from taking focus.
        refDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        refDatePicker.setMaxDate(maxDateLimit);
        
        startDatePicker = (DatePicker) findViewById(IdRes.startDatePicker);
        startDatePicker.init(curdate.get(GregorianCalendar.YEAR), curdate.get(GregorianCalendar.MONTH), curdate.get(GregorianCalendar.DAY_OF_MONTH), this);
        startDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        startDatePicker.setMaxDate(maxDateLimit);
        
        // Display previous serie checkbox
        CheckBox cb = (CheckBox) findViewById(IdRes.checkbox_perviousserie);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults to checked when the preference has never been saved.
        cb .setChecked(settings.getBoolean("SHOW_GRAPH_PREVIOUSSERIE", true));            
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("SHOW_GRAPH_PREVIOUSSERIE", isChecked);
                // commit writes at once, so the option is kept even if the dialog is then
                // cancelled.
                editor.commit();
            }});             

        // Display zero values checkbox
        cb = (CheckBox) findViewById(IdRes.checkbox_showzero);
        // Defaults to unchecked when the preference has never been saved.
        cb.setChecked(settings.getBoolean("SHOW_GRAPH_ZERO", false));            
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("SHOW_GRAPH_ZERO", isChecked);
                editor.commit();
            }});
    }

    /**
     * Keeps the start date from being after the reference date.
     */
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // refDatePicker.init registers this listener before startDatePicker is assigned, so both
        // fields are checked before use.
        if ( startDatePicker!=null && refDatePicker!=null ) {
            // Both dates are built at midnight, so only the calendar day is compared.
            Date startDate = new GregorianCalendar(startDatePicker.getYear(),startDatePicker.getMonth(),startDatePicker.getDayOfMonth(), 0, 0, 0).getTime();
            Date refDate = new GregorianCalendar(refDatePicker.getYear(),refDatePicker.getMonth(),refDatePicker.getDayOfMonth(), 0, 0, 0).getTime();
            
            // Whichever picker moved, only the start picker is corrected. For example, with an end
            // of 10 March, picking a start of 12 March snaps the start back to 10 March. Moving
            // the end to 5 March while the start is 8 March pulls the start to 5 March.
            if ( view==startDatePicker ) {
                if ( startDate.after(refDate) ) {
                  // updateDate triggers onDateChanged again, but the two dates are now equal, so
                  // no further correction happens.
                  startDatePicker.updateDate(refDatePicker.getYear(), refDatePicker.getMonth(), refDatePicker.getDayOfMonth());
                }
            } else if ( view==refDatePicker ) {
                if ( refDate.before(startDate) ) {
                  startDatePicker.updateDate(refDatePicker.getYear(), refDatePicker.getMonth(), refDatePicker.getDayOfMonth());                  
                }
            }
        }
    }

    /**
     * Shows the custom dates only when the custom timeframe is selected
     */
    public void onItemSelected(AdapterView<?> view, View arg1, int pos, long arg3) {
        LinearLayout customDates = (LinearLayout) findViewById(IdRes.customdates);
        
        // Position 4 is the custom timeframe, the same index the Update button checks.
        if (pos == 4) {
            showView(customDates);
        } else {
            hideView(customDates);
        }
         
    }
    public void onNothingSelected(AdapterView<?> arg0) {
        LinearLayout customDates = (LinearLayout) findViewById(IdRes.customdates);

        hideView(customDates);
    }

    /**
     * GONE removes the view from layout entirely, so hidden custom dates take no space.
     */
    public static void showView(View v) {
        v.setVisibility(View.VISIBLE);
    }
    public static void hideView(View v) {
        v.setVisibility(View.GONE);
    }
}
