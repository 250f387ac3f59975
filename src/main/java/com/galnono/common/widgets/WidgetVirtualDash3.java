/*
 * Display widget that shows one label element of a virtual device, chosen by the id stored in the
 * "elementid" widget parameter. setupWidget puts the matching element's caption on the label.
 * updateWidget then replaces the caption with the element's current value whenever that value is
 * non-null. configure lists only type-3 elements, stores the chosen id as the parameter, and saves
 * and reloads the dashboard definitions. Tapping the widget sends nothing to the device.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevVirtual;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.List;

public class WidgetVirtualDash3 extends IHDashDeviceWidget implements ICustomizableIcon, IWidgetConfigurable {

    /**
     * Parameter key for the bound element id, the same string WidgetVirtualDash2 uses.
     */
    private static final String PARAM_VIRTUALDASH3ID = "elementid";
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_virtual_dash_3;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_virtual_dash3;

    /**
     * Typed alias of mDevice, set in setDevice.
     */
    private DevVirtual devVirt;
    /**
     * Holds the matched element's caption here, not its name.
     */
    private String VirtualName;
    private String mLabelId = null;

    public WidgetVirtualDash3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetVirtualDash3(Context context) {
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
        if (mParams.get(PARAM_VIRTUALDASH3ID) != null) {
            mLabelId = mParams.get(PARAM_VIRTUALDASH3ID);
        }

        TextView mlabel = (TextView) findViewById(AppResources.IdRes.virtualLabel);
        if (!isDemoMode() && (mlabel != null)) {
            // The cast throws if the host activity is not a DashboardActivity.
            DashboardActivity activity = (DashboardActivity) this.activity;

            if (devVirt != null) {
                for (DevVirtual.VirtualElement ve : devVirt.getElements()) {
                    // A null mLabelId matches nothing, because equalsIgnoreCase(null) returns
                    // false.
                    if (ve.getId().equalsIgnoreCase(mLabelId) ) {
                        mlabel.setText(ve.getCaption());
                        this.VirtualName = ve.getCaption();
                        break;
                    }
                }
            }
            // VirtualName is applied again here. When nothing matched, the label shows whatever
            // VirtualName already held, which is null on a new widget.
            mlabel.setText(this.VirtualName);
        }
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> items = super.getConfigurationMenuItems();

        items.add(new IconItem() {
            @Override
            public boolean onClick(IHDevActivity activity, View anchor) {
                WidgetVirtualDash3.this.configure();
                return true;
            }

            @Override
            public String getName(Context ctx) {
                return ctx.getString(AppResources.StringRes.menu_choosevirtuallabel);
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
        // Without a device, nothing is updated, not even the shared UI elements. The label lookup
        // is not null-checked here.
        if (devVirt != null) {
            TextView mlabel = (TextView) findViewById(AppResources.IdRes.virtualLabel);
            for (DevVirtual.VirtualElement ve : devVirt.getElements()) {
                if (ve.getId().equalsIgnoreCase(mLabelId)) {
                    // A null value does not stop the loop, so a later element with the same id can
                    // still supply one. If none does, the label keeps the caption set in
                    // setupWidget.
                    if (ve.getValue() != null) {
                        mlabel.setText(ve.getValue());
                        break;
                    }
                }
            }
            updateUIElements();
        }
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

    /**
     * Counts the elements of type 3, the label elements configure offers. Without a device the
     * count is 0.
     */
    public int getSizeElement() {
        int countObject = 0;
        if (devVirt != null) {
            for (DevVirtual.VirtualElement ve : devVirt.getElements()) {
                if (ve.getType() == 3) {
                    countObject = countObject + 1;
                }
            }
        }
        return countObject;
    }

    @Override
    public void configure() {
        // Both arrays are sized from the same count. With a count of 0 the dialog shows only the
        // Close button.
        String[] itemsString = new String[getSizeElement()];
        final String[] labelIds = new String[getSizeElement()];

        if (devVirt != null) {

            // i advances only on type-3 elements, so the arrays stay packed in the device's
            // element order.
            int i = 0;
            for (DevVirtual.VirtualElement ve : devVirt.getElements()) {
                if (ve.getType() == 3) {
                    // Each entry reads "name : (caption)".
                    itemsString[i] = ve.getName() + " : (" + ve.getCaption() + ")";
                    labelIds[i] = ve.getId();
                    i++;
                }
            }
        }
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(getContext());
        alertDialog.setTitle(AppResources.StringRes.menu_choosevirtuallabel);
        alertDialog.setIcon(AppResources.DrawableRes.ic_iso_black_48dp);
        alertDialog.setItems(itemsString, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes the list items, and labelIds holds the ids in that same order.
                mLabelId = labelIds[which];
                setDashWidgetParam(PARAM_VIRTUALDASH3ID, mLabelId);
                // Saving and reloading the definitions rebinds the label to the chosen element.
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
