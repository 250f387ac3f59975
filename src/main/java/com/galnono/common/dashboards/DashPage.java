/*
 * Provides the base fragment for a dashboard page. It finds placeholder views whose String tag
 * starts with "widget_", inflates widgets from the page's DashWidgetDefs into them and tracks them
 * by place tag through weak references. It also forwards focus and edit-mode changes to them.
 * onResume creates the widgets once and enters edit mode if the DashboardActivity is in it,
 * onViewStateRestored applies the background, and onStart swaps blocked places for a placeholder
 * layout when unlicensed. In edit mode a touch starts a drag, and each placeholder's drag listener
 * swaps widgets between holders. It keeps createdWidgets and the page definitions in step through
 * the activity. The hosting activity must be a DashboardActivity.
 */
package com.galnono.common.dashboards;

import android.app.Activity;
import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.license.LicenseManager;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.widgets.IHDashWidget;
import com.galnono.common.widgets.IWidgetConfigurable;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Dashboard Page base class.
 */
public abstract class DashPage extends Fragment {
	
	private static final String TAG = "IH_DashPage";
	protected DashDefinition mDashDef;
    /**
     * Weak references so the fragment does not keep views alive after its view is destroyed;
     * entries may therefore read as null.
     */
    private ArrayList<WeakReference<ViewGroup>> placeHolders;
    /**
     * Keyed by placeholder tag; the LinkedHashMap keeps insertion order for the focus and
     * edit-mode loops.
     */
    private HashMap<String,WeakReference<IHDashWidget>> createdWidgets;
	/**
	 * Set once the first widget definition has been processed and never reset, so widgets are
	 * created once per fragment instance; a page with no widget definitions leaves it false and
	 * retries on each resume.
	 */
	private boolean widgetsCreated = false;
	/**
	 * True when the license check fails, evaluated once in the constructor; gates the
	 * blocked-place checks.
	 */
	private boolean isGratos = false;
	/**
	 * Ensures blocked places are replaced only once per instance.
	 */
	private boolean blockedPlacesDone = false;
	/**
	 * Ensures saveScreenshot captures only once per instance.
	 */
	private boolean mScreenshotTaken = false;

    public ArrayList<WeakReference<ViewGroup>> getPlaceHolders() {
        return placeHolders;
    }

    public HashMap<String, WeakReference<IHDashWidget>> getCreatedWidgets() {
        return createdWidgets;
    }

    public void setDashDefinition(DashDefinition dashDef) {
		mDashDef = dashDef;
	}

	public DashDefinition getDashDefinition() {
		return mDashDef;
	}
	
    /**
     * Read by placeWidget so a widget placed while the page is already focused gets onWidFocusGet
     * immediately.
     */
    private boolean hasFocus = false;
    
    public DashPage() {
        super();
        isGratos = !LicenseManager.getInstance().checkLicense();
        placeHolders = new ArrayList<WeakReference<ViewGroup>>();
        createdWidgets = new LinkedHashMap<String,WeakReference<IHDashWidget>>();
    }
    
	/**
	 * Widgets are notified only after creation; widgets placed later get focus through the
	 * hasFocus flag instead.
	 */
	public void onFocusGet() {
        IHUtils.logDebug(TAG, "onFocusGet Page " + (mDashDef != null ? mDashDef.getName() : "null"));
        this.hasFocus = true;
        if (widgetsCreated) {
            for (WeakReference<IHDashWidget> w : createdWidgets.values()) {
                IHDashWidget widget = w.get();
                if (widget != null) {
                    widget.onWidFocusGet();
                }
            }
        }

	}
    
	public void onFocusLost() {
        IHUtils.logDebug(TAG, "onFocusLost Page " + (mDashDef != null ? mDashDef.getName() : "null"));
        this.hasFocus = false;
        if (widgetsCreated) {
            for (WeakReference<IHDashWidget> w : createdWidgets.values()) {
                IHDashWidget widget = w.get();
                if (widget != null) {
                    widget.onWidFocusLost();
                }
            }

        }

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			onFocusGet();
		} else {
			onFocusLost();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs before the edit-mode check so the new widgets also receive the drag listener.
		createWidgets();
        if (((DashboardActivity)this.getActivity()).isEditMode()) {
            enterEditMode();
        }
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
	}

    @Override
	public void onDestroyView()
    {
        super.onDestroyView();

    }

