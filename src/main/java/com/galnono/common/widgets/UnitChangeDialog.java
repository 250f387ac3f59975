/*
 * Builds, in code, a table of a sensor device's units, with one row per unit showing its name plus
 * editable formula and value fields. Rows are tied to the units array by view ids made from two
 * base numbers plus the row index, which the OK handler uses to read the fields back. OK checks
 * each non-empty formula with the unit's own test before saving it and stops with a message at the
 * first failure; it refreshes the widget and closes only when every row passes. Reset restores
 * every unit, and Close just dismisses.
 */
package com.galnono.common.widgets;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.Unit;

/**
 * Unit configuration dialog.
 */
public class UnitChangeDialog extends BaseDialog {

	private static final String TAG = "IH_UnitChangeDialog";
	/**
	 * Widget that is refreshed after OK or Reset changes the units.
	 */
	private IBaseWidget widget = null;
	private ADevSensor device = null;

	/**
	 * Constructor.
	 * 
	 * @param activity
	 *            Parent activity.
	 * @param inDevice
	 *            Device to configure.
	 * @param inWidget
	 *            Widget to update if settings changes.
	 */
	public UnitChangeDialog(IHDevActivity activity, ADevSensor inDevice, IBaseWidget inWidget) {
		super(activity);
		widget = inWidget;
		device = inDevice;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Not cancelable, so the dialog closes only through its buttons.
		this.setCancelable(false);
		if (device != null) {
            setTitle(device.getName());
		} else {
			IHUtils.logError(TAG, "Device not specified");
			this.dismiss();
		}

		TableLayout table = new TableLayout(activity);

		// Layout allowing a header comment.
		table.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// The first row holds the help text, with the help-center link attached.
		LinearLayout topRow = new LinearLayout(activity);
		topRow.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TextView helpView = new TextView(activity);
		TableRow.LayoutParams tvcom = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tvcom.setMargins(10, 10, 10, 10);
		helpView.setLayoutParams(tvcom);
		helpView.setText(AppResources.StringRes.msg_unithelp);
        IHUtils.setHelpCenterLink(activity, helpView, "200814597-How-does-Unit-Configuration-module-work-");
        topRow.addView(helpView);
		table.addView(topRow);
		TableRow trt = new TableRow(activity);

		// Header row: an empty cell above the unit names, then titles for the formula and value
		// columns. These use the same 4 to 1 weights as the data rows so the columns line up.
		TextView tvc = new TextView(activity);
		TextView tv1 = new TextView(activity);
		TextView tv2 = new TextView(activity);

		trt.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		trt.setGravity(Gravity.CENTER_HORIZONTAL);

		// Creating header row.
		tvc.setText("");
		TableRow.LayoutParams tvl0 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tvl0.setMargins(10, 10, 10, 10);
		tvc.setLayoutParams(tvl0);

		tv1.setText(AppResources.StringRes.unit_formula);
		TableRow.LayoutParams tvl1 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tvl1.setMargins(10, 10, 10, 10);
		tvl1.weight = 4;
		tv1.setLayoutParams(tvl1);
		tv1.setGravity(Gravity.CENTER);

		tv2.setText(AppResources.StringRes.unit_unit);
		TableRow.LayoutParams tvl2 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tvl2.setMargins(10, 10, 10, 10);
		tvl2.weight = 1;
		tv2.setLayoutParams(tvl2);
		tv2.setGravity(Gravity.CENTER);

		trt.addView(tvc);
		trt.addView(tv1);
		trt.addView(tv2);
		table.addView(trt);

		if (device != null) {
			// units[i] is the unit shown in row i, and that row's fields get the ids VALUE_TEXT_ID
			// + i and FORMULA_TEXT_ID + i. For the third row (i = 2) these are 982303 and 513257.
			units = new Unit[device.getUnits().size()];
			int count = 0;
			for (Unit un : device.getUnits()) {

				TableRow tr0 = new TableRow(activity);

				TextView unitCode = new TextView(activity);
				EditText tvFormula = new EditText(activity);
				EditText tvValue = new EditText(activity);

				tr0.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				tr0.setGravity(Gravity.CENTER_HORIZONTAL);

				// getDisplay yields a string resource id, which is also how the OK handler passes
				// it to getString.
				unitCode.setText(un.getDisplay());
				TableRow.LayoutParams trlp0 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				trlp0.setMargins(10, 10, 10, 10);
				unitCode.setLayoutParams(trlp0);

				tvFormula.setText(un.getFormula());
				TableRow.LayoutParams trlp1 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				trlp1.setMargins(10, 10, 10, 10);
				trlp1.weight = 4;
				tvFormula.setLayoutParams(trlp1);
				tvFormula.setInputType(InputType.TYPE_CLASS_TEXT);
				tvValue.setText(un.getValue());
				TableRow.LayoutParams trlp2 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				trlp2.setMargins(10, 10, 10, 10);
				trlp2.weight = 1;
				tvValue.setLayoutParams(trlp2);
				tvValue.setInputType(InputType.TYPE_CLASS_TEXT);

				tr0.addView(unitCode);
				tr0.addView(tvFormula);
				tr0.addView(tvValue);
				table.addView(tr0);

				tvValue.setId(VALUE_TEXT_ID + count);
				tvFormula.setId(FORMULA_TEXT_ID + count);
				units[count] = un;
				count++;
			}
		}

		// Close button.
		this.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources()
				.getString(AppResources.StringRes.menu_close),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

		// OK Button
		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			// An empty formula skips the test, while a non-empty one is lowercased, tested and
			// then saved with the value. Units are saved in row order, so rows before a failing
			// formula are already updated when the error message shows and the dialog stays open.
			// With no units, success stays false and nothing happens.
			public void onClick(DialogInterface dialog, int whichButton) {
				boolean success = false;
				if (units != null) {
					success = true;
					for (int i = 0; i < units.length; i++) {
						EditText tvFormula = (EditText) findViewById(FORMULA_TEXT_ID + i);
						EditText tvValue = (EditText) findViewById(VALUE_TEXT_ID + i);
						Unit u = units[i];
						if (!(tvFormula.getText().toString().equalsIgnoreCase(""))
								&& !u.testFormula(tvFormula.getText().toString().toLowerCase())) {
							String unitCode = activity.getString(u.getDisplay());
							Toast.makeText(activity, activity.getString(AppResources.StringRes.msg_uniterror, unitCode), Toast.LENGTH_LONG).show();
							success = false;
							break;
						} else {
							device.updateUnitFromUser(u.getCode(), tvValue.getText().toString(), tvFormula
									.getText().toString().toLowerCase());
						}
					}
				}
				if (success) {
					// The widget is refreshed only after every row has been saved.
					widget.updateWidget();
					dialog.dismiss();
				}
			}
		};
		this.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources()
				.getString(android.R.string.ok), okListener);

		// Reset button
		this.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getResources()
				.getString(AppResources.StringRes.menu_reset), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Reset applies to every listed unit without reading the fields, then
						// refreshes the widget and closes.
						if (units != null) {
							for (int i = 0; i < units.length; i++) {
								device.resetUnit(units[i].getCode());
							}
						}
						widget.updateWidget();
						dialog.dismiss();
					}
				});

		// The table is wrapped in a scroll view so long unit lists stay reachable, with 10 dp of
		// padding on every side except the bottom.
		ScrollView scrollView = new ScrollView(activity);
		scrollView.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		scrollView.addView(table);
		int padding = (int)IHUtils.dpToPxByDensity(10, getContext());
		this.setView(scrollView, padding, padding, padding, 0);

		// The dialog's buttons exist only after super.onCreate, so the OK override below must come
		// after this call.
		super.onCreate(savedInstanceState);

		// The dialog would close after OK whatever the listener decides: OK runs the listener alone,
		// which closes the dialog only when every formula passed.
		getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes the dialog itself as the DialogInterface, so the listener's dismiss
				// closes this dialog.
				okListener.onClick(UnitChangeDialog.this, DialogInterface.BUTTON_POSITIVE);
			}
		});
	}

	/**
	 * Null until onCreate runs with a device; the button handlers check it before use.
	 */
	private Unit[] units;
	/**
	 * Base ids for the generated value and formula fields; the row index is added to each.
	 */
	final int VALUE_TEXT_ID = 982301;
	final int FORMULA_TEXT_ID = 513255;
}
