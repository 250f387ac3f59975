/*
 * Lets the user edit a name: either a device's custom name or a plain name used in lists. OK
 * passes the trimmed text to handleNewName, with empty text becoming null. Reset passes null and
 * is offered only when there is a device or a default name. For a device, handleNewName asks the
 * request handler to rename it; on success it updates the device, stores or removes the name in
 * default SharedPreferences under the device's unique id plus "_CUSTOM_NAME", and notifies the
 * activity. Without a device, the caller reads the result through getNewName after the dialog
 * closes.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ScrollView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.common.IHApplication;
import com.galnono.common.devices.IHDevice;

/**
 * 
 * Renaming devices
 *
 */
public class CustomNameDialog extends BaseDialog {

	private IHDevice device = null;
	/**
	 * Stays null if the user cancelled, pressed Reset or left the field empty.
	 */
	private String newName = null;
	private String oldName = null;
	/**
	 * Only its presence matters: it decides whether the Reset button is added, and its value is
	 * never read.
	 */
	private String defaultName = null;

	public CustomNameDialog(IHDevActivity activity, IHDevice device) {
		super(activity);
		this.device = device;
	}
	
	/*
	 * Constructor for lists where the name does not come from a device
	 */
	public CustomNameDialog(IHDevActivity activity, String oldName) {
		super(activity);
		this.oldName = oldName;
	}
	
	public CustomNameDialog(IHDevActivity activity, String oldName, String defName) {
		super(activity);
		this.oldName = oldName;
		this.defaultName = defName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setCancelable(false);
		setIcon(AppResources.DrawableRes.ic_mode_edit_black_48dp);
		if (device != null)
			setTitle(device.getName());
		else
			setTitle(AppResources.StringRes.menu_customname);

		// View creation
		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ScrollView linearLayout = (ScrollView) vi.inflate(AppResources.LayoutRes.dialog_customname, null);
		
		EditText edit = (EditText) linearLayout.findViewById(AppResources.IdRes.custom_name);
		// Pre-fills the field with the stored custom name, not the display name used in the title,
		// so an empty field means no custom name is set.
		if (device != null)
			edit.setText((device.getCustomName() != null) ? device.getCustomName() : "");
		else
			edit.setText((oldName != null) ? oldName : "");
		
		edit.setInputType(InputType.TYPE_CLASS_TEXT);
		setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		final EditText customName = edit;
		setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newName = customName.getText().toString().trim();
				// Whitespace-only input is treated like Reset and clears the custom name.
				if (newName.equals(""))
					newName = null;
				
				handleNewName(newName);
				dialog.dismiss();
			}
		});

		// Reset is offered only when something can fall back to a name of its own: the device, or
		// a supplied default.
		if (device != null || defaultName != null) {
			setButton(DialogInterface.BUTTON_NEUTRAL, activity.getResources().getString(AppResources.StringRes.menu_reset),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							handleNewName(null);
							dialog.dismiss();
						}
					});
		}
		int pad = (int) IHUtils.dpToPxByDensity(10, getContext());
		setView(linearLayout, pad, pad, pad, 0);
		super.onCreate(savedInstanceState);
	}

	private void handleNewName(String newName) {
		// Recorded before the device branch, so getNewName reports the choice even if the rename
		// request is refused.
		this.newName = newName;
		if (device != null) {
			// Specific device rename
			if (((IHApplication) activity.getApplicationContext()).getRequestHandler().renameDeviceHandler(device, newName)) {
				device.setCustomName(newName);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						activity).edit();
				if (newName == null) {
					editor.remove(device.getUniqueId() + "_CUSTOM_NAME");
				} else {
					editor.putString(device.getUniqueId() + "_CUSTOM_NAME", newName);
				}
				// commit writes synchronously on the calling thread, before the activity is
				// notified.
				editor.commit();

				activity.notifyDataChanged();
			}
		}
		
		// else, generic name (used in lists). Caller calls getNewName() to handle this.
	}

	/**
	 * Returns null when the user cancelled, pressed Reset or left the text empty.
	 */
	public String getNewName() {
		return newName;
	}

}
