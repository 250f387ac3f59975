/*
 * Shows a security sensor's tripped or idle state by switching between paired icon and text views,
 * and lets the user arm or bypass the sensor, with an optional PIN check. updateWidget reads
 * mDevice as an ASecuritySensor and picks the switcher children from isTripped() XOR
 * hasInvertedIcon(). It then refreshes the arm button label and hands off to updateUIElements and
 * handleUnknownStatus. setupWidget must run before any update because it caches textSwitcher,
 * which updateWidget dereferences without a null check. The menu and details methods add an
 * acknowledge entry plus armed and last-trip rows, and the changeIcons overloads keep both icon
 * views square at computeHeight().
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.PinCheckDialog;
import com.galnono.common.common.PinResultListener;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.TextItem;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class AWidgetSecuritySensor extends IHWidget {
    private static final String TAG = "IH_AWidgetSecuritySensor";

	/**
	 * Constructor context, later cast to IHDevActivity to host the PIN dialog, so the widget must
	 * live in such an activity for PIN-protected sensors.
	 */
	Context ctx = null;
	/**
	 * Null until setupWidget assigns it.
	 */
	TextSwitcher textSwitcher = null;
	
	public AWidgetSecuritySensor(Context context) {
		super(context);
		this.ctx = context;
	}
	
	public AWidgetSecuritySensor(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.ctx = context;
	}
	
	@Override
	public void updateWidget() {
		updateWidget(true);
	}
	
	public void updateWidget(boolean anim) {
        ASecuritySensor device = (ASecuritySensor) mDevice;
		
		// Icons
		ViewSwitcher iconSwitcher = ((ViewSwitcher) findViewById(IdRes.iconswitcher));
		if (iconSwitcher != null) {
			// Child 0 is shown exactly when isTripped() differs from hasInvertedIcon(): tripped
			// and not inverted gives 0, idle and inverted gives 0, and both other cases keep 1.
			int newIconSwitcherChild = 1;
			
			if (device.isTripped()) {
				if (! hasInvertedIcon())
					newIconSwitcherChild = 0;
			} else {
				if (hasInvertedIcon())
					newIconSwitcherChild = 0;
			}
			
			// Only switching on a real change keeps the fade animation from replaying on every
			// refresh.
			if (iconSwitcher.getDisplayedChild() != newIconSwitcherChild) {
				iconSwitcher.setDisplayedChild(newIconSwitcherChild);
			}
		}
		
		
		// The ! binds before ^, so the second test is (!tripped) ^ inverted and the branches are
		// complementary; e.g. tripped=true, inverted=false steps back only while text_notrip is
		// showing.
		if ((device.isTripped() ^ hasInvertedIcon()) && (textSwitcher.getCurrentView() == findViewById(IdRes.text_notrip))) {
			textSwitcher.showPrevious();
		} else if ((! device.isTripped() ^ hasInvertedIcon()) && (textSwitcher.getCurrentView() == findViewById(IdRes.text_trip))) {
			textSwitcher.showNext();
		}
		
		if (((ASecuritySensor) mDevice).isArmable()) {
			updateArmButton();
		}
		
		updateUIElements();
		handleUnknownStatus();
	}
	
	private void updateArmButton() {
		Button armButton = (Button) findViewById(IdRes.arm_button);
		if (armButton != null)
			armButton.setText(getContext().getString(((ASecuritySensor) mDevice).isArmed() ? StringRes.armbutton_armed : StringRes.armbutton_bypassed));
	}

	@Override
	public void setupWidget() {
		((TextView) findViewById(IdRes.device_name)).setText(mDevice.getName());
		
		// Measuring only the visible child lets the trip and no-trip texts differ in size without
		// reserving the larger one.
		textSwitcher = (TextSwitcher) findViewById(IdRes.trip_value);	
		textSwitcher.setMeasureAllChildren(false);
		
		// Runs before the switchers get their animations, so the first state appears without
		// sliding or fading.
		updateWidget(false);

		Animation anim_in = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
		Animation anim_out = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right);
		textSwitcher.setInAnimation(anim_in);
		textSwitcher.setOutAnimation(anim_out);
		
		ViewSwitcher iconSwitcher = ((ViewSwitcher) findViewById(IdRes.iconswitcher));
		iconSwitcher.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
		iconSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
		
		final Button armButton = (Button) findViewById(IdRes.arm_button);
		
		if (((ASecuritySensor) mDevice).isArmable()) {
			armButton.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	final ASecuritySensor dev = (ASecuritySensor) mDevice;
		        	// The label flips to the target state at once, before the PIN result or device
		        	// call; the next updateWidget rewrites it from isArmed() through
		        	// updateArmButton.
		        	armButton.setText(getContext().getString(dev.isArmed() ? StringRes.armbutton_bypassed : StringRes.armbutton_armed));
		        	
		        	// A PIN is asked only for the direction the device protects: disarming when
		        	// isPinToDisarm(), arming when isPinToArm().
		        	if ((dev.isArmed() && dev.isPinToDisarm()) || (! dev.isArmed() && dev.isPinToArm())) {
		        		PinCheckDialog pinDlg = new PinCheckDialog((IHDevActivity) ctx);
		        		pinDlg.setResultListener(new PinResultListener() {
		        			@Override
		        			public void onResult(boolean success, String pin) {
		        				if (success) {
		        					// The toggle uses isArmed() as read when the PIN result
		        					// arrives, not when the button was pressed.
		        					dev.setArmedFromUI(! dev.isArmed(), pin);
		        				} 
		        			}
		        		});
		        		// A failure to show the dialog is logged and swallowed, so the click still
		        		// ends with the toast below.
		        		try {
		        			pinDlg.show();
		        		} catch (Exception e) {
		        			IHUtils.logWarningWithThrowable(TAG, "Error shoing popup", e);
		        		}
			        } else {
			        	dev.setArmedFromUI(! dev.isArmed());
			        }
		        	// The message is chosen from isArmed() as read at this point, on either path.
		        	String toastMsg = getContext().getString(dev.isArmed() ? StringRes.toast_arm : StringRes.toast_bypass, mDevice.getName());
		        	Toast.makeText(getContext(), toastMsg, Toast.LENGTH_SHORT).show();
		        }
		    });
		} else {
			// Sensors that cannot be armed lose the button, and the spacer takes its place in the
			// layout.
			armButton.setVisibility(View.GONE);
			findViewById(IdRes.armspacer).setVisibility(View.VISIBLE);
		}
		
		
	}
	
	@Override
	public List<DialogItem> getRootMenuItems() {
		List<DialogItem> rootMenuItems = super.getRootMenuItems();
		
		// Acknowledging is offered only while the sensor is both ackable and currently tripped.
		if (((ASecuritySensor) mDevice).isAckable() && ((ASecuritySensor) mDevice).isTripped()) {
			rootMenuItems.add(new TextItem() {
				@Override
				public String getName(Context ctx) {
					return ctx.getString(StringRes.menu_ackalert);
				}
				@Override
				public boolean onClick(IHDevActivity activity, View parentLayout) {
					((ASecuritySensor) mDevice).acknowledgeAlert();
					((ASecuritySensor) mDevice).setTripped(false); // Force to false
					return true;
				}
			});
		}
		
		return rootMenuItems;
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String, String> map = super.getCustomDetails();

        if (((ASecuritySensor) mDevice).isArmable())
            map.put(getResources().getString(StringRes.menu_armed), ((ASecuritySensor) mDevice).isArmed() ? getResources().getString(StringRes.menu_yes) : getResources().getString(StringRes.menu_no));

        // A null last trip shows the unknown string instead of a time.
        Date lastTrip = ((ASecuritySensor) mDevice).getLastTrip();
        String lastTripValue = getResources().getString(StringRes.unknown);
        if (lastTrip != null) {
            // With second resolution and a one-day transition, trips within the last day read as
            // an abbreviated relative span plus time, and older ones as a date and time.
            lastTripValue = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), lastTrip.getTime(),
                    DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
        }
        map.put(getResources().getString(StringRes.menu_lasttrip), lastTripValue);

        return map;
    }
	
	@Override
    public void changeIcons(Bitmap img, int index) {
		ImageView iv = null;
        
		// Index 0 targets the no-trip image and index 2 the trip image; any other index changes
		// nothing.
		if (index == 0) {
			iv = (ImageView) findViewById(IdRes.icon_notrip);
		} else if (index == 2) {
			iv = (ImageView) findViewById(IdRes.icon_trip);
		}
		
		if (iv != null) {
			int newHeight = computeHeight();
			// Resizing to a square happens only for a positive height that differs from the
			// current one, avoiding needless layout passes.
			if (newHeight > 0 && iv.getLayoutParams().height != newHeight) {
				iv.getLayoutParams().height = newHeight;
				iv.getLayoutParams().width = newHeight;
				iv.requestLayout();
			}
			
			iv.setImageBitmap(img);
		}
    }
	
	@Override
	public void changeIcons(int iconIndex) {
		ImageView iv_trip = (ImageView) findViewById(IdRes.icon_trip);
		ImageView iv_notrip = (ImageView) findViewById(IdRes.icon_notrip);
		
		// The second listIcon argument picks the variant: 1 for the tripped view, 0 for the idle
		// one.
		iv_trip.setImageResource(IHMain.listIcon(iconIndex, 1));
		iv_notrip.setImageResource(IHMain.listIcon(iconIndex, 0));
		
		int newHeight = computeHeight();
		// Both views are resized together whenever either one's height is off.
		if (newHeight > 0 && (iv_trip.getLayoutParams().height != newHeight || iv_notrip.getLayoutParams().height != newHeight)) {
			iv_trip.getLayoutParams().height = newHeight;
			iv_trip.getLayoutParams().width = newHeight;
			iv_trip.requestLayout();
			
			iv_notrip.getLayoutParams().height = newHeight;
			iv_notrip.getLayoutParams().width = newHeight;
			iv_notrip.requestLayout();
		}
	}
	
	@Override
	public void changeIcons(String iconUrl) {
		ImageView iv_trip = (ImageView) findViewById(IdRes.icon_trip);
		ImageView iv_notrip = (ImageView) findViewById(IdRes.icon_notrip);
		
		int newHeight = computeHeight();
		
		// A width of 0 lets Picasso keep the aspect ratio. Picasso rejects a resize where both
		// sides are 0, so a non-positive computeHeight() loads without resizing. Both views load
		// the same image.
		if (newHeight > 0) {
			Picasso.with(getContext())
			.load(iconUrl)
			.resize(0, newHeight).into(iv_trip);
			
			Picasso.with(getContext())
			.load(iconUrl)
			.resize(0, newHeight).into(iv_notrip);
		} else {
			Picasso.with(getContext()).load(iconUrl).into(iv_trip);
			Picasso.with(getContext()).load(iconUrl).into(iv_notrip);
		}
		
		if (newHeight > 0 && (iv_trip.getLayoutParams().height != newHeight || iv_notrip.getLayoutParams().height != newHeight)) {
			iv_trip.getLayoutParams().height = newHeight;
			iv_trip.getLayoutParams().width = newHeight;
			iv_trip.requestLayout();
			
			iv_notrip.getLayoutParams().height = newHeight;
			iv_notrip.getLayoutParams().width = newHeight;
			iv_notrip.requestLayout();
		}
	}
}
