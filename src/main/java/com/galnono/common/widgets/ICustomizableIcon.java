package com.galnono.common.widgets;

import android.net.Uri;

/**
 * A dashboard widget whose icon the user can change: an icon index from the icon chooser, a custom
 * image file per icon slot, or back to the widget's default icon.
 */
public interface ICustomizableIcon {
    void changeIcons(int iconRes);

    void changeIcons(Uri icon, int iconType);

    void changeIconDefault();
}
