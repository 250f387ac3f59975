/*
 * Shows a camera device in a list or a group. Hovering the widget opens a popup with a refreshing
 * camera snapshot, the icon setters fill the single device icon, and the configuration menu can
 * make the camera the one shown for its group or, in kiosk mode, start writing an NFC tag for it.
 * The popup and its image live in two fields that are created on hover enter and cleared on hover
 * exit. isChecked reads the group choice from default SharedPreferences under the group's unique
 * id plus "_CAM", while onClick hands binding and clearing to CameraUtils.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.galnono.common.AppParameters;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.NfcWriteActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.camera.CameraUtils;
import com.galnono.common.camera.SnapImageView;
import com.galnono.common.common.HoverPopover;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.groups.GroupedDevicesView;
import com.galnono.common.menu.CheckableItem;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.TextItem;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Widget for a camera device.
 */
public abstract class AWidgetCamera extends IHWidget {
	private static final String TAG = "IH_AWidgetCamera";
	Context ctx = null;

	/**
	 * Non-null only between hover enter and hover exit; its null check stops repeated enter events
	 * from building a second popup.
	 */
	private HoverPopover mFloatingPopup = null;
	private SnapImageView mFloatingImage = null;

	/**
	 * Constructor
	 * @param context Context.
	 * @param attrs Attributes.
	 */
	public AWidgetCamera(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.ctx = context;
	}

	/**
	 * Constructor
	 * @param context Context.
	 */
	public AWidgetCamera(Context context) {
		super(context);
		this.ctx = context;
	}

	@Override
	public void setupWidget() {
	
		// Show a live camera popup while hovering the widget
		this.setOnHoverListener(new OnHoverListener() {	            
	        @Override
	        public boolean onHover(View v, MotionEvent event) {
	        	// The current activity supplies the root layout that hosts the popup.
	        	IHDevActivity act = ((IHApplication) getContext().getApplicationContext()).getIHMain()
						.getCurrentIHDevActivity();
	        	switch (event.getAction()) {
	           case MotionEvent.ACTION_HOVER_MOVE:
	        	   break;
	           case MotionEvent.ACTION_HOVER_ENTER:
	        	   if (mFloatingPopup == null) {
	        		   IHUtils.logDebug(TAG, "Creating hover popup...");
	        		   mFloatingImage = new SnapImageView(getContext());
	        		   mFloatingImage.setCamera((DevCamera)mDevice, false);
					   final View rootView = act.findViewById(AppResources.IdRes.rootLayout);
	        		   int width, height;
	        		   // The popup keeps a 4:3 ratio, from half the root's width in portrait or
	        		   // half its height otherwise: a 1080x1920 root gives 540x405, and a
	        		   // 1920x1080 root gives 720x540.
	        		   if (rootView.getHeight() > rootView.getWidth()) {
		        		   width = rootView.getWidth() / 2;
		        		   height = width * 3 / 4;
	        		   } else {
		        		   height = rootView.getHeight() / 2;
		        		   width = height * 4 / 3;
	        		   }
					   mFloatingPopup = new HoverPopover(getContext(), mFloatingImage);
					   mFloatingPopup.setContentSizeForViewInPopover(new Point(width, height));
					   mFloatingPopup.showPopover((ViewGroup)act.findViewById(AppResources.IdRes.rootLayout),
							   HoverPopover.getViewFrame(v), 15, true);
					   // Snapshot refreshing starts only after the popup is shown, and on exit it
					   // is stopped before the view is removed.
					   mFloatingImage.startRefreshing();
	        	   }
	        	   v.setBackgroundColor(Color.GRAY);
		           break;
	           case MotionEvent.ACTION_HOVER_EXIT:
	        	   v.setBackgroundColor(Color.TRANSPARENT);
	        	   if (mFloatingPopup != null) {
						if (mFloatingImage != null) {
	        				mFloatingImage.stopRefreshing();
	        			}
						ViewGroup popUpRoot = act.findViewById(AppResources.IdRes.rootLayout);
	        		   if (popUpRoot != null) {
						   popUpRoot.removeView(mFloatingPopup);
	        		   }
					   // Both fields are nulled so the next hover enter builds a fresh popup.
					   mFloatingPopup = null;
	        		   mFloatingImage = null;
	        	   }
	        	   break;
            }
				// Returning false leaves the hover event unconsumed for other handlers.
				return false;
	        }
	    });
	}

