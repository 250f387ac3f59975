/*
 * Asks for a name and clones a dashboard page definition under it. The name field starts as the
 * source page's name followed by " (Clone)". OK records the clone in analytics, trims the typed
 * name and turns a blank name into null. clonePage calls addPageFromTemplate only for a non-null
 * name, so a blank name closes the dialog without creating a page.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ScrollView;

import com.galnono.common.IHUtils;
import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.persist.AnalyticsTracker;

public class ClonePageDialog        extends android.support.v7.app.AlertDialog
{
	private DashboardActivity activity = null;
	private DashDefinition pageDefinition = null;
	
	/**
	 * Constructor for clone dialog.
	 * @param activity DashboardActivity holding this dialog.
	 * @param pageDefinition definition of the page to clone.
	 */
	public ClonePageDialog(DashboardActivity activity, DashDefinition pageDefinition) 
    {
		super(activity);
		this.activity = activity;
		this.pageDefinition = pageDefinition;
    }
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setCancelable(false);

		// Title, icon and button.
		setTitle(StringRes.dash_clonepage);
		
		setIcon(DrawableRes.ic_content_copy_black_48dp);
		
		// Init layout.
		LayoutInflater li = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ScrollView view = (ScrollView) li.inflate(LayoutRes.dialog_clonedashpage, null);
		final EditText nameEdit = (EditText) view.findViewById(IdRes.new_name);
		
		// For example, a page named "Main" starts with the suggestion "Main (Clone)".
		nameEdit.setText(pageDefinition.getName() + " (Clone)");
		nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		setButton(DialogInterface.BUTTON_NEGATIVE, this.activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		});
		setButton(DialogInterface.BUTTON_POSITIVE, "OK", new OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Track page cloning.
				AnalyticsTracker.getInstance().trackPageClone();
				
				String newName = nameEdit.getText().toString().trim();
				// A name that is empty after trimming becomes null, which clonePage treats as a
				// request to skip cloning.
				if(newName.equals("")) { newName = null; }
				clonePage(newName);
				dialog.dismiss();
			}
		});
		int paddingDp = (int) IHUtils.dpToPx(getContext(), 10);
		// Adds 10 dp of padding on the left and right and none at the top or bottom.
		setView(view, paddingDp, 0, paddingDp, 0);
		super.onCreate(savedInstanceState);
	}

	private void clonePage(String name)
	{
		// Does nothing when the name is null; otherwise the activity builds a new page from the
		// stored definition under the given name.
		if(name != null) {
			activity.addPageFromTemplate(pageDefinition, name);
		}
	}
}
