/*
 * Lets the user pick one scene from the device list and returns a launcher shortcut for it as this
 * activity's result. onCreate first refuses when the configuration is locked, showing a toast and
 * finishing. Otherwise the picker waits for the base class to report a connector or main-instance
 * refresh, and each of those two callbacks builds and shows showScenePicker. A chosen scene goes
 * through createSceneShortcutIntent, the result is set to RESULT_OK and the activity finishes.
 */
package com.galnono.common.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.ConfigLockUtils;
import com.galnono.common.IHUtils;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.List;

import android.support.v7.app.AlertDialog;

/**
 * Activity to create a shortcut for a scene.
 */
public class CreateSceneShortcutActivity extends KioskBackActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(ConfigLockUtils.isConfigLocked(this))
		{
			Toast.makeText(CreateSceneShortcutActivity.this, AppResources.StringRes.err_lockedconf, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/**
	 * The inner intent targets ExecuteShortcutActivity with TYPE "LAUNCH_SCENE" and SCENE_ID set
	 * to the scene's unique id; ExecuteShortcutActivity reads these exact keys and passes the id
	 * to IHActionService.launchScene. The outer intent adds the scene name and icon under the
	 * launcher's EXTRA_SHORTCUT_* keys, and each call records a shortcut-add event.
	 */
	public static Intent createSceneShortcutIntent(final Context context, final DevScene scene)
	{
		Intent shortcutIntent;

		// Create shortcut
		AnalyticsTracker.getInstance().trackAddShortcut();
		shortcutIntent = new Intent(context, ExecuteShortcutActivity.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.putExtra("TYPE", "LAUNCH_SCENE"); // name of what we want to do
		shortcutIntent.putExtra("SCENE_ID", scene.getUniqueId());

		// Add icon
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, AppResources.DrawableRes.ic_scene_shortcut);
		
		// Then, set the information to be returned when creating the shortcut
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, scene.getName());
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);	
		
		return intent;
	}

	@Override
	public void onRefreshConnectors(ConnectorErrors errors)
	{
		IHUtils.logDebug("IH_CreateSceneShortcutActivity", "onRefreshConnectors()");
		super.onRefreshConnectors(errors);
		showScenePicker();
	}

	@Override
	public void onRefreshIHMain(ConnectorErrors errors)
	{
		IHUtils.logDebug("IH_CreateSceneShortcutActivity", "onRefreshIHMain()");
		super.onRefreshIHMain(errors);
		showScenePicker();
	}
	
	private void showScenePicker()
	{
		// Create list
		final List<IHDevice> listOfDevices = mIHm.getDevices();
		final List<DevScene> scenes = new ArrayList<DevScene>();
		if(listOfDevices!=null)
		{
			// Locking on the list itself keeps writers that lock the same object from changing it
			// during the scan.
			synchronized(listOfDevices)
			{
			    for (IHDevice dev : listOfDevices)
			    {
			    	// Type 4 is a scene device
			    	if(dev.getType() == 4)
			    		scenes.add((DevScene) dev);
			    }
			}
		}
		// Array order follows scenes, so dialog position which selects scenes.get(which); e.g.
		// devices [camera, scene X, scene Y] give ["scene X", "scene Y"], and position 0 picks
		// scene X.
		String[] sceneDisplayArr = new String[scenes.size()];
		int i = 0;
	    for (DevScene each : scenes)
	    {
	    	sceneDisplayArr[i] = each.getName();
	    	i++;
	    }
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// An empty list shows an error dialog instead, whose close button finishes without setting
		// a result.
		if(sceneDisplayArr != null && sceneDisplayArr.length > 0)
		{
			builder.setTitle(AppResources.StringRes.menu_choosescene)
				.setItems(sceneDisplayArr, new DialogInterface.OnClickListener()
				{
			           public void onClick(DialogInterface dialog, int which)
			           {
			        	   Intent newShortcutIntent = createSceneShortcutIntent(CreateSceneShortcutActivity.this, scenes.get(which));
			        	   setResult(RESULT_OK, newShortcutIntent);
			        	   finish();
			           }
			    })
				.setNegativeButton(AppResources.StringRes.menu_close, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						finish();
					}
				});
		} else
		{
			builder.setTitle(AppResources.StringRes.error)
					.setIcon(AppResources.DrawableRes.ic_block_black_48dp)
					.setMessage(AppResources.StringRes.msg_noscenefound)
					.setNegativeButton(AppResources.StringRes.menu_close, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							finish();
						}
					});
		}

		AlertDialog alert = builder.create();
		// If show throws, the error is logged and the activity finishes.
		try
		{
			alert.show();
		} catch(Exception e)
		{
			IHUtils.logError("IH_CreateSceneShortcutActivity", "Error showing scene selection. Aborting");
			finish();
		}
	}
}
