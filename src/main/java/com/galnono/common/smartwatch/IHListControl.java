/*
 * Drives the watch screen for the app's device lists. It shows one of ihMain.sw2lists at a time,
 * answers the host's item requests from mListContent, and on an item click opens a detail view
 * chosen by WidgetManager; that view then gets clicks, swipes, sublist requests and back. onResume
 * sets isRunning and starts an async reload, whose callbacks redraw only while isRunning holds;
 * onPause clears it and tears down the detail view. mCurList is the shown index and mCurDetails
 * the open view or null, and several screen actions go to the host as raw intents.
 */
package com.galnono.common.smartwatch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.galnono.common.AppResources;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.smartwatch.detailviews.IHSmartDetailsView;
import com.galnono.common.smartwatch.listviews.IHListItem;
import com.galnono.common.widgets.WidgetManager;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlListItem;
import com.sonyericsson.extras.liveware.extension.util.control.ControlObjectClickEvent;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class IHListControl extends ControlExtension
{
	// Constants
	private static final String TAG = "IH_SW2ListControl";
	private String hostAppPackageName;
	
	private IHMain ihMain = null;
	/**
	 * Items of the list at mCurList, addressed by index; releaseListContent removes each of them
	 * as an observer of its device.
	 */
	private List<IHListItem> mListContent = null;
	/**
	 * Open detail view, or null while the main list is shown; most input handlers branch on this.
	 */
	private IHSmartDetailsView mCurDetails = null;
	/**
	 * Index into ihMain.sw2lists of the list on screen; it is -1 until the first successful
	 * showMainList, so the first call always builds the content.
	 */
	private int mCurList = -1;
	/**
	 * Non-null while a connector reload runs; refreshConnectors does nothing while it is set, and
	 * onPostExecute clears it.
	 */
	private IHAsyncTask<Boolean, Void, ConnectorErrors> refConnTask = null;
	/**
	 * Non-null while a full reload runs, so refreshIHMain ignores repeat calls until onPostExecute
	 * clears it.
	 */
	private IHAsyncTask<Void, Void, ConnectorErrors> refIHMainTask = null;
	/**
	 * Entries for the three menu items; their menuItemId values 0, 1 and 2 match the refresh, next
	 * and previous cases in onMenuItemSelected.
	 */
	private Bundle mMenuItemsIcons[] = new Bundle[3];
	/**
	 * listItemId of the last clicked item, used to scroll back near it after leaving details; it
	 * is 0 until the first click.
	 */
	private int mLastSelectedItem;
	/**
	 * True between onResume and onPause; the async callbacks check it before drawing.
	 */
	private boolean isRunning = false;
	
	IHListControl(final String hostAppPackageName, final Context context, final Handler handler)
	{
		super(context, hostAppPackageName);
		this.hostAppPackageName = hostAppPackageName;
		IHUtils.logWarning(TAG, "hostAppPackageName = " + hostAppPackageName);
		if (handler == null) {
			throw new IllegalArgumentException("handler == null");
		}
		// The application context must be an IHApplication, or this cast throws
		// ClassCastException.
		ihMain = ((IHApplication)mContext.getApplicationContext()).getIHMain();
		mMenuItemsIcons[0] = new Bundle();
		mMenuItemsIcons[0].putInt("menuItemId", 0);
		mMenuItemsIcons[0].putString("menuItemIcon", ExtensionUtils.getUriString(mContext, AppResources.DrawableRes.sw2_menu_refresh));
		mMenuItemsIcons[1] = new Bundle();
		mMenuItemsIcons[1].putInt("menuItemId", 1);
		mMenuItemsIcons[1].putString("menuItemIcon", ExtensionUtils.getUriString(mContext, AppResources.DrawableRes.sw2_right));
		mMenuItemsIcons[2] = new Bundle();
		mMenuItemsIcons[2].putInt("menuItemId", 2);
		mMenuItemsIcons[2].putString("menuItemIcon", ExtensionUtils.getUriString(mContext, AppResources.DrawableRes.sw2_left));
	}

	
	public String getHostAppPackageName() {
		return hostAppPackageName;
	}


	/**
	 * Width in pixels from a dimension resource; the service and IHRegistrationInformation compare
	 * host display sizes against it.
	 */
	public static int getSupportedControlWidth(final Context context)
	{
		return context.getResources().getDimensionPixelSize(AppResources.DimenRes.smart_watch_2_control_width);
	}

	public static int getSupportedControlHeight(final Context context)
	{
		return context.getResources().getDimensionPixelSize(AppResources.DimenRes.smart_watch_2_control_height);
	}

	@Override
	public void onDestroy() {
		IHUtils.logDebug(TAG, "onDestroy");
		// Stops the current list items from observing their devices.
		releaseListContent();
	}

	@Override
	public void onStart() {
		IHUtils.logDebug(TAG, "onStart");
		AnalyticsTracker.getInstance().trackSmartwatchStart();
	}

	@Override
	public void onStop() {
		IHUtils.logDebug(TAG, "onStop");
	}

	@Override
	public void onResume() {
		// Set before any reload starts, so the callback, which checks isRunning, will draw.
		this.isRunning = true;
		setScreenState(2);

		// Reload data if necessary
		if ((!ihMain.shouldReloadIHMain()) && (!ihMain.shouldReloadConnectors())) {
			// Reached only when neither IHMain nor the connectors need a reload, so
			// refreshConnectors(false) normally skips the background work and redraws at once
			// through onRefreshConnectors(null).
			IHUtils.logDebug(TAG, "refreshConnectors requested");
			this.refreshConnectors(false);
		} else {
			// Either reload flag leads here; the background task reloads IHMain and then the
			// connectors.
			IHUtils.logDebug(TAG, "refreshIHMain requested");
			this.refreshIHMain();
		}
		IHUtils.logDebug(TAG, "onResume");
	}
	
	/**
	 * Starts at most one background reload at a time. doInBackground reloads IHMain and then the
	 * connectors, and onPostExecute passes the errors, possibly null, to onRefreshIHMain before
	 * clearing refIHMainTask.
	 */
	public void refreshIHMain() {
		Log.w(TAG, "refreshIHMain starting...");
		if(refIHMainTask == null) {
			refIHMainTask = new IHAsyncTask<Void, Void, ConnectorErrors>() { 
				protected ConnectorErrors doInBackground(Void... tp) {
					// reload app appearance
					ihMain.performIHMainReload();
					// reload connectors
					return ihMain.performConnectorsReload();
				}
				
				protected void onPostExecute(ConnectorErrors errs) {
					if (errs != null) {
						IHUtils.logDebug(TAG, "Calling onRefreshIHMain() " + errs.size());
					} else {
						IHUtils.logDebug(TAG, "Calling onRefreshIHMain() null");
					}
					onRefreshIHMain(errs);
					refIHMainTask = null; 
				}
			};
			refIHMainTask.launch();
		}
	}
	
	/**
	 * Redraws only while running: it reloads the watch list definitions from ihMain, shows list 0
	 * and restarts connector refresh in ihMain.
	 */
	public void onRefreshIHMain(ConnectorErrors errs) {
		if (this.isRunning) {
			// Refresh and recreate appearance	
			IHUtils.logDebug(TAG, "onRefreshIHMain()");
			Sw2Utils.loadSw2Defs(ihMain);
			showMainList();
			ihMain.startRefreshConnectors();
		}
	}
	
	/**
	 * Ignored while a connector task runs. With force or a pending connector reload, it stops
	 * ihMain's connector refresh and reloads in the background, passing force through, then
	 * redraws on completion. Otherwise it redraws at once with null errors.
	 */
	public void refreshConnectors(boolean force) {
		if (refConnTask == null) {
			if ((ihMain.shouldReloadConnectors()) || (force)) {
				ihMain.stopRefreshConnectors();
				refConnTask = new IHAsyncTask<Boolean, Void, ConnectorErrors>() { 
					protected ConnectorErrors doInBackground(Boolean... tp) {
						return ihMain.performConnectorsReload(tp[0].booleanValue());
					}
					
					protected void onPostExecute(ConnectorErrors errs) {
						IHUtils.logDebug(TAG, "Calling onRefreshConnectors()");
						onRefreshConnectors(errs);
						refConnTask = null; 
					}
				};
				// force is boxed here and arrives in doInBackground as tp[0].
				refConnTask.launch(force);			
			} else {
				onRefreshConnectors(null);
			}
		}
	}
	
	/**
	 * The same redraw as onRefreshIHMain; because showMainList() always passes 0, the screen
	 * returns to the first list even if another one was shown.
	 */
	public void onRefreshConnectors(ConnectorErrors errs) {
		if (this.isRunning) {
			IHUtils.logDebug(TAG, "onRefreshConnectors()");
			Sw2Utils.loadSw2Defs(ihMain);
			showMainList();
			ihMain.startRefreshConnectors();
		}
	}

	/**
	 * Exposes the protected setScreenState to other classes.
	 */
	public void ihSetScreenState(int mode) {
		setScreenState(mode);
	}
	
	@Override
	public void onPause() {
		// Cleared first, so reload callbacks that finish after the pause do not draw.
		this.isRunning = false;
		IHUtils.logDebug(TAG, "onPause");
		setScreenState(3);
		ihMain.stopRefreshConnectors();
		// The open detail view stops observing its device and is stopped, so the next resume
		// starts on the main list.
		if (mCurDetails != null) {
			mCurDetails.mDevice.deleteObserver(mCurDetails);
			mCurDetails.stopView();
			mCurDetails = null;
		}
	}

	public void refreshList()
	{
		refreshList(AppResources.IdRes.listView);
	}

	/**
	 * Asks the host to refresh the list shown in the given layout.
	 */
	public void refreshList(final int layoutId) {
		final Intent request = new Intent("com.sonyericsson.extras.aef.control.LIST_REFERESH_REQUEST");
		request.putExtra("layout_reference", layoutId);
		this.sendToHostApp(request);
	}

	public void ihClearDisplay() {
		sendToHostApp(new Intent("com.sonyericsson.extras.aef.control.CLEAR_DISPLAY"));
	}
	
	/**
	 * These public wrappers let other classes reach the base class's protected drawing calls.
	 */
	public void ihShowLayout(final int layoutId, final Bundle[] data) {
		showLayout(layoutId, data);
	}
	
	public void ihSendImage(final int layoutId, final int imageId) {
		sendImage(layoutId, imageId);
	}
	
	public void ihSendListItem(final ControlListItem controlListItem) {
		IHUtils.logDebug(TAG, "Sending list item #" + controlListItem.listItemPosition + " - " + controlListItem.toString());
		sendListItem(controlListItem);
	}
	
	/**
	 * Builds the bundle form of an item. The id and position are added only when they are not -1,
	 * and layout_data only when it is non-empty; for example, an item with position -1 and no
	 * layout data yields a bundle holding just the two layout keys.
	 */
	public Bundle ihGetListItemBundle(final ControlListItem controlListItem) {
        final Bundle listItem = new Bundle();
        listItem.putInt("layout_reference", controlListItem.layoutReference);
        listItem.putInt("data_xml_layout", controlListItem.dataXmlLayout);
        if (controlListItem.listItemId != -1) {
            listItem.putInt("list_item_id", controlListItem.listItemId);
        }
        if (controlListItem.listItemPosition != -1) {
            listItem.putInt("list_item_position", controlListItem.listItemPosition);
        }
        if (controlListItem.layoutData != null && controlListItem.layoutData.length > 0) {
            listItem.putParcelableArray("layout_data", controlListItem.layoutData);
        }
        return listItem;
	}
	
	public void ihSendBitmap(final int layoutId, final Bitmap bmp) {
		// The bitmap is encoded as PNG into a byte array and sent with the layout reference; the
		// buffer starts at 256 bytes and grows as needed.
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
		bmp.compress(Bitmap.CompressFormat.PNG, 100 /* ignored for PNG */, bos);
		final Intent intent = new Intent("com.sonyericsson.extras.aef.control.SEND_IMAGE");
		intent.putExtra("layout_reference", layoutId);
		intent.putExtra("data", bos.toByteArray());
		sendToHostApp(intent);
	}
	
	public void ihSendText(final int layoutId, final String text) {
		final Intent intent = new Intent("com.sonyericsson.extras.aef.control.SEND_TEXT");
		intent.putExtra("layout_reference", layoutId);
		intent.putExtra("text_from extension", text);
		this.sendToHostApp(intent);
	}

	private void showMainList() {
		showMainList(0);
	}
	
	public void ihSendListCount(final int layoutId, final int listCount) {
		ihSendListCount(layoutId, listCount, false);
	}
	
	/**
	 * Tells the host how many items the list has; refresh is sent as the list_referesh_allowed
	 * flag, and showMainList passes true.
	 */
	public void ihSendListCount(final int layoutId, final int listCount, final boolean refresh) {
        final Intent request = new Intent("com.sonyericsson.extras.aef.control.LIST_COUNT");
        request.putExtra("layout_reference", layoutId);
        request.putExtra("list_count", listCount);
        request.putExtra("list_referesh_allowed", refresh);
        sendToHostApp(request); 
	}

	/**
	 * Rebuilds mListContent only when listIndex differs from mCurList, so showing the same list
	 * again reuses its items. It then detaches and stops any detail view, shows the list layout
	 * and, if the list exists, sends the title, arrows and item count. When sw2lists is empty, the
	 * lookup throws and is caught: only the bare layout is shown and mCurList stays unchanged.
	 */
	private void showMainList(int listIndex) {
		IHUtils.logDebug(TAG, "showMainList " + listIndex);
		if ((listIndex != mCurList)) {
			// Listes différentes. Recréation du contenu
			IHUtils.logDebug(TAG, ".. preparing list content");
			this.setupListContent(listIndex);
		}
		if (mCurDetails != null) {
			// Stop a potential previous detail view
			IHUtils.logDebug(TAG, ".. stopping previous detail view");
			mCurDetails.mDevice.deleteObserver(mCurDetails);
			mCurDetails.stopView();
		}
		// Show layout
		IHUtils.logDebug(TAG, ".. showing layout");
		showLayout(AppResources.LayoutRes.smartwatch2_list, null);
		
		Sw2List curList = null;
		try {
			curList = ihMain.sw2lists.get(listIndex);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (curList != null) {
			// Send text to "title"
			IHUtils.logDebug(TAG, "..sending title text");
			ihSendText(AppResources.IdRes.title, curList.name);
			// Arrows
			IHUtils.logDebug(TAG, "..updating arrows");
			// Arrows are blanked at the ends. With three lists, index 0 shows only the right
			// arrow, index 2 only the left, and index 1 both.
			ihSendText(AppResources.IdRes.leftArrow, listIndex == 0 ? "" : getCtx().getString(AppResources.StringRes.leftArrow));
			ihSendText(AppResources.IdRes.rightArrow, listIndex >= ihMain.sw2lists.size()-1 ? "" : getCtx().getString(AppResources.StringRes.rightArrow));
			// Then refresh list
			IHUtils.logDebug(TAG, "..sending list count");
			// After the count, the host requests items one at a time through onRequestListItem.
			ihSendListCount(AppResources.IdRes.listView, (curList != null ? mListContent.size() : 0), true);
			// mCurList changes only after a successful lookup, so a failed lookup forces a rebuild
			// on the next call.
			if (listIndex != mCurList) {
				IHUtils.logDebug(TAG, "..refreshing list");
				mCurList = listIndex;
			}
		}
		// The detail view was stopped above, so the main list now takes the input.
		mCurDetails = null;
	}
	
	@Override
	public void onObjectClick(ControlObjectClickEvent event) {
		// Send click to Details
		if (mCurDetails != null) {
			this.mCurDetails.onObjectClick(event.getLayoutReference(), event.getClickType());
		}
	}
	
	@Override
	public void onKey(final int action, final int keyCode, final long timeStamp) {
		// Key code 7 is back, 8 is options; action 1 is release
		if ((keyCode == 7) && (action == 1)) {
			// A detail view may consume back by returning true from onBackKey. Otherwise the view
			// is detached and the current list is redrawn; with no detail view, back stops the
			// extension.
			vibrateWatch();
			if (mCurDetails != null) {
				// Send back to the view
				if (!mCurDetails.onBackKey()) {
					mCurDetails.mDevice.deleteObserver(mCurDetails);
					showMainList(mCurList);
					if (mLastSelectedItem != -1) {
						// Scrolls to the item just above the last one clicked: last item 5 gives
						// position 4, and item 0 stays at 0.
						this.sendListPosition(AppResources.IdRes.listView, (mLastSelectedItem >= 1 ? mLastSelectedItem-1 : mLastSelectedItem));
					}
				}
			} else {
				// If there is no details view, stop the control !
				this.finishControlExtension();
			}
		} else if ((keyCode == 8) && (action == 1)) {
			// Menu
			if (mCurDetails == null) {
				// Display menu
				showMenu(mMenuItemsIcons);
			}
		}
	}

	/**
	 * Asks the host app to stop this extension, named by the app's package name.
	 */
	private void finishControlExtension() {
		final Intent request = new Intent("com.sonyericsson.extras.aef.control.STOP_REQUEST");
		request.putExtra("aea_package_name", mContext.getPackageName());
		this.sendToHostApp(request);
	}
	
	@Override
	public void onMenuItemSelected(final int menuItemId) {
		IHUtils.logDebug("IH_SW2ExtensionService", "onMenuItemSelected() - menu item " + menuItemId);
		// Menu choices are ignored while a detail view is open.
		if (mCurDetails == null) {
			switch (menuItemId) {
			// Refresh redraws the current list, or list 0 if none has been shown yet, without
			// reloading data; because the index is the same, the items are not rebuilt.
			case 0:
				// Refresh
				showMainList((mCurList >= 0 ? mCurList : 0)); 
				break;
			case 1:
				showNextList();
				break;
			case 2:
				showPrevList();
				break;
			}
		}
	}

	@Override
	public void onTouch(final ControlTouchEvent event) {
		IHUtils.logDebug("IH_SW2ExtensionService", "onTouch() " + event.getAction());
		if (event.getAction() == 2) {
			IHUtils.logDebug("IH_SW2ExtensionService", "Touch release");
		}
	}
	
	/**
	 * Does nothing while details are open or at the first list; a move vibrates first.
	 */
	private void showPrevList() {
		if ((mCurDetails == null) && (mCurList > 0)) {
			vibrateWatch();
			showMainList(mCurList-1);
		} 
	}
	
	private void showNextList() {
		// With three lists, next works only from index 0 or 1.
		if ((mCurDetails == null) && (mCurList < ihMain.sw2lists.size()-1)) {
			vibrateWatch();
			showMainList(mCurList+1);
		}
	}

	@Override
	public void onSwipe(int direction) {
		IHUtils.logDebug("IH_SW2ExtensionService", "onSwipe() " + direction);
		if (mCurDetails == null) {
			// mCurList is -1 until a list has been shown, so swipes do nothing before that.
			if (mCurList >= 0) {
				// Direction 2 is left, 3 is right
				if (direction == 2) {
					showNextList();
				} else if (direction == 3){
					showPrevList();
				}
			}
		} else {
			this.mCurDetails.onSwipe(direction);
		}
	}
	
	@Override
	public void onRequestListItem(final int layoutReference, final int startPosition) {
		// For the main list, the item at startPosition comes from mListContent if it is in range.
		// For the sublist layout, the request goes to the open detail view. Any other request, or
		// a -1 value, is ignored.
		if (layoutReference != -1 && startPosition != -1 && layoutReference == AppResources.IdRes.listView && mListContent != null && startPosition < mListContent.size()) {
			IHListItem item = mListContent.get(startPosition);
			if (item != null) {
				ihSendListItem(item);
			}
		} else if (layoutReference != -1 && startPosition != -1 && layoutReference == AppResources.IdRes.sublistView && mCurDetails != null) {
			mCurDetails.onRequestListItem(layoutReference, startPosition);
		}
	}	

	@Override
	public void onListItemClick(final ControlListItem listItem, final int clickType, final int itemLayoutReference) {
		IHUtils.logDebug("IH_SW2ExtensionService", "Item clicked. Position " + listItem.listItemPosition + ", layoutReference " + itemLayoutReference + ". Type was: " + (clickType == 0 ? "SHORT" : "LONG"));
		if (this.mCurDetails == null) {
			// Get device (by id first)
			IHDevice device;
			try {
				// listItemId indexes the current list's device ids, since setupListContent assigns
				// ids 0, 1, 2 in order; any lookup failure, such as a missing list, ends the click
				// here.
				device = ihMain.findDeviceFromUniqueID(ihMain.sw2lists.get(mCurList).devices.get(listItem.listItemId));
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
			// Déterminer device
			mLastSelectedItem = listItem.listItemId;
			if (device != null) {
				Class detailsView = WidgetManager.getSmartWatchDetailWidget(device);
				if (detailsView != null) {
					try {
						// The detail class is built by reflection and needs a public (IHDevice,
						// IHListControl) constructor; if that fails, the error is printed and the
						// list stays shown.
						IHSmartDetailsView details = (IHSmartDetailsView) detailsView.getConstructor(IHDevice.class, IHListControl.class).newInstance(device, this);
						// The view observes its device until the back key or onPause removes it.
						device.addObserver(details);
						showDetailsView(details); 
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} else {
			// Let the details screen process it
			mCurDetails.onListItemClick(listItem, clickType, itemLayoutReference);
		}
	}
	
	/**
	 * Stops any previous view before starting the new one, then makes the new one current.
	 */
	private void showDetailsView(final IHSmartDetailsView details) {
		vibrateWatch();
		if (mCurDetails != null) {
			mCurDetails.stopView();
		}
		details.startView();
		mCurDetails = details;
	}
	
	/**
	 * Builds one item per device id of the chosen list, with id and position both equal to its
	 * index, so clicks and item requests map back by index. An unknown id still gets an item, with
	 * a null device. With no lists at all, the content is an empty list.
	 */
	private void setupListContent(final int listnum) {
		releaseListContent();
		mListContent = new ArrayList<IHListItem>();
		int itemid = 0;
		if (ihMain.sw2lists.size() > 0) {
			for (String item : ihMain.sw2lists.get(listnum).devices) {
				IHDevice refItem = ihMain.findDeviceFromUniqueID(item);
				if (refItem != null) {
					mListContent.add( createItem(itemid, itemid, refItem.getDefaultDeviceIcon(), refItem.getName(), "", refItem) );
				} else {
					mListContent.add( createItem(itemid, itemid, AppResources.DrawableRes.wid_outlet, getCtx().getString(android.R.string.unknownName), "", null) );
				}
				itemid++;
			}
		}
	}

	/**
	 * The items of the list shown so far stop following their devices.
	 */
	private void releaseListContent() {
		if (mListContent != null) {
			for (IHListItem item : mListContent) {
				// Each item's device is looked up again by deviceId; an item whose device is no
				// longer found is skipped.
				IHDevice dev = ihMain.findDeviceFromUniqueID(item.deviceId);
				if (dev != null) {
					dev.deleteObserver(item);
				}
			}
		}
	}

	/**
	 * Uses the list widget class WidgetManager picks for dev, built by reflection with a public
	 * (IHListControl, int, int, IHDevice) constructor. If there is no class or construction fails,
	 * a plain IHListItem is used.
	 */
	private IHListItem createItem(final int position, final int id, final int icon, final String label1, final String label2, final IHDevice dev) {
		IHListItem item = null;
		Class listWidget = WidgetManager.getSmartWatchListWidget(dev);
		if (listWidget != null) {
			try {
				item = (IHListItem) listWidget.getConstructor(IHListControl.class, int.class, int.class, IHDevice.class).newInstance(this, position, id, dev);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (item == null) {
			item = new IHListItem(this, position, id, dev);
		}
		return item;
	}
	
	public Context getCtx() {
		return mContext;
	}

	/**
	 * A short vibration, used as feedback for back, list changes and opening details.
	 */
	public void vibrateWatch() {
		startVibrator(100, 200, 1);
	}
}
