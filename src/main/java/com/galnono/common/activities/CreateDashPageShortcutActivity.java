/*
 * Lets the user pick a dashboard page and returns a launcher shortcut for it as this activity's
 * result. Unlike the device pickers, the page list does not wait for a refresh callback:
 * showPagePicker runs straight from onCreate. It reads the page definitions as a JSON array stored
 * under DASH_DEFS in the private "DASH" preferences. Choosing an item builds the shortcut through
 * createDashPageShortcutIntent, sets RESULT_OK and finishes.
 */
package com.galnono.common.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.dashboards.DashStaticDef;

import java.util.ArrayList;

import android.support.v7.app.AlertDialog;

/**
 * Activity to create shortcut (bookmark page) for a dashboard page.
 */
public class CreateDashPageShortcutActivity extends KioskBackActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		showPagePicker();
	}

	/**
	 * The inner intent targets ExecuteShortcutActivity with TYPE "LAUNCH_DASHPAGE" and the page id
	 * under PAGE_ID, the keys read back when the shortcut runs. FLAG_ACTIVITY_SINGLE_TOP lets an
	 * instance already on top receive it through onNewIntent. The outer intent carries it with the
	 * page name and icon, and each call records a shortcut-add event.
	 */
	public static Intent createDashPageShortcutIntent(final Context context, final DashStaticDef page)
	{
		Intent shortcutIntent;

		// Create shortcut
		AnalyticsTracker.getInstance().trackAddShortcut();
		shortcutIntent = new Intent(context, ExecuteShortcutActivity.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.putExtra("TYPE", "LAUNCH_DASHPAGE"); // name of what we want to do
		shortcutIntent.putExtra("PAGE_ID", page.id);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Add icon
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, DrawableRes.ic_dashpage_shortcut);

		// Then, set the information to be returned when creating the shortcut
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, page.name);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		return intent;
	}

	private void showPagePicker()
	{
			// Read dashdef
			SharedPreferences prefs = getSharedPreferences("DASH", Context.MODE_PRIVATE);
			// A missing key defaults to "[]", which parses to an empty list and so leads to the
			// no-page error dialog.
			String dashdefs = prefs.getString("DASH_DEFS", "[]");

			// Json binding
			ObjectMapper jsonBinder = IHUtils.createJsonMapper();
			ArrayList<DashStaticDef> defs = null;
			try
			{
				// Malformed JSON is only logged as a warning, and a stored JSON null parses to
				// null. Either way defs is null and is replaced by an empty list below, so a bad
				// value shows the same error dialog as having no pages.
				defs = jsonBinder.readValue(dashdefs, new TypeReference<ArrayList<DashStaticDef>>(){});
			} catch (Exception e)
			{
				String dispError = "Could not read dashdefs";
				IHUtils.logWarningWithThrowable("IH_CreateDashPageShortcutActivity", dispError, e);
			}
			if(defs == null)
				defs = new ArrayList<DashStaticDef>();

			// Create list
			String[] dashDisplayArr = new String[defs.size()];
			int i = 0;
		    for (DashStaticDef each : defs)
		    {
		    	dashDisplayArr[i] = each.name;
		    	i++;
		    }
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			if(dashDisplayArr != null && dashDisplayArr.length > 0)
			{
				// Copied to a final local so the click listener can capture it; positions in
				// dashDisplayArr match indexes in this list, e.g. position 2 selects
				// pageList.get(2).
				final ArrayList<DashStaticDef> pageList = defs;
				builder.setTitle(StringRes.menu_choosepage)
					.setItems(dashDisplayArr, new DialogInterface.OnClickListener()
					{
				           public void onClick(DialogInterface dialog, int which)
				           {
				        	   Intent newShortcutIntent = createDashPageShortcutIntent(CreateDashPageShortcutActivity.this, pageList.get(which));
				        	   setResult(RESULT_OK, newShortcutIntent);
				        	   finish();
				           }
				    })
					.setNegativeButton(StringRes.menu_close, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							finish();
						}
					});
			} else
			{
				builder.setTitle(StringRes.error)
						.setIcon(DrawableRes.ic_block_black_48dp)
						.setMessage(StringRes.msg_nodashpagefound)
						.setNegativeButton(StringRes.menu_close, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								finish();
							}
						});
			}

			// If building or showing the dialog throws, the error is logged and the activity
			// finishes rather than staying open with nothing shown.
			try
			{
				AlertDialog alert = builder.create();
				alert.show();
			} catch(Exception e)
			{
				IHUtils.logError("IH_CreateDashPageShortcutActivity", "Error showing page selection. Aborting");
				finish();
			}
	}

}
