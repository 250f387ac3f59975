/*
 * Runs the action stored in a shortcut's intent extras, reading the TYPE values written by the
 * Create*ShortcutActivity classes. onCreate only captures the extras. The action runs in
 * executeShortcut, which is called from both refresh callbacks of the base class and guarded so it
 * acts once per instance. The scene, camera and dashboard-page branches finish the activity
 * themselves, while the voice branch leaves it open until onActivityResult receives request 1754.
 */
package com.galnono.common.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.VoiceRecoManager;
import com.galnono.common.api.IHActionService;
import com.galnono.common.camera.CameraUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.IHDevice;

import android.support.v7.app.AlertDialog;

/**
 * Invisible activity that executes the action of a home screen shortcut.
 */
public class ExecuteShortcutActivity extends KioskBackActivity
{
	private Bundle extras = null;
    /**
     * Set before the action runs, so later refresh callbacks return early instead of launching the
     * action again.
     */
    private boolean handled = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get parameters
		extras = getIntent().getExtras();
		// Without extras the activity finishes, and executeShortcut returns before doing anything.
		if(extras == null)
		{
			finish();
		}

	}
	
	private void executeShortcut()
	{
		if(handled)
			return;
		if(extras == null)
			return;
		// The flag is set before any branch, so even a missing or unknown type is not retried on
		// the next refresh.
		handled = true;
		String shortcutType = null;
		try
		{
			shortcutType = extras.getString("TYPE");
		} catch(Exception e)
		{
			IHUtils.logErrorWithThrowable("IH_ExecuteShortcut", "Error getting extra TYPE", e);
		}
		if(shortcutType == null)
		{
			IHUtils.logError("IH_ExecuteShortcut", "No associated shortcutType");
			Toast.makeText(ExecuteShortcutActivity.this, "Error : no associated shortcutType", Toast.LENGTH_SHORT).show();
			finish();
		} else
		{
			// Get main instance
			final IHMain ihMain = ((IHApplication)getApplication()).getMain();
				
			// Handle each shortcut type
			if(shortcutType.equalsIgnoreCase("LAUNCH_SCENE"))
			{
				final String sceneId = extras.getString("SCENE_ID");
				// When mConfirmScene is set, a non-cancelable yes/no dialog asks first: yes
				// launches the scene by id and finishes, and no just finishes. If the dialog
				// cannot be created or shown, the error is logged and the activity stays open.
				if(ihMain.mConfirmScene)
				{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
						builder.setMessage(getString(AppResources.StringRes.msg_confirmscene_message_noname)).setCancelable(false)
							.setIcon(AppResources.DrawableRes.ic_help_outline_black_48dp)
							.setTitle(getString(AppResources.StringRes.msg_confirmscene_title))
							.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener()
							{
								public void onClick(final DialogInterface dialog, final int id)
								{
										dialog.cancel();
										IHActionService.launchScene(ExecuteShortcutActivity.this, sceneId);
										finish();
								}
			
								});
			
						builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog, final int id)
							{
									dialog.cancel();
									finish();
							}
			
							});
		
					      AlertDialog confActionAlertDialog;
					      try
					      {
						      confActionAlertDialog = builder.create();
						      confActionAlertDialog.show();
					      } catch(Exception e)
					      {
					    	  IHUtils.logErrorWithThrowable("IH_ExecuteShortcut", "Could not create popup", e);
					      }
				} else
				{
					IHActionService.launchScene(this, sceneId);
					finish();
				}
			} else if(shortcutType.equalsIgnoreCase("LAUNCH_CAMERA"))
			{
				String camId = extras.getString("CAM_ID");
				if(camId != null)
				{
					// The stored id is resolved against the current device list; a missing device,
					// or one of another type, finishes without any message.
					IHDevice target = ihMain.findDeviceFromUniqueID(camId);
					// Type 2 is a camera device
					if(target != null && target.getType() == 2)
					{
						// A null camera intent shows the camera error instead of starting
						// anything; both cases then finish.
						Intent intent = CameraUtils.createCameraIntent(this, (DevCamera) target);
						if(intent != null)
							startActivity(intent);
						else
							CameraUtils.showCameraError(ExecuteShortcutActivity.this, false);
						finish();
					} else
					{
						finish();
					}
				} else
				{
					finish();
				}
			} else if(shortcutType.equalsIgnoreCase("LAUNCH_VOICE"))
			{
				// This branch does not call finish; onActivityResult finishes the activity when
				// request code 1754 comes back.
				VoiceRecoManager.showVoiceIntro(ExecuteShortcutActivity.this);
			} else if(shortcutType.equalsIgnoreCase("LAUNCH_DASHPAGE"))
			{
				String pageId = extras.getString("PAGE_ID");
				if(pageId != null)
				{
					// Opens the dashboard with the page id under "page_id";
					// FLAG_ACTIVITY_SINGLE_TOP lets an existing top DashboardActivity receive it
					// through onNewIntent.
					Intent intent = new Intent(this, DashboardActivity.class);
					Bundle args = new Bundle();
					args.putString("page_id", pageId);
					intent.putExtras(args);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				} else
				{
					finish();
				}
			} else
			{
				IHUtils.logError("IH_ExecuteShortcut", "Unknown shortcut type : " + shortcutType);
				finish();
			}
		}
	}

	@Override
	public void onRefreshConnectors(ConnectorErrors errors)
	{
		IHUtils.logDebug("IH_ExecuteShortcut", "onRefreshConnectors()");
		super.onRefreshConnectors(errors);
		executeShortcut();
	}

	@Override
	public void onRefreshIHMain(ConnectorErrors errors)
	{
		IHUtils.logDebug("IH_ExecuteShortcut", "onRefreshIHMain()");
		super.onRefreshIHMain(errors);
		executeShortcut();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		// Result of the voice recognition
		if(requestCode == 1754)
		{
			// The activity finishes once VoiceRecoManager has the result, ending the voice
			// shortcut flow; any other request code goes on to the base class.
			VoiceRecoManager.handleActivityResult(ExecuteShortcutActivity.this, requestCode, resultCode, data);
			finish();
			// IHDevActivity's onActivityResult would run the command a second time
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		IHUtils.logDebug("IH_ExecuteShortcut", "New Intent received");
		// setIntent makes later getIntent calls return this intent; the stored extras and the
		// handled flag are left as they were.
		setIntent(intent);
	}
	
	@Override
	public boolean shouldShowReloadProgress()
	{
		return false;
	}
}
