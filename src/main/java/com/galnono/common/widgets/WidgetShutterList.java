/*
 * Shows a shutter device as a list row. updateWidget maps the device position to one of three
 * flipper children and a percentage label. setupWidget wires the up, down and stop buttons to the
 * device, and a tap opens a dialog only for shutters with extra capabilities. The three
 * changeIcons variants treat the three position views alike: each gets a square background sized
 * from computeHeight, taken from a bitmap, an icon category or a remote URL. For ZiBase-connected
 * devices an extra menu item toggles inversion, which is kept both on the device and in default
 * shared preferences.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppResources.StringRes;
import com.galnono.common.AppResources.idx;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.menu.CheckableItem;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.common.BgTextView;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.connectors.IHConn_ZiBase;
import com.galnono.common.devices.DevShutter;
import com.squareup.picasso.Picasso;

import java.util.List;

public class WidgetShutterList extends IHWidget {

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_SHUTTER.list;
    }

    public WidgetShutterList(Context context) {
		super(context);
	}
    public WidgetShutterList(Context context, AttributeSet attrs) {
    	super(context, attrs);
	}
    
    @Override
	public void updateWidget() {
    	// The cast assumes this widget is only bound to a DevShutter; any other device type throws
    	// ClassCastException here.
    	DevShutter sh = (DevShutter)mDevice;
        Integer position = sh.getPosition();
		// Display icons
        IHViewFlipper vf = (IHViewFlipper) findViewById(idx.iconswitchershutter);
        if (vf != null) {
	        // Position 0 normally shows child 0 and 100 shows child 2, and an inverted icon swaps
	        // those two ends, so 0 with inversion shows child 2. Null or any other value, such as
	        // 40, falls through to child 1.
	        if (position != null && position == 0) { vf.setDisplayedChild(hasInvertedIcon() ? 2 : 0); }
	        else if (position != null && position == 100) { vf.setDisplayedChild(hasInvertedIcon() ? 0 : 2); }
	        else { vf.setDisplayedChild(1); }
        }

        // The label stays empty unless the shutter can dim, so only dim-capable shutters show a
        // value, such as "40%" for 40 or "N/A" when the position is unknown. The same text goes to
        // all three position views, so whichever child is displayed carries it.
        String value = "";
        if (sh.isDimCapable()) {
	        if (position != null) {
                value = position + "%";
            }
	        else 
	        { 
	        	value = "N/A";
	        }
        }
        ((TextView) findViewById(idx.shutter_position_closed)).setText(value);
        ((TextView) findViewById(idx.shutter_position_dimmed)).setText(value);
        ((TextView) findViewById(idx.shutter_position_opened)).setText(value);
        updateUIElements();
        handleUnknownStatus();
    }
    
    @Override
    public void setupWidget() {
        ((TextView) findViewById(idx.device_name)).setText(mDevice.getName());
        // updateWidget runs before the listeners are attached, so the row shows the current state
        // as soon as it is set up.
        updateWidget();
        
        ((Button)findViewById(idx.buttonUp)).setOnClickListener(new View.OnClickListener() {
            // Up sends position 100 and down sends position 0 through the device's UI path, each
            // followed by a short toast naming the device. The handlers do not touch the icons,
            // which change only when updateWidget runs again.
            @Override
            public void onClick(View v) {
                ((DevShutter)mDevice).setPositionFromUI(100);
                Toast.makeText(getContext(), getContext().getString(StringRes.toast_shutter_opening, mDevice.getName()), Toast.LENGTH_SHORT).show();
            }
        });
        ((Button)findViewById(idx.buttonDown)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DevShutter)mDevice).setPositionFromUI(0);
                Toast.makeText(getContext(), getContext().getString(StringRes.toast_shutter_closing, mDevice.getName()), Toast.LENGTH_SHORT).show();
            }
        });
        
        // The stop button is made visible and wired only for stop-capable shutters; otherwise it
        // keeps the layout's own visibility.
        if (((DevShutter)mDevice).isStopCapable()) {
            Button buttonStop = (Button)findViewById(idx.buttonStop);
            buttonStop.setVisibility(VISIBLE);
            buttonStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DevShutter)mDevice).doStopFromUI();
                    Toast.makeText(getContext(), getContext().getString(StringRes.toast_shutter_stopping, mDevice.getName()), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    
    @Override
	public void onItemClick(IHDevActivity activity) {
		DevShutter sh = (DevShutter)mDevice;
		// Shutters without dim, pulse or stop support ignore taps, since up and down are already
		// on the row.
		if (sh.isDimCapable() || sh.isPulseCapable() || sh.isStopCapable()) {
			new ShutterDialog(activity, (DevShutter) mDevice).show();
		}
	}
	
	@Override
	public void changeIcons(Bitmap bitmap, int nImg) {
		Drawable BitmapDrawable = new BitmapDrawable(getResources(), bitmap);

		TextView view = null;
        
        // nImg picks the view: 0 for closed, 1 for dimmed and 2 for opened. Any other value leaves
        // view null, so the call does nothing.
        if (nImg == 0) {
            view = (TextView) findViewById(idx.shutter_position_closed);
        } 
        else if (nImg == 1) {
            view = (TextView) findViewById(idx.shutter_position_dimmed);
        }
        else if (nImg == 2) {
            view = (TextView) findViewById(idx.shutter_position_opened);
        }
        
        if (view != null) {
        	// Resize
            int wHeight = computeHeight();
            // Resizing happens only when computeHeight gives a positive height that differs from
            // the current one, which avoids an extra layout pass. The width is set to the same
            // value to keep the icon square.
            if (wHeight > 0 && view.getLayoutParams().height != wHeight) {
            	view.getLayoutParams().height = wHeight;
            	view.getLayoutParams().width = wHeight;
            	view.requestLayout();
            }
            view.setBackgroundDrawable(BitmapDrawable);
        }
	}
	
	@Override
	public void changeIcons(int nCat) {
		// Resize
        int wHeight = computeHeight();
        
		// Unlike the bitmap variant, this sizes every view without checking the height. The
		// category slots do not follow view order: closed uses slot 0, dimmed uses slot 2 and
		// opened uses slot 1.
		TextView viewClosed = (TextView) findViewById(idx.shutter_position_closed);
		viewClosed.setBackgroundResource(IHMain.listIcon(nCat, 0));
    	viewClosed.getLayoutParams().height = wHeight;
    	viewClosed.getLayoutParams().width = wHeight;
		viewClosed.requestLayout();

		TextView viewDimmed = (TextView) findViewById(idx.shutter_position_dimmed);
    	viewDimmed.setBackgroundResource(IHMain.listIcon(nCat, 2));
    	viewDimmed.getLayoutParams().height = wHeight;
    	viewDimmed.getLayoutParams().width = wHeight;
		viewDimmed.requestLayout();

		TextView viewOpened = (TextView) findViewById(idx.shutter_position_opened);
		viewOpened.setBackgroundResource(IHMain.listIcon(nCat, 1));
    	viewOpened.getLayoutParams().height = wHeight;
    	viewOpened.getLayoutParams().width = wHeight;
		viewOpened.requestLayout();
	}
	
	@Override
	public void changeIcons(String customIconURL) {
		// Resize
        int wHeight = computeHeight();
		
		BgTextView viewClosed = (BgTextView) findViewById(idx.shutter_position_closed);
        // Each view gets its own Picasso request for the same URL, with a target height of wHeight
        // and a width of 0. The layout is then squared to wHeight in the same way as the other
        // variants.
        Picasso.with(getContext()).load(customIconURL).resize(0, wHeight).into(viewClosed);
        viewClosed.getLayoutParams().height = wHeight;
        viewClosed.getLayoutParams().width = wHeight;
        viewClosed.requestLayout();
        
		BgTextView viewDimmed = (BgTextView) findViewById(idx.shutter_position_dimmed);
        Picasso.with(getContext()).load(customIconURL).resize(0, wHeight).into(viewDimmed);
        viewDimmed.getLayoutParams().height = wHeight;
        viewDimmed.getLayoutParams().width = wHeight;
        viewDimmed.requestLayout();
        
		BgTextView viewOpened = (BgTextView) findViewById(idx.shutter_position_opened);
        Picasso.with(getContext()).load(customIconURL).resize(0, wHeight).into(viewOpened);
        viewOpened.getLayoutParams().height = wHeight;
        viewOpened.getLayoutParams().width = wHeight;
        viewOpened.requestLayout();
	}
	
	@Override
	public List<DialogItem> getConfigurationMenuItems() {
		// Starts from the base class items and can only append to them.
		List<DialogItem> items = super.getConfigurationMenuItems();
		
		// The invert item is offered only when the device exists and its connector is an
		// IHConn_ZiBase; otherwise the base list is returned unchanged.
		if (mDevice != null && mDevice.getConnector() instanceof IHConn_ZiBase) {
			CheckableItem ITEM_INVERT = new CheckableItem() {
				
				@Override
				public String getName(Context c) {
					return c.getString(StringRes.menu_shutterinvert);
				}
				
				@Override
				public boolean onClick(IHDevActivity a, View v) {
		            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
					// The new value is the opposite of the device's current state. It is stored
					// under the unique id plus "_INVERT", so id "12" gives key "12_INVERT". commit
					// writes synchronously before setInverted changes the device.
					boolean newVal = !isChecked(a, v);
					
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(mDevice.getUniqueId()+"_INVERT", newVal);
					editor.commit();

					((DevShutter)mDevice).setInverted(newVal);
					return true;
				}
				
				@Override
				public boolean isChecked(Context ctx, View v) {
					// The checked state comes from the device, not from preferences, so the menu
					// reflects whatever the device currently holds.
					return ((DevShutter)mDevice).isInverted();
				}

			};
			items.add(ITEM_INVERT);
		}
		return items;
	}

}
