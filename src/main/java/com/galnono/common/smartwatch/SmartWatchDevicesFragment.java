package com.galnono.common.smartwatch;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.galnono.common.AppResources;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;

import java.util.ArrayList;

/**
 * A list fragment representing a list of SwItems. This fragment also supports
 * activating the item once selected.
 */
public class SmartWatchDevicesFragment extends ListFragment implements AdapterView.OnItemLongClickListener {

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position. Only used on tablets.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	
	private static final String TAG = "IH_SmartWatchDevicesFragment";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position. Only used on tablets.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	private IHMain mIHm;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(int id);
		
		public void onItemLongClick(int id);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(int id) {
		}
		@Override
		public void onItemLongClick(int id) {
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public SmartWatchDevicesFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIHm = ((IHApplication) getActivity()
				.getApplicationContext()).getMain();
		// ArrayAdapter shows each Sw2List through toString, that is its name, and is bound to
		// mIHm.sw2lists itself, so notifyDataChanged must follow any change to that list.
		ArrayAdapter<Sw2List> adapter = new ArrayAdapter<Sw2List>(getActivity(),
				AppResources.LayoutRes.simple_list_item_activated_3, android.R.id.text1, mIHm.sw2lists);
		setListAdapter(adapter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			// A position is restored only if one was saved; onSaveInstanceState skips
			// INVALID_POSITION.
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
		// Registering for the context menu makes a long press open the rename/delete menu built
		// below.
		registerForContextMenu(getListView());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			// The host must implement Callbacks; failing at attach time surfaces this before any
			// click is handled.
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Back to the no-op callbacks so events after detach never reach the old activity.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);
		// The id passed on is the row position, which is the index in mIHm.sw2lists.
		mCallbacks.onItemSelected(position);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		mCallbacks.onItemLongClick(position);
		// Returning true consumes the long click.
		return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// Single choice mode lets the touched row keep the activated state in the two-pane layout.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	private void setActivatedPosition(int position) {
		// INVALID_POSITION unchecks the previously activated row instead of checking row -1.
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	/**
	 * Valid only while the ArrayAdapter set in onCreate is the list adapter.
	 */
	public void notifyDataChanged() {
		((ArrayAdapter<Sw2List>)getListAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo menuLongInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The menu is rebuilt from scratch for each long press.
		menu.clearHeader();
		menu.clear();
		menu.setHeaderTitle(AppResources.StringRes.sw2_listaction);

		// The last list has no rename entry and the first has no delete entry. New lists are
		// inserted before the last one, so these two ends stay in place.
		if (menuLongInfo.position != mIHm.sw2lists.size()-1) {
			menu.add(Menu.NONE, 3, Menu.NONE, getString(AppResources.StringRes.menu_rename));
		}

		if (menuLongInfo.position != 0) {
			menu.add(Menu.NONE, 2, Menu.NONE, getString(AppResources.StringRes.menu_delete));
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean rc = false;

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The position is captured now because the rename OK handler runs later.
		final int position = menuInfo.position;

		// Ids 2 and 3 match the ones added in onCreateContextMenu; any other id returns false.
		// Delete assumes the host is SmartWatchDevicesListActivity.
		switch (item.getItemId()) {
		
		// Delete list
		case 2:
			((SmartWatchDevicesListActivity) getActivity()).removeSw2Item(menuInfo.position);
			rc = true;
			break;
			
		// Rename list
		case 3:
			final ArrayList<Sw2List> sw2lists = mIHm.sw2lists;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(AppResources.StringRes.sw2_renamelist);
			builder.setMessage(AppResources.StringRes.sw2_renamelist_msg);
			// Set an EditText view to get user input 
			final EditText input = new EditText(getActivity());
			input.setText(sw2lists.get(position).name);
			builder.setView(input);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The name is stored exactly as typed, empty text included, then the left list
					// is reloaded and everything is saved.
					sw2lists.get(position).name = input.getText().toString();
					((SmartWatchDevicesListActivity)getActivity()).forceReloadLeftList();
					Sw2Utils.saveSw2Defs(mIHm);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			builder.show();
			rc = true;
		    break;
		}
		return rc;

	}
}