	@Override
	public void onStop()
	{

		super.onStop();
	}


	@Override
	public void onPause() {

		super.onPause();
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public abstract View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Applied here because the fragment's view exists by this point, which getInnerView
		// requires.
		updateBackground();
	}


	/**
	 * Returns the root itself when it is a Picasso Target, otherwise its first child; with no
	 * children, a null view or a failed cast the exception is logged and null is returned.
	 */
	public View getInnerView() {
		try {
			ViewGroup innerView = (ViewGroup) this.getView();
			if (innerView instanceof Target) {
				return innerView;
			}
			else if (innerView.getChildCount() > 0){
				return innerView.getChildAt(0);
			}
		}
		catch (Exception e) {
			IHUtils.logWarningWithThrowable(TAG, "Problem getting inner view", e);
		}
		return null;
	}

	/**
	 * Precedence: an explicit bgColor first, then a background file loaded through Picasso into
	 * the Target view, then the current theme's page colour.
	 */
	public void updateBackground() {

		final View innerView = getInnerView();
		if (this.mDashDef != null && innerView != null) {
			if (this.mDashDef.getBgColor() != null) {
				innerView.setBackgroundColor(this.mDashDef.getBgColor());
			}
			else {
                if (this.mDashDef.getBgFile() != null && !this.mDashDef.getBgFile().equalsIgnoreCase("")) {
					if (innerView instanceof Target) {
						// The image URI is derived from the page id, so bgFile only signals that a
						// custom image exists.
						Uri bgUri = IHUtils.getDashPageBackgroundUri(getActivity(), this.mDashDef.getId());
						((DashboardActivity)getActivity()).mIHm.getDashIconsPicassoDownloader().load(bgUri).into((Target) innerView);
					}
					else {
						IHUtils.logError(TAG, "Error while setting page BG could not find target");
					}
                }
				else {
                    innerView.setBackgroundColor(((DashboardActivity)getActivity()).mIHm.mCurTheme.getPageBackgroundColor());
                }
			}
		}
		else Log.e(TAG, "Unable to set background on DashDefinition null");
	}
    
	@Override
	public void onStart() {
		super.onStart();
		replaceBlockedPlaces();
	}
	
	private void createWidgets() {
		if (!widgetsCreated) {
			if (mDashDef != null) {
                // A definition without an id gets a fresh 48-bit base-32 id and all pages are
                // saved, so the id persists before the widget is placed.
                for (String placeTag : this.mDashDef.getStaticDef().getWidgetDefs().keySet()) {
                    DashWidgetDef widgetDef = this.mDashDef.getStaticDef().getWidgetDefs().get(placeTag);
                    if (widgetDef.id == null || widgetDef.id.equals("")) {
                        SecureRandom random = new SecureRandom();
                        widgetDef.id = new BigInteger(48, random).toString(32);
                    	((DashboardActivity)getActivity()).saveAllPages();
                    }
                    IHUtils.logDebug(TAG, "Page " + widgetDef.id + " - Trying to restore widget on " + placeTag + "...");
                    placeWidget(placeTag, widgetDef);
                    widgetsCreated = true;
                }
			}
		}
	}
	
    /**
     * Base pages block nothing; a subclass can override this, and it matters only when isGratos is
     * true.
     */
    public boolean isPlaceBlocked(String placeTag) {
    	return false;
    }
    
    private void getAllChildren(ArrayList<View> list) {
    	this.getAllChildren(this.getView(), list);
    }

    /**
     * Depth-first walk that adds every view, including the root and each intermediate ViewGroup,
     * before its children.
     */
    private void getAllChildren(View v, ArrayList<View> list) {

    	if (!(v instanceof android.view.ViewGroup)) {
    		list.add(v);
    		return;
    	}

    	ViewGroup vg = (ViewGroup) v;
    	list.add(vg);
    	for (int i = 0; i < vg.getChildCount(); i++) {
    		View child = vg.getChildAt(i);
    		getAllChildren(child, list);
    	}
    }
    
    /**
     * The tree is walked only when the list is empty or force is true; every view carrying a tag
     * must hold a String, and a "widget_" tag must be on a ViewGroup, or the casts throw.
     */
    private void createPlaceList(boolean force) {
        if (placeHolders.size() <= 0 || force) {
            ArrayList<View> allv = new ArrayList<View>();
        	this.getAllChildren(allv);
            for (View v : allv) {
                if (v != null) {
                	String tag = (String)v.getTag();
                    if (tag != null && tag.startsWith("widget_")) {
                        placeHolders.add(new WeakReference<ViewGroup>((ViewGroup)v));
                    }
                }
            }

        }
    }
    
