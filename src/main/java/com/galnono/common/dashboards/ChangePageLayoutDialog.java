/*
 * Lets the user switch the current dashboard page to another layout. Each entry of
 * DashPageLayouts.layouts is shown with a preview. Clicking an entry reads the class's static
 * PAGE_IFE flag. If the app is licensed or the flag is true, the class's simple name is written
 * into the page's static definition and the pages are reloaded. Otherwise a lite-version dialog is
 * shown. The dialog is dismissed in both cases. The licensed flag set in onCreate is read both by
 * the click handler and by the adapter's row text.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnono.common.DashPageLayouts;
import com.galnono.common.IHUtils;
import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.common.AspectLockedFrameLayout;
import com.galnono.common.common.LiteVersionDialog;
import com.galnono.common.license.LicenseManager;

import java.util.ArrayList;

/**
 * Dialog class for choosing layout of a pre-existing dashboard page.
 *
 */
public class ChangePageLayoutDialog        extends android.support.v7.app.AlertDialog
{
	private DashboardActivity activity = null;
	private int selectedLayout = -1;
	private EditText nameEdit;
	private PageLayoutAdapter pageAdapter; 
	/**
	 * Set once in onCreate, before the adapter is built, because getView reads it for every row.
	 */
	private boolean licensed = false;
	
	/**
	 * Dialog constructor.
	 * @param activity The DashboardActivity we're hooked up to.
	 */
	public ChangePageLayoutDialog(DashboardActivity activity) 
    {
		super(activity);
		this.activity = activity;
    }
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setCancelable(false);
		
		// Title, icon and button.
		setTitle(activity.getString(StringRes.dash_changetype));
		setIcon(DrawableRes.ic_dashboard_black_48dp);

		// Must run before the adapter is created, so the first rows are already marked correctly
		// for unlicensed users.
		licensed = LicenseManager.getInstance().checkLicense();

		setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		
		// Count open popups.
		setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				activity.incrementPopups();
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activity.decrementPopups();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				activity.decrementPopups();
			}
		});
		
		// Init layout.
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewHierarchy = layoutInflater.inflate(LayoutRes.dialog_dashpagechooser, null);
		
		// Need to hide name part from hierarchy.
		int margins = (int) IHUtils.dpToPx(getContext(), 10);
		// Uses a 10 dp margin on the left, top and right and none at the bottom.
		setView(viewHierarchy, margins, margins, margins, 0);
		// The shared layout has a page-name section; it is hidden because this dialog changes only
		// the layout of an existing page.
		viewHierarchy.findViewById(IdRes.pagenamecontainer).setVisibility(View.GONE);
		
		super.onCreate(savedInstanceState);
		
		nameEdit = (EditText)findViewById(IdRes.edit_pagetitle);
		// The hidden name field still gets a default, for example "Page 3" when the activity holds
		// three pages.
		nameEdit.setText("Page " +activity.getPages().size());

		final ListView listView = (ListView) findViewById(IdRes.listView1);
		pageAdapter = new PageLayoutAdapter(activity);
		listView.setAdapter(pageAdapter); 

		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				IHUtils.logDebug("IH_ChangeDashPageLayoutDialog", "Selected dash layout " + arg2);
				
				// Track page type.
				AnalyticsTracker.getInstance().trackPageType();
	            selectedLayout = arg2;
	            // A list position is also the index into DashPageLayouts.layouts, because getCount
	            // and getView read the same list.
	            Class<?> layoutClass = DashPageLayouts.layouts.get(selectedLayout);
	            boolean p = false;
				// If the flag cannot be read, p stays false, so only licensed users can apply that
				// layout.
				try { p = (Boolean) layoutClass.getDeclaredField("PAGE_IFE").get(null); } 
				catch (Exception e1) { e1.printStackTrace(); }
	            if(licensed || p) {
					DashPage page = activity.getCurrentPage();
					if(page != null && layoutClass != null) {
						DashDefinition def = page.getDashDefinition();
						if(def != null) {
							DashStaticDef sdef = def.getStaticDef();
							if(sdef != null) {
								// The layout is stored by simple class name, and only when the
								// page, its definition and its static definition all exist.
								// reloadPages then rebuilds the pages so the change takes effect.
								sdef.cls = layoutClass.getSimpleName();
								activity.reloadPages();
							}
						}
					}
	            } else {
					// Without a license, a layout whose flag is false only shows this notice; the
					// page is left unchanged.
					new LiteVersionDialog(getContext(), StringRes.liteversion_pagetype).show();	            	
	            }
	            // The dialog closes whether or not the layout was applied.
	            dismiss();
			}			
		});
	}

	
    public class PageLayoutAdapter 	extends BaseAdapter
    {
		private Point screenSize = new Point();
		private SparseArray<View> viewCache;
		
    	public PageLayoutAdapter(Context context)
    	{
    		viewCache = new SparseArray<View>();
			// Get metrics.
			android.view.WindowManager wm = (android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			android.view.Display display = wm.getDefaultDisplay();
		    display.getSize(screenSize);
    	}
    	
		@Override
		public int getCount() 
		{
			return DashPageLayouts.layouts.size();
		}

		@Override
		public Object getItem(int arg0) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}
		
		/**
		 * Searches depth first. Each child's subtree is searched before the child's own tag is
		 * checked, so matching descendants come before their ancestors in the result.
		 */
		private ArrayList<View> findViewsByTag(ViewGroup root, String tag) 
		{
		    ArrayList<View> views = new ArrayList<View>();
		    final int childCount = root.getChildCount();
		    for (int i = 0; i < childCount; i++) {
		        final View child = root.getChildAt(i);
		        if (child instanceof ViewGroup) {
		          views.addAll(findViewsByTag((ViewGroup) child, tag));
		        }

		        final Object tagObj = child.getTag();
		        if (tagObj != null && tagObj.equals(tag)) {
		          views.add(child);
		        }

		    }
		    return views;
		}		
		
		@Override
		public View getView(final int position, View view, ViewGroup parent) 
		{
			// For fancy caching effects.
			if(view == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				view = inflater.inflate(LayoutRes.dashpage_listitem, null);
			} else {
				int index = viewCache.indexOfValue(view);
				if(index >= 0) viewCache.removeAt(index);
			}
			// Each row gets a fixed height of the screen height divided by 3.5.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) Math.round((screenSize.y / 3.5)));
			view.setLayoutParams(lp);
			viewCache.put(position, view);			
			
			// Populate page. First, clear layout.
			AspectLockedFrameLayout layout = (AspectLockedFrameLayout) view.findViewById(IdRes.alfl);
			layout.removeAllViews();
			
			Resources resources = activity.getResources();
			try {
				// Add "page" as a view
				int layoutId = (Integer) DashPageLayouts.layouts.get(position).getDeclaredField("PAGE_LAYOUTRESOURCE").get(null);
				boolean lp2 = (Boolean) DashPageLayouts.layouts.get(position).getDeclaredField("PAGE_IFE").get(null);
    			View pageView = activity.getLayoutInflater().inflate(layoutId, null);
    			// Views tagged "spacer" in the preview are made non-clickable, so taps on them are
    			// not consumed there.
    			ArrayList<View> spacers = findViewsByTag((ViewGroup) pageView, "spacer");
    			for(View spacer : spacers) {
    				spacer.setClickable(false);
    			}
    			
    			// The preview follows the current orientation: 4:3 in landscape and 3:4 in
    			// portrait.
    			boolean isLandscape = (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    			if(isLandscape) {
        			layout.setAspectRatio(1.3333);    				
    			} else {
        			layout.setAspectRatio(3.0 / 4.0);    				
    			}
    			
    			pageView.setBackgroundResource(DrawableRes.square_border);
    			layout.addView(pageView);

    			// Fill in description
    			TextView desc = (TextView)view.findViewById(IdRes.text1);
				int resourceId = (Integer) DashPageLayouts.layouts.get(position).getDeclaredField("PAGE_DESCRESOURCE").get(null);
				String text = resources.getString(resourceId);
				// Unlicensed users see the dash_limited text appended to every layout whose
				// PAGE_IFE flag is false.
				if(!licensed && !lp2) { 
					text = text + resources.getString(StringRes.dash_limited); 
				}
				desc.setText(Html.fromHtml(text));
				
			} catch (Exception e) {
				e.printStackTrace();
			} 

			return view;
		}    	
    }
}
