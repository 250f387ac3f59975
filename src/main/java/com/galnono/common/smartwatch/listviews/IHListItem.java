package com.galnono.common.smartwatch.listviews;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.galnono.common.AppResources;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.control.ControlListItem;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * List item for ListControl container.
 *
 */
public class IHListItem extends ControlListItem implements Observer {

	/**
	 * Control that created the item; its context is used for strings and icon URIs, and it sends
	 * the item to the watch.
	 */
	public IHListControl mControl;
	protected IHDevice mDevice = null;
	protected SparseArray<String> mlayData;
	/**
	 * Created on the thread that builds the item, so device updates from any thread are replayed
	 * there.
	 */
	private UpdateHandler mUpdateHandler = new UpdateHandler(this);
	
	public String deviceId;
	
	
	/**
	 * Constructor.
	 * @param control Control that created item.
	 * @param listItemPosition Position within list.
	 * @param listItemId Id of list.
	 */
	public IHListItem(IHListControl control, int listItemPosition, int listItemId, IHDevice dev) {
		mControl = control;
		mlayData = new SparseArray<String>();
		mDevice = dev;
		this.listItemId = listItemId;
		this.listItemPosition = listItemPosition;
		this.layoutReference = AppResources.IdRes.listView;
		deviceId = "";
		// Calls the overridable getLayoutId(), so the subclass choice of layout is applied here.
		this.dataXmlLayout = getLayoutId();
		
		if (mDevice != null) {
			dev.addObserver(this);
			deviceId = dev.getUniqueId();
		}
		
		// The header falls back to the platform "unknown name" string when no device is given.
		mlayData.put(AppResources.IdRes.notificationHeader, mDevice != null ? dev.getName() : control.getCtx().getString(android.R.string.unknownName));
		// This runs the subclass updateWidget() before the subclass constructor body. With send
		// false it only builds layoutData and sends nothing.
		updateWidget(false);
	}

	
	/**
	 * Called when the data has been changed. Updates the data being sent to the 
	 * smartwatch.
	 */
	protected void updateLayoutData() {
		updateLayoutData(false);
	}
	
	/**
	 * Called when the data has been changed. Updates the data being sent to the 
	 * smartwatch.
	 * @param send Does the widget must be sent to Smart watch ?
	 */
	protected void updateLayoutData(boolean send) {
		// One bundle per text entry plus a last one for the icon. With header and body set there
		// are three bundles, and the icon is at index 2.
		layoutData = new Bundle[mlayData.size() + 1];
		for (int i = 0; i < mlayData.size(); i++) {
			int key = mlayData.keyAt(i);
			Bundle b = new Bundle();
			b.putInt("layout_reference", key);
	    	b.putString("text_from extension", mlayData.get(key));
	    	layoutData[i] = b;
		}
		Bundle iconData = new Bundle();
        iconData.putInt("layout_reference", AppResources.IdRes.notificationIcon);
        iconData.putString("data_uri", ExtensionUtils.getUriString(mControl.getCtx(), getIconId()));
        layoutData[mlayData.size()] = iconData;
		if (send)
			mControl.ihSendListItem(this);
	}
	
	
	// Observer
	@Override
	public void update(Observable observable, Object data) {
		// The message carries no data; it only triggers a rebuild on the handler thread.
		Message m = new Message();
		mUpdateHandler.sendMessage(m);
	}
	
	/**
	 * Rebuilds the bundles but does not send them to the watch.
	 */
	protected void handleMessage(Message m) {
		updateWidget(false);
	}
	
	
	/**
	 * Update layout data for widget.
	 * @param send Does the widget must be sent to Smart watch ?
	 */
	public void updateWidget(boolean send) {
		updateLayoutData(send);
	}
	
	
	/**
	 * Get layout ID to render item.
	 */
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_listitem_simple;
	}
	
	
	/**
	 * Get icon ID used to render item.
	 */
	public int getIconId() {
		return AppResources.DrawableRes.wid_outlet;
	}
		
	
	@Override
	public String toString() {
		if (mDevice != null)
			return "SWListItem-" + mDevice.getName();
		return "SWListItem-UNKNOWN";
	}
	
	/**
	 * Static internal class used for ListItem update.
	 *
	 */
	private static class UpdateHandler extends Handler {
		/**
		 * A weak reference, so a queued message does not keep a dropped item alive.
		 */
		private final WeakReference<Object> mItem;
		UpdateHandler(IHListItem item) {
			mItem = new WeakReference<Object>(item);
		}
		@Override
		public void handleMessage(Message msg) {
			Object item = mItem.get();
			// If the item was already collected, the message is dropped.
			if (item != null) {
				((IHListItem)item).handleMessage(msg);
			}
		}
	}
}
