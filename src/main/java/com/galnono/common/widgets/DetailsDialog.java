/*
 * Base dialog that shows label and value pairs as a two-column table inside a scroll view, with a
 * Close button. Subclasses supply the rows in fillRows, usually by calling addRow, and onCreate
 * calls it before the table is wrapped and set as the dialog view.
 */
package com.galnono.common.widgets;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BaseDialog;

public abstract class DetailsDialog extends BaseDialog {

	public DetailsDialog(IHDevActivity context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// To prevent the dialog to be dismissed when touching outside of it
		setCancelable(false);

		setTitle(R.string.menu_details);
		setIcon(R.drawable.ic_info_outline_black_48dp);

		TableLayout tableLayout = new TableLayout(activity);
		tableLayout.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));

		// Rows must exist here, as the table is placed into the scroll view right after.
		fillRows(tableLayout);

		setButton(BaseDialog.BUTTON_NEGATIVE, activity.getResources().getString(R.string.menu_close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		ScrollView scrollView = new ScrollView(activity);
		scrollView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
		scrollView.addView(tableLayout);

		// 16 dp margins on left, top and right, none at the bottom.
		int margin = (int)IHUtils.dpToPxByDensity(16, activity);
		setView( scrollView, margin, margin, margin, 0);
		// Base creation runs only after the title, icon, button and view are set.
		super.onCreate(savedInstanceState);
	}

	protected abstract void fillRows(TableLayout tableLayout);
	
	/**
	 * Appends one row; the content cell has weight 1 so it takes the width left after the label,
	 * and both cells get 15 px margins.
	 */
	protected void addRow(TableLayout tableLayout, String label, String content) {
		TableRow tableRow = new TableRow(activity);
		TextView tableLabel = new TextView(activity);
		TextView tableContent = new TextView(activity);

		tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		tableRow.setGravity(Gravity.CENTER_HORIZONTAL);

		tableLabel.setText(label);
		TableRow.LayoutParams lparams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		lparams.setMargins(15, 15, 15, 15);
		tableLabel.setLayoutParams(lparams);

		tableContent.setText(content);
		lparams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		lparams.setMargins(15, 15, 15, 15);
		lparams.weight = 1.0f;
		tableContent.setLayoutParams(lparams);

		tableRow.addView(tableLabel);
		tableRow.addView(tableContent);
		tableLayout.addView(tableRow);
	}

}
