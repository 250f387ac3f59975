package com.galnono.common.menu;

import android.content.Context;
import android.view.View;

import com.galnono.common.activities.IHDevActivity;

/**
 * Interface for generic dialog items.
 */
public interface DialogItem {
    /**
     * @return Returns the text to use as item name.
     */
    String getName(Context ctx);

    /**
     * Called when user has selected current item.
     *
     * @param act (Activity) Current activity.
     * @param v   (View) View passed to the adapter.
     */
    boolean onClick(IHDevActivity act, View v);
}
