package com.galnono.common.menu;

import android.content.Context;
import android.view.View;

/**
 * Interface for items with a checkbox.
 */
public interface CheckableItem extends DialogItem {
    /**
     * Asked each time its row is built, so the checkmark shows the current state rather than a
     * stored one.
     */
    boolean isChecked(Context ctx, View v);

}
