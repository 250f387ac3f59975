/*
 * Lets the user pick one camera from the device list and returns a launcher shortcut for it as
 * this activity's result. The picker is built in showCameraPicker, which runs from the two refresh
 * callbacks rather than from onCreate, so it waits until the base activity reports that connectors
 * or the main instance have been refreshed. Choosing an item passes the matching DevCamera to
 * createCameraShortcutIntent, sets RESULT_OK with the built intent and finishes. Closing either
 * dialog finishes without setting a result.
 */
package com.galnono.common.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.List;

import android.support.v7.app.AlertDialog;

/**
 * Activity to create a shortcut for a camera.
 */
public class CreateCameraShortcutActivity extends KioskBackActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Builds the result intent in two layers. The inner intent targets ExecuteShortcutActivity
	 * with TYPE "LAUNCH_CAMERA" and CAM_ID set to the camera's unique id, the same keys
	 * ExecuteShortcutActivity reads back. The outer intent carries it with the camera name and
	 * icon under the launcher's EXTRA_SHORTCUT_* keys. Each call also records a shortcut-add
	 * event.
	 */
	public static Intent createCameraShortcutIntent(Context context, DevCamera cam)
	{
		Intent shortcutIntent;

		// Create shortcut
		AnalyticsTracker.getInstance().trackAddShortcut();
		shortcutIntent = new Intent(context, ExecuteShortcutActivity.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.putExtra("TYPE", "LAUNCH_CAMERA"); // name of what we want to do
		shortcutIntent.putExtra("CAM_ID", cam.getUniqueId());

		// Add icon
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, DrawableRes.ic_camera_shortcut);
		
		// Then, set the information to be returned when creating the shortcut
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, cam.getName());
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);	
		
		return intent;
	}

	@Override
	public void onRefreshConnectors(ConnectorErrors errors)
	{
		IHUtils.logDebug("IH_CreateCameraShortcut", "onRefreshConnectors()");
		super.onRefreshConnectors(errors);
		showCameraPicker();
	}

	@Override
	public void onRefreshIHMain(ConnectorErrors errors)
	{
		IHUtils.logDebug("IH_CreateCameraShortcut", "onRefreshIHMain()");
		super.onRefreshIHMain(errors);
		showCameraPicker();
	}
	
	private void showCameraPicker()
	{
		// Create list
		final List<IHDevice> listOfDevices = mIHm.getDevices();
		final List<DevCamera> cameras = new ArrayList<DevCamera>();
		if(listOfDevices!=null)
		{
			// The loop holds the list's own monitor, so code that changes the list while locking
			// the same object cannot interleave with this scan.
			synchronized(listOfDevices)
			{
			    for (IHDevice dev : listOfDevices)
			    {
			    	// Type 2 is a camera device
			    	if(dev.getType() == 2)
			    		cameras.add((DevCamera) dev);
			    }
			}
		}
		// Names are filled in the same order as cameras, so dialog position which maps straight to
		// cameras.get(which); e.g. devices [light, cam A, cam B] give ["cam A", "cam B"], and
		// tapping position 1 picks cam B.
		String[] cameraDisplayArr = new String[cameras.size()];
		int i = 0;
	    for (DevCamera each : cameras)
	    {
	    	cameraDisplayArr[i] = each.getName();
	    	i++;
	    }
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// With no camera found, an error dialog is shown instead of the list, and its only button
		// closes the activity.
		if(cameraDisplayArr != null && cameraDisplayArr.length > 0)
		{
			builder.setTitle(StringRes.menu_choosecamera)
				.setItems(cameraDisplayArr, new DialogInterface.OnClickListener()
				{
			           public void onClick(DialogInterface dialog, int which)
			           {
			        	   Intent newShortcutIntent = createCameraShortcutIntent(CreateCameraShortcutActivity.this, cameras.get(which));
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
					.setMessage(StringRes.msg_nocamerafound)
					.setNegativeButton(StringRes.menu_close, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							finish();
						}
					});
		}

		AlertDialog alert = builder.create();
		// A failure to show the dialog is logged and printed, and the activity is left open.
		try
		{
			alert.show();
		} catch(Exception e)
		{
			IHUtils.logErrorWithThrowable("IH_CreateCameraShortcut", "Error showing popup", e);
			e.printStackTrace();
		}
	}

}
