/*
 * Dashboard tile for a flood sensor; everything except the choice of default icon comes from the
 * shared security-sensor tile.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;

public class WidgetFloodDash extends ADashWidgetSecuritySensor {
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_flood_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_security_dash_desc;

    public WidgetFloodDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeIconDefault() {
        // A custom image or custom URL is applied to both icon states 0 and 2, so both states show
        // the same picture. Without either, the flood dash icon index from the current icon set is
        // used.
        if (customDefaultIconImage() != null) {
            Uri uri = IHUtils.getDrawableUri(getContext(), customDefaultIconImage());
            changeIcons(uri, 0);
            changeIcons(uri, 2);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            changeIcons(Uri.parse(customDefaultIconUrl()), 2);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_FLOOD.dash);
        }
    }
}
