package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppParameters;
import com.galnono.common.AppResources;
import com.galnono.common.NfcWriteActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevVirtual;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.TextItem;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Class for the list virtual device widget.
 *
 */
public class WidgetVirtualList extends IHWidget {

	/**
	 * @param context
	 * @param attrs
	 */
	public WidgetVirtualList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param context
	 */
	public WidgetVirtualList(Context context) {
		super(context);
	}

	@Override
	public void updateWidget() {

		updateUIElements();

	}

	@Override
	public void setupWidget() {


		// Set the device name
		TextView devName = (TextView) findViewById(AppResources.IdRes.device_name);
		devName.setText(mDevice.getName());
		// Update the value fields for the first time
		updateWidget();

		// Set the button click listener
		final Button valueButton = (Button) findViewById(AppResources.IdRes.virtualButton);

		valueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showVirtualDialog();
			}
		});

	}

	void showVirtualDialog() {

		DevVirtual devVirtual =  (DevVirtual)mDevice;
		// The dialog is attached to the detailed activity held by IHMain, not to this widget's
		// context.
		VirtualDeviceDialog vd = new VirtualDeviceDialog(
				mDevice.getConnector().getIHMain().mDetailedHAActivity, devVirtual);

		// Any exception thrown while showing the dialog is printed and swallowed, so a click never
		// crashes the list.
		try {
			vd.show();
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * Get the menu items of the widget.
	 * @return A list of menu items
	 */
	@Override
	public List<DialogItem> getConfigurationMenuItems() {
		List<DialogItem> rval = super.getConfigurationMenuItems();

		// The NFC tag option is offered only in kiosk mode.
		if (AppParameters.kioskModeEnabled) {
			rval.add(new TextItem() {
				@Override
				public String getName(Context ctx) {
					return ctx.getString(AppResources.StringRes.nfc_configuretag);
				}

				@Override
				public boolean onClick(IHDevActivity ctx, View itemView) {
					Intent newIntent = new Intent(ctx, NfcWriteActivity.class);
					// The tag action is identified by type 1 plus the device unique id.
					newIntent.putExtra("actiontype", 1);
					newIntent.putExtra("actionuid", mDevice.getUniqueId());
					ctx.startActivity(newIntent);
					return true;
				}
			});
		}

		return rval ;
	}

	/**
	 * Updates the custom details
	 */
	@Override
	public LinkedHashMap<String, String> getCustomDetails() {

		LinkedHashMap<String, String> rval = super.getCustomDetails();

		// The last-change entry is added only when a date exists. Otherwise the details omit it.
		Date cDate = mDevice.getLastChanged();
		if (cDate != null) {
			// Format it according to the current time
			CharSequence val = DateUtils.getRelativeDateTimeString(getContext(), cDate.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
			// Relative time with one-second resolution. Changes older than a day switch to a date
			// display.
			rval.put(getResources().getString(AppResources.StringRes.menu_lastchange), String.valueOf(val));
		}
		return rval;
	}

	/**
	 * Shows the virtual device dialog when the item is clicked.
	 */
	@Override
	public void onItemClick(IHDevActivity activity) {
		// Clicking the list item opens the same dialog as the value button.
		showVirtualDialog();
	}

	/*
	 * Change the widget icon from a bitmap. Only index 0 is used.
	 */
	@Override
	public void changeIcons(Bitmap bitmap, int index) {
		// Replace existing icons
		if (index == 0) {

			ImageView iconView = (ImageView) findViewById(AppResources.IdRes.device_icon);
			iconView.setImageBitmap(bitmap);
		}
	}

	/*
	 * Change the widget icon from an icon index.
	 */
	@Override
	public void changeIcons(int iconIdx) {
		ImageView iconView = (ImageView) findViewById(AppResources.IdRes.device_icon);
		// Replace existing icons
		iconView.setImageResource(IHMain.listIcon(iconIdx, 0));
	}

	@Override
	protected int getDefaultIconIdx() {
		return mIHm.mCurIcons.DEV_VIRTUAL.list;
	}
	@Override
	public void changeIcons(String iconUri) {
		ImageView iconView = (ImageView) findViewById(AppResources.IdRes.device_icon);
		// A width of 0 lets Picasso keep the aspect ratio while scaling to the row height.
		Picasso.with(getContext())
				.load(iconUri)
				.resize(0, computeHeight())
				.into(iconView);
	}



}
