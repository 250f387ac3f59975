package com.galnono.common.smartwatch.detailviews;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.smartwatch.IHListControl;
import com.sonyericsson.extras.liveware.extension.util.control.ControlListItem;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Base simple class that represents a detailed view that can be displayed once a plugin is selected.
 * 
 */
public abstract class IHSmartDetailsView implements Observer {
	
	private static final String TAG = "IH_IHSmartDetailsView";
	protected IHListControl mExtension = null;
	public IHDevice mDevice = null;
	/**
	 * Delivers device notifications to updateView on this handler's thread.
	 */
	UpdateHandler mUpdateHandler;

	// Used during selection.
	private ArrayList<ControlListItem> mListContent = null;
	private ArrayList<String> mListIds = null;
	private boolean mSelectionMode = false;
	
	public IHSmartDetailsView(IHDevice pDevice, IHListControl pExtension) {
		mExtension = pExtension;
		mDevice = pDevice;
		// A no-argument Handler binds to the current thread's Looper, so the view must be built on
		// a thread that has one.
		mUpdateHandler = new UpdateHandler(this);
	}
	
	/**
	 * Implement this method if you want something to be executed once the view is activated.
	 */
	public void startView() {
		AnalyticsTracker.getInstance().trackSmartwatchViewDetails(mDevice);
	}

	/**
	 * Called when the view is destroyed.
	 */
	public abstract void stopView();
	
	/**
	 * When an object is clicked by the user.
	 */
	public boolean onObjectClick(int layoutReference, int clickType) {
		return false;
	}
	
	/**
	 * When the user swipes the screen. Return true if handled, default implementation returns false.
	 */
	public boolean onSwipe(int direction) {
		return false;
	}
	
	/**
	 * Update the view. This will be called when data on this device or any other needs to be refreshed on the screen.
	 */
	public void updateView() {}
	
	/**
	 * Handle messages.
	 */
	protected void handleMessage(Message msg) {
		updateView();
	}
	
	/**
	 * Interface with the device(s). Notified when the device calls this method.
	 */
	@Override
	public void update(Observable observable, Object data) {
        // update() may arrive on any thread; posting an empty message moves the refresh onto the
        // handler's thread. It carries no data because handleMessage only calls updateView.
        Message msg = new Message();
        mUpdateHandler.sendMessage(msg);
	}
	
	/**
	 * Show a list as a change action type-selection, upon onListItemClick() the
	 * list will be destroyed again and the startView() method will be triggered.
	 */
	protected void makeListSelection(final String header, final ArrayList<Sw2DetailSelectItem> items) {
		                                   	
		// Both lists are rebuilt on each selection; a row's position is its index in mListIds.
		mListContent = new ArrayList<ControlListItem>();
		mListIds = new ArrayList<String>();
		mSelectionMode = true;
		int id = 0;
		for (final Sw2DetailSelectItem item : items) {
			mListIds.add(item.id);
			// The item's icon goes in as iconUri and is decoded as a file path.
			if (item.icon != null)
				mListContent.add(createItem(id, id, item.name, null, item.icon));
			else
				mListContent.add(createItem(id, id, item.name, null, null));
			id++;
		}
		
		mExtension.ihShowLayout(AppResources.LayoutRes.smartwatch2_sublist, null);
        mExtension.ihSendListCount(AppResources.IdRes.sublistView, mListContent.size());
        mExtension.ihSendText(AppResources.IdRes.title, header);
	}
	
	/**
	 * Request of the list.
	 */
	public void onRequestListItem(final int layoutReference, final int listItemPosition) {
		// A value of -1 for either argument is ignored.
		if (layoutReference == -1 || listItemPosition == -1) return;
		// Requests for other views or positions past the list end are ignored.
		if (layoutReference == AppResources.IdRes.sublistView && mListContent != null && listItemPosition < mListContent.size()) {
			ControlListItem item = mListContent.get(listItemPosition);
			if (item != null) {
				mExtension.ihSendListItem(item);
			}
		}
	}