    private void createPlaceList() {
        createPlaceList(false);
    }

	
	/**
	 * Same as addWidget but seeds the params with the device id under "devid"; the definition is
	 * stored, saved and configured only when placement returns a widget.
	 */
	public void addDeviceWidget(String placeTag, Class<?> widgetClass, String deviceId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("devid", deviceId);
		DashWidgetDef def = new DashWidgetDef();
		def.wType = widgetClass.getSimpleName();
		def.params = params;
        if (def.id == null || def.id.equals("")) {
            SecureRandom random = new SecureRandom();
            def.id = new BigInteger(48, random).toString(32);
        }
		IHDashWidget w = this.placeWidget(placeTag, def);
		if (w != null)	{
            AnalyticsTracker.getInstance().trackWidgetAdd(widgetClass.getSimpleName());
			this.mDashDef.getStaticDef().getWidgetDefs().put(placeTag, def);
			((DashboardActivity)getActivity()).saveAllPages();
			if (w instanceof IWidgetConfigurable) {
				((IWidgetConfigurable)w).configure();
			}
		}
	}
	
	/**
	 * On success the new definition is recorded under placeTag, replacing any previous one, all
	 * pages are saved, and configurable widgets open their configuration.
	 */
	public void addWidget(String placeTag, Class<?> widgetClass) {
		HashMap<String, String> params = new HashMap<String, String>();
		DashWidgetDef def = new DashWidgetDef();
		def.wType = widgetClass.getSimpleName();
		def.params = params;
        if (def.id == null || def.id.equals("")) {
            SecureRandom random = new SecureRandom();
            def.id = new BigInteger(48, random).toString(32);
        }
		IHDashWidget w = this.placeWidget(placeTag, def);
		if (w != null) {
            AnalyticsTracker.getInstance().trackWidgetAdd(widgetClass.getSimpleName());
			this.mDashDef.getStaticDef().getWidgetDefs().put(placeTag, def);
			((DashboardActivity)getActivity()).saveAllPages();
			if (w instanceof IWidgetConfigurable) {
				((IWidgetConfigurable)w).configure();
			}
		}	
	}

	/**
	 * Rescans placeholders with force, since the view may have been recreated, then finds the
	 * ViewGroup whose tag equals placeTag. It inflates the widget's layout, initialises it with
	 * the definition and attaches it; null is returned when the place is blocked, missing or the
	 * attach fails.
	 */
	public IHDashWidget placeWidget(String placeTag, DashWidgetDef def) {
		IHDashWidget widget = null;
		if (!isGratos || !isPlaceBlocked(placeTag)) {
            this.createPlaceList(true);
			ViewGroup target = null;

			for (WeakReference<ViewGroup> holder : placeHolders) {
				ViewGroup v = holder.get();
                if (v != null && v.getTag() != null && v.getTag().equals(placeTag)) {
                    target = v;
                    break;
                }
			}

            if (target != null) {
                boolean res = false;
                try {
                    // The widget class must declare a static int WIDGET_LAYOUTRESOURCE, read by
                    // reflection with a null instance, and that layout's root must be an
                    // IHDashWidget.
                    int layoutId = (Integer) def.getWidgetClass().getDeclaredField("WIDGET_LAYOUTRESOURCE").get(null);
                    widget = (IHDashWidget) getActivity().getLayoutInflater().inflate(layoutId, null);

                    widget.initializeParams(def.params, placeTag, def.id);
                    res = placeWidget(placeTag, widget);
                    if (!res) {
                        return null;
                    }
                    else if (hasFocus) {
                        widget.onWidFocusGet();
                    }
                } catch (Exception e) {
                    // A widget that could not be placed is not returned
                    if (!res) {
                        widget = null;
                    }
                    IHUtils.logErrorWithThrowable(TAG, "Error while placinf widget " + def.wType + " at " + placeTag, e);
                    e.printStackTrace();
                }
            }
            else {
                IHUtils.logError(TAG, "Could not find placeholder " + placeTag);
            }
		}
        else {
            IHUtils.logError(TAG, "Widget place is blocked");
        }
		return widget;
	}
	
