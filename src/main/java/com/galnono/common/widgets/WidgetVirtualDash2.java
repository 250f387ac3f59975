/*
 * Action widget bound to a single element of a virtual device, chosen by the id stored in the
 * "elementid" widget parameter. setupWidget reads that id, finds the first element whose id
 * matches without regard to case, and shows its caption on the button while keeping its name and
 * id. A click then confirms if needed and sends the device a CustomAction built from that id and
 * caption. configure lists only type-1 elements. Picking one stores its id as the parameter and
 * saves and reloads the dashboard definitions. setDevice has to run before setupWidget, because
 * devVirt is set there.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevVirtual;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.List;

public class WidgetVirtualDash2 extends IHDashDeviceWidget implements ICustomizableIcon, IWidgetConfigurable {

    /**
     * Parameter key for the bound element id; WidgetVirtualDash3 uses the same key string.
     */
    private static final String PARAM_VIRTUALDASH2ID = "elementid";
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_virtual_dash_2;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_virtual_dash2;

    /**
     * Typed alias of mDevice, set in setDevice.
     */
    private DevVirtual devVirt;
    /**
     * Set only when setupWidget finds a matching element; a null value makes a click show the
     * error toast.
     */
    private String VirtualName;
    private String VirtualiD;
    /**
     * The bound element id, taken from the widget parameters or from the choice made in configure.
     */
    private String mLabelId = null;

    public WidgetVirtualDash2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetVirtualDash2(Context context) {
        this(context, null);
    }

    @Override
    public void setDevice(IHDevice device) {
        super.setDevice(device);
        // The cast throws ClassCastException if the device is not a DevVirtual.
        this.devVirt = (DevVirtual) this.mDevice;
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // If the parameter is missing, mLabelId keeps its current value, which is null on a new
        // widget.
        if (mParams.get(PARAM_VIRTUALDASH2ID) != null) {
            mLabelId = mParams.get(PARAM_VIRTUALDASH2ID);
        }

        TextView mButton = (TextView) findViewById(AppResources.IdRes.Virtualbutton);
        if (!isDemoMode() && (mButton != null)) {
            // The host activity must be a DashboardActivity, or this cast throws.
            DashboardActivity activity = (DashboardActivity) this.activity;
            String sCaption = null;
            if (devVirt != null) {
                for (DevVirtual.VirtualElement ve : devVirt.getElements()) {
                    // equalsIgnoreCase(null) returns false, so with no stored id nothing matches.
                    // This lookup does not filter by element type.
                    if (ve.getId().equalsIgnoreCase(mLabelId)) {
                        mButton.setText(ve.getCaption());
                        this.VirtualName = ve.getName();
                        this.VirtualiD = ve.getId();
                        sCaption = ve.getCaption();
                        break;
                    }
                }
            }

            // A final copy lets the listener below capture the caption, which is null when no
            // element matched.
            final String sCaption1 = sCaption;
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View asd) {
                    // When no element matched, the click shows the error toast and does not offer
                    // a confirmation.
                    if (WidgetVirtualDash2.this.VirtualName != null) {
                        // For a device "Garage" and caption "Open", the confirmation text is
                        // "Garage - Open".
                        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName() + " - " + sCaption1), new IDashAction() {
                            @Override
                            public void performAction() {
                                trackWidgetAction();

                                // The action pairs the element id with its caption and is passed
                                // to the device through setStatusFromUI.
                                CustomAction vs = new CustomAction(WidgetVirtualDash2.this.VirtualiD, sCaption1);
                                devVirt.setStatusFromUI(vs);
                                // For caption "Open" and name "door1", the toast reads "Clicked
                                // Button : Open (door1)".
                                Toast.makeText(activity.getApplicationContext(), "Clicked Button : " + sCaption1 + " (" + WidgetVirtualDash2.this.VirtualName + ")", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void cancelAction() {
                            }
                        });
                    } else {
                        Toast.makeText(activity.getApplicationContext(), AppResources.StringRes.widget_virtual_dash2_error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // Adds a "choose virtual button" entry to the base class's configuration menu; the entry
        // opens configure.
        List<DialogItem> items = super.getConfigurationMenuItems();

        items.add(new IconItem() {
            @Override
            public boolean onClick(IHDevActivity activity, View anchor) {
                WidgetVirtualDash2.this.configure();
                return true;
            }

            @Override
            public String getName(Context ctx) {
                return ctx.getString(AppResources.StringRes.menu_choosevirtualbutton);
            }

            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_iso_black_48dp;
            }
        });

        return items;
    }

    @Override
    public void updateWidget() {
        updateUIElements();
    }

    @Override
    public void changeIcons(Uri uri, int state) {
        if (iconUnChanged(uri, state)) return;
        ImageView icon = (ImageView) findViewById(AppResources.IdRes.icon);
        if (icon != null) {
            if ((state == 0)) {
                mIHm.getDashIconsPicassoDownloader().load(uri).noFade().into(icon);
            }
        }
    }

    @Override
    public void changeIcons(int state) {
        if (iconUnChanged(state)) return;
        ImageView icon = (ImageView) findViewById(AppResources.IdRes.icon);
        if (icon != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(state, 0)).noFade().into(icon);
        }
    }

    @Override
    public void changeIconDefault() {
        if (customDefaultIconImage() != null) {
            this.changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            this.changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_VIRTUAL.dash);
        }
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    /**
     * Counts the elements of type 1, the only ones configure offers. Without a device the count is
     * 0.
     */
    public int getSizeElement() {
        int countObject = 0;
        if (devVirt != null) {
            for (DevVirtual.VirtualElement ve : devVirt.getElements()) {
                if (ve.getType() == 1) {
                    countObject = countObject + 1;
                }
            }
        }
        return countObject;
    }

    @Override
    public void configure() {
        // Both arrays are sized from the same count, so they match. With a count of 0 the dialog
        // shows no items, only the Close button.
        String[] itemsString = new String[getSizeElement()];
        final String[] labelIds = new String[getSizeElement()];

        if (devVirt != null) {

            // i advances only on type-1 elements, so the arrays stay packed. With element types
            // [3, 1, 1], the second and third elements land at indexes 0 and 1.
            int i = 0;
            for (DevVirtual.VirtualElement ve : devVirt.getElements()) {
                if (ve.getType() == 1) {
                    // Each entry reads "name : (caption)".
                    itemsString[i] = ve.getName() + " : (" + ve.getCaption() + ")";
                    labelIds[i] = ve.getId();
                    i++;
                }
            }
        }
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(getContext());
        alertDialog.setTitle(AppResources.StringRes.menu_choosevirtualbutton);
        alertDialog.setIcon(AppResources.DrawableRes.ic_iso_black_48dp);
        alertDialog.setItems(itemsString, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes the list items, and labelIds holds the ids in that same order.
                mLabelId = labelIds[which];
                setDashWidgetParam(PARAM_VIRTUALDASH2ID, mLabelId);
                // Saving and reloading the definitions makes the new parameter take effect when
                // the widget is next set up.
                saveAndReloadDashDefs();
                dialog.dismiss();
            }
        });
        alertDialog.setNeutralButton(AppResources.StringRes.menu_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }
}
