/*
 * Plant sensor item whose body is either a pending-advice notice or a temperature and humidity
 * summary, with a fallback string when neither reading is known.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevPlant;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListPlant extends IHListItem {

	public Sw2ListPlant(IHListControl control, int listItemPosition, int listItemId, IHDevice dev) {
		super(control, listItemPosition, listItemId, dev);
	}
	
	@Override
	public void updateWidget(boolean send) {
		// Starts empty so the check further down can tell that no reading was written.
		String text = "";
		DevPlant pDev = (DevPlant) mDevice;
		
		// Has an advice?
		if ((pDev.getLuminosityAdvice() != null && pDev.getLuminosityAdvice().isPending()) ||
			(pDev.getTempAdvice() != null && pDev.getTempAdvice().isPending()) || 
			(pDev.getFertilizerAdvice() != null && pDev.getFertilizerAdvice().isPending()) || 
			(pDev.getMistAdvice() != null && pDev.getMistAdvice().isPending()) || 
			(pDev.getWaterAdvice() != null && pDev.getWaterAdvice().isPending()) || 
			(pDev.getCalibrateAdvice() != null && pDev.getCalibrateAdvice().isPending())) {
			// A pending advice of any one of the six kinds replaces the readings with the
			// advice-pending string.
			text = mControl.getCtx().getString(AppResources.StringRes.sw2_plant_advicepending);
		} else {				
			if (pDev.getTempValue() != null) {
				// String.format uses the default locale and rounds to one decimal, so 21.46 gives
				// "T : 21.5" plus the index 1 unit, possibly with a comma as the separator.
				text = "T : " + String.format("%.1f", pDev.getTempValue()) + pDev.getUnit(1).getValue();
			}
			if (pDev.getHygroValue() != null) {
				// Appended even when no temperature was written, so a humidity of 48.9 alone
				// yields " / H : 48" plus the unit, starting with the separator.
				text += " / H : " + pDev.getHygroValue().intValue() + pDev.getUnit(4).getValue();
			}
		}
		
		// Reached with empty text only when no advice is pending and both readings are null; the
		// no-advice string is then shown.
		if (text.equals("")) {
			text = mControl.getCtx().getString(AppResources.StringRes.sw2_plant_noadvicepending);
		}

		mlayData.put(AppResources.IdRes.notificationBody, text);
		
		super.updateWidget(send);
	}
	
	@Override
	public int getIconId() {
		return AppResources.DrawableRes.wid_plant;
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_listitem_twolines;
	}
}
