/*
 * Dashboard tile for an on/off switch. updateWidget derives an on/off flag from the device status,
 * moves the toggle and icon switchers to match, and shows current power when the device reports
 * it. setupWidget caches the toggle switcher that both updateWidget and the click handler use, so
 * updates can only move the toggle after setup has run. A click, after an optional confirmation,
 * flips the toggle, sends the new state to the device and shows a toast. Icons are loaded with the
 * dashboard Picasso instance into the on and off image views.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.AppResources.idx;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.squareup.picasso.RequestCreator;

public class WidgetSwitchDash extends IHDashDeviceWidget implements ICustomizableIcon {
	private static final String TAG = "IH_WidgetSwitchDash";
	
    public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_switch_dash;
    public static int WIDGET_DESCRIPTION = StringRes.widget_switch_dash_desc;

	/**
	 * Holds the last on/off state computed by updateWidget. It is true only when the device and
	 * its status are non-null and the status is true.
	 */
	protected boolean valueToUse = false;

	/**
	 * Stays null until setupWidget runs; updateWidget and enterEditMode check for null before
	 * using it.
	 */
	private android.widget.ViewSwitcher vsSwitch;
	
	public WidgetSwitchDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void updateWidget() {
        ImageView imgOff = (ImageView) findViewById(idx.sw_off);
        TextView mTxtEnergy = (TextView) findViewById(idx.energy_val);
        ViewSwitcher vsIcon = (ViewSwitcher) findViewById(idx.iconswitcher);
        
        // ================= DEMO MODE ================= //
        if (isDemoMode) {
        	// Demo mode shows fixed power text and skips all device state, toggles and icons.
        	mTxtEnergy.setText("123 W");
        }
        else {

        	// Any exception during the update is logged and swallowed, so the tile may be left
        	// partly updated rather than crashing the dashboard.
        	try {
        		DevSwitch sw = (DevSwitch)mDevice;
        		
        		if (sw != null && sw.getStatus() != null && sw.getStatus()) {
        			valueToUse = true;
        		}
        		else {
        			valueToUse = false;
        		}

        		// The code treats the off image as the child before the on image. Comparing the
        		// current view to imgOff means showNext or showPrevious runs only when the toggle
        		// is on the wrong side, which avoids a needless animation.
        		if (vsSwitch != null) {
        			if (vsSwitch.getCurrentView() == imgOff && valueToUse) {
        				vsSwitch.showNext();
        			}
        			else if (vsSwitch.getCurrentView() != imgOff && !valueToUse) {
        				vsSwitch.showPrevious();
        			}
        		}
        		if (vsIcon != null) {
        			// On shows child 1 and off shows child 0, swapped when invertIcons is set, so
        			// on with inversion shows child 0. The child is changed only when it differs
        			// from the one displayed.
        			int iIconToDisplay = 0;
        			if (valueToUse) {
        				iIconToDisplay = invertIcons ? 0 : 1;
        			}
        			else {
        				iIconToDisplay = invertIcons ? 1 : 0;
        			}
        			if (vsIcon.getDisplayedChild() != iIconToDisplay) {
        				vsIcon.setDisplayedChild(iIconToDisplay);
        			}
        		}

        		if (sw != null) {
        			// A null power value hides the energy text; otherwise the value is formatted
        			// with the device's energy unit.
        			Double curPower = sw.getCurPower();
        			if (curPower != null) {
        				// Display energy usage
        				mTxtEnergy.setVisibility(VISIBLE);
	                    String value = IHUtils.formatValueWithUnit(curPower, sw.getEnergyUnit());
	                    
	                    if (mTxtEnergy != null) {
	                        mTxtEnergy.setText(value);
	                    }
        			}
        			else {
        				mTxtEnergy.setVisibility(GONE);
        			}
        			// Both calls are reached only when the device is non-null.
        			updateUIElements();
        			handleUnknownStatus(mDevice.isStatusUnknown());
        		}
        	}
        	catch (Exception e) {
        		IHUtils.logErrorWithThrowable(TAG, "Error while updateWidget", e);
        	}
        }
	}

	@Override
    public void setupWidget() {
		super.setupWidget();
		
		// The switcher is cached before the first updateWidget, so that update can already
		// position the toggle.
		vsSwitch = (ViewSwitcher) findViewById(idx.toggleSwitch);
		updateWidget();
		// Demo mode gets no click handler. Both toggle animations are shortened to 100 ms so a
		// flip feels immediate.
		if (!isDemoMode && vsSwitch != null) {
			vsSwitch.getInAnimation().setDuration(100);
			vsSwitch.getOutAnimation().setDuration(100);

			vsSwitch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final ImageView imgOff = (ImageView) findViewById(idx.sw_off);
					
                    // The toggle and the device command both run inside performAction.
                    // cancelAction is empty, so cancelling changes nothing here.
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                    	@Override
                    	public void performAction() {
                    		// The new state comes from the toggle's position before the click:
                    		// from the off image it moves to on and sends true, and otherwise it
                    		// moves back and sends false. The command and toast only happen for a
                    		// DevSwitch.
                    		boolean afterClick = false;
                    		if (vsSwitch.getCurrentView() == imgOff) {
                    			vsSwitch.showNext();
                    			afterClick = true;
                    		}
                    		else {
                    			vsSwitch.showPrevious();
                    		}
                    		
                    		if (mDevice instanceof DevSwitch) {
                    			DevSwitch oSwitch = (DevSwitch) mDevice;
                    			oSwitch.setStatusFromUI(afterClick);
                        		Toast.makeText(getContext(), getContext().getString(StringRes.toast_switch, oSwitch.getName(), afterClick?"ON":"OFF"), Toast.LENGTH_SHORT).show();
	                            trackWidgetAction();
                    		}
                    	}
						@Override
						public void cancelAction() {
						}
                    });

				}

			});
		}
    }

	@Override
	public void changeIcons(Uri image, int nImg) {
		// Loading is skipped when iconUnChanged reports the same image for this slot. Slot 2 feeds
		// the on image and slot 0 the off image; other slots are ignored.
		if (!iconUnChanged(image, nImg)) {
	        ImageView imgView = null;
	        if (nImg == 2) {
	        	imgView = (ImageView) findViewById(idx.sw_value_on);
	        } 
	        else if (nImg == 0) {
	        	imgView = (ImageView) findViewById(idx.sw_value_off);
	        }
	        if (imgView != null) {
	            mIHm.getDashIconsPicassoDownloader().load(image).noFade().into(imgView);
	        }
		}
    }
    
	@Override
    public void changeIcons(int nCat) {
    	if (!iconUnChanged(nCat)) {
			ImageView imgOn = (ImageView) findViewById(idx.sw_value_on);
			ImageView imgOff = (ImageView) findViewById(idx.sw_value_off);
			if (imgOn != null && imgOff != null) {
		        // Category slot 1 goes to the on image and slot 0 to the off image. Both views
		        // must exist or neither is loaded.
		        RequestCreator ps = mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(nCat, 1));
		        ps.noFade().into(imgOn);
		        RequestCreator pc = mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(nCat, 0));
		        pc.noFade().into(imgOff);
			}
	        
		}
    }

	@Override
	public void changeIconDefault() {
		// Same order as the other dashboard tiles: custom image resource, then custom URL, then
		// the switch dash icon of the current set.
		if (customDefaultIconImage() != null) {
			Uri uri = IHUtils.getDrawableUri(getContext(), customDefaultIconImage());
			changeIcons(uri, 0);
			changeIcons(uri, 2);
		}
		else if (customDefaultIconUrl() != null) {
			changeIcons(Uri.parse(customDefaultIconUrl()), 0);
			changeIcons(Uri.parse(customDefaultIconUrl()), 2);
		}
		else {
			changeIcons(mIHm.mCurIcons.DEV_SWITCH.dash);
		}
	}
	
	@Override
	public boolean validateDevice(IHDevice d) {
		// Switches and dimmers are both accepted, but only when isActionnable is true, which is
		// read through a DevSwitch cast for either type.
		return (d instanceof DevSwitch || d instanceof DevDimmer)
				&& ((DevSwitch)d).isActionnable();
	}

    @Override
    public boolean isActionWidget() {
    	return true;
    }
    
    @Override
    public void enterEditMode(OnTouchListener listener) {
    	// Disallow click and longclick while in edit mode.
    	if (vsSwitch != null) {
    		vsSwitch.setClickable(false);
    		vsSwitch.setLongClickable(false);
    	}
    	super.enterEditMode(listener);
    }

}
