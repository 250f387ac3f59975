/*
 * Shows several sensor readings as pages of a vertical pager, one page per entry of the form
 * device unique ID and unit code joined by "##IHSPLIT##". onAttachedToWindow parses the JSON
 * "devs" parameter into mUnits and mDevices, registers the widget as observer of each device
 * found, builds the adapter and applies the name, title and autoswipe parameters. Each page reads
 * its value when it is built. updateWidget calls notifyDataSetChanged, and because getItemPosition
 * returns POSITION_NONE every page is rebuilt with current values. configure writes a new
 * selection back to "devs", and autoswipe advances the pager every 3000 ms through a
 * self-reposting Handler callback.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.UnitSelectionDialog;
import com.galnono.common.common.VerticalViewPager;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.graph.GraphUtils;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconCheckableItem;

import java.util.ArrayList;
import java.util.List;

public class WidgetCompositeSensorSlideDash extends IHDashCompositeWidget implements IWidgetConfigurable {

    /**
     * Key in the widget parameters; only the exact value "true" starts autoswipe on attach, and
     * the menu item writes "true" or "false".
     */
    private static final String PARAM_AUTOSWIPE = "autoswipe";
    private static final String TAG = "IH_WidgetCompositeSensorSlideDash";
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_compo_sensorslide_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_compo_sensorslide_dash_desc;

    /**
     * Created in onAttachedToWindow only once the "devs" parameter parses to a list; updateWidget
     * uses it outside edit mode.
     */
    private MyPagerAdapter adapter;
    private VerticalViewPager myPager;
    /**
     * Holds the colour resolved by the most recently built page.
     */
    private Integer textColor;

    /**
     * A Handler created with no arguments uses the looper of the thread that builds the widget, so
     * swipeViewsRunnable runs on that thread.
     */
    final Handler swipeViewsHandler = new Handler();
    private boolean autoSwipeActived = false;
    /**
     * Entries as "deviceId##IHSPLIT##unitCode"; page i shows entry i and mDevices holds the
     * matching device at the same index.
     */
    private ArrayList<String> mUnits = new ArrayList<>();


	public WidgetCompositeSensorSlideDash(Context context, AttributeSet attrs)
    {
        super(context, attrs);
	}

	@Override
    public void updateWidget()
    {
        if(!isInEditMode()) {
            adapter.notifyDataSetChanged();
        }
	}

    @Override
    protected void onAttachedToWindow() 
    {
    	super.onAttachedToWindow();
    	
    	// Runs before any parameter is read, so the views looked up below already exist when the
    	// pager and title are set.
    	setupWidget();

    	// adapters and params setup
        if(mParams != null) {
            if (mParams.get("devs") != null) {
                ObjectMapper mapper = IHUtils.createJsonMapper();
                List<String> units = null;
                try {
                    units = mapper.readValue(mParams.get("devs"), new TypeReference<List<String>>() {
                    });
                } catch (Exception e) {
                    // On a parse failure units stays null, so the lists and the pager are left
                    // untouched.
                    IHUtils.logWarningWithThrowable(TAG, "Could not read list of composite sw", e);
                }
                if(units != null)
                {
                    mUnits.clear();
                    mDevices.clear();
                    for(String unit : units)
                    {
                        IHMain ihm = ((IHApplication)getContext().getApplicationContext()).getMain();
                        String[] udata = unit.split("##IHSPLIT##");
                        IHDevice dev = ihm.findDeviceFromUniqueID(udata[0]);
                        // Entries whose device cannot be found are dropped from both lists. mUnits
                        // and mDevices are only ever cleared and appended together, so index i refers to the
                        // same entry in each.
                        if(dev != null) {
                            IHUtils.logDebug(TAG, "Adding device to composite : " + dev.getName() + " (unit " + udata[1] + ")");
                            mUnits.add(unit);
                            mDevices.add(dev);
                            dev.addObserver(this);
                        }
                    }
                    // Create swipe layout and fill it
                    adapter = new MyPagerAdapter();

                    myPager = (VerticalViewPager) this.findViewById(AppResources.IdRes.sensorspager);
                    if (myPager != null) {
                        myPager.setAdapter(adapter);
                        myPager.setCurrentItem(0);
                        myPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageSelected(int position) {
                                // Moves the title to the new page's device; changeName leaves it
                                // alone when a fixed "name" parameter exists.
                                changeName(position);
                            }

                            @Override
                            public void onPageScrolled(int arg0, float arg1, int arg2) {
                            }

                            @Override
                            public void onPageScrollStateChanged(int arg0) {
                            }
                        });

                        // Autoswipe is only started when the pager view was found, since the
                        // runnable needs it to move pages.
                        if (mParams.get(PARAM_AUTOSWIPE) != null) {
                            if (mParams.get(PARAM_AUTOSWIPE).equals("true")) {
                                enableAutoSwipe();
                            }
                        }
                    }
                }
            }

            // A stored name overrides the per-page title below.
            if (mParams.get("name") != null)
                mName = mParams.get("name");
        }

    	// Make widget active
        if(hasFocus) {
            onWidFocusGet();
        }

    	// toogle layouts
        if(!isDemoMode && mDevices.size() == 0)
        {
            IHUtils.logWarning(TAG, "No associated device");
            unavailableWidget(AppResources.StringRes.msg_dash_compsensor_devices);
        }

        // Normal layout
        if(isDemoMode())
        {
            // Demo mode swaps the pager for the static demo layout.
            VerticalViewPager pagerList = (VerticalViewPager) this.findViewById(AppResources.IdRes.sensorspager);
            LinearLayout demoLayout = (LinearLayout) this.findViewById(AppResources.IdRes.demolayout);
            if(pagerList != null) {
                pagerList.setVisibility(View.GONE);
                demoLayout.setVisibility(View.VISIBLE);
            }
        }
        
        // name
        TextView t = (TextView) this.findViewById(AppResources.IdRes.device_name);
        if(t !=  null) {
            // Outside demo mode a stored name wins; otherwise the title is the device of the
            // current page, and "Global Sensor" is shown only when no pager exists, because mUnits
            // is never null.
            if((!isDemoMode)&&(mName != null))
                t.setText(mName);
            else {
                // Default title = first unit name
                if(mUnits != null && myPager != null)
                    changeName(myPager.getCurrentItem());
                else
                    t.setText("Global Sensor");
            }
        }

        // Check if need to hide layout
        if(mParams != null)
        {
            if(mParams.get("showname") != null)
            {
                // Any value other than exactly "false" keeps the title visible.
                if(mParams.get("showname").equals("false"))
                {
                    View tn = findViewById(AppResources.IdRes.device_name);
                    if(tn != null)
                        tn.setVisibility(View.GONE);
                }
            }
        }
    
    }


    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> items = super.getConfigurationMenuItems();
        // Adds a checkable item that toggles the autoswipe parameter.
        items.add(new IconCheckableItem() {
            @Override
            public String getName(Context ctx) {
                return ctx.getString(AppResources.StringRes.menu_activatesliding);
            }

            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                boolean isChecked = isChecked(activity, view);
                // Writes the opposite of the stored state: "true" becomes "false", and anything
                // else, including a missing value, becomes "true"; the reload lets the widget pick
                // the new value up.
                setDashWidgetParam(PARAM_AUTOSWIPE, isChecked ? "false" : "true");
                saveAndReloadDashDefs();
                return true;
            }

            @Override
            public boolean isChecked(Context ctx, View view) {
                // The checked state comes from the saved widget definition, not from the running
                // handler, so it shows the persisted setting.
                DashWidgetDef wDef = getDashWidgetDef();
                if (wDef != null) {
                    String val = wDef.params.get(PARAM_AUTOSWIPE);
                    if (val != null && val.equals("true")) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_refresh_black_48dp;
            }
        });
        return items;
    }

    @Override
    public void configure() {
        // A separate copy of the current entries is passed to the dialog as its starting
        // selection, so mUnits is not that list.
        ArrayList<String> units = new ArrayList<>();
        for(String s : mUnits) {
            units.add(s);
        }
        ArrayList<Integer> filters = new ArrayList<Integer>();
        filters.add(14);
        filters.add(20);
        // Only devices of the ADevSensor class are offered for selection.
        UnitSelectionDialog udd = new UnitSelectionDialog(activity, ADevSensor.class, filters, units);
        udd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                UnitSelectionDialog unitSelectionDialog = (UnitSelectionDialog)dialog;
                // A cancelled dialog or a null selection leaves devices, observers and parameters
                // as they were.
                if(unitSelectionDialog.isConfirmed() && unitSelectionDialog.getSelectedItems() != null)
                {
                    // Reset all devices and param list
                    IHMain ihm = ((IHApplication)getContext().getApplicationContext()).getMain();
                    // Undoes the focus count and observer registration of the previous devices
                    // before the lists are replaced.
                    for(IHDevice d : mDevices) {
                        d.getConnector().decreaseFocusCount();
                        d.deleteObserver(WidgetCompositeSensorSlideDash.this);
                    }
                    mUnits.clear();
                    mDevices.clear();
                    // Keeps entries and devices in the same order so their indexes still match for
                    // the pager.
                    for(String s : unitSelectionDialog.getSelectedItems()) {
                        String[] sdata = s.split("##IHSPLIT##");
                        IHDevice d = ihm.findDeviceFromUniqueID(sdata[0]);
                        mUnits.add(s);
                        mDevices.add(d);
                    }
                    // Save devices list in params
                    ObjectMapper mapper = IHUtils.createJsonMapper();
                    try {
                        // Stored as a JSON array of strings, the same shape onAttachedToWindow
                        // reads back; if writing fails the old "devs" value stays, but the reload
                        // still runs.
                        setDashWidgetParam("devs", mapper.writeValueAsString(unitSelectionDialog.getSelectedItems()));
                    } catch (Exception exc) {
                        IHUtils.logWarningWithThrowable(TAG, "Could not write composite list", exc);
                    }
                    saveAndReloadDashDefs();
                }
            }
        });
        udd.show();
    }
    	
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One page per entry; with no entries the pager shows nothing.
            return mUnits.size();
        }

        @Override
        public Object instantiateItem(View collection, final int position) {

            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a fresh view, so the settings below are applied to every page
            // built.
            View view = inflater.inflate(AppResources.LayoutRes.single_sensor, null);
            if (view != null) {
                ImageView valueIcon = (ImageView) view.findViewById(AppResources.IdRes.sensor_icon_1);
                TextView valueLabel = (TextView) view.findViewById(AppResources.IdRes.sensor_value_1);

                // Extract device, unit and value
                String[] data = mUnits.get(position).split("##IHSPLIT##");
                // An entry without a unit part keeps the layout's default icon and text.
                if (data.length >= 2) {
                    // The unit code must be an integer string, or parseInt throws
                    // NumberFormatException.
                    Unit intUnit = new Unit(Integer.parseInt(data[1]));
                    // The device is looked up again by ID rather than taken from mDevices.
                    IHDevice dev = mIHm.findDeviceFromUniqueID(data[0]);
                    if (dev != null && dev instanceof ADevSensor) {
                        final ADevSensor sensor = (ADevSensor) dev;
                        // Set icon
                        if (valueIcon.getTag().toString().equalsIgnoreCase("default")) {
                            valueIcon.setImageResource(intUnit.getDefaultDashboardIcon(sensor));
                            valueIcon.setTag("custom");
                        }
                        // Text color: widget setting, else theme default
                        if (!isDemoMode()) {
                            // The widget's own text colour takes precedence over the current theme
                            // colour.
                            if (getDashWidgetDef() != null && getDashWidgetDef().txtColor != null) {
                                textColor = getDashWidgetDef().txtColor;
                            } else {
                                textColor = mIHm.mCurTheme.getTextColor();
                            }
                            valueLabel.setTextColor(textColor);
                        }
                        // Set value
                        String valueString = sensor.getValueOfUnit(intUnit);
                        // The literal string "null" counts as a missing value; a value "21.5" is
                        // shown as "21.5", a space, then the unit's text, and a missing value as
                        // "??".
                        if (valueString != null && !valueString.equalsIgnoreCase("null"))
                            valueLabel.setText(valueString + " " + sensor.getUnit(intUnit.getCode()).getValue());
                        else
                            valueLabel.setText("??");

                        // Click listener
                        if (!((DashboardActivity) activity).isEditMode()) {
                            view.setOnLongClickListener(new OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    ((DashboardActivity) activity).draggedWidget = WidgetCompositeSensorSlideDash.this;
                                    showPopupMenu();
                                    return true;
                                }
                            });

                            // Graph if possible
                            if (sensor != null && sensor.isGraphable() && sensor.getGraphDimensions() != null && sensor.getGraphDimensions().size() > 0) {
                                // The first graph dimension whose data type equals the page's unit
                                // code gets the click that opens its graph; break stops further
                                // listeners being set.
                                for (GraphDimension dim : sensor.getGraphDimensions()) {
                                    if (dim.getDataType() == intUnit.getCode()) {
                                        view.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                trackWidgetAction();
                                                GraphUtils.startGraphActivity(activity, sensor.getUniqueId(), dim.getDataType(), 0);
                                            }
                                        });
                                        break;
                                    }
                                }
                            }
                        }

                    } else {
                        valueLabel.setText("??");
                    }

                }
                // Tags the page with its position, e.g. "page2".
                view.setTag("page" + position);
                ((VerticalViewPager) collection).addView(view);
            }
            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((VerticalViewPager) collection).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The page object returned by instantiateItem is the view itself.
            return arg0 == ((View) arg1);
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so pages are rebuilt from mUnits after a restore.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            //auto refresh layout
            return POSITION_NONE;
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Observer removal
        if(mDevices != null && mDevices.size() > 0)
            for(IHDevice d : mDevices) {
                d.deleteObserver(this);
                IHUtils.logDebug(TAG, "Removing observer");
            }
        // Auto swipe
        disableAutoSwipe();
    }

    /*
     * Autoswipe functions
     */

    private void enableAutoSwipe()
    {
        if(swipeViewsHandler != null) {
            autoSwipeActived = true;
            // Place the new one after finish
            swipeViewsHandler.removeCallbacks(swipeViewsRunnable);
            swipeViewsHandler.postDelayed(swipeViewsRunnable, 3000);
        }
    }

    private void disableAutoSwipe()
    {
        if(swipeViewsHandler != null) {
            swipeViewsHandler.removeCallbacks(swipeViewsRunnable);
            autoSwipeActived = false;
        }
    }

    /**
     * Runnable
     */

    Runnable swipeViewsRunnable = new Runnable(){
        public void run() {
            // With zero or one entry nothing moves, yet the callback is still rescheduled below.
            if(!isInEditMode() && myPager != null && mUnits != null && mUnits.size() > 1) {
                int nextInd = 0;
                int curInd = myPager.getCurrentItem();
                // Wraps to the first page: with 3 entries, page 0 goes to 1, 1 to 2, and 2 back to
                // 0.
                if(curInd > -1 && curInd < (mUnits.size()-1))
                    nextInd = curInd + 1;
                myPager.setCurrentItem(nextInd, true);
            }
            // Reposts itself every time, so the loop ends only when disableAutoSwipe removes it.
            swipeViewsHandler.postDelayed(this, 3000);
        }
    };

    @Override
    public void enterEditMode(OnTouchListener listener)
    {
        // Stops the automatic and manual paging while widgets are edited; nothing here restarts
        // autoswipe afterwards.
        disableAutoSwipe();
        if(myPager != null)
            myPager.setStopPaging(true);
        super.enterEditMode(listener);
    }

    private void changeName(int position) {
        // Only rewrites the title when no fixed name is stored.
        if (mParams.get("name") == null) {
            TextView t = (TextView) this.findViewById(AppResources.IdRes.device_name);
            if (t != null) {
                String unit = null;
                try {
                    // A position outside mUnits is logged and the title is left unchanged.
                    unit = mUnits.get(position);
                } catch (Exception exc)
                { IHUtils.logErrorWithThrowable(TAG, "No item found for : " + position, exc); }
                if(unit != null) {
                    String[] udata = unit.split("##IHSPLIT##");
                    // The entry's device ID is resolved again and its name becomes the title.
                    ADevSensor dev = (ADevSensor) mIHm.findDeviceFromUniqueID(udata[0]);
                    if (dev != null) {
                        t.setText(dev.getName());
                    }
                }
            }
        }
    }}
