package com.galnono.common.smartwatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.license.LicenseManager;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.widgets.WidgetManager;

import java.util.ArrayList;

public final class Sw2Utils {

	private static final String TAG = "IH_Sw2Utils";

	// Create an empty list for all mandatory lists
	public static void initializeMandatoryLists(IHMain ihm) {
		// Leaves exactly one list, the main one, at index 0.
		ihm.sw2lists.clear();
		Sw2List favorites = new Sw2List();
		favorites.name = ihm.getContext().getString(AppResources.StringRes.sw2_list_main);
		ihm.sw2lists.add(favorites);
	};

	// Auto smartwatch2 list configuration
	public static void autoSw2Configuration(Context ctxt) {	
		IHMain ihm = ((IHApplication)ctxt.getApplicationContext()).getMain();
		initializeMandatoryLists(ihm);

		// One list per group
		Sw2List actSwListItem;
		boolean isForceMainList = false;
		// The first group with devices renames and fills the main list. Each later group is
		// inserted before the last entry. Example: groups A, B, C give [B, C, A]: the main list,
		// named A, ends up last.
		for (IHGroup renderer: ihm.getGroupsToDisplay()) {
			if (renderer.getDevices(false).size() > 0){
				if (isForceMainList) {
					actSwListItem = new Sw2List();
					actSwListItem.name = renderer.getName();
					ihm.sw2lists.add(ihm.sw2lists.size() -1 , actSwListItem);
				}
				else { // The first group goes in the main list
					actSwListItem = ihm.sw2lists.get(0);
					actSwListItem.name = renderer.getName();
					isForceMainList = true;
				}
				// Add each device of the group that has a smartwatch widget, within the license limit
				for (IHDevice widItem: renderer.getDevices(false)) {
					// canUseFeature(size+1) checks whether one more device still fits; extra
					// devices are skipped, but the group keeps its list.
					if (WidgetManager.getSmartWatchListWidget(widItem) != null && LicenseManager.getInstance().canUseFeature(actSwListItem.devices.size()+1))
						actSwListItem.devices.add(widItem.getUniqueId());
				}
			}
		}
	}

	public static void loadSw2Defs(IHMain ihm) {
		
		ihm.sw2lists.clear();
		/*
		 *  [ 
		 * 		{"name": "Famille", 
		 *       "devices": ["x10_25382_1", "x10_25382_2"]
		 *      },
		 *      {"name": "Bureau", 
		 *       "devices": ["x10_25382_6", "x10_25382_3"]
		 *      }
		 *  ]
		 */
		// Load the saved list definitions as json
		String json = PreferenceManager.getDefaultSharedPreferences(ihm.getContext()).getString("sw2_screenlist", "[]");
		ObjectMapper mapper = IHUtils.createJsonMapper();
		ArrayList<Sw2List> confList = null;
		try {
			// A missing preference reads as "[]". Both that and a parse failure give an empty
			// list, which triggers auto configuration.
			confList = mapper.readValue(json, new TypeReference<ArrayList<Sw2List>>(){});
		} catch (Exception e) {
			IHUtils.logErrorWithThrowable(TAG, "Could not read swlists", e);
			confList = new ArrayList<Sw2List>();
		}

		if (confList.size() == 0) {
			autoSw2Configuration(ihm.getContext());
			saveSw2Defs(ihm);
		}
		else {
			// Only one list saved: recreate the mandatory lists
			if (confList.size() <= 1) {
				initializeMandatoryLists(ihm);
			}
			
			for (Sw2List actJson: confList) {
				// Make sure it fits the license
				while (!LicenseManager.getInstance().canUseFeature(actJson.devices.size()))
					actJson.devices.remove(actJson.devices.size() -1);
				ihm.sw2lists.add(actJson);			}
			// Saved once the saved list is added after the recreated ones, so that it is kept
			if (confList.size() <= 1)
				saveSw2Defs(ihm);
		}
	}

	public static void saveSw2Defs(IHMain ihm) {
		try {
			// All lists are written into one preference string. On failure the error is logged and
			// the stored value stays unchanged.
			String json = IHUtils.createJsonMapper().writeValueAsString(ihm.sw2lists);
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ihm.getContext()).edit();
			edit.putString("sw2_screenlist", json);
			edit.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
			IHUtils.logError(TAG, "Error writing sw2 definition json");
		}
	}
}