	/**
	 * Lets each live widget prepare its view before the page is captured.
	 */
	public void preSaveScreenshot() {
		IHUtils.logDebug(TAG, "preSaveScreenshot()");
		for (WeakReference<IHDashWidget> widgetRef : this.createdWidgets.values()) {
			IHDashWidget widget = widgetRef.get();
			if (widget != null) {
				widget.notifyPreScreenshot();
			}
		}
	}

	/**
	 * Captures only once per fragment instance because of mScreenshotTaken.
	 */
	public void saveScreenshot() {
		if (!this.mScreenshotTaken) {
			IHUtils.logDebug(TAG, "Performing screenshot on " + this.getDashDefinition().getName());
			IHUtils.saveDashPageScreenshot(this.getActivity(), this);
			this.mScreenshotTaken = true;
		}
	}
	
	/**
	 * Attaches an already-built widget to the placeholder tagged placeTag and records it in
	 * createdWidgets under that tag; returns true only when a matching placeholder was found.
	 */
	public boolean placeWidget(String placeTag, IHDashWidget widget) {

		boolean success = false;
		if (placeTag != null && widget != null) {
			if (!isGratos || !isPlaceBlocked(placeTag)) {
				if (widget instanceof IHDashWidget) {
					this.createdWidgets.put(placeTag, new WeakReference<IHDashWidget>((IHDashWidget)widget));
				}
                this.createPlaceList();
                ViewGroup target = null;
                for (WeakReference<ViewGroup> holder : this.placeHolders) {
                    ViewGroup v = holder.get();
                    if (v != null && v.getTag() != null && v.getTag().equals(placeTag)) {
                        target = v;
                        break;
                    }
                }
				if (target != null) {
					// Clears any previous widget or blocked-place view so the holder contains only
					// this widget.
					target.removeAllViews();
					target.addView(widget);
					success = true;
					// Widgets added during edit mode join the drag behaviour at once.
					if (((DashboardActivity)this.getActivity()).isEditMode()) {
						widget.enterEditMode(this.touchDragListener);
					}
				}
			}
            else {
                IHUtils.logError(TAG, "Widget place is blocked");
            }
		}
        else {
            IHUtils.logError(TAG, "Bad placeWidget arguments");
        }
		return success;
	}
	
	/**
	 * Runs only for unlicensed use and only once, swapping each blocked holder's contents for the
	 * blocked placeholder layout.
	 */
	private void replaceBlockedPlaces() {
		if (!blockedPlacesDone && isGratos) {
			this.createPlaceList();
			for (WeakReference<ViewGroup> holder : placeHolders) {
				ViewGroup v = holder.get();
				if (this.isPlaceBlocked((String)v.getTag())) {
					v.removeAllViews();
					v.addView(this.getActivity().getLayoutInflater().inflate(AppResources.LayoutRes.blockedplaceholder, null));
				}
			}
			this.blockedPlacesDone = true;
		}
	}