	/**
	 * On click in the sub-list.
	 */
	public void onListItemClick(final ControlListItem listItem, final int clickType, final int itemLayoutReference) {
		
		if (mListIds != null && listItem != null) {
			// listItemPosition indexes mListIds because createItem set each position to its index.
			String id = mListIds.get(listItem.listItemPosition);
			if (id != null) {
				mExtension.vibrateWatch();
				onSubListSelection(id);
			}
		}
		// Selection state is cleared whether or not an id matched, then startView redraws the
		// detail layout.
		mSelectionMode = false;
		if (mListContent != null) {
			mListContent.clear();
			mListContent = null;
		}
		if (mListIds != null) {
			mListIds.clear();
			mListIds = null;
		}
		startView();
	}
	
	public void onSubListSelection(String id) {};
	
	private ControlListItem createItem(int position, int id, String name, String icon, String iconUri) {
		ControlListItem item = new ControlListItem();
		item.listItemId = id;
		item.listItemPosition = position;
		item.layoutReference = AppResources.IdRes.sublistView;
		item.dataXmlLayout = AppResources.LayoutRes.smartwatch2_listitem_simple;
		// The array has two slots only when an icon path is given; if decoding fails, slot 1 stays
		// null.
		item.layoutData = new Bundle[(iconUri != null ? 2 : 1)];
		// Title
	    Bundle bundle = new Bundle();
		bundle.putInt("layout_reference", AppResources.IdRes.notificationHeader);
		bundle.putString("text_from extension", name);
		item.layoutData[0] = bundle;
		if (iconUri != null) {
			try {
			    // The icon is downsampled toward 32x32 before being compressed to PNG.
			    Bitmap bmp = decodeSampledBitmapFromFile(iconUri, 32, 32);
			    ByteArrayOutputStream stream = new ByteArrayOutputStream();
			    // Compress it.
			    bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
			    byte[] data = stream.toByteArray();
			    IHUtils.logDebug(TAG, "Decoded bitmap is " + data.length + " bytes");
				bundle = new Bundle();
				bundle.putInt("layout_reference", AppResources.IdRes.notificationIcon);
				bundle.putByteArray("data", data);
				item.layoutData[1] = bundle;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return item;
	}
	
	/**
	 * Handle back key. Make sure you call the parent method first if you override this.
	 * @return true if action handled, false otherwise.
	 */
	public boolean onBackKey() {
		// Back during a selection returns to the detail view without choosing; the lists are
		// replaced on the next makeListSelection.
		if (mSelectionMode) {
			mSelectionMode = false;
			startView();
			return true;
		}
		else {
			return false;
		}
	}
	
    private static class UpdateHandler extends Handler {
        /**
         * Held weakly so a pending message does not keep a discarded view alive; once it is
         * collected, messages are dropped.
         */
        private final WeakReference<Object> mView; 

        UpdateHandler(IHSmartDetailsView base)  {
            mView = new WeakReference<Object>(base); 
        }

        @Override
        public void handleMessage(Message msg) {
            Object base = mView.get();
            if(base != null) {
                ((IHSmartDetailsView)base).handleMessage(msg);
            }
        }
    }
    
	public abstract int getLayoutId();
    
	/**
	 * id is passed to onSubListSelection, name is the row text, and icon is an optional image file
	 * path.
	 */
	public class Sw2DetailSelectItem {
		public String id;
		public String name;
		public String icon;
		public Sw2DetailSelectItem(String id, String name) {
			this(id, name, null);
		}
		public Sw2DetailSelectItem(String id, String name, String icon) {
			this.id = id;
			this.name = name;
			this.icon = icon;
		}
	}

	private static int calculateInSampleSize(
	        BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // Images already within the requested size keep a sample size of 1.
	    if (height > reqHeight || width > reqWidth) {

	        // Each ratio is rounded and the smaller one is used, e.g. 100x60 for 32x32 gives
	        // round(3.125)=3 and round(1.875)=2, so 2 is used.
	        final int halfHeight = Math.round((float)height / (float)reqHeight);
	        final int halfWidth = Math.round((float)width / (float)reqWidth);

	        // Choose the smallest ratio as inSampleSize value.
	        inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
	    }

	    return inSampleSize;
	}
	
	private static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {

	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // This pass reads only the dimensions into options, without allocating pixels.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath, options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(filePath, options);
	}
}
