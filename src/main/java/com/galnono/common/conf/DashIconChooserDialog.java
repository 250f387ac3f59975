/*
 * A dialog for choosing a dashboard widget's icon. The constructor copies and sorts the keys of
 * IHMain.defaultDashIcons. onCreate adds three buttons: close, gallery (which starts
 * CustomIconSelectorActivity) and reset. It then fills a GridView through IconAdapter, where each
 * cell is a flipper that cycles through the variants of one icon. A cell click applies the icon to
 * widgets that implement ICustomizableIcon. The checkbox toggles icon inversion. Changes are
 * stored through DashboardActivity.
 */
package com.galnono.common.conf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import com.galnono.common.AppResources.DimenRes;
import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.widgets.ICustomizableIcon;
import com.galnono.common.widgets.IHDashWidget;

import java.util.ArrayList;
import java.util.Collections;

public class DashIconChooserDialog extends BaseDialog {
    /**
     * Its DashWidgetDef is what DashboardActivity updates with the chosen icon and the invert
     * flag.
     */
    private IHDashWidget widget = null;
    private ArrayList<Integer> iconIds;

    public DashIconChooserDialog(DashboardActivity context, IHDashWidget widget) {
        super(context);
        this.widget = widget;

        // Copy icon IDs to display
        iconIds = new ArrayList<>(IHMain.defaultDashIcons.keySet());
        // keySet order depends on the map, so sorting fixes the order of grid cells; index i of
        // this list is the key shown in cell i.
        Collections.sort(iconIds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setIcon(DrawableRes.ic_image_black_48dp);
        setCancelable(false);
        setTitle(StringRes.menu_chooseicon);
        // System.gc() requests a collection once the dialog, with its flipping image views, has
        // been dismissed.
        setButton(BUTTON_POSITIVE, activity.getResources().getString(StringRes.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int b) {
                dialog.dismiss();
                System.gc();
            }
        });
        // This button does not dismiss the dialog itself. The result comes back to the activity's
        // onActivityResult with request code 1761, and widgetId tells the selector which widget to
        // change.
        setButton(BUTTON_NEGATIVE, activity.getResources().getString(StringRes.button_pickgallery), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int b) {
                IHUtils.logDebug("IH_DashIconChooserDialog", "Starting custom image icon chooser");
                Intent intent = new Intent(activity, CustomIconSelectorActivity.class);
                intent.putExtra("widgetId", widget.getDashWidgetId());
                activity.startActivityForResult(intent, 1761);
            }
        });
        // Reset stores icon -1 and invert false, then tells the activity that its data changed.
        setButton(BUTTON_NEUTRAL, activity.getResources().getString(StringRes.menu_reset), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int b) {
                ((DashboardActivity) activity).setWidgetIcon(widget.getDashWidgetDef(), -1);
                ((DashboardActivity) activity).setWidgetInvertIcon(widget.getDashWidgetDef(), false);
                activity.notifyDataChanged();
                dialog.dismiss();
                System.gc();

                AnalyticsTracker.getInstance().trackWidgetIcon("reset");
            }
        });

        // Create main icon selector layout
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(LayoutRes.dialog_iconchooser, null);
        int px = (int) IHUtils.dpToPxByDensity(10, getContext());
        // Padding is 10dp on the left, top and right, and none at the bottom.
        setView(view, px, px, px, 0);

        // The grid and checkbox are looked up after super.onCreate, once the content given to
        // setView is in place.
        super.onCreate(savedInstanceState);

        // Add icons to grid view

        GridView gridview = findViewById(IdRes.gridview);
        gridview.setAdapter(new IconAdapter(activity));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The click handler stores the grid position itself as the widget icon. Widgets
                // without ICustomizableIcon are left unchanged, but the dialog still closes and
                // analytics records "builtin".
                if (widget instanceof ICustomizableIcon) {
                    ((ICustomizableIcon) widget).changeIcons(position);
                    ((DashboardActivity) activity).setWidgetIcon(widget.getDashWidgetDef(), position);
                }

                dismiss();

                AnalyticsTracker.getInstance().trackWidgetIcon("builtin");
            }
        });

        CheckBox invertCb = findViewById(IdRes.checkbox_inverticons);
        invertCb.setChecked(widget.getDashWidgetDef().invertIcon);
        // A toggle is applied at once and closes the dialog; the close button is not needed.
        invertCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                ((DashboardActivity) activity).setWidgetInvertIcon(widget.getDashWidgetDef(), checked);
                activity.notifyDataChanged();
                dismiss();
                System.gc();
            }
        });
    }

    /**
     * Matches a resource ID with the specified icon, and returns its corresponding ID.
     * If not found, returns 0.
     */
    public static int findIconKey(int icon) {
        // Only variant 0 of each key is compared. The first match in keySet order wins; for
        // example, if key 3's first variant is the given resource, 3 is returned.
        for (Integer key : IHMain.defaultDashIcons.keySet()) {
            if (IHMain.dashIcon(key, 0) == icon)
                return key;
        }
        return 0;
    }

    public class IconAdapter extends BaseAdapter {

        private Context context;

        public IconAdapter(Context c) {
            context = c;
        }

        /**
         * Equals iconIds.size(), because iconIds was copied from this key set in the constructor.
         */
        public int getCount() {
            return IHMain.defaultDashIcons.keySet().size();
        }

        /**
         * getItem and getItemId return placeholders; the click handler relies only on the
         * position.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a flipper cycling through the icons of each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            IHViewFlipper flipper;
            // A recycled flipper keeps the size, padding and interval it was given here; only its
            // children are rebuilt below.
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                flipper = new IHViewFlipper(context);
                flipper.setLayoutParams(new AbsListView.LayoutParams((int) context.getResources().getDimension(DimenRes.griditem_width),
                        (int) context.getResources().getDimension(DimenRes.griditem_height)));
                // Padding is in raw pixels, not dp.
                flipper.setPadding(8, 8, 8, 8);
                // Each variant stays on screen for 1000 ms before the flipper moves on.
                flipper.setFlipInterval(1000);
            } else {
                flipper = (IHViewFlipper) convertView;
            }

            // Clears the images of whatever position this view showed before recycling.
            flipper.removeAllViews();
            // Initialize icons
            int previousId = 0;
            // Tries variants 0 to 2 and skips a variant equal to the one just before it. Ids A, A,
            // B give two images (A, B); ids A, B, A give three.
            for (int i = 0; i < 3; i++) {
                int id = IHMain.dashIcon(iconIds.get(position), i);
                if (previousId != id) {
                    ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // Loads the drawable at the default (mdpi) density, whatever the screen
                    // density.
                    imageView.setImageDrawable(context.getResources().getDrawableForDensity(id, DisplayMetrics.DENSITY_DEFAULT));
                    flipper.addView(imageView);
                    previousId = id;
                }
            }
            flipper.startFlipping();

            return flipper;
        }

    }
}