    /**
     * On touch-down the widget starts a drag, carrying itself as local state, which the drop
     * handler reads; the ClipData is empty. It dims to 0.4 alpha, restored on ACTION_DRAG_ENDED.
     */
    private View.OnTouchListener touchDragListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean result = false;
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                view.startDrag(data, shadowBuilder, view, 0);
                view.setAlpha(0.4f);
                result = true;
            }
            return result;
        }
    };


	/**
	 * Undoes enterEditMode: widgets lose the touch listener and regain full opacity, and
	 * placeholders stop accepting drops.
	 */
	public void exitEditMode() {
		for (WeakReference<IHDashWidget> w : this.createdWidgets.values()) {
			IHDashWidget widget = w.get();
			if (widget != null) {
				widget.setOnTouchListener(null);
				widget.setAlpha(1f);
			}
		}
		for (WeakReference<ViewGroup> holderRef: this.placeHolders) {
			ViewGroup holder = holderRef.get();
			if (holder != null) {
                IHUtils.logDebug(TAG, "Removing DragDrop listener on placeholder " + holder.getTag().toString());
				holder.setOnDragListener(null);
			}
		}
	}

	public void enterEditMode() {
		for (WeakReference<IHDashWidget> w : this.createdWidgets.values()) {
			IHDashWidget widget = w.get();
			if (widget != null) {
				widget.enterEditMode(this.touchDragListener);
			}
		}
		this.createPlaceList();

        // Local copy recomputed from the license check, shadowing the field for this method.
        boolean isGratos = !LicenseManager.getInstance().checkLicense();

		for (WeakReference<ViewGroup> holderRef: this.placeHolders) {
			ViewGroup holder = holderRef.get();
			if (holder != null) {
                if (!isGratos || !this.isPlaceBlocked(holder.getTag().toString())) {
                    holder.setOnDragListener(new android.view.View.OnDragListener() {

                        @Override
                        public boolean onDrag(View view, DragEvent event) {
                            // Local state is the widget view passed to startDrag by
                            // touchDragListener.
                            View draggedWidget = (View)event.getLocalState();
                            switch(event.getAction()) {
                                case DragEvent.ACTION_DRAG_STARTED:
                                    break;
                                case DragEvent.ACTION_DRAG_ENTERED:
                                    view.setSelected(true);
                                    break;
                                case DragEvent.ACTION_DRAG_EXITED:
                                    view.setSelected(false);
                                    break;
                                // "oldHolder" is the drop target and "newHolder" the dragged
                                // widget's current parent; their contents are swapped, e.g.
                                // dragging A from widget_2 onto widget_5 holding B leaves A in
                                // widget_5 and B in widget_2.
                                case DragEvent.ACTION_DROP:
                                    IHUtils.logDebug(TAG, "Drag DROP on placeholder " + view.getTag().toString());
                                    if (draggedWidget != null) {
                                        ViewGroup oldHolder = (ViewGroup)view;
                                        ViewGroup newHolder = (ViewGroup)draggedWidget.getParent();
                                        String oldTag = oldHolder.getTag().toString();
                                        String newTag = newHolder.getTag().toString();
                                        DashboardActivity act = (DashboardActivity)getActivity();
                                        WeakReference<IHDashWidget> wRef = createdWidgets.get(oldTag);
                                        IHDashWidget w = null;
                                        if (wRef != null) {
                                            w = wRef.get();
                                        }
                                        IHDashWidget draggedW = (IHDashWidget)draggedWidget;
                                        // Dropping a widget back on its own holder changes
                                        // nothing.
                                        if (w != draggedW) { // Not the same view
                                            if (w != null) {
                                                oldHolder.removeView(w);
                                            }
                                            newHolder.removeView(draggedWidget);
                                            if (w != null) {
                                                newHolder.addView(w);
                                            }
                                            oldHolder.addView(draggedWidget);
                                            WeakReference<IHDashWidget> draggedRef = createdWidgets.get(newTag);
                                            // The source tag's entry is rewritten only if it still
                                            // points to the dragged widget, e.g. when the drag
                                            // started on this page; with an empty target it is
                                            // removed instead.
                                            if (draggedRef != null && draggedRef.get() == draggedW) {
                                                if (w != null) {
                                                    createdWidgets.put(newTag, new WeakReference<IHDashWidget>(w));
                                                } else {
                                                    createdWidgets.remove(newTag);
                                                }
                                            }
                                            createdWidgets.put(oldTag, new WeakReference<IHDashWidget>(draggedW));

                                            // The dragged widget's page is found first because
                                            // that page receives the target's definition under the
                                            // source tag.
                                            DashDefinition draggedPage = act.findPageByWidgetId(draggedW.getDashWidgetId());
                                            DashWidgetDef draggedWDef = act.removeWidgetById(draggedW.getDashWidgetId());
                                            DashWidgetDef newWDef = null;
                                            if (w != null) {
                                                newWDef = act.removeWidgetById(w.getDashWidgetId());
                                            }
                                            // The dragged definition is stored under the drop tag
                                            // on this page, and the displaced one, if any, under
                                            // the source tag on the dragged widget's page, before
                                            // the dashboard is refreshed.
                                            getDashDefinition().getStaticDef().getWidgetDefs().put(oldTag, draggedWDef);
                                            if (w != null) {
                                                draggedPage.getStaticDef().getWidgetDefs().put(newTag, newWDef);
                                            }
                                            act.notifyDataChanged();
                                        }
                                    }
                                    break;
                                case DragEvent.ACTION_DRAG_ENDED:
                                    view.setSelected(false);
                                    if (draggedWidget != null) {
                                        draggedWidget.setAlpha(1f);
                                    }
                                    break;
                            }
                            // Returning true for every event, including ACTION_DRAG_STARTED, keeps
                            // this holder receiving the later events of the drag.
                            return true;
                        }
                    });
                }
			}
		}
	}
		
}