	@Override
	public void changeIcons(Bitmap img, int status) {
		// Only status 0 updates the icon; other statuses are ignored.
		if (status == 0) {
			ImageView iv = findViewById(AppResources.IdRes.device_icon);
			iv.setImageBitmap(img);
		}
	}

	@Override
	public void changeIcons(int resId) {
		ImageView iv = findViewById(AppResources.IdRes.device_icon);
		iv.setImageResource(IHMain.listIcon(resId, 0));
	}

	@Override
	public void changeIcons(String url) {
		ImageView iv = findViewById(AppResources.IdRes.device_icon);
		// A width of 0 lets Picasso keep the aspect ratio while scaling to computeHeight().
		Picasso.with(getContext()).load(url).resize(0, computeHeight()).into(iv);
	}
	
	@Override
	public List<DialogItem> getConfigurationMenuItems() {
		final List<DialogItem> items = super.getConfigurationMenuItems();
		CheckableItem showinGroup = new CheckableItem() {
			@Override
			public String getName(Context ctx) {
				return ctx.getString(AppResources.StringRes.menu_showasgroup);
			}
			@Override
			public boolean onClick(IHDevActivity ihact, View target) {
				ViewParent widContainer = getParent();
				if (widContainer != null) {
					ViewParent groupView = widContainer.getParent();
					// The item acts only when the widget's grandparent is a GroupedDevicesView;
					// elsewhere the click does nothing but still returns true.
					if (groupView != null && groupView instanceof GroupedDevicesView) {
						GroupedDevicesView gView = (GroupedDevicesView)groupView;
						// When unchecked, the click binds this camera to the group; when checked,
						// it clears the group's camera, so each click toggles.
						if (!isChecked(ihact, target)) {
							CameraUtils.bindDeviceCamera(ihact, gView, (DevCamera)mDevice, true);
						} else {
							CameraUtils.clearDeviceCamera(ihact, gView);
						}
					}
				}
				return true;
			}
			@Override
			public boolean isChecked(Context ctx, View target) {
				boolean checked = false;
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
				ViewParent widContainer = getParent();
				if (widContainer != null) {
					ViewParent groupView = widContainer.getParent();
					if (groupView != null && groupView instanceof GroupedDevicesView) {
						String prefid = ((GroupedDevicesView)groupView).getGroup().getUniqueId() + "_CAM";
						String defkey = sp.getString(prefid, null);
						// Checked when the stored unique id matches this device's, ignoring case;
						// outside a group it stays false.
						if (defkey != null && defkey.equalsIgnoreCase(mDevice.getUniqueId())) {
							checked = true;
						}
					}
				}
				return checked;
			}
		};
		items.add(showinGroup);

		// The NFC entry is offered only when kiosk mode is enabled.
		if (AppParameters.kioskModeEnabled) {
			TextItem writeNfc = new TextItem() {
				@Override
				public String getName(Context ctx) {
					return ctx.getString(AppResources.StringRes.nfc_configuretag);
				}

				@Override
				public boolean onClick(IHDevActivity ihact, View target) {
					// Launch NFC configuration activity.
					Intent intent = new Intent(ihact, NfcWriteActivity.class);
					// The tag action is passed as type 2 together with this device's unique id.
					intent.putExtra("actiontype", 2);
					intent.putExtra("actionuid", mDevice.getUniqueId());
					ihact.startActivity(intent);
					return true;
				}
			};
			items.add(writeNfc);
		}
		return items;
	}
}
